/*
 * Removes a chosen set of tasks from one review job for an admin user and reports the outcome for
 * each id. executeTask checks admin rights through ReviewJobUtils, then loads the job and its task
 * list. Each requested id is matched against that list: matched tasks go into one batch delete,
 * and unmatched ids are recorded as NOT_REVIEW_MEMBER errors. If the batch succeeds, every matched
 * id is marked valid; if it throws BaseTeamsException, each matched id gets DATABASE_ERROR. Events
 * then follow the same pattern as in DeleteReviewJobTaskTask, with one removal event per matched
 * task and a completion check at the end.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * A task to delete one or more ReviewJobTasks, specified by id, 
 * from a review job.
 */
public class DeleteReviewJobTasksTask extends ReviewJobBaseTask<ReviewJobResult>
{
  
   private static final Log       log = LogFactory.getLog(DeleteReviewJobTasksTask.class);
     
   /**
    * The job whose task list bounds which ids can be deleted.
    */
   private TeamsIdentifier _reviewJobId;
   /**
    * Ids may belong to other jobs; those produce per-id errors rather than exceptions. A repeated
    * id matches the same task each time, so that task is queued once per repeat.
    */
   private List<TeamsIdentifier> _taskIdList;
 
   
   public DeleteReviewJobTasksTask(TeamsIdentifier reviewJobId,
                                         List<TeamsIdentifier> taskIdList)
   {
      _reviewJobId = reviewJobId;
      _taskIdList = taskIdList;
   }
   
   @Override
   protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session)
      throws BaseTeamsException
   {
      log.trace(">>executeTask()");
      boolean validUserForTask = false;
      ReviewJobResult rvResult = new ReviewJobResult();

      // first check if the user has privilege to delete the task. ONLY ADMIN can delete 
      boolean isAdmin = ReviewJobUtils.isValidAdmin(request, _reviewJobId, session.getUserId());
      // The admin check runs before the job is loaded, so a caller without admin rights gets the
      // not-authorized error even for a job id that does not exist.
      if (!isAdmin) throw new BaseTeamsException ("message.error.reviewjob.not-authorized", null);
      
      ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(_reviewJobId,
                                                                     request.getStorageContext());
      
      if (reviewJob == null)
      {
         // The missing id is logged before the parameter assertion is made with a condition that
         // is false on this branch.
         log.warn("An invalid review job id specified:" + _reviewJobId);
         super.assertParameter("Review Job ID", reviewJob != null,
                               "Invalid Review Job ID specified.");
      }
      
      List<ReviewJobTask> rvTaskList = ReviewJobStorageManager.getInstance()
							.retrieveReviewJobTaskListByJobId(_reviewJobId,
													true, session,
													request.getStorageContext());

      // check if the tobe deleted task ids are within the scope of the review job
      List<ReviewJobTask> deleteTaskList = new ArrayList<ReviewJobTask>();
      // Matching is linear: n requested ids against m tasks cost up to n*m equalsId calls, and the
      // break stops at the first match. For example, ids [A, X] against tasks [A, B] queue A,
      // while X scans both tasks and is recorded as NOT_REVIEW_MEMBER.
      for (TeamsIdentifier taskId : _taskIdList)
      {
    	  boolean isReviewMember = false;
	      for (ReviewJobTask rvTask : rvTaskList)
	      {
		      if (taskId.equalsId(rvTask.getId()))
			  {
				  isReviewMember = true;
				  deleteTaskList.add(rvTask);
				  break;
			  }	
	      }
	      if (!isReviewMember)
	      {
	    	  rvResult.appendError(taskId, ReviewJobConstants.ERROR.NOT_REVIEW_MEMBER);
	      }
      }
      
      // now delete the tasks
      if (!deleteTaskList.isEmpty())
      {
    	  // The delete is all or nothing from this method's view. Success marks every queued id
    	  // valid; a BaseTeamsException marks every queued id with DATABASE_ERROR and is neither
    	  // rethrown nor logged.
    	  try {
    		  ReviewJobStorageManager.getInstance().deleteReviewJobTasks(deleteTaskList, request.getStorageContext());
    		  for (ReviewJobTask rvTask : deleteTaskList)
    		  {
    			  rvResult.addValidId(rvTask.getId());
    		  }
    	  } catch (BaseTeamsException bte){
    		  for (ReviewJobTask rvTask : deleteTaskList)
    		  {
    			  rvResult.appendError(rvTask.getId(), ReviewJobConstants.ERROR.DATABASE_ERROR);
    		  }
    	  }
      }
      
      // A result is returned even when every id failed, so callers must read its errors rather
      // than expect an exception.
      TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
      result.setResultObject(rvResult);
      if (request.isEventSendingSuppressed() == false)
      {
    	  // Compose message
          String message = "A task is removed from a review job.";
          List<NameValue> dataList = new ArrayList<NameValue>();
          dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
    	  // The list is not emptied in the catch block, so removal events are raised for the
    	  // queued tasks even after a failed batch delete. All these events share one data list
    	  // naming the current user.
    	  for (ReviewJobTask rvTask : deleteTaskList)
    	  {
    		  raiseReviewJobTaskEvent(session, WorkflowEvents.DELETE_REVIEWJOBTASK_EVENT_ID, rvTask,
                      22, dataList, message);
    		 
    	  }
          // Completion is checked once, after all removal events, rather than once per task.
          if(allTasksCompleted(reviewJob.getId(), request, session))
          {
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
   protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
	   throws BaseTeamsException 
   {
		// An empty id list is rejected here, so executeTask never runs with nothing to match.
		super.assertParameterNotNull("reviewJobId", _reviewJobId);
		super.assertParameterNotNull("taskIdList", _taskIdList);
		super.assertListNotEmpty("taskIdList", _taskIdList);
   }
}
