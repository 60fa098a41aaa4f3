/*
 * Fetches a page of status events tied to one user identifier, starting at a given position and
 * limited to a given count, and returns the StatusEventResult from EventStorageManager in a
 * TaskResult. Only the user id is validated.
 */
package com.eldanex.server.event.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.StatusEventResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.event.entity.EventStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveStatusEventsByUserTask extends TeamsTask<StatusEventResult>
{
     private static final Log log =
        LogFactory.getLog(RetrieveStatusEventsByUserTask.class);
 
    private UserIdentifier _userId;
    private int _startingPostion;
    private int _numberOfEvents;


    /**
     * Paging values are stored as given; no range check is made on the start position or count.
     */
    public RetrieveStatusEventsByUserTask(UserIdentifier userId, int startingPostion,
            int numberOfEvents)
    {
        this._userId = userId;
        this._startingPostion = startingPostion;
        this._numberOfEvents = numberOfEvents;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("userId", this._userId);
    }

    protected TaskResult<StatusEventResult> executeTask( TaskRequest request, SecuritySession session)
                throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // The storage result is set on the TaskResult unchanged, so a null from storage reaches
        // the caller as a null result object.
        StatusEventResult resultObj =  
            EventStorageManager.getInstance().retrieveStatusEventsByUser(_userId, _startingPostion, _numberOfEvents, request.getStorageContext());

        TaskResult<StatusEventResult> result = new TaskResult<StatusEventResult>();
        result.setResultObject(resultObj);

        log.trace("<<executeTask()");
        return result;
    }

}
