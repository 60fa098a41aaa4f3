/*
 * Builds a Job for one stored job id, visible only to the user who owns it or to a system
 * administrator. It copies the stored fields, then adds start and end time, status, context and
 * steps from the job service's instance record. Then, as the JobCriteria flags ask, it fills
 * details through JobUtils and a capped list of asset ids from storage. An anonymous session, a
 * missing job, a job with no owner or a job owned by someone else all return a TaskResult with no
 * result object rather than an error.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.Job;
import com.weldero.job.JobCriteria;
import com.weldero.job.JobInstance;
import com.weldero.job.JobPluginService;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;
import com.weldero.server.job.util.JobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves job for a given id
 * 
 */
public class RetrieveJobTask extends TeamsTask<Job> {
    private static final Log log = LogFactory.getLog(RetrieveJobsTask.class);
    private Long jobId;
    /**
     * Dereferenced without a null check once access is granted, so callers must pass a criteria
     * object.
     */
    private JobCriteria jobCriteria;

    /**
     * Constructor
     */
    public RetrieveJobTask(Long jobId, JobCriteria jobCriteria) {
        this.jobId = jobId;
        this.jobCriteria = jobCriteria;

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("jobId", jobId);
    }

    /**
     * Execute the task
     */
    @Override
    protected TaskResult<Job> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        TaskResult<Job> taskResult = new TaskResult<Job>();

        if (session.getUserId() == null) {
            return taskResult;
        }

        log.debug("Retrieving job for a given id. Job Id: " + jobId);

        JobEntity jobEntity = JobStorageManager.getInstance().getJobEntity(jobId, request.getStorageContext());
        Job job = new Job();

        List<Job> jobList = new ArrayList<Job>();

        // Ownership compares the stored user id string with the session user id string, ignoring
        // case; administrators pass regardless of owner.
        if (jobEntity != null && jobEntity.getUserId() != null
                && (jobEntity.getUserId().equalsIgnoreCase(session.getUserId().asString()) || session.isSystemAdministrator())) {
            job.setJobId(jobEntity.getJobId());
            job.setJobName(jobEntity.getJobName());
            job.setCreateTime(jobEntity.getCreateTime());
            job.setJobType(jobEntity.getJobType());

            Long jobInstanceId = jobEntity.getJobInstanceId();

            if (jobInstanceId != null) {
                JobPluginService jobService = JobFactory.getInstance().getJobService();
                // The criteria flags decide whether the service loads the job context and steps,
                // which otherwise stay unset.
                JobInstance jobInstance = jobService.retrieveJobInstance(jobInstanceId, jobCriteria.isLoadJobContext(),
                        jobCriteria.isLoadSteps());

                if (jobInstance != null) {
                    job.setStartTime(jobInstance.getStartTime());
                    job.setEndTime(jobInstance.getEndTime());
                    job.setStatus(jobInstance.getStatus());
                    job.setJobContext(jobInstance.getJobContext());

                    job.setSteps(jobInstance.getSteps());
                }
            }

            // JobUtils.loadJobDetails takes a list, so the single job is wrapped in one.
            jobList.add(job);

            if (jobCriteria.isLoadJobDetails()) {
                JobUtils.loadJobDetails(jobList, request, session);
            }

            if (jobCriteria.isLoadAssetDetails()) {
                Integer assetIdsLimit = jobCriteria.getAssetIdsLimit();

                // A limit of 0 falls back to the ASSET_IDS_TO_LOAD_INTO_JOB system setting,
                // defaulting to 5.
                if (assetIdsLimit == 0) {
                    assetIdsLimit = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG",
                            "ASSET_IDS_TO_LOAD_INTO_JOB", 5);
                }

                List<Long> jobIds = new ArrayList<Long>();
                jobIds.add(jobId);

                // Each row holds the job id, an asset id and an asset count; only one job is
                // requested, so column 0 is not read here.
                List<Object[]> jobAssets = JobStorageManager.getInstance().getJobAssets(jobIds, assetIdsLimit,
                        request.getStorageContext());

                if (jobAssets != null) {
                    for (Object[] data : jobAssets) {
                        String assetId = (String) data[1];
                        Long assetCount = (Long) data[2];

                        job.getAssetIds().add(new AssetIdentifier(assetId));
                        // The count is set again for every row, so the last row's value remains.
                        job.setAssetCount(assetCount);
                    }
                }
            }

            taskResult.setResultObject(job);

            log.trace("<<executeTask()");

            return taskResult;
        } else {
            return taskResult;
        }
    }

}
