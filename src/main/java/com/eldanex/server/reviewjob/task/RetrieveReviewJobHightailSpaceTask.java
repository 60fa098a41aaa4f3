/*
 * Fetches the stored space record for one review job and returns it as the task result.
 * validateRequestAndParameters requires a non-null job id, and executeTask asks the
 * ReviewJobStorageManager singleton for the record by that id, then wraps it in a new TaskResult.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobHightailSpace;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewJobHightailSpaceTask extends TeamsTask <ReviewJobHightailSpace> 
{
    private static final Log log =
            LogFactory.getLog(RetrieveReviewJobHightailSpaceTask.class); 
    
    /**
     * Set only by the constructor; a null value is rejected by validateRequestAndParameters.
     */
    TeamsIdentifier reviewJobId = null;
    
    public RetrieveReviewJobHightailSpaceTask(TeamsIdentifier reviewJobId)
    {
    	this.reviewJobId = reviewJobId;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
        super.assertParameterNotNull("reviewJobId", reviewJobId);
	}

	@Override
	protected TaskResult<ReviewJobHightailSpace> executeTask(
																TaskRequest request, 
    															SecuritySession session)
    														throws BaseTeamsException 
    {
		log.trace(">>executeTask()");
		
    	TaskResult<ReviewJobHightailSpace> taskResult = new TaskResult<ReviewJobHightailSpace>();
        
        // The lookup is keyed by the job id and the request's storage context; the session
        // parameter plays no part in it.
        ReviewJobHightailSpace reviewJobHightailSpace = ReviewJobStorageManager.getInstance().getReviewJobHightailSpace(
        																			reviewJobId, 
        																			request.getStorageContext());
        
        // Stored as returned, so if the lookup yields null the caller gets a result whose object
        // is null.
        taskResult.setResultObject(reviewJobHightailSpace);
        
        log.trace("<<executeTask()");
        return taskResult;
    }

}
