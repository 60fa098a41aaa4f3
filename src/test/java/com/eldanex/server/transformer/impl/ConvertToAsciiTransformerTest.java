package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The ASCII conversion, run from its main: the markup of the input file is dropped, the text of a
 * CDATA section is kept whole, and the result goes to NAME.txt in the output directory.
 */
public class ConvertToAsciiTransformerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void markupIsDroppedAndCdataKept() throws Exception
	{
		File in = tmp.newFile("page.html");
		Files.write(in.toPath(), "<html><p>Hello <b>world</b></p><![CDATA[ a <x> b]]></html>".getBytes(StandardCharsets.UTF_8));
		File outDir = tmp.newFolder("out");

		ConvertToAsciiTransformer.main(new String[] { in.getPath(), outDir.getPath() });

		assertEquals("Hello world a <x> b", new String(Files.readAllBytes(new File(outDir, "page.txt").toPath()), StandardCharsets.ISO_8859_1));
	}
}
