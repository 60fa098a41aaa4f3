/*
 * Exercises AssetBean on the deployed server, with the session and beans from DeployedServer and
 * new assets from ImportedAssets.importAssets (name prefix and count). The first test takes two
 * assets through an order of calls: delete refused while unlocked, then lock, delete, undelete and
 * unlock. The second locks by an id selection that excludes one asset. The third makes a root
 * container of a new type with three child containers and reads one page of its children.
 */
package com.eldanex.server.asset.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.interfaces.ContainerService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.container.bean.ContainerBeanRemoteTest;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * AssetBean on the deployed server, on two assets that the import made with their files: they are
 * read back, locked, deleted and undeleted; a delete of assets that are not locked is refused per asset.
 * A page of a folder's children reports every child in its total.
 */
public class AssetBeanRemoteTest
{
	@Test
	public void importedAssetsAreRetrievedLockedDeletedAndUndeleted() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService bean = DeployedServer.bean("AssetBean", AssetService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("asset-bean", 2);
		AssetIdentifier[] idArray = ids.toArray(new AssetIdentifier[0]);

		// Both imported ids come back as assets named with the import prefix and bound to the
		// default metadata model.
		Asset[] assets = bean.retrieveAssets(new RetrieveAssetsCriteria(idArray), new AssetDataLoadRequest(), session);
		assertEquals(2, assets.length);
		assertTrue(assets[0].getName().startsWith("asset-bean-"));
		assertEquals("ELDANEX.MODEL.DEFAULT", assets[0].getMetadataModelId().asString());

		// The assets are not locked yet, so the delete fails and records an exception per asset;
		// the second asset's entry is checked.
		BulkAssetResult unlockedDelete = bean.deleteAssets(ids, session);
		assertFalse(unlockedDelete.isSuccessful());
		assertNotNull(unlockedDelete.getExceptionForAssetId(idArray[1]));

		// Deleting requires the lock, so the assets are locked first. After the delete their
		// content state is DELETED, and after the undelete it is NORMAL again.
		assertTrue(bean.lockAssets(idArray, session).isSuccessful());
		assertTrue(bean.deleteAssets(ids, session).isSuccessful());
		assertEquals("DELETED", bean.retrieveAssets(new RetrieveAssetsCriteria(idArray[0]), new AssetDataLoadRequest(), session)[0].getContentState());
		assertTrue(bean.undeleteAssets(ids, session).isSuccessful());
		assertEquals("NORMAL", bean.retrieveAssets(new RetrieveAssetsCriteria(idArray[1]), new AssetDataLoadRequest(), session)[0].getContentState());
		assertTrue(bean.unlockAssets(idArray, session).isSuccessful());
	}

	@Test
	public void lockBySelectionWithDescendantsLeavesExcludedAssetUnlocked() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService bean = DeployedServer.bean("AssetBean", AssetService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("asset-exclude", 2);

		AssetIdsSelectionContext context = new AssetIdsSelectionContext();
		// The ids are copied into a list typed by TeamsIdentifier, the element type the context is
		// given.
		context.setAssetIds(new ArrayList<TeamsIdentifier>(ids));
		// The second asset is selected but also excluded, so only the first must end up locked.
		context.setExclusionAssetIdList(Collections.singletonList(ids.get(1)));
		context.setIncludeDescendants(SelectionConstants.Descendants.IMMEDIATE);
		context.setChildType(ContainerConstants.ChildType.ASSETS_AND_CONTAINERS);
		bean.lockAssetsBasedOnSelectionContext(context, false, session);

		assertTrue(bean.retrieveAssets(new RetrieveAssetsCriteria(ids.get(0)), new AssetDataLoadRequest(), session)[0].isLocked());
		assertFalse("excluded asset was locked", bean.retrieveAssets(new RetrieveAssetsCriteria(ids.get(1)), new AssetDataLoadRequest(), session)[0].isLocked());
		// Both ids are passed to unlock, including the one that was excluded and never locked.
		bean.unlockAssets(ids.toArray(new AssetIdentifier[0]), session);
	}

	@Test
	public void pageOfAFolderReportsEveryChildInItsTotal() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService bean = DeployedServer.bean("AssetBean", AssetService.class);
		ContainerService containers = DeployedServer.bean("ContainerBean", ContainerService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		String typeName = ContainerBeanRemoteTest.newContainerType("Paged" + unique, true).getName();
		AssetIdentifier root = containers.createRootContainerByName("Root" + unique, ContainerConstants.RootType.PUBLIC_ROOT,
				typeName, session);
		// Three child containers, one more than the page size asked for below.
		for (int i = 0; i < 3; i++)
		{
			containers.createContainerByName("Child" + unique + i, root, typeName, session);
		}

		FolderSelectionContext context = new FolderSelectionContext();
		context.setFolderId(root);
		context.setIncludeDescendants(SelectionConstants.Descendants.IMMEDIATE);
		context.setChildType(ContainerConstants.ChildType.ASSETS_AND_CONTAINERS);
		// A page starting at 0 with at most 2 items. It returns 2 assets and an actual count of 2,
		// while the total counts all 3 children.
		AssetList page = bean.retrieveAssetsForContext(context, new AssetDataLoadRequest(), 0L, 2L, null, session);

		assertEquals(2, page.getAssets().size());
		assertEquals(2, page.getAssetCollectionSummary().getActualCountOfItems());
		assertEquals(3, page.getAssetCollectionSummary().getTotalNumberOfItems());
	}
}
