package com.eldanex.server.asset.admin.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.admin.interfaces.AssetAdminService;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/**
 * AssetAdminBean on the deployed server: two imported assets held as a transient collection are read
 * back by its id (an unknown collection has none), and once deleted they are among the deleted asset ids; an asset
 * locked and checked out by the user is among the user's checked out assets until its checkout is cancelled.
 */
public class AssetAdminBeanRemoteTest
{
	@Test
	public void transientCollectionAndDeletedIdsHoldTheAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetAdminService bean = DeployedServer.bean("AssetAdminBean", AssetAdminService.class);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("asset-admin", 2);
		AssetIdentifier[] idArray = ids.toArray(new AssetIdentifier[0]);

		Long collectionId = bean.createTransientAssets(idArray, 300L, session);
		// the collection's query gives no order
		assertEquals(new HashSet<AssetIdentifier>(ids), new HashSet<AssetIdentifier>(Arrays.asList(bean.retrieveTransientAssets(collectionId, session))));
		assertNull(bean.retrieveTransientAssets(collectionId + 1000000L, session));

		assertFalse(bean.retrieveDeletedAssetIds(session).contains(ids.get(0)));
		assets.lockAssets(idArray, session);
		assets.deleteAssets(ids, session);
		assertTrue(bean.retrieveDeletedAssetIds(session).containsAll(ids));
	}

	@Test
	public void assetsCheckedOutByTheUserAreRetrieved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetAdminService bean = DeployedServer.bean("AssetAdminBean", AssetAdminService.class);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("checked-out", 2);

		assets.lockAssets(new AssetIdentifier[] { ids.get(0) }, session);
		assertTrue(assets.checkoutAssets(Collections.singletonList(ids.get(0)), session).isSuccessful());
		assertEquals(Collections.singleton(ids.get(0).asString()), checkedOut(bean, session, ids));
		assertTrue(assets.cancelCheckoutOfAssets(Collections.singletonList(ids.get(0)), session).isSuccessful());
		assertTrue(checkedOut(bean, session, ids).isEmpty());
	}

	/** The ids among the given ones that the user has checked out. */
	private static Set<String> checkedOut(AssetAdminService bean, SecuritySession session, List<AssetIdentifier> ids) throws Exception
	{
		Set<String> found = new HashSet<String>();
		for (Asset asset : bean.retrieveAssetsCheckedOutByUser(session))
		{
			if (ids.contains(asset.getAssetId()))
			{
				found.add(asset.getAssetId().asString());
			}
		}
		return found;
	}
}
