package com.eldanex.server.recent.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.recent.RecentAccessAssetSortCriteria;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;

import java.util.ArrayList;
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
		List<AssetIdentifier> ids = ImportedAssets.importAssets(prefix, 3);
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
		// ImportedAssets names the assets <prefix>-<time>-<index>: the first two were viewed
		Collections.sort(ours);
		assertEquals(2, ours.size());
		assertTrue(ours.toString(), ours.get(0).endsWith("-0") && ours.get(1).endsWith("-1"));
	}
}
