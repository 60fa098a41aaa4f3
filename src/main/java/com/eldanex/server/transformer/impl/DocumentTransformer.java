/*
 * Adds a PDF preview rendition to the base remote document transformation on import.
 * prepareImportTransformationRequest builds the base request, picks the PDF-preview command for
 * the source file's extension and appends a PDF_PREVIEW operation.
 * processTransformationResponseForImport runs the base handling, then finds the PDF_PREVIEW
 * result, renames the matching output file after the asset with a "-P" suffix, and stores it as
 * the asset's PDF rendition content. setImportArgs writes the shared command field, which the
 * following constructTransformationParams call reads, so it must run first.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.EncodeType;
import com.eldanex.dmts.Rendition;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationResult;
import com.eldanex.dmts.TransformationTag;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.BaseEncodeParams;
import com.eldanex.dmts.params.BaseTransformationParams;
import com.eldanex.dmts.params.DocumentTransformationParams;
import com.eldanex.dmts.params.SizeParams;
import com.eldanex.json.jackson.util.JacksonSerializationUtil;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.transformer.BaseDocumentRemoteTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DocumentTransformer extends BaseDocumentRemoteTransformer {
	
	private static final Log log = LogFactory.getLog(DocumentTransformer.class);

	/**
	 * System setting names holding the extension-based commands for each content kind.
	 * setImportArgs chooses among them.
	 */
	private static final String DOCUMENT_THUMBNAIL_SETTINGS = "DOCUMENT_THUMBNAIL_SETTINGS";
	private static final String DOCUMENT_PREVIEW_SETTINGS = "DOCUMENT_PREVIEW_SETTINGS";
	private static final String DOCUMENT_PDFPREVIEW_SETTINGS = "DOCUMENT_PDFPREVIEW_SETTINGS";

	/**
	 * Only delegates to the base class, adding trace logging.
	 */
	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		log.trace(">>initialize -- DocumentTransformer");
		super.initialize(info, configurationAttributesMap);
		log.trace("<<initialize -- DocumentTransformer");
	} // initialize()

	@Override
	public void parseCommandLine(final SizeParams sizeParams, final DocumentTransformationParams params,
			final String command) throws BaseTeamsException {
		log.trace(">>parseCommandLine -- DocumentTransformer");
		// @formatter:on
		 super.parseCommandLine(sizeParams, params, command); 
		// @formatter:off
		log.trace("<<parseCommandLine -- DocumentTransformer");
	} // parseCommandLine()

	@Override
	public BaseTransformationParams constructTransformationParams(String tag, String command)
			throws BaseTeamsException {
		log.trace(">>constructTransformationParams -- DocumentTransformer");
		DocumentTransformationParams documentParams = null;
		// A PDF preview is built here, not parsed from the command: a CONVERT_DOCUMENT operation
		// encoding to PDF with file suffix "-P". Every other tag goes to the base class, whose
		// result must be DocumentTransformationParams for the cast.
		if (TransformationTag.PDF_PREVIEW.value.equals(tag)) {
			documentParams = new DocumentTransformationParams();
			BaseEncodeParams documentEncodeParams = new BaseEncodeParams();
			String type = TransformationType.CONVERT_DOCUMENT.value;
			String encodeType = EncodeType.PDF.value;
			documentParams.setTag(TransformationTag.PDF_PREVIEW.value);
			documentParams.setType(type);
			documentEncodeParams.setEncodeType(encodeType);
			documentParams.setEncodeParams(documentEncodeParams);
			documentParams.setFileSuffix("-P");
		} else {
			documentParams = (DocumentTransformationParams) super.constructTransformationParams(tag, command);
		}
		log.trace("<<constructTransformationParams -- DocumentTransformer");
		return documentParams;
	} // constructTransformationParams()

	@Override
	public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData,
			Asset asset, List<TransformerArgument> argList, ServerPluginResources serverPluginResources)
			throws BaseTeamsException {
		log.trace(">>prepareImportTransformationRequest -- DocumentTransformer");
		TransformationJobRequest transformationJobRequest = super.prepareImportTransformationRequest(
				transformationJobData, asset, argList, serverPluginResources);
		TransformationParamsList operationParamsList = transformationJobRequest.getOperationParams();
		// The source file's extension, such as "docx" for report.docx, selects the PDF preview
		// settings.
		File pdfPreviewFile = transformationJobData.getTransformContent().getFile();
		this.setImportArgs("PDFRENDITION", pdfPreviewFile.getAbsolutePath(),
				FilenameUtils.getExtension(pdfPreviewFile.getName()));
		// This passes the command that setImportArgs has just set.
		BaseTransformationParams pdfPreviewParams = this
				.constructTransformationParams(TransformationTag.PDF_PREVIEW.value, this.command);
		operationParamsList.add(pdfPreviewParams);
		log.trace("<<prepareImportTransformationRequest -- DocumentTransformer");
		return transformationJobRequest;
	} // prepareImportTransformationRequest()

	@Override
	public void processTransformationResponseForImport(String transformationResponse,
			TransformationJobData transformationJobData, AssetEntity assetEntity, List<TransformerArgument> argList,
			ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">>processTransformationResponseForImport -- DocumentTransformer");
		// @formatter:on
		 super.processTransformationResponseForImport(transformationResponse, transformationJobData, assetEntity, argList, serverPluginResources);
		// @formatter:off
		File destinationDir = transformationJobData.getWorkingDir();
		// The list is null if the working directory does not exist or cannot be listed, and that
		// case is rejected below.
		File[] subFiles = destinationDir.listFiles();
		File pdfPreview = null;
		TransformationJobResponse response = JacksonSerializationUtil
				.deserializeString(transformationResponse, new TransformationJobResponse());
		List<TransformationResult> operationResultList = response.getOperationResults();
		// Only the first result tagged PDF_PREVIEW is used. Without one, the import fails.
		TransformationResult pdfPreviewResult = operationResultList.stream()
				.filter(operation -> TransformationTag.PDF_PREVIEW.value.equals(operation.getTag())).findFirst()
				.orElse(null);
		if (pdfPreviewResult == null) {
			String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
			throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
		}
		List<Rendition> renditionList = pdfPreviewResult.getRenditions();
		// The output is identified by the first rendition's href and matched against
		// working-directory files by file name only.
		String renditionHref = (renditionList != null && !renditionList.isEmpty()) ? renditionList.get(0).getHref()
				: null;
		File generatedFile = null;
		if (StringUtils.isNotBlank(renditionHref)) {
			generatedFile = new File(renditionHref);
		}
		String pdfPreviewName = (generatedFile != null) ? generatedFile.getName() : renditionHref;
		if (subFiles != null && subFiles.length > 0) {
			for (File f : subFiles) {
				if (StringUtils.equals(f.getName(), pdfPreviewName)) {
					// Names the preview after the asset. For asset "Report.docx" and output
					// "abc.pdf", the file becomes "Report-P.pdf" in the same folder.
					pdfPreview = new File(f.getParent() + File.separator
							+ FilenameUtils.removeExtension(assetEntity.getName()) + "-P."
							+ FilenameUtils.getExtension(f.getName()));
					f.renameTo(pdfPreview);
				}
			}
			// This is reached when no file in the working directory has the rendition's name.
			if (pdfPreview == null) {
				String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
				throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
			}
			log.trace("PDF Preview output file has been generated at location " + pdfPreview.getAbsolutePath());
			RenditionContentInfo renditionInfo = assetEntity.getAsset().getRenditionContent();
			// The rendition container is created on first use, so any existing rendition content
			// is kept.
			if (renditionInfo == null) {
				renditionInfo = new RenditionContentInfo();
				assetEntity.getAsset().setRenditionContent(renditionInfo);
			}
			ContentInfo pdfPreviewInfo = buildRenditionInfo(pdfPreview, serverPluginResources);
			pdfPreviewInfo.setContentKind("PDFRENDITION");
			renditionInfo.setPdfPreviewContent(pdfPreviewInfo);
		} else {
			String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
			throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
		}
		log.trace("<<processTransformationResponseForImport -- DocumentTransformer");
	} // processTransformationResponseForImport()
	
	@Override
	protected void setImportArgs(String contentKind, String srcFileName, String extension)
			throws BaseTeamsException {
		log.trace(">>setImportArgs -- DocumentTransformer");
		// "PDFRENDITION" maps to the PDF preview settings and "PREVIEW" to the preview settings,
		// ignoring case. Any other kind uses the thumbnail settings.
		String setting = StringUtils.equalsIgnoreCase("PDFRENDITION", contentKind) ? DOCUMENT_PDFPREVIEW_SETTINGS
				: StringUtils.equalsIgnoreCase("PREVIEW", contentKind)? DOCUMENT_PREVIEW_SETTINGS : DOCUMENT_THUMBNAIL_SETTINGS;
		// Reads the IMAGE/CONFIG setting for the source extension into the inherited command
		// field.
		this.command = helper.getExtensionBasedArgs("IMAGE", "CONFIG", setting, extension);
		log.trace("<<setImportArgs -- DocumentTransformer");
	} // setImportArgs()

}
