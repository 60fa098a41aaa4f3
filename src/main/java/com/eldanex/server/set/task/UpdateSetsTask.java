/*
 * Applies caller-edited copies of sets onto the stored sets, which the session user must hold
 * locked. Each input set is first de-duplicated and passed through
 * SetTaskHelper.verifySetForSaving. Only then are the stored entities loaded by the inputs' ids
 * and checked for the lock. They are then overwritten with name, description, visibility and type,
 * plus elements when requested, and saved together with one updateSets call. Any failure throws
 * before that call, so no set in the batch is saved.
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
import com.eldanex.set.SetElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Updates one or more sets
 */
public class UpdateSetsTask extends TeamsTask
{
   private static final Log log = LogFactory.getLog(UpdateSetsTask.class);
   private Collection<Set> _sets;
   /**
    * When false, the stored elements and element count are left as they were, and the input sets'
    * elements are only de-duplicated and checked.
    */
   private boolean _updateSetElements;

   public UpdateSetsTask( Collection<Set> sets, boolean updateSetElements )
   {
      _sets = sets;
      _updateSetElements = updateSetElements;
   }

   protected TaskResult executeTask(TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      log.trace( ">>executeTask()" );
      List<Set> setList;
      if ( _sets instanceof List ) {
         setList = (List)_sets;
      } else {
         setList = new ArrayList<Set>( _sets );
      }

      // NOTE: This code loads the specified Sets and then makes the requested changes to the loaded sets.
      // Each loaded set must be locked by the session user, otherwise an exception is thrown.
      List<TeamsNumberIdentifier> idList = new ArrayList<TeamsNumberIdentifier>(setList.size());
      // Validation of all inputs comes before loading, so a bad name, type, duplicate or deleted
      // asset fails the batch before any lock check.
      for ( Set s : setList ) {
         idList.add( s.getId() );
         List<SetElement> noDuplicateIds = SetTaskHelper.removeDuplicateSetElements( s );
         s.setElements(noDuplicateIds);
         SetTaskHelper.verifySetForSaving(s, request, session);
      }
      List<SetEntity> entityList = SetStorageManager.getInstance().retrieveSets(
              idList, request.getStorageContext(), session );
      Date now = new Date();
      // Inputs and loaded entities are paired by index, which relies on retrieveSets returning the
      // sets in the order of idList.
      for ( int i=0; i < entityList.size(); i++ ) {
         SetEntity se = entityList.get(i);
         Set userSet = setList.get(i);
         SetTaskHelper.verifySetIsLocked(session, se);

         Set targetSet = se.getSet();
         copyUpdateableAttributes( userSet, targetSet);
         if ( _updateSetElements ) {
            targetSet.setElements( userSet.getElements());
            se.copyExtendedDataFromTransferObject();
            // The count comes from the element list just copied: null gives 0, and [A, B, A]
            // de-duplicated to [A, B] gives 2.
            long numElements = targetSet.getElements() == null ? 0 : targetSet.getElements().size();
            targetSet.setNumberOfElements( numElements );
         }
         targetSet.setUpdateUserId(session.getUserId());
         targetSet.setUpdateDate(now);
      }
      SetStorageManager.getInstance().updateSets( entityList, request.getStorageContext(), session );
      TaskResult result = new TaskResult();
      log.trace( "<<executeTask()" );
      return result;
   }

   private void copyUpdateableAttributes(Set sourceSet, Set targetSet) {
      targetSet.setName( sourceSet.getName() );
      targetSet.setDescription( sourceSet.getDescription() );
      targetSet.setPublic( sourceSet.isPublic() );
      targetSet.setSetType( sourceSet.getSetType() );
   }

   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      super.assertParameter( "sets", _sets != null && !_sets.isEmpty(), "Sets parameter cannot be null/empty" );
   }
}
