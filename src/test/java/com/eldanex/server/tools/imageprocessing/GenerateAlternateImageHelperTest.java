package com.eldanex.server.tools.imageprocessing;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.adobe.xmp.XMPMeta;
import com.adobe.xmp.XMPMetaFactory;
import com.eldanex.asset.Asset;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.transformer.TransformerArgument;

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

	@Test
	public void customXmpMappingsAfterABadOneAreWritten() throws Exception
	{
		GenerateAlternateImageHelper helper = new GenerateAlternateImageHelper();
		helper.init(CONVERT.getPath(), "image/jpeg", (TeamsIdentifier) null);
		helper.setXMPArgs(Arrays.asList(arg("XMP_NAMESPACE", 1, "ns_prefix", "photo"),
				arg("XMP_NAMESPACE", 1, "ns_uri", "http://example.com/photo/"),
				arg("XMP_MAPPING", 1, "xpath", "photo:caption"), arg("XMP_MAPPING", 1, "fieldID", "CAPTION"),
				arg("XMP_MAPPING", 2, "xpath", "//photo:title"), arg("XMP_MAPPING", 2, "fieldID", "TITLE")));
		MetadataField title = new MetadataField(new TeamsIdentifier("TITLE"));
		title.setValue("Spring sale");
		Asset asset = new Asset();
		asset.setMetadata(new MetadataCollection());
		asset.getMetadata().addMetadataElement(title);
		XMPMeta meta = XMPMetaFactory.create();

		helper.writeCustomXMP(asset, meta);

		assertEquals("Spring sale", meta.getPropertyString("http://example.com/photo/", "title"));
	}

	private static TransformerArgument arg(String name, int number, String option, String value)
	{
		TransformerArgument arg = new TransformerArgument();
		arg.setName(name);
		arg.setArgumentNumber(number);
		arg.setArgumentOption(option);
		arg.setDefaultValue(value);
		return arg;
	}
}
