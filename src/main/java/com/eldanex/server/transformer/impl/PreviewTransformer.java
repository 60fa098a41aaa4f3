/*
 * Builds one remote image transformation request for an imported asset and turns its results into
 * the asset's thumbnail and preview renditions. Preparation creates a new subdirectory under the
 * job's working directory. It adds a thumbnail parameter set, plus a preview set unless the
 * asset's content type is VIDEO or AUDIO, and points the job data's working directory at that
 * subdirectory. Submission runs that preparation and sends the request through the superclass.
 * Response processing lists the job data's working directory, picks outputs by their "-T" and "-S"
 * base-name suffixes and attaches them to the asset's rendition content.
 */
package com.eldanex.server.transformer.impl;

import com.eldanex.asset.Asset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.dmts.TransformationJobRequest;
import com.eldanex.dmts.TransformationJobResponse;
import com.eldanex.dmts.TransformationParamsList;
import com.eldanex.dmts.params.ImageTransformationParams;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.transformer.TransformationJobData;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerInfo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Image transformer that generates the thumbnail and preview renditions of an asset on import.
 */
public class PreviewTransformer extends ImageTransformer {

	private static final Log log = LogFactory.getLog(PreviewTransformer.class);


	@Override
	public void initialize(TransformerInfo info, Map<String, String> configurationAttributesMap) {
		// Only the superclass initialization runs; this class reads no configuration attributes of
		// its own.
		super.initialize(info, configurationAttributesMap);
		
	}
	
	@Override
	public TransformationJobRequest prepareImportTransformationRequest(
			TransformationJobData jobData, Asset asset,
			List<TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException {
		
		log.trace(">>prepareImportTransformationRequest()");

		// Create working directory.
    	File workingDir = jobData.getWorkingDir();

    	// Produces "PreviewTransform-<assetId>-<millis>", so repeated imports of one asset get
    	// distinct subdirectories unless two start in the same millisecond.
    	String subdirName = "PreviewTransform-" + asset.getAssetId().asString() +
						'-' + System.currentTimeMillis();

    	Path subDirPath = Paths.get(workingDir.getAbsolutePath(), subdirName);
		try {
			// Missing parent directories are created too, and an existing directory is not an
			// error; any IOException becomes a BaseTeamsException naming the path.
			Files.createDirectories(subDirPath);
		} catch (IOException iex) {
			throw new BaseTeamsException("message.error.import.imagemagick-transformation-failed",
					"Unable to create directory " + subDirPath.toAbsolutePath());
		}

		// Both renditions come from the same transform content file and differ only in their
		// import arguments and output suffix.
		File previewFile = jobData.getTransformContent().getFile();
		File thumbnailFile = jobData.getTransformContent().getFile();
		String outputExtension = importOutputExtension;
		// The default extension is importOutputExtension, switched to "png" when the source name
		// ends in a PNG extension (for example "photo.PNG"), or when the job's MIME type is
		// image/png while the mimeType field is non-null.
		if ("png".equalsIgnoreCase(FilenameUtils.getExtension(previewFile.getName())) ||
			 (mimeType != null && "image/png".equalsIgnoreCase(jobData.getMimeType()))) {	
			outputExtension = "png";
		}


		String destName = FilenameUtils.getBaseName(previewFile.getName());

		TransformationParamsList paramList = new TransformationParamsList();
    	
    	// Create parmas for the Thumbnail
    	setImportArgs("THUMBNAIL", thumbnailFile.getAbsolutePath(),
				FilenameUtils.getExtension(thumbnailFile.getName()));

		// Both variables hold the same file, so destName keeps the same base and the two outputs
		// share it, differing only by suffix.
		destName = FilenameUtils.getBaseName(thumbnailFile.getName());

		// Yields <workingDir>/<subdir>/<base>-T.<ext> before conversion to the DMTS path, for
		// example "photo.jpg" with "jpg" output gives ".../photo-T.jpg"; the "-T" is what response
		// processing matches.
		String destFileName = getFileRelativePathForDMTS(
				new StringBuilder(workingDir.getAbsolutePath()).append("/").append(subdirName)
						.append("/").append(destName).append("-").append("T.").append(outputExtension).toString(), true);

		// The command is read here, after setImportArgs was called for THUMBNAIL, and is followed
		// by a space and the destination path.
		StringBuilder sb = new StringBuilder(512).append(command).append(" ").append(destFileName);		
    	ImageTransformationParams thumbnailParams = constructParams("thumbnail", sb.toString());
		paramList.add(thumbnailParams);

		// If content type is Video or Audio then avoid generating a preview file
		if (!StringUtils.equalsIgnoreCase(asset.getContentType(), "VIDEO") &&
			!StringUtils.equalsIgnoreCase(asset.getContentType(), "AUDIO")) {

			// Create Params for Preview
			setImportArgs("PREVIEW", previewFile.getAbsolutePath(),
					FilenameUtils.getExtension(previewFile.getName()));

			// Same directory, base and extension as the thumbnail, with the "-S" suffix that
			// response processing treats as the preview.
			destFileName = getFileRelativePathForDMTS(
					new StringBuilder(workingDir.getAbsolutePath()).append("/").append(subdirName)
							.append("/").append(destName).append("-").append("S.").append(outputExtension).toString(), true);

			sb = new StringBuilder(512).append(command).append(" ").append(destFileName);
			ImageTransformationParams previewParams = constructParams("preview", sb.toString());
			paramList.add(previewParams);
		}


		TransformationJobRequest transformationJobRequest = new TransformationJobRequest();
    	// Set Params in Job Request
    	transformationJobRequest.setOperationParams(paramList);
    	
    	// Set the working directory in the transformation job data
    	jobData.setWorkingDir(subDirPath.toFile());
    	
		// The job data now points at the new subdirectory, which
		// processTransformationResponseForImport lists to find the generated files.
		log.trace("<<prepareImportTransformationRequest()");

		return transformationJobRequest; 
	}
	
	

	@Override
	public TransformationJobResponse submitTransformationRequestForImport(
			com.eldanex.transformer.TransformationJobData transformationJobData, com.eldanex.asset.Asset asset,
			List<com.eldanex.transformer.TransformerArgument> argList, ServerPluginResources resources)
			throws BaseTeamsException {

		// Prepare TransformationJobRequest
		TransformationJobRequest transformRequest = prepareImportTransformationRequest(transformationJobData,
				asset, argList, resources);

		// Submit the request to RemoteTransformation Engine
		Asset dummyAsset = new Asset();
		dummyAsset.setAssetId(asset.getAssetId());
		// The superclass receives a new Asset holding only the original id and content type
		// BITMAP, never the caller's asset.
		dummyAsset.setContentType("BITMAP");

		return super.submitTransformationRequest(transformationJobData,
																transformRequest,
																dummyAsset,
																argList,
																resources);
	}

	@Override
	public void processTransformationResponseForImport(String transformationJobResponse,
			TransformationJobData transformerJobData, AssetEntity assetEntity, List<TransformerArgument> argList,
			ServerPluginResources serverPluginResources) throws BaseTeamsException {

		log.trace(">>processTransformationResponseForImport()");

		// The destination folder has the generated files 
		File destDir = transformerJobData.getWorkingDir();
		// listFiles gives null when the path is not a readable directory; null and empty both end
		// in the exception below.
		File[] subFiles = destDir.listFiles();

		File thumbnailFile = null;
		File previewFile = null;
		if (subFiles != null && subFiles.length > 0) {
			for (int i = 0; i < subFiles.length; i++) {

				// Only the base-name suffix decides: "photo-T.jpg" has base "photo-T" and becomes
				// the thumbnail. Other files are ignored, and if several match, the last one
				// listed wins.
				String baseName = FilenameUtils.getBaseName(subFiles[i].getName());
				if (baseName.endsWith("-T")) {
					thumbnailFile = renameGeneratedFileToOriginal(subFiles[i],
							transformerJobData.getOriginalToRenamedFiles(), null, "-T");
				} else if (baseName.endsWith("-S")) {
					previewFile = renameGeneratedFileToOriginal(subFiles[i],
							transformerJobData.getOriginalToRenamedFiles(), null, "-S");

				}				
			}
		}
		else {
			String msg = "Can't find transformed output file in folder " + destDir.getAbsolutePath();
			log.warn(msg);
			throw new BaseTeamsException("message.error.import.image.transformation-failed", msg);			
		}

		// A non-empty directory with neither suffix fails the same way as an empty one.
		if (thumbnailFile == null && previewFile == null) {
			String msg = "Can't find transformed output file in folder " + destDir.getAbsolutePath();
			log.warn(msg);
			throw new BaseTeamsException("message.error.import.image.transformation-failed", msg);			
		}

		// The rendition object is created only when absent, so content already set on an existing
		// one is kept.
		RenditionContentInfo renditionInfo = assetEntity.getAsset().getRenditionContent();
		if ( renditionInfo == null) {		
			renditionInfo = new RenditionContentInfo();
			assetEntity.getAsset().setRenditionContent(renditionInfo);
		}

		// The thumbnail is set only when one was found, as the preview below.
		if (thumbnailFile != null)
		{
			// Asset name "Beach.tif" with generated "x.jpg" gives "Beach-T.jpg"; a blank base name
			// is kept unchanged as the rendition name.
			String thumbnailName = FilenameUtils.getBaseName(assetEntity.getAsset().getName());
			if (StringUtils.isNotBlank(thumbnailName)) {
				thumbnailName = thumbnailName.concat("-T.").concat(FilenameUtils.getExtension(thumbnailFile.getName()));
			}

			ContentInfo thumbnailInfo = buildRenditionContentData(thumbnailFile, serverPluginResources);
			thumbnailInfo.setContentKind("THUMBNAIL");
			thumbnailInfo.setName(thumbnailName);
			renditionInfo.setThumbnailContent(thumbnailInfo);
		}

		if (previewFile != null)
		{
			// Unlike the thumbnail, no blank check is made: an empty base name gives a name such
			// as "-S.jpg".
			String previewName = FilenameUtils.getBaseName(assetEntity.getAsset().getName());
			previewName = previewName.concat("-S.").concat(FilenameUtils.getExtension(previewFile.getName()));

			ContentInfo previewInfo =  buildRenditionContentData(previewFile, serverPluginResources);
			previewInfo.setContentKind("PREVIEW");
			previewInfo.setName(previewName);
			renditionInfo.setPreviewContent(previewInfo);
		}
		
		log.trace("<<processTransformationResponseForImport()");

	}
}
