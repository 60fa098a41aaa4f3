package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskAssignDetail;
import com.eldanex.reviewjob.ReviewJobTaskUserStatus;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.entity.ReviewJobTaskAssignDetailEntity;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *This task enables the user to add multiple assignees to a ReviewJobTask
 */
public class AddAssigneesToReviewJobTaskTask extends ReviewJobBaseTask<ReviewJobResult> {
	
	/** Log object. */                                                                                                                                   
	private static final Log log = LogFactory.getLog(AddAssigneesToReviewJobTaskTask.class);
	
	private TeamsIdentifier _reviewJobTaskId;
	private List<ReviewJobParticipant> _assigneesList;
	/**
	 * Set through setUpdatedFromJob; only then may assignees be added to a Job Access task.
	 */
	private boolean _updatedFromJob = false;
	/**
	 * Instance field, so duplicates are also skipped across repeated executions of the same task
	 * object.
	 */
	private List<UserIdentifier> filteredAssigneeIdsList = new ArrayList<UserIdentifier>();
	
	
	/**
	 * @param reviewJobTaskId - The Id of the Review Job Task to which you wish to add assignees
	 * @param assigneesList - The list of assignees that need to be added to the Review Job Task
	 */
	public AddAssigneesToReviewJobTaskTask(TeamsIdentifier  reviewJobTaskId, List<ReviewJobParticipant> assigneesList){
		_reviewJobTaskId = reviewJobTaskId;
		_assigneesList = assigneesList;
	}
	
	/* (non-Javadoc)
	 * To validate that the arguments passed to the function are not null or empty
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertListNotEmpty("assigneesList", _assigneesList);
		super.assertParameterNotNull("reviewJobTaskId", _reviewJobTaskId);
	}
	/**
	 *The execute method of the AddAssigneesToReviewJobTaskTask
	 * @return TaskResult< ReviewJobResult > The task result object is a  Review Job Result Object.
	 * @throws BaseTeamsException If the Review Job Task does not exist
	 * @throws BaseTeamsException If the Review Job Task is a Job Access task and the call doesn't come from the job
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace("<<<executeTask");
        ReviewJobTask reviewJobTask = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskById(_reviewJobTaskId, session, request.getStorageContext());

		TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
		ReviewJobResult rjResult = new ReviewJobResult();
		
		if(reviewJobTask == null) {
			throw new BaseTeamsException("message.error.reviewjob.task.not-found", "No Review Job Task found with id [" + _reviewJobTaskId.asString() +"]");
		}
		
		// Job Access task assignees are managed only through the job-level flow.
		if(!_updatedFromJob && ReviewJobUtils.isTaskType(ReviewJobConstants.TASK_TYPE.JOB_ACCESS_TASK, reviewJobTask.getTaskType())) {
			throw new BaseTeamsException("message.error.reviewjob.task.invalid-for-type", "Assignees cannot be added to Job Access task");
		}
		
        List<ReviewJobTaskAssignDetailEntity> detailEntityList = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskDetailEntityListByTaskId(_reviewJobTaskId, request.getStorageContext());
	    List<UserIdentifier> existingIdList = new ArrayList<UserIdentifier>();
	    if (detailEntityList != null && detailEntityList.size() > 0) {
	    	for (ReviewJobTaskAssignDetailEntity detailEntity : detailEntityList) {
	    		existingIdList.add(detailEntity.getUserId());
	    	}
	    }
	    List<ReviewJobTaskAssignDetail> assignDetailToAddList = new ArrayList<ReviewJobTaskAssignDetail>();
	    
		for( ReviewJobParticipant assignee: _assigneesList) {
			// A user already assigned, or listed twice in this request, gets USER_HAS_TASKS
			// instead of being added again; contains() on lists makes this quadratic in list size.
			if( ( !existingIdList.contains((assignee.getUserId())) ) && ( !filteredAssigneeIdsList.contains((assignee.getUserId())) ) ) {
				ReviewJobTaskAssignDetail aDetail = new ReviewJobTaskAssignDetail();
				ReviewJobTaskUserStatus taskUserStatus = new ReviewJobTaskUserStatus();
				// New assignees start in user task status 1001.
				taskUserStatus.setId(1001);
				aDetail.setAssignedTaskStatus(taskUserStatus);
				aDetail.setTaskAssignee(assignee);
				aDetail.setTaskId(_reviewJobTaskId);
				assignDetailToAddList.add(aDetail);
				rjResult.addValidId(assignee.getUserId());
				filteredAssigneeIdsList.add(assignee.getUserId());
			}
			else {
				rjResult.appendError(assignee.getUserId(), ReviewJobConstants.ERROR.USER_HAS_TASKS);
			}
		}
		
		//Persist the Assignees
		ReviewJobStorageManager.getInstance().addAssigneesToReviewJobTask(_reviewJobTaskId, assignDetailToAddList, request.getStorageContext());
		
		result.setResultObject(rjResult);
		log.trace("<<<executeTask");
		return result;
	}
	/**
	 *This function sets whether the function is being called by Add Tasks to job or not 
	 * 
	 */
	public void setUpdatedFromJob(boolean updatedFromJob) {
		_updatedFromJob = updatedFromJob;
	}
	
}
