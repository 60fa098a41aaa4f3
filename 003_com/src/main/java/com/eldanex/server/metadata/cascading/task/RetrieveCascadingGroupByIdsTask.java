/*
 * Returns cascading groups for a list of ids. It loads all groups through
 * RetrieveAllCascadingGroupsTask with the given loading flags and copies out the requested
 * entries. The id list must be non-null and non-empty. Each requested id becomes a key mapped to
 * its group, or to null when no group has that id, and repeated ids collapse into one key. If
 * storage holds no groups at all, the result is an empty map.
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingGroupByIdsTask extends
		TeamsTask<Map<TeamsIdentifier, CascadingGroup>> {
	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupByIdsTask.class);

	private List<TeamsIdentifier> groupIds = null;
	/**
	 * Both flags stay false with the one-argument constructor, so groups come back without domain
	 * values.
	 */
	private boolean includeValuesForCustomDomainManagers =  false; 
	private boolean loadDomainValues= false;
	
	public RetrieveCascadingGroupByIdsTask(List<TeamsIdentifier> groupIds) {
		this.groupIds = groupIds;
		
	}
	
	public RetrieveCascadingGroupByIdsTask(List<TeamsIdentifier> groupIds,boolean loadDomainValues, boolean includeValuesForCustomDomainManagers) {
		this.groupIds = groupIds;
		this.loadDomainValues = loadDomainValues;
		this.includeValuesForCustomDomainManagers = includeValuesForCustomDomainManagers;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		super.assertParameterNotNull(" Cascading Group Ids", groupIds);
		super.assertListNotEmpty(" Cascading Group Ids", groupIds);

	}

	@Override
	protected TaskResult<Map<TeamsIdentifier, CascadingGroup>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		 

		log.trace(">>>RetrieveCascadingGroupByIdsTask");

		// retrieve all entities from the database along with elements
		 
		

		RetrieveAllCascadingGroupsTask task = new RetrieveAllCascadingGroupsTask(loadDomainValues, includeValuesForCustomDomainManagers);
		
		Map<TeamsIdentifier, CascadingGroup>  groupMap = task.execute(request, session).getResultObject();
		
		// A HashMap, so the result's iteration order does not follow the order of groupIds.
		Map<TeamsIdentifier, CascadingGroup> groups = new HashMap<TeamsIdentifier, CascadingGroup>();
		
	
		
		// With no groups loaded, this guard returns an empty map instead of one holding a null
		// entry per requested id.
		if(groupMap != null && !groupMap.isEmpty()) {
			
			for(TeamsIdentifier id : this.groupIds) {
				
				// Ids that match no group are still put, with a null value.
				groups.put(id,groupMap.get(id));
			}
			
		}
		
		log.trace("<<<RetrieveCascadingGroupByIdsTask");
 
		return MetadataAdminUtils.getInstance().createTaskResult(	groups);
 
	}

	
}
