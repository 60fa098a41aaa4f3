/*
 * Sets the stored transcode status for a list of jobs identified by asset ids, as a task run
 * through the TeamsTask framework. The constructor captures the ids and the target status.
 * Validation asserts that the id list is not null. Execution hands the ids, the status's enum name
 * and the request's storage context to the shared storage manager instance, then returns a result
 * holding an empty bulk-processing count.
 */
package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoTranscodeJobStorageManager;
import com.eldanex.video.VideoConstants;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateTranscodeJobStatusTask extends TeamsTask
{
	
	// Instance variables -----------------------------------------------------
	
    // Our logger instance.
    private static Log log = LogFactory.getLog( UpdateTranscodeJobStatusTask.class);	
	/**
	 * Kept by reference and passed unchanged to the storage manager.
	 */
	private List<AssetIdentifier> assetIdList;
	private VideoConstants.VideoTranscodeStatus status;
	
	public UpdateTranscodeJobStatusTask( List<AssetIdentifier> jobIdsList, VideoConstants.VideoTranscodeStatus status ) 
	{	
		this.assetIdList = jobIdsList;
		this.status = status;
    }
	
	
	@Override
	protected TaskResult executeTask( TaskRequest request, SecuritySession securitySession )
			throws BaseTeamsException 
	{		
		log.trace( ">>UpdateTranscodeJobStatusTask" );

		// The status is stored by its enum constant name, so renaming a VideoTranscodeStatus
		// constant changes the stored value.
		VideoTranscodeJobStorageManager.getInstance().updateTranscodeJobStatus( 
						assetIdList, 
						status.name(),
						request.getStorageContext() );
		

		TaskResult result = new TaskResult();
		// Always built with 0, whatever the number of ids, since nothing is read back from the
		// storage call.
		BulkProcessingResult processResult = new BulkProcessingResult(0);
		result.setResultDetails( processResult );		
		
		log.trace( "<<UpdateTranscodeJobStatusTask()" );

		return result;
	}

	@Override
	protected void validateRequestAndParameters( TaskRequest request,
			SecuritySession securitySession ) throws BaseTeamsException 
	{
		assertParameterNotNull( "assetIdList", assetIdList);
	}
	
}
