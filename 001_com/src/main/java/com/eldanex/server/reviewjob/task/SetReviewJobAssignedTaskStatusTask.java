/*
 * Changes one assignee's status on a review job task, saves it, may then close the whole task, and
 * raises workflow events. executeTask loads the task and its job through the
 * ReviewJobStorageManager singleton. Most rule violations (task status, deletion, draft, inactive
 * task, permission, invalid transition) return a FAILURE result with a reason rather than
 * throwing. Only a missing task, job or assignment throws BaseTeamsException. Instance fields
 * carry the loaded task, job, assignment detail and outcome flags from the checks through the save
 * to event raising, and they are not reset between runs. When all assignments are complete, the
 * task itself is set to status id 1003 by SetReviewJobTaskStatusTask.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskAssignDetail;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobTaskUserStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.entity.ReviewJobTaskAssignDetailEntity;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class SetReviewJobAssignedTaskStatusTask extends ReviewJobBaseTask <ReviewJobStateChangeResult>
{
    private static final Log log = LogFactory
    .getLog(SetReviewJobAssignedTaskStatusTask.class); 

    private TeamsIdentifier _taskId = null;
    private TeamsIdentifier _userId = null;  // The user for whom we need to set the task status
    private ReviewJobTaskUserStatus _userLevelTaskStatus = null;
    private ReviewJobTask _task = null;
    private ReviewJob _reviewJob = null;
    private Boolean _isAdmin = null;
    private boolean _isBulk = false;
    /**
     * The assignment row of _userId on the task. It stays null when the task has no assignees, and
     * execution then throws.
     */
    private ReviewJobTaskAssignDetail currentDetail = null;
    /**
     * At most one of these three flags becomes true in a run. Complete and decline come from the
     * single new status id on the normal path; reopen comes only from the other path.
     */
    private boolean userTaskCompleted = false;
    private boolean userTaskDeclined = false;
    private boolean userTaskReopened = false;
    
    /**
     * Set after the new status is saved. It decides both the task-level status change and the
     * all-completed event.
     */
    private boolean allAssignedTasksComplete = false;
    
    public SetReviewJobAssignedTaskStatusTask (TeamsIdentifier id, 
    								  ReviewJobTaskUserStatus status,
    								  TeamsIdentifier userId)
    {
        _taskId = id;
        _userLevelTaskStatus = status;
        _userId = userId;
    }

    @Override
    protected TaskResult<ReviewJobStateChangeResult> executeTask(TaskRequest request, 
    														SecuritySession session)
    															throws BaseTeamsException
    {  
    	log.trace(">>>executeTask");
    	
    	ReviewJobStateChangeResult rvResult = new ReviewJobStateChangeResult();
        TaskResult<ReviewJobStateChangeResult> taskResult = new TaskResult<ReviewJobStateChangeResult>();
        
        // The result object is attached before any check, so every early return carries rvResult
        // with its failure reason and result already set.
        taskResult.setResultObject(rvResult);

        // The lookup uses the caller's id, and the id is then replaced by the stored task's own
        // id. The later detail lookup, the completion check and the task-status change all use
        // that replaced id.
        _task = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, 
        														session, 
        														request.getStorageContext());
        if (_task == null)
        {
            throw new BaseTeamsException("message.error.reviewjob.task.invalid",
            		                     "No Review Job Task found with id [" + 
            		                     _taskId.asString() +"]");
        }
        // Normalize the ID
        _taskId = _task.getId();

        // A task with a null status passes this check. A task status id of 1003 or 1000 fails with
        // TASK_STATUS_NOT_IN_PROGRESS before the job is loaded.
        if ( (_task.getTaskStatus() != null) &&
        	 ( (1003 == _task.getTaskStatus().getId().intValue()) ||
        		     (1000 == _task.getTaskStatus().getId().intValue()) ) )
        {
        	// The task must be in progress to set an assignee status
        	rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.TASK_STATUS_NOT_IN_PROGRESS);
            rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }
        if (_task.getIsDeleted())
        {
        	rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.TASK_DELETED);
            rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }
    
        // Retrieve the job
        if (_reviewJob == null)
        {
            // The job is loaded only when none is held yet. A missing job throws instead of
            // returning a failure result.
            _reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(
                                            _task.getReviewJobId(),
                                            request.getStorageContext());
            if (_reviewJob == null)
            {
                throw new BaseTeamsException("message.error.reviewjob.not-found",
                                                   "No Review Job found with id [" + 
                                                   _task.getReviewJobId().asString() +"]");
            }
        }
        
        // The job draft check runs before the task draft check, so a draft job reports
        // JOB_IN_DRAFT even when the task is also a draft.
        if (reviewJobIsDraft(_reviewJob))
        {
        	rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.JOB_IN_DRAFT);
            rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }
        
        if (reviewJobTaskIsDraft(_task))
        {
        	rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.TASK_IN_DRAFT);
            rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return taskResult;
        }
        
        // There must be a current detail - for whom we're changing the status!

        if (_task.isTaskAssigned())
        {
        	// The assignment detail is only looked up on assigned tasks. An unassigned task leaves
        	// it null and falls into the exception below.
        	currentDetail = _task.getDetailByUserId(_userId);
        }
        
        if (currentDetail == null)
        {
            throw new BaseTeamsException("message.error.reviewjob.not-found",
				                         "Task [" + _task.getId().asString() +
				                         "], is not assigned to user [" + 
				          _userId.asString() +"]");	        	
        }

        // We have everything we need to process the state change...
        Integer currentTaskAssigneeStatusId = currentDetail.getAssignedTaskStatus().getId();
        // Validation has already asserted that this id is not null, so the intValue comparisons
        // below can unbox it.
        Integer newTaskUserStatusId = _userLevelTaskStatus.getId();
        
        // Computed once for the session user, not for _userId, and used by both branches.
        boolean isAdmin = ReviewJobUtils.isValidAdmin(request, _reviewJob, session.getUserId());
        
        // First do some cursory checks based on current task status and new task status

        if ((currentTaskAssigneeStatusId.intValue() != 1003) &&
        	(currentTaskAssigneeStatusId.intValue() != 1004) )
        {
        	// We are not trying to reopen a completed or declined task for the user
	        
	        if (!_task.isActive())
	        {
	            // On the normal path, an inactive task is rejected before permissions are checked.
	            rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.JOB_INACTIVE);
	            rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
	            return taskResult;
	        }
        
	        //
	        // Admin or Assignee OK to continue processing
	        //
	        
        	if (!isAdmin && !session.getUserId().equals(_userId))
        	{
        		// The assignee may change their own status, and an admin may change anyone's. For
        		// example, session user B setting A's status without admin rights gets NOT_ADMIN.
        		rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
                rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
                return taskResult;
        	}
        	
        	// Need to determine if we are dong complete or, decline for this user...
        	
        	if (newTaskUserStatusId.intValue() == 1003)
        	{
        		// Example: current assignee status 1001, new status 1003 sets userTaskCompleted. A
        		// new 1001 or 1002 sets no flag but is still saved below.
        		userTaskCompleted = true;
        	}
        	if (newTaskUserStatusId.intValue() == 1004)
        	{
        		userTaskDeclined = true;
        	}
        }
        else
        {
        	// We are trying to replace the status for this user of COMPLETE or DECLINED.
        	// From COMPLETE or DECLINED we can only change back to one of the
        	// open statuses (1001, 1002).
        	
        	if (newTaskUserStatusId.intValue() != 1001 &&
        		newTaskUserStatusId.intValue() != 1002)
        	{
                // Example: current status 1003, new status 1004 gives INVALID_STATE_CHANGE. This
                // check runs before the admin check, so a non-admin asking for an invalid change
                // sees this reason.
                rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
                rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
                return taskResult;        		
        	}
        	
        	// We need to enforce admin privileges for this function call.
        	
        	if (!isAdmin)
        	{
        		rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.NOT_ADMIN);
                rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
                return taskResult;        		
        	}
        	
        	if (!_task.isActive())
	        {
	            rvResult.setError(ReviewJobStateChangeResult.FAILURE_REASON.JOB_INACTIVE);
	            rvResult.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
	            return taskResult;
	        }

        	// The reopen path sets neither the completed nor the declined flag, so no completed
        	// date is written and no complete or decline event is raised.
        	userTaskReopened = true;
        }
        
        //
        // If we are here we can go ahead and force this change.
        //
        
        currentDetail.setAssignedTaskStatus(_userLevelTaskStatus);
        
        // Retrieve the task entity
        
        ReviewJobTaskAssignDetailEntity oldEntity=ReviewJobStorageManager.getInstance().retrieveReviewJobTaskDetailEntityByTaskIdUserId(
        																				_taskId,
        																					_userId,										
        																					request.getStorageContext());
        // The stored entity is updated separately from the in-memory detail changed above. The
        // completed date is only written for complete or decline, and a reopen leaves any earlier
        // date in place.
        oldEntity.setAssignedTaskStatus(_userLevelTaskStatus);
        if (userTaskCompleted || userTaskDeclined)
        {
        	// Mark the date completed...
        	oldEntity.setCompletedDate(new Date());
        }
        
        // Save the updated task entity - with new assignment status
        
        ReviewJobStorageManager.getInstance().updateReviewJobAssignedTaskEntity(oldEntity,request.getStorageContext());
  
        // Now determine if ALL of the user assignments completed...
        // If they all completed we need to mark the task status DONE.
        
        allAssignedTasksComplete = allAssignedTasksCompleted(_taskId, request, session);
        // Runs after the save. When it returns true, the whole task gets status id 1003 through
        // SetReviewJobTaskStatusTask, executed with the same request and session.
        if (allAssignedTasksComplete)
        {
        	ReviewJobTaskStatus taskStatus = new ReviewJobTaskStatus();
        	taskStatus.setId(1003);
        	SetReviewJobTaskStatusTask setTaskStatusTask = new SetReviewJobTaskStatusTask(_taskId, 
        																taskStatus, true);
        	
        	setTaskStatusTask.execute(request, session);
        }
        
        /////////////////////////////////
        // Now send out all the events...
        /////////////////////////////////
        
        taskResult.setResultObject(rvResult);
        // Status changes are saved whether or not events are suppressed; only event raising
        // depends on this flag.
        if (!request.isEventSendingSuppressed())
        {
        	// One list is reused for every event. Each branch clears it first, so entries from an
        	// earlier event in the same run never leak into the next.
        	List <NameValue> dataList = new ArrayList <NameValue>();

        	if (userTaskCompleted)
        	{
        		// The acting session user, not necessarily _userId, is put under _userIdKey
        		// together with their full name.
        		String message = "A participant has completed his assigned review job task.";
	    		dataList.clear();
                dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
                dataList.add(new NameValue("Review Job Task Completed By User Name", 
                									session.getUserFullName()));
        		
        		raiseReviewJobTaskEvent(session, 
        				WorkflowEvents.COMPLETE_REVIEWJOBTASK_EVENT_ID, 
        				_task, 
        				22, 
	                    dataList, 
	                    message,
	                    request);	        		        		
        	}
        	// The decline event carries the same data keys as the completion event, including the
        	// "Completed By" name label.
        	if (userTaskDeclined)
        	{
        		String message = "A participant has declined his assigned review job task.";
	    		dataList.clear();
                dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
                dataList.add(new NameValue("Review Job Task Completed By User Name", 
                									session.getUserFullName()));
        		raiseReviewJobTaskEvent(session, 
        				WorkflowEvents.DECLINE_REVIEWJOBTASK_EVENT_ID, 
        				_task, 
        				22, 
	                    dataList, 
	                    message,
	                    request);
        	}
        	if (userTaskReopened)
        	{
        		// The reopen event names the task, the acting user, the assignee whose status was
        		// reset and the formatted due date.
        		String message = "A review job task has been reopened for assignee.";
        		dataList.clear();
                dataList.add(new NameValue("Review Job Task Id", _task.getId().asString()));
                dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
                dataList.add(new NameValue("Review Job Task Assignee", 
                							 currentDetail.getTaskAssignee().getUserId().asString()));
                dataList.add(new NameValue("Review Job Task Due", formatDueDate(_task.getDueDate())));
        		        		
        		raiseReviewJobTaskEvent( session,
        							     WorkflowEvents.REOPEN_REVIEWJOBTASK_EVENT_ID, 
	        							 _task, 
	        							 22, 
	        							 dataList,
	        		                     message,
	        		                     request);
        	}
        	if (allAssignedTasksComplete)
        	{
	    		dataList.clear();
	    		String message = "All assignees have completed their work from a review job task.";
	    		dataList.clear();
	    		dataList.clear();
	    		dataList.add(new NameValue("Review Job Task Id", _task.getId().asString()));
	    		dataList.add(new NameValue("Review Job Task Due", formatDueDate(_task.getDueDate())));
	    		
                // Adds one _userIdKey entry per assignee, so this event's list can hold several
                // entries under the same key.
                for (UserIdentifier assigneeId : _task.getTaskAssigneeUserIdsList())
                {
            		// Add each assignee as a recipient of the event
                	dataList.add(new NameValue("_userIdKey", assigneeId.asString()));
                }
  
                raiseReviewJobTaskEvent( session, 
						                 WorkflowEvents.REVIEWJOB_ALL_ASSIGNED_TASKS_COMPLETED_EVENT_ID, 
						                 _task,
						                 22, 
						                 dataList, 
						                 message,
						                 request);	        		           			
        	}
        }
                
        log.trace("<<<executeTask");
        return taskResult;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    	// With _isBulk set, the task, job and admin flag must already be present; otherwise only
    	// the task id is required.
    	if ( _isBulk )
    	{
            super.assertParameterNotNull("Review Job Task", _task);
            super.assertParameterNotNull("Review Job", _reviewJob);
            super.assertParameterNotNull("Is Admin", _isAdmin);
    	}
    	else
    	{
            super.assertParameterNotNull("Review Job Task ID", _taskId);    		
    	}
        super.assertParameterNotNull("Assigned Task Status", _userLevelTaskStatus);
        // The status object is checked before its id is read here. The id is the value executeTask
        // unboxes.
        super.assertParameterNotNull("taskStatus.id", _userLevelTaskStatus.getId());
    }
    
    /**
     * A job with a null status counts as not draft. Otherwise the status id is compared against
     * ReviewJobConstants.STATUS_DRAFT.
     */
    private boolean reviewJobIsDraft(ReviewJob reviewJob)
    {
    	if ( reviewJob.getStatus() != null && 
    		 reviewJob.getStatus().getId().equals(ReviewJobConstants.STATUS_DRAFT) )
    	{
    		return true;
    	}
    	return false;
    }

    /**
     * A task with a null status is not draft. A task status id equal to 1000 is.
     */
    private boolean reviewJobTaskIsDraft(ReviewJobTask reviewJobTask)
    {
    	if (reviewJobTask.getTaskStatus() != null &&
    		reviewJobTask.getTaskStatus().getId().equals(1000))
    		
    	{
    		return true;
    	}
    	return false;
    }
    
}
