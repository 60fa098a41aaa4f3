/*
 * Imports scheduler jobs by name: it fetches the names of jobs that already exist, creates each
 * imported job whose name is not among them, updates a matching job only when overwrite is set,
 * and otherwise skips it. Before creating or updating, makeJob normalizes the job data so the
 * scheduler tasks receive plain values. A failure to read existing jobs aborts the import, while a
 * failure on one job is logged and the loop moves on. The result lists created jobs first, then
 * updated ones.
 */
package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.scheduler.task.CreateScheduledJobTask;
import com.eldanex.server.scheduler.task.RetrieveSchedulesByTypeTask;
import com.eldanex.server.scheduler.task.UpdateScheduledJobTask;
import com.eldanex.transformer.TransformerArguments;
import com.weldero.mediamanager.scheduler.ContentTypeTransformerMapWrapper;
import com.weldero.mediamanager.scheduler.SchedulerJob;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminImportScheduledJobsTask extends AdminImportBaseTask {

    private final static Log log = LogFactory.getLog(AdminImportScheduledJobsTask.class);
    /**
     * Jobs to import, as given to the constructor.
     */
    List<SchedulerJob> schedulerJob;

    public AdminImportScheduledJobsTask(List<SchedulerJob> jobs, boolean isOverwrite) {
        this.isOverwrite = isOverwrite;
        this.schedulerJob = jobs;
    }

    /**
     * Shared by create and update: adjusts the job data map, then runs whichever task was passed
     * in.
     */
    private void makeJob(TeamsTask<SchedulerJob> task, SchedulerJob job, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        Map<String, Object> jobData = job.getJobData();

        // Requires the job data to hold an ExportRequest under "export_request"; a null
        // transformer list is replaced with an empty one.
        if (((ExportRequest) jobData.get("export_request")).getExportJobTransformers() == null) {
            List<TransformerArguments> exportJobTransformers = new ArrayList<TransformerArguments>();
            ((ExportRequest) jobData.get("export_request"))
                    .setExportJobTransformers(exportJobTransformers);
        }

        // A wrapped transformer map is replaced by the inner map it holds, under the same key.
        if (jobData.get("content_type_transformer_maps") instanceof ContentTypeTransformerMapWrapper) {
            ContentTypeTransformerMapWrapper transformerMap =
                    (ContentTypeTransformerMapWrapper) jobData.get("content_type_transformer_maps");
            jobData.put("content_type_transformer_maps", transformerMap.getTransformerMap());
        }

        // Replaces every XMLGregorianCalendar value with a java.util.Date through its
        // GregorianCalendar; setValue changes values in place without altering the map's keys
        // during iteration.
        for (Map.Entry<String, Object> jobDataEntry : jobData.entrySet()) {
            if (jobDataEntry.getValue() instanceof XMLGregorianCalendar) {
                jobDataEntry.setValue(((XMLGregorianCalendar) jobDataEntry.getValue()).toGregorianCalendar().getTime());
            }
        }
        // Runs only after all conversions, so the task sees the adjusted job data.
        task.execute(request, session);
    }

    private SchedulerJob createScheduledJob(SchedulerJob job, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        CreateScheduledJobTask createScheduledJobTask = new CreateScheduledJobTask(job);
        makeJob(createScheduledJobTask, job, request, session);
        log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", "Scheduler Jobs",
                "not applicable", job.getName()));
        return job;
    }

    private SchedulerJob updateScheduledJob(SchedulerJob job, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        UpdateScheduledJobTask updateScheduledJobTask = new UpdateScheduledJobTask(job);
        makeJob(updateScheduledJobTask, job, request, session);
        log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", "Scheduler Jobs",
                "not applicable", job.getName()));
        return job;
    }

    @Override
    protected TaskResult<List<SchedulerJob>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // An empty job list returns a result with no list set, without querying existing jobs.
        if (isConfigurationEmpty(schedulerJob)) {
            return new TaskResult<List<SchedulerJob>>();
        }

        List<String> errorsIds = new ArrayList<String>();
        List<SchedulerJob> addedSchedulerJobs = new ArrayList<SchedulerJob>();
        List<SchedulerJob> updatedSchedulerJobs = new ArrayList<SchedulerJob>();
        List<SchedulerJob> finalSchedulerJobsList = new ArrayList<SchedulerJob>();
        List<String> existingSchedulerJobNames = new ArrayList<String>();

        try {
            // Reading the existing jobs is outside the per-job loop, so a failure here is rethrown
            // and nothing is imported.
            RetrieveSchedulesByTypeTask retrieveSchedulerTask = new RetrieveSchedulesByTypeTask(null);
            List<SchedulerJob> existingSchedulerJobs = retrieveSchedulerTask.execute(request,
                    session).getResultObject();
            for (SchedulerJob jobs : existingSchedulerJobs) {
                existingSchedulerJobNames.add(jobs.getName());
            }
        } catch (BaseTeamsException bte) {
            errorsIds.add(String.format("ERROR -> Import Configuration -> Get all %s. ", "Scheduler Jobs"));
            log.error(
                    String.format("ERROR -> Import Configuration -> Get all %s. ", "Scheduler Jobs") + bte.getMessage());
            throw bte;
        }

        for (SchedulerJob job : schedulerJob) {
            try {
                // Whether a name counts as existing is decided by AdminImportUtils.isDuplicateName
                // against the names fetched above.
                if (!AdminImportUtils.isDuplicateName(job.getName(), existingSchedulerJobNames)) {
                    addedSchedulerJobs.add(createScheduledJob(job, request, session));
                } else if (isOverwrite) {
                    updatedSchedulerJobs.add(updateScheduledJob(job, request, session));
                } else {
                    // A matching job with overwrite off is only logged and does not appear in the
                    // result.
                    log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", "Scheduler Jobs",
                            "not applicable", job.getName().toString()));
                }
            } catch (BaseTeamsException bte) {
                errorsIds.add(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Scheduler Jobs",
                        "not applicable", job.getName()));
                log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", "Scheduler Jobs",
                        "not applicable", job.getName()) + bte.getMessage());
            }
        }

        // For jobs A (new), B (existing, no overwrite) and C (existing, overwrite on), the result
        // is [A, C]; with overwrite off, C is skipped and the result is [A].
        finalSchedulerJobsList.addAll(addedSchedulerJobs);
        finalSchedulerJobsList.addAll(updatedSchedulerJobs);

        TaskResult<List<SchedulerJob>> result = new TaskResult<List<SchedulerJob>>();
        result.setResultObject(finalSchedulerJobsList);

        return result;
    }
}
