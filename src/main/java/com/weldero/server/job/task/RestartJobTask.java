/*
 * Restarts one job through the job plug-in service once the job reports a stopped state. The given
 * id can first be mapped to a job instance id through the stored job entity. A job that is
 * completed, completed with errors or failed yields true with no restart. Otherwise the status is
 * polled up to five times, with a configured sleep between checks, and only a job that reaches a
 * stopped state gets its context saved and is restarted. The result is false when the job never
 * reaches that state.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobContext;
import com.weldero.job.JobPluginService;
import com.weldero.job.Status;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @description Task to load a job and restart
 * 
 */
public class RestartJobTask extends TeamsTask<Boolean> {

    private static final Log log = LogFactory
            .getLog(RestartJobTask.class);

    private Long jobId;

    /**
     * When this is true, jobId is a job entity id that is translated to a job instance id before
     * any job service call. When it is false, jobId is used directly as the instance id.
     */
    private boolean isOTMMJobId;

    /**
     * This context takes precedence over data when both are set; whichever one is used is saved to
     * the job before the restart.
     */
    private JobContext jobContext;

    private Map<String, Object> data;

    /**
     * Class constructor
     * 
     * @param jobId
     */
    public RestartJobTask(Long jobId, final JobContext jobContext,
            final Map<String, Object> data, final boolean isOTMMJobId) {
        this.jobId = jobId;
        this.isOTMMJobId = isOTMMJobId;
        this.jobContext = jobContext;
        this.data = data;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com
     * .eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // Only jobId is checked here; the context and data may be null.
        super.assertParameterNotNull("jobId", jobId);
    }

    /*
     * (non-Javadoc)
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request,
 SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");
        Long jobInstanceId = jobId;

        if (isOTMMJobId) {
            JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(
                    jobId, request.getStorageContext());
            // The instance id from the stored entity replaces jobId in every job service call
            // below.
            jobInstanceId = jobEntity.getJobInstanceId();
        }

        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        JobPluginService jobService = JobFactory.getInstance().getJobService();
        String jobStatus = jobService.retrieveJobStatus(jobInstanceId);

        // Status names are compared ignoring case. A finished job counts as success and is not
        // restarted.
        if (Status.COMPLETED.name().equalsIgnoreCase(jobStatus) || Status.FAILED.name().equalsIgnoreCase(jobStatus)
                || Status.COMPLETED_WITH_ERRORS.name().equalsIgnoreCase(jobStatus)) {
            taskResult.setResultObject(true);
        } else {
            // The flag becomes true once the status reads STOPPED. A job that is already stopped
            // skips the polling loop entirely.
            boolean isJobInProgress = "STOPPED".equalsIgnoreCase(jobStatus);
            // There are at most five checks, and a sleep follows each check that is not stopped.
            // With the default 1000 ms interval, a job that never stops costs about five seconds
            // before false is returned.
            for (int i = 0; i < 5 
                    && !isJobInProgress; i++) {
                log.info("Checking the status of job[" + jobId
                        + "] in iteration " + i);
                jobStatus = jobService.retrieveJobStatus(jobInstanceId);

                if ("STOPPED".equalsIgnoreCase(jobStatus)) {
                    isJobInProgress = true;
                } else {
                    int interval = SystemSettingTaskHelper.getIntSystemSetting(
                            "JOB",
                            "CONFIG",
                            "JOB_STATUS_CHECK_INTERVAL", 1000);
                    
                    try {
                        // An interrupt only logs the stack trace, and the loop goes on to its next
                        // check.
                        Thread.sleep(interval);
                    } catch (InterruptedException e) {

                        StringWriter sw = new StringWriter();
                        PrintWriter pw = new PrintWriter(sw);
                        e.printStackTrace(pw);
                        log.error(sw.toString());
                    }
                }
            }

            if (isJobInProgress) {
                if (jobContext != null) {
                    // The context is saved before restartJob so the restarted job runs with the
                    // saved data.
                    jobService.saveJobContext(jobInstanceId, jobContext);
                } else if (data != null) {
                    jobService.saveJobContext(jobInstanceId, data);
                }

                jobService.restartJob(jobInstanceId);
                taskResult.setResultObject(true);
            } else {
                taskResult.setResultObject(false);
            }
        }

        log.trace("<<executeTask()");
        return taskResult;
    }
}
