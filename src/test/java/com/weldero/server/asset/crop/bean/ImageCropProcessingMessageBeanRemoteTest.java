package com.weldero.server.asset.crop.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.asset.metadata.interfaces.AssetMetadataService;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;
import com.weldero.server.asset.crop.util.ImageCropUtil;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * ImageCropProcessingMessageBean on the deployed server. Its sender, ImageCropTask, is constructed by nothing in this
 * program (an on-demand crop of the web layer): the test plays it for two imported images (each with its preview, a
 * dark square on white) as the task does: the asset is locked and its id and the sender's login are queued on
 * opentext/asset-crop. The bean's login as the sender is refused by the licence check. Its work after the login is
 * played with the internal session: the preview staged (AssetContentBean.retrieveRenditionContent), SmartCrop run on
 * it (ImageCropUtil.executeSmartCrop: the command of SERVER/SMART_CROP/CLI_COMMAND, a stand-in over ImageMagick), the
 * crop set on the crop fields (ImageCropUtil.setCropMetadata) and saved as SaveMetadataTask does it
 * (AssetMetadataBean.saveMetadataForAssets), the asset unlocked: each crop read back is its square's place in the
 * image; an asset without a preview has none to crop. The bean's check that the asset's model carries the crop field
 * group is passed over: the group ships on no model (a model carrying it has its assets queued for analysis).
 */
public class ImageCropProcessingMessageBeanRemoteTest
{
	private static final TeamsIdentifier CROP = MetadataFieldConstants.METADATA_FIELD_ID__RECOMMENDED_CROP;
	private static final TeamsIdentifier PROFILE = MetadataFieldConstants.METADATA_FIELD_ID__PROFILE_NAME;

	@Test
	public void cropOfEachImageIsSavedAsTheAreaOfItsSquare() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetService assets = DeployedServer.bean("AssetBean", AssetService.class);
		AssetContentService content = DeployedServer.bean("AssetContentBean", AssetContentService.class);
		AssetMetadataService metadata = DeployedServer.bean("AssetMetadataBean", AssetMetadataService.class);
		List<AssetIdentifier> ids = importImages(new int[][] { { 50, 25 }, { 100, 50 } }, true);
		ids.add(importImages(new int[][] { { 0, 0 } }, false).get(0));
		AssetIdentifier[] idArray = ids.toArray(new AssetIdentifier[0]);

		long mark = ServerLog.mark();
		assertTrue(assets.lockAssets(idArray, session).isSuccessful());
		for (AssetIdentifier id : ids)
		{
			requestCrop(id, session.getLoginName());
		}
		assertNotNull(ServerLog.await(mark, 30000, "error occured while processing the image using smart crop.*license.not.found"));

		String[] expected = { "0.25@0.25@0.25@0.5", "0.5@0.5@0.25@0.5", null };
		for (int i = 0; i < idArray.length; i++)
		{
			RenditionLoadRequest load = new RenditionLoadRequest();
			load.setLoadPreview(true);
			load.setRequestedFormat(ContentData.ContentDataSource.FILE);
			load.setDestinationDirectory(Files.createTempDirectory("crop-preview").toFile());
			RenditionContentInfo rendition = content.retrieveRenditionContent(idArray[i], load, new ContentDataRequest(), session);
			if (rendition == null || rendition.getPreviewContent() == null)
			{
				assertEquals(null, expected[i]);
				continue;
			}
			MetadataCollection crop = new MetadataCollection();
			ImageCropUtil.setCropMetadata(crop, ImageCropUtil.executeSmartCrop(rendition.getPreviewContent().getFile().getAbsolutePath()));
			metadata.saveMetadataForAssets(new AssetIdentifier[] { idArray[i] }, crop.getAllMetadataFields(), session);
		}
		assertTrue(assets.unlockAssets(idArray, session).isSuccessful());

		MetadataCollection[] saved = metadata.retrieveMetadataForAssets(idArray, new TeamsIdentifier[] { CROP, PROFILE }, null, session);
		for (int i = 0; i < idArray.length; i++)
		{
			assertEquals(expected[i], value(saved[i], CROP));
			assertEquals(expected[i] == null ? null : "AMD_PRID.DEFAULT", value(saved[i], PROFILE));
		}
	}

	private static String value(MetadataCollection collection, TeamsIdentifier fieldId)
	{
		MetadataField field = (MetadataField) collection.findElementById(fieldId);
		return field == null || field.getValue() == null ? null : field.getValue().getStringValue();
	}

	/** What ImageCropTask sends once it has locked the asset. */
	private static void requestCrop(AssetIdentifier assetId, String loginName) throws Exception
	{
		DeployedServer.send("opentext.asset-crop", false, Map.of("assetId", assetId.toString(), "loginName", loginName));
	}

	/** Imports one image a square, at the given place of its 200x100 preview (the master twice the size), each. */
	private static List<AssetIdentifier> importImages(int[][] squares, boolean withPreview) throws Exception
	{
		AssetImportService importer = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = importer.createImportJob(DeployedServer.session());
		List<ImportAsset> importAssets = new ArrayList<ImportAsset>();
		for (int[] square : squares)
		{
			String name = "crop-" + System.nanoTime();
			Asset asset = new Asset();
			asset.setName(name);
			asset.setMetadata(new MetadataCollection());
			asset.setMasterContentInfo(image(job, name + ".png", 2, square));
			if (withPreview)
			{
				RenditionContentInfo rendition = new RenditionContentInfo();
				rendition.setPreviewContent(image(job, name + "-preview.png", 1, square));
				asset.setRenditionContent(rendition);
			}
			importAssets.add(new ImportAsset(name, asset));
		}
		job.setImportAssetList(importAssets);
		AssetImportResult result = importer.performLegacyImportJob(job, DeployedServer.session());
		List<AssetIdentifier> ids = new ArrayList<AssetIdentifier>();
		for (ImportAsset importAsset : importAssets)
		{
			ids.add(new AssetIdentifier(result.getSuccessfulAssetIdMap().get(importAsset.getLocalReferenceId()).asString()));
		}
		return ids;
	}

	private static ContentInfo image(ImportJob job, String fileName, int scale, int[] square) throws Exception
	{
		BufferedImage image = new BufferedImage(200 * scale, 100 * scale, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(Color.WHITE);
		graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
		graphics.setColor(Color.DARK_GRAY);
		graphics.fillRect(square[0] * scale, square[1] * scale, 50 * scale, 50 * scale);
		graphics.dispose();
		ImageIO.write(image, "png", new File(job.getRootContentDirectory(), fileName));
		ContentInfo info = new ContentInfo();
		info.setContentPath(fileName);
		return info;
	}
}
