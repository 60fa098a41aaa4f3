/*
 * Looks up one activity action by id and returns its description. When the id is unknown, the
 * action is marked internal, or the entity holds no action, it returns a new empty ActivityAction
 * instead, so the result object is never null.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityAction;
import com.weldero.server.activity.entity.ActivityActionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveActivityActionTask extends TeamsTask<ActivityAction> 
{
	private static final Log log = LogFactory.getLog( RetrieveActivityActionTask.class );


	private TeamsIdentifier actionId;

	
	public RetrieveActivityActionTask(TeamsIdentifier actionId) {
		this.actionId = actionId;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull( "actionId", actionId );
	}


	@Override
	protected TaskResult<ActivityAction> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace( ">>executeTask()" );
		log.debug("Retrieving activity action. Action Id -" + actionId );
		
		ActivityAction	activityAction = null;
		
		ActivityActionEntity activityActionEntity = ActivityStorageManager.getInstance( ).retrieveActivityAction( actionId, request.getStorageContext());
		// Internal actions are hidden here just like missing ones, so callers cannot tell a hidden
		// internal action from an unknown id.
		if(activityActionEntity != null && !activityActionEntity.isInternal()){			
			activityAction = activityActionEntity.getActivityAction();
		}
		
		if( activityAction == null )
		{
			activityAction = new ActivityAction();
		}		

		TaskResult<ActivityAction> taskResult = new TaskResult<>();
		taskResult.setResultObject( activityAction );
		log.trace( "<<executeTask()" );
		return taskResult;
	}
}
