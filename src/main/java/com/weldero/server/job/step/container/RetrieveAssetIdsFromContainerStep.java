/*
 * Reads a container id from the job context and fetches the ids of that container's children,
 * covering both assets and containers, sorted by name in ascending order. It converts the ids to
 * AssetIdentifier objects and stores them in the job context under "childIds" for later steps. The
 * containerId property is not the id itself but the key used to find it in the context, so it has
 * to be set before the step runs. If the child-id task fails, the step throws instead of returning
 * a FAILED status.
 */
package com.weldero.server.job.step.container;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerChildSortCriteria;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.GetChildIdsTask;
import com.weldero.job.JobContext;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetIdsFromContainerStep extends AbstractBaseStep {

	private static final Log log = LogFactory.getLog(RetrieveAssetIdsFromContainerStep.class);
	/**
	 * Context key passed to getDataFromContext, set through setContainerId; the container id is
	 * resolved from the context at run time.
	 */
	private String containerId;

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.weldero.server.job.step.AbstractBaseStep#executeBaseStep(com. opentext.server.job.step.JobData,
	 * com.weldero.job.JobContext, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeBaseStep()");
		TeamsIdentifier parentId = null;
		// The context value may already be a TeamsIdentifier, or any object whose toString gives
		// the id string; it must be non-null, since the other branch calls toString on it.
		Object containerIdObject = getDataFromContext(containerId, jobContext);
		if(containerIdObject instanceof TeamsIdentifier){
			parentId = (TeamsIdentifier) containerIdObject;
		}else{
			parentId = new TeamsIdentifier(containerIdObject.toString()); 
		}
		
		log.debug("Retrieving assets from container. Container Id: "+parentId.asString());
		// One sort criterion, by name in ascending order, so the stored list follows the
		// children's names.
		ArrayList<ContainerChildSortCriteria> childSortOrder = new ArrayList<ContainerChildSortCriteria>();
		ContainerChildSortCriteria sortCriteria = new ContainerChildSortCriteria();
		sortCriteria.setSortOrder(ContainerConstants.ChildSortOrder.ASCENDING);
		sortCriteria.setSortParameter(ContainerConstants.ChildSortField.NAME);
		childSortOrder.add(sortCriteria);
		// ASSETS_AND_CONTAINERS is requested, so container ids also come back and are turned into
		// AssetIdentifier below just like asset ids.
		GetChildIdsTask task = new GetChildIdsTask(	parentId,0,0,ContainerConstants.ChildType.ASSETS_AND_CONTAINERS,childSortOrder);
		TaskResult<NestedTreeUtils.UoiList> result = task.execute(getTaskRequest(), securitySession);
		// An unsuccessful result aborts the whole job step with an exception, not a FAILED status.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.container.unable-to-get-child-container-ids",
					"Unable to get children ids");
		}

		@SuppressWarnings("unchecked")
		List<TeamsIdentifier> childIds = (List<TeamsIdentifier>) result.getResultObject();

		// Stays null when the task returns no list, so the stored wrapper then holds null rather
		// than an empty list; readers of "childIds" must handle both.
		List<AssetIdentifier> assetIdentifiers = null;
		if (childIds != null) {
			assetIdentifiers = new ArrayList<AssetIdentifier>();
			for (TeamsIdentifier teamsIdentifier : childIds) {
				// Each child id is converted through its string form, keeping the sorted order.
				assetIdentifiers.add(new AssetIdentifier(teamsIdentifier.asString()));

			}
		}

		ListContextWrapper<AssetIdentifier> listContextWrapper = new ListContextWrapper<AssetIdentifier>();
		listContextWrapper.setListData(assetIdentifiers);
		setDataToContext("childIds", listContextWrapper, jobContext);

		log.trace("<<executeBaseStep()");
		return StepStatus.COMPLETED;
	}

	/**
	 * @return the containerId
	 */
	public String getContainerId() {
		return containerId;
	}

	/**
	 * @param containerId
	 *            the containerId to set
	 */
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

}
