package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.Asset;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ImageMagick transformer reads an image's width, height, colour space and orientation with ImageMagick
 * (/usr/bin/convert, as its transformer row names it) onto the asset's metadata; without the domains' values loaded
 * each value is taken as ImageMagick prints it.
 */
public class ImageMagickTransformerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void metadataOfAnImageIsRead() throws Exception
	{
		File image = tmp.newFile("photo.png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		ImageMagickTransformer transformer = new ImageMagickTransformer()
		{
			{
				_transformerExecutable = "/usr/bin/convert";
			}
		};
		Asset asset = new Asset();

		transformer.extractMetadata(asset, image);

		assertEquals(40.0, ((Number) value(asset, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_WIDTH)).doubleValue(), 0);
		assertEquals(30.0, ((Number) value(asset, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_HEIGHT)).doubleValue(), 0);
		assertEquals("sRGB", value(asset, MetadataFieldConstants.METADATA_FIELD_ID__BITMAP_COLOR_MAP));
		assertEquals("Undefined", value(asset, MetadataFieldConstants.METADATA_FIELD_ID__ORIENTATION));
	}

	private static Object value(Asset asset, TeamsIdentifier fieldId)
	{
		return ((MetadataField) asset.getMetadata().findElementById(fieldId)).getValue().getValue();
	}
}
