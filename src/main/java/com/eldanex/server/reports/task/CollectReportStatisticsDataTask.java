/*
 * Runs report statistics collection as a task. The request's storage context is passed to the
 * statistics storage manager singleton, which does the collecting and storing itself. No input is
 * checked because the task takes no parameters. The trace lines only bracket that single call.
 */
package com.eldanex.server.reports.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reports.entity.ReportStatisticsDataStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This method will trigger the collect report statistics data.
 */
public class CollectReportStatisticsDataTask extends TeamsTask<Void> {
    private static final Log log = LogFactory.getLog(CollectReportStatisticsDataTask.class);

    /*
     * (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters (com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    }

    /*
     * (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task. TaskRequest, com.eldanex.security.SecuritySession) This will trigger to store the statistic
     * data in the repository.
     */
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask..RetrieveReportStatisticsDataTask");
        ReportStatisticsDataStorageManager.getInstance().collectStatisticsData(request.getStorageContext());
        log.trace("<<executeTask..RetrieveReportStatisticsDataTask");
        // The result is null rather than an empty TaskResult, so callers get no result object and
        // must not dereference it.
        return null;
    }
}
