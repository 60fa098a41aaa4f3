/*
 * Creates a root vocabulary term through VocabularyBean and adds two child terms while the root is
 * locked, then unlocks it. It imports two assets and expects an assignment to be refused with
 * ComponentMsg131119 before AssetBean locks them. It then assigns both terms to both assets,
 * unassigns the first term from the first asset only, and compares the term ids read back for each
 * asset.
 */
package com.eldanex.server.asset.vocabulary.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.vocabulary.interfaces.AssetVocabularyService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.interfaces.VocabularyService;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * AssetVocabularyBean on the deployed server: two vocabulary terms (made through VocabularyBean) are
 * assigned to two imported, locked assets, one unassigned from the first asset, as read back; assets
 * that are not locked are refused.
 */
public class AssetVocabularyBeanRemoteTest
{
	@Test
	public void termsAreAssignedToLockedAssetsAndUnassigned() throws Exception
	{
		VocabularyService vocabulary = DeployedServer.bean("VocabularyBean", VocabularyService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		Term root = new Term();
		root.setName("Places " + unique);
		// The id returned on creation is stored on the root, so the child terms' parent reference
		// carries it.
		root.setId(vocabulary.createRootTerm(root, DeployedServer.session()));
		// Child terms are created only while the root is locked; it is unlocked again once they
		// exist.
		vocabulary.lockRootTerm(root.getId(), DeployedServer.session());
		List<Term> terms = new ArrayList<Term>();
		for (String name : new String[] {"Harbour ", "Lighthouse "})
		{
			Term term = new Term();
			term.setName(name + unique);
			term.setParentTerm(root);
			terms.add(term);
		}
		// The returned ids are taken to follow the order of the list: Harbour first, Lighthouse
		// second. The assertions at the end depend on that order.
		List<TeamsNumberIdentifier> termIds = vocabulary.createTerms(terms, DeployedServer.session());
		vocabulary.unlockRootTerm(root.getId(), DeployedServer.session());
		AssetIdentifier[] assets = ImportedAssets.importAssets("coast-" + unique, 2).toArray(new AssetIdentifier[0]);
		AssetVocabularyService assetVocabulary = DeployedServer.bean("AssetVocabularyBean", AssetVocabularyService.class);
		try
		{
			// The assets are not locked yet, so this must throw with ComponentMsg131119.
			assetVocabulary.assignVocabularyTermsToAssets(assets, termIds.toArray(new TeamsIdentifier[0]), DeployedServer.session());
			fail("terms were assigned to assets that are not locked");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg131119", e.getMessageId());
		}

		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(assets, DeployedServer.session());
		assetVocabulary.assignVocabularyTermsToAssets(assets, termIds.toArray(new TeamsIdentifier[0]), DeployedServer.session());
		// Only the first asset loses a term, and only the first term, so the two assets now
		// differ.
		assetVocabulary.unassignVocabularyTermsFromAssets(new AssetIdentifier[] {assets[0]}, new TeamsIdentifier[] {termIds.get(0)},
				DeployedServer.session());
		AssetIdMap assigned = assetVocabulary.retrieveVocabularyTermForAssets(assets, DeployedServer.session());
		// subList(1, 2) is the Lighthouse id alone; the second asset must still hold both ids in
		// creation order.
		assertEquals(termIds.subList(1, 2), ids(assigned.getAssociatedObjectForAssetId(assets[0])));
		assertEquals(termIds, ids(assigned.getAssociatedObjectForAssetId(assets[1])));
	}

	/**
	 * Casts the associated object to a list of Term and returns their ids in the list's order, so
	 * the comparisons above also check order.
	 */
	private static List<TeamsIdentifier> ids(Object terms)
	{
		List<TeamsIdentifier> ids = new ArrayList<TeamsIdentifier>();
		for (Object term : (List<?>) terms)
		{
			ids.add(((Term) term).getId());
		}
		return ids;
	}
}
