/*
 * Starts a bulk edit as a job. It first creates a job entry to obtain an id, then stores the
 * BulkEditJob in a new job context under the {bulkEditJob} key. It then initiates the job with a
 * JobRequest that carries that context, and returns the new job id as its result. Validation
 * requires the request to change at least one metadata value or to carry security policy ids.
 */
package com.weldero.server.job.step.bulkedit;

import com.eldanex.asset.BulkEditDataSet;
import com.eldanex.asset.BulkEditJob;
import com.eldanex.asset.EditDataSet;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.server.job.task.CreateJobTask;
import com.weldero.server.job.task.InitiateJobTask;
import com.weldero.server.job.util.JobUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class InitiateBulkEditJobTask extends TeamsTask<Long> {

    /**
     * Job being started; it is stamped with the new job id and batch number 1 before initiation.
     */
    private BulkEditJob _bulkEditJob;

    public InitiateBulkEditJobTask(BulkEditJob bulkEditJob) {
        _bulkEditJob = bulkEditJob;
    }

    protected TaskResult<Long> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

    	String defaultBulkEditJobName = SystemSettingTaskHelper.getSystemSetting("JOB", "CONFIG",
				"DEFAULT_BULK_EDIT", "BulkEdit");
    	// A non-blank job type from the request overrides the system setting. For example, a blank
    	// or null type keeps the configured default name.
    	defaultBulkEditJobName = StringUtils.isBlank(_bulkEditJob.getBulkEditRequest().getJobType()) ? defaultBulkEditJobName : _bulkEditJob.getBulkEditRequest().getJobType();
    	
    	CreateJobTask createJobTask = new CreateJobTask(defaultBulkEditJobName, defaultBulkEditJobName, JobClass.BULK_EDIT);

        TaskResult<Long> taskResult = createJobTask.execute(taskRequest, securitySession);
        Long jobId=  taskResult.getResultObject();
        
        Map<String, Object> data = new HashMap<String, Object>();
        // The map holds the same BulkEditJob object, so the id and batch number set below are also
        // visible through the context.
        data.put(JobUtils.getKeyForContext("{bulkEditJob}"), _bulkEditJob);
        
        JobContext jobContext = new JobContext();
        
        _bulkEditJob.setJobId(jobId);
        _bulkEditJob.setBatchNumber(1);

        jobContext.setData(data);
    	
        JobRequest jobRequest = new JobRequest();
        jobRequest.setInitiatorLoginId(securitySession.getLoginName());
        // Name and type fall back to the default only when null, so an empty string from the
        // request is passed through unchanged, unlike the blank check used for the created job.
        jobRequest.setJobName(_bulkEditJob.getBulkEditRequest().getJobName() != null ? _bulkEditJob.getBulkEditRequest().getJobName() : defaultBulkEditJobName);
        jobRequest.setJobType(_bulkEditJob.getBulkEditRequest().getJobType() != null ? _bulkEditJob.getBulkEditRequest().getJobType() : defaultBulkEditJobName);
        jobRequest.setJobContext(jobContext);
        jobRequest.setJobClass(JobClass.BULK_EDIT);
        jobRequest.setJobId(jobId);

        InitiateJobTask task = new InitiateJobTask(jobRequest);
        task.execute(taskRequest, securitySession);

        TaskResult<Long> result = new TaskResult<Long>();
        result.setResultObject(jobId);

        return result;

    }

    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {
        super.assertParameterNotNull("bulkEditJob", _bulkEditJob);

        Map<BulkEditDataSet.METADATA_SECTION_ID, Map<TeamsIdentifier, List<MetadataValue>>> modifiedMetadata = _bulkEditJob.getBulkEditRequest().getMetadataValues();
        EditDataSet.SecurityPolicySection securityPolicySection = _bulkEditJob.getBulkEditRequest()
                .getSecurityPolicies();

        boolean isMetadataModified = false;
        // Metadata counts as modified only if some section maps at least one identifier; sections
        // with empty maps are ignored.
        if (modifiedMetadata != null && modifiedMetadata.size() > 0) {
            for (Map<TeamsIdentifier,List<MetadataValue>> modifiedMetadataEntry : modifiedMetadata.values()) {
                if (modifiedMetadataEntry.size() > 0) {
                    isMetadataModified = true;
                }
            }
        }

        // For example, metadata whose only section is empty, together with a policy section
        // holding zero ids, fails this check.
        super.assertParameter("Either metadata or security policies should be modified", isMetadataModified
                || (securityPolicySection != null && securityPolicySection.getSecurityPolicyIds().length > 0),
                "Either metadata or security policies should be modified for bulk edit");
    }
}
