/*
 * Polls the status of content restores requested by an asynchronous export and resumes the export
 * once all content is ready. monitorExportContent stores the request, job data, list and user in
 * an ExportTimerData and creates a repeating EJB timer. Each ejbTimeout reads that data back,
 * impersonates the user and runs CheckAsyncContentStatusTask over the job's retrieved content.
 * Failed content is removed from the job and each affected asset gets a failure event; when the
 * check reports completion, the timer is cancelled and ResumeAsyncExportTask runs. A
 * BaseTeamsException at any stage cancels the timer and sends a job-failed event.
 */
package com.eldanex.server.export.bean;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentResult;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportAsset;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.interfaces.ExportStatusTimerService;
import com.eldanex.export.interfaces.ExportStatusTimerServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.CheckAsyncContentStatusTask;
import com.eldanex.server.export.ExportTimerData;
import com.eldanex.server.export.task.ResumeAsyncExportTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * Timer bean that monitors the content restore requests started during
 * asynchronous exports. The timer checks the status and resumes the
 * export operation when all content is available.
 */
@Stateless
@Local(ExportStatusTimerServiceLocal.class)
@Remote(ExportStatusTimerService.class)
@Resources ({
        // These are the same resource declarations as the other export beans, giving this bean's
        // context the data source, the JMS factory and the event destination.
        @Resource(type=DataSource.class,
                  name="jdbc/teamsdb",
                  mappedName="java:/jdbc/teamsdb"),
        @Resource(type=ConnectionFactory.class,
                name="jms/eldanex/XAConnectionFactory",
                mappedName="java:/JmsXA"),
        @Resource(type=Destination.class,
                name="jms/eldanex/EventDest",
                mappedName="TEAMS/events")
})
@Clustered
public class ExportStatusTimerBean extends TeamsSessionBean implements TimedObject {

    private static final Log log = LogFactory.getLog(ExportStatusTimerBean.class);
    
    // Called by the container on each tick of a timer created in monitorExportContent. The bean is
    // stateless, so everything a tick needs is read from the timer's info object instead of from
    // fields.
    public void ejbTimeout(Timer timer) {

        if (log.isTraceEnabled()) log.trace(">>ejbTimeout()");
        
        // Check the restore requests set up
        // If all content is available then restart the asynchronous send task
        boolean timerCancelled = false;
        
        // All tasks in one tick share this TaskRequest and so one storage context, which the
        // finally block closes whether the tick succeeds or fails.
        TaskRequest taskRequest = new TaskRequest();
        
        // Set up an internal session based on the user who started the export
        ExportTimerData timerData = (ExportTimerData) timer.getInfo();
        // Stays null if impersonation fails, and the job-failed event in the catch block is then
        // sent with a null session.
        SecuritySession internalSession = null;

        try {
            ExportJobData jobData = timerData.getExportJobData();

            CreateImpersonatedServerSessionTask impersonatedServerSessionTask = new 
                    CreateImpersonatedServerSessionTask(timerData.getUserId());

            internalSession = (SecuritySession) impersonatedServerSessionTask
                    .execute(taskRequest, null).getResultObject();
            
            // Check status of the restore requests
            CheckAsyncContentStatusTask statusTask = new CheckAsyncContentStatusTask(
                                                jobData.getRetrievedContent());
            // The result object is read as a Boolean saying whether all content is done. A failed
            // result carries a BulkProcessingResult as its details, listing the content objects
            // that failed.
            TaskResult taskResult = statusTask.execute(taskRequest, internalSession);
            
            // Validate statuses
            if (!taskResult.isResultSuccessful()) {
                log.warn("One or more content objects failed while checking status");
                // Remove failed content from collections and output log
                handleFailedContent(jobData, (BulkProcessingResult)
                            taskResult.getResultDetails(), internalSession);
                // Once the failed assets are removed, an empty list means nothing remains to
                // export, and throwing routes to the catch, which cancels the timer and sends the
                // failed event. Example: if two assets share one failed content object, both are
                // removed, the list empties and the job fails.
                if (jobData.getExportAssetList().isEmpty()) {
                    // No data could be exported
                    throw new BaseTeamsException("message.error.export.no-assets-could-be-exported",
                            "No assets in the export list could be exported");
                }
            }
            // Read even when some content failed, so a single tick can both drop failed assets
            // and, if the task reports done, resume the export with the assets that remain.
            boolean isDone = (Boolean) taskResult.getResultObject();
            // When the content is not done, nothing changes and the timer fires again after the
            // interval.
            if (!isDone) {
                if (log.isDebugEnabled()) {
                    log.debug("Content is not complete for export job " 
                            + timerData.getExportJobData().getJobId());
                }
            }
            else {
                if (log.isInfoEnabled()) {
                    log.info("Content is ready for export job " 
                            + timerData.getExportJobData().getJobId() + " - resuming export");
                }
                // Cancelled before resuming so that no later tick starts a second resume for this
                // job. timerCancelled tells the catch block the timer is already gone, because
                // cancelling a cancelled EJB timer throws.
                timer.cancel();
                timerCancelled = true;
                // Invoke new task that resumes asynchronous export
                ResumeAsyncExportTask resumeTask = new ResumeAsyncExportTask(
                                jobData, timerData.getExportList(), timerData.getExportRequest());
                resumeTask.execute(taskRequest, internalSession);
                if (log.isInfoEnabled()) {
                    log.info("Export job " + jobData.getJobId() + " complete.");
                }
            }
        }
        catch (BaseTeamsException bte) {
            // Stop processing and notify the user
            if (!timerCancelled) {
                // Any BaseTeamsException from impersonation, the status check, the empty-list
                // check or the resume ends monitoring for good. Exception types not caught here
                // skip both the cancel and the event, and leave after the finally block.
                timer.cancel();
            }
            LogUtils.logException(bte, "Unable to complete status check", true);
            try {
                // A failure to send the event is only logged, so the storage context is still
                // closed in the finally block.
                ExportEventUtil.sendExportJobFailedEvent(timerData.getExportRequest(),
                            timerData.getExportList(), timerData.getExportJobData(),
                            bte, internalSession);
            }
            catch (BaseTeamsException bte2) {
                LogUtils.logException(bte2, "Unable to send export job failed event", true);
            }
        }
        finally {
           try {
               taskRequest.getStorageContext().close();
           }
           catch (BaseTeamsException be) {                           	
                log.warn("An error occurred while closing connections");
                LogUtils.logException(be, null, false);
           }
        }
        
        if (log.isTraceEnabled()) log.trace("<<ejbTimeout()");
    }

    /**
     * Match up BaseTeamsExceptions to the asset IDs and remove them from the exportAssetList
     * and from the retrieved content list.
     * 
     * @param exportJobData the internal data for the async export
     * @param resultDetails the result details from the CheckAsyncContentStatusTask
     * @param internalSession internal security session for sending events
     */
    private void handleFailedContent(ExportJobData exportJobData, 
            BulkProcessingResult resultDetails, SecuritySession internalSession) {
        
        if (log.isTraceEnabled()) log.trace(">>handleFailedContent()");
        
        // Each key is a ContentResult whose check failed. Its value may be null; the user then
        // sees "Unknown error" and the asset is recorded as failed with a null exception.
        Map<ContentResult, BaseTeamsException> failedContentMap = 
                resultDetails.getFailedObjectToExceptionMap();
        // Removals below are made on the lists returned here, and ejbTimeout calls
        // getExportAssetList again for its empty check after this method returns.
        List<ExportAsset> exportAssetList = exportJobData.getExportAssetList();
        List<ContentResult> retrievedContentList = exportJobData.getRetrievedContent();
        
        boolean debug = log.isDebugEnabled();
        
        for (Map.Entry<ContentResult, BaseTeamsException> entry : 
                failedContentMap.entrySet()) {
            ContentResult cr = entry.getKey();
            BaseTeamsException bte = entry.getValue();
            String msg = null;
            if (bte == null) {
                log.warn("No exception set for content " + cr.getContentId());
                msg = "Unknown error";
            }
            else {
                msg = bte.getMessage();
            }
            
            if (debug) log.debug("Processing content " + cr.getContentId() 
                    + " with error " + ((bte != null) ? bte.getDebugMessage() : "null"));
            
            // Find every asset that references this content
            List<ExportAsset> assetList = getAssetsWithContent(exportAssetList, cr.getContentId());
            
            // The search runs over exportAssetList, which shrinks after each entry. A second
            // failed content of an asset that was already removed therefore finds no match, so
            // within one call each asset is reported and recorded at most once.
            for (ExportAsset ea : assetList) {
                // Notify user of export failure
                try {
                    // Event failures are logged and skipped, so the asset is still recorded as
                    // failed and removed.
                    ExportEventUtil.sendAssetFailedStatusEvent(
                            exportJobData.getJobId(), ea.getAssetId(), 
                            ea.getAsset().getName(), msg, internalSession);
                }
                catch (BaseTeamsException e) {
                    LogUtils.logException(e, "Unable to send failed event", false);
                }
                exportJobData.getExportResult().addFailedAsset(ea.getAssetId(), bte);
            }
            // Remove assets from export asset list so final processing is not done
            exportAssetList.removeAll(assetList);
            // Also remove the content from the retrieved content list
            retrievedContentList.remove(cr);
        }
        
        if (log.isTraceEnabled()) log.trace("<<handleFailedContent()");
    }

    /**
     * Get all assets for a given content ID
     * 
     * @param exportAssetList the assets to search
     * @param contentId the master or supporting content ID to look for
     * @return the assets that reference the content
     */
    private List<ExportAsset> getAssetsWithContent(List<ExportAsset> exportAssetList,
            TeamsIdentifier contentId) {
        
        boolean debug = log.isDebugEnabled();
        if (debug) log.debug("Finding assets for content object " + contentId);
        
        List<ExportAsset> assetList = new ArrayList<ExportAsset>(1);
        // Assets without AssetContentInfo never match. The master content is checked first, and
        // the supporting list is scanned only when the master did not match, stopping at the first
        // hit.
        for (ExportAsset ea : exportAssetList) {
            AssetContentInfo info = ea.getAsset().getAssetContentInfo();
            if (info != null) {
                boolean foundAsset = false;
                if (info.getMasterContent() != null) {
                    foundAsset = contentId.equalsId(info.getMasterContent().getId());
                }
                if (!foundAsset && info.getSupportingContentList() != null) {
                    for (ContentInfo supporting : info.getSupportingContentList()) {
                        if (contentId.equalsId(supporting.getId())) {
                            foundAsset = true;
                            break;
                        }
                    }
                }
                if (foundAsset) {
                    if (debug) log.debug("Found asset " + ea.getAsset().getAssetId());
                    assetList.add(ea);
                }
            }
        }
        return assetList;
    }
    
    // Each call creates its own timer, so calling it twice for one job would run two independent
    // monitors, each resuming or failing the export.
    public void monitorExportContent(ExportRequest exportRequest, ExportJobData exportTaskData, ExportList exportList,
            UserIdentifier userId) {
        
        if (log.isTraceEnabled()) log.trace(">>monitorExportContent()");
        
        ExportTimerData timerData = 
                new ExportTimerData(exportTaskData, exportRequest, exportList, userId);
        
        // The preference is in seconds, with a default of 60, and is converted to milliseconds:
        // with the default the interval is 60 * 1000 = 60000 ms.
        long interval = Preferences.getIntPreference("EXPORT", 
                    "SERVER", "ASYNC_CONTENT_CHECK_INTERVAL", 
                    60) * 1000;
        
        if (log.isDebugEnabled()) {
            log.debug("Monitoring content with interval " + interval + " ms.");
        }
        
        // An initial delay of 0 makes the first status check run as soon as the container fires
        // the timer, then once every interval milliseconds. The container hands timerData back
        // through Timer.getInfo, and EJB timer info must be serializable.
        super.getSessionContext().getTimerService().createTimer(0, interval, 
                timerData);
        
        if (log.isTraceEnabled()) log.trace("<<monitorExportContent()");
    }
}
