/*
 * Returns every review job task type held in storage, wrapped in a TaskResult. With no input to
 * check, validation does nothing, and executeTask makes one ReviewJobStorageManager call using the
 * request's storage context and passes back the list as storage returns it.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to query for all TaskTypes in the system.
 */
public class GetAllTaskTypesTask extends TeamsTask<List<ReviewJobTaskType>>
{

   private static final Log log = LogFactory.getLog(GetAllTaskTypesTask.class);

   /**
    * The task takes no input, so there is nothing to check.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      // no-op
   };


   @Override
   protected TaskResult<List<ReviewJobTaskType>> executeTask(
         TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      
      // A single lookup with no filtering or sorting here; a null or empty list is returned as is.
      List<ReviewJobTaskType> taskTypeList = ReviewJobStorageManager.getInstance()
            .getTaskTypeList(request.getStorageContext());

      TaskResult<List<ReviewJobTaskType>> result = new TaskResult<List<ReviewJobTaskType>>();
      result.setResultObject(taskTypeList);
      // Exit is logged at debug level, one level above the trace-level entry log.
      log.debug("<<executeTask()");

      return result;
   }
}
