/*
 * Retrieves the review job tasks that match a criteria object and fills in their thumbnail content
 * info. When the criteria names a job, that job must exist, or a not-found exception is thrown
 * before any query runs. The storage manager returns the task list. A non-empty list is split
 * between the caller's session and a proxy session according to each task's job mode.
 * PopulateReviewJobTaskThumbnailsTask then runs once for each non-empty group with that group's
 * session.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveTaskListTask
 *
 * Retrieves a list of review job tasks based on the criteria.  @see {@link ReviewJobTaskRequestCriteria}
 */
public class RetrieveTaskListTask extends TeamsTask<ReviewJobTaskList> {

    private static final Log log = LogFactory.getLog(RetrieveTaskListTask.class);

    private ReviewJobTaskRequestCriteria _criteria;
    /**
     * Initialized to true and not reassigned in this class, so thumbnails are populated whenever
     * the returned list is non-empty.
     */
    private boolean _retrieveThumbnailContentInfo = true;

    public RetrieveTaskListTask(ReviewJobTaskRequestCriteria criteria) {
        _criteria = criteria;
    }
    
    @Override
    protected TaskResult<ReviewJobTaskList> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>executeTask()");
        
        TaskResult<ReviewJobTaskList> result = new TaskResult<ReviewJobTaskList>();
        
        // Only the job id filter gets an existence check; type and participant filters go straight
        // to the query.
        if(_criteria.getReviewJobId() != null) {
            
            TeamsIdentifier reviewJobId = _criteria.getReviewJobId();
            
            // Check that a reviewJob exists with this id. If not throw exception.
            ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(reviewJobId, request.getStorageContext());
            if(reviewJob == null) {
                throw new BaseTeamsException("message.error.reviewjob.not-found",
                        "No Review Job found with id [" + reviewJobId.asString() + "]");
            }
        }
        
        ReviewJobTaskList taskListObject = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskList(_criteria, false, session, request.getStorageContext());
        
        List<ReviewJobTask> taskList = taskListObject.getReviewTaskList();
	    // A null or empty list skips all thumbnail work, and the list object is returned as is.
	    if(taskList != null && !taskList.isEmpty()) {
	        
	        if(_retrieveThumbnailContentInfo) {
	            
	            populateThumbnailContentInfo(taskList, session, request);
	        }
	    }
        
        result.setResultObject(taskListObject);
        
        log.trace("<<executeTask()");
        
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        TeamsIdentifier reviewJobId = _criteria.getReviewJobId();        
        List<ReviewJobTaskType> taskTypeList = _criteria.getTypeList();
        UserIdentifier userId = _criteria.getParticipantUserId();
        
        boolean taskTypeOk = taskTypeList != null && !taskTypeList.isEmpty(); 
        
        // At least one of the three filters is required; a criteria carrying only a status list,
        // for example, fails here.
        super.assertParameter("Review Job Task Filter", 
                reviewJobId != null || taskTypeOk || userId != null,
                "Must provide a valid filter for retrieving review job tasks." );
    }

    /**
     * Groups the tasks by which session should load their thumbnails, then runs one populate task
     * for each non-empty group.
     */
    private void populateThumbnailContentInfo(List<ReviewJobTask> taskList,
            SecuritySession originalSession, TaskRequest request) throws BaseTeamsException {
        
        SecuritySession proxySession = null;
        
        List<ReviewJobTask> originalSessionTaskList = new ArrayList<ReviewJobTask>();
        List<ReviewJobTask> proxySessionTaskList = new ArrayList<ReviewJobTask>();
        
        // If strictmode is set to 'true' skip checking the job mode.  This further restricts
        // the policy of the system and is done for performance reasons.
        if(ReviewJobUtils.isStrictModeOnly()) {
            // In strict mode, every task uses the caller's session; proxySession stays null and
            // the proxy list stays empty.
            originalSessionTaskList = taskList;
        }
        else {
        
	        // Depending on the mode of each task's review job, organize the 
	        // tasks into a list to be processed by the different sessions.
	        for(ReviewJobTask task : taskList) {
	            // Until a proxy session has been obtained, each task asks for one based on its job
	            // mode. If the first task's mode yields null, the next task tries again. Once a
	            // session exists, later tasks are sorted by mode alone.
	            if(proxySession == null) {
	                // Each task must carry parent job info, since it is dereferenced here and
	                // below without a null check.
	                proxySession = ReviewJobUtils.getProxySecuritySession(task.getParentJobInfo().getMode(), request, originalSession);
	                if(proxySession != null) {
		                proxySessionTaskList.add(task);
	                }
	                else {
		                originalSessionTaskList.add(task);
	                }
	            }
	            else {
	                // A null mode or the strict mode sends the task to the caller's session; any
	                // other mode reuses the proxy session already obtained.
	                if(task.getParentJobInfo().getMode() == null || 
	                        ReviewJobConstants.STRICT_REVIEW_MODE.equals(task.getParentJobInfo().getMode().getId())) {
		                originalSessionTaskList.add(task);
	                }
	                else {
		                proxySessionTaskList.add(task);
	                }
	            }
	        }
        }
        
        
        // Populate the thumbnails for the two different lists
        if(!originalSessionTaskList.isEmpty()) {
		    PopulateReviewJobTaskThumbnailsTask populateThumbnailTask = new PopulateReviewJobTaskThumbnailsTask(originalSessionTaskList);
		    populateThumbnailTask.execute(request, originalSession);
        }
        
        if(!proxySessionTaskList.isEmpty()) {
		    // proxySession is non-null here, because tasks are only added to this list after a
		    // proxy session was obtained.
		    PopulateReviewJobTaskThumbnailsTask populateThumbnailTask = new PopulateReviewJobTaskThumbnailsTask(proxySessionTaskList);
		    populateThumbnailTask.execute(request, proxySession);
        }
    }

}
