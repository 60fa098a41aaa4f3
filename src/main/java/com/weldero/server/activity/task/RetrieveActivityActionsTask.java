/*
 * Lists the stored activity actions, each with its action properties taken from a fresh instance
 * of its implementation class. With loadAllSteps true every entity is listed; with false, entities
 * marked internal are skipped. A null or empty store gives an empty list.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityAction;
import com.weldero.server.activity.BaseActivityAction;
import com.weldero.server.activity.entity.ActivityActionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveActivityActionsTask extends TeamsTask<List<ActivityAction>> 
{
	private static final Log log = LogFactory.getLog( RetrieveActivityActionsTask.class );

	/**
	 * Chooses between listing every action, internal ones included, and listing only the
	 * non-internal ones; it is unboxed for each entity.
	 */
	Boolean _loadAllSteps; 
	@Override
	protected void validateRequestAndParameters(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
	}
	
	public RetrieveActivityActionsTask(Boolean loadAllSteps){
		this._loadAllSteps = loadAllSteps; 
	}	
	
	@Override
	protected TaskResult<List<ActivityAction>> executeTask(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
		log.trace( ">>executeTask()" );
		
		// A null or empty list from storage leaves activityActions empty rather than null.
		List<ActivityActionEntity> activityActionEntities = ActivityStorageManager.getInstance( ).getActivityActionEntities(request.getStorageContext());
		List<ActivityAction> activityActions = new ArrayList<>();
		
		if(activityActionEntities != null && activityActionEntities.size() > 0 ){
			
			for (ActivityActionEntity activityActionEntity : activityActionEntities) {
				
				if(_loadAllSteps == true){
					 
					ActivityAction activityAction = activityActionEntity.getActivityAction();
					
					try {
					     // The properties come from a new instance of the class rather than from
					     // storage, and they are set on the action object returned by the entity.
					     Class<?> actionClassname = Class.forName(activityAction.getImplementationClass());					     
					     BaseActivityAction baseActivityAction = (BaseActivityAction)actionClassname.newInstance();					   
					     activityAction.setActionProperties(baseActivityAction.getActionProperties());					     
				    }  catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
				    	 if(activityAction != null){
							log.info("Ignoring the activity action. Id - " + activityAction.getActionId() + " Label - " + activityAction.getLabel());
						}
						log.error(e);
				    }
					
					activityActions.add(activityAction);					
				}else{
					// Internal actions are only listed when all steps are requested
					if(!activityActionEntity.isInternal()){
						ActivityAction activityAction = activityActionEntity.getActivityAction();
						
						try {
				            Class<?> actionClassname = Class.forName(activityAction.getImplementationClass());
				            BaseActivityAction baseActivityAction = (BaseActivityAction)actionClassname.newInstance();								            
				            activityAction.setActionProperties(baseActivityAction.getActionProperties());
						}  catch (ClassCastException | ClassNotFoundException | InstantiationException | IllegalAccessException e) {
							if(activityAction != null){
								log.info("Ignoring the activity action. Id - " + activityAction.getActionId() + " Label - " + activityAction.getLabel());
							}
							log.error(e);
						}
						
						activityActions.add(activityAction);
					}				
				}
				
			}
			
		}

		log.debug("Retrieved activity actions");
		TaskResult<List<ActivityAction>> taskResult = new TaskResult<>();
		taskResult.setResultObject( activityActions );
		
		

		log.trace( "<<executeTask()" );
		
		return taskResult;
	}
}
