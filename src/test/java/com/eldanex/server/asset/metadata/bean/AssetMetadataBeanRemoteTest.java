package com.eldanex.server.asset.metadata.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * AssetMetadataBean on the deployed server, on two imported assets: their model, a description saved
 * for both and read back (a UOIS column that the asset's own update leaves alone), and a save of a
 * field locked on one of them refused.
 */
public class AssetMetadataBeanRemoteTest
{
	private static final TeamsIdentifier DESCRIPTION = new TeamsIdentifier("ELDANEX.FIELD.ASSET DESCRIPTION");

	/** Imports one text asset per name under the seeded project model; their ids in the names' order. */
	public static List<AssetIdentifier> importAssets(String... names) throws Exception
	{
		AssetImportService imports = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = imports.createImportJob(DeployedServer.session());
		List<ImportAsset> importAssets = new ArrayList<ImportAsset>();
		for (String name : names)
		{
			File file = new File(job.getRootContentDirectory(), name + ".txt");
			Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadataModelId(new TeamsIdentifier("ELDANEX.MODEL.PROJECT"));
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(file.getName());
			asset.setMasterContentInfo(content);
			importAssets.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(importAssets);
		AssetImportResult result = imports.performLegacyImportJob(job, DeployedServer.session());
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (String name : names)
		{
			ids.add(new AssetIdentifier(result.getSuccessfulAssetIdMap().get(name).toString()));
		}
		return ids;
	}

	@Test
	public void metadataIsSavedAndReadAndALockedFieldIsNotSaved() throws Exception
	{
		AssetMetadataService metadata = DeployedServer.bean("AssetMetadataBean", AssetMetadataService.class);
		String unique = Long.toString(System.nanoTime(), 36);
		List<AssetIdentifier> ids = importAssets("first" + unique, "second" + unique);
		AssetIdentifier[] assets = ids.toArray(new AssetIdentifier[0]);
		assertEquals(Arrays.asList(new TeamsIdentifier("ELDANEX.MODEL.PROJECT")),
				metadata.retrieveMetadataModelIdsForAssets(new ArrayList<TeamsIdentifier>(ids), DeployedServer.session()));

		DeployedServer.bean("AssetBean", AssetService.class).lockAssets(assets, DeployedServer.session());
		metadata.saveMetadataForAssets(assets, new MetadataField[] {description("sunset at sea " + unique)}, DeployedServer.session());
		for (MetadataCollection collection : metadata.retrieveMetadataForAssets(assets, new TeamsIdentifier[] {DESCRIPTION}, null,
				DeployedServer.session()))
		{
			assertEquals("sunset at sea " + unique,
					((MetadataField) collection.findElementById(DESCRIPTION)).getValue().getStringValue());
		}

		metadata.lockAssetMetadataFields(Arrays.asList(ids.get(0)), Arrays.asList(DESCRIPTION), DeployedServer.session());
		try
		{
			metadata.saveMetadataForAssets(assets, new MetadataField[] {description("changed")}, DeployedServer.session());
			fail("a locked field was saved");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg131143", e.getMessageId());
		}
	}

	private static MetadataField description(String text)
	{
		MetadataField field = new MetadataField(DESCRIPTION);
		field.setValue(new MetadataValue(text));
		return field;
	}
}
