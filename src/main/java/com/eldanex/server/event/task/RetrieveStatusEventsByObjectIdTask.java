/*
 * Loads the status events stored for one object id and converts each StatusEventEntity into the
 * Event it wraps, returning the converted list in a TaskResult. The object id is asserted non-null
 * before use.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;
import com.eldanex.server.event.entity.StatusEventEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveStatusEventsByObjectIdTask extends TeamsTask<List<Event>>
{
    private static final Log log =
        LogFactory.getLog(RetrieveStatusEventsByObjectIdTask.class);

   private String _objectId;

    public RetrieveStatusEventsByObjectIdTask(String objectId)
    {
        this._objectId = objectId;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        super.assertParameterNotNull("objectId", this._objectId);
    }

    protected TaskResult<List<Event>> executeTask( TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        List<StatusEventEntity> entityList =  EventStorageManager.getInstance().retrieveStatusEventsByObjectId(_objectId, request.getStorageContext());
        // eventList stays null when storage returns null, so the result object is then null rather
        // than an empty list; callers must check for null.
        List<Event> eventList = null;
        if (entityList != null)
        {
            // The list is presized to the entity count and keeps the storage order, one Event per
            // entity.
            eventList = new ArrayList<Event>(entityList.size());
            for (StatusEventEntity ent  : entityList)
            {
                // Each entity contributes whatever getStatusEvent returns, so a null status event
                // would be added to the list as null.
                eventList.add(ent.getStatusEvent());
            }
        }
        
        TaskResult<List<Event>> result = new TaskResult<List<Event>>();
        result.setResultObject(eventList);
        log.trace("<<executeTask()");
        return result;
    }

}
