/*
 * Fetches one page of workflow events for an event id from EventStorageManager and wraps the
 * returned StatusEventResult in a task result. The constructor fixes the event id, the start
 * position and the page size. Validation rejects a null id, a negative start and a size below one.
 * Trace logging marks entry to and exit from executeTask.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.StatusEventResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveWorkflowEventsTask extends TeamsTask<StatusEventResult>
{
	private static final Log log = LogFactory.getLog(RetrieveWorkflowEventsTask.class);

	private String _eventId;
	private int _startingPosition;
	private int _numberOfEvents;
	
	public RetrieveWorkflowEventsTask(String eventId, int startingPostion, int numberOfEvents)
	{
		_eventId = eventId;
		_startingPosition = startingPostion;
		_numberOfEvents = numberOfEvents;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		super.assertParameterNotNull("_eventId", _eventId);
		// Example: start 0 with size 20 passes. Start -1 fails here, and size 0 fails on the next
		// check.
		super.assertParameter("startingPosition", (_startingPosition >=0) , "ERROR: negative start index.");
		super.assertParameter("numberOfEvents", (_numberOfEvents>0) , "ERROR: invalid event list size");
	}

	@Override
	protected TaskResult<StatusEventResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>RetrieveWorkflowEventsTask.executeTask()");
		
		// Start and size go to the storage manager unchanged; the page is not adjusted or checked
		// against any total here.
		StatusEventResult resultObj = EventStorageManager.getInstance().retrieveWorkflowEventsByEventId(_eventId, _startingPosition, _numberOfEvents, request.getStorageContext());
		TaskResult<StatusEventResult>  result = new TaskResult<com.eldanex.event.StatusEventResult>();
		result.setResultObject(resultObj);
		
		log.trace("<<RetrieveWorkflowEventsTask.executeTask()");
		
		return result;
		
	}
}
