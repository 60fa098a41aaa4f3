package com.eldanex.server.asset.content.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

/**
 * AssetContentBean on the deployed server: the master content of two imported assets is written to a
 * download directory as the file that was imported; a file download without a directory is refused.
 */
public class AssetContentBeanRemoteTest
{
	@Test
	public void masterContentOfImportedAssetsIsDownloaded() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetContentService bean = DeployedServer.bean("AssetContentBean", AssetContentService.class);
		List<AssetIdentifier> ids = ImportedAssets.importAssets("asset-content", 2);
		AssetContentLoadRequest request = new AssetContentLoadRequest();
		request.setLoadMasterContent(true);
		request.setRequestedFormat(ContentData.ContentDataSource.FILE);
		try
		{
			bean.retrieveAssetContent(ids.get(0), request, new ContentDataRequest(), session);
			fail("file content was given without a destination directory");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.common.required-parameter-not-set", e.getMessageId());
		}

		File downloads = Files.createTempDirectory("asset-content").toFile();
		request.setDestinationDirectory(downloads);
		for (AssetIdentifier id : ids)
		{
			AssetContentInfo content = bean.retrieveAssetContent(id, request, new ContentDataRequest(), session);
			File file = content.getMasterContent().getFile();
			assertTrue(file.getPath(), file.getPath().startsWith(downloads.getPath()));
			String name = file.getName().replace(".txt", "");
			assertEquals("content of " + name, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		}
	}
}
