/*
 * Soft-deletes one review job task by setting its deleted flag and saving it, and returns the
 * task's id as the result. When events are not suppressed, it raises a task-removed event and then
 * reloads the parent job. If allTasksCompleted reports true for that job, it raises a second event
 * whose data names the job's initiator and each participant. DeleteReviewJobTask runs one instance
 * of this class for each task of a job it deletes.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * A task to delete (mark deleted) a given ReviewJobTask.
 */
public class DeleteReviewJobTaskTask extends ReviewJobBaseTask<TeamsIdentifier>
{
   private static final Log log = LogFactory.getLog(DeleteReviewJobTaskTask.class); 
   /**
    * The object is changed in place and saved, so the caller's instance also ends up with its
    * deleted flag set.
    */
   private ReviewJobTask _reviewJobTask;
   
   public DeleteReviewJobTaskTask(ReviewJobTask reviewJobTask)
   {
      _reviewJobTask = reviewJobTask;
   }
   
   @Override
   protected TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session) 
      throws BaseTeamsException
   {  
      log.trace(">>executeTask()");
      // The flag is set before the storage update, so if updateReviewJobTask throws, the in-memory
      // object still reads as deleted.
      _reviewJobTask.setIsDeleted(true);
      ReviewJobStorageManager.getInstance().updateReviewJobTask(_reviewJobTask, request.getStorageContext());
     
      TaskResult<TeamsIdentifier> result = new TaskResult<TeamsIdentifier>();
      result.setResultObject(_reviewJobTask.getId());
      if (request.isEventSendingSuppressed() == false)
      {
          List<NameValue> dataList = new ArrayList<NameValue>();
          dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
          // Compose message
          String message = "A task is removed from a review job.";
          raiseReviewJobTaskEvent(session, WorkflowEvents.DELETE_REVIEWJOBTASK_EVENT_ID, _reviewJobTask,
                  22, dataList, message);
          // The parent job is looked up by the task's review job id only on the event path. With
          // events suppressed, no completion check is made.
          ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(
        		  _reviewJobTask.getReviewJobId(), request.getStorageContext());
          if(allTasksCompleted(reviewJob.getId(), request, session))
          {
              // The list is reused for the completion event. After clearing, it holds the
              // initiator id under its own key, then one _userIdKey entry for each participant
              // returned, e.g. an initiator plus three reviewers gives four entries.
              dataList.clear();
              message = "All tasks from a review job have been completed.";
              dataList.clear();
              dataList.add(new NameValue("Review Job Initiator Id", reviewJob.getInitiatorUserId().asString()));
              List<ReviewJobParticipantEntity>reviewers = ReviewJobStorageManager.getInstance()
            		  .retrieveReviewJobParticipantEntityList(reviewJob.getId(), null, true, request.getStorageContext());
              for(ReviewJobParticipantEntity entity:reviewers)
                  dataList.add(new NameValue("_userIdKey", entity.getUserId().asString()));
              
              raiseReviewJobEvent(session, WorkflowEvents.REVIEWJOB_ALL_TASK_COMPLETED_EVENT_ID, 
                      reviewJob,  22, dataList, message);
          }
      }
      log.trace("<<executeTask()");
      return result;
   }


   @Override
   protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) 
      throws BaseTeamsException 
   {
      // Only the task object is checked here. Its id and its review job id are used later without
      // their own checks.
      super.assertParameterNotNull("reviewJobTask", _reviewJobTask);
   }
}
