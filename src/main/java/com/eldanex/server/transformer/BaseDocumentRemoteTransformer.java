package com.eldanex.server.transformer;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.EncodeType;
import com.eldanex.dmts.FileData;
import com.eldanex.dmts.Rendition;
import com.eldanex.dmts.ScaleMode;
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
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * base class for document transformation on OTMM
 */
public abstract class BaseDocumentRemoteTransformer  extends  BaseImageRemoteTransformer implements RemoteImportTransformer{

	private static final Log log = LogFactory.getLog(BaseDocumentRemoteTransformer.class);

	/**
     *  Initialize the Transformer. Do what ever initialization is
     *  needed here before any transformation is done.
     */
	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		log.trace(">>initialize -- BaseDocumentRemoteTransformer");
		super.initialize(info, configurationAttributesMap);
		log.trace("<<initialize -- BaseDocumentRemoteTransformer");
	}

	/**
	 * parseCommandLine
	 * parse command line
	 *
	 * @param  sizeParams  	size parameters to fill
	 * @param  documentTransformationParams documentTransformationParams
	 * @param  command		Operations command file
	 * @throws BaseTeamsException
	 */
	public void parseCommandLine(SizeParams sizeParams, DocumentTransformationParams documentTransformationParams,
			String command) throws BaseTeamsException {
		log.trace(">>parseCommandLine -- BaseDocumentRemoteTransformer");
		//Split into space-separated commands
		String[] commandList = command.split(" ");

		// Tokens are split on single spaces, so repeated spaces give empty tokens, which are
		// skipped; tokens without "=" are ignored.
		for (String singleCommand : commandList) {

			if (StringUtils.isBlank(singleCommand)) {
				continue;
			}
			//Each command should be formed as name=value
			int eqPos = singleCommand.indexOf("=");
			if (eqPos == -1) {
				continue;
			}
			// Splits on every "=", so "width=10=5" keeps only "10"; "width=" yields a one-element
			// array and index 1 throws.
			String[] argList = singleCommand.split("=");

			String value = argList[1].trim();
			String argKey = argList[0].trim();

			//Scale options
			if ("scale".equals(argKey)) {
				// Any value that is neither the stretch nor the fit value, including a
				// misspelling, falls back to FILL.
				ScaleMode scale = StringUtils.equals(value, ScaleMode.STRETCH.value) ? ScaleMode.STRETCH
						: StringUtils.equals(value, ScaleMode.FIT.value) ? ScaleMode.FIT : ScaleMode.FILL;
				sizeParams.setScaleMode(scale);
			}
			//Width
			if ("width".equals(argKey)) {
				// Non-numeric width, height, from or to values throw NumberFormatException, which
				// is not a BaseTeamsException.
				sizeParams.setWidth(Integer.parseInt(value));
			}
			//Height
			if ("height".equals(argKey)) {
				sizeParams.setHeight(Integer.parseInt(value));
			}
			//From page
			if ("from".equals(argKey)) {
				documentTransformationParams.setFromPage(Integer.parseInt(value));
			}
			//To page
			if ("to".equals(argKey)) {
				documentTransformationParams.setToPage(Integer.parseInt(value));
			}
		}
		log.trace("Executing command : " + documentTransformationParams.toString());
		log.trace("<<parseCommandLine -- BaseDocumentRemoteTransformer");
	}

	/**
	 * constructTransformationParams
	 * construct transforamtionParams
	 *
	 * @param  tag			transformation tag
	 * @param  command		operations command file
	 * @return BaseTransformationParams
	 * @throws BaseTeamsException
	 */
	public BaseTransformationParams constructTransformationParams(String tag, String command)
			throws BaseTeamsException {
		log.trace(">>constructTransformationParams -- BaseDocumentRemoteTransformer");
		DocumentTransformationParams transformationParams = new DocumentTransformationParams();
		BaseEncodeParams encodeParams = new BaseEncodeParams();
		SizeParams sizeParams = new SizeParams();

		String type = TransformationType.CONVERT_IMAGE.value;
		String encodeType = EncodeType.JPG.value;

		transformationParams.setTag(tag);
		transformationParams.setType(type);
		encodeParams.setEncodeType(encodeType);
		transformationParams.setEncodeParams(encodeParams);
		// The "-S" and "-T" suffixes match the ones used when the output files are renamed after
		// the response.
		transformationParams.setFileSuffix(TransformationTag.PREVIEW.value.equals(tag) ? "-S" : "-T");
		// Parsing runs after the defaults are set, so command values add to them but cannot change
		// type or encoding.
		parseCommandLine(sizeParams, transformationParams, command);
		transformationParams.setSizeParams(sizeParams);

		log.trace("<<constructTransformationParams -- BaseDocumentRemoteTransformer");
		return transformationParams;
	}

	/**
	 * prepareImportTransformationRequest
	 * prepare transformation request on OTMM
	 *
	 * @param  transformationJobData   Data Model representing the content being transformed and it's metadata
	 * @param  asset					asset
	 * @param  argList					Transformer Argument List
	 * @param  serverPluginResources 	ServerPluginResources
	 * @return TransformationJobRequest
	 * @throws BaseTeamsException
	 */
	public TransformationJobRequest prepareImportTransformationRequest(TransformationJobData transformationJobData,
			Asset asset, List<TransformerArgument> argList, ServerPluginResources serverPluginResources)
			throws BaseTeamsException {
		log.trace(">>prepareImportTransformationRequest -- BaseDocumentRemoteTransformer");
		//Transformation request object
		TransformationJobRequest transformationJobRequest = new TransformationJobRequest();

		//Create Sub Directory inside Parent Directory,
		//which will act as destination directory
		File workingDirectory = transformationJobData.getWorkingDir();

		String subDirectoryName = transformationJobData.getTransformationSubDirectory();
		// The joined working-dir and sub-directory path is checked for traversal before a
		// directory is made from it.
		File subDirectory = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(Paths.get(workingDirectory.getAbsolutePath(),subDirectoryName).toString()));

		// mkdirs returns false when the directory already exists, so a leftover sub-directory from
		// an earlier run fails the request.
		boolean created = subDirectory.mkdirs();
		if (!created) {
			throw new BaseTeamsException("message.error.import.document.transformation-failed",
					"Unable to create directory " + subDirectory.getAbsolutePath());
		}
		else {
			// Preview and thumbnail are both built from the same source content file.
			File previewFile  = transformationJobData.getTransformContent().getFile();
			setImportArgs(
					"PREVIEW", 
					previewFile.getAbsolutePath(), 
					FilenameUtils.getExtension(previewFile.getName()));
			// The command field is read from the enclosing transformer after setImportArgs, so the
			// args must be set before each params build.
			BaseTransformationParams previewParams = constructTransformationParams(TransformationTag.PREVIEW.value, command);
			//for thumbnail
			File thumbnailFile  = transformationJobData.getTransformContent().getFile();
			setImportArgs(
					"THUMBNAIL", 
					thumbnailFile.getAbsolutePath(), 
					FilenameUtils.getExtension(thumbnailFile.getName()));
			BaseTransformationParams thumbnailParams = constructTransformationParams(TransformationTag.THUMBNAIL.value, command);

			//Build list containing transformation parameters
			TransformationParamsList operationParamsList = new TransformationParamsList();
			operationParamsList.add(previewParams);
			operationParamsList.add(thumbnailParams);

			//Set destination location
			String destinationLocation =getFileRelativePathForDMTS(subDirectory.getAbsolutePath());

			//Create file corresponding to original, which is to be converted
			FileData sourceFile = new FileData();
			String downloadPath = transformationJobData.getTransformContent().getFile().getAbsolutePath();
			sourceFile.setDownloadUrl(getFileRelativePathForDMTS(downloadPath));
			sourceFile.setFilename(transformationJobData.getTransformContent().getFile().getName());

			//Set Source File attribute on Transformation Request object
			transformationJobRequest.setSourceFile(sourceFile);

			//Set Upload URL
			transformationJobRequest.setUploadUrl(destinationLocation);

			//Set Transformation Parameters list
			transformationJobRequest.setOperationParams(operationParamsList);

			// Later response handling lists this directory, so the working dir must point at the
			// output folder before the job is submitted.
			transformationJobData.setWorkingDir(subDirectory);
			log.trace("<<prepareImportTransformationRequest -- BaseDocumentRemoteTransformer");
			return transformationJobRequest;

		}
	}

	/**
	 * processTransformationResponseForImport
	 * Renames the transformed output files and sets them as the
	 * thumbnail and preview renditions of the asset.
	 *
	 * @param  transformationResponse   	response from OTMM
	 * @param  transformationJobData   		Data Model representing the content being transformed and it's metadata
	 * @param  assetEntity             		 Entity object for the asset being transformed
	 * @param  argList						Transformer Argument List
	 * @param  serverPluginResources 			ServerPluginResources
	 * @throws BaseTeamsException
	 */
	@Override
	public void processTransformationResponseForImport(String transformationResponse,
			TransformationJobData transformationJobData, AssetEntity assetEntity, List<TransformerArgument> argList,
			ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">>processTransformationResponseForImport -- BaseDocumentRemoteTransformer");
		//get the destination directory (in which OTMM has transformed file for us).
		File destinationDir = transformationJobData.getWorkingDir();

		//Fetch the output file from the destination directory
		File[] subFiles = destinationDir.listFiles();
		File thumbnail = null;
		File preview = null;

		//Get TransformationJobResponse object from job response
		TransformationJobResponse response =
				JacksonSerializationUtil.deserializeString(transformationResponse,
						new TransformationJobResponse());

		//Get result of transformation from response
		List<TransformationResult> operationResultList = response.getOperationResults();

		TransformationResult previewResult = operationResultList.stream()
				.filter(operation -> TransformationTag.PREVIEW.value.equals(operation.getTag())).findFirst().orElse(null);

		TransformationResult thumbnailResult = operationResultList.stream()
				.filter(operation -> TransformationTag.THUMBNAIL.value.equals(operation.getTag())).findFirst().orElse(null);

		// Both tagged results must be present; a response with only one of them is treated as a
		// failed transformation.
		if (previewResult == null || thumbnailResult == null) {
			String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
			log.warn(msg);
			throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
		}

		//Fetch rendition list from previewResult
		List<Rendition> renditionList = previewResult.getRenditions();
		//href has the name of transformed output file
		String renditionHref = (renditionList!=null && ! renditionList.isEmpty()) ? renditionList.get(0).getHref() : null;
		//remove path
		File generatedFile = null;
		if (StringUtils.isNotBlank(renditionHref)) {
			generatedFile = new File(renditionHref);
		}

		// With a blank href this stays null or blank and no file name will match, which leads to
		// the error below.
		String previewName = generatedFile != null ? generatedFile.getName() : renditionHref;

		generatedFile = null;

		//Fetch rendition list from thumbnailResult
		renditionList = thumbnailResult.getRenditions();
		//href has the name of transformed output file
		renditionHref = (renditionList!=null && ! renditionList.isEmpty()) ? renditionList.get(0).getHref() : null;
		//remove path.
		if (StringUtils.isNotBlank(renditionHref)) {
			generatedFile = new File(renditionHref);
		}
		String thumbnailName = generatedFile!= null ? generatedFile.getName() : renditionHref;

		generatedFile = null;

		// Files are renamed to the asset name with its extension replaced by "-T" or "-S" plus the
		// output's own extension, e.g. "report.pdf" and "out.jpg" give "report-T.jpg".
		if (subFiles != null && subFiles.length > 0) {
			for (File f : subFiles) {
				// Thumbnail is checked first, so if both results name the same file it becomes the
				// thumbnail and the preview is not found.
				if (StringUtils.equals(f.getName(), thumbnailName)) {
					thumbnail = new File(f.getParent() + File.separator
							+ FilenameUtils.removeExtension(assetEntity.getName())
							+ "-T" + "." + FilenameUtils.getExtension(f.getName()));
					// The renameTo result is not checked, so the new File is used even when the
					// rename did not happen.
					f.renameTo(thumbnail);

				} else if (StringUtils.equals(f.getName(),previewName)){

					preview = new File(f.getParent() + File.separator
							+ FilenameUtils.removeExtension(assetEntity.getName())
							+ "-S" + "." + FilenameUtils.getExtension(f.getName()));
					f.renameTo(preview);

				}
			}
			// Both files must have been matched; a missing one fails the whole import even if the
			// other was renamed.
			if (preview != null && thumbnail != null) {
				log.info("Thumbnail output file has been generated at location " + thumbnail.getAbsolutePath());
				log.info("Preview output file has been generated at location " + preview.getAbsolutePath());

				RenditionContentInfo renditionInfo = assetEntity.getAsset().getRenditionContent();
				// An asset with no rendition content gets a new holder, so the thumbnail and
				// preview can be set on it.
				if (renditionInfo == null) {
					renditionInfo = new RenditionContentInfo();
					assetEntity.getAsset().setRenditionContent(renditionInfo);
				}

				ContentInfo thumbnailInfo = buildRenditionInfo(thumbnail, serverPluginResources);
				ContentInfo previewInfo = buildRenditionInfo(preview, serverPluginResources);

				// Content kinds are set after building because the shared builder does not tell
				// thumbnail from preview.
				thumbnailInfo.setContentKind("THUMBNAIL");
				previewInfo.setContentKind("PREVIEW");

				renditionInfo.setThumbnailContent(thumbnailInfo);
				renditionInfo.setPreviewContent(previewInfo);

			} else {
				String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
				log.warn(msg);
				throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
			}
		} else {
			String msg = "Cannot find transformed output file in directory : " + destinationDir.getAbsolutePath();
			log.warn(msg);
			throw new BaseTeamsException("message.error.import.document.transformation-failed", msg);
		}
		log.trace("<<processTransformationResponseForImport -- BaseDocumentRemoteTransformer");

	}

	/**
	 * Builds the content info for a rendition file.
	 *
	 * @param renditionFile
	 * @param serverPluginResources
	 * @return content info of the rendition
	 * @throws BaseTeamsException
	 */
	public ContentInfo buildRenditionInfo(File renditionFile, ServerPluginResources serverPluginResources) throws BaseTeamsException {
		log.trace(">>buildRenditionInfo -- BaseDocumentRemoteTransformer");
		ContentInfo contentInfo = super.buildRenditionContentData(renditionFile, serverPluginResources);
		log.trace("<<buildRenditionInfo -- BaseDocumentRemoteTransformer");
		return contentInfo;
	}

	@Override
	public TransformationJobResponse submitTransformationRequestForImport(
			TransformationJobData transformationJobData, 
			Asset asset, 
			List<TransformerArgument> argList, 
			ServerPluginResources serverPluginResources) throws BaseTeamsException {
		// The request is prepared first, which creates the output folder and moves the working dir
		// into it, before submission.
		TransformationJobRequest 	transformRequest = prepareImportTransformationRequest(transformationJobData, 
				asset, 
				argList, 
				serverPluginResources);
		return super.submitTransformationRequest(transformationJobData, 
				transformRequest, 
				asset, 
				argList, 
				serverPluginResources);
	}
	
	
	
}
