package com.eldanex.test;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.content.ContentInfo;
import com.eldanex.metadata.MetadataCollection;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Assets for the tests, made by the program's own import (AssetImportBean.createImportJob and
 * performLegacyImportJob) on the deployed server: each a file (a text, or the content given) under the default model,
 * named uniquely after the given prefix.
 */
public final class ImportedAssets
{
	private ImportedAssets()
	{
	}

	/** Imports count assets, each with a text file, and gives their ids in order. */
	public static List<AssetIdentifier> importAssets(String prefix, int count) throws Exception
	{
		return importAssets(prefix, count, ".txt", null);
	}

	/** Imports count assets, each with a file of the extension holding the bytes (null: a text naming the asset). */
	public static List<AssetIdentifier> importAssets(String prefix, int count, String extension, byte[] bytes) throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(DeployedServer.session());
		List<ImportAsset> importAssets = new ArrayList<ImportAsset>();
		for (int i = 0; i < count; i++)
		{
			String name = prefix + "-" + System.nanoTime() + "-" + i;
			File file = new File(job.getRootContentDirectory(), name + extension);
			Files.write(file.toPath(), bytes != null ? bytes : ("content of " + name).getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(file.getName());
			asset.setMasterContentInfo(content);
			importAssets.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(importAssets);
		AssetImportResult result = service.performLegacyImportJob(job, DeployedServer.session());
		if (result.isJobFailed() || result.getSuccessfulAssetIdMap().size() != count)
		{
			throw new IllegalStateException("import of " + prefix + " failed: " + result.getResultCode());
		}
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (ImportAsset importAsset : importAssets)
		{
			ids.add(new AssetIdentifier(result.getSuccessfulAssetIdMap().get(importAsset.getLocalReferenceId()).asString()));
		}
		return ids;
	}
}
