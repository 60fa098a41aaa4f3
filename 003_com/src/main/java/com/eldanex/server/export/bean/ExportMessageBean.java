/*
 * Consumes asynchronous export messages from a JMS queue and starts the content-restore stage of
 * an export. onMessage deserializes the export list, job data and request from a MapMessage,
 * impersonates the requesting user and runs RetrieveExportContentAsyncTask. It then hands the job
 * to the status timer service, which polls until the content is ready. On failure the error is
 * logged and, if the export list was recovered, a job-failed event is sent; a finally block
 * notifies the BPM process when the request carries a process instance id and closes the storage
 * context that all tasks share through one TaskRequest.
 */
package com.eldanex.server.export.bean;

import com.eldanex.bpm.BPMConstants;
import com.eldanex.bpm.BPMMessagePublisher;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.services.ExportStatusTimerServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.export.task.RetrieveExportContentAsyncTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.security.session.task.CreateImpersonatedServerSessionTask;
import com.eldanex.server.security.session.task.LoginServerUserTask;
import com.eldanex.user.UserIdentifier;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Binds this listener to the queue named in the destination property; each message delivered there
 * triggers one onMessage call.
 */
@MessageDriven(activationConfig = {
        @ActivationConfigProperty(
                propertyName = "destination",
                propertyValue = "jms/eldanex/async-export-content"),
        @ActivationConfigProperty(
                propertyName = "destinationType",
                propertyValue = "javax.jms.Queue")
    })
@Resources ({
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
public class ExportMessageBean implements MessageListener {
    
    private static final Log log = LogFactory.getLog(ExportMessageBean.class);

    // Injected by the container; it is only exposed through getMessageDrivenContext and is not
    // read by onMessage.
    @Resource
    private MessageDrivenContext _context;

    protected MessageDrivenContext getMessageDrivenContext() {
        return _context;
    }
    
    public void onMessage(Message message) {
        if (log.isTraceEnabled())
            log.trace(">>onMessage()");
        
        // One TaskRequest is shared by every task in this call so they use the same storage
        // context, which the finally block closes once all work, including failure reporting, is
        // done.
        TaskRequest taskRequest = new TaskRequest();
        ExportList exportList = null;
        ExportJobData exportJobData = null;
        ExportRequest exportRequest = null;
        SecuritySession internalSession = null;
        // Starts true and is cleared only in the catch block; the finally block sends it to the
        // BPM process as the job status.
        boolean isJobSucess = true;
        
        try{
            // The cast and the three byte-array reads expect a MapMessage with the keys
            // ExportList, ExportJobData and ExportRequest. Any mismatch throws and lands in the
            // catch, with the fields not yet assigned still null.
            MapMessage mapMessage = (MapMessage)message;
            exportList = (ExportList) ObjectSerializationUtils
                        .deserializeObject(mapMessage.getBytes("ExportList"));

            exportJobData = (ExportJobData) ObjectSerializationUtils
                        .deserializeObject(mapMessage.getBytes("ExportJobData"));

            exportRequest = (ExportRequest) ObjectSerializationUtils
                        .deserializeObject(mapMessage.getBytes("ExportRequest"));

            // The same UserIdentifier is used to impersonate the user here and is handed to the
            // timer, so later status checks impersonate the same user.
            UserIdentifier userId = new UserIdentifier(mapMessage.getString("UserId"));
            if (log.isDebugEnabled()) {
                log.debug("Processing export list: " + exportList);
                log.debug("Processing export job data: " + exportJobData);
                log.debug("Processing export request: " + exportRequest);
                log.debug("Processing export user id: " + userId);
            }
            
            // Create a session for the user so that the asynchronous tasks run on their behalf
            internalSession = (SecuritySession) new CreateImpersonatedServerSessionTask(userId)
                    .execute(taskRequest, null).getResultObject();
            
            // Request restore of the export content
            RetrieveExportContentAsyncTask contentTask = 
                    new RetrieveExportContentAsyncTask(exportJobData, exportRequest, exportList);
            
            // This only requests the restore; the content is not yet available when execute
            // returns.
            contentTask.execute(taskRequest, internalSession);
            
            // Processing is now delegated to the status timer, which resumes
            // the export when all content is available
            if (log.isDebugEnabled())
                log.debug("Content restore requested. Starting content monitor...");
            
            // monitorExportContent starts a repeating timer and returns. After that, onMessage has
            // nothing more to do for this job, and the timer bean either finishes or fails the
            // export.
            ExportStatusTimerServices.getInstance().
                monitorExportContent(exportRequest, exportJobData, exportList, userId);
        }
        catch (Throwable t) {
            // Throwable is caught so that no failure, unchecked ones included, escapes the
            // listener. Which local variables are already set shows how far processing got.
            log.error("Unable to process async export for message " + message + ": " + t);
            isJobSucess = false;
            // For the log text, the job id falls back to the literal null when deserialization
            // failed before exportJobData was assigned.
            String jobId = (exportJobData != null) 
            			 ? Long.toString(exportJobData.getJobId()) 
            			 : "null";
            if (t instanceof BaseTeamsException) {
                LogUtils.logException((BaseTeamsException)t,
                            "Unable to process async export job " + jobId, true);
                
            }
            // A failed event needs the export list. exportRequest and exportJobData may still be
            // null here if deserialization stopped part way, and they are passed on as they are.
            if (exportList != null) {
                try {
                    if (internalSession == null) {
                        // We may not be logged in if it failed due to an error
                        // during impersonation
                        internalSession = (SecuritySession) new LoginServerUserTask().execute(taskRequest, null)
                                .getResultObject();
                    }
                    // Throwables that are not BaseTeamsException are wrapped with the
                    // internal-processing-error message key, so the event always carries a
                    // BaseTeamsException.
                    BaseTeamsException bte = null;
                    if (t instanceof BaseTeamsException) {
                        bte = (BaseTeamsException) t;
                    }
                    else {
                        bte = new BaseTeamsException("message.error.common.internal-processing-error",
                            "Async export processing failed", t);
                    }
                    ExportEventUtil.sendExportJobFailedEvent(exportRequest, exportList,
                                exportJobData, bte, internalSession);                    
                }
                catch (BaseTeamsException bte) {
                    // A failure to send the event is only logged, so the finally block still sends
                    // its BPM notification and closes storage.
                    LogUtils.logException(bte, "Unable to send failed job event for job " + jobId, false);
                }
            }
            else {
                log.error("Unable to recover export list for async processing. Cannot send job failed event.");
            }
        }
        finally {
            try {
            	// Only requests tied to a BPM process instance get a completion message. The
            	// selector matches the process instance id as the external id, and the success
            	// flag travels in the message map under BPM_EXPORT_JOB_STATUS.
            	if( exportRequest != null && exportRequest.getProcessInstanceId() != null){
            		Map<Object, String> messageSelector = new HashMap<Object, String>();
            		messageSelector.put(
            				BPMConstants.BPMSelectorProperty.EXTERNAL_ID,
            				exportRequest.getProcessInstanceId().toString());
            		
            		Map<String, Object> messageMap = new HashMap<String, Object>();
            		messageMap.put( "BPM_EXPORT_JOB_STATUS", isJobSucess );
            		 BPMMessagePublisher.sendCompleteJobMessage(
            				 messageSelector, false, true, messageMap);
            	}
               // Runs after the BPM notification in the same try block, so an exception thrown by
               // the publish skips this close.
               taskRequest.getStorageContext().close();
           }
           catch (BaseTeamsException be) {                           	
                log.warn("An error occurred while closing connections");
                LogUtils.logException(be, null, false);
           }
        }
        
        if (log.isTraceEnabled())
            log.trace("<<onMessage()");
    }
}
