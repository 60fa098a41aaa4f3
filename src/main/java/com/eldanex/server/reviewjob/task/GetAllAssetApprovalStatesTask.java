/*
 * Returns every review job asset approval state held in storage, wrapped in a TaskResult. The task
 * has no parameters, so validation does nothing, and executeTask makes one call to
 * ReviewJobStorageManager using the request's storage context. The list is returned as storage
 * gives it.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to query for all AssetApprovalStates in the system.
 */
public class GetAllAssetApprovalStatesTask
      extends TeamsTask<List<ReviewJobAssetApprovalState>>
{

   private static final Log log = LogFactory.getLog(GetAllAssetApprovalStatesTask.class);

   /**
    * There is nothing to check, because the task has no fields and uses nothing from the request
    * but its storage context.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
      // no-op
   }


   @Override
   protected TaskResult<List<ReviewJobAssetApprovalState>> executeTask(
                                                                       TaskRequest request,
                                                                       SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>executeTask()");

      // No filtering or sorting is done here, so a null or empty list from storage reaches the
      // caller unchanged.
      List<ReviewJobAssetApprovalState> assetApprovalStateList = ReviewJobStorageManager
            .getInstance().getAssetApprovalStateList(request.getStorageContext());

      TaskResult<List<ReviewJobAssetApprovalState>> result = new TaskResult<List<ReviewJobAssetApprovalState>>();
      result.setResultObject(assetApprovalStateList);
      // Exit is logged at debug level while entry is logged at trace level.
      log.debug("<<executeTask()");

      return result;
   }

}
