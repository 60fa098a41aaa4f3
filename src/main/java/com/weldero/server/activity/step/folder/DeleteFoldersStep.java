/*
 * Deletes folders by reusing the delete logic inherited from DeleteAssetsStep under
 * folder-specific property names. initializeProperties does not call the parent version, so the
 * step exposes its own four properties: delete options, the folder-id context reference, and two
 * optional outputs. executeBaseStep resolves the folder ids from the job context, deserializes the
 * options into AssetStateOptions, and calls the inherited delete. It then passes the
 * BulkAssetResult to the overriding updateJobContext, which records a status string and the result
 * details. The step returns COMPLETED whatever the delete outcome, so later steps must read the
 * result variable to see failures.
 */
package com.weldero.server.activity.step.folder;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetStateOptions;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.security.SecuritySession;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.activity.step.asset.DeleteAssetsStep;
import com.weldero.server.activity.util.ActivityUtils;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteFoldersStep extends DeleteAssetsStep {
	private static final Log log = LogFactory.getLog(DeleteFoldersStep.class);
	private static final String FOLDER_IDS = "folderIds";
	private static final String FOLDER_OPTIONS = "folderOptions";
	private static final String DELETE_FOLDERS_RESULT = "deleteFoldersResult";
	private static final String DELETE_FOLDERS_DETAILS = "deleteFoldersDetail";

	@Override
	protected void initializeProperties(Set<ActionProperty> actionProperties) {
		// The options property is required, and its value is deserialized into AssetStateOptions
		// in executeBaseStep.
		ActionProperty folderOptionsProperty = new ActionProperty(FOLDER_OPTIONS,
				"Folder Options for performing the delete operation",
				"Delete options", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "DeleteFolders", PropertyType.INPUT);
		folderOptionsProperty.setViewClass("com.weldero.mediamanager.restapi.params.AssetStateOptionsParam");
		actionProperties.add(folderOptionsProperty);
		actionProperties.add(new ActionProperty(FOLDER_IDS,
				"The activity context variable that stores the IDs of folders to be deleted.",
				"Folders", Boolean.valueOf(true), PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));
		// Both outputs are optional (the required flag is false), unlike the two inputs.
		actionProperties.add(new ActionProperty(DELETE_FOLDERS_RESULT, 
				"The activity context variable that stores the result of the deletion. Possible results are success, failed, or partial success.",
				"Delete result", Boolean.valueOf(false), PropertyDataType.STRING, "{deleteFoldersResult}", PropertyType.OUTPUT));
		actionProperties.add(new ActionProperty(DELETE_FOLDERS_DETAILS,
				"The job context variable that stores error details.",
				"Error details", Boolean.valueOf(false), PropertyDataType.STRING, "{deleteFoldersDetails}", PropertyType.OUTPUT));
	}

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeBaseStep DeleteFolders");

		String folderIdStr = getBeanProperties().get(FOLDER_IDS);
		String folderOptions = getBeanProperties().get(FOLDER_OPTIONS);
		log.trace("Folder Options for performing the delete operation : " + folderOptions);

		Object assetIdsObject = getDataFromContext(folderIdStr, jobContext);

		// A null lookup ends the step with INVALID_REQUEST before any options are parsed or
		// anything is deleted.
		if (assetIdsObject == null) {
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Folder ids cannot be null");
		}
		List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
		if (log.isDebugEnabled()) {
			log.debug("Deleting the folders with id's:  ");
			for (AssetIdentifier assetId : assetIdList) {
				log.debug(assetId);
			}
		}

		JAXBSerializer jaxbSerializer = new JAXBSerializer();
		AssetStateOptions assetStateOptions = jaxbSerializer.deserializeBean(folderOptions, AssetStateOptions.class);
		BulkAssetResult result = delete(assetIdList, assetStateOptions, securitySession);

		// Because updateJobContext is overridden here, the outcome is written to the variables
		// named by this step's result and detail properties.
		updateJobContext(result, jobContext);
		log.trace("<<executeBaseStep DeleteFolders");
		return StepStatus.COMPLETED;
	}

	@Override
	protected void updateJobContext(BulkAssetResult result, JobContext jobContext) throws BaseTeamsException {
		log.trace(">>updateJobContext");

		// Result codes map 2 to FAILED, 0 to SUCCESS and 1 to PARTIAL_SUCCESS; for example, a code
		// of 1 writes PARTIAL_SUCCESS. A null result or any other code writes no status.
		if (result != null && result.getResultCode() == 2) {
			setDataToContext(getBeanProperties().get(DELETE_FOLDERS_RESULT), "FAILED", jobContext);
		} else if (result != null && result.getResultCode() == 0) {
			setDataToContext(getBeanProperties().get(DELETE_FOLDERS_RESULT), "SUCCESS", jobContext);
		} else if (result != null && result.getResultCode() == 1) {
			setDataToContext(getBeanProperties().get(DELETE_FOLDERS_RESULT), "PARTIAL_SUCCESS", jobContext);
		}
		ActivityUtils.updateExceptionDetails((BulkProcessingResult) result);
		// The details variable receives the whole result object, not a string, after
		// updateExceptionDetails has run on it.
		setDataToContext(getBeanProperties().get(DELETE_FOLDERS_DETAILS), result, jobContext);
		log.trace("<<updateJobContext");
	}

}
