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

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.DeletedUoiInfo;
import evsara.uoi.engine.UoiManagement;

/**
 * Task that handles a evsara.uoi.engine.UoiManagement object for undelete and purge.
 * Has template methods for subclass implementation.
 */
public abstract class BaseLegacyDeleteManagementTask
   extends TeamsTask {

   private static final Log log = LogFactory.getLog(BaseLegacyDeleteManagementTask.class);

   //  fields ---------------------------------------------------------------------------------
   private UoiManagement _uoiManagement;

   /**
    *  constructor
    */
   public BaseLegacyDeleteManagementTask(UoiManagement mgt) {
      _uoiManagement = mgt;
   }

   //~ Template Methods //////////////////////////////////////

   /**
    * Does any pre-processing to the asset list.
    * Must throw exception if unsuccessful.
    *
    * @param assets
    * @throws BaseTeamsException
    */
   protected abstract void preProcessAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session)
         throws BaseTeamsException;

   /**
    * Does any post-processing to the asset list.
    * Must throw exception if unsuccessful.
    *
    * @param assets
    * @throws BaseTeamsException
    */
   protected abstract void postProcessAssets(AssetEntity[] assets, TaskRequest request, SecuritySession session)
         throws BaseTeamsException;

   /**
    * Gets the specific delete management task.
    * @return task
    */
   protected abstract TeamsTask getDeleteManagementTask(AssetEntity[] assets);

   
   //~ Implementation Methods //////////////////////////////////////

   /**
    * Builds a set of asset ids that need to be in a lock before processing
    *
    * @param assets array
    * @return set
    */
   private HashSet buildIdSetOfAssetsThatNeedToBeLocked(AssetEntity[] assets) {
      log.trace(">>buildIdSetOfAssetsThatNeedToBeLocked()");
      boolean debug = log.isDebugEnabled();

      // Sized to the asset count with load factor 1, so the set never rehashes, even when every
      // asset needs a lock.
      HashSet needsLockedIdSet = new HashSet(assets.length, 1);
      for (int i = 0; i < assets.length; i++) {
         // Only assets that are unlocked here are collected. Assets that are already locked are
         // neither locked nor later unlocked by this task.
         if (!assets[i].getAsset().isLocked()) {
            needsLockedIdSet.add(assets[i].getAsset().getAssetId());
            if (debug) {
               log.debug("Asset " + assets[i].getAsset().getAssetId() + " needs to be locked.");
            }
         }
      }
      
      log.trace("<<buildIdSetOfAssetsThatNeedToBeLocked()");
      return needsLockedIdSet;
   }
   
   /**
    * It performs the delete management task
    *
    * @param request task request
    * @param session security session
    * @return TaskResult object
    */
   protected TaskResult<UoiManagement> executeTask(
         TaskRequest request,
         SecuritySession session)
         throws BaseTeamsException {

      // Retrive asset list
      log.trace(">>executeTask()");
      AssetIdentifier[] assetIds;
      AssetEntity[] nonNullAssets; // no nulls in array;
      
      if (log.isDebugEnabled()) {
         log.debug("Processing UoiManagement:" + _uoiManagement);
      }
      DeletedUoiInfo[] infos = _uoiManagement.getUoiList();
      if (infos == null || infos.length == 0) {
         throw new BaseTeamsException("message.error.common.empty-asset-list", "No uois to delete.");
      }
      assetIds = new AssetIdentifier[infos.length];
      for(int i=0; i< assetIds.length; i++) {
         assetIds[i] = new AssetIdentifier(infos[i].getUoiId());
      }

      // building the return object, if there is an error it gets set here
      UoiManagement returnMgt = new UoiManagement();
      returnMgt.setUserId(session.getUserId().asString());

      // perfoming the retrieve task
      TaskResult retrResult = new RetrieveAssetsTask(assetIds).execute(request, session);
      AssetEntity[] assets = (AssetEntity[])retrResult.getResultObject();
      
      boolean nullAssetsReturned = false;
      if (!retrResult.isResultSuccessful()) {
         log.debug("Some assets could not be retrieved.");
         // update the uoi management with errors
         // delete request bad entities, because they won't be found
         nullAssetsReturned = true;
         // Compacts out the nulls so pre-processing, mapping, locking and the delete management
         // task only see assets that were found. The original assets array keeps its positions,
         // and the report loop relies on that.
         ArrayList nonNullList = new ArrayList(assets.length);
         for (int i = 0; i < assets.length; i++) {
            if (assets[i] != null) {
               nonNullList.add(assets[i]);
            }
         }
         nonNullAssets = (AssetEntity[])nonNullList.toArray(
               new AssetEntity[nonNullList.size()]);
      } else {
         nonNullAssets = assets;
      }

      // calling pre processing operation
      preProcessAssets(nonNullAssets, request, session);

      // making mapping
      AssetIdMap idToAssetEntityMap = AssetEntityUtil.buildAssetIdToAssetEntityMap(nonNullAssets);

      // locking the assets that need to be in a lock
      HashSet needsLockedIdSet = buildIdSetOfAssetsThatNeedToBeLocked(nonNullAssets);
      // Skips the lock task when every asset is already locked.
      if (!needsLockedIdSet.isEmpty()) {
         lockUnlockedAssets(idToAssetEntityMap.asMap(), needsLockedIdSet, request, session);
      }

      // prepares the task request
      request.setBulkErrorHandlingAction(
            BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING);
      
      // performing the delete management task
      TaskResult deleteMgtResult = getDeleteManagementTask(nonNullAssets).execute(request, session);

      // allow this task to execute normally
      if (!nullAssetsReturned && deleteMgtResult.isResultSuccessful()) {
         log.debug("All assets succeeded.");
      }
      // check the results, if one failed then make an error object and return it to the servlet
      else {

         log.debug("One or more assets failed.");
         // update the uoi management
         HashSet failedAssetIds = new HashSet(nonNullAssets.length);
         boolean debug = log.isDebugEnabled();
         // The cast assumes the delete management task always returns a BulkAssetResult, even when
         // no asset failed.
         BulkAssetResult assetResult = (BulkAssetResult)deleteMgtResult.getResultDetails();
         ArrayList infoList = new ArrayList(assetResult.getListOfFailedAssetId().size());
         // Walks the ids by position: assets[i] lines up with assetIds[i] and infos[i], which is
         // why the original array with nulls is used here instead of nonNullAssets.
         for (int i=0; i<assetIds.length; i++) {
            AssetIdentifier assetId = assetIds[i];
            
            if (debug) {
               log.debug("Evaluating asset " + assetId);
            }
            
            // A null entry means the asset was not retrieved. It is reported as already purged.
            if (assets[i] == null) {
               log.debug("Asset was not found.");
               DeletedUoiInfo info = new DeletedUoiInfo();
               info.setUoiId(assetId.asString());
               info.setConstraints(new String[]{"Asset has already been purged."});
               info.setErrorCode(Integer.toString(458796));
               infoList.add(info);
            }
            else {
               if (assetResult.getAssetIdToExceptionMap().containsKey(assetId)) {
                  log.debug("Asset failed processing");
                  Exception e = (Exception)assetResult.getAssetIdToExceptionMap().get(assetId);
                  DeletedUoiInfo info = new DeletedUoiInfo();
                  info.setUoiId(assetId.asString());
                  info.setConstraints(new String[]{e.getMessage()});
                  info.setName(assets[i].getAsset().getName());
                  if (e instanceof BaseTeamsException) {
                     info.setErrorCode(((BaseTeamsException)e).getMessageId());
                  }
                  else {
                     info.setErrorCode(Integer.toString(458794));
                  }
                  infoList.add(info);
                  // Only failed assets are added here, so the unlock step below leaves the
                  // successful assets this task locked as they are.
                  failedAssetIds.add(assets[i].getAsset().getAssetId());
               }
               else {
                  log.debug("Asset delete was successful");
               }
            }
         }
         returnMgt.setUoiList((DeletedUoiInfo[])infoList.toArray(new DeletedUoiInfo[infoList.size()]));
         // The overall error code is set whenever this branch runs, even when infoList holds only
         // not-found entries.
         returnMgt.setErrorCode(458794);

         // unlock the failed assets that we locked
         log.debug("Unlocking the failed assets that we locked...");
         // Runs before postProcessAssets, so subclasses see the assets after the unlock.
         unlockLockedAssetsThatFailed(idToAssetEntityMap.asMap(), needsLockedIdSet, failedAssetIds, request, session);
      }

      // calling post processing operation
      postProcessAssets(nonNullAssets, request, session);

      // returning the result
      TaskResult<UoiManagement> result = new TaskResult<UoiManagement>();
      result.setResultObject(returnMgt);
      log.trace("<<executeTask()");
      return result;
   }

    
   /**
    * Unlocks the assets that are locked, but not locked by the user.
    *
    * @param assets an array of assets
    * @param request the current task request
    * @param session the current security session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   protected void unlockAssetsNotLockedByCurrentUser(
         AssetEntity[] assets,
         TaskRequest request,
         SecuritySession session)
         throws BaseTeamsException {

      log.trace(">>unlockAssetsNotLockedByCurrentUser()");
      ArrayList unlockList = new ArrayList(assets.length);
      boolean debug = log.isDebugEnabled();
      for (int i = 0; i < assets.length; i++) {
         // Collects only assets that are locked and whose lock is not held by the session user.
         // Assets the user locked are left alone.
         if (assets[i].getAsset().isLocked() && !AssetEntityUtil.isAssetLockedByUser(assets[i], session)) {
            unlockList.add(assets[i]);
            if (debug) {
               log.debug("Added asset " + assets[i].getEntityId() + " for unlock");
            }
         }
      }

      if (!unlockList.isEmpty()) {
         // there are assets to unlock
         log.debug("Unlocking assets...");
         AssetEntity[] unlockAssets = (AssetEntity[]) unlockList.toArray(new AssetEntity[unlockList.size()]);
         // Any failed unlock aborts the caller with an exception. This differs from the private
         // unlock step, which ignores the result.
         TaskResult unlockResult = new UnlockAssetsTask(unlockAssets).execute(request, session);
         if (!unlockResult.isResultSuccessful()) {
            throw new BaseTeamsException("message.error.default", "Unable to lock assets before undelete");
         }
         log.debug("Assets unlocked.");
      }
      log.trace("<<unlockAssetsNotLockedByCurrentUser()");
   }


   /**
    * Does task request and request parameters validation
    *
    * @param request the current task request
    * @param session the current security session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   protected void validateRequestAndParameters(
         TaskRequest request,
         SecuritySession session)
         throws BaseTeamsException {
   }

   /**
    * Locks the unlocked assets in the list.
    *
    * @param idToAssetEntityMap
    * @param needsLockedIdSet
    * @param request
    * @param session
    */
   private void lockUnlockedAssets(Map idToAssetEntityMap, HashSet needsLockedIdSet, TaskRequest request, SecuritySession session)
      throws BaseTeamsException {

      log.debug("Locking unlocked assets...");
      AssetEntity[] lockAssets = new AssetEntity[needsLockedIdSet.size()];
      Iterator ids = needsLockedIdSet.iterator();
      int i = 0;
      while (ids.hasNext()) {
         // Ids come from the map built over the same assets, so each lookup is expected to hit. A
         // missing id would leave a null in the array.
         lockAssets[i++] = (AssetEntity)idToAssetEntityMap.get(ids.next());
         // what happens if a lock does not occur?
      }
      // The lock result is ignored, so an asset that fails to lock still goes on to processing.
      new LockAssetsTask(lockAssets).execute(request, session);
   }

   /**
    * Unlocks the locked that failed processing.
    *
    * @param idToAssetEntityMap
    * @param needsLockedIdSet
    * @param failedAssetIds
    * @param request
    * @param session
    */
   private void unlockLockedAssetsThatFailed(Map idToAssetEntityMap, HashSet needsLockedIdSet, HashSet failedAssetIds, TaskRequest request, SecuritySession session) 
      throws BaseTeamsException {
      // Changes the caller's set in place. After this call, needsLockedIdSet holds only the
      // intersection of the two sets.
      needsLockedIdSet.retainAll(failedAssetIds);
      if (!needsLockedIdSet.isEmpty()) {
         AssetEntity[] unlockAssets = new AssetEntity[needsLockedIdSet.size()];
         Iterator ids = needsLockedIdSet.iterator();
         int i = 0;
         while (ids.hasNext()) {
            unlockAssets[i++] = (AssetEntity)idToAssetEntityMap.get(ids.next());
         }
         // The unlock result is ignored, and any assets left locked are not reported.
         new UnlockAssetsTask(unlockAssets).execute(request, session);
         // what happens if an unlock does not occur?
      }
      log.debug("Unlocked the failed assets.");
   }
}
