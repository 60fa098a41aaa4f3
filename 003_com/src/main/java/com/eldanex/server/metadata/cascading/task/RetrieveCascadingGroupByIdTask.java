/*
 * Returns one cascading group by id. It runs RetrieveAllCascadingGroupsTask with this task's two
 * flags and picks the entry for cascadingGroupId from the full map. The one-argument constructor
 * leaves both flags false, so the group comes back without domain values. An id that matches no
 * group gives null as the result object.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingGroupByIdTask extends TeamsTask<CascadingGroup> {
	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupByIdTask.class);

	private boolean _includeValuesForCustomDomainManagers =  false; 
	private boolean _loadDomainValues= false;
	private TeamsIdentifier cascadingGroupId = null;
	
	public RetrieveCascadingGroupByIdTask( TeamsIdentifier cascadingGroupId) {
		this.cascadingGroupId = cascadingGroupId;
		
	}
	
	public RetrieveCascadingGroupByIdTask(boolean loadDomainValues, boolean includeValuesForCustomDomainManagers, TeamsIdentifier cascadingGroupId) {
		this._loadDomainValues = loadDomainValues;
		this._includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
		this.cascadingGroupId = cascadingGroupId;
	}

	/**
	 * Nothing is checked, so a null id simply reaches the map lookup and yields null.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException {
	
	
	}

	@Override
	protected TaskResult<CascadingGroup> executeTask(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
		 

		log.trace(">>>RetrieveAllCascadingGroupsTask");

		// retrieve all entities from the database along with elements
		 
		CascadingGroup group = null;

		// Every group is loaded, including values for every qualifying group when loadDomainValues
		// is set, even though only one group is kept.
		RetrieveAllCascadingGroupsTask task = new RetrieveAllCascadingGroupsTask(_loadDomainValues, _includeValuesForCustomDomainManagers);
		
		Map<TeamsIdentifier, CascadingGroup>  groupMap = task.execute(request, session).getResultObject();
		
		// The lookup depends on TeamsIdentifier equals and hashCode matching the identifiers built
		// from entity ids.
		group = groupMap.get(cascadingGroupId);
		log.trace("<<<RetrieveAllCascadingGroupsTask");

		 
		return MetadataAdminUtils.getInstance().createTaskResult(	group);
 
	}

	
}
