package com.eldanex.server.tools.imageprocessing;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.entity.TeamsIdentifier;

/**
 * The image helper runs the image editor (ImageMagick's convert) on a source image and finds the
 * output it wrote under the given base name.
 */
public class GenerateAlternateImageHelperTest
{
	private static final File CONVERT = new File("/usr/bin/convert");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void convertWritesTheAlternateImage() throws Exception
	{
		File source = tmp.newFile("photo.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", source);
		File out = tmp.newFolder("out");
		GenerateAlternateImageHelper helper = new GenerateAlternateImageHelper();
		helper.init(CONVERT.getPath(), "image/jpeg", (TeamsIdentifier) null);

		File result = helper.generateImageFile(source, out, "photo-fpo.jpg",
				new String[] { source.getPath(), "-resize", "32x24" });

		assertEquals(new File(out, "photo-fpo.jpg"), result);
		assertEquals(32, ImageIO.read(result).getWidth());
	}
}
