/*
 * Selects job instances that ended as completed, completed with errors or failed and whose end
 * date falls before a configurable number of past days, then removes them with a single
 * JobsCleanupTask call. Both the age threshold and the per-run cap are read from JOB/CONFIG system
 * settings. The query goes through the job service without a TaskRequest; only the cleanup task
 * gets one, and its storage context is closed afterwards.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.common.ServerConfigurationConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobInstance;
import com.weldero.job.JobInstanceCollection;
import com.weldero.job.JobListCriteria;
import com.weldero.job.Status;
import com.weldero.server.job.factory.JobFactory;
import com.weldero.server.job.task.JobsCleanupTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class JobsCleanupSchedulerAction extends BaseSchedulerAction {
    
    private static final Log log = LogFactory.getLog(JobsCleanupSchedulerAction.class);

    @Override
    protected void execute(Map<String, Object> scheduleData, SecuritySession session) throws BaseTeamsException {
        
        log.info("Jobs cleanup scheduler execution has been started");
        
        JobListCriteria jobListCriteria = new JobListCriteria();
        // Only these three finished statuses qualify, so jobs in any other status are never picked
        // up, whatever their age.
        List<Status> statuses = new ArrayList<Status>();
        statuses.add(Status.COMPLETED);
        statuses.add(Status.COMPLETED_WITH_ERRORS);
        statuses.add(Status.FAILED);
        jobListCriteria.setStatus(statuses);
        
        // If the setting is absent, 30 is used, so with the defaults only jobs that ended more
        // than 30 past days ago match.
        int jobsCleanupDays = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "JOBS_CLEANUP_DAYS", 30);
        jobListCriteria.setEndDate(ServerConfigurationConstants.DynamicDateRange.BEFORE_PAST_DAYS);
        jobListCriteria.setPastDaysOffset(jobsCleanupDays);
        
        // -1 means no cap and is mapped to Integer.MAX_VALUE, so the page size is never negative.
        // For example, a setting of 500 fetches only one page of 500 instances, and older matching
        // jobs beyond it stay until a later run.
        int maxLimit = SystemSettingTaskHelper.getIntSystemSetting("JOB", "CONFIG", "MAX_RECORDS_PER_CLEANUP_RUN", -1);
        if (maxLimit == -1) {
            maxLimit = Integer.MAX_VALUE;
        }
        jobListCriteria.setPageSize(maxLimit);
        
        log.debug("Cleaning the jobs which are older than " + jobsCleanupDays + " days.");
        
        JobInstanceCollection jobInstanceCollection = JobFactory.getInstance().getJobService().retrieveJobInstances(null, jobListCriteria);
        List<Long> jobInstanceIds = new ArrayList<Long>();
                
        // A null collection or null list just leaves the id list empty.
        if (jobInstanceCollection != null) {
            List<JobInstance> jobInstances = jobInstanceCollection.getJobInstances();
            if (jobInstances != null) {
                for(JobInstance jobInstance : jobInstances) {
                    jobInstanceIds.add(jobInstance.getJobInstanceId());
                }
            }
        }
        
        // When nothing matched, no TaskRequest is created and no cleanup task runs.
        if (jobInstanceIds.size() > 0) {
            TaskRequest taskRequest = new TaskRequest();
            try {
                JobsCleanupTask jobsCleanupTask = new JobsCleanupTask(jobInstanceIds);
                jobsCleanupTask.execute(taskRequest, session);
            } finally {
                // A close failure is logged and not rethrown, so it cannot hide an exception
                // thrown by the cleanup task.
                if(taskRequest != null && taskRequest.getStorageContext() != null) {
                    try {
                        taskRequest.getStorageContext().close();
                    } 
                    catch(BaseTeamsException bte) {
                        log.warn("An error occurred while closing connections");
                        LogUtils.logException(bte, null, false);                    
                    }                    
                }
            }
        }
        
        log.info("Jobs cleanup scheduler execution completed successfully.");
    }
}
