/*
 * Returns an activity definition, either by name and an optional version or, when no name is
 * given, the latest version for an id. The result object is null when nothing matches. Each
 * constructor sets up one of the two lookup modes.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityDefinition;
import com.weldero.server.activity.entity.ActivityDefinitionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveActivityDefinitionTask extends TeamsTask<ActivityDefinition> 
{
	private static final Log log = LogFactory.getLog( RetrieveActivityDefinitionTask.class );

	private TeamsIdentifier activityDefinitionId;
	private String name;
	/**
	 * Passed through as-is, even when null, to retrieveActivityDefinition, which decides what a
	 * missing version means.
	 */
	private Long version = null;
	
	public RetrieveActivityDefinitionTask(TeamsIdentifier activityDefinitionId) 
	{
		this.activityDefinitionId = activityDefinitionId;
	}

	public RetrieveActivityDefinitionTask(String name, Long version) 
	{
		this.name = name;
		this.version = version;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		//version can be null, hence both name and activityDefinitionId cannot be validated for null
	}

	@Override
	protected TaskResult<ActivityDefinition> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException 
	{
    	log.trace(">>executeTask()");

    	// The id is logged even in name mode, where it is null.
    	log.debug("Retrieving the activity definition. Activity definition id - " + activityDefinitionId);    	
    	    	
    	ActivityDefinitionEntity activityDefinitionEntity = null;
    	
    	// A blank or whitespace-only name selects the id lookup. Example: a task built with ("  ",
    	// 2L) takes the id path with a null id, and a task built from an id always takes that path
    	// because name stays null.
    	if(StringUtils.isNotBlank(name)) {
    		activityDefinitionEntity = ActivityStorageManager.getInstance( ).retrieveActivityDefinition(name, version, request.getStorageContext());
    	} else {
    		activityDefinitionEntity = ActivityStorageManager.getInstance().retrieveLatestActivityDefinition(activityDefinitionId, request.getStorageContext());
    	}

    	ActivityDefinition activityDefinition = null;    			
    	// A missing entity gives a null result object rather than an exception.
    	if(activityDefinitionEntity != null){
			activityDefinition = activityDefinitionEntity.getActivityDefinition();
		}
		
    	TaskResult<ActivityDefinition> taskResult = new TaskResult<ActivityDefinition>();    	
    	
		taskResult.setResultObject( activityDefinition );
		
		log.trace("<<executeTask()");   

		return taskResult;
	}
}
