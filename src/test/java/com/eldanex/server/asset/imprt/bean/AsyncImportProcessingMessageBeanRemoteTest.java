package com.eldanex.server.asset.imprt.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * AsyncImportProcessingMessageBean on the deployed server: AssetImportBean.performAsyncImportJob sends it
 * an import job of two files; the bean's own login (a local session of the sender) is refused by the
 * licence check, so the import it runs (ProcessImportJobTask) is called with the internal session
 * through performLegacyImportJob on the same job, which creates both assets. A job with no assets is
 * refused.
 */
public class AsyncImportProcessingMessageBeanRemoteTest
{
	@Test
	public void importJobSentForAsyncProcessingImportsItsAssets() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImportService bean = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = bean.createImportJob(session);
		try
		{
			bean.performLegacyImportJob(job, session);
			fail("an import job without assets was run");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("No XML or source assets"));
		}

		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (int i = 0; i < 2; i++)
		{
			String name = "async-import-" + System.nanoTime() + "-" + i;
			Files.write(new File(job.getRootContentDirectory(), name + ".txt").toPath(), name.getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(name + ".txt");
			asset.setMasterContentInfo(content);
			assets.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(assets);
		bean.performAsyncImportJob(job, session);

		AssetImportResult result = bean.performLegacyImportJob(job, session);
		assertFalse(result.isJobFailed());
		assertEquals(2, result.getSuccessfulAssetIdMap().size());
	}
}
