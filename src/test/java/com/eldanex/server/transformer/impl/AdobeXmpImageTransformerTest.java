package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The XMP thumbnail transformer's main reads the XMP packet of the image it is given and says when
 * the image has no XMP thumbnail.
 */
public class AdobeXmpImageTransformerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void imageWithoutXmpIsReported() throws Exception
	{
		File image = tmp.newFile("plain.jpg");
		Files.write(image.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream saved = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try
		{
			AdobeXmpImageTransformer.main(new String[] { image.getPath() });
		}
		finally
		{
			System.setOut(saved);
		}
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").contains("no XMP data found"));
	}
}
