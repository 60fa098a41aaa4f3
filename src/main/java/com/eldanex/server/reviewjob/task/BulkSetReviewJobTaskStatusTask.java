/*
 * Sets one target status on a chosen subset of a review job's tasks and records a per-task outcome
 * in a BulkReviewJobTaskStatusChangeResult. executeTask loads the job, requires the caller to be a
 * job admin, picks tasks by the id list in inclusive or exclusive mode, and reports requested ids
 * that are not in the job as NOT_FOUND. Each picked task is then either counted valid because its
 * status is already the target, rejected because it is not a promotion, or handed to
 * SetReviewJobTaskStatusTask. The overall status is derived at the end from the error and valid-id
 * lists.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.BulkReviewJobTaskStatusChangeResult;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobTaskStatusChangeError;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BulkSetReviewJobTaskStatusTask extends ReviewJobBaseTask<com.eldanex.reviewjob.BulkReviewJobTaskStatusChangeResult>
{
    private static final Log log = LogFactory.getLog(BulkSetReviewJobTaskStatusTask.class);

    /**
     * Job whose tasks are read and updated; validateRequestAndParameters requires it to be
     * non-null.
     */
    private TeamsIdentifier _reviewJobId;

    /**
     * Target status; its id is compared with each task's current id and drives isPromotion.
     */
    private ReviewJobTaskStatus _taskStatus = null;

    /**
     * In inclusive mode, these are the tasks to change and every id is checked for existence. In
     * exclusive mode, they are the tasks to leave untouched.
     */
    private List<TeamsIdentifier>   _taskIdList;

    private boolean _idListInclusive = true;

    /**
     * When true, only the transitions accepted by isPromotion are applied; other changes are
     * recorded as INVALID_STATE_CHANGE errors.
     */
    private boolean _allowPromotionsOnly = true;

    public BulkSetReviewJobTaskStatusTask(TeamsIdentifier pReviewJobId, 
                                          ReviewJobTaskStatus taskStatus,
                                          List<TeamsIdentifier>   pTaskIdList,
                                          boolean pIdListInclusive, 
                                          boolean allowPromotionsOnly)
    {
        this._reviewJobId = pReviewJobId;
        this._taskStatus = taskStatus;
        this._taskIdList = pTaskIdList;
        this._idListInclusive = pIdListInclusive;
        this._allowPromotionsOnly = allowPromotionsOnly;
    }
    /* (non-Javadoc)
     * @see com.eldanex.server.reviewjob.task.ReviewJobBaseTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<com.eldanex.reviewjob.BulkReviewJobTaskStatusChangeResult> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        BulkReviewJobTaskStatusChangeResult rvResult = new BulkReviewJobTaskStatusChangeResult();

        ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(this._reviewJobId, request.getStorageContext());
        if(reviewJob == null)
        {
            log.warn("An invalid review job id specified:" + this._reviewJobId);
            // The condition is always false here, so the base class assertion handles the unknown
            // job id before any admin check.
            super.assertParameter("Review Job ID", reviewJob != null, "Invalid Review Job ID specified.");
        }

        // Validate if the current user can make the updates.
        // Only Reviewers with Review Job Admin permissions can perform this task.
        if (!ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId()))
        {
            throw new BaseTeamsException(
                    "message.error.reviewjob.not-authorized", null);
        }

        List<ReviewJobTask> rvTaskList = 
            ReviewJobStorageManager.getInstance().retrieveReviewJobTaskListByJobId(this._reviewJobId,
                                                                                   true, session,
                                                                                   request.getStorageContext());

        // Keyed by task id, so a task is picked at most once. The NOT_FOUND check below tests
        // membership in this map. HashMap order means tasks are updated, and results listed, in no
        // particular order.
        Map<TeamsIdentifier, ReviewJobTask> updateTaskStatusMap = new HashMap<TeamsIdentifier, ReviewJobTask>();

        if(rvTaskList != null)
        {
            for (ReviewJobTask task : rvTaskList)
            {
                if(this._idListInclusive == true)
                {
                    if(ReviewJobUtils.taskInIdList(task, this._taskIdList))
                    {
                        updateTaskStatusMap.put(task.getId(), task);
                    }
                }
                else // Exclusive: Add everything unless they are in the list.
                {
                    if(ReviewJobUtils.taskInIdList(task, this._taskIdList) == false)
                    {
                        updateTaskStatusMap.put(task.getId(), task);
                    }
                }//if(this._idListInclusive == true)
            }//for (ReviewJobTask task : rvTaskList)
        }//if(rvTaskList != null)

        // Requested ids that do not belong to the job are reported as not found.
        if(this._idListInclusive == true)
        {
            // Example: the list is [A, X] and the job holds A and B, so the map is {A} and X is
            // reported NOT_FOUND. A requested id that appears twice and is missing gets two
            // errors.
            for (TeamsIdentifier taskId : this._taskIdList)
            {
                if(updateTaskStatusMap.containsKey(taskId) == false)
                {
                    rvResult.addError(new ReviewJobTaskStatusChangeError(taskId, ReviewJobStateChangeResult.FAILURE_REASON.NOT_FOUND));
                }
            } // for (TeamsIdentifier taskId : this._taskIdList)
        }//if(this._idListInclusive == true)

        if(updateTaskStatusMap.isEmpty() == false)
        {
            for (Map.Entry<TeamsIdentifier, ReviewJobTask> entry : updateTaskStatusMap.entrySet())
            {
                TeamsIdentifier taskId = entry.getKey();
                ReviewJobTask task = entry.getValue();
                
                // Each task has its own try block, so one failing update does not stop the rest.
                try {
                	
                	// An unchanged status counts as success without calling the subtask, and this
                	// check runs before the promotions-only check.
                	if(taskStatusUnchanged(task.getTaskStatus(), this._taskStatus))
                	{
                		rvResult.addValidId(taskId);
                		continue;
                	}
                	
                    // Execute a sub task per task.
                    if(this._allowPromotionsOnly && !isPromotion(task.getTaskStatus(), this._taskStatus) )
                    {
                        rvResult.addError(new ReviewJobTaskStatusChangeError(taskId, ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE));
                    }
                    else
                    {
                        SetReviewJobTaskStatusTask setStatusTask = new SetReviewJobTaskStatusTask(taskId, this._taskStatus);
                        TaskResult<ReviewJobStateChangeResult> setStatusTaskResult = setStatusTask.execute(request, session);

                        ReviewJobStateChangeResult stateChangeResult = setStatusTaskResult.getResultObject();

                        // The subtask's failure reason is copied into this task's error entry.
                        if(stateChangeResult.getResult().equals(ReviewJobStateChangeResult.STATUS.SUCCESS))
                        {
                            rvResult.addValidId(taskId);
                        }
                        else //if(stateChangeResult.getResult().equals(ReviewJobStateChangeResult.STATUS.SUCCESS))
                        {
                            rvResult.addError(new ReviewJobTaskStatusChangeError(taskId, stateChangeResult.getError()));
                        }
                    }//if(this._allowPromotionsOnly && !isPromotion(task.getTaskStatus(), this._taskStatus))
                }
                catch (BaseTeamsException bte)
                {
                    log.warn("Error trying to set review job task status", bte);
                    // Any BaseTeamsException from this task's processing is reported as
                    // DATABASE_ERROR, whatever its actual cause.
                    rvResult.addError(new ReviewJobTaskStatusChangeError(taskId, ReviewJobStateChangeResult.FAILURE_REASON.DATABASE_ERROR));
                }
                
            }//for (Map.Entry<TeamsIdentifier, ReviewJobTask> entry : updateTaskStatusMap.entrySet())
        }//if(updateTaskStatusMap.isEmpty() == false)

        // Get and set the SUCCESS, PARTIAL or FAILURE.
        if((rvResult.getErrorList() != null && rvResult.getErrorList().isEmpty() == false))
        {
            // Errors plus at least one valid id give PARTIAL, and errors alone give FAILURE.
            // Example: two tasks set and one id not found gives PARTIAL. With no errors, the
            // status is not set here and the result object's own value stands.
            if((rvResult.getValidIdList() != null && rvResult.getValidIdList().isEmpty() == false))
            {
                rvResult.setResult(BulkReviewJobTaskStatusChangeResult.STATUS.PARTIAL);
            }
            else //[Valid Id List is empty and Error List is Not].
            {
                rvResult.setResult(BulkReviewJobTaskStatusChangeResult.STATUS.FAILURE);
            }
        }

        TaskResult<BulkReviewJobTaskStatusChangeResult> result = new TaskResult<BulkReviewJobTaskStatusChangeResult>();
        result.setResultObject(rvResult);

        log.trace("<<executeTask()");
        return result;
    }


    /* (non-Javadoc)
     * @see com.eldanex.server.reviewjob.task.ReviewJobBaseTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest pRequest, SecuritySession pSession)
            throws BaseTeamsException
    {
        // These checks guard the dereferences in executeTask and the status comparisons.
        super.assertParameterNotNull("reviewJobId", this._reviewJobId);
        if(this._idListInclusive == true)
        {
            // Required only in inclusive mode, where the list is iterated directly for the
            // NOT_FOUND check.
            super.assertListNotEmpty("taskIdList", this._taskIdList);
        }

        super.assertParameterNotNull("Task Status", this._taskStatus);
        // A non-null target id is needed because taskStatusUnchanged calls equals on it and
        // isPromotion compares against it.
        super.assertParameterNotNull("taskStatus.id", this._taskStatus.getId());
        
        
    }

    /**
     * Compares ids rather than object identity, so two distinct status objects with the same id
     * count as unchanged. A null current id compares as changed.
     */
    private boolean taskStatusUnchanged(ReviewJobTaskStatus currentStatus, ReviewJobTaskStatus newStatus)
    {
        if(newStatus.getId().equals(currentStatus.getId()))
        {
            return true;
        }
        return false;    	
    }

    /**
     * Encodes the allowed forward transitions by status id: from 1000 to any id, from 1001 to
     * 1002, 1003 or 1004, and from 1002 to 1003 or 1004. Every other current id permits nothing.
     */
    private boolean isPromotion(ReviewJobTaskStatus currentStatus, ReviewJobTaskStatus newStatus)
    {
        boolean isPromotion = false;

        Integer currentStatusId = currentStatus.getId();
        Integer newStatusId = newStatus.getId();

        // Given the current status... Check which values are allowed.
        switch (currentStatusId)
        {
            // Accepts any target. A target equal to the current id never reaches this point,
            // because executeTask filters unchanged statuses first.
            case 1000:
            {
                isPromotion = true;
                break;
            }//case 1000:

            case 1001:
            {
                // Example: 1001 to 1003 gives true, while 1001 to 1000 or 1001 to 1005 gives
                // false.
                if(newStatusId.equals(1002) || 
                   newStatusId.equals(1003) ||
                   newStatusId.equals(1004))
                {
                    isPromotion = true;
                }

                break;
            }//case 1001:
            case 1002:
            {
            	if(newStatusId.equals(1003) ||
            	   newStatusId.equals(1004))
            	{
            		isPromotion = true;
            	}
            	
            	break;
            }
            // Any other current id, including 1003 and 1004, returns false. With promotions-only
            // set, every change away from these ids is rejected.
            default:
                break;
        }

        return isPromotion;
    }


}
