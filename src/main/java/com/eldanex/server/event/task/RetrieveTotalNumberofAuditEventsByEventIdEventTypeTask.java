/*
 * Counts the audit events stored for one asset and returns the count as an Integer task result. It
 * uses the same criteria type, and the same asset id and type checks, as the audit listing task.
 * The constructor keeps only the criteria; the session argument is dropped.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.AuditActivityRequestCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;

public class RetrieveTotalNumberofAuditEventsByEventIdEventTypeTask extends TeamsTask<Integer>{

	private AuditActivityRequestCriteria _auditCriteria;

	public RetrieveTotalNumberofAuditEventsByEventIdEventTypeTask(AuditActivityRequestCriteria auditCriteria,SecuritySession session)
	{
		_auditCriteria=auditCriteria;
	}
	
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("assetId",_auditCriteria.getAssetId());
		super.assertParameterNotNull("assetType",_auditCriteria.getAssetType());
		
		
	}

	@Override
	protected TaskResult<Integer> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		TaskResult<Integer> result= new TaskResult<Integer>();
		// The storage manager returns a primitive int, which is autoboxed into the Integer result,
		// so the result object is never null.
		int totalNumberResult = EventStorageManager.getInstance().retrieveTotalofAuditEventsByObj(_auditCriteria,request.getStorageContext());
		result.setResultObject(totalNumberResult);
		return result;
	}

}
