/*
 * Removes assets from a folder as one job step, the counterpart of adding them.
 * initializeProperties declares two required inputs: a context reference for the asset IDs, and a
 * source folder picked in a folder-browse view. executeBaseStep resolves the asset IDs through the
 * job context and deserializes the folder with JAXB. It then resolves the folder's asset id
 * through the context too and runs a DetachChildrenTask with the caller's security session. Both
 * inputs are checked for null before the task is built, and an unsuccessful task result is raised
 * as an exception.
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
import com.eldanex.server.container.task.DetachChildrenTask;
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

public class RemoveAssetsFromFolderStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(RemoveAssetsFromFolderStep.class);
	/**
	 * The keys tie each declared property to the value read back through getBeanProperties, so
	 * both uses must stay identical.
	 */
	private static final String ASSET_IDS = "assetIds";
	private static final String FOLDER_ID = "folderId";

	protected void initializeProperties(Set<ActionProperty> actionProperties) {
		actionProperties.add(new ActionProperty(ASSET_IDS,
				"The job context variable that stores the IDs of the assets to be removed.",
				"Assets", Boolean.valueOf(true), PropertyDataType.STRING, "{assetIds}", PropertyType.INPUT));
		ActionProperty folderProperty = new ActionProperty(FOLDER_ID,
				"Choose the folder from which the assets are removed.",
				"Source folder", Boolean.valueOf(true), DisplayType.NAMED_VIEW, "FolderBrowse", PropertyType.INPUT);
		folderProperty.setViewClass("com.weldero.mediamanager.restapi.folders.representations.FolderRepresentation");
		actionProperties.add(folderProperty);
	}

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeBaseStep");
		
		String assetIdsStr = getBeanProperties().get(ASSET_IDS);
		String containerIdStr = getBeanProperties().get(FOLDER_ID);
		
		// The configured value is a context reference: the IDs come from the lookup, and a null
		// lookup ends the step with INVALID_REQUEST.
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
			log.debug("Removing the assets with id's:  ");
			for (AssetIdentifier assetId : assetIdList) {
				log.debug(assetId);
			}
		}
		
		// The folder's asset id string is also resolved through getDataFromContext, before
		// getContainerId turns the result into the identifier the task detaches from.
		Object containerIdObject = getDataFromContext(container.getAssetId().asString(), jobContext);
		AssetIdentifier containerId = getContainerId(containerIdObject);
		log.debug("Removing assets from the folder. Folder Id - " + containerId.asString());
		DetachChildrenTask task = new DetachChildrenTask(new NestedTreeUtils.UoiList(assetIdList), containerId);
		
		TaskResult<ListOperationResult> result = task.execute(getTaskRequest(), securitySession);
	
		// Only a successful task result lets the step log success and return COMPLETED; otherwise
		// the exception carries a message key for the detach failure.
		if(!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.container.unable-to-detach-child-assets", "Unable to detach children");
		}
		log.debug("Removed assets from the container successfully");
		log.trace("<<executeBaseStep");
		
		return StepStatus.COMPLETED;
	}

}
