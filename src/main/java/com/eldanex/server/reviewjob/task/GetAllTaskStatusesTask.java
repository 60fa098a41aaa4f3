/*
 * Returns every review job task status held in storage, wrapped in a TaskResult. The task has no
 * parameters, so validation does nothing, and executeTask makes one ReviewJobStorageManager call
 * using the request's storage context. The list is passed through without change.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A task to query for all TaskStatuses in the system.
 */
public class GetAllTaskStatusesTask extends TeamsTask<List<ReviewJobTaskStatus>>
{

   private static final Log log = LogFactory.getLog(GetAllTaskStatusesTask.class);

   /**
    * This task has no fields and reads nothing from the request besides its storage context, so no
    * check is needed.
    */
   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      // no-op
   };


   @Override
   protected TaskResult<List<ReviewJobTaskStatus>> executeTask(
         TaskRequest request, SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      
      // Storage supplies the list unfiltered; a null or empty list reaches the caller unchanged.
      List<ReviewJobTaskStatus> taskStatusList = ReviewJobStorageManager.getInstance()
            .getTaskStatusList(request.getStorageContext());

      TaskResult<List<ReviewJobTaskStatus>> result = new TaskResult<List<ReviewJobTaskStatus>>();
      result.setResultObject(taskStatusList);
      // Exit is logged at debug level while entry is logged at trace level.
      log.debug("<<executeTask()");

      return result;
   }
}
