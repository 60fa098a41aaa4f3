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
 * Assets for a test, made as an import makes them (AssetImportBean, as in AssetImportSeedRemoteTest): text files
 * under the default model, with unique names.
 */
public final class TestAssets
{
	private TestAssets()
	{
	}

	/** Imports count assets named prefix-...; returns their ids. */
	public static List<AssetIdentifier> create(String prefix, int count) throws Exception
	{
		AssetImportService service = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = service.createImportJob(DeployedServer.session());
		List<ImportAsset> imports = new ArrayList<ImportAsset>();
		for (int i = 0; i < count; i++)
		{
			String name = prefix + "-" + System.nanoTime() + "-" + i;
			File file = new File(job.getRootContentDirectory(), name + ".txt");
			Files.write(file.toPath(), ("content of " + name).getBytes(StandardCharsets.UTF_8));
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			ContentInfo content = new ContentInfo();
			content.setContentPath(file.getName());
			asset.setMasterContentInfo(content);
			imports.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(imports);
		AssetImportResult result = service.performLegacyImportJob(job, DeployedServer.session());
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (Object id : result.getSuccessfulAssetIdMap().values())
		{
			ids.add(new AssetIdentifier(id.toString()));
		}
		if (ids.size() != count)
		{
			throw new IllegalStateException("imported " + ids.size() + " of " + count + " assets");
		}
		return ids;
	}
}
