package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.job.entity.JobAssetsEntity;
import com.weldero.server.job.entity.JobStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stores job and asset identifiers into job assets database table
 *  
 * For each given asset, a row in the job assets database table will be created based on given job id
 * 
 */
public class SaveJobAssetsTask extends TeamsTask<Void> {

	private static final Log log = LogFactory
			.getLog(SaveJobAssetsTask.class);

	/** Id of the job */
	private Long jobId;
	
	/** List of asset identifiers to create Job Assets object to store into persistence store */
	private List<AssetIdentifier> assetIds;

	/**
	 * Constructor
	 * 
	 * @param jobId - Id of job
	 * @param assetIds - List of asset identifiers
	 */
	public SaveJobAssetsTask(Long jobId,
			List<AssetIdentifier> assetIds) 
	{
		this.jobId = jobId;
		this.assetIds = assetIds;
	}

	/**
	 * Method that validates the request parameters handled by this task and executedTask() method
	 * 
	 * @param request - TaskRequest object containing request parameters and storage context to work with	 
	 * @param session - SecuritySession object containing the security context (user information)
	 *  
	 * @throws BaseTeamsException If Mandatory or invalid parameter is passed
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Both values are required. An empty asset list passes and results in saving an empty
		// list.
		super.assertParameterNotNull("jobId", jobId);
		super.assertParameterNotNull("assetIds", assetIds);
	}
	
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		//Create job assets entities for each asset id in the list
		List<JobAssetsEntity> jobAssetsEntities = new ArrayList<JobAssetsEntity>();
		// Each asset id must be non-null, because asString() is called on it.
		if (assetIds != null) {
			for (AssetIdentifier assetId : assetIds) {
				JobAssetsEntity jobAssetsEntity = new JobAssetsEntity();

				//instantiate new asset identifier so that no state of the
				// asset id passed in is shared with the stored entity
				jobAssetsEntity.setAssetId(new AssetIdentifier(assetId.asString())); 
				// Every row gets the same job id.
				jobAssetsEntity.setJobId(jobId);

				jobAssetsEntities.add(jobAssetsEntity);
			}
		}
		// Called even when the list is empty. All rows go to storage in a single call.
		JobStorageManager.getInstance().saveJobAssets(jobAssetsEntities, 
				request.getStorageContext());
		TaskResult<Void> taskResult = new TaskResult<Void>();
		
		log.trace("<<executeTask()");
		
		return taskResult;
	}
}
