/*
 * Starts a color analysis job each time the scheduler fires, but only when the
 * IMAGE/CONFIG/EXTRACT_COLOR_INFO system setting reads as true. The saved search id and the
 * override flag from the schedule data are copied into a job context. That context is attached to
 * a job request, which a create-and-initiate task turns into a running job. Any exception while
 * building or starting the job is logged, not thrown. The task request's storage context is closed
 * afterwards, and failures to close are also only logged.
 */
package com.weldero.mediamanager.server.scheduler.action;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.system.services.SystemServices;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ColorAnalysisSchedulerAction extends BaseSchedulerAction {

    /**
     * Commons logger.
     */
    private static final Log log = LogFactory.getLog(ColorAnalysisSchedulerAction.class);

    /**
     * Executes the scheduler.
     */
    protected void execute(Map<String, Object> scheduleData, SecuritySession session)
            throws BaseTeamsException {

        // Boolean.valueOf on a string yields true only for "true" in any letter case. A null or
        // any other setting value therefore counts as disabled.
        Boolean isColorExtractEnabled = Boolean.valueOf(SystemServices.getInstance()
                .retrieveSystemSettingsByPrefDataId(
                        new PrefDataId("IMAGE", "CONFIG", "EXTRACT_COLOR_INFO"),
                        session)
                .getValue());

        // When the feature is off, the method returns before any task request or storage context
        // is created, so nothing needs closing.
        if(!isColorExtractEnabled) {

            log.warn("Color Extract Info feature not enabled, configured schduled skipping for current run");
            return;

        }

        // Declared outside the try so the finally block can see it; it stays null if the
        // constructor throws.
        TaskRequest taskRequest = null;
        try {

            taskRequest = new TaskRequest();

            // Both values are cast directly from the schedule data. A missing key gives null,
            // which is passed into the job context unchanged.
            String savedSearchId = (String) scheduleData.get("saved_search_id");
            Boolean overrideData = (Boolean) scheduleData.get("override_data");

            log.debug("Saved search to be used for performing color analysis :" + savedSearchId);

            JobRequest jobRequest = new JobRequest();
            jobRequest.setInitiatorLoginId(session.getLoginName());
            jobRequest.setJobType("ColorAnalysis");
            jobRequest.setJobName("ColorAnalysis");
            jobRequest.setJobClass(JobClass.COLOR_ANALYSIS);

            Map<String, Object> data = new HashMap<>();
            // The schedule data key "override_data" is stored in the job context as
            // "overrideData". Whatever reads the job context must use the new key.
            data.put("saved_search_id", savedSearchId);
            data.put("overrideData", overrideData);

            JobContext jobContext = new JobContext();
            jobContext.setData(data);

            jobRequest.setJobContext(jobContext);

            // The task both creates and initiates the job in one call; its result object is the
            // new job's id.
            Long jobId = new CreateAndInitiateJobTask(jobRequest).execute(taskRequest, session).getResultObject();

            log.info("Scheduler initiated a job for generating color analysis data for assets with job id:" + jobId);

        } catch(Exception e) {

            // Catching Exception here means a failed job creation never reaches the scheduler
            // caller; it shows up only in the log.
            log.error("An error occured while creating ColorAnalysis job : ", e);

        } finally {

            // The null checks cover the case where the TaskRequest constructor failed inside the
            // try.
            if (taskRequest != null && taskRequest.getStorageContext()!=null){
                try {
                    taskRequest.getStorageContext().close();
                }catch (BaseTeamsException e){
                    log.warn("An error occurred while closing connections");
                    LogUtils.logException(e, null, false);
                }
            }
        }

    }

}
