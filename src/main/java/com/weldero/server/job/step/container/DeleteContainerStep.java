/*
 * Removes a container structure as a job step. The container id and three removal options are
 * resolved from the job context, and the option strings are mapped to container constants. A
 * dissolve task then runs with the configured depth. Other parents of affected items are always
 * excluded. The step throws when the task reports failure and otherwise completes.
 */
package com.weldero.server.job.step.container;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.task.DissolveContainersStructureTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteContainerStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(DeleteContainerStep.class);

	private String containerId;
	/**
	 * These option fields hold context keys whose values must resolve to Strings. The id key may
	 * resolve to an identifier or to any value with a usable string form.
	 */
	private String assetRemovalOptionStr;
	private String containerRemovalOptionStr;
	private String structureRemovalOptionStr;
	/**
	 * Depth is used as configured, not resolved from the context, and stays 0 when never set.
	 */
	private int depth;

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeBaseStep()");

		Object containerIdObject = getDataFromContext(containerId, jobContext);
		String assetRemovalOption = (String)getDataFromContext(assetRemovalOptionStr, jobContext);
		String containerRemovalOption = (String)getDataFromContext(containerRemovalOptionStr, jobContext);
		String structureRemovalOption = (String)getDataFromContext(structureRemovalOptionStr, jobContext);

		TeamsIdentifier containerIdentifier = null;
		if (containerIdObject instanceof TeamsIdentifier) {
			containerIdentifier = (TeamsIdentifier)containerIdObject;
		} else {
			containerIdentifier = new TeamsIdentifier(containerIdObject.toString());
		}

		log.debug("Deleting container. Container Id: " + containerIdentifier.asString());

		// Each option defaults to NONE and changes only on an exact, case-sensitive match, so
		// "mark_for_delete" still leaves NONE.
		ContainerConstants.DeleteUoiOptions assetOption = ContainerConstants.DeleteUoiOptions.NONE;
		if (assetRemovalOption.equals("MARK_FOR_DELETE")) {
			assetOption = ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE;
		}

		ContainerConstants.DeleteUoiOptions containerOption = ContainerConstants.DeleteUoiOptions.NONE;
		if (containerRemovalOption.equals("MARK_FOR_DELETE")) {
			containerOption = ContainerConstants.DeleteUoiOptions.MARK_FOR_DELETE;
		}

		// Only DISSOLVE_LINKS changes the structure option; any other string keeps NONE.
		ContainerConstants.DeleteStructureOptions structOption = ContainerConstants.DeleteStructureOptions.NONE;
		if (structureRemovalOption.equals("DISSOLVE_LINKS")) {
			structOption = ContainerConstants.DeleteStructureOptions.DISSOLVE_LINKS;
		}

		// For example, the strings MARK_FOR_DELETE, NONE and DISSOLVE_LINKS yield assetOption
		// MARK_FOR_DELETE, containerOption NONE and structOption DISSOLVE_LINKS.
		DissolveContainersStructureTask task = new DissolveContainersStructureTask
				(containerIdentifier, depth, assetOption, containerOption, ContainerConstants.OtherParentsOption.EXCLUDE, structOption);
		TaskResult<Boolean> result = task.execute(getTaskRequest(), securitySession);
		// A failed dissolve becomes an exception rather than a FAILED status.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.container-unable-to-remove-containers",
			"Unable to remove containers");
		}

		log.trace("<<executeBaseStep()");
		return StepStatus.COMPLETED;
	}

	public String getContainerId() {
		return containerId;
	}

	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	public String getAssetRemovalOptionStr() {
		return assetRemovalOptionStr;
	}

	public void setAssetRemovalOptionStr(String assetRemovalOptionStr) {
		this.assetRemovalOptionStr = assetRemovalOptionStr;
	}

	public String getContainerRemovalOptionStr() {
		return containerRemovalOptionStr;
	}

	public void setContainerRemovalOptionStr(String containerRemovalOptionStr) {
		this.containerRemovalOptionStr = containerRemovalOptionStr;
	}

	public String getStructureRemovalOptionStr() {
		return structureRemovalOptionStr;
	}

	public void setStructureRemovalOptionStr(String structureRemovalOptionStr) {
		this.structureRemovalOptionStr = structureRemovalOptionStr;
	}

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

}
