/*
 * Runs the delivery transformation for an export job and then records where the delivered output
 * went. The export list, request and job data are read from the job context. A named-location
 * transformation runs on the export directory with the request's delivery template. When the
 * result carries a transfer scheme, the scheme and its file pointer are put in the job context and
 * saved on the job's managed directory, and then export end events are sent. Any throwable sends a
 * job-failed event and propagates as a BaseTeamsException, so the step only returns COMPLETED when
 * every call above it succeeded.
 */
package com.weldero.server.job.step.export;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.export.task.PerformNamedLocationTransformationTask;
import com.eldanex.server.export.util.ExportEventUtil;
import com.eldanex.server.manageddirectory.task.RetrieveManagedDirectoryByJobIdTask;
import com.eldanex.server.manageddirectory.task.UpdateManagedDirectoryTask;
import com.eldanex.server.transformer.ManagedDirectoryTransformerResult;
import com.weldero.job.JobContext;
import com.weldero.server.job.step.AbstractBaseStep;
import com.weldero.server.job.step.JobData;
import com.weldero.server.job.step.StepStatus;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *	Performs Delivery Export Job Step transformation processing
 */
public class PerformDevliveryExportJobStep extends AbstractBaseStep {
	
	/** Log instance */
    private static final Log log = LogFactory.getLog(PerformDevliveryExportJobStep.class);
    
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
    	// The initiator login id is used here only in the debug output below.
    	String loginId = jobData.getInitiatorLoginId();
    	// The casts assume the context stores these three objects under these exact keys with
    	// these types; a different type fails with a ClassCastException, which is not inside the
    	// try and so sends no failed event.
    	ExportList exportList = (ExportList)getDataFromContext("{exportList}", jobContext);
    	ExportRequest exportRequest = (ExportRequest)getDataFromContext("{exportRequest}", jobContext);
    	ExportJobData exportJobData = (ExportJobData)getDataFromContext("{exportJobData}", jobContext);
		
		if(log.isDebugEnabled()) {
			log.debug("Processing export list: " + exportList);
			log.debug("Processing export job data: " + exportJobData);
			log.debug("Processing export request: " + exportRequest);
			log.debug("Processing export user id: " + loginId);
		}
          
		try {              		
        	/** Handle Delivery Transformation */
    		log.debug("calling delivery task");	
            // The transformation works on the directory whose id the export result holds, using
            // the request's delivery template as the transformer to apply.
            PerformNamedLocationTransformationTask performNamedLocationTransformationTask = new PerformNamedLocationTransformationTask(exportJobData.getExportResult().getExportDirectoryId(), exportRequest.getDeliveryTemplate());
            TaskResult<ManagedDirectoryTransformerResult> result = performNamedLocationTransformationTask.execute(getTaskRequest(), securitySession);
            ManagedDirectoryTransformerResult managedDirectoryTransformerResult = result.getResultObject();
            
            // An unsuccessful transformation becomes an exception, which the catch below turns
            // into a job-failed event before rethrowing it unchanged.
            boolean transformationSuccessful = managedDirectoryTransformerResult.isTransformationSuccessful();
            if (!transformationSuccessful) {
            	throw new BaseTeamsException("message.error.common.internal-processing-error", "Delivery transformation failed", (Throwable)null);
            }
            
            Map<String, String> deliveryInfo = managedDirectoryTransformerResult.getDeliveryInfo();
            // When the transformation did not succeed the job is reported as failed below
            // and no export end events are sent.
            if (transformationSuccessful) {
				// Without a TRANSFER_SCHEME entry neither the context nor the managed directory is
				// touched, and the step goes straight to the end events.
				String transferScheme = deliveryInfo.get("TRANSFER_SCHEME");
				String transferSchemeFilePointer = null;
				if (transferScheme!=null) 	{
					transferSchemeFilePointer = deliveryInfo.get("TRANSFER_SCHEME_FILE_POINTER");
					// The pointer goes into the context only for schemes other than HTTP, compared
					// ignoring case, so "http" is skipped as well; the managed directory below
					// still receives the pointer, possibly null, for every scheme.
					if (transferSchemeFilePointer != null && !transferScheme.equalsIgnoreCase("HTTP")){						
						this.setDataToContext("{exportTransferSchemeFilePointer}", transferSchemeFilePointer, jobContext);
					}		
					
					// The managed directory is looked up by the request's job id, not by the
					// export directory id used for the transformation.
					RetrieveManagedDirectoryByJobIdTask retrieveManagedDirectoryByJobIdTask = new RetrieveManagedDirectoryByJobIdTask(exportRequest.getJobId().asLong());
					TaskResult<ManagedDirectory> taskResult = retrieveManagedDirectoryByJobIdTask.execute(this.getTaskRequest(), securitySession);
					ManagedDirectory managedDirectory = taskResult.getResultObject();
					// If no managed directory exists for the job, the scheme is not persisted and
					// no error is raised.
					if (managedDirectory!=null) {
						managedDirectory.setTransferScheme(transferScheme);
						managedDirectory.setTransferFilePointer(transferSchemeFilePointer);
						UpdateManagedDirectoryTask updateManagedDirectoryTask = new UpdateManagedDirectoryTask(managedDirectory);
						updateManagedDirectoryTask.execute(this.getTaskRequest(), securitySession);
					}
				}
            }

            
            // End events are sent only after the transformation and the optional managed directory
            // update have both finished without throwing.
            ExportEventUtil.sendExportEndEvents(exportRequest, exportList, exportJobData, securitySession, false);
		}
		catch (Throwable t) {
    		// Only the throwable's string form is logged here, with no stack trace.
    		log.error("Unable to process export : " + t);
    		BaseTeamsException bte = null;
    		// A BaseTeamsException is passed on as it is; any other throwable is wrapped with the
    		// generic internal-processing-error key so callers see a single exception type.
    		if (t instanceof BaseTeamsException) {
    			bte = (BaseTeamsException)t;
    		}
    		else {
    			bte = new BaseTeamsException("message.error.common.internal-processing-error", "Async export processing failed", t);
    		}
    		
    		// If sending the failed event itself fails, that error is only logged, so the caller
    		// still receives the original exception.
    		try {
    			ExportEventUtil.sendExportJobFailedEvent(exportRequest, exportList, exportJobData, bte, securitySession);
    		}
    		catch (BaseTeamsException beee) {
    			LogUtils.logException(beee);
    		}
    		throw bte;
    	}
		return StepStatus.COMPLETED;
	}	
}
