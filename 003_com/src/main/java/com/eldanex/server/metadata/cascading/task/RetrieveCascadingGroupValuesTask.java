/*
 * Gathers the domain values of every cascading group into one map keyed by group id. It runs
 * RetrieveAllCascadingGroupsTask within the caller's request and session, then pulls each group's
 * value list out of that result. The map is wrapped through MetadataAdminUtils, as the other tasks
 * here do.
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
		TeamsTask<Map<TeamsIdentifier,List<CascadingDomainValue>>>
{
    private static final Log log = LogFactory
		    .getLog(RetrieveCascadingGroupValuesTask.class);
    
    /**
     * Takes no parameters, so there is nothing to check.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException
    {
    }
    @Override
    protected TaskResult<Map<TeamsIdentifier,List<CascadingDomainValue>>> executeTask(
	    TaskRequest req, SecuritySession session)
	    throws BaseTeamsException
    {
	log.trace(">>RetrieveCascadingGroupValuesTask()");
	
	RetrieveAllCascadingGroupsTask task = new RetrieveAllCascadingGroupsTask(true,true);
	
	Map<TeamsIdentifier, CascadingGroup> groupMap = task.execute(req, session).getResultObject();
	
	// Sized to the group count, since one entry is added per group; no groups gives an empty map.
	Map<TeamsIdentifier, List<CascadingDomainValue>> values = new HashMap<TeamsIdentifier, List<CascadingDomainValue>>(groupMap.size());
	
	for (TeamsIdentifier groupId : groupMap.keySet())
	{
	    // Keys are the same ids as groupMap, so a caller can look up any group the full retrieval
	    // returned.
	    values.put(groupId, groupMap.get(groupId).getCascadingDomainValues());
	}
	
	log.trace("<<RetrieveCascadingGroupValuesTask()");
	
	return MetadataAdminUtils.getInstance().createTaskResult(values);
    }
}
