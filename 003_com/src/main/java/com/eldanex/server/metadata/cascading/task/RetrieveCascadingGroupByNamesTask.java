/*
 * Looks up cascading groups by name through the storage manager and returns them keyed by each
 * group's prompt, in the order the storage manager returns them. The names must be a non-null,
 * non-empty list. A count mismatch between names and found groups only logs a warning and does not
 * fail. No domain values are loaded.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.metadata.entity.CascadingGroupEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingGroupByNamesTask extends
		TeamsTask<Map<String,CascadingGroup>> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupByNamesTask.class);

	private List<String> groupNames = null;
	

	public RetrieveCascadingGroupByNamesTask(List<String> groupNames) {
		this.groupNames = groupNames;
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		super.assertParameterNotNull("Cascading group Names ", groupNames);
		super.assertListNotEmpty("Cascading group Names ", groupNames);

	}

	/**
	 * retrieve by names 
	 * 
	 */
	
	
	@Override
	protected TaskResult<Map<String,CascadingGroup>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		

		log.trace(">>>RetrieveCascadingGroupByNamesTask");

		// retrieve from the database
		
		List<CascadingGroupEntity> existingCascadingGroupEntities =
			CascadingGroupEntityStorageManager.getInstance().retrieveCascadingGroupByNames(groupNames,
														request.getStorageContext());
		
		Map<String,CascadingGroup> map = new LinkedHashMap<String,CascadingGroup>();
		
		for(CascadingGroupEntity entity : existingCascadingGroupEntities) {
			
			// Keys are the groups' prompts, not the requested strings, and two groups with the
			// same prompt would leave only the later one.
			map.put(entity.getGroup().getPrompt(), entity.getGroup());
		}

		// Only counts are compared. For example, asking for 3 names and finding 2 groups logs the
		// warning, and which name was missing is not reported.
		if(map.size() != groupNames.size()) {

			log.warn( " Some given cascading group names are invalid");
		}
		
		log.trace("<<<RetrieveCascadingGroupByNamesTask");

		return MetadataAdminUtils.getInstance().createTaskResult(map);

	}

	
}
