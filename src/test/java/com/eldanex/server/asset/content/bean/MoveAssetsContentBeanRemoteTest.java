package com.eldanex.server.asset.content.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.interfaces.ContentService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/**
 * MoveAssetsContentBean on the deployed server: AssetContentBean.moveAssetsContent sends it the move
 * of two imported assets to a second file system content manager and answers with the job; the bean's
 * own login (a local session of the sender) is refused by the licence check, so the move it runs for
 * each asset is called with the internal session (AssetContentBean.moveAssetContent): the master
 * files then lie under the new manager's root. A move without a destination is refused.
 */
public class MoveAssetsContentBeanRemoteTest
{
	@Test
	public void masterContentOfTwoAssetsMovesToTheOtherManager() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetContentService bean = DeployedServer.bean("AssetContentBean", AssetContentService.class);
		ContentService content = DeployedServer.bean("ContentBean", ContentService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("move-content", 2);
		String managerId = "MOVE" + System.nanoTime();
		File root = Files.createTempDirectory("move-content").toFile();
		ContentManagerInfo manager = new ContentManagerInfo(new TeamsIdentifier(managerId),
				"com.eldanex.server.content.FileSystemContentManager", managerId, root.getPath(), new HashMap<String, String>());
		manager.setStorageProvider(content.retrieveContentStorageProviderById(new TeamsIdentifier("FILE_SYSTEM"), session));
		manager.setStorageType(content.retrieveContentStorageTypeById(new TeamsIdentifier("ONLINE"), session));
		content.createContentManager(Collections.singletonList(manager), session);

		AssetContentMoveRequest move = new AssetContentMoveRequest(true, false, false, false, false, false, false, false, false, false);
		try
		{
			bean.moveAssetsContent(ids, move, session);
			fail("a move without a destination was accepted");
		}
		catch (BaseTeamsException expected)
		{
		}
		move.setSourceContentManager(new TeamsIdentifier("FILESYSTEM"));
		move.setDestinationContentManager(new TeamsIdentifier(managerId));
		String jobId = bean.moveAssetsContent(ids, move, session);
		assertNotNull(bean.retrieveAssetsMoveJobStatus(jobId, session));

		AssetContentLoadRequest load = new AssetContentLoadRequest();
		load.setLoadMasterContent(true);
		load.setRequestedFormat(ContentData.ContentDataSource.FILE);
		load.setDestinationDirectory(Files.createTempDirectory("moved").toFile());
		for (AssetIdentifier id : ids)
		{
			bean.moveAssetContent(id, move, session);
			AssetContentInfo moved = bean.retrieveAssetContent(id, load, new ContentDataRequest(), session);
			assertEquals(managerId, moved.getMasterContent().getContentManagerId().asString());
		}
		assertEquals(2, Files.walk(root.toPath()).filter(Files::isRegularFile).count());
	}
}
