/*
 * Asks the storage manager for the number of locked activities that match a criteria object. It
 * passes the caller's security session and the request's storage context along, and returns that
 * number as the task result.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.LockedActivitiesCriteria;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task is responsible for Retrieve the  Number of Locked Activities
 * by login user and Activity type
 */
public class RetrieveLockedActivitiesCountByCriteriaTask extends TeamsTask<Integer> {

	private static final Log log = LogFactory.getLog(RetrieveLockedActivitiesCountByCriteriaTask.class);
	private LockedActivitiesCriteria lockedActivitiesCriteria;
	
	public RetrieveLockedActivitiesCountByCriteriaTask(LockedActivitiesCriteria lockedActivitiesCriteria) {
		this.lockedActivitiesCriteria = lockedActivitiesCriteria;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)throws BaseTeamsException {
		// A null criteria is rejected here, and the count query receives the criteria unchanged.
		super.assertParameterNotNull("lockedActivitiesCriteria", lockedActivitiesCriteria);
	}

	@Override
	protected TaskResult<Integer> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>RetrieveLockedActivitiesCountByCriteriaTask : executeTask()");

		// The security session goes to the storage call together with the criteria, and whatever
		// Integer comes back, null included, becomes the result object unchanged.
		Integer count = ActivityStorageManager.getInstance().retrieveLockedActivitiesCountByCriteria(lockedActivitiesCriteria,session, request.getStorageContext());
		log.debug("Total number of locked activities  are "+ count);

		TaskResult<Integer> result = new TaskResult<Integer>();
		result.setResultObject(count);
		log.trace("<<RetrieveLockedActivitiesCountByCriteriaTask : executeTask()");
		return result;
	}


}
