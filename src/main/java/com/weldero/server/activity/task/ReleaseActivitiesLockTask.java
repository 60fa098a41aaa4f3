/*
 * Releases activity locks that match a criteria object. Validation requires the criteria and its
 * unlock criteria value. executeTask hands the criteria and the caller's session to
 * ActivityStorageManager, which selects and releases the matching locks, and returns a result with
 * no object.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityUnlockCriteria;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReleaseActivitiesLockTask extends TeamsTask<Void>
{
	private static final Log log = LogFactory.getLog( ReleaseActivitiesLockTask.class );
	
	/**
	 * The default instance is replaced by the constructor argument, so a null argument leaves the
	 * field null and fails validation.
	 */
	private ActivityUnlockCriteria activityUnlockCriteria = new ActivityUnlockCriteria();
	
	public ReleaseActivitiesLockTask(ActivityUnlockCriteria activityUnlockCriteria) 
	{
		this.activityUnlockCriteria = activityUnlockCriteria;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		super.assertParameterNotNull("activityUnlockCriteria", activityUnlockCriteria);
		super.assertParameterNotNull("activityunlockCriteria", activityUnlockCriteria.getunlock_criteria());
	}
	
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,	SecuritySession session)
			throws BaseTeamsException 
	{
    	log.trace( ">>executeTask().. ReleaseActivitiesLockTask" );    	
    	    	    	
    	// The caller's session goes along with the criteria; this task filters nothing itself.
    	ActivityStorageManager.getInstance( ).releaseActivitiesLockByCriteria(activityUnlockCriteria, session, request.getStorageContext());
    	    	
    	log.trace( "<<executeTask().. ReleaseActivitiesLockTask" );
    	 
		return new TaskResult<Void>();
	}


}
