/*
 * Returns every review job type held in storage, wrapped in a TaskResult. Validation does nothing
 * because the task takes no input, and executeTask makes one ReviewJobStorageManager call using
 * the request's storage context and returns the list unchanged.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to query for all ReviewJobTypes in the system.
 */
public class GetAllReviewJobTypesTask extends TeamsTask<List<ReviewJobType>>
{

   private static final Log log = LogFactory.getLog(GetAllReviewJobTypesTask.class);

   /**
    * The task carries no parameters, so there is nothing to check.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      // no-op
   };


   @Override
   protected TaskResult<List<ReviewJobType>> executeTask(TaskRequest request, SecuritySession session) 
   throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      
      // A single storage call with no filtering or sorting; a null or empty list goes to the
      // caller as is.
      List<ReviewJobType> reviewTypeList = ReviewJobStorageManager.getInstance().getReviewTypeList(request.getStorageContext());

      TaskResult<List<ReviewJobType>> result = new TaskResult<List<ReviewJobType>>();
      result.setResultObject(reviewTypeList);
      // Exit is logged at debug level, one level above the trace-level entry log.
      log.debug("<<executeTask()");

      return result;
   }
}
