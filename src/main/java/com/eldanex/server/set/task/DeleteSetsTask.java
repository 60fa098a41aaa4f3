/*
 * Deletes a batch of stored sets by id, but only sets the session user holds locked. The ids are
 * loaded through SetStorageManager, and every loaded set is checked with
 * SetTaskHelper.verifySetIsLocked. Only after all checks pass is the whole list passed to
 * deleteSets, so one unlocked or foreign-locked set makes the call throw with nothing deleted.
 */
package com.eldanex.server.set.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.set.entity.SetEntity;
import com.eldanex.server.set.entity.SetStorageManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteSetsTask extends TeamsTask
{
   private static final Log log = LogFactory.getLog(DeleteSetsTask.class);
   
   private Collection<TeamsNumberIdentifier> _setIds;

   public DeleteSetsTask(Collection<TeamsNumberIdentifier> setIds)
   {
      _setIds = setIds;
   }

   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      log.trace( ">>executeTask()" );
      List<TeamsNumberIdentifier> idList;
      // A List is used as given rather than copied; any other collection is copied because
      // retrieveSets takes a List.
      if ( _setIds instanceof List ) {
         idList = (List) _setIds;
      } else {
         idList = new ArrayList<TeamsNumberIdentifier>( _setIds );
      }            
      List<SetEntity> entityList = SetStorageManager.getInstance().retrieveSets(
              idList, request.getStorageContext(), session );
      for ( SetEntity se : entityList ) {
         // Throws if the set is unlocked or its update user is not the session user;
         // administrators get no exemption on this path.
         SetTaskHelper.verifySetIsLocked( session, se );
      }
      SetStorageManager.getInstance().deleteSets( entityList, request.getStorageContext() );
      TaskResult result = new TaskResult();
      log.trace( "<<executeTask()" );
      return result;
   }

   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      // Rejects both a null and an empty id collection.
      super.assertParameter( "setIds", _setIds != null && !_setIds.isEmpty(),
              "No set ids supplied to the delete sets task" );
   }
}
