/*
 * Runs the asset-level transformations of an export job and returns the job's ExportResult. It
 * picks the directory to work in, hands the work to ExportTaskHelper and rebuilds the result info.
 * It then updates the job context and sends the completion event. All state lives in the
 * ExportJobData, ExportList and ExportRequest given at construction, and the helper calls read and
 * change that shared job data in this order.
 */
package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.util.ExportEventUtil;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RunAssetLevelTransformationsTask 
						extends TeamsTask<ExportResult> {

	private static final Log log = LogFactory.getLog(RunAssetLevelTransformationsTask.class);
	
	// set at construction time
	private ExportJobData exportJobData	= null;
	private ExportList exportList = null;   
	private ExportRequest exportRequest = null;
	
	public	RunAssetLevelTransformationsTask(ExportJobData exportJobData
									, ExportList exportList
									, ExportRequest exportRequest)
	{
		this.exportJobData = exportJobData;
		this.exportList = exportList;
		this.exportRequest = exportRequest;
	}
		
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	protected void validateRequestAndParameters(
				TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Every field is required, and a null in any of them fails validation.
		super.assertParameterNotNull("exportJobData", exportJobData);
		super.assertParameterNotNull("exportList", exportList);
		super.assertParameterNotNull("exportRequest", exportRequest);
	}

	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	protected TaskResult<ExportResult> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");

		ExportResult result = null;
		TaskResult<ExportResult> taskResult = new TaskResult<ExportResult>();

        try
        {
	        // Perform transformations at Asset level
	        File workingDir = exportJobData.getExportResult().getWorkingDir();
	        	        
	        log.debug("peforming Asset level transformations");
	        
			//	locate the working dir ... if none was used, point to the exportdir
			if(workingDir == null)
			{
				// With no working directory, the transformations run straight in the export
				// directory, and the job data records that no working area was used.
				workingDir = exportJobData.getExportResult().getExportDir();
				exportJobData.setWorkingAreaUsed(false);
			}
						
			// The helper receives the directory chosen above, which is the export directory
			// whenever the working directory was null.
			ExportTaskHelper.performAssetTransformations(exportJobData
											, exportList
											, exportRequest
											, request
											, workingDir
											, session);
	
			//#- Build the ExportResult object
			ExportTaskHelper.updateResultInfo(exportJobData, exportRequest);
	
	        // From here on result is non-null, and that decides how the catch below treats a
	        // failure.
	        result = exportJobData.getExportResult();
	        
	        log.debug("updating ExportProcessContext");
	        ExportTaskHelper.updateExportJobContext(exportRequest, exportList, exportJobData, session);
	        
	        ExportEventUtil.sendAssettransformationsCompleteEvent(exportRequest, Long.toString(exportJobData.getJobId()),
	        		exportList.getName() ,session);
        }
        catch(BaseTeamsException bte)
        {
        	// A BaseTeamsException is passed up unchanged rather than being caught and wrapped by
        	// the generic handler.
        	throw bte;
        }
        catch(Exception e)
        {
        	log.error("Unable to process export : ", e);
        	// Once the result is built, a failure of the job context update or the event is only
        	// logged: an export that does not run as a job has no job context.
        	if (result == null)
        	{
        		// Failures from the transformations or the result update leave result null. They
        		// are rethrown wrapped in an unchecked RuntimeException that keeps the original
        		// cause.
        		throw new RuntimeException("Unable to process export", e);
        	}
        }
        
        log.trace("<<executeTask()");

        taskResult.setResultObject(result);
        return taskResult;
	}
}
