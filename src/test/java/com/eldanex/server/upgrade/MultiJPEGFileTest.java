/*
 * Builds multi-JPEG files by hand and feeds them to the splitter. One file is well formed and must
 * be split into one file per image under the asset directory. The other has an image size beyond
 * the data and must fail to parse while still closing.
 */
package com.eldanex.server.upgrade;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.asset.AssetIdentifier;

/**
 * The multi-JPEG splitter, run from its main, writes each image of the file (JPEG bytes back to
 * back, then page number and size of each, the count and the MJPEG-TEAMS tag) as
 * OUTPUT_DIR/ASSET_ID/imageN.jpg.
 */
public class MultiJPEGFileTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imagesAreWrittenToTheAssetDirectory() throws Exception
	{
		// Each image starts with the JPEG start marker and ends with the end marker; the sizes are
		// 7 and 5 bytes.
		byte[] first = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		byte[] second = { (byte) 0xFF, (byte) 0xD8, 9, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.write(first);
		data.write(second);
		// Trailer: page 1 of 7 bytes, page 2 of 5 bytes, a count of 2, then the tag written by
		// writeChars as two bytes per character.
		data.writeInt(1);
		data.writeInt(first.length);
		data.writeInt(2);
		data.writeInt(second.length);
		data.writeInt(2);
		data.writeChars("MJPEG-TEAMS");
		File file = tmp.newFile("pages.mjpg");
		Files.write(file.toPath(), bytes.toByteArray());
		File out = tmp.newFolder("out");

		// The arguments are the file, the asset id and the output directory, giving
		// out/4711/imageN.jpg.
		MultiJPEGFile.main(new String[] { file.getPath(), "4711", out.getPath() });

		assertArrayEquals(first, Files.readAllBytes(new File(out, "4711/image0.jpg").toPath()));
		assertArrayEquals(second, Files.readAllBytes(new File(out, "4711/image1.jpg").toPath()));
	}

	@Test
	public void fileWithAnImageSizeOutOfRangeFailsToParseAndCloses() throws Exception
	{
		byte[] first = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		data.write(first);
		data.writeInt(1);
		data.writeInt(first.length);
		data.writeInt(2);
		// The second page claims 100 bytes, while only the 7 bytes of the first image precede the
		// trailer.
		data.writeInt(100);
		data.writeInt(2);
		data.writeChars("MJPEG-TEAMS");
		File file = tmp.newFile("pages.mjpg");
		Files.write(file.toPath(), bytes.toByteArray());

		MultiJPEGFile mjpegFile = new MultiJPEGFile(file.getPath(), new AssetIdentifier("4711"));
		assertFalse(mjpegFile.readAndParse());
		// Close is still called after a failed parse, so the file handle opened by the constructor
		// is released.
		mjpegFile.close();
	}
}
