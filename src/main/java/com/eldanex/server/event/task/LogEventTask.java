/*
 * Writes one Event to the database through EventStorageManager, using the storage context carried
 * by the task request.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LogEventTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(LogEventTask.class);

    private Event _event;

    public LogEventTask(Event event)
    {
        this._event = event;
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
       log.trace(">>executeTask()");

       EventStorageManager.getInstance().logEventToDatabase(this._event, request.getStorageContext());

       log.trace("<<executeTask()");

       // An empty TaskResult is returned because writing the event produces no result object.
       return new TaskResult();
    }

    /**
     * Only the event is asserted non-null, and it is passed to the assertion under the name
     * "event".
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        super.assertParameterNotNull("event", this._event);
    }
}
