package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.legacy.LegacyConstants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.DeletedUoiInfo;
import evsara.uoi.engine.UoiManagement;

/**
 * Performs common work for Legacy delete-management tasks (soft delete, soft undelete,
 * and purge).
 */
public abstract class BaseLegacyDeleteManagementTask extends TeamsTask {
	
	
	private static final Log log = LogFactory.getLog(BaseLegacyDeleteManagementTask.class);
		
	/**
	 * The delete source object that contains the uoi ids and the user id.
	 */
	private UoiManagement _uoiManagement;
	
	
	/**
	 * The management object supplies the uoi list and the flag for assets locked by other users.
	 * executeTask reads its uoi list without a null check.
	 */
	public BaseLegacyDeleteManagementTask(UoiManagement mgt){
		_uoiManagement = mgt;
	}
	
	/**
	 * Template method for pre-processing assets before processing.
	 * @param assets The non-null assets that will be processed.
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected abstract void preProcessAssets(AssetEntity[] assets,TaskRequest request,SecuritySession session) throws BaseTeamsException ;
	
	/**
	 * Template method for post-processing assets after processing is complete.
	 * @param assets The assets that were processed.
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected abstract void postProcessAssets(AssetEntity[] assets,TaskRequest request,SecuritySession session) throws BaseTeamsException ;
	
	/**
	 * Returns the underlying delete management task, configured with the appropriate implementation
	 * for its context.
	 * @param assets The list of assets that may be processed by this task.
	 * @param session The current security session.
	 * @return
	 */
	protected abstract TeamsTask getDeleteManagementTask(AssetEntity[] assets, SecuritySession session);
	
	/**
	 * Indicates whether assets that are currently locked by other users should be
	 * processed.
	 * @return
	 */
	protected boolean isAllowOperationsOnAssetsLockedByOtherUsers(){
		// Defaults to false when no management object was given, so locks held by other users are
		// respected.
		boolean isAllow = false;
		if (_uoiManagement != null){
			isAllow = _uoiManagement.isAllowOperationsOnAssetsLockedByOtherUsers();
		}
		return isAllow;
	}
	
	
	
	/**
	 * Builds a set of asset ids that are not currently locked. The ids in this set
	 * need to be locked per legacy semantics.
	 * @param assets
	 * @return An new HashSet that contains the AssetId that need to be locked before processing.
	 */
	private HashSet buildIdSetOfAssetsThatNeedToBeLocked(AssetEntity[] assets){
		log.trace(">>buildIdSetOfAssetsThatNeedToBeLocked()");
		boolean debug = log.isDebugEnabled();
		
		// Sized to the asset count with load factor 1, so the set never rehashes even if every
		// asset is unlocked.
		HashSet needsLockedIdSet = new HashSet(assets.length,1);
		for (int i = 0; i < assets.length; i++){	
			// Only assets with no lock at all are collected. Assets already locked by anyone are
			// neither locked nor later unlocked by this task.
			if (!assets[i].getAsset().isLocked()){
				needsLockedIdSet.add(assets[i].getAsset().getAssetId());//This asset must be locked.
				if (debug){
					log.debug("Asset " + assets[i].getAsset().getAssetId() + " needs to be locked.");
				}
			}
			
		}

		
		log.trace("<<buildIdSetOfAssetsThatNeedToBeLocked()");
		return needsLockedIdSet;
	}
	
	
	
	
	
	
	@Override
	protected TaskResult<UoiManagement> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		if (log.isDebugEnabled()){
			log.debug("Processing UoiManagement:" + _uoiManagement);
		}
		//Get a list of the assets to delete.
		DeletedUoiInfo[] infos = _uoiManagement.getUoiList();
		// An empty or missing list is rejected before any retrieval, locking or processing.
		if (infos == null || infos.length == 0){
			throw new BaseTeamsException("message.error.common.empty-asset-list","No uois to delete.");
		}
		
		// assetIds keeps the index order of infos, and the retrieved assets array follows it. The
		// result loop relies on assets[i] belonging to assetIds[i].
		AssetIdentifier[] assetIds = new AssetIdentifier[infos.length];
		for (int i = 0; i < assetIds.length; i++){
			assetIds[i] = new AssetIdentifier(infos[i].getUoiId());
		}
		
		//The management object to return.
		UoiManagement returnMgt = new UoiManagement();
		// The returned management object carries the caller's user id, whether or not anything
		// fails.
		returnMgt.setUserId(session.getUserId().asString());
		
		//Retrieve all of the assets
		TaskResult retrResult = new RetrieveAssetsTask(assetIds).execute(request, session);
		// This array may hold null entries for ids that no longer exist. The retrieve result is
		// then not successful.
		AssetEntity[] assets = (AssetEntity[])retrResult.getResultObject();
		
		//Some assets may no longer exist.
		boolean nullAssetsReturned = false;
		AssetEntity[] nonNullAssets = null;
		//If some assets were not retrieved, we must construct a non null copy to pass along.
		if (!retrResult.isResultSuccessful()){
			log.debug("Some assets could not be retrieved.");
			
			nullAssetsReturned = true;
			
			// Only non-null entities go on to processing, so the subclass hooks and the delete
			// task never see a null asset.
			ArrayList nonNullList = new ArrayList(assets.length);
			for (int i = 0; i < assets.length; i++){
				// Reading the container type forces it to load while the entity is at hand, before
				// the entity is passed to the processing tasks.
				if (assets[i]!=null){
					//Get the type of container to force it to load.
					if (assets[i] instanceof ContainerEntity){
						((ContainerEntity)assets[i]).getContainerTableEntity().getContainerType().getContainerType();
					}

					nonNullList.add(assets[i]);
				}
			}
			
			//Remove the nulls
			nonNullAssets = (AssetEntity[])nonNullList.toArray(new AssetEntity[nonNullList.size()]);
		}else{
			// Same loading as the other branch. Here every entry is non-null, so the copy keeps
			// the original indexes.
			nonNullAssets = new AssetEntity[assets.length];
			for (int i = 0; i < assets.length; i++){
				//Get the type of container to force it to load.
				if (assets[i] instanceof ContainerEntity){
					((ContainerEntity)assets[i]).getContainerTableEntity().getContainerType().getContainerType();
				}
				nonNullAssets[i] = assets[i];
			}
		}
		
		
		//
		//perform the processing.
		//
		
		//Actual processing
		preProcessAssets(nonNullAssets,request,session);
		
		// The lock set is built after preProcessAssets, so it sees any lock changes that hook
		// made.
		AssetIdMap idToAssetEntityMap = AssetEntityUtil.buildAssetIdToAssetEntityMap(nonNullAssets);
		HashSet needsLockedIdSet = buildIdSetOfAssetsThatNeedToBeLocked(nonNullAssets);
		// The lock task is skipped when every asset already carries a lock.
		if (!needsLockedIdSet.isEmpty()){
			lockUnlockedAssets(idToAssetEntityMap.asMap(),needsLockedIdSet,request,session);
		}
		
		
		// Update the bulk processing error handling to continue and process remaining.
		request.setBulkErrorHandlingAction(BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
		// With CONTINUE_AND_PROCESS_REMAINING one failing asset does not stop the rest. Per-asset
		// failures come back in the BulkAssetResult details.
		TaskResult delMgtResult = getDeleteManagementTask(nonNullAssets,session).execute(request,session);
				
		//
		//Construct the results.
		//
		//If all were successful, then we can return now.
		if (!nullAssetsReturned && delMgtResult.isResultSuccessful()){
			log.debug("All assets succeeded.");
		}else{
			log.debug("One or more assets failed.");
			//Some failed, so we need to map the results back to uoi infos.
			HashSet failedAssetIds = new HashSet(nonNullAssets.length);
			boolean debug = log.isDebugEnabled();
			BulkAssetResult assetResult = (BulkAssetResult)delMgtResult.getResultDetails();
			ArrayList infoList = new ArrayList(assetResult.getListOfFailedAssetId().size());
			// The loop walks the original ids rather than nonNullAssets, so ids whose assets
			// vanished are reported as well.
			for (int i = 0; i < assetIds.length; i++){
				AssetIdentifier assetId = assetIds[i];
				if (debug){
					log.debug("Evaluating asset " + assetId);
				}
				
				// A null entry means retrieval found no asset for this id. It is reported with its
				// own error code, separate from the generic one.
				if (assets[i] == null){
					log.debug("Asset was not found.");
					//Asset is null, and must have been deleted out from under us.
					DeletedUoiInfo info = new DeletedUoiInfo();
					info.setUoiId(assetId.asString());
					info.setConstraints(new String[]{"Asset has already been purged."});
					info.setErrorCode(Integer.toString(LegacyConstants.E_DELETE_FAILED_UOI_PURGED));
					infoList.add(info);
				}else{
					if (assetResult.getAssetIdToExceptionMap().containsKey(assetId)){
						log.debug("Asset failed processing");
						Exception e = assetResult.getAssetIdToExceptionMap().get(assetId);
						DeletedUoiInfo info = new DeletedUoiInfo();
						info.setUoiId(assetId.asString());
						info.setConstraints(new String[]{e.getMessage()});
						info.setName(assets[i].getAsset().getName());
						if (e instanceof BaseTeamsException){
							// For Teams exceptions the message id becomes the error code, so
							// callers can tell failure kinds apart.
							info.setErrorCode(((BaseTeamsException)e).getMessageId());
						}else{
							info.setErrorCode(Integer.toString(LegacyConstants.E_DELETE_UOIS_FAILED));// generic error code 
						}
						infoList.add(info);
						// Only failed assets are added here. This set narrows the lock set in
						// unlockLockedAssetsThatFailed, so successful assets keep their locks.
						failedAssetIds.add(assets[i].getAsset().getAssetId());
					}else{
						log.debug("Asset delete was successful");
					}
				}
				
			}
			
			returnMgt.setUoiList((DeletedUoiInfo[])infoList.toArray(new DeletedUoiInfo[infoList.size()]));
			// The whole response gets the generic error code once any id fails or goes missing.
			returnMgt.setErrorCode(LegacyConstants.E_DELETE_UOIS_FAILED); //set the generic error code.
			
			
			//Unlock the assets that we locked for the failed items.
			log.debug("Unlocking the failed assets that we locked...");
			// Only ids this task locked itself are candidates for unlocking. Locks that existed
			// beforehand stay in place.
			unlockLockedAssetsThatFailed(idToAssetEntityMap.asMap(),needsLockedIdSet,failedAssetIds,request,session);
		}
		
		//Actual processing
		postProcessAssets(nonNullAssets,request,session);
	
		TaskResult<UoiManagement> result = new TaskResult<UoiManagement>();
		result.setResultObject(returnMgt);
		log.trace("<<executeTask()");
		return result;
	}

	
	/**
	 * Unlocks all of the given assets that are currently locked by a user other than the current user.
	 * @param assets
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	protected void unlockAssetsNotLockedByCurrentUser(AssetEntity[] assets,TaskRequest request,SecuritySession session) throws BaseTeamsException {
		log.trace(">>unlockAssetsNotLockedByCurrentUser()");
		
		ArrayList unlockList = new ArrayList(assets.length);
		
		boolean debug = log.isDebugEnabled();
		
		for (int i = 0; i < assets.length; i++){	
			if (assets[i].getAsset().isLocked()){
				if (!AssetEntityUtil.isAssetLockedByUser(assets[i],session)){
					unlockList.add(assets[i]);
					if (debug)
						log.debug("Added asset " + assets[i].getEntityId() + " for unlock");
				}
			}
		}
		
		
		if (!unlockList.isEmpty()){
		
			log.debug("Unlocking assets...");
			AssetEntity[] unlockAssets = (AssetEntity[])unlockList.toArray(new AssetEntity[unlockList.size()]);
			// Any unlock failure aborts with an exception. Assets unlocked earlier in the same
			// call are not relocked.
			TaskResult unlockResult = new UnlockAssetsTask(unlockAssets).execute(request, session);
			if (!unlockResult.isResultSuccessful()){
				throw new BaseTeamsException("message.error.default", 
						"Unable to lock assets before undelete");
			}
			log.debug("Assets unlocked.");
		}
		
		log.trace("<<unlockAssetsNotLockedByCurrentUser()");
	}
	

	
	/**
	 * 
	 * @param idToAssetEntityMap   The mapping of asset ids to entities.
	 * @param needsLockedIdSet     The set of assets that need to be locked.
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void lockUnlockedAssets(Map idToAssetEntityMap,HashSet needsLockedIdSet,TaskRequest request,SecuritySession session) throws  BaseTeamsException{
		log.debug("Locking unlocked assets...");
		// Every id in the set came from an entity in the map, so each lookup finds an entity.
		AssetEntity[] lockAssets = new AssetEntity[needsLockedIdSet.size()];
		Iterator ids = needsLockedIdSet.iterator();
		for (int i = 0; ids.hasNext(); i++) {
			lockAssets[i] =	(AssetEntity)idToAssetEntityMap.get(ids.next());
		}
		
		new LockAssetsTask(lockAssets).execute(request,session);
	}
	

	/**
	 * After processing, unlocks the assets that were locked by this task
	 * and are in the given set of failed asset ids.
	 * @param idToAssetEntityMap
	 * @param needsLockedIdSet
	 * @param failedAssetIds
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	private void unlockLockedAssetsThatFailed(Map idToAssetEntityMap,HashSet needsLockedIdSet,HashSet failedAssetIds,TaskRequest request,SecuritySession session) throws  BaseTeamsException{
		// This changes the caller's set in place. Afterwards it holds only ids that this task
		// locked and that appear in failedAssetIds.
		needsLockedIdSet.retainAll(failedAssetIds);//any assets that failed must be unlocked.
		if (!needsLockedIdSet.isEmpty()){
			AssetEntity[] unlockAssets = new AssetEntity[needsLockedIdSet.size()];
			Iterator ids = needsLockedIdSet.iterator();
			for (int i = 0; ids.hasNext(); i++) {
				unlockAssets[i] =(AssetEntity)idToAssetEntityMap.get(ids.next());
			}
			new UnlockAssetsTask(unlockAssets).execute(request,session);
		}
		
		log.debug("Unlocked the failed assets.");
	}
	
	

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException { }

}
