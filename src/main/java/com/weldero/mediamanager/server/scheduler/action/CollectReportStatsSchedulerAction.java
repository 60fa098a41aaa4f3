/*
 * Runs the report statistics collection task once each time the scheduler fires. It uses a fresh
 * task request whose storage context is closed afterwards, even when the task throws.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.reports.task.CollectReportStatisticsDataTask;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Schedule action which collects report statistics data.
 */

public class CollectReportStatsSchedulerAction extends BaseSchedulerAction {

    /**
     * Commons logger.
     */
    private static final Log log = LogFactory.getLog(CollectReportStatsSchedulerAction.class);

    /**
     * Executes the scheduler.
     */
    protected void execute(Map<String, Object> scheduleData, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">> CollectReportsStatsSchedulerAction");
        // The request is created before the try block, so the finally block below always has a
        // non-null request to close.
        TaskRequest request = new TaskRequest();
        try{
        log.info("Executing the ReportStats Scheduler");
            CollectReportStatisticsDataTask task = new CollectReportStatisticsDataTask();
            // The task runs on this request's storage context under the scheduler's session. Any
            // exception it throws propagates to the caller after the finally block runs.
            task.execute(request, session);
            log.info("ReportStats Scheduler collected stats data successfully");
        }finally{
            if(request != null){
                // This close is not guarded by a try. If it throws, Java discards any exception
                // the task threw and propagates this one instead.
                request.getStorageContext().close();
            }
        }
        log.trace("<< CollectReportsStatsSchedulerAction");
    }
}
