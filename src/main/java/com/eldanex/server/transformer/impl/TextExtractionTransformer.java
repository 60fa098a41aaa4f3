/*
 * Asks the remote transformation service to extract plain text from an asset's content, then
 * writes the returned text to a UTF-8 file in the job's working directory. Import and export share
 * one request builder, which sends a single EXTRACT_TEXT operation on the transform content file.
 * Each submit method builds that request and passes it to
 * RemoteTransformer.submitTransformationRequest. On import the text comes from the first operation
 * result of a raw JSON response, and the file path is stored on the asset entity. On export the
 * text comes from a typed response, and the file becomes the export result's transformed master
 * content.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.TransformationType;
import com.eldanex.dmts.params.BaseTransformationParams;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.transformer.ExportTransformationResult;
import com.eldanex.server.transformer.RemoteExportTransformer;
import com.eldanex.server.transformer.RemoteImportTransformer;
import com.eldanex.server.transformer.RemoteTransformer;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class TextExtractionTransformer extends RemoteTransformer 
							implements RemoteImportTransformer, RemoteExportTransformer {

	private static final Log log = LogFactory.getLog(TextExtractionTransformer.class);
	
	private static final String OUTPUT_EXTENSION = ".txt";
	
	private static final String CONTENT_MANAGER_ID = "CONTENT_MANAGER_ID";
	
	private static final String TEXT_MIME_TYPE = "text/default";
	
	/**
	 * This field is static, so all instances share it, and a value set by one initialize call
	 * stays for later ones.
	 */
	private static TeamsIdentifier contentManagerId;
	
	
	
	
	
	@Override
	public void initialize(TransformerInfo info, Map<String, String> configMap) {
		
		log.trace(">>initialize() -- TextContentExtractionTransformer");
		
		// A non-blank CONTENT_MANAGER_ID in the transformer configuration takes precedence over
		// system settings.
		String contentManagerIdStr = configMap.get(CONTENT_MANAGER_ID);
		if(StringUtils.isNotBlank(contentManagerIdStr)){
			contentManagerId = new TeamsIdentifier(contentManagerIdStr);
		}
		
		// System settings are consulted only when no id is set yet, including one left from an
		// earlier initialize. The id is read from RENDITION_CONTENT_MANAGER_ID, with
		// DEFAULT_CONTENT_MANAGER_ID passed as its default.
		if (contentManagerId == null) {

			//read default content manager id from system setting
			String defaultContentManagerId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "DEFAULT_CONTENT_MANAGER_ID");
			String renditionContentMgrId = SystemSettingTaskHelper.getSystemSetting("IMPORT", "SERVER", "RENDITION_CONTENT_MANAGER_ID", defaultContentManagerId);
			contentManagerId = new TeamsIdentifier(renditionContentMgrId);

		}
		
		log.trace("<<initialize() -- TextContentExtractionTransformer");
	}

	
	/**
	 * Prepares transformation job request to run transformation on DMTS
	 */
	public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData, 
					Asset asset, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException {
		
		log.trace(">>prepareImportTransformationRequest() -- TextContentExtractionTransformer");
		// Import and export both call this builder, so they send identical requests.
		TransformationJobRequest transformationJobRequest = buildTransformationRequestForTextExtraction(transformationJobData, asset);
		log.trace("<<prepareImportTransformationRequest() -- TextContentExtractionTransformer");
		return transformationJobRequest;
	}

	
	/**
	 * Builds a text extraction request for the transform content file.
	 */
	private TransformationJobRequest buildTransformationRequestForTextExtraction(TransformationJobData transformationJobData,
			Asset asset) {
		TransformationJobRequest transformationJobRequest = new TransformationJobRequest();
		
		BaseTransformationParams textExtractionParams = new BaseTransformationParams();
		// Only one operation is sent, which is why both response handlers read the result at index
		// 0.
		textExtractionParams.setType(TransformationType.EXTRACT_TEXT.value);
		
		TransformationParamsList operationParamList = new TransformationParamsList();
		operationParamList.add(textExtractionParams);
		
		FileData sourceFile = new FileData();
		String downloadURL = transformationJobData.getTransformContent().getFile().getAbsolutePath();
		// The service receives a path that getFileRelativePathForDMTS derives from the content
		// file's absolute path.
		sourceFile.setDownloadUrl(getFileRelativePathForDMTS(downloadURL));
		
		// The filename is the content file's own name, separate from the asset name later used to
		// name the output file.
		sourceFile.setFilename(transformationJobData.getTransformContent().getFile().getName());
		
		transformationJobRequest.setSourceFile(sourceFile);
		transformationJobRequest.setOperationParams(operationParamList);
		
		return transformationJobRequest;
	}



	
	
	/**
	 * Write the extracted data to a file in the working directory, encoded in UTF-8
	 */
	private File generateTransformationTextFile(String textContent, File workingDir, String srcFileName) throws BaseTeamsException
	{
		// For example, source name report gives report.txt in the working directory.
		File textFile = new File(workingDir,srcFileName+".txt");
		//if the file exists, we need to rename it.
		if(textFile.exists()){
			// When that name is taken, FilenameConflictUtils picks a name based on the directory's
			// current file names, so the existing file is not written over.
			textFile = new File(workingDir,FilenameConflictUtils.generateUniqueFilename(srcFileName+".txt", FilenameConflictUtils.collectFilenames(workingDir)));
		}
		
		// UTF-8 is set explicitly so the output does not depend on the platform charset.
		// Try-with-resources closes the writer, and any write failure is rethrown as
		// BaseTeamsException with the transformation-failed key.
		try (BufferedWriter textWriter = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(textFile), "UTF-8"))) {
			// Write the actual data
			textWriter.write(textContent);

		} catch (IOException iex) {
			throw new BaseTeamsException("message.error.import.text.transformation-failed",
					"Unable to write text data to file.", iex);
		}

		return textFile;
	}
	
	

	@Override
	public void processTransformationResponseForImport(String transformationResponse, 
						TransformationJobData transformationJobData, AssetEntity assetEntity,
						List<TransformerArgument> argList, ServerPluginResources pluginResources)
						throws BaseTeamsException {


		log.trace(">>processTransformationResponseForImport() -- TextContentExtractionTransformer");
		
		
		File destinationDir = transformationJobData.getWorkingDir();
		
		//read the extracted text from the first operation result
		JSONObject responseJSON = (JSONObject) JSONValue.parse(transformationResponse);
		// The response is read as a JSON object holding an operationResults array. Only its first
		// element is used, matching the single operation sent.
		JSONArray operationResultArray = (JSONArray)responseJSON.get("operationResults");
		JSONObject operationResult = (JSONObject) operationResultArray.get(0);
		
		String extractedText = (String) operationResult.get("text");
		
		// A missing text field fails the import with an exception rather than writing a file. An
		// empty string still produces a file.
		if (extractedText == null) {
			String msg = "Cannot find extracted text in transformation data for asset : " + assetEntity.getId();
			log.warn(msg);
			throw new BaseTeamsException("message.error.import.text.transformation-failed", msg);
		} 
		
		//write the text to a file and store its path on the asset
		String fileName = FilenameUtils.getBaseName(assetEntity.getName());
		// The output is named after the asset's base name; for example, asset Quarterly.docx gives
		// Quarterly.txt.
		File transformedTxtFile = generateTransformationTextFile(extractedText,destinationDir, fileName);
		// The absolute path of the written file is recorded on the asset entity as its import text
		// content.
		assetEntity.setImportTextContentPath(transformedTxtFile.getAbsolutePath());
		
		log.trace("<<processTransformationResponseForImport() -- TextContentExtractionTransformer");
		
		
	}


	/**
	 * Submit the request for text extraction on DMTS.
	 */
	@Override
	public TransformationJobResponse submitTransformationRequestForImport(TransformationJobData transformationJobData,
				Asset asset, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException {
		
		// Builds the request first, then submits it through RemoteTransformer together with the
		// job data.
		TransformationJobRequest transformRequest = prepareImportTransformationRequest(transformationJobData, asset, argList, pluginResources);
		return super.submitTransformationRequest(transformationJobData, transformRequest, asset, argList, pluginResources);
	}


	public TransformationJobRequest prepareExportTransformationRequest(TransformationJobData transformationJobData,
			Asset asset, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException 
	{
		log.trace(">>prepareExportTransformationRequest() -- TextContentExtractionTransformer");
		TransformationJobRequest transformationJobRequest = 
				buildTransformationRequestForTextExtraction(transformationJobData, asset);
		log.trace("<<prepareExportTransformationRequest() -- TextContentExtractionTransformer");
		return transformationJobRequest;
	}


	@Override
	public ExportTransformationResult processTransformationResponseForExport(TransformationJobResponse transformationResponse,
			TransformationJobData transformationJobData, AssetEntity assetEntity, 
			List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException 
	{

		// The result is created up front with the constructor flag true. It is returned only after
		// the text file has been written; a missing text throws instead.
		ExportTransformationResult result = new ExportTransformationResult(true);
		log.trace(">>processTransformationResponseForExport() -- TextContentExtractionTransformer");
		
		File destinationDir = transformationJobData.getWorkingDir();
		
		// The typed response exposes operation results as a list, and the first one carries the
		// text of the single EXTRACT_TEXT operation.
		String extractedText = transformationResponse.getOperationResults().get(0).getText();
		
		// Applies the same null check and message key as the import path.
		if (extractedText == null) {
			String msg = "Cannot find extracted text in transformation data for asset : " + assetEntity.getId();
			log.warn(msg);
			throw new BaseTeamsException("message.error.import.text.transformation-failed", msg);
		} 
		
		String fileName = FilenameUtils.getBaseName(assetEntity.getName());
		File transformedTxtFile = generateTransformationTextFile(extractedText, destinationDir, fileName);
		
		// On export the text file itself becomes the transformed master content, instead of its
		// path being stored on the asset.
		result.setTransformedMasterContentFile(transformedTxtFile);
		
		log.trace("<<processTransformationResponseForExport() -- TextContentExtractionTransformer");
		
		return result;
	}


	@Override
	public TransformationJobResponse submitTransformationRequestForExport(TransformationJobData transformationJobData,
			Asset asset, List<TransformerArgument> argList, ServerPluginResources pluginResources) throws BaseTeamsException 
	{
		// The request is built by the same shared builder as on import, then submitted through
		// RemoteTransformer.
		TransformationJobRequest request = prepareExportTransformationRequest(transformationJobData, asset, argList, pluginResources);
		return super.submitTransformationRequest(transformationJobData, request, asset, argList, pluginResources);
	}


	
}
