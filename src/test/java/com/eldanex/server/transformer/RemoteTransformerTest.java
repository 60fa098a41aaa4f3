package com.eldanex.server.transformer;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A generated file is renamed back to the name of the original it was made from, found by the renamed name of that
 * original.
 */
public class RemoteTransformerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void aGeneratedFileWithoutTheSuffixGetsTheOriginalName() throws Exception
	{
		File generated = tmp.newFile("tmp1.jpg");

		File renamed = new RemoteTransformer().renameGeneratedFileToOriginal(generated,
				Collections.singletonMap("/in/photo.jpg", "/work/tmp1.jpg"), null, "-S");

		assertEquals(new File(tmp.getRoot(), "photo.jpg"), renamed);
	}
}
