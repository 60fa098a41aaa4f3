package com.eldanex.server.recent.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * RecentAccessTrackingBean on the deployed server, sent its message as the program sends it: viewing
 * one asset (AssetService.retrieveAssets with its metadata and preview) raises ASSET_VIEWED, which
 * RecentAccessTrackingListener queues (SERVER/EVENTS ASSET_EVENT_IDS_TO_TRACK_RECENT_ACCESS); the two
 * assets viewed become the user's recently accessed assets, an asset retrieved without being viewed
 * does not.
 */
public class RecentAccessTrackingBeanRemoteTest
{
	/** Imports assets of the given names (as AssetImportSeedRemoteTest does), their ids in order. */
	private static List<AssetIdentifier> importAssets(String... names) throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(DeployedServer.session());
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (String name : names)
		{
			File file = new File(job.getRootContentDirectory(), name + ".txt");
			Files.write(file.toPath(), name.getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadataModelId(new TeamsIdentifier("ELDANEX.MODEL.PROJECT"));
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(file.getName());
			asset.setMasterContentInfo(content);
			assets.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(assets);
		AssetImportResult result = service.performLegacyImportJob(job, DeployedServer.session());
		assertFalse(result.isJobFailed());
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (String name : names)
		{
			ids.add(new AssetIdentifier(result.getSuccessfulAssetIdMap().get(name).toString()));
		}
		return ids;
	}

	private static AssetDataLoadRequest request(boolean view)
	{
		AssetDataLoadRequest request = new AssetDataLoadRequest();
		request.setLoadMetadata(view);
		request.setLoadPreviewAndSynopsisInfo(view);
		return request;
	}

	private static List<String> recentNames(AssetService assets) throws Exception
	{
		List<String> names = new ArrayList<String>();
		for (Asset asset : assets.retrieveRecentAccessAssets(0, 50, request(false),
				Collections.<RecentAccessAssetSortCriteria>emptyList(), DeployedServer.session()))
		{
			names.add(asset.getName());
		}
		return names;
	}

	@Test
	public void viewedAssetsBecomeRecentlyAccessed() throws Exception
	{
		String prefix = "recent-" + System.nanoTime();
		List<AssetIdentifier> ids = importAssets(prefix + "-a", prefix + "-b", prefix + "-c");
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		assets.retrieveAssets(new RetrieveAssetsCriteria(ids.get(0)), request(true), DeployedServer.session());
		assets.retrieveAssets(new RetrieveAssetsCriteria(ids.get(1)), request(true), DeployedServer.session());
		assets.retrieveAssets(new RetrieveAssetsCriteria(ids.get(2)), request(false), DeployedServer.session());

		List<String> ours = new ArrayList<String>();
		for (int i = 0; i < 40 && ours.size() < 2; i++)
		{
			Thread.sleep(500);
			ours.clear();
			for (String name : recentNames(assets))
			{
				if (name.startsWith(prefix))
				{
					ours.add(name);
				}
			}
		}
		Collections.sort(ours);
		assertEquals(Arrays.asList(prefix + "-a", prefix + "-b"), ours);
	}
}
