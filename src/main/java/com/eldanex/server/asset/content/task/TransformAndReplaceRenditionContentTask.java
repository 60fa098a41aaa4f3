/*
 * Runs the import transformations on one file from a working directory and uses the renditions
 * they produce to replace the thumbnail, preview or PDF preview of an asset that already exists.
 * validateRequestAndParameters rejects a null working directory, filename or asset id. executeTask
 * loads the assets and requires them to be locked. It then takes a MIME type from the file
 * extension through getMimeType and wraps the file as the master content of a temporary
 * ImportAsset. PerformImportTransformationsTask fills in that asset's rendition content, and the
 * parts selected by the three flags are passed to ReplaceRenditionPreviewContentTask.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.FileExtension;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.PerformImportTransformationsTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TransformAndReplaceRenditionContentTask extends AssetTask {

	private static final Log log = LogFactory.getLog(TransformAndReplaceRenditionContentTask.class);
	
	private String workingDir = null;
	private String filename = null;
	/**
	 * Each flag is unboxed in executeTask, so the value passed to the constructor must not be
	 * null.
	 */
	private Boolean replaceThumbnail = false;
	private Boolean replacePreview = false;
	private Boolean replacePdfPreview = false;
	private AssetIdentifier assetId = null;

	public TransformAndReplaceRenditionContentTask(String workingDir,
			AssetIdentifier assetId, String filename, Boolean replaceThumbnail,
			Boolean replacePreview, Boolean replacePdfPreview) {
		super(assetId);
		this.workingDir = workingDir;
		this.assetId = assetId;
		this.filename = filename;
		this.replaceThumbnail = replaceThumbnail;
		this.replacePreview = replacePreview;
		this.replacePdfPreview = replacePdfPreview;
	}

	protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");

		// verify whether assets are locked or not
		super.loadAssetsAndSetAssetIds(request, session);
		super.validateAssetsAreLocked(super.getAssets(),session);

		TaskResult<Boolean> resultBoolean = new TaskResult<Boolean>();
		String masterMimeType = null;
		
		// When workingDir is null nothing is transformed, and the result is returned without a
		// result object set.
		if (workingDir != null) {

			int dotIndex = filename.lastIndexOf('.');
			String extension = null;
			if (dotIndex >= 0) {
				extension = filename.substring(dotIndex).toLowerCase();
			}
			if (extension != null) {
				extension = extension.substring(1);
				masterMimeType = this.getMimeType(extension, request);
			}

			ContentInfo masterContent = new ContentInfo();
			// The joined path goes through FilenameConflictUtils, and the path it returns is the
			// one that is opened.
			String path = FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir +  File.separator  + filename);
			File masterFile = new File(path);
			masterContent.setFile(masterFile);
			masterContent.setMimeType(masterMimeType);
			masterContent.setContentManagerId(masterContent.getContentManagerId());
			
			List<ImportAsset> assets = new ArrayList<ImportAsset>();
			// This ImportAsset exists only to carry the file through the import pipeline: it holds
			// the target asset id, the default metadata model and the master content, and the
			// transformation writes its renditions back into this same Asset.
			ImportAsset asset = new ImportAsset("renditionAssign-",	new Asset());
			asset.getAsset().setAssetId(assetId);
			TeamsIdentifier modelId = new TeamsIdentifier("ELDANEX.MODEL.DEFAULT");
			asset.getAsset().setMetadataModelId(modelId);
			asset.getAsset().setMasterContentInfo(masterContent);
			assets.add(asset);
			
			AssetEntity assetEntity = new AssetEntity(asset.getAsset());
			PerformImportTransformationsTask transformTask = new PerformImportTransformationsTask();
			transformTask
					.setWorkingDir(new File(FilenameConflictUtils.verifyFilePathForDataTraversal(workingDir)));
			transformTask.setAssetEntity(assetEntity);
			TaskResult<Boolean> result = transformTask.execute(request, session);

			// A failed transformation stops the task before any content is replaced, and the error
			// names the asset's local reference.
			if (result.isResultSuccessful()) {
				log.debug("Transform assets complete.");
			} else {
				throw new BaseTeamsException("message.error.import.transformation-failed", "Transformation failed for asset with local reference " +
						asset.getLocalReferenceId());
			}

			RenditionContentInfo renditionContentInfo = asset.getAsset().getRenditionContent();
			// If the transformation produced no rendition content, there is nothing to replace.
			if (renditionContentInfo == null) {
				throw new BaseTeamsException("message.error.asset.content.save-rendition-failed", "Rendition content info cannot be null");
			}
			
			ContentInfo thumbnailContentInfo = null;
			ContentInfo previewContentInfo = null;
			ContentInfo pdfPreviewContentInfo = null;
			// A part that is not selected stays null when it is handed to the replace task.
			if (this.replaceThumbnail) {
				thumbnailContentInfo = renditionContentInfo.getThumbnailContent();
			}
			if (this.replacePreview) {
				previewContentInfo = renditionContentInfo.getPreviewContent();
			}
			if (this.replacePdfPreview) {
				// The PDF preview is the uploaded master file itself, not a transformation output.
				pdfPreviewContentInfo = masterContent;
			}
			
			ReplaceRenditionPreviewContentTask renditionPreviewContentTask = new ReplaceRenditionPreviewContentTask(
					super.getAssets()[0], thumbnailContentInfo, previewContentInfo, pdfPreviewContentInfo, new ContentDataRequest());
			renditionPreviewContentTask.executeTask(request, session);
			
			log.debug("Rendition contents are replaced.");

			// The result is set to true only if every step above completed without throwing.
			resultBoolean.setResultObject(true);
		}

		log.trace(">>executeTask()");
		return resultBoolean;
	}

	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>validateRequestAndParameters()");

		if (workingDir == null) {
			throw new BaseTeamsException("message.error.common.required-parameter-not-set", "Working directory cannot be null.");
		}
		if (filename == null) {
			throw new BaseTeamsException("message.error.common.required-parameter-not-set", "Filename directory cannot be null.");
		}		
		if (assetId == null) {
			throw new BaseTeamsException("message.error.common.required-parameter-not-set", "Asset Id cannot be null."); 
		}
	}

	/**
	 * Looks up the MIME type in the file extension map of the request's storage context. The key
	 * is the lowercased, dot-less extension, so it must match a map key in exactly that form.
	 * Returns null if there is no map or no matching entry.
	 */
	private String getMimeType(String extension, TaskRequest request) throws BaseTeamsException {
		String mimeType = null;
		Map<String, FileExtension> fileExtMap = ContentStorageManager
				.getInstance().retrieveAllFileExtensions(request.getStorageContext());

		if (fileExtMap != null) {
			FileExtension fileExt = fileExtMap.get(extension);
			if (fileExt != null) {
				mimeType = fileExt.getMimeType();
			}
		}
		return mimeType;
	}

}
