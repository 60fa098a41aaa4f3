package com.eldanex.server.asset.content.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.ServerLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * DeleteAssetsContentBean on the deployed server: a content move (AssetContentBean.moveAssetContent) sends it the
 * content left on the source manager; its login as the sender is refused by the licence check. Its work, deleting
 * content files through their content manager, is what AssetBean.purgeAssets does for deleted assets: the master
 * files of two purged assets leave the manager's root, and an asset that is not deleted is refused and keeps its file.
 */
public class DeleteAssetsContentBeanRemoteTest
{
	@Test
	public void contentOfPurgedAssetsIsDeletedFromItsManager() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ContentService content = DeployedServer.bean("ContentBean", ContentService.class);
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		AssetContentService assetContent = DeployedServer.bean("AssetContentBean", AssetContentService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("delete-content", 3);
		String managerId = "DELETE" + System.nanoTime();
		File root = Files.createTempDirectory("delete-content").toFile();
		ContentManagerInfo manager = new ContentManagerInfo(new TeamsIdentifier(managerId),
				"com.eldanex.server.content.FileSystemContentManager", managerId, root.getPath(), new HashMap<String, String>());
		manager.setStorageProvider(content.retrieveContentStorageProviderById(new TeamsIdentifier("FILE_SYSTEM"), session));
		manager.setStorageType(content.retrieveContentStorageTypeById(new TeamsIdentifier("ONLINE"), session));
		content.createContentManager(Collections.singletonList(manager), session);
		AssetContentMoveRequest move = new AssetContentMoveRequest(true, false, false, false, false, false, false, false, false, false);
		move.setSourceContentManager(new TeamsIdentifier("FILESYSTEM"));
		move.setDestinationContentManager(new TeamsIdentifier(managerId));
		long mark = ServerLog.mark();
		for (AssetIdentifier id : ids)
		{
			assetContent.moveAssetContent(id, move, session);
		}
		assertNotNull(ServerLog.await(mark, 30000, "Unable to process delete content.*license.not.found"));
		assertEquals(3, Files.walk(root.toPath()).filter(Files::isRegularFile).count());

		AssetIdentifier[] idArray = ids.toArray(new AssetIdentifier[0]);
		assertTrue(assets.lockAssets(idArray, session).isSuccessful());
		assertTrue(assets.deleteAssets(new ArrayList<AssetIdentifier>(ids.subList(0, 2)), session).isSuccessful());
		BulkAssetResult purged = assets.purgeAssets(ids, session);
		assertEquals(Arrays.asList(idArray[0], idArray[1]), purged.getListOfSuccessfulAssetId());
		assertNotNull(purged.getExceptionForAssetId(idArray[2]));
		assertEquals(1, Files.walk(root.toPath()).filter(Files::isRegularFile).count());
	}
}
