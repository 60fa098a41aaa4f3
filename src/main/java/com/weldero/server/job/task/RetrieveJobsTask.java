/*
 * Returns a page of the logged-in user's jobs, together with the job service's collection summary.
 * executeTask first settles the JobListCriteria: a default when none is given, page checks, and
 * default page size and past-days offset from system settings. It then asks the job service for
 * job instances by login name and joins them to stored JobEntity rows by job instance id, building
 * one Job per instance. Optionally it adds details through JobUtils and capped asset id lists from
 * storage, grouped by job id. The criteria object is changed in place, so a caller holding it sees
 * the defaults written into it.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ServerConfigurationConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.Job;
import com.weldero.job.JobCollection;
import com.weldero.job.JobInstance;
import com.weldero.job.JobInstanceCollection;
import com.weldero.job.JobListCriteria;
import com.weldero.server.job.entity.JobEntity;
import com.weldero.server.job.entity.JobStorageManager;
import com.weldero.server.job.factory.JobFactory;
import com.weldero.server.job.util.JobUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveJobsTask extends TeamsTask<JobCollection> {
    private static final Log log = LogFactory.getLog(RetrieveJobsTask.class);

    /**
     * Replaced with a default instance when null and updated with effective paging and offset
     * values during execution.
     */
    private JobListCriteria jobListCriteria;

    /**
     * Constructor
     */
    public RetrieveJobsTask(JobListCriteria jobListCriteria) {
        this.jobListCriteria = jobListCriteria;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    }

    /**
     * Execute the task
     */
    @Override
    protected TaskResult<JobCollection> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");

        JobCollection jobCollection = new JobCollection();

        List<Job> jobs = new ArrayList<Job>();

        log.debug("Started retrieving jobs. Login id: " + session.getLoginName());

        if (jobListCriteria == null) {
            jobListCriteria = new JobListCriteria();
        }

        // Counts-only requests skip the page checks and leave page size as given.
        if (!jobListCriteria.isLoadCountsOnly()) {
            // Validate the page number
            if (jobListCriteria.getPageNumber() < 1) {
                throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA,
                        "Invalid page number passed in the job criteria. Page number should not be less than 1.");
            }

            // Get the page size
            int pageSize = jobListCriteria.getPageSize();

            if (pageSize < 0) {
                throw new BaseTeamsException(ErrorCode.JOBS.INVALID_DATA,
                        "Invalid page size passed in the job criteria. Page size should not be less than 0.");
            }

            // A page size of 0 means the JOB_LIST_RECORD_COUNT setting, default 20; it is written
            // back so the job service receives the effective size.
            if (pageSize == 0) {
                pageSize = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "JOB_LIST_RECORD_COUNT", 20);
            }

            jobListCriteria.setPageSize(pageSize);
        }

        // A past-days offset is needed only when the start or end date is one of the two dynamic
        // past-days values.
        if ((jobListCriteria.getStartDate() != null && (ServerConfigurationConstants.DynamicDateRange.PAST_DAYS == jobListCriteria.getStartDate() || ServerConfigurationConstants.DynamicDateRange.BEFORE_PAST_DAYS == jobListCriteria
                .getStartDate()))
                || (jobListCriteria.getEndDate() != null && (ServerConfigurationConstants.DynamicDateRange.PAST_DAYS == jobListCriteria.getEndDate() || ServerConfigurationConstants.DynamicDateRange.BEFORE_PAST_DAYS == jobListCriteria
                        .getEndDate()))) {

            // An offset of 0 or less is replaced by the PAST_DAYS_OFFSET setting, default 10; a
            // positive value from the caller is kept.
            if (jobListCriteria.getPastDaysOffset() <= 0) {
                int pastDaysOffset = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "PAST_DAYS_OFFSET", 10);
                jobListCriteria.setPastDaysOffset(pastDaysOffset);
            }

        }

        // Instances are requested by login name, and filtering and paging follow the criteria
        // settled above.
        JobInstanceCollection jobInstanceCollection = JobFactory.getInstance().getJobService()
                .retrieveJobInstances(session.getLoginName(), jobListCriteria);

        // Get the job instances.
        List<JobInstance> jobInstances = jobInstanceCollection.getJobInstances();

        if (jobInstances != null && jobInstances.size() > 0) {
            // Get all the job instance id's.
            List<Long> jobInstanceIds = new ArrayList<Long>();

            for (JobInstance jobInstance : jobInstances) {
                jobInstanceIds.add(jobInstance.getJobInstanceId());
            }

            List<JobEntity> jobEntities = JobStorageManager.getInstance().getJobEntities(jobInstanceIds,
                    request.getStorageContext());

            // Creating a map of job instance id to corresponding job entity
            Map<Long, JobEntity> idToJobEntityMap = new LinkedHashMap<Long, JobEntity>();

            // A null result from storage is treated as empty here, so the map is simply left
            // empty.
            for (JobEntity jobEntity : jobEntities != null ? jobEntities : new ArrayList<JobEntity>()) {
                // If two entities share an instance id, the later one replaces the earlier.
                idToJobEntityMap.put(jobEntity.getJobInstanceId(), jobEntity);
            }

            // Groups Jobs by job id, because several instances can map to the same job id and each
            // instance gets its own Job.
            Map<Long, List<Job>> idToJobMap = new LinkedHashMap<Long, List<Job>>();

            // When storage returns null, no Job is built at all, although the service's summary is
            // still returned.
            if (jobEntities != null) {

                for (JobInstance jobInstance : jobInstances) {

                    JobEntity jobEntity = idToJobEntityMap.get(jobInstance.getJobInstanceId());

                    Job job = new Job();

                    // An instance without a stored entity still adds an empty Job to the result,
                    // but it is kept out of idToJobMap and so gets no asset ids.
                    if (jobEntity != null) {
                        job.setJobId(jobEntity.getJobId());
                        job.setJobName(jobEntity.getJobName());
                        job.setJobType(jobEntity.getJobType());
                        job.setCreateTime(jobEntity.getCreateTime());
                        job.setJobClass(jobEntity.getJobClass());
                        job.setStartTime(jobInstance.getStartTime());
                        job.setEndTime(jobInstance.getEndTime());
                        job.setStatus(jobInstance.getStatus());
                        job.setJobContext(jobInstance.getJobContext());
                        job.setSteps(jobInstance.getSteps());

                        if (!idToJobMap.containsKey(jobEntity.getJobId())) {
                            idToJobMap.put(jobEntity.getJobId(), new ArrayList<Job>());
                        }
                        idToJobMap.get(jobEntity.getJobId()).add(job);
                    }

                    jobs.add(job);
                }

                if (jobListCriteria.isLoadJobDetails()) {
                    log.debug("Loading job details");
                    JobUtils.loadJobDetails(jobs, request, session);
                }

                if (jobListCriteria.isLoadAssetDetails()) {

                    log.debug("Loading assets id's into job");

                    Integer assetIdsLimit = jobListCriteria.getAssetIdsLimit();

                    // A limit of 0 falls back to the ASSET_IDS_TO_LOAD_INTO_JOB setting, default
                    // 5.
                    if (assetIdsLimit == 0) {
                        assetIdsLimit = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG",
                                "ASSET_IDS_TO_LOAD_INTO_JOB", 5);
                    }

                    log.debug("Asset id's limit - " + assetIdsLimit);

                    List<Long> jobIds = new ArrayList<Long>();
                    // Only job ids that matched a stored entity are requested, in the order they
                    // were first seen.
                    jobIds.addAll(idToJobMap.keySet());

                    List<Object[]> jobAssets = JobStorageManager.getInstance().getJobAssets(jobIds, assetIdsLimit,
                            request.getStorageContext());

                    if (jobAssets != null) {
                        for (Object[] data : jobAssets) {
                            Long jobId = (Long) data[0];
                            String assetId = (String) data[1];
                            Long assetCount = (Long) data[2];

                            // Each row's job id in column 0 selects the Jobs to update; every Job
                            // sharing that id receives the asset id, and the count is overwritten
                            // per row, so the last row's count remains.
                            for (Job job : idToJobMap.get(jobId)) {
                                job.getAssetIds().add(new AssetIdentifier(assetId));
                                job.setAssetCount(assetCount);
                            }
                        }
                    }

                }
            }

        }

        jobCollection.setJobs(jobs);
        // The summary comes unchanged from the job service, so its totals describe instances, not
        // the Jobs built here.
        jobCollection.setCollectionSummary(jobInstanceCollection.getCollectionSummary());

        log.debug("Completed retrieving of the jobs");

        TaskResult<JobCollection> taskResult = new TaskResult<JobCollection>();
        taskResult.setResultObject(jobCollection);

        log.trace("<<executeTask()");

        return taskResult;
    }

}
