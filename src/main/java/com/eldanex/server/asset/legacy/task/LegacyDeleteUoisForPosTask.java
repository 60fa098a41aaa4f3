/*
 * Looks up the asset ids at given page positions of a stored result set and deletes those assets
 * through LegacyDeleteUoisTask. executeTask asks AssetEntityStorageManager for the ids at the
 * positions carried by the ListPositions object, wraps each id in a DeletedUoiInfo with only the
 * id filled in, and puts them into a new UoiManagement. It then runs the delete task with the same
 * request and session and returns that task's result unchanged.
 */
package com.eldanex.server.asset.legacy.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.uoi.engine.DeletedUoiInfo;
import evsara.uoi.engine.ListPositions;
import evsara.uoi.engine.UoiManagement;

/**
 * Deletes the uois for a specific set of page positions.
 */
public class LegacyDeleteUoisForPosTask extends TeamsTask {

   private static final Log log = LogFactory.getLog(LegacyDeleteUoisForPosTask.class);
   
   /**
    * getUoiPosns on this object supplies both the result set id and the page positions used for
    * the lookup.
    */
   private ListPositions _listPositions;

   /**
    * Constructor
    * @param listPos
    */
   public LegacyDeleteUoisForPosTask(ListPositions listPos) {
      super();
      _listPositions = listPos;
   }

   /**
    * Empty validation.
    *
    * @param request
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
         throws BaseTeamsException {

   }


   /**
    * Delete the UOIs
    *
    * @param request
    * @param session
    * @throws com.eldanex.common.exception.BaseTeamsException
    */
   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
         throws BaseTeamsException {

      log.trace(">>executeTask()");
      // get the assetids
      AssetIdentifier[] assetIds = AssetEntityStorageManager.
                                      getInstance().
                                         retrieveAssetIdsFromResultSetForPositions(_listPositions.getUoiPosns().getId(),
                                                                                    _listPositions.getUoiPosns().getPagePositions(),
                                                                                    request.getStorageContext(),
                                                                                    session);
      if (log.isDebugEnabled()) {
         // Arrays.toString prints any null ids as "null".
         log.debug("Found these ids: " + Arrays.toString(assetIds));
      }
      
      // build the legacy UoiManagement object
      UoiManagement mgt = new UoiManagement();
      DeletedUoiInfo[] infos = new DeletedUoiInfo[assetIds.length];
      for (int i=0; i<infos.length; i++) {
         // A null id becomes an empty string rather than being dropped, so the list has exactly
         // one entry per id returned by the lookup.
         String assetIdString = (assetIds[i] != null ? assetIds[i].asString() : "");
         // Only the id is set; the other five constructor arguments are empty strings.
         infos[i] = new DeletedUoiInfo(assetIdString, "", "", "", "", "");
      }
      mgt.setUoiList(infos);

      // The exit trace is logged before the delete task runs.
      log.trace("<<executeTask()");
      // run the task ------------------------
      return new LegacyDeleteUoisTask(mgt).execute(request, session);
   }

}
