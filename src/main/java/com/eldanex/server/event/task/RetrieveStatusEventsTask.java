/*
 * Fetches a page of status events for one object id through the paged form of
 * retrieveStatusEventsByObjectId and returns the StatusEventResult unchanged in a TaskResult. Only
 * the object id is validated.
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

public class RetrieveStatusEventsTask extends TeamsTask<StatusEventResult>
{
    private static final Log log =
        LogFactory.getLog(RetrieveStatusEventsTask.class);

   private String _objectId;
   private int _startingPostion;
   private int _numberOfEvents;

    public RetrieveStatusEventsTask(String objectId, int startingPostion,
            int numberOfEvents)
    {
        this._objectId = objectId;
        this._startingPostion = startingPostion;
        this._numberOfEvents = numberOfEvents;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // The assertion receives "_objectId" as the parameter name, unlike the "objectId" used by
        // RetrieveStatusEventsByObjectIdTask for the same kind of value.
        super.assertParameterNotNull("_objectId", this._objectId);
    }

   protected TaskResult<StatusEventResult> executeTask( TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>RetrieveStatusEventsTask.executeTask()");

        // Unlike RetrieveStatusEventsByObjectIdTask, which converts a whole entity list into
        // Events, this paged call takes a start position and count and returns a StatusEventResult
        // as is.
        StatusEventResult resultObj =  EventStorageManager.getInstance().retrieveStatusEventsByObjectId(_objectId, _startingPostion,
                _numberOfEvents, request.getStorageContext());

        TaskResult<StatusEventResult> result = new TaskResult<StatusEventResult>();
        result.setResultObject(resultObj);

        log.trace("<<RetrieveStatusEventsTask.executeTask()");
        return result;
    }

}
