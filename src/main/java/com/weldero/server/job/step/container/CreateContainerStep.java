/*
 * Creates a container by name and type, either under a well-known root or under a given parent
 * container, with all three inputs resolved from the job context through configured keys. The id
 * of the new container is stored in the context under the literal key containerId, so it can be
 * read back by that key.
 */
package com.weldero.server.job.step.container;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerConstants;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.container.task.CreateContainerByNameTask;
import com.eldanex.server.container.task.CreateContainerTask;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateContainerStep extends AbstractBaseStep {
	private static final Log log = LogFactory.getLog(CreateContainerStep.class);

	/**
	 * These fields hold context keys; each must resolve to a String, or the casts below fail.
	 */
	private String containerName;
	private String containerTypeName;
	private String parentContainerId;

	@Override
	protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>executeBaseStep()");

		String containerNameStr = (String)getDataFromContext(containerName,jobContext);
		String containerTypeNameStr = (String)getDataFromContext(containerTypeName,jobContext);
		String parentId = (String)getDataFromContext(parentContainerId,jobContext);

		ContainerConstants.RootType rootType = null;
		AssetIdentifier containerId = null;
		// Root names are matched case-insensitively, so "public_root" selects PUBLIC_ROOT, and the
		// value USER_ORPHAN maps to USER_ORPHANS. Any other value is taken as a parent container
		// id.
		if (parentId.equalsIgnoreCase("PUBLIC_ORPHANS")) {
			rootType = ContainerConstants.RootType.PUBLIC_ORPHANS;
		} else if (parentId.equalsIgnoreCase("PUBLIC_ROOT")) {
			rootType = ContainerConstants.RootType.PUBLIC_ROOT;
		} else if (parentId.equalsIgnoreCase("USER_ORPHAN")) {
			rootType = ContainerConstants.RootType.USER_ORPHANS;
		} else if (parentId.equalsIgnoreCase("USER_ROOT")) {
			rootType = ContainerConstants.RootType.USER_ROOT;
		}

		log.debug("Creating a new container. Name - " + containerNameStr +
				", Container Type Name - " + containerTypeNameStr +
				", Parent Container Id - " + parentId);

		CreateContainerByNameTask task = null;
		// A root type selects the root-based constructor; otherwise the parent string is wrapped
		// as a TeamsIdentifier.
		if (rootType != null) {
			task = new CreateContainerByNameTask(containerNameStr, rootType, containerTypeNameStr);
		} else {
			task = new CreateContainerByNameTask(containerNameStr, new TeamsIdentifier(parentId), containerTypeNameStr);
		}

		CreateContainerTask.Result result = task.execute(getTaskRequest(), securitySession)
				.getResultObject();

		// The new asset id is read only when both the result and its inner result are present.
		if (result != null && result.getResult() != null) {
			containerId = result.getResult().getAssetId();
		}
		log.debug("Newly created container id - " + containerId.asString());
		// Stored under the fixed key containerId, regardless of the configured keys.
		setDataToContext("containerId", containerId, jobContext);
		log.trace("<<executeBaseStep()");
		return null;
	}

	public String getContainerName() {
		return containerName;
	}

	public void setContainerName(String containerName) {
		this.containerName = containerName;
	}

	public String getContainerTypeName() {
		return containerTypeName;
	}

	public void setContainerTypeName(String containerTypeName) {
		this.containerTypeName = containerTypeName;
	}

	public String getParentContainerId() {
		return parentContainerId;
	}

	public void setParentContainerId(String parentContainerId) {
		this.parentContainerId = parentContainerId;
	}

}
