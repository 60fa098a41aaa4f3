/*
 * Adds assets to a folder as one job step. initializeProperties declares two required inputs: a
 * context reference for the asset IDs, and a folder picked in a folder-browse view.
 * executeBaseStep later reads both back by the same keys through getBeanProperties. It resolves
 * the asset IDs from the job context, deserializes the folder with JAXB, resolves the folder's
 * asset id through the context as well, and then runs an AppendChildrenTask under the caller's
 * security session. Both null checks run before the task is built, so nothing is appended when
 * either input is missing.
 */
package com.weldero.server.activity.step.folder;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.serialization.JAXBSerializer;
import com.eldanex.container.Container;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.AppendChildrenTask;
import com.weldero.activity.ActionProperty;
import com.weldero.activity.DisplayType;
import com.weldero.activity.PropertyDataType;
import com.weldero.activity.PropertyType;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddAssetsToFolderStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(AddAssetsToFolderStep.class);
	/**
	 * These keys name the properties both where they are declared and where their configured
	 * values are read, so both uses must keep the same string.
	 */
	private static final String ASSET_IDS = "assetIds";
	private static final String FOLDER_ID = "folderId";

	protected void initializeProperties(Set<ActionProperty> actionProperties) {
		actionProperties.add(new ActionProperty(ASSET_IDS,
				"The job context variable that stores the IDs of the assets to be added.",
				"Assets", Boolean.valueOf(true), PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));
		ActionProperty folderProperty = new ActionProperty(FOLDER_ID,
				"Choose the folder to which the assets are added.",
				"Target folder", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "FolderBrowse", PropertyType.INPUT);
		folderProperty.setViewClass("com.weldero.mediamanager.restapi.folders.representations.FolderRepresentation");
		actionProperties.add(folderProperty);
	}

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeBaseStep()");
		
		String assetIdsStr = getBeanProperties().get(ASSET_IDS);
		String containerIdStr = getBeanProperties().get(FOLDER_ID);
		
		// The configured value is looked up in the job context rather than used as the IDs
		// themselves; a null lookup ends the step with INVALID_REQUEST.
		Object assetIdsObject = getDataFromContext(assetIdsStr, jobContext);
		
		if (assetIdsObject == null) {
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
		}
		
		JAXBSerializer jaxbSerializer = new JAXBSerializer();
		Container container = jaxbSerializer.deserializeBean(containerIdStr, Container.class);
		if (container == null) {
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Folder id cannot be null.");
		}
		List<AssetIdentifier> assetIdList = getAssetIds(assetIdsObject);
		if (log.isDebugEnabled()) {
			log.debug("Adding the assets to folder with id's:  ");
			for (AssetIdentifier assetId : assetIdList) {
				log.debug(assetId);
			}
		}
		
		// The folder's asset id string also goes through getDataFromContext, so it is resolved
		// against the job context in the same way as the asset-id reference before getContainerId
		// turns it into an identifier.
		Object containerIdObject = getDataFromContext(container.getAssetId().asString(), jobContext);
		AssetIdentifier containerId = getContainerId(containerIdObject);
		log.debug("Adding assets to the folder. Folder Id: " + containerId.asString());
		
		AppendChildrenTask task = new AppendChildrenTask(new NestedTreeUtils.UoiList(assetIdList), containerId);
		TaskResult<ListOperationResult> result = task.execute(getTaskRequest(), securitySession);
	
		// A failed task result becomes an exception carrying a message key; the step returns
		// COMPLETED only when the task result is successful.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.container.unable-to-append-child-assets", "Unable to add children");
		}
		log.trace("<<executeBaseStep()");
		
		return StepStatus.COMPLETED;
	}

}
