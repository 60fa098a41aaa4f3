/*
 * The test drives the remote LightboxService with the deployed server's session on assets imported
 * for this run. It uses the first lightbox in the user's list, and selection wraps asset ids in
 * the context that the add call takes. The steps depend on each other: the add fills the lightbox
 * that the second add and the removal then work on.
 */
package com.eldanex.server.lightbox.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.lightbox.LightboxConstants;
import com.eldanex.lightbox.LightboxOperationResult;
import com.eldanex.lightbox.interfaces.LightboxService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * LightboxBean on the deployed server: two imported assets are added to the user's lightbox, read back
 * and one is removed; an asset that is already in the lightbox is reported, not added twice.
 */
public class LightboxBeanRemoteTest
{
	@Test
	public void importedAssetsAreAddedReadAndRemoved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		LightboxService bean = DeployedServer.bean("LightboxBean", LightboxService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("lightbox", 2);
		// Takes the first of the user's lightboxes, so the user needs at least one.
		TeamsNumberIdentifier lightboxId = bean.retrieveUserLightboxList(session).get(0).getId();

		LightboxOperationResult added = bean.addAssetsToLightbox(lightboxId, selection(ids), session);
		// A null error list and an empty one both mean that every asset was added.
		assertTrue(added.getErrorList() == null || added.getErrorList().isEmpty());
		// containsAll, not equality, because the lightbox may already hold assets from earlier
		// runs.
		assertTrue(bean.retrieveAssetIdsFromLightbox(lightboxId, null, 0, 100000, session).containsAll(ids));

		// Adding the first asset again is not a failure: the result carries an error entry for
		// that id, with EXISTING_ELEMENT as its first reason.
		LightboxOperationResult again = bean.addAssetsToLightbox(lightboxId, selection(ids.subList(0, 1)), session);
		assertEquals(ids.get(0), again.getErrorList().get(0).getId());
		assertEquals(LightboxConstants.ERROR.EXISTING_ELEMENT, again.getErrorList().get(0).getReasons().get(0));

		bean.removeAssetIdsFromLightbox(lightboxId, Collections.singletonList(ids.get(0)), session);
		List<AssetIdentifier> left = bean.retrieveAssetIdsFromLightbox(lightboxId, null, 0, 100000, session);
		assertFalse(left.contains(ids.get(0)));
		assertTrue(left.contains(ids.get(1)));
	}

	/**
	 * The ids are copied into an ArrayList of TeamsIdentifier because that is the element type
	 * setAssetIds takes, and a List of AssetIdentifier cannot be passed as one directly.
	 */
	private static AssetIdsSelectionContext selection(List<AssetIdentifier> ids)
	{
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(ids));
		return selection;
	}
}
