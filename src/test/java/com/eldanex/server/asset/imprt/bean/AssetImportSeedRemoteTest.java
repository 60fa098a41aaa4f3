package com.eldanex.server.asset.imprt.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The deployed server on the seeded database (sql/postgresql/95-seed-models-fields.sql,
 * 96-seed-settings.sql): an import job gets its working directory in the seeded import working area
 * (CONTENT/CONFIG), and the import it starts creates assets with their content files under the
 * seeded models; a model id that no model has is refused.
 */
public class AssetImportSeedRemoteTest
{
	private static ImportAsset importAsset(ImportJob job, String name, TeamsIdentifier modelId) throws Exception
	{
		File file = new File(job.getRootContentDirectory(), name + ".txt");
		Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
		Asset asset = new Asset();
		asset.setName(name);
		asset.setMetadataModelId(modelId);
		asset.setMetadata(new MetadataCollection());
		ContentInfo content = new ContentInfo();
		content.setContentPath(file.getName());
		asset.setMasterContentInfo(content);
		return new ImportAsset(name, asset);
	}

	private static AssetImportResult runImport(String prefix, TeamsIdentifier... modelIds) throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(DeployedServer.session());
		assertTrue("working directory " + job.getRootContentDirectory(),
				job.getRootContentDirectory().replace('\\', '/').contains("/data/cs/working_area/import/")
				&& new File(job.getRootContentDirectory()).isDirectory());
		List<ImportAsset> assets = new ArrayList<ImportAsset>();
		for (int i = 0; i < modelIds.length; i++)
		{
			assets.add(importAsset(job, prefix + "-" + System.nanoTime() + "-" + i, modelIds[i]));
		}
		job.setImportAssetList(assets);
		return service.performLegacyImportJob(job, DeployedServer.session());
	}

	@Test
	public void importCreatesAssetsWithTheirContentUnderTheSeededModels() throws Exception
	{
		AssetImportResult result = runImport("seed-import", null, new TeamsIdentifier("ELDANEX.MODEL.PROJECT"));
		assertFalse(result.isJobFailed());
		assertEquals(0, result.getResultCode());
		assertEquals(2, result.getSuccessfulAssetIdMap().size());
		List<String> ids = new ArrayList<String>();
		for (Object id : result.getSuccessfulAssetIdMap().values())
		{
			ids.add(id.toString());
		}
		assertNotEquals(ids.get(0), ids.get(1));
	}

	@Test
	public void importOfAnAssetUnderAnUnknownModelIsRefused() throws Exception
	{
		try
		{
			AssetImportResult result = runImport("seed-badmodel", new TeamsIdentifier("ELDANEX.MODEL.NO SUCH MODEL"));
			assertTrue("an unknown model was accepted", result.isJobFailed());
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("has an model id set: ELDANEX.MODEL.NO SUCH MODEL"));
		}
	}
}
