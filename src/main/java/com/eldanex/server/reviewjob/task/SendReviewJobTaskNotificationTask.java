/*
 * Checks that one review job task can be notified and, unless event sending is suppressed, raises
 * a task notification event carrying the assignee's user id and the formatted due date.
 * executeTask loads the task by the stored id and throws a BaseTeamsException if the task is
 * missing, has no participant, has a status id other than 1001 or 1002, or is inactive.
 * validateRequestAndParameters only asserts that the id is not null.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * <p>
 * Task to send assignees of a Review Job Task a notification email.
 * </p>
 */
public class SendReviewJobTaskNotificationTask extends ReviewJobBaseTask
{
   private static final Log  log = LogFactory.getLog(SendReviewJobTaskNotificationTask.class);
   /**
    * Id of the task to notify, fixed at construction.
    */
   private TeamsIdentifier _taskId;

   public SendReviewJobTaskNotificationTask(TeamsIdentifier taskId)
   {
      _taskId = taskId;
   }

   @Override
   protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

      if (log.isTraceEnabled()) log.trace(">>executeTask()");
                  
      // An absent task throws instead of returning, so the caller sees a not-found error.
      ReviewJobTask task = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());  
      if (task == null){
    	  throw new BaseTeamsException("message.error.reviewjob.task.not-found", "No Review Job task found with id [" + _taskId.asString() + "]"); 
      }
                  
      // The participant check comes before any status check because the event data later reads the
      // participant's user id.
      if (task.getParticipant() == null) {
    	  throw new BaseTeamsException("message.error.reviewjob.task.invalid", "No participant assigned to task [" + _taskId.asString() + "]");   
      }
      // Only tasks in an active status can be notified
      else if (task.getTaskStatus().getId().intValue() != 1001 && task.getTaskStatus().getId().intValue() != 1002){          
    	  throw new BaseTeamsException("message.error.reviewjob.task.not-active", "Notifications cannot be sent for tasks which are inactive");
      }
      
      // This is separate from the status check: a task with an accepted status id still fails here
      // when isActive is false.
      if(!task.isActive()){
          throw new BaseTeamsException("message.error.reviewjob.task.not-active", "Notifications cannot be sent for review jobs which are inactive");
      }

      // With suppression on, all the checks above still run and can throw, but no event is raised.
      if(!request.isEventSendingSuppressed()) {
          // Derive data values which are to be included in the event.
    	    
    	  List<NameValue> dataList = new ArrayList<NameValue>();
    	  // The assignee's id goes under the "_userIdKey" name, next to the due date formatted by
    	  // formatDueDate.
    	  dataList.add(new NameValue("_userIdKey", task.getParticipant().getUserId().asString()));
    	  dataList.add(new NameValue("Review Job Task Due", formatDueDate(task.getDueDate())));
          
          String message = "Email notification sent to task assignee."; 
    	  
          raiseReviewJobTaskEvent(session, WorkflowEvents.REVIEWJOBTASK_NOTIFICATION_EVENT_ID,
        	  task, 22, dataList, message);
      }
      
      if (log.isTraceEnabled()) log.trace("<<executeTask()");
     
      return new TaskResult();
   }


   @Override
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
      // Validate the task id

      super.assertParameterNotNull("taskId", _taskId);
   }        
}
