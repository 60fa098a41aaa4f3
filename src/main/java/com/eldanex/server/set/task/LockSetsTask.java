/*
 * Marks a batch of stored sets as locked by the session user, recording the lock holder in the
 * set's update user id. Sets are loaded through SetStorageManager, and each is checked and changed
 * in memory. The whole list is then written with a single updateSets call at the end. A set
 * already locked by someone else throws before that call, so no set in the batch is saved as
 * locked.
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

/**
 * This task allows a call-er to set the lock flag on a collection of sets to the value "true". 
 */

public class LockSetsTask extends TeamsTask 
{
   private static final Log log = LogFactory.getLog(LockSetsTask.class);
   
   private Collection<TeamsNumberIdentifier> _setIds;

   public LockSetsTask(Collection<TeamsNumberIdentifier> setIds)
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
      // One timestamp is shared, so every set in the batch gets the same update date.
      Date now = new Date();
      for ( SetEntity setEntity : entityList ) {
         Set set = setEntity.getSet();
         // Relocking by the same user is allowed and only logged. The flag, date and user are
         // still rewritten below, which refreshes the update date.
         if ( set.isLocked() ) {
            // Lock ownership is read from the update user id; for example, a set locked by user 7
            // with session user 9 raises set-locked-by-another-user.
            if ( !session.getUserId().equals( set.getUpdateUserId() ) ) {
               throw new BaseTeamsException( "message.error.set.set-locked-by-another-user", "Set " + set.getName() +
                       " with id " + set.getId() + " cannot be locked by " + session.getLoginName() + 
                       " as it is locked by user with id " + set.getUpdateUserId(), set.getId() );
            } else {
               if ( log.isInfoEnabled() ) {
                  log.info("Set " + set.getName() + " is already locked by user " + session.getUserId());
               }
            }
         }
         set.setLocked(true);
         set.setUpdateDate(now);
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
              "No set ids supplied to the lock sets task" );
   }
}
