/*
 * Returns every review job role held in storage, wrapped in a TaskResult. The task has no
 * parameters, so validation does nothing, and executeTask makes one ReviewJobStorageManager call
 * using the request's storage context and returns the list unchanged.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to query for all UserRoles in the system.
 */
public class GetAllUserRolesTask extends TeamsTask<List<ReviewJobRole>>
{

   private static final Log log = LogFactory.getLog(GetAllUserRolesTask.class);

   /**
    * No fields and no request values besides the storage context are used, so nothing needs
    * checking.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      // no-op
   };


   @Override
   protected TaskResult<List<ReviewJobRole>> executeTask(TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      
      // The roles come straight from storage with no filtering or sorting; a null or empty list
      // reaches the caller unchanged.
      List<ReviewJobRole> userRoleList = ReviewJobStorageManager.getInstance()
            .getUserRoleList(request.getStorageContext());

      TaskResult<List<ReviewJobRole>> result = new TaskResult<List<ReviewJobRole>>();
      result.setResultObject(userRoleList);
      // Exit is logged at debug level while entry is logged at trace level.
      log.debug("<<executeTask()");

      return result;
   }
}
