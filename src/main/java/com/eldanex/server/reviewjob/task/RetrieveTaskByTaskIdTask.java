package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * RetrieveTaskByTaskIdTask
 * 
 * Retrieves a review job task based on the provided task id.  The caller can
 * also use the "autoStart" property to determine whether the task should be
 * automatically started if it is in "Pending" status.
 */
public class RetrieveTaskByTaskIdTask extends ReviewJobBaseTask<ReviewJobTask> {
    
	private static final Log log = LogFactory.getLog(RetrieveTaskByTaskIdTask.class);

    private TeamsIdentifier _taskId;
    private boolean _retrieveThumbnailContentInfo = true;
    
	private boolean _autoStart = true;

    public RetrieveTaskByTaskIdTask(TeamsIdentifier taskId, boolean autoStart) {
        _taskId = taskId;
        _autoStart = autoStart;
    }

    @Override
    protected TaskResult<ReviewJobTask> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
    	
    	log.trace(">>executeTask()");

        // Retrieve the review job task from storage
        ReviewJobTask reviewJobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_taskId, session, request.getStorageContext());
        
        
        if(_autoStart) {
	
			// Check review task status
	        ReviewJobTaskStatus taskStatus = reviewJobTask.getTaskStatus();
			// 1001 is the status id this method treats as pending, so a task with no status is
			// auto-started like a pending one.
			int currentTaskStatusId = 1001;
			if(taskStatus != null) {
			    currentTaskStatusId = taskStatus.getId();
			}
	
			// Make sure the current user is the participant and that the
			// current task status is 'pending'
			if(session.getUserId().equalsId(reviewJobTask.getParticipant().getUserId())
			        && reviewJobTask.getParentJobInfo() != null && reviewJobTask.getParentJobInfo().isActive() && currentTaskStatusId == 1001) {
			    
			    // Change the review job task status to 'started'
			    taskStatus = ReviewJobStorageManager.getInstance().getTaskStatusById(
			            1002, request.getStorageContext());
			    // If status 1002 cannot be loaded, the update is skipped, but the start event
			    // below is still raised.
			    if(taskStatus != null) {
			        reviewJobTask.setTaskStatus(taskStatus);
			        ReviewJobStorageManager.getInstance().updateReviewJobTask(reviewJobTask, request.getStorageContext());
			    }
	
			    // Send an event for starting review task
	            if (!request.isEventSendingSuppressed()) {
	                List<NameValue> dataList = new ArrayList<NameValue>();
	                String message = "A review job task has been started.";
	                dataList.add(new NameValue("_userIdKey", session.getUserId().asString()));
	                dataList.add(new NameValue("Review Job Task Due", formatDueDate(reviewJobTask.getDueDate())));
	                raiseReviewJobTaskEvent(session, WorkflowEvents.START_REVIEWJOBTASK_EVENT_ID, reviewJobTask, 22, dataList, message);
	            }
	        }
	
		}


        if(_retrieveThumbnailContentInfo) {
            
            SecuritySession activeSession = session;
            // The proxy session needs getParentJobInfo(); without it, the current session is
            // used, as with the auto-start check above.
            SecuritySession proxySession = reviewJobTask.getParentJobInfo() == null ? null
                    : ReviewJobUtils.getProxySecuritySession(reviewJobTask.getParentJobInfo().getMode(), request, session);
            if(proxySession != null) {
                activeSession = proxySession;
            }
            
            PopulateReviewJobTaskThumbnailsTask populateThumbnailTask = new PopulateReviewJobTaskThumbnailsTask(reviewJobTask);
            populateThumbnailTask.execute(request, activeSession);
        }
        
        TaskResult<ReviewJobTask> result = new TaskResult<ReviewJobTask>();
        result.setResultObject(reviewJobTask);
        
        log.trace("<<executeTask()");

        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("reviewJobTaskId", _taskId);
    }

}
