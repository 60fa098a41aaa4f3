/*
 * Returns every review job priority held in storage, wrapped in a TaskResult. With no fields to
 * check, validation does nothing, and executeTask makes one ReviewJobStorageManager call using the
 * request's storage context. The caller gets the list exactly as storage returns it.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobPriority;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to query for all ReviewJobPriorities in the system.
 */
public class GetAllReviewJobPrioritiesTask extends
      TeamsTask<List<ReviewJobPriority>>
{

   private static final Log log = LogFactory.getLog(GetAllReviewJobPrioritiesTask.class);

   /**
    * This task takes no input, so there is nothing to validate.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      // no-op
   };


   @Override
   protected TaskResult<List<ReviewJobPriority>> executeTask(
         TaskRequest request, SecuritySession session)
         throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      
      // A single storage lookup with no filtering or sorting; an empty or null list is returned as
      // is.
      List<ReviewJobPriority> reviewPriorityList = ReviewJobStorageManager.getInstance()
                                                   .getPriorityList(request.getStorageContext());
       
      TaskResult<List<ReviewJobPriority>> result = new TaskResult<List<ReviewJobPriority>>();
      result.setResultObject(reviewPriorityList);
      // Exit is logged at debug level, one level above the trace-level entry log.
      log.debug("<<executeTask()");
      
      return result;
   }
}
