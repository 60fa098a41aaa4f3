/*
 * Fetches one managed directory, either by its own identifier or by the process instance it
 * belongs to, depending on which constructor was used. Each constructor sets exactly one key, and
 * executeTask runs the storage manager lookup that matches. The directory, or null, is returned in
 * an untyped TaskResult.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.manageddirectory.entity.ManagedDirectoryEntityStorageManager;

public class RetrieveManagedDirectoryTask  extends TeamsTask<ManagedDirectory>{

   /**
    * Set only by the process constructor and left null when the task is built from a directory id,
    * so a null here selects the other branch.
    */
   private ProcessInstanceId _processInstanceId;

   private TeamsIdentifier _managedDirectoryId;

   public RetrieveManagedDirectoryTask(ProcessInstanceId processInstanceId) {
     this._processInstanceId = processInstanceId;
   }

   public RetrieveManagedDirectoryTask(TeamsIdentifier managedDirectoryId) {
      this._managedDirectoryId = managedDirectoryId;
   }

   /**
    * Run the task and execute
    *
    * @param request TaskRequest
    * @param session SecuritySession
    * @return managed directory
    * @throws BaseTeamsException
    */
   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

      ManagedDirectory managedDirectory = null;
      // The directory id is checked first, so it wins if both keys were ever set. If neither is
      // set, no lookup runs and the result object stays null. For example, new
      // RetrieveManagedDirectoryTask((TeamsIdentifier) null) returns a result holding null.
      if (this._managedDirectoryId != null) {
          managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectory(this._managedDirectoryId, request.getStorageContext());
      }
      else if(this._processInstanceId  != null) {
          managedDirectory = ManagedDirectoryEntityStorageManager.getInstance().retrieveManagedDirectoryByProcessId(this._processInstanceId, request.getStorageContext());
      }

      TaskResult result = new TaskResult();
      result.setResultObject(managedDirectory);

      return result;
   }

   /**
    * @param request TaskRequest
    * @param session SecuritySession
    * @throws BaseTeamsException
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

   }
}
