/*
 * Reopens several review jobs by running one ReopenReviewJobTask per id, in list order, with the
 * caller's request and session. The result object of each run is collected into a list whose
 * positions match the input ids. Validation only requires the id list to be non-empty; each
 * single-job task does its own checks.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ReopenReviewJobListTask extends TeamsTask<List<ReviewJobStateChangeResult>>
{
    private static final Log log = LogFactory.getLog(ReopenReviewJobListTask.class);

    private List<TeamsIdentifier> _reviewJobIdList;

    public ReopenReviewJobListTask(List<TeamsIdentifier> reviewJobIdList)
    {
        _reviewJobIdList = reviewJobIdList;
    }

    @Override
    protected TaskResult<List<ReviewJobStateChangeResult>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>executeTask");

        List<ReviewJobStateChangeResult> resultList = new ArrayList();

        for (TeamsIdentifier reviewJobId : _reviewJobIdList)
        {
            // Nothing here catches exceptions, so one failing reopen ends the loop and no result
            // list is returned for the ids already handled.
            TaskResult<ReviewJobStateChangeResult> reopenResult = new ReopenReviewJobTask(reviewJobId).execute(request, session);
            ReviewJobStateChangeResult result = reopenResult.getResultObject();
            // The result object is added as returned, one per id, so index i in the result list
            // belongs to index i in _reviewJobIdList.
            resultList.add(result);
        }

        TaskResult<List<ReviewJobStateChangeResult>> taskResult = new TaskResult();
        taskResult.setResultObject(resultList);

        log.trace("<<<executeTask");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertListNotEmpty("reviewJobIdList", _reviewJobIdList);
    }
}
