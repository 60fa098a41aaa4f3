package com.eldanex.server.event;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.EventConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.LoginServerUserTask;

/**
 * Context object passed to event listeners.  Provides access to an internal security session
 * and the EventConfiguration associated with the event.
 */
public class EventContext 
{
  private SecuritySession _internalSecuritySession;
  /**
   * The same request is passed to every task run through this context, so any storage context a
   * task opens stays on it until the owner closes it.
   */
  private TaskRequest _taskRequest = new TaskRequest();
  private EventConfiguration _eventConfiguration;
  
  /**
   * Returns an internal SecuritySession, logging in the server event user
   * on first use.
   * 
   * @return The SecuritySession.
   * @throws BaseTeamsException If unable to retrieve the security session
   */
  public SecuritySession getInternalSecuritySession() throws BaseTeamsException {
    if(_internalSecuritySession == null) {
      // The login runs once per context and its result is reused; the session is never refreshed
      // or released here, so a context should not outlive a single event.
      _internalSecuritySession = (new LoginServerUserTask("events.cache")).execute(_taskRequest, null).getResultObject();
    }
    
    return _internalSecuritySession;
  }
  
  /**
   * The TaskRequest being used for the current event operation.
   * @return The task request
   */
  public TaskRequest getTaskRequest() {
    return _taskRequest;
  }

  public EventConfiguration getEventConfiguration() {
    return _eventConfiguration;
  }

  public void setEventConfiguration(EventConfiguration configuration) {
    _eventConfiguration = configuration;
  }
}
