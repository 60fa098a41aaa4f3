package com.eldanex.server.export.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.ExportJobData;
import com.eldanex.export.ExportList;
import com.eldanex.export.ExportRequest;
import com.eldanex.export.ExportResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.transformer.TransformerConstants;

import java.io.File;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class RunExportAsyncJobTransformationTask.
 */
public class RunExportAsyncJobTransformationTask 
		extends TeamsTask	
{
    private static final Log log = LogFactory.getLog(RunExportAsyncJobTransformationTask.class);
	
	/** The export request. */
	//	set at construction time
	private ExportRequest exportRequest = null;
		
	/** The export job data. */
	private ExportJobData exportJobData = null;
    
    private ExportList exportList = null;
	

	/**
	 * Instantiates a new run export async job transformation task.
	 * 
	 * @param exportList the export list
	 * @param exportJobData the export job data
	 * @param exportRequest the export request
	 */
	public RunExportAsyncJobTransformationTask(ExportList exportList,
											     ExportJobData exportJobData,
											       ExportRequest exportRequest)
	{
		super();
		this.exportRequest = exportRequest;
		this.exportJobData = exportJobData;
        this.exportList = exportList;
	}
		
	
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		 super.assertParameterNotNull("Export Request", 
				 												this.exportRequest);
		 
		 super.assertParameterNotNull("Export Job Data", 
													this.exportJobData);
		 super.assertParameterNotNull("Export List", 
													this.exportList);
	}

	protected TaskResult executeTask(
									TaskRequest request, 
									SecuritySession session)
							throws BaseTeamsException
	{
		log.debug(">>executeTask");
		
		// This may be null, and every step below uses it as is.
		File exportWorkingDir = exportJobData.getExportResult().getWorkingDir();
		
		//	update the content if necessary
		if(exportRequest.getContentRequest() != null &&
				(exportRequest.getContentRequest().isExportMasterContent()
						|| exportRequest.getContentRequest().isExportPreviewContent()) )
		{
            ExportTaskHelper.updateContentInfo(exportJobData.getExportAssetList(), exportWorkingDir, request);
		}
		
        //	Need to check if the transformer is deliver to youtube
        //  then do not write the export descriptor file
        if(!exportRequest.getDeliveryTemplate().getTransformerId().equalsId(new TeamsIdentifier(TransformerConstants.TRANSFORMER_ID_DELIVER_YOUTUBE))
        && (exportRequest.isWriteXml()||exportRequest.isWriteCsv()))
		{
	        log.debug("writing descriptor file");
	        ExportTaskHelper.writeExportDescriptorFile(
	                                                exportWorkingDir, 
	                                                this.exportList,
	                                                this.exportJobData, 
	                                                this.exportRequest, 
	                                                request, session);
		}
		
        log.debug("performing job level transformations");
        // The files returned by the job transformers are what gets packaged. The descriptor is
        // written first so transformers can see it in the working directory.
        List<File> fileList = ExportTaskHelper.performJobTransformations(exportWorkingDir, 
																		exportList,
																		exportJobData,
																		exportRequest, 
																		request, 
																		session);
		
        log.debug("moving the exported content to product area");
		// Packaging runs before cleanup in taskSuccessful, so results must be moved out of the
		// working directory here.
		ExportTaskHelper.packageExportResult(exportJobData, exportWorkingDir, fileList, request, exportRequest, session);
		
		log.debug("<<executeTask");
		return new TaskResult();
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#taskFailed(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void taskFailed(TaskRequest request, SecuritySession session)
	{
		super.taskFailed(request, session);

		
		// make sure to cleanup the original working directory
		
		// cleanup any server resources used for this job (garbage collection)
		cleanupWorkingDirectory();
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#taskSuccessful(com.eldanex.server.common.task.TaskResult, com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void taskSuccessful(TaskResult result, TaskRequest request,
			SecuritySession session)
	{
		super.taskSuccessful(result, request, session);
		
		// make sure to cleanup the original working directory
		
		// cleanup any server resources used for this job (garbage collection)
		cleanupWorkingDirectory();
	}
	
	private void cleanupWorkingDirectory()
	{
		ExportResult er = exportJobData.getExportResult();
		
		ExportTaskHelper.cleanupWorkingDirectory(er.getWorkingDir(), er.getExportDir(), exportRequest);
	}
}
