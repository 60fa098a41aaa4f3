/*
 * Looks up the stored job for an id and converts the status string that the job service reports
 * for its instance into a Status value. Names are compared without regard to case, and a reported
 * STOPPED is returned as INPROGRESS. The result object stays null when the job does not exist, has
 * no instance id, or the service reports a string that none of the branches handle.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.JobPluginService;
import com.weldero.job.Status;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveJobStatusTask extends TeamsTask<Status> {
    private static final Log log = LogFactory.getLog(RetrieveJobStatusTask.class);
    private Long jobId;

    /**
     * Constructor
     */
    public RetrieveJobStatusTask(Long jobId) {
        this.jobId = jobId;
    }

    @Override
    protected TaskResult<Status> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        // A missing job is not an error here; it just leaves the status null.
        JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(jobId, request.getStorageContext());
        Status status = null;

        if (jobEntity != null && jobEntity.getJobInstanceId() != null) {
            JobPluginService jobService = JobFactory.getInstance().getJobService();
            String jobStatus = null;

            if (jobEntity.getJobInstanceId() != null) {
                // The status is asked for by job instance id, not by the stored job id.
                jobStatus = jobService.retrieveJobStatus(jobEntity.getJobInstanceId());

                // Comparing to the enum constant's name ignoring case means "completed" and
                // "COMPLETED" both map to COMPLETED.
                if (Status.COMPLETED.name().equalsIgnoreCase(jobStatus)) {          
                    status = Status.COMPLETED;
                } else if (Status.INPROGRESS.name().equalsIgnoreCase(jobStatus)) {              
                    status = Status.INPROGRESS;
                } else if (Status.COMPLETED_WITH_ERRORS.name().equalsIgnoreCase(jobStatus)) {           
                    status = Status.COMPLETED_WITH_ERRORS;
                } else if (Status.FAILED.name().equalsIgnoreCase(jobStatus)) {              
                    status = Status.FAILED;
                } else if ("STOPPED".equalsIgnoreCase(jobStatus)) {             
                    status = Status.INPROGRESS;
                } 
            }

        }

        TaskResult<Status> taskResult = new TaskResult<Status>();
        taskResult.setResultObject(status);

        log.trace("<<executeTask()");

        return taskResult;

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("jobId", jobId);

    }

}
