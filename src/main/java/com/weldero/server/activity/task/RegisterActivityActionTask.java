/*
 * Registers a new activity action. Validation requires the action and its id, implementation class
 * and type. executeTask rejects an id that is already stored, then checks that the named class
 * loads, extends BaseActivityAction and can be instantiated. Only then does it store a new entity
 * wrapping the action, so nothing is stored when any check fails.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityAction;
import com.weldero.server.activity.BaseActivityAction;
import com.weldero.server.activity.entity.ActivityActionEntity;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RegisterActivityActionTask extends TeamsTask<Void> 
{
	private static final Log log = LogFactory.getLog( RegisterActivityActionTask.class );


	private ActivityAction activityAction;
	
	
	public RegisterActivityActionTask(ActivityAction activityAction) {
		this.activityAction = activityAction;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
		
		super.assertParameterNotNull( "activityAction", activityAction );
		super.assertParameterNotNull( "activityAction.actionId", activityAction.getActionId() );
		super.assertParameterNotNull( "activityAction.implementationClass", activityAction.getImplementationClass() );
		super.assertParameterNotNull( "activityAction.actionType", activityAction.getActionType() );
	}


	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,	SecuritySession session) throws BaseTeamsException {
		log.trace( ">>executeTask()" );
		log.debug("Registering a job action");
		
		// The duplicate-id check runs before any class loading, so a duplicate fails with
		// DUPLICATE_ACTIVITY_ACTION_ID even when the class is also invalid.
		ActivityActionEntity activityActionEntity = ActivityStorageManager.getInstance( ).retrieveActivityAction( activityAction.getActionId(), request.getStorageContext());
		if(activityActionEntity != null){
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.DUPLICATE_ACTIVITY_ACTION_ID,  "Duplicate job action id");
		}
		
		Object obj = null;
		try{
            // Passing false loads the class without initializing it, so the subtype check runs
            // before its static initializers; newInstance initializes the class afterwards.
            Class<?> actionClass = Class.forName(activityAction.getImplementationClass(), false, RegisterActivityActionTask.class.getClassLoader());
            if( !BaseActivityAction.class.isAssignableFrom(actionClass) ){
            	throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_ACTION_CLASS_IS_INVALID, "The implementation class is invalid.");
            }
            obj = actionClass.newInstance();
        }
        catch (BaseTeamsException e){
        	// The invalid-class error is rethrown unchanged so the general catch below does not
        	// relabel it as an instantiation failure.
        	throw e;
        }
        catch (Exception e){
        	// A missing class, a class without an accessible no-argument constructor, or an
        	// exception from the constructor all become
        	// ACTIVITY_ACTION_CLASS_INSTANTIATION_FAILED.
        	throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_ACTION_CLASS_INSTANTIATION_FAILED, "Activity action class does not exists.", e);
        }
		
		if( obj != null && !(obj instanceof BaseActivityAction) ){
			throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_ACTION_CLASS_IS_INVALID, "The implementation class is invalid.");
		}
		
	
		
		// The instance created above only proves the class can be built; the stored entity holds
		// the action description under its id.
		activityActionEntity = new ActivityActionEntity();
		activityActionEntity.setActionId(activityAction.getActionId());
		activityActionEntity.setActivityAction(activityAction);		
		ActivityStorageManager.getInstance( ).registerActivityAction(activityActionEntity, request.getStorageContext());
		
		
		
		log.trace( "<<executeTask()" );
		return new TaskResult<Void>();
	}
}
