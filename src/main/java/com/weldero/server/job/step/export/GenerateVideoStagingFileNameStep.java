/*
 * Inside an export sub-job, works out the full staging path of one video file. It takes the
 * transformer id and staging location from the export transformer's arguments, and loads the
 * asset's object name, content subtype, asset id and clip parent id metadata. It builds a staging
 * directory from the staging location, the export job id and the asset id, or the parent asset id
 * when the asset is a clip. The video path task then turns that directory and file name into a
 * full path. That path is stored as a one-element list under "{filenames}", and the transformer id
 * under "{exportVideoTransformerId}".
 */
package com.weldero.server.job.step.export;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.AssetExportElement;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.task.GetFullVideoPathTask;
import com.eldanex.video.VideoConfig;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GenerateVideoStagingFileNameStep extends AbstractBaseStep{

	private static final Log log = LogFactory.getLog(GenerateVideoStagingFileNameStep.class);
	
	
	@Override
	public StepStatus executeBaseStep(JobData jobData, JobContext jobContext,SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>executeBaseStep");
		
		String fileName=null;
		String assetId=null;
		String contentSubType = null;
		String parentAssetId=null;
		String path = null;
		String transformerId = null;
		String stagingLocation = null;
		
		// These two values are the ones ExportSubJobDecider seeds into the sub-job context.
		AssetExportElement assetExportElement = (AssetExportElement) getDataFromContext("{assetExportElement}",jobContext);
	 	String exportJobId = (String) getDataFromContext("{exportJobId}",jobContext);
		String loginId = jobData.getInitiatorLoginId();
		
	 	 // The arguments are read only when the element and its asset id exist; otherwise
	 	 // transformerId and stagingLocation stay null.
	 	 if (assetExportElement != null && assetExportElement.getAssetId()!= null) {
	 		 List<String> argumentList = assetExportElement.getExportTransformer().getArguments();
	 			// The first argument is the transformer id and the second the staging location,
	 			// and any further arguments are ignored. For example, ["t1", "/stage"] gives
	 			// transformerId "t1" and stagingLocation "/stage".
	 			if (argumentList.size() >= 2) {
	 				transformerId = argumentList.get(0);
	 				stagingLocation = argumentList.get(1);
	 			} else {
	 				throw new BaseTeamsException("INVALID_TRANFORMATION_CONFIGURATION",
	 						"Invalid configuration, the steps expects the transformer to contain argument size of 2 " +
	 						"and conatins the path of the content and transformer id.");
				} 
	 	 }
	 	 
		AssetIdentifier[] assetIds = { assetExportElement.getAssetId() };
		// Only these four fields are requested, and multilingual metadata loading is switched on
		// before the task runs.
		TeamsIdentifier[] metadataFields = new TeamsIdentifier[]{new TeamsIdentifier("ELDANEX.FIELD.OBJECT NAME"),
																 new TeamsIdentifier("ELDANEX.FIELD.INTERNAL.CONTENT SUBTYPE"),
																 new TeamsIdentifier("ELDANEX.FIELD.ASSET ID"),
																 new TeamsIdentifier("ELDANEX.FIELD.VIDEO.CLIP PARENT ID")
																};
		RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(assetIds, metadataFields);
		retrieveMetadataTask.setLoadMultilingualMetadata(true);
		TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataTask.execute(getTaskRequest(), securitySession);
		// Only a non-null, unsuccessful result is turned into an exception, built from the
		// result's details.
		if (taskResult != null && !taskResult.isResultSuccessful()) {
	    	log.warn("Metadata retrieval failed.");
	    	throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
		}

	    AssetIdMap<MetadataCollection> metadataList = taskResult.getResultObject();
		// The collection for the single asset requested above.
		MetadataCollection metadataCollection = metadataList.getAssociatedObjectForAssetId(assetExportElement.getAssetId());
		
		// The object name field supplies the source file name given to the video path task.
		MetadataField mFilePathId = (MetadataField) metadataCollection.findElementById(new TeamsIdentifier("ELDANEX.FIELD.OBJECT NAME"));
		if (mFilePathId.getValue() != null) {
			fileName = mFilePathId.getValue().getStringValue();
			log.debug("File Name : " + fileName);
		}
		
		MetadataField mAssetId = (MetadataField) metadataCollection.findElementById(new TeamsIdentifier("ELDANEX.FIELD.ASSET ID"));
		if (mAssetId.getValue() != null) {
			// The asset id used for the staging directory and VideoConfig comes from this metadata
			// value, not from the export element.
			assetId = mAssetId.getValue().getStringValue();
			log.debug("Asset Id : " + assetId);
		}
		
		MetadataField mAssetContentSubType = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__INTERNAL_CONTENT_SUBTYPE);
		if (mAssetContentSubType.getValue() != null) {
			
			contentSubType = mAssetContentSubType.getValue().getStringValue();
			log.debug("Content subtype : " + contentSubType);
		}
		
		// Clips are staged under their parent asset id, and every other subtype under its own id.
		// For example, "/stage", job "42" and a clip with parent "P1" give "/stage/42/P1" when the
		// separator is "/". A clip with no parent id ends in "null", through string concatenation.
		if (contentSubType != null && contentSubType.equals("CLIP")) {
			MetadataField mParentAssetId = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);
			if (mParentAssetId.getValue() != null) {
				parentAssetId = mParentAssetId.getValue().getStringValue();
				log.debug("Parent Asset Id: " + parentAssetId);
			}
			path = getStagingDirectoryPath(parentAssetId, exportJobId, stagingLocation);
		} else {
			path = getStagingDirectoryPath(assetId, exportJobId, stagingLocation);
		} 
		
		// Carries the directory, the single source file name, the initiator's login and the asset
		// id to the path task.
		VideoConfig videoConfig = new VideoConfig();
		videoConfig.setFilePath(path);
		videoConfig.setSrcFileNames(Collections.singletonList(fileName));
		videoConfig.setUserId(loginId);
		videoConfig.setAssetId(new AssetIdentifier(assetId));
		GetFullVideoPathTask getFullVideoPathTask = new GetFullVideoPathTask(videoConfig);
		TaskResult<String> taskresult = getFullVideoPathTask.execute(getTaskRequest(), securitySession);
		// The bare file name is replaced by the task's full path, and that path is what goes into
		// "{filenames}".
		fileName = taskresult.getResultObject();
	
		setDataToContext("{filenames}", new ListContextWrapper<String>(Collections.singletonList(fileName)), jobContext);
		setDataToContext("{exportVideoTransformerId}", transformerId, jobContext);
		log.trace(">>executeBaseStep");
		return StepStatus.COMPLETED;
	}
	


	/**
	 * Builds the staging directory for the content export.
	 * 
	 * @param assetId
	 * @param exportJobId
	 * @param stagingLocation
	 * @return The content export staging directory.
	 */
	protected String getStagingDirectoryPath(String assetId, String exportJobId, String stagingLocation) throws BaseTeamsException {
		// Joins the parts with the platform separator; a null part becomes the text "null". For
		// example, "/stage", "42" and "A9" give "/stage/42/A9" when the separator is "/".
		return stagingLocation + File.separator + exportJobId + File.separator + assetId;
	}

}
