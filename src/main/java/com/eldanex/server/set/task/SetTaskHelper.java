package com.eldanex.server.set.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsTask;
import com.eldanex.server.common.task.TaskExecutionOptions;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.set.entity.SetEntity;
import com.eldanex.server.set.entity.SetStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.set.Set;
import com.eldanex.set.SetElement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shared checks for the set tasks; every failure is a BaseTeamsException carrying a message key.
 */
class SetTaskHelper
{
   private static final Log log = LogFactory.getLog(SetTaskHelper.class);

   /**
    * Removes duplicate Set elements.
    */
   public static List<SetElement> removeDuplicateSetElements(Set set) {

      List<SetElement> elements = set.getElements();
      List<SetElement> elementsNoDuplicates = null;
      if (elements != null) {
         elementsNoDuplicates = new ArrayList<SetElement>();
         for (SetElement se : elements) {
            if (!elementsNoDuplicates.contains(se)) {
               elementsNoDuplicates.add(se);
            }
         }
      }
      return elementsNoDuplicates;
   }


   /**
    * This method performs some sanity checks on a Set before saving it.
    * If any of these checks fail, then an exception is raised.
    * (1) Name must not be null or empty string.
    * (2) Name must be unique in the context of the user who is creating the set
    * @param set
    * @param request
    * @param session
    */
   public static void verifySetForSaving(Set set, TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      log.trace(">>verifySetForSaving()");

      StorageContext context = request.getStorageContext();
      if ( set.getName() == null || set.getName().length() == 0 ) {
         throw new BaseTeamsException("message.error.set.invalid-set-name", "Null or empty set name is not allowed");
      }

      if (set.getSetType() == null ) {
         throw new BaseTeamsException("message.error.common.invalid-request", "Set type attribute is required");
      }

      // A match with the same name, visibility and type is allowed only when it is this same set,
      // so updating a set without renaming it does not fail.
      SetEntity existingSet = SetStorageManager.getInstance().getSetByName(set.getName(), set.isPublic(), set.getSetType(), context, session);
      if ( existingSet != null
              && ( set.getId() == null || !set.getId().equalsId(existingSet.getSet().getId())) ) {
         throw new BaseTeamsException("message.error.set.set-name-not-unique", "Set name " + set.getName() + " is not unique.");
      }

      List<SetElement> elements = set.getElements();
      if (elements != null && !elements.isEmpty()) {
         List<AssetIdentifier> assetIdList = new ArrayList<AssetIdentifier>(elements.size());
         for ( SetElement se : elements )
         {
            // Elements are compared by the asset id built from the element id, so two elements
            // that differ elsewhere but point at one asset are still rejected.
            AssetIdentifier assetId = new AssetIdentifier(se.getElementId().asString());
            if (assetIdList.contains(assetId)) {
               throw new BaseTeamsException("message.error.set.duplicate-asset-id", "Asset with id " + assetId +
                       " was duplicated in set " + set.getId() + " - this is not allowed", set.getId());
            }
            assetIdList.add(assetId);
         }

         // make sure that this set doesn't contain any deleted assets
         RetrieveAssetsTask retrieveAssetsTask = new RetrieveAssetsTask(assetIdList);
         // set the "fail fast" flag of all-or-nothing so that an exception will be thrown if one of the assets fails
         request.addExecutionOptions(new TaskExecutionOptions(BulkProcessingConstants.ErrorHandlingActions.ALL_OR_NOTHING, false,false));
         AssetEntity[] assetEntities = null;
         try {
            assetEntities = retrieveAssetsTask.execute(request,session).getResultObject();
         } finally {
            // remove the all-or-nothing option since subsequent operations may need to be more forgiving about
            // individual failures
            request.removeExecutionOptions();
         }
         for (int i=0;i<assetEntities.length;i++) {
            if (assetEntities[i].getAsset().isDeleted()) {
               throw new BaseTeamsException("message.error.set.cannot-save-deleted-asset-in-set", "Saving a deleted " +
                       "asset in a set is not allowed. The offending asset has an id " + assetEntities[i].getAsset().getAssetId());
            }
         }
      }

      log.trace("<<verifySetForSaving()");
   }

   /**
    * Passes only when the set is locked and its update user is the session user; an unlocked set
    * or another user's lock throws.
    */
   public static void verifySetIsLocked( SecuritySession session, SetEntity se )
           throws BaseTeamsException
   {
      if ( !se.getSet().isLocked() ) {
         throw new BaseTeamsException("message.error.set.cannot-update-unlocked-set",
            "Cannot perform set update. Set " + se.getSet().getName() +
            " with id " + se.getSet().getId() + " is not locked", se.getSet().getId() );
      } else {
         if ( !session.getUserId().equalsId(se.getSet().getUpdateUserId())) {
            throw new BaseTeamsException("message.error.set.set-locked-by-another-user", "Set " + se.getSet().getName() +
                    " with id " + se.getSet().getId() + " cannot be updated by " + session.getLoginName() +
                    " as it is locked by user with id " + se.getSet().getUpdateUserId(), se.getSet().getId() );
         }
      }
   }
}
