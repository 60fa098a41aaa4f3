/*
 * Appends assets to an existing container as a job step. Both fields are context keys. The asset
 * ids resolve either to a ListContextWrapper of identifiers or to a single value. The container id
 * resolves to an identifier or to a value converted from its string form. The step throws when the
 * append task reports failure and otherwise completes.
 */
package com.weldero.server.job.step.container;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.AppendChildrenTask;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AddAssetsToContainerStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(AddAssetsToContainerStep.class);

	/**
	 * Context keys, not ids, supplied by configuration through the setters.
	 */
	private String assetIds;
	private String containerId;

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {

		log.trace(">>executeBaseStep()");

		Object assetIdsObject = getDataFromContext(assetIds, jobContext);
		List<AssetIdentifier> assetIdList = null;
		if (assetIdsObject instanceof ListContextWrapper) {
			ListContextWrapper<AssetIdentifier> assetIdListContextWrapper = (ListContextWrapper<AssetIdentifier>)assetIdsObject;
			assetIdList = assetIdListContextWrapper.getListData();
		} else {
			assetIdList = new ArrayList<AssetIdentifier>();
			assetIdList.add(new AssetIdentifier(assetIdsObject.toString()));
		}

		Object containerIdObject = getDataFromContext(this.containerId, jobContext);
		AssetIdentifier containerId = null;
		if (containerIdObject instanceof TeamsIdentifier) {
			containerId = (AssetIdentifier)containerIdObject;
		} else {
			containerId = new AssetIdentifier(containerIdObject.toString());
		}

		log.debug("Adding assets to a container. Container Id: " + containerId.asString());
		AppendChildrenTask task = new AppendChildrenTask(new NestedTreeUtils.UoiList(assetIdList), containerId);
		TaskResult<ListOperationResult> result = task.execute(getTaskRequest(), securitySession);
		// An unsuccessful append becomes an exception, which stops the step instead of returning a
		// status.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.container.unable-to-append-child-assets", "Unable to add children");
		}

		log.trace("<<executeBaseStep()");
		return StepStatus.COMPLETED;
	}

	public String getAssetIds() {
		return assetIds;
	}

	public void setAssetIds(String assetIds) {
		this.assetIds = assetIds;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}
}
