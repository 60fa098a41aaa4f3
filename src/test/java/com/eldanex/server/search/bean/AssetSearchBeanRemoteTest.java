/*
 * The tests share two field id constants and three helpers. keywordSearch builds a Solr full-text
 * search. found returns the ids of the first page of up to ten hits. index writes one asset's Solr
 * document from its UOIS row to the Solr URL in the client properties. The first test runs on the
 * database plug-in; the keyword, facet and configuration tests name the Solr plug-in and must
 * index their assets first, since Solr finds only what index has added and committed. A base-36
 * timestamp in names and words keeps each run's assets apart from those of earlier runs.
 */
package com.eldanex.server.search.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.SystemProperty;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchElementReference;
import com.eldanex.search.SearchFieldReference;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetSimpleFieldRequest;
import com.eldanex.search.interfaces.AssetSearchService;
import com.eldanex.security.UserGroup;
import com.eldanex.security.interfaces.SecurityService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.common.SolrInputDocument;
import org.junit.Test;

/**
 * AssetSearchBean on the deployed server, with the database search plug-in, on three imported assets:
 * a field search (asset name contains) counted, run as a result set and as a page, and saved and executed (the
 * asset name is searchable in the seed); a saved keyword search read back with its keyword and scope and executed;
 * a condition on an operator that does not exist refused. The database plug-in searches fields and
 * terms only (a keyword-only search finds every asset); keywords, facets and search configurations are the
 * Solr plug-in's, tried on the Solr server of scripts/start.sh (teams.solr.url), whose index the test fills
 * as the outside indexer does.
 */
public class AssetSearchBeanRemoteTest
{
	/**
	 * These field ids are searched and faceted on Solr through the name text field and the content
	 * type facet field that index adds.
	 */
	private static final TeamsIdentifier ASSET_NAME = new TeamsIdentifier("ELDANEX.FIELD.ASSET NAME");
	private static final TeamsIdentifier CONTENT_TYPE = new TeamsIdentifier("ELDANEX.FIELD.CONTENT TYPE");

	@Test
	public void fieldSearchesFindTheMatchingAssetsAndSavedSearchesKeepTheirKeyword() throws Exception
	{
		AssetSearchService searches = DeployedServer.bean("AssetSearchBean", AssetSearchService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		// "sunset-" and "SUNSET-" differ only in case; the assertions expect the contains
		// condition to match both, but not "harbour-".
		for (String prefix : new String[] {"sunset-", "harbour-", "SUNSET-"})
		{
			ids.addAll(ImportedAssets.importAssets(prefix + unique, 1));
		}
		Search search = new Search();
		search.addCondition(new SearchScalarCondition(ASSET_NAME, SearchConstants.OPERATOR_ID__CHAR_CONTAINS, "sunset-" + unique));

		// The same condition is counted three ways: the hit count of a full run, the expected hit
		// count as an Integer, and the ids of a page from 0 of size 10, compared as a set.
		assertEquals(2, searches.runAssetSearch(search, 100, false, DeployedServer.session()).getHitCount());
		assertEquals(Integer.valueOf(2), searches.retrieveAssetSearchExpectedHitCount(search, DeployedServer.session()));
		assertEquals(new HashSet<AssetIdentifier>(Arrays.asList(ids.get(0), ids.get(2))),
				new HashSet<AssetIdentifier>(searches.runPagedAssetSearch(search, 0L, 10L, false, DeployedServer.session()).getAssetIdList()));

		search.setName("Sunsets " + unique);
		// createSavedSearch returns the stored search with its id, and executing that id reruns
		// the name condition for the same two hits.
		Search savedFieldSearch = searches.createSavedSearch(search, DeployedServer.session());
		assertEquals(2, searches.executeSavedSearch(savedFieldSearch.getId(), 100, DeployedServer.session()).getHitCount());

		Search keyword = new Search();
		keyword.setName("Evenings " + unique);
		// This saved search sets no plug-in id, so its execution is only required to reach at
		// least this test's three assets, not an exact count.
		keyword.addFulltextCondition(new SearchFulltextCondition("evening " + unique, SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT));
		Search saved = searches.createSavedSearch(keyword, DeployedServer.session());
		Search read = searches.retrieveSavedSearch(saved.getId(), DeployedServer.session());
		assertEquals("evening " + unique, read.getFulltextConditionList().get(0).getKeyword());
		assertEquals(SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT, read.getFulltextConditionList().get(0).getScopeId());
		assertTrue(searches.executeSavedSearch(saved.getId(), 100, DeployedServer.session()).getHitCount() >= ids.size());

		Search wrong = new Search();
		// The operator id names no known operator, so the search is refused before it runs.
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

	@Test
	public void keywordSearchesOnSolrFindTheAssetsWhoseDocumentsHoldTheWord() throws Exception
	{
		AssetSearchService searches = DeployedServer.bean("AssetSearchBean", AssetSearchService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		// Each asset is indexed with its own word carrying the run's suffix, so only one document
		// per run holds each word.
		List<AssetIdentifier> ids = ImportedAssets.importAssets("keywords", 3);
		index(ids.get(0), "lighthouse" + unique);
		index(ids.get(1), "harbour" + unique);
		index(ids.get(2), "meadow" + unique);

		// A list compare, so each word must find exactly its one asset.
		assertEquals(Collections.singletonList(ids.get(0)), found(searches, keywordSearch("lighthouse" + unique)));
		assertEquals(Collections.singletonList(ids.get(1)), found(searches, keywordSearch("harbour" + unique)));
	}

	@Test
	public void aFacetSearchOnSolrCountsTheHitsByContentType() throws Exception
	{
		AssetSearchService searches = DeployedServer.bean("AssetSearchBean", AssetSearchService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("facets", 3);
		// Both dune assets are expected to share the first one's content type, giving a single
		// facet value counted 2. The cliff asset is not a hit and is not counted.
		String type = index(ids.get(0), "dune" + unique);
		index(ids.get(1), "dune" + unique);
		index(ids.get(2), "cliff" + unique);
		Search search = keywordSearch("dune" + unique);
		FacetSimpleFieldRequest byType = new FacetSimpleFieldRequest();
		byType.setFieldId(CONTENT_TYPE);
		search.setFacetConfiguration(new FacetConfiguration());
		// A single facet request on the content type field, so the first facet response in the
		// result is the one for it.
		search.getFacetConfiguration().setFacetFieldRequestList(Collections.<FacetFieldRequest>singletonList(byType));

		SearchResultSummary result = searches.runAssetSearch(search, 100, false, DeployedServer.session());
		assertEquals(2, result.getHitCount());
		assertEquals(Collections.singletonMap(type, 2L), result.getFacetFieldResponseList().get(0).getValueCounts());
	}

	@Test
	public void aSearchConfigurationIsSavedAndItsSearchRunsOnSolr() throws Exception
	{
		AssetSearchService searches = DeployedServer.bean("AssetSearchBean", AssetSearchService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		// Both assets hold the keyword, but only the kept asset's name matches the configuration's
		// fixed condition.
		AssetIdentifier kept = ImportedAssets.importAssets("kept" + unique, 1).get(0);
		AssetIdentifier left = ImportedAssets.importAssets("left" + unique, 1).get(0);
		index(kept, "orchard" + unique);
		index(left, "orchard" + unique);
		// A new group, under the group id 1, is made on each run, so the configuration names a
		// group of its own.
		TeamsNumberIdentifier group = DeployedServer.bean("SecurityBean", SecurityService.class).createUserGroup(
				new TeamsNumberIdentifier(1L), new UserGroup("searchers-" + unique, "search configuration", null), DeployedServer.session());

		SearchConfiguration config = new SearchConfiguration();
		config.setName("Kept " + unique);
		config.setUserGroupIdList(Collections.singletonList(group));
		config.setSearch(new Search());
		config.getSearch().setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
		config.getSearch().setFixedConditionList(Collections.<SearchCondition>singletonList(
				new SearchScalarCondition(ASSET_NAME, SearchConstants.OPERATOR_ID__CHAR_CONTAINS, "kept" + unique)));
		SearchFieldReference name = new SearchFieldReference();
		name.setFieldId(ASSET_NAME);
		// The asset name field is the configuration's one candidate field, selected by default.
		name.setIsDefaultSelected(true);
		config.getSearch().setCandidateFieldList(Collections.<SearchElementReference>singletonList(name));
		TeamsNumberIdentifier saved = searches.createSearchConfiguration(config, DeployedServer.session()).getId();

		// The stored search is read back with its fixed condition, then the keyword is added. Of
		// the two documents holding the word, only the kept one passes the name condition.
		Search search = searches.retrieveSearchConfiguration(saved, DeployedServer.session()).getSearch();
		search.addFulltextCondition(new SearchFulltextCondition("orchard" + unique, SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT));
		assertEquals(Collections.singletonList(kept), found(searches, search));

		// The same configuration object is reused with a new name, switched to the database
		// plug-in, and the save must be refused.
		config.setName("On the database " + unique);
		config.getSearch().setPluginId(SearchConstants.DATABASE_SEARCH_PLUGIN_ID);
		try
		{
			searches.createSearchConfiguration(config, DeployedServer.session());
			fail("a search configuration on the database plug-in was saved");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IllegalArgumentException
					&& e.getCause().getMessage().startsWith("Search configuration has invalid plugin id"));
		}
	}

	@Test
	public void fixedConditionsOfASearchConfigurationAreJoinedByTheirOperators() throws Exception
	{
		AssetSearchService searches = DeployedServer.bean("AssetSearchBean", AssetSearchService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		AssetIdentifier north = ImportedAssets.importAssets("north" + unique, 1).get(0);
		AssetIdentifier south = ImportedAssets.importAssets("south" + unique, 1).get(0);
		// Both documents get the same plain word, but the search below has no keyword, so only the
		// fixed name conditions decide the hits.
		index(north, "coast");
		index(south, "coast");
		TeamsNumberIdentifier group = DeployedServer.bean("SecurityBean", SecurityService.class).createUserGroup(
				new TeamsNumberIdentifier(1L), new UserGroup("joined-" + unique, "fixed conditions", null), DeployedServer.session());

		SearchConfiguration config = new SearchConfiguration();
		config.setName("North or south " + unique);
		config.setUserGroupIdList(Collections.singletonList(group));
		config.setSearch(new Search());
		config.getSearch().setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
		SearchScalarCondition orSouth = new SearchScalarCondition(ASSET_NAME, SearchConstants.OPERATOR_ID__CHAR_CONTAINS, "south" + unique);
		// The second condition is joined to the first by "or", so a name containing north or south
		// finds both assets. Changing it to "and" asks for a name containing both, which finds
		// none.
		orSouth.setRelationalOperator("or");
		config.getSearch().setFixedConditionList(Arrays.<SearchCondition>asList(
				new SearchScalarCondition(ASSET_NAME, SearchConstants.OPERATOR_ID__CHAR_CONTAINS, "north" + unique), orSouth));
		SearchFieldReference name = new SearchFieldReference();
		name.setFieldId(ASSET_NAME);
		name.setIsDefaultSelected(true);
		config.getSearch().setCandidateFieldList(Collections.<SearchElementReference>singletonList(name));
		TeamsNumberIdentifier saved = searches.createSearchConfiguration(config, DeployedServer.session()).getId();

		Search search = searches.retrieveSearchConfiguration(saved, DeployedServer.session()).getSearch();
		assertEquals(new HashSet<AssetIdentifier>(Arrays.asList(north, south)), new HashSet<AssetIdentifier>(found(searches, search)));
		// Only the search read back is changed; the stored configuration keeps "or".
		search.getFixedConditionList().get(1).setRelationalOperator("and");
		assertEquals(Collections.emptyList(), found(searches, search));
	}

	@Test
	public void aSavedSearchOnTheModelTakesAQuotedModelNumber() throws Exception
	{
		AssetSearchService searches = DeployedServer.bean("AssetSearchBean", AssetSearchService.class);
		Search search = new Search();
		search.setName("Default model " + Long.toString(System.nanoTime(), 36));
		// The model number is given in double quotes and must be stored and read back with its
		// quotes intact.
		search.addCondition(new SearchScalarCondition(MetadataFieldConstants.METADATA_FIELD_ID__MODEL, SearchConstants.OPERATOR_ID__NUMBER_IS, "\"1\""));

		Search saved = searches.createSavedSearch(search, DeployedServer.session());
		assertEquals("\"1\"", ((SearchMetadataCondition) searches.retrieveSavedSearch(saved.getId(), DeployedServer.session()).getConditionList().get(0)).getValue());
	}

	private static Search keywordSearch(String keyword)
	{
		Search search = new Search();
		// The Solr plug-in id is set explicitly; the scope covers properties and content.
		search.setPluginId(SearchConstants.SOLR_SEARCH_PLUGIN_ID);
		search.addFulltextCondition(new SearchFulltextCondition(keyword, SearchConstants.FULLTEXT_SCOPE_PROPERTIES_AND_CONTENT));
		return search;
	}

	private static List<AssetIdentifier> found(AssetSearchService searches, Search search) throws Exception
	{
		// Returns at most ten ids in the order the service gives. Tests that expect one hit
		// compare lists; the others compare sets.
		return searches.runPagedAssetSearch(search, 0L, 10L, false, DeployedServer.session()).getAssetIdList();
	}

	/**
	 * Adds the asset's document to the Solr index as the outside indexer does (teams.solr.url of the client settings):
	 * its id, model and content type, its keywords (its name and the words given), its name field and content type
	 * facet; returns its content type.
	 */
	private static String index(AssetIdentifier id, String words) throws Exception
	{
		SolrInputDocument doc = new SolrInputDocument();
		try (Connection db = Database.connect();
				PreparedStatement row = db.prepareStatement("SELECT NAME, META_MODEL_ID, CONTENT_TYPE FROM UOIS WHERE UOI_ID = ?"))
		{
			row.setString(1, id.asString());
			try (ResultSet rs = row.executeQuery())
			{
				// The result of next() is not checked, so an id with no UOIS row makes the
				// getString calls below throw.
				rs.next();
				doc.addField("uoi_id", id.asString());
				doc.addField("model_id", rs.getString(2));
				doc.addField("content_type", rs.getString(3));
				// The keyword field holds the asset's name followed by the given words, so a
				// keyword search can match either.
				doc.addField("kw_key_text", rs.getString(1) + " " + words);
				doc.addField("ELDANEX_FIELD_ASSET_NAME_c_text", rs.getString(1));
				doc.addField("ELDANEX_FIELD_CONTENT_TYPE_c_facet", rs.getString(3));
			}
		}
		// The Solr URL is read from config/teams-client.properties under the teams home on every
		// call.
		Properties client = new Properties();
		try (InputStream in = new FileInputStream(new File(SystemProperty.getTeamsHome(), "config/teams-client.properties")))
		{
			client.load(in);
		}
		try (SolrClient solr = new HttpSolrClient.Builder(client.getProperty("teams.solr.url")).build())
		{
			solr.add(doc);
			// The commit makes the document visible to the searches that follow; without it, they
			// could miss it.
			solr.commit();
		}
		// Returns the content type as it was added, the CONTENT_TYPE column of the asset's row.
		return (String) doc.getFieldValue("content_type");
	}
}
