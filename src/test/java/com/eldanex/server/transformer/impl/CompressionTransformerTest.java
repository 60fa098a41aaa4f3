package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;

import com.eldanex.export.ExportList;
import com.eldanex.server.transformer.ExportJobTransformationResult;

import java.io.File;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The compression job transformer gives the compressed file of the working directory as its output; without an "@name"
 * argument the file is named after the export list.
 */
public class CompressionTransformerTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void withoutANameArgumentTheOutputIsNamedAfterTheList() throws Exception
	{
		File workingDir = tmp.newFolder("work");

		ExportJobTransformationResult result = new CompressionTransformer().transformJobContent(Collections.emptyList(),
				Collections.emptyList(), null, workingDir, Collections.emptyList(), new ExportList("pkg", false, null, null), null);

		assertEquals(Collections.singletonList(new File(workingDir, "pkg")), result.getTransformedFiles());
	}
}
