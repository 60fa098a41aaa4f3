/*
 * Returns the position-keyed element map of one cascading group. validateRequestAndParameters
 * rejects a null group id. executeTask runs RetrieveAllCascadingGroupsTask with the same request
 * and session, picks the requested group from the id-keyed map and wraps that group's element map
 * in a task result.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingGroupElementsTask extends
		TeamsTask<Map<Integer,CascadingElement>> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupElementsTask.class);

	private TeamsIdentifier cascadingGroupId = null;

	/**
	 * Only stores the id; a null id is rejected when validateRequestAndParameters runs.
	 */
	public RetrieveCascadingGroupElementsTask(TeamsIdentifier cascadingGroupId) {

		this.cascadingGroupId = cascadingGroupId;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull(" Cascading Group Id ", cascadingGroupId);

	}

	/**
	 * given cascading group id retrieve elements with position as map
	 * 
	 */

	@Override
	protected TaskResult<Map<Integer,CascadingElement>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>>RetrieveCascadingGroupElementsTask");

		// get the CascadingGroup

		RetrieveAllCascadingGroupsTask groupTask = new RetrieveAllCascadingGroupsTask();
		// All groups are loaded, not just the requested one; finding the group afterwards depends
		// on TeamsIdentifier equality and hashing as a map key.
		Map<TeamsIdentifier, CascadingGroup> groupMap = groupTask.execute(
				request, session).getResultObject();

		CascadingGroup group = groupMap
				.get(cascadingGroupId);
		
		// The requested id has to be a key of the group map, since the group returned by get is
		// used directly here.
		Map<Integer,CascadingElement> elementMap = group.getElementMap();
		log.trace("<<<RetrieveCascadingGroupElementsTask");

		
		// The element map is wrapped exactly as getElementMap returns it, keyed by element
		// position.
		return MetadataAdminUtils.getInstance().createTaskResult(elementMap);
		
	}

}
