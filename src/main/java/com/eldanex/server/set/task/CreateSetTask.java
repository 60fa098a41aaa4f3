/*
 * Creates one stored set from a caller-supplied Set and returns its new numeric identifier.
 * Validation requires a non-null set. Execution then strips equal duplicate elements and runs the
 * shared save checks in SetTaskHelper: name, type, name uniqueness, and duplicate or deleted
 * assets. Finally it hands the set to SetStorageManager with the session user as creator.
 */
package com.eldanex.server.set.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.set.entity.SetStorageManager;
import com.eldanex.set.Set;
import com.eldanex.set.SetElement;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Responsible for creating a set.
 */

public class CreateSetTask extends TeamsTask<TeamsNumberIdentifier>
{
   private static final Log log = LogFactory.getLog(CreateSetTask.class);
   
   /**
    * The caller's set. executeTask replaces its element list in place, so the caller sees the
    * de-duplicated list afterwards.
    */
   private Set _set;

   public CreateSetTask(Set set)
   {
      _set = set;
   }

   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      super.assertParameterNotNull("set", _set);
   }

   @SuppressWarnings("unchecked")
   protected TaskResult<TeamsNumberIdentifier> executeTask(TaskRequest request, SecuritySession session)
           throws BaseTeamsException
   {
      log.trace(">>>ExecuteTask. CreateSetTask");
      
      // De-duplication runs before verification, so an element equal to an earlier one is dropped
      // silently instead of failing the duplicate-asset check; for example, [A, B, A] becomes [A,
      // B].
      List<SetElement> noDuplicateIds = SetTaskHelper.removeDuplicateSetElements( _set );
      _set.setElements( noDuplicateIds );
      SetTaskHelper.verifySetForSaving( _set, request, session );
      TeamsNumberIdentifier setId = SetStorageManager.getInstance().createSet( _set, session.getUserId(), 
                                                                              request.getStorageContext());
      TaskResult<TeamsNumberIdentifier> result = new TaskResult<TeamsNumberIdentifier>();
      result.setResultObject( setId );
      log.trace("<<<ExecuteTask. CreateSetTask");
      return result;
   }
}
