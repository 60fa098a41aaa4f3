/*
 * Loads sets and returns them as a list of Set transfer objects, either by explicit ids or by a
 * search on set type and access type. A SetRetrievalRequest carries the choice: its retrieval type
 * selects retrieveSets or findSets on SetStorageManager. Its element flag decides whether each
 * entity's extended data is copied onto the returned Set. No lock or ownership check is made here.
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
import com.eldanex.set.SetRetrievalRequest;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for retrieving sets, optionally along with
 * the elements belonging to each set.
 */

public class RetrieveSetsTask extends TeamsTask<List<Set>>
{
   private static final Log log = LogFactory.getLog(RetrieveSetsTask.class);

   /**
    * Validation rejects a null request. The single-id constructor wraps that one id in a new
    * SetRetrievalRequest.
    */
   private SetRetrievalRequest _retrievalRequest;

   public RetrieveSetsTask( TeamsNumberIdentifier setId ) {
      this( new SetRetrievalRequest( setId ) );
   }

   public RetrieveSetsTask(SetRetrievalRequest retrievalRequest)
   {
      _retrievalRequest = retrievalRequest;
   }

   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      super.assertParameterNotNull("retrievalRequest", _retrievalRequest);
   }

   @SuppressWarnings("unchecked")
   protected TaskResult<List<Set>> executeTask(TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      log.trace(">>>ExecuteTask. RetrieveSetWithElementsTask");
      List<SetEntity> entityList;
      // Any retrieval type other than IDS falls through to the type and access search, and the
      // request's set ids are ignored.
      if ( _retrievalRequest.getRetrievalType().equals( SetRetrievalRequest.RetrievalType.IDS )) {
         entityList = SetStorageManager.getInstance().retrieveSets( _retrievalRequest.getSetIds(),
                 request.getStorageContext(), session );
      } else {
         entityList = SetStorageManager.getInstance().findSets(
                 _retrievalRequest.getSetType(),
                 _retrievalRequest.getAccessType(),request.getStorageContext(), session);
      }
      // Presized to the entity count; the order follows the list returned by storage.
      List<Set> setList = new ArrayList<Set>(entityList.size());
      for ( SetEntity setEntity : entityList) {
         if ( _retrievalRequest.isRetrieveSetElements() ) {
             // Copies extended data onto the transfer object only when elements were requested;
             // otherwise the Set is returned with what getSet already holds.
             setEntity.copyExtendedDataToTransferObject();
         }
         setList.add( setEntity.getSet() );
      }
      TaskResult<List<Set>> result = new TaskResult<List<Set>>();
      result.setResultObject(setList);
      log.trace("<<<ExecuteTask. RetrieveSetWithElementsTask");
      return result;
   }
}
