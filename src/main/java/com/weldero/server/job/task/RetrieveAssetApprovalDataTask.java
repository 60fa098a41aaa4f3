/*
 * Builds the approved, rejected and no-operation asset lists for one task from its stored approval
 * records and its asset list. Records are first cut down to one per asset and user. A rejection
 * from any user then outweighs approvals of the same asset. Task assets with no decision are
 * reported as no-operation and also counted as approved. When storage returns no approval list,
 * the result carries no value.
 */
package com.weldero.server.job.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.job.task.AssetApproval;
import com.weldero.job.task.AssetApprovalData;
import com.weldero.job.task.AssetApprovalState;
import com.weldero.server.job.entity.AssetApprovalEntity;
import com.weldero.server.job.entity.TaskAssetEntity;
import com.weldero.server.job.entity.TaskStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task class is responsible for retrieving all approved/rejected assets for a given task.
 * 
 *
 */
public class RetrieveAssetApprovalDataTask extends TeamsTask<AssetApprovalData> {

	private static final Log						log					= LogFactory.getLog(RetrieveAssetApprovalDataTask.class);

	/**
	 * Task whose approvals and assets are read; validateRequestAndParameters requires it to be
	 * non-null.
	 */
	private Long									taskId;

	/**
	 * 
	 * creates RetrieveAssetApprovalDataTask instance
	 * 
	 * @param taskId
	 */
	public RetrieveAssetApprovalDataTask(Long taskId) {

		this.taskId = taskId;
	}
	
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		assertParameterNotNull("taskId", taskId);

	}

	@Override
	protected TaskResult<AssetApprovalData> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");

		TaskResult<AssetApprovalData> taskResult = new TaskResult<AssetApprovalData>();
		List<AssetApprovalEntity> taskAssetApprovalEntities = TaskStorageManager.getInstance().getTaskAssetApprovals(taskId,
				request.getStorageContext());

		log.debug("Retrieving approved/rejected assets in the task. Task id - " + taskId);
		
		if (taskAssetApprovalEntities != null) {
			Set<AssetIdentifier> approvedAssets = new HashSet<AssetIdentifier>();
			Set<AssetIdentifier> rejectedAssets = new HashSet<AssetIdentifier>();
			Map<String, AssetApprovalEntity> filteredMap = new HashMap<String, AssetApprovalEntity>();
			
			for (AssetApprovalEntity taskAssetApprovalEntity : taskAssetApprovalEntities) {
				// The key joins the asset id and the user id, so only the first record a user has
				// for an asset, in storage order, is kept; later records for the same pair are
				// ignored.
				String key = taskAssetApprovalEntity.getAssetId().asString() + "_" + taskAssetApprovalEntity.getUserId().asString();
				if(!filteredMap.containsKey(key))
					filteredMap.put(key,taskAssetApprovalEntity);
			}
			
			if(filteredMap.size()>0) {
				for (AssetApprovalEntity taskAssetApprovalEntity : filteredMap.values()) {
					AssetApproval taskAssetApproval = taskAssetApprovalEntity.getAssetApproval();
						
						if (taskAssetApproval != null) {
							// Rejection wins whatever the iteration order: an approval is skipped
							// if the asset is already rejected, and a rejection removes an earlier
							// approval. Example: asset A approved by u1 and rejected by u2 ends up
							// only in the rejected set. Null approvals and states other than
							// APPROVED and REJECTED are ignored.
							if (AssetApprovalState.APPROVED == taskAssetApproval.getAssetApprovalState()) {
								if(!rejectedAssets.contains(taskAssetApproval.getAssetId())) {
									approvedAssets.add(taskAssetApproval.getAssetId());
								}
							} else if (AssetApprovalState.REJECTED == taskAssetApproval.getAssetApprovalState()) {
								rejectedAssets.add(taskAssetApproval.getAssetId());
								if(approvedAssets.contains(taskAssetApproval.getAssetId())) {
									approvedAssets.remove(taskAssetApproval.getAssetId());
								}
							}
						}
					}
			}
			
			List<TaskAssetEntity> taskAssetEntities = TaskStorageManager.getInstance().getTaskAssets(taskId, request.getStorageContext());
			AssetApprovalData assetApprovalData = new AssetApprovalData();
			// No-operation assets are computed only when the task's asset count differs from the
			// number of decided assets. Example: 5 task assets with 3 approved and 1 rejected
			// leaves 1 asset, which is recorded as no-operation and also added to approved. When
			// the counts match, noOperationAssets is not set.
			if (taskAssetEntities != null && taskAssetEntities.size() != (approvedAssets.size() + rejectedAssets.size())) {
				List<AssetIdentifier> assets = new ArrayList<AssetIdentifier>();
				for(TaskAssetEntity taskAssetEntity : taskAssetEntities) {
					assets.add(taskAssetEntity.getAssetId());
				}
				assets.removeAll(rejectedAssets);
				assets.removeAll(approvedAssets);				
				assetApprovalData.setNoOperationAssets(assets);
				approvedAssets.addAll(assets);					
			}
			// The lists are built from hash sets, so their order is not defined.
			assetApprovalData.setApprovedAssets(new ArrayList<AssetIdentifier>(approvedAssets));
			assetApprovalData.setRejectedAssets(new ArrayList<AssetIdentifier>(rejectedAssets));
			taskResult.setResultObject(assetApprovalData);
		}

		log.trace("<<executeTask()");

		return taskResult;
	}

}
