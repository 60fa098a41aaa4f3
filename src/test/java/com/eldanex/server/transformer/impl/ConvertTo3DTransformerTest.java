/*
 * Drives ConvertTo3DTransformer.processTransformationResponseForImport with a JSON response and a
 * job directory filled with empty files, then reads the asset's renditions and supporting content
 * back. The response names the preview and thumbnail files by absolute path under their tags. The
 * glTF file is named nowhere, so the transformer has to find it in the directory itself. A second
 * case points the job at a directory that does not exist and expects a BaseTeamsException carrying
 * the transformation-failed message id.
 */
package com.eldanex.server.transformer.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.Rendition;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationResult;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.transformer.TransformationJobData;

/**
 * Importing a 3D model: of the files the transformation service leaves in the job's directory, the glTF
 * file becomes the 3D preview rendition, the files the response tags as preview and thumbnail become
 * those renditions (named after the asset), and every other file supporting content; a directory that
 * cannot be listed fails the import.
 */
public class ConvertTo3DTransformerTest
{
	/**
	 * Gives each test a fresh directory that JUnit deletes afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void outputsBecome3DPreviewPreviewThumbnailAndSupportingContent() throws Exception
	{
		File dir = tmp.newFolder("out");
		// One file per outcome: the -3D.gltf model, the -S and -T images the response names, and a
		// .bin file that no tag claims.
		for (String name : new String[] { "job-3D.gltf", "job-S.jpg", "job-T.jpg", "job.bin" })
		{
			// Empty files are enough, since only names, mime types and kinds are checked.
			new File(dir, name).createNewFile();
		}
		Asset asset = new Asset();
		asset.setName("chair.fbx");
		// The asset needs an AssetContentInfo, because the supporting content list is read back
		// from it.
		asset.setAssetContentInfo(new AssetContentInfo());
		TransformationJobData jobData = new TransformationJobData();
		jobData.setWorkingDir(dir);

		new ConvertTo3DTransformer().processTransformationResponseForImport(
			response(new File(dir, "job-S.jpg"), new File(dir, "job-T.jpg")), jobData, new AssetEntity(asset), null, null);

		RenditionContentInfo renditions = asset.getRenditionContent();
		ContentInfo preview3D = renditions.getPreview3DContent();
		// The glTF file keeps its own name, unlike preview and thumbnail, and gets the glTF JSON
		// mime type and kind 3DRENDITION.
		assertEquals(Arrays.asList("job-3D.gltf", "model/gltf+json", "3DRENDITION"),
			Arrays.asList(preview3D.getName(), preview3D.getMimeType(), preview3D.getContentKind()));
		ContentInfo preview = renditions.getPreviewContent();
		// The expected name is chair-S.jpg: the asset name chair.fbx without its extension,
		// followed by the -S.jpg of job-S.jpg.
		assertEquals(Arrays.asList("chair-S.jpg", "image/jpeg", "PREVIEW"),
			Arrays.asList(preview.getName(), preview.getMimeType(), preview.getContentKind()));
		ContentInfo thumbnail = renditions.getThumbnailContent();
		assertEquals(Arrays.asList("chair-T.jpg", "image/jpeg", "THUMBNAIL"),
			Arrays.asList(thumbnail.getName(), thumbnail.getMimeType(), thumbnail.getContentKind()));
		List<ContentInfo> supporting = asset.getAssetContentInfo().getSupportingContentList();
		// Only job.bin is left over, so exactly one supporting entry is expected, typed
		// application/octet-stream.
		assertEquals(1, supporting.size());
		assertEquals(Arrays.asList("job.bin", "application/octet-stream", "SUPPORTING"),
			Arrays.asList(supporting.get(0).getName(), supporting.get(0).getMimeType(), supporting.get(0).getContentKind()));
	}

	@Test
	public void outputDirectoryThatCannotBeListedFailsTheImport() throws Exception
	{
		Asset asset = new Asset();
		asset.setName("chair.fbx");
		TransformationJobData jobData = new TransformationJobData();
		// The directory is never created, so it cannot be listed.
		jobData.setWorkingDir(new File(tmp.getRoot(), "missing"));
		try
		{
			new ConvertTo3DTransformer().processTransformationResponseForImport(
				response(null, null), jobData, new AssetEntity(asset), null, null);
			fail("imported without any output");
		}
		catch (BaseTeamsException e)
		{
			// The failure is identified by its message id, not by its text.
			assertEquals("message.error.import.image.transformation-failed", e.getMessageId());
		}
	}

	/** The service's answer: one result per tag, its rendition the given file. */
	private static String response(File preview, File thumbnail) throws BaseTeamsException
	{
		// The transformer takes the service's answer as a JSON string, so the response object is
		// built and then serialized.
		TransformationJobResponse response = new TransformationJobResponse();
		List<TransformationResult> results = new ArrayList<TransformationResult>();
		results.add(result(TransformationTag.PREVIEW, preview));
		results.add(result(TransformationTag.THUMBNAIL, thumbnail));
		response.setOperationResults(results);
		return JacksonSerializationUtil.serializeObject(response);
	}

	private static TransformationResult result(TransformationTag tag, File file)
	{
		TransformationResult result = new TransformationResult();
		// Stores the tag's value field rather than the enum constant.
		result.setTag(tag.value);
		// A null file leaves the renditions unset, which the failure case uses to build a response
		// naming no files.
		if (file != null)
		{
			Rendition rendition = new Rendition();
			// The href holds the absolute path of the file inside the job directory.
			rendition.setHref(file.getAbsolutePath());
			result.setRenditions(new ArrayList<Rendition>(Arrays.asList(rendition)));
		}
		return result;
	}
}
