/*
 * Loads an existing job record by the given job's id and overwrites its name, type, class and
 * owner from the job and the calling session. It optionally sets an instance id, then saves the
 * record. When the saved record has an instance id and the job carries a context, that context is
 * saved through the job service. The same job object is returned with its id set from the save.
 */
package com.weldero.server.job.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.Job;
import com.weldero.job.JobPluginService;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;

public class UpdateJobTask extends TeamsTask<Job> {

    /**
     * The job is both the input and the result; its id is overwritten after the save.
     */
    private Job job;
    private Long jobInstanceId;

    public UpdateJobTask(Job job) {
        this.job = job;
    }

    /**
     * A non-null instance id replaces the record's; with the one-argument constructor the stored
     * instance id is kept.
     */
    public UpdateJobTask(Job job, Long jobInstanceId) {
        this.job = job;
        this.jobInstanceId = jobInstanceId;
    }

    /**
     * No checks are made here; a null or unknown job id is rejected in executeTask instead.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

    @Override
    protected TaskResult<Job> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        JobEntity jobEntity = null;

        // A null job id skips the lookup and falls through to the non-existent job error.
        if (job.getJobId() != null) {
            jobEntity= JobStorageManager.getInstance().getJobEntity(job.getJobId(), request.getStorageContext());
        }

        if (jobEntity ==  null) {
            throw new BaseTeamsException(ErrorCode.JOBS.ERROR_NON_EXISTENT_JOB, "No job exists. Job Id: " + job.getJobId());
        }
        jobEntity.setJobName(job.getJobName());
        jobEntity.setJobType(job.getJobType());
        // The owner becomes the calling session's user, or null when the session has no user id.
        jobEntity.setUserId((session.getUserId() != null)? session.getUserId().asString() : null);
        jobEntity.setJobClass(job.getJobClass());
        if (this.jobInstanceId != null) {
            jobEntity.setJobInstanceId(jobInstanceId);
        }

        Long jobId = JobStorageManager.getInstance().createOrUpdateJob(jobEntity, request.getStorageContext());

        job.setJobId(jobId);

        // Uses the record's instance id, which may be the stored one rather than one passed in.
        if (jobEntity.getJobInstanceId() != null) {
            if (job.getJobContext() != null) {
                JobPluginService jobService = JobFactory.getInstance().getJobService();
                jobService.saveJobContext(jobEntity.getJobInstanceId(), job.getJobContext());
            }
        }

        TaskResult<Job> taskResult = new TaskResult<Job>();
        taskResult.setResultObject(job);
        return taskResult;
    }
}
