/*
 * Marks a review job as deleted and then deletes each of its tasks, raising a delete event unless
 * the request suppresses events. The parent UpdateReviewJobStateTask supplies the job, the result
 * object, the request and the session to updateState. If the job already has the deleted status,
 * updateState writes a failure into the result instead of throwing. The task list is read before
 * the job is saved, and each task is removed by running a DeleteReviewJobTaskTask with the same
 * request and session.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobStatus;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * A task to delete a ReviewJob with a specified identifier.
 */
public class DeleteReviewJobTask extends UpdateReviewJobStateTask
{

   private static final Log  log = LogFactory.getLog(DeleteReviewJobTask.class);

   /**
    * The id goes to the parent unchanged; this class keeps no state of its own.
    */
   public DeleteReviewJobTask(TeamsIdentifier reviewJobId)
   {
      super(reviewJobId);
   }


   @Override
   protected void updateState(ReviewJob reviewJob,
                              ReviewJobStateChangeResult result,
                              TaskRequest request,
                              SecuritySession session) throws BaseTeamsException
   {
      log.trace(">>>updateState");
     
      // A null status is treated as not deleted, so such a job goes on to deletion. Only a status
      // whose id equals STATUS_DELETED is refused, and it is refused as an invalid state change.
      if((reviewJob.getStatus() != null) && 
         ReviewJobConstants.STATUS_DELETED.equals(reviewJob.getStatus().getId()))
      {
         result.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
         result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
         return;
      }
      // A null list skips the task loop below, so the job is still saved as deleted.
      List<ReviewJobTask> taskList = ReviewJobStorageManager.getInstance()
            .retrieveReviewJobTaskListByJobId(reviewJob.getId(), true, 
                  session,request.getStorageContext());
      
      // The job is not removed from storage. It gets the deleted status with a null second field,
      // the deleted flag, the current time and the deleting user, and updateReviewJob writes all
      // of these.
      ReviewJobStatus status =  new ReviewJobStatus(ReviewJobConstants.STATUS_DELETED, null);
      reviewJob.setStatus(status);
      reviewJob.setIsDeleted(true);
      reviewJob.setDeleteDate(new Date());
      reviewJob.setDeleteUserId(session.getUserId());
     
      ReviewJobStorageManager.getInstance().updateReviewJob(reviewJob,request.getStorageContext());
      
      //Delete each task of the review job
      if(taskList != null)
      {
         for(ReviewJobTask task: taskList)
         {
            // Each child runs through its own execute, so each raises its own task-removed event
            // unless events are suppressed. An exception from one child ends the loop, and the job
            // has already been saved as deleted.
            DeleteReviewJobTaskTask deleteTaskTask = new DeleteReviewJobTaskTask(task);
            deleteTaskTask.execute(request,session);
         }
      }
      // raise event
      if (request.isEventSendingSuppressed() == false)
      {
          if (request.isEventSendingSuppressed() == false)
          {
              // The event data holds only the deleting user, under the _userIdKey key.
              List<NameValue> dataList = new ArrayList<NameValue>();
              dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
              // Compose message
              String message = "A review job has been deleted.";
              raiseReviewJobEvent(session, WorkflowEvents.DELETE_REVIEWJOB_EVENT_ID, 
            		  	reviewJob,  22, dataList, message);
          }
      }
      log.trace("<<<updateState");
   }   
 
  
}
