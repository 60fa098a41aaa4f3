/*
 * Looks up the transformation status of one asset within one job instance, as a server task. The
 * constructor stores the asset id and job instance id, and validation passes both to the inherited
 * not-null check. executeTask queries the shared TransformerStorageManager instance with them and
 * the request's storage context. It returns the status as the result object.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.dmts.TransformationStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetTransformationStatusTask extends TeamsTask<TransformationStatus> {

	private String assetId;
	
	/**
	 * Held as a primitive, so it always has a value; it is boxed when handed to the not-null
	 * check.
	 */
	private long jobInstanceId;
	
	private static final Log log = LogFactory.getLog(RetrieveAssetTransformationStatusTask.class);
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession sessionObject) throws BaseTeamsException {
		super.assertParameterNotNull("AssetID", assetId);
		super.assertParameterNotNull("Job Instance Id", jobInstanceId);
		
	}
	
	public RetrieveAssetTransformationStatusTask(String assetId,long jobInstanceId)
	{
		this.assetId = assetId;
		this.jobInstanceId = jobInstanceId;
		
	} 


	@Override
	protected TaskResult<TransformationStatus> executeTask(
			TaskRequest request, SecuritySession sessionObject)
			throws BaseTeamsException {	
		log.trace(">>executeTask()");
		// The status is set on the result exactly as returned, with no check, so a null status
		// reaches the caller as a null result object.
		TransformationStatus status = TransformerStorageManager.getInstance().retrieveAssetTransformationStatus(assetId,jobInstanceId, request.getStorageContext());
		TaskResult<TransformationStatus> result = new TaskResult<TransformationStatus>();
		result.setResultObject(status);
		log.trace("<<executeTask()");
		return result;
	}

	

}
