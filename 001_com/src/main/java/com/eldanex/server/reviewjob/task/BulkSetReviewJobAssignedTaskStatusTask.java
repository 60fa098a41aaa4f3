/*
 * Sets one status on a single review job task for several assignees at once and reports the
 * outcome per user. executeTask loads the task and rejects it if missing or inactive, then loads
 * its parent job and rejects a missing or deleted job, then requires the caller to be a valid
 * admin of that job. Requested users who are assignees of the task are each handed to a separate
 * SetReviewJobAssignedTaskStatusTask run with the same request and session, and the rest are
 * recorded as NOT_FOUND errors. The gathered successes and errors then decide the overall result
 * status.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.BulkReviewJobTaskStatusChangeResult;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskStatusChangeError;
import com.eldanex.reviewjob.ReviewJobTaskUserStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkSetReviewJobAssignedTaskStatusTask extends ReviewJobBaseTask<BulkReviewJobTaskStatusChangeResult> {
  
  // Log object
  private static final Log log = LogFactory.getLog(BulkSetReviewJobAssignedTaskStatusTask.class);
  
  // Data Members
  private TeamsIdentifier _reviewJobTaskId;
  private ReviewJobTaskUserStatus _taskUserStatus = null;
  private List<UserIdentifier> _userIdList;
  
  public BulkSetReviewJobAssignedTaskStatusTask(TeamsIdentifier reviewJobTaskId, ReviewJobTaskUserStatus taskUserStatus, List<UserIdentifier> userIdList) {
    _reviewJobTaskId = reviewJobTaskId;
    _taskUserStatus = taskUserStatus;
    _userIdList = userIdList;
  }

  @Override
  protected TaskResult<BulkReviewJobTaskStatusChangeResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    log.trace(">>executeTask()");
    BulkReviewJobTaskStatusChangeResult rvResult = new BulkReviewJobTaskStatusChangeResult();
    
    // Retrieve the review job task
    ReviewJobTask reviewJobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_reviewJobTaskId, session, request.getStorageContext());
    if ( reviewJobTask == null ) throw new BaseTeamsException("message.error.reviewjob.task.not-found", "No Review Job Task found with id [" + _reviewJobTaskId.asString() + "]");
    // An inactive task is rejected before the parent job is loaded, so the whole call fails with
    // an exception instead of producing per-user errors.
    if ( !reviewJobTask.isActive() ) {
      throw new BaseTeamsException("message.error.reviewjob.task.invalid", "Review Job Task with id [" + _reviewJobTaskId.asString() + "] is inactive");
    }
    
    // Now retrieve the review job from which we retrieved the task
    ReviewJob reviewJob =  ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobTask.getReviewJobId(), request.getStorageContext());
    if ( reviewJob == null ) throw new BaseTeamsException("message.error.reviewjob.not-found", "No parent Review Job found with task id [" + _reviewJobTaskId.asString() + "]");
   
    // Make sure the review job is not deleted
    if (reviewJob.getIsDeleted()) {
      throw new BaseTeamsException("message.error.reviewjob.deleted", " Parent Review Job found with task id [" + _reviewJobTaskId.asString() + "] has been deleted.");
    }   
   
    // Check that the caller is a valid admin of the job
    boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
    if ( !isAdmin ) {
      throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
    }
    
    // Users are filtered against the task's assignee list. If that list is null or empty the loop
    // is skipped, so no user is attempted and no NOT_FOUND error is recorded. Duplicate ids in the
    // input are not merged, so a user listed twice is checked and updated twice.
    List<UserIdentifier> validUserIdList = new ArrayList<UserIdentifier>();
    //Does taskList contain user id?
    if (reviewJobTask.getTaskAssigneeUserIdsList() != null && reviewJobTask.getTaskAssigneeUserIdsList().size() >= 1) {
      for (UserIdentifier user :  _userIdList) {
        if (reviewJobTask.getTaskAssigneeUserIdsList().contains(user)) {
          validUserIdList.add(user);
        } else {
          rvResult.addError(new ReviewJobTaskStatusChangeError(user , ReviewJobStateChangeResult.FAILURE_REASON.NOT_FOUND));
        }
      }
    }
    //Set status if user is in the task list
    if (!validUserIdList.isEmpty()) {
      for (UserIdentifier assigneeId : validUserIdList) {
        // Each assignee runs in its own subtask, and a BaseTeamsException from it is caught below.
        // One user's failure is therefore recorded as a DATABASE_ERROR for that user while the
        // loop goes on with the rest.
        try {
          SetReviewJobAssignedTaskStatusTask setAssginedStatusTask = new SetReviewJobAssignedTaskStatusTask(reviewJobTask.getId() , _taskUserStatus , assigneeId );
          TaskResult<ReviewJobStateChangeResult> setStatusTaskResult = setAssginedStatusTask.execute(request, session);
          
          ReviewJobStateChangeResult stateChangeResult = setStatusTaskResult.getResultObject(); 
          // Any result other than SUCCESS copies the subtask's own error reason into this result
          // for that assignee.
          if (stateChangeResult.getResult().equals(ReviewJobStateChangeResult.STATUS.SUCCESS)) {
            rvResult.addValidUserId(assigneeId);
          } else {
            rvResult.addError(new ReviewJobTaskStatusChangeError(assigneeId ,  stateChangeResult.getError()));
          }
         //Catch exceptions from SetReviewJobAssignedTaskStatusTask and add them to results
        }catch (BaseTeamsException bte) {
          log.warn("Error trying to set review job task status" , bte);
          rvResult.addError(new ReviewJobTaskStatusChangeError(assigneeId , ReviewJobStateChangeResult.FAILURE_REASON.DATABASE_ERROR));
        }
      }
    }
    
    // Errors plus at least one success give PARTIAL, and errors with no success give FAILURE. With
    // no errors, the status set when the result was constructed is left as is. For example, with
    // users A, B and C, where A and B are assignees and succeed but C is not assigned, there is
    // one NOT_FOUND error and two valid ids, so the result is PARTIAL.
    if (rvResult.getErrorList() != null && !rvResult.getErrorList().isEmpty()) {
      if (rvResult.getValidUserIdList() != null && !rvResult.getValidUserIdList().isEmpty()) {
        rvResult.setResult(BulkReviewJobTaskStatusChangeResult.STATUS.PARTIAL); 
      } else {
        rvResult.setResult(BulkReviewJobTaskStatusChangeResult.STATUS.FAILURE); 
      }
    }
    
    TaskResult<BulkReviewJobTaskStatusChangeResult> result = new TaskResult<BulkReviewJobTaskStatusChangeResult>();
    result.setResultObject(rvResult);
    log.trace("<<executeTask()");
    return result; 
  }

  /**
   * Rejects a missing task id, a missing or empty user list and a missing status.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    super.assertParameterNotNull("reviewJobTaskId", this._reviewJobTaskId);
    super.assertListNotEmpty("userIdList", this._userIdList);
    super.assertParameterNotNull("taskUserStatus", this._taskUserStatus);
  } 
}
