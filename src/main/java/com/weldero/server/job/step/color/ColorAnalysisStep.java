/*
 * Queues a job's assets for color analysis, then on a later run turns the recorded outcome into a
 * step status. The first run needs the MEDIAANALYSIS_ACCESS_URL setting and asset ids in the job
 * context. It builds one queued entry per asset and submits them under the otmmJobId. It then sets
 * colorAnalysisStepInitiated and returns STOP. When a run finds that flag true, it clears the flag
 * and maps colorAnalysisStepStatus to a StepStatus, so the flag is the only state shared between
 * the two runs.
 */
package com.weldero.server.job.step.color;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.job.JobContext;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueuePriority;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;
import com.weldero.server.mediaanalysis.task.AddAssetstoMediaAnalysisQueueTask;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColorAnalysisStep extends AbstractBaseStep {

  private static final Log log = LogFactory.getLog(ColorAnalysisStep.class);
	
    @Override
    protected StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException {

        // Result-mapping branch: it is taken only after a run that queued assets and set the flag
        // at the end of this method.
        Boolean colorAnalysisStepInitiated = (Boolean) getDataFromContext("{colorAnalysisStepInitiated}", jobContext);
        if(null != colorAnalysisStepInitiated && colorAnalysisStepInitiated.equals(Boolean.TRUE)) {
        	//Reset to false for next step
        	setDataToContext("colorAnalysisStepInitiated", Boolean.FALSE, jobContext);
        	String stepStatus = (String)(getDataFromContext("{colorAnalysisStepStatus}", jobContext));
        	if(stepStatus.equalsIgnoreCase("COMPLETED_WITH_ERRORS")) {
        		return StepStatus.COMPLETED_WITH_ERRORS;
        	}
        	// A FAILED analysis is still reported as COMPLETED_WITH_ERRORS, not FAILED; any other
        	// value, such as COMPLETED, yields COMPLETED.
        	if(stepStatus.equalsIgnoreCase("FAILED")) {
        		return StepStatus.COMPLETED_WITH_ERRORS;
        	}
            return StepStatus.COMPLETED;
        }
        
        // A blank or missing URL ends the step as FAILED, and the reason is left in the context
        // for display.
        String mediaAnalysisURL = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", 
        		"GENERAL", "MEDIAANALYSIS_ACCESS_URL");
        
        if (StringUtils.isBlank(mediaAnalysisURL)) {
        	setDataToContext("mediaAnalysisStepStatus", "FAILED", jobContext);
        	setDataToContext("statusMessage", "Rich Media analysis is not enabled.", jobContext);
        	setDataToContext("statusDetails", "The MEDIAANALYSIS_ACCESS_URL setting is not configured.", jobContext);
        	return StepStatus.FAILED;
        }

        String jobType = (String)jobData.getJobParameters().get("jobType");
        if(jobType == null) {
        	jobType = (String)jobData.getJobParameters().get("jobClass");
        }
        // The otmmJobId goes with the queue entries, so the queued work can be tied back to this
        // job.
        Long otmmJobId = (Long)jobData.getJobParameters().get("otmmJobId");
        
        Object assetIdsObject = getDataFromContext("{colorAnalysisAssetIds}", jobContext);
        // Unlike an empty id list, a missing context value is treated as an invalid request.
        if (assetIdsObject == null) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.INVALID_REQUEST, "Asset ids cannot be null");
        }
        
        try {
            List<AssetIdentifier> assetIds = getAssetIds(assetIdsObject);
            List<MediaAnalysisQueue> analysisQueueList = new ArrayList<>();
            // Each asset gets its own entry with QUEUED status, no priority, the current time and
            // the session user's id.
            for(AssetIdentifier assetId : assetIds) {
            	MediaAnalysisQueue queue = new MediaAnalysisQueue();
            	queue.setAssetId(assetId);
            	queue.setStatus(MediaAnalysisQueueStatus.QUEUED);
            	queue.setPriority(MediaAnalysisQueuePriority.NONE);
            	queue.setQueuedTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
            	queue.setJobUserId(securitySession.getUserId().toString());
            	queue.setJobType(MediaAnalysisJobType.COLOR_ANALYSIS);
            	analysisQueueList.add(queue);
            }
            
            // With no assets, the flag is never set, so the step finishes now and no
            // result-mapping run follows.
            if(analysisQueueList.size() <= 0) {
            	log.info("No assets found for color extraction processing");
            	return StepStatus.COMPLETED;
            } else {
            	log.info("Added "+analysisQueueList.size()+" assets to Queue for color extraction processing");
            	AddAssetstoMediaAnalysisQueueTask queueTask = new AddAssetstoMediaAnalysisQueueTask(analysisQueueList, otmmJobId);
            	queueTask.execute(getTaskRequest(), securitySession);
            }
                     
        } catch (BaseTeamsException e) {
            // The error is noted in the context as jobStatus and then rethrown, so the caller
            // still sees the failure.
            setDataToContext("jobStatus", StepStatus.COMPLETED_WITH_ERRORS.name(), jobContext);
            log.error("Error occured while processing color extraction assets to queue", e);
            throw e;
        }
        // The flag is set only after the queue task succeeds, so the next run of this step maps
        // the analysis result instead of queuing again.
        setDataToContext("colorAnalysisStepInitiated", Boolean.TRUE, jobContext);
        return StepStatus.STOP;
    }
}
