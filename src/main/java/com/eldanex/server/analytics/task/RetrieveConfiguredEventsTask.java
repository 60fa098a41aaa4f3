/*
 * Returns the stored analytics events: the full list from retrieveAll, or, when the task is built
 * with includeLegacyEvents set to false, the list from the storage manager's filtered query.
 */
package com.eldanex.server.analytics.task;

import com.eldanex.analytics.AnalyticsEvent;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.analytics.entity.AnalyticsEventStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveConfiguredEventsTask extends TeamsTask<List<AnalyticsEvent>> {

	private static final Log log = LogFactory.getLog(RetrieveConfiguredEventsTask.class);
	/**
	 * Defaults to true, so the no-argument constructor returns every stored event through
	 * retrieveAll.
	 */
	private boolean _includeLegacyEvents = true;
	
	public RetrieveConfiguredEventsTask() {
	}
	
	public RetrieveConfiguredEventsTask(boolean includeLegacyEvents){
		this._includeLegacyEvents = includeLegacyEvents;
	}
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

	@Override
	protected TaskResult<List<AnalyticsEvent>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		List<AnalyticsEvent> eventList = null;
		TaskResult<List<AnalyticsEvent>> result = new TaskResult<List<AnalyticsEvent>>();
		log.trace(">>>ExecuteTask. RetrieveConfiguredEventsTask");
		if (_includeLegacyEvents){
			eventList = AnalyticsEventStorageManager.getInstance().retrieveAll(request.getStorageContext());
		} else { 
			// This branch runs only when the flag is false, so retrieveAllFiltered always receives
			// false here.
			eventList = AnalyticsEventStorageManager.getInstance().retrieveAllFiltered(_includeLegacyEvents, request.getStorageContext());
		}
		// The list is passed on as the storage manager returned it, without copying or further
		// filtering.
		result.setResultObject(eventList);
		log.trace("<<<ExecuteTask. RetrieveConfiguredEventsTask");
		return result;
	}

}
