/*
 * Clears the lock flag on a batch of stored sets. Sets are loaded through SetStorageManager, and
 * each is checked and changed in memory. All of them are saved with one updateSets call, so a
 * refused set makes the call throw with none saved. A set may be unlocked by the user recorded as
 * its update user id, who is the lock holder, or by any system administrator.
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
import com.eldanex.set.Set;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UnlockSetsTask extends TeamsTask 
{
   private static final Log log = LogFactory.getLog(UnlockSetsTask.class);
   private Collection<TeamsNumberIdentifier> _setIds;

   public UnlockSetsTask(Collection<TeamsNumberIdentifier> setIds)
   {
      _setIds = setIds;
   }

   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      log.trace( ">>executeTask()" );
      List<TeamsNumberIdentifier> idList;
      if ( _setIds instanceof List ) {
         idList = (List) _setIds;
      } else {
         idList = new ArrayList<TeamsNumberIdentifier>( _setIds );
      }
      List<SetEntity> entityList = SetStorageManager.getInstance().retrieveSets(
              idList, request.getStorageContext(), session );
      // Shared so that every set in the batch gets the same update date.
      Date now = new Date();
      for ( SetEntity setEntity : entityList ) {
         Set set = setEntity.getSet();
         // An already unlocked set is only logged, not rejected; it is still rewritten below with
         // a new date and user.
         if ( !set.isLocked() ) {
            if ( log.isInfoEnabled() ) {
               log.info("Set " + set.getName() + " is already unlocked");
            }
         } else {
            //if session user is an admin user then allow him to unlock any
            // set regardless of who locked it
            if ( !session.isSystemAdministrator() && !session.getUserId().equalsId(set.getUpdateUserId())) {
               // Reached only for a non-administrator who is not the lock holder; for example, a
               // set locked by user 7 with session user 9.
               throw new BaseTeamsException("message.error.set.set-locked-by-another-user", "Set " + set.getName() +
                       " with id " + set.getId() + " cannot be unlocked by " + session.getLoginName() + 
                       " as it is locked by user with id " + set.getUpdateUserId(), set.getId());
            }
         }
         set.setLocked(false);
         set.setUpdateDate(now);
         // After unlocking, the update user becomes the session user, so an administrator who
         // unlocks another user's set replaces the recorded holder.
         set.setUpdateUserId(session.getUserId());
      }
      SetStorageManager.getInstance().updateSets( entityList, request.getStorageContext(), session );
      TaskResult result = new TaskResult();
      log.trace( "<<executeTask()" );
      return result;
   }

   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      super.assertParameter( "setIds", _setIds != null && !_setIds.isEmpty(),
              "No set ids supplied to the unlock sets task" );   }
}
