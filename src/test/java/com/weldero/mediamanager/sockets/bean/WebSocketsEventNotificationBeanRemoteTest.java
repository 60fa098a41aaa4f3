package com.weldero.mediamanager.sockets.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.content.ContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.WebSocketEndpoint;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * WebSocketsEventNotificationBean on the deployed server: an import (AssetImportBean) publishes IMPORT_JOB_FINISHED,
 * which WebSocketsEventListener passes on to the bean, and the bean sends a folder notification to the web socket
 * connections of the importing user. Connections are registered by the web layer's endpoint, outside this program:
 * the test plays it ({@link com.eldanex.test.WebSocketEndpointBean}). An import that reports a failed asset (two
 * assets under one local reference) names no folder: nothing is sent for it.
 */
public class WebSocketsEventNotificationBeanRemoteTest
{
	@Test
	public void importOfTwoAssetsIsNotifiedToTheImportersConnection() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		WebSocketEndpoint endpoint = InServer.webSocketEndpoint();
		endpoint.open(session);
		AssetImportService importer = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = importer.createImportJob(session);
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (int i = 0; i < 2; i++)
		{
			String name = "ws-" + System.nanoTime();
			Files.write(new File(job.getRootContentDirectory(), name + ".txt").toPath(), name.getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(name + ".txt");
			asset.setMasterContentInfo(content);
			assets.add(new ImportAsset("ws-one-reference", asset));
		}
		job.setImportAssetList(assets);
		// the result keeps one asset per local reference: its IMPORT_JOB_FINISHED has Fail Count 1 and no container
		assertEquals(1, importer.performLegacyImportJob(job, session).getSuccessfulAssetIdMap().size());

		ImportedAssets.importAssets("ws", 2);
		for (int i = 0; i < 40 && endpoint.sent().isEmpty(); i++)
		{
			Thread.sleep(250);
		}
		Thread.sleep(1000);
		List<String> sent = endpoint.sent();
		assertEquals(sent.toString(), 1, sent.size());
		JsonNode notification = new ObjectMapper().readTree(sent.get(0));
		assertEquals("FOLDERS", notification.get("category").asText());
		assertEquals("FOLDER_CONTENTS_UPDATED", notification.get("eventType").asText());
		assertEquals("Assets imported into folder", notification.get("objectName").asText());
	}
}
