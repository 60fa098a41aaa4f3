/*
 * Looks up one cascading group by identifier by running the task that loads all cascading groups
 * and keeping the entry stored under the given id. The two flags and the return values type set in
 * the constructor go unchanged to that inner task, so they shape how the returned group is loaded.
 * The group is then wrapped in a task result.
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

/**
 * RetrieveCascadingGroupByIdTask - Retrieves cascading group for a given id
 * 
 * 
 */
public class RetrieveCascadingGroupByIdTask extends TeamsTask<CascadingGroup>
{

	private static final Log		log							= LogFactory.getLog(RetrieveCascadingGroupByIdTask.class);

	private boolean _includeValuesForCustomDomainManagers = false;

	private boolean _loadDomainValues = false;
	
	private TeamsIdentifier cascadingGroupId;
	
	private String returnValuesType;

	/**
	 * Leaves both flags false and the return values type null for the inner load.
	 */
	public RetrieveCascadingGroupByIdTask(TeamsIdentifier cascadingGroupId)
	{
		this.cascadingGroupId = cascadingGroupId;
	}

	public RetrieveCascadingGroupByIdTask(boolean _loadDomainValues, boolean _includeValuesForCustomDomainManagers, TeamsIdentifier cascadingGroupId)
	{		
		this._loadDomainValues = _loadDomainValues;
		this._includeValuesForCustomDomainManagers = _includeValuesForCustomDomainManagers;
		this.cascadingGroupId = cascadingGroupId;
	}
	
	public RetrieveCascadingGroupByIdTask(boolean _loadDomainValues, boolean _includeValuesForCustomDomainManagers, TeamsIdentifier cascadingGroupId, String returnValuesType)
	{		
		this._loadDomainValues = _loadDomainValues;
		this._includeValuesForCustomDomainManagers = _includeValuesForCustomDomainManagers;
		this.cascadingGroupId = cascadingGroupId;
		this.returnValuesType = returnValuesType;
	}

	/**
	 * No checks are made here, so any id, known or not, reaches executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		
	}

	@Override
	protected TaskResult<CascadingGroup> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>RetrieveAllCascadingGroupsTask");

		
		CascadingGroup group = null;
		
		// Receives the same flags and return values type as this task, so the chosen group is
		// built the same way as every other loaded group.
		RetrieveAllCascadingGroupsTask task = new RetrieveAllCascadingGroupsTask(this._loadDomainValues, this._includeValuesForCustomDomainManagers, returnValuesType);
		
		// Runs with the caller's request and session and loads every cascading group, even though
		// only one is kept.
		Map<TeamsIdentifier, CascadingGroup> groupMap = task.execute(request, session).getResultObject();
		
		// An id with no entry in the map leaves group null, and that null is still wrapped into
		// the result.
		group = groupMap.get(this.cascadingGroupId);

		log.trace("<<<RetrieveAllCascadingGroupsTask");
		return MetadataAdminUtils.getInstance().createTaskResult(group);

	}

}
