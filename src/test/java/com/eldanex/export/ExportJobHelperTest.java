/*
 * Drives ExportJobBuilder with per-asset settings, chained from addAssetExportInformation, and
 * job-wide settings on the builder, then reads back getExportList and getExportRequest. The list
 * turns each asset into one element per transformer argument, or one element without a
 * transformer. The request gathers the content flags, link traversal, data loading and packaging
 * transformers.
 */
package com.eldanex.export;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.transformer.TransformerArguments;

import java.util.Arrays;

import org.junit.Test;

/**
 * An export job built step by step becomes the export list (one asset element per transformation,
 * or one untransformed element) and the export request (content, links, properties, packaging).
 */
public class ExportJobHelperTest
{
	/**
	 * Transformer arguments carrying only a transformer id, which is all the builder needs to tell
	 * transformations apart.
	 */
	private static TransformerArguments transformer(String id)
	{
		TransformerArguments args = new TransformerArguments();
		args.setTransformerId(new TeamsIdentifier(id));
		return args;
	}

	@Test
	public void eachTransformationOfAnAssetGivesOneElement()
	{
		ExportJobBuilder builder = new ExportJobBuilder();
		// a1 is given two transformers and one sub-file, so it expands to two elements; a2 has no
		// transformer and adds one untransformed element, three in all.
		builder.addAssetExportInformation(new AssetIdentifier("a1"))
			.setExportMasterContent(true)
			.setUseLatestVersion(true)
			.addTransformerArguments(transformer("T1"))
			.addTransformerArguments(transformer("T2"))
			.addAllSubFiles(Arrays.asList(new TeamsIdentifier("c9")));
		builder.addAssetExportInformation(new AssetIdentifier("a2")).setExportPreviewContent(true);

		ExportList list = builder.getExportList();

		assertEquals(3, list.getElementList().size());
		AssetExportElement first = (AssetExportElement) list.getElementList().get(0);
		assertEquals("a1", first.getAssetId().asString());
		assertEquals("T1", first.getExportTransformer().getTransformerId().asString());
		// Because master content was requested, the transformed element also asks for the original
		// content.
		assertTrue(first.isIncludeOriginalContentIfTransformed());
		assertTrue(first.isUseLatestVersion());
		assertEquals(Arrays.asList(new TeamsIdentifier("c9")), first.getSubfilesContentIdsToExport());
		assertEquals("T2", ((AssetExportElement) list.getElementList().get(1)).getExportTransformer().getTransformerId().asString());
		AssetExportElement untransformed = (AssetExportElement) list.getElementList().get(2);
		assertNull(untransformed.getExportTransformer());
		assertTrue(untransformed.isIncludePreview());
		// Using the latest version is set per asset; a2 never set it, so its element reports
		// false.
		assertFalse(untransformed.isUseLatestVersion());
	}

	@Test
	public void requestCarriesContentLinksAndProperties()
	{
		ExportJobBuilder builder = new ExportJobBuilder();
		// setIncludeAllSubFiles is the only sub-file setting here, and the request below reports
		// supporting content as turned on.
		builder.addAssetExportInformation(new AssetIdentifier("a1")).setExportMasterContent(true).setIncludeAllSubFiles(true);
		builder.addAllPackagingTransformations(Arrays.asList(transformer("ZIP")));
		builder.addAllLinkTypeIdentifier(Arrays.asList(new TeamsIdentifier("L1")));
		builder.setLinkLevel(2);
		builder.setIncludeManifestInXML(true);
		builder.setIncludePropertiesInXML(true);

		// Link level 2 becomes two link iterations. With properties and manifest asked for in the
		// XML, the request carries a data load request that loads metadata; the next test, without
		// them, gets none.
		ExportRequest request = builder.getExportRequest();

		assertTrue(request.getContentRequest().isExportMasterContent());
		assertFalse(request.getContentRequest().isExportPreviewContent());
		assertTrue(request.getContentRequest().isExportSupportingContent());
		assertArrayEquals(new TeamsIdentifier[] { new TeamsIdentifier("L1") }, request.getLinkRequest().getLinkTypesToTraverse());
		assertEquals(2, request.getLinkRequest().getNumberOfLinkIterations());
		assertTrue(request.getAssetDataLoadRequest().isLoadMetadata());
		assertEquals("ZIP", request.getExportJobTransformers().get(0).getTransformerId().asString());
	}

	@Test
	public void allLinkTypesLeaveTheTypesOpenAndNoLinksLeaveNoLinkRequest()
	{
		ExportJobBuilder all = new ExportJobBuilder();
		all.setAllLinkTypes(true);
		ExportRequest request = all.getExportRequest();
		// All link types leave the types array null, so no type is singled out, and with no link
		// level set the iteration count is 1.
		assertNull(request.getLinkRequest().getLinkTypesToTraverse());
		assertEquals(1, request.getLinkRequest().getNumberOfLinkIterations());
		assertNull(request.getAssetDataLoadRequest());

		// A builder with no link settings gives no link request at all.
		assertNull(new ExportJobBuilder().getExportRequest().getLinkRequest());
	}

	@Test
	public void templatesWorkOnTheBuildersOwnJob()
	{
		ExportJobBuilder builder = new ExportJobBuilder();
		// getExportJob returns the builder's own job every time, so changes made on it appear in
		// the built request.
		builder.getExportJob().setPackagingTransformations(Arrays.asList(transformer("T9")));
		assertSame(builder.getExportJob(), builder.getExportJob());
		assertEquals("T9", builder.getExportRequest().getExportJobTransformers().get(0).getTransformerId().asString());
	}
}
