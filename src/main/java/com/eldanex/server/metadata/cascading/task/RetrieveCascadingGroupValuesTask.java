/*
 * Builds a map from each cascading group identifier to that group's list of cascading domain
 * values. It runs a RetrieveAllCascadingGroupsTask with the same request and session, two true
 * flags and the stored return-values type. It then copies each group's value list into a new map
 * and wraps that map in a task result through MetadataAdminUtils.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingGroupValuesTask extends
		TeamsTask<Map<TeamsIdentifier, List<CascadingDomainValue>>>
{
	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupValuesTask.class);
	
	/**
	 * Handed unchanged to the inner task, and null when the no-argument constructor is used.
	 */
	private String returnValuesType;
	
	
	public RetrieveCascadingGroupValuesTask()
	{
	}
	
	public RetrieveCascadingGroupValuesTask(String returnValuesType)
	{
		this.returnValuesType = returnValuesType;
	}
	
	/**
	 * Performs no checks of its own.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, List<CascadingDomainValue>>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>RetrieveCascadingGroupValuesTask()");
		RetrieveAllCascadingGroupsTask task = new RetrieveAllCascadingGroupsTask(true, true, returnValuesType);
		Map<TeamsIdentifier, CascadingGroup> groupMap = task.execute(request, session).getResultObject();
		
		// Sized to the group count because it gets exactly one entry per group.
		Map<TeamsIdentifier, List<CascadingDomainValue>> values = new HashMap<TeamsIdentifier, List<CascadingDomainValue>>(groupMap.size());
		
		for(TeamsIdentifier groupId : groupMap.keySet()){
			// A group whose value list is null is still put, mapped to null.
			values.put(groupId, groupMap.get(groupId).getCascadingDomainValues());
		}
		
		log.trace("<<RetrieveCascadingGroupValuesTask()");
		return MetadataAdminUtils.getInstance().createTaskResult(values);
	}
}
