package com.eldanex.server.transformer.contentpreprocess;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.Asset;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.server.transformer.contentpreprocess.impl.AlwaysSkipExecutionOfCorrespondingTransformation;
import com.eldanex.server.transformer.contentpreprocess.impl.ThumbnailContentPreProcess;
import com.eldanex.transformer.ContentPreProcess;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The content pre-process that may skip an import transformation: built by class name, and the
 * thumbnail rule (skip when a non-empty thumbnail file exists).
 */
public class ContentPreProcessTest
{
	@Test
	public void factoryBuildsTheNamedPreProcess()
	{
		ContentPreProcess p = ContentPreProcessFactory.getInstance()
				.getContentPreProcess(AlwaysSkipExecutionOfCorrespondingTransformation.class.getName());
		assertTrue(p instanceof AlwaysSkipExecutionOfCorrespondingTransformation);
		assertFalse(p.preCondition(new Asset(), null, null));
	}

	@Test
	public void factoryRefusesClassesThatAreNoPreProcess()
	{
		assertNull(ContentPreProcessFactory.getInstance().getContentPreProcess(String.class.getName()));
	}

	@Test
	public void factoryAnswersNullForUnknownClass()
	{
		assertNull(ContentPreProcessFactory.getInstance().getContentPreProcess("com.example.NoSuchPreProcess"));
	}

	@Test
	public void thumbnailTransformationSkippedWhenThumbnailHasContent() throws Exception
	{
		File thumb = File.createTempFile("thumb", ".jpg");
		thumb.deleteOnExit();
		Files.write(thumb.toPath(), new byte[] { 1, 2, 3 });
		assertFalse(new ThumbnailContentPreProcess().preCondition(assetWithThumbnail(thumb), null, "image/jpeg"));
	}

	@Test
	public void thumbnailTransformationRunsWhenThumbnailIsEmpty() throws Exception
	{
		File thumb = File.createTempFile("thumb", ".jpg");
		thumb.deleteOnExit();
		assertTrue(new ThumbnailContentPreProcess().preCondition(assetWithThumbnail(thumb), null, "image/jpeg"));
	}

	private static Asset assetWithThumbnail(File thumb)
	{
		RenditionContentInfo rendition = new RenditionContentInfo();
		rendition.setThumbnailContent(new ContentInfo(thumb));
		Asset asset = new Asset();
		asset.setRenditionContent(rendition);
		return asset;
	}
}
