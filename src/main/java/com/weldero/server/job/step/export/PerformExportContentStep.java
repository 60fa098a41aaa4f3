/*
 * Starts asynchronous retrieval of an export's content and hands the wait over to the export
 * status timer. The export list, request and job data come from the job context. The step returns
 * COMPLETED once the retrieval task and the monitor call return, without waiting for the content
 * itself. Session log data is tagged "ASYNC-SERVER" while the work runs and cleared in the finally
 * block. On any throwable a job-failed event is sent when an export list is present, and the error
 * is rethrown as a BaseTeamsException.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.services.ExportStatusTimerServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.export.task.RetrieveExportContentAsyncTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	Performs Async Export Content Step processing
 */
public class PerformExportContentStep extends AbstractBaseStep {
	
	/** Log instance */
    private static final Log log = LogFactory.getLog(PerformExportContentStep.class);
    
    /**
     * Entry point for invoking step execution
     * @param jobData The job data for this step execution
     * @param jobContext The job context for this step execution
     * @param securitySession The security session
     * @return The step status
     */
    @Override
    public StepStatus executeBaseStep(JobData jobData, JobContext jobContext, SecuritySession securitySession) throws BaseTeamsException
    {
        // These context reads happen before the try, so a failed cast here sends no failed event
        // and leaves session log data untouched.
        ExportList exportList = (ExportList)getDataFromContext("{exportList}", jobContext);
        ExportRequest exportRequest = (ExportRequest)getDataFromContext("{exportRequest}", jobContext);
        ExportJobData exportJobData = (ExportJobData)getDataFromContext("{exportJobData}", jobContext);
        
        if(log.isDebugEnabled()) {
            log.debug("Processing export list: " + exportList);
            log.debug("Processing export job data: " + exportJobData);
            log.debug("Processing export request: " + exportRequest);
        }
        
		try {            
            // The session log tag is set only when session logging is enabled, and the finally
            // block below clears it on both success and failure.
            if(LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.setSessionLogData(securitySession, "ASYNC-SERVER");
            }
                	
    		/** 
    		 * Start content retrieval
    		 */
            RetrieveExportContentAsyncTask task = new RetrieveExportContentAsyncTask(exportJobData, exportRequest, exportList);
    		// Executing the task only requests the content retrieval; the monitor started next is
    		// what follows its progress using the request, job data, list and login name.
    		task.execute(getTaskRequest(), securitySession);
    		
    		log.debug("Content restore requested. Starting content monitor...");
    		/**
    		 * Start monitoring of content retrieval
    		 */
    		ExportStatusTimerServices.getInstance().monitorExportContent(exportRequest, exportJobData, exportList, securitySession.getLoginName());
        }
    	catch (Throwable t) {
    	    // The job id text falls back to "null" so the log messages below can still be built
    	    // when the job data was missing from the context.
    	    String jobId = exportJobData != null ? Long.toString(exportJobData.getJobId()) : "null"; 
    		// Only BaseTeamsException failures are logged here; other throwables are wrapped below
    		// and logged by whatever receives the rethrown exception.
    		if (t instanceof BaseTeamsException) {
    			LogUtils.logException((BaseTeamsException)t, "Unable to process Async export job " +jobId, true);
    		}
    		BaseTeamsException bte = null;
    		if (t instanceof BaseTeamsException) {
    			bte = (BaseTeamsException)t;
    		}
    		else {
    			bte = new BaseTeamsException("message.error.common.internal-processing-error", "Async export processing failed", t);
    		}
    		// Without an export list no failed event is sent; the exception is still rethrown.
    		if (exportList != null) {
    		    try {
    		        ExportEventUtil.sendExportJobFailedEvent(exportRequest, exportList, exportJobData, bte, securitySession);
    		    }
    		    catch (BaseTeamsException te) {
    		        // An error while sending the failed event is logged and swallowed so the
    		        // original exception is the one thrown.
    		        LogUtils.logException(te, "Unable to send failed job event for job "+jobId, false);
    		    }
    		}
    		throw bte;
    	}
    	finally {
            if(LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.clearSessionLogData("ASYNC-SERVER");
            }
		}
		return StepStatus.COMPLETED;
	}	
}
