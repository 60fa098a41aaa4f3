/*
 * Reopens a completed review job by moving it back to in-progress status, clearing its completion
 * details, saving it and, unless the request suppresses events, raising a reopen workflow event.
 * It plugs into UpdateReviewJobStateTask through the updateState override. A rejected reopen is
 * reported by filling the supplied result object with a failure status and reason, not by
 * throwing.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

public class ReopenReviewJobTask extends UpdateReviewJobStateTask
{
    private static final Log log = LogFactory.getLog(ReopenReviewJobTask.class);

    

    public ReopenReviewJobTask(TeamsIdentifier reviewJobId)
    {
    	super(reviewJobId);
    }

    
    @Override
    protected void updateState(ReviewJob reviewJob,ReviewJobStateChangeResult result,TaskRequest request,SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>updateState");
        Date currentDueDate = reviewJob.getDueDate();

        // A job without a due date cannot be reopened; the result is marked as a failure with the
        // no-due-date reason and the job is left untouched.
        if(currentDueDate == null )
        {
            result.setError(ReviewJobStateChangeResult.FAILURE_REASON.NO_DUE_DATE);
            result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return;
        }
        
        // Only a job whose status id equals the complete status passes; a job whose status is null
        // is not rejected by this check.
        if (reviewJob.getStatus()!=null && !ReviewJobConstants.STATUS_COMPLETE.equals(reviewJob.getStatus().getId()))
        {
            result.setError(ReviewJobStateChangeResult.FAILURE_REASON.INVALID_STATE_CHANGE);
            result.setResult(ReviewJobStateChangeResult.STATUS.FAILURE);
            return;
        }
               
        ReviewJobStatus status =  new ReviewJobStatus(ReviewJobConstants.STATUS_IN_PROGRESS,null);
        reviewJob.setStatus(status);
        // Completion date, closing user and closing comments are cleared so the reopened job no
        // longer carries the data of its earlier close.
        reviewJob.setCompletedDate(null);
        reviewJob.setCloseUserId(null);
    	reviewJob.setClosingComments(null);
    	// Saving happens before the event, so if the update throws, no reopen event is raised.
    	ReviewJobStorageManager.getInstance().updateReviewJob(reviewJob,request.getStorageContext());
        
        if(!request.isEventSendingSuppressed())
        {
	    	List<NameValue>  dataList = new ArrayList<NameValue>();
	        String message = "A review job has been Reopened.";
            // The event data carries the job id and the acting user's id, the latter under the key
            // "_userIdKey".
            dataList.add(new NameValue("Review Job Id",reviewJob.getId().asString()));
            dataList.add(new NameValue("_userIdKey",session.getUserId().asString()));
            raiseReviewJobEvent(session,WorkflowEvents.REOPEN_REVIEWJOB_EVENT_ID,reviewJob,22, dataList,message);
    	}
    	
        log.trace("<<<updateState");
    }
    
}
