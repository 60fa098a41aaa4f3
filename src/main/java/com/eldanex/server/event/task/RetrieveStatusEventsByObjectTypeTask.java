/*
 * Fetches a page of status events for an object type, starting at a given position and limited to
 * a given count, and wraps the StatusEventResult from EventStorageManager in a TaskResult. Only
 * the object type is validated.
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

public class RetrieveStatusEventsByObjectTypeTask extends TeamsTask<StatusEventResult>
{
     /**
      * The logger is created for RetrieveStatusEventsTask, so messages from this task appear under
      * that class's log category, and its trace text also names that class.
      */
     private static final Log log = LogFactory.getLog(RetrieveStatusEventsTask.class);
 
    private String _objectType;
    /**
     * Position and count are passed to storage without a range check, so zero or negative values
     * reach EventStorageManager as given.
     */
    private int _startingPostion;
    private int _numberOfEvents;

    public RetrieveStatusEventsByObjectTypeTask(String objectType, int startingPostion,
            int numberOfEvents)
    {
        this._objectType = objectType;
        this._startingPostion = startingPostion;
        this._numberOfEvents = numberOfEvents;
    }

    /**
     * Only objectType is checked; the paging values are primitive ints and cannot be null.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("objectType", this._objectType);
    }

    protected TaskResult<StatusEventResult> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>RetrieveStatusEventsTask.executeTask()");

        // The result may be null and is returned unchanged.
        StatusEventResult resultObj =
                 EventStorageManager.getInstance().retrieveStatusEventsByObjectType(_objectType, _startingPostion,
                        _numberOfEvents, request.getStorageContext());

        // The result is always a fresh TaskResult, even when the storage call yields null.
        TaskResult<StatusEventResult> result = new TaskResult<StatusEventResult>();
        result.setResultObject(resultObj);

        log.trace("<<RetrieveStatusEventsTask.executeTask()");
        return result;
    }
}
