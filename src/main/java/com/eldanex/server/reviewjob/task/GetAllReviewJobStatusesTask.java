/*
 * Returns every review job status held in storage, wrapped in a TaskResult. The task has no
 * parameters, so validation does nothing, and executeTask makes one ReviewJobStorageManager call
 * using the request's storage context and passes the list through.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to query for all ReviewJobStatuses in the system.
 */
public class GetAllReviewJobStatusesTask extends TeamsTask<List<ReviewJobStatus>>
{

   private static final Log log = LogFactory.getLog(GetAllReviewJobStatusesTask.class);

   /**
    * No fields and no request values besides the storage context are used, so no check is needed.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      // no-op
   };


   @Override
   protected TaskResult<List<ReviewJobStatus>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      
      // The list is not filtered or sorted here; a null or empty list reaches the caller
      // unchanged.
      List<ReviewJobStatus> reviewStatusList = ReviewJobStorageManager.getInstance()
            .getReviewStatusList(request.getStorageContext());

      TaskResult<List<ReviewJobStatus>> result = new TaskResult<List<ReviewJobStatus>>();
      result.setResultObject(reviewStatusList);
      // Exit is logged at debug level while entry is logged at trace level.
      log.debug("<<executeTask()");

      return result;
   }
}
