package com.eldanex.server.event;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.LoginServerUserTask;

/**
 * Provides context to event listeners on an as-needed basis for the
 * processing of an event.
 *
 */
public class EventContext {

	/**
	 * Created lazily on first request and reused for the rest of this context's life, so one login
	 * serves every listener handling the same event.
	 */
	private SecuritySession _internalSecuritySession;
	private TaskRequest _taskRequest = new TaskRequest();
	private EventConfiguration _eventConfiguration;
	
	public SecuritySession getInternalSecuritySession() throws BaseTeamsException 
	{
		if(_internalSecuritySession == null)
		{
			// Logs in as the server user through the task with this context's task request and no
			// caller session; a failure propagates and leaves the field null, so the next call
			// retries.
			_internalSecuritySession = 
				(SecuritySession)(new LoginServerUserTask().execute(_taskRequest, null).getResultObject());
		
		}
		return _internalSecuritySession;
	}
	
	public TaskRequest getTaskRequest()
	{
		return _taskRequest;
	}

	/**
	 * Returns the EventConfiguration associated with
	 * this event.
	 * @return EventConfiguration associated with this event.
	 */
	public EventConfiguration getEventConfiguration() {
		return _eventConfiguration;
	}

	/**
	 * Set the EventConfiguration associated with
	 * this event.
	 * @param configuration EventConfiguration to be associated with
	 * this event.
	 */
	public void setEventConfiguration(EventConfiguration configuration) {
		this._eventConfiguration = configuration;
	}
}
