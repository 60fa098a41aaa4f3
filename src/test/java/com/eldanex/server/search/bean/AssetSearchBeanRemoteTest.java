package com.eldanex.server.search.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.interfaces.AssetSearchService;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/**
 * AssetSearchBean on the deployed server, with the database search plug-in, on three imported assets:
 * a field search (asset name contains) counted, run as a result set and as a page, and saved and executed (the
 * asset name is searchable in the seed); a saved keyword search read back with its keyword and executed;
 * a condition on an operator that does not exist refused. The database plug-in searches fields and
 * terms only (a keyword-only search finds every asset); keywords are the Solr plug-in's, whose Solr
 * server lies outside this program.
 */
public class AssetSearchBeanRemoteTest
{
	private static final TeamsIdentifier ASSET_NAME = new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME");

	@Test
	public void fieldSearchesFindTheMatchingAssetsAndSavedSearchesKeepTheirKeyword() throws Exception
	{
		AssetSearchService searches = DeployedServer.bean("AssetSearchBean", AssetSearchService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (String prefix : new String[] {"sunset-", "harbour-", "SUNSET-"})
		{
			ids.addAll(ImportedAssets.importAssets(prefix + unique, 1));
		}
		Search search = new Search();
		search.addCondition(new SearchScalarCondition(ASSET_NAME, SearchConstants.OPERATOR_ID__CHAR_CONTAINS, "sunset-" + unique));

		assertEquals(2, searches.runAssetSearch(search, 100, false, DeployedServer.session()).getHitCount());
		assertEquals(Integer.valueOf(2), searches.retrieveAssetSearchExpectedHitCount(search, DeployedServer.session()));
		assertEquals(new HashSet<AssetIdentifier>(Arrays.asList(ids.get(0), ids.get(2))),
				new HashSet<AssetIdentifier>(searches.runPagedAssetSearch(search, 0L, 10L, false, DeployedServer.session()).getAssetIdList()));

		search.setName("Sunsets " + unique);
		Search savedFieldSearch = searches.createSavedSearch(search, DeployedServer.session());
		assertEquals(2, searches.executeSavedSearch(savedFieldSearch.getId(), 100, DeployedServer.session()).getHitCount());

		Search keyword = new Search();
		keyword.setName("Evenings " + unique);
		keyword.addFulltextCondition(new SearchFulltextCondition("evening " + unique, new TeamsIdentifier("1")));
		Search saved = searches.createSavedSearch(keyword, DeployedServer.session());
		Search read = searches.retrieveSavedSearch(saved.getId(), DeployedServer.session());
		assertEquals("evening " + unique, read.getFulltextConditionList().get(0).getKeyword());
		assertTrue(searches.executeSavedSearch(saved.getId(), 100, DeployedServer.session()).getHitCount() >= ids.size());

		Search wrong = new Search();
		wrong.addCondition(new SearchScalarCondition(ASSET_NAME, new TeamsIdentifier("ELDANEX.OPERATOR.CHAR.SOUNDS LIKE"), "sunset"));
		try
		{
			searches.runAssetSearch(wrong, 100, false, DeployedServer.session());
			fail("a condition on an operator that does not exist was run");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.search.metadata.operator.not.found", e.getMessageId());
		}
	}
}
