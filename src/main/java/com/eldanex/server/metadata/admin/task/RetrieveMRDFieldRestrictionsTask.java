/*
 * Runs GetAllFieldRestrictionTask with the caller's request and session and copies the returned
 * list of field restrictions into an array, in list order. A null or empty list leaves the result
 * object unset rather than holding an empty array.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.task.GetAllFieldRestrictionTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves the field restrictions currently set in the system and returns them as an array
 */
public class RetrieveMRDFieldRestrictionsTask extends TeamsTask<FieldRestriction[]> {
	private static final Log log = LogFactory.getLog( RetrieveMRDFieldRestrictionsTask.class );

	@Override
	protected TaskResult<FieldRestriction[]> executeTask(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
		log.trace( ">>executeTask()" );
		TaskResult<FieldRestriction[]> result = new TaskResult<FieldRestriction[]>();

		GetAllFieldRestrictionTask task = new GetAllFieldRestrictionTask();
		// The nested task receives the same request and session as this task.
		List<FieldRestriction> fieldRestrictionList = task.execute(aRequest, aSession).getResultObject();

		// Null and empty lists are handled alike, so callers never get a zero-length array.
		if (!(fieldRestrictionList == null || fieldRestrictionList.size() <= 0)) {
			 // Sized to the list, so three restrictions fill indices 0 to 2 in iteration order.
			 FieldRestriction []fieldRestrictionArray = new FieldRestriction[fieldRestrictionList.size()];
			 int i = 0;
			for (FieldRestriction aFieldRestriction : fieldRestrictionList) {
				fieldRestrictionArray[i++] = aFieldRestriction;
			}
			result.setResultObject(fieldRestrictionArray);
		 }

		log.trace( "<<executeTask()" );
		return result;
	}

	/**
	 * No parameters to check, so any request passes validation.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
