/*
 * Loads the audit trail for one asset and converts each stored row into an AuditAssetActivity. The
 * criteria given to the constructor must name an asset id and type; the session argument is not
 * kept. executeTask asks EventStorageManager for the rows matching the criteria. From each row it
 * copies the user name and the workflow event's XML content, time, description and event id into
 * one activity, keeping the storage order.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.AuditActivityRequestCriteria;
import com.eldanex.event.AuditAssetActivity;
import com.eldanex.event.StatusEventResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;
import com.eldanex.server.event.entity.WorkflowEventEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RetrieveAuditEventsByObjectTask extends
		TeamsTask<List<AuditAssetActivity>> {
	
	private AuditActivityRequestCriteria _auditCriteria;

	public RetrieveAuditEventsByObjectTask(AuditActivityRequestCriteria auditCriteria,SecuritySession session)
	{
		_auditCriteria=auditCriteria;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Both fields must be non-null. The criteria object itself is dereferenced here, so it
		// must not be null either.
		super.assertParameterNotNull("assetId",_auditCriteria.getAssetId());
		super.assertParameterNotNull("assetType",_auditCriteria.getAssetType());
		
	}

	@Override
	protected TaskResult<List<AuditAssetActivity>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		TaskResult<List<AuditAssetActivity>> result= new TaskResult<List<AuditAssetActivity>>();
		List resultList=EventStorageManager.getInstance().retrieveAuditEventsByObj(_auditCriteria,request.getStorageContext());
		// each row holds the event entity and the user name
		Iterator itr = resultList.iterator();
		// An empty storage result gives an empty list, never null.
		List<AuditAssetActivity> activityList = new ArrayList<AuditAssetActivity>();
		while(itr.hasNext()){
			Object[] tempList = (Object[])itr.next();
			AuditAssetActivity aActivity = new AuditAssetActivity();
			WorkflowEventEntity tempWorkflowEvent = new WorkflowEventEntity();
			tempWorkflowEvent = (WorkflowEventEntity)tempList[0];
			// A missing user name stays null; any other value is cast to String.
			aActivity.setUsername(tempList[1] == null ? null : (String)tempList[1]);
			aActivity.setApp_msgXML(tempWorkflowEvent.getWorkflowEvent().getXmlContent());
			aActivity.setDate_time(tempWorkflowEvent.getWorkflowEvent().getTime());
			aActivity.setEventContextDesc(tempWorkflowEvent.getWorkflowEvent().getDescription());
			aActivity.setEventId(tempWorkflowEvent.getWorkflowEvent().getEventId());
			activityList.add(aActivity);
		}
		result.setResultObject(activityList);
		return result;
	}

}
