package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Completes several review jobs by running one completion task per id with the same closing
 * comments.
 */
public class CompleteReviewJobListTask extends TeamsTask<List<ReviewJobStateChangeResult>> {

    private static final Log log = LogFactory.getLog(CompleteReviewJobListTask.class);

    private List<TeamsIdentifier>   _reviewJobIdList;
    
    private String                  _closingComments;

	/**
	 * Creates a task to perform the batch completion of jobs.
	 * @param reviewJobIdList list of review job ids
	 * @param closingComments comments to log during completion
     */
	public CompleteReviewJobListTask(List<TeamsIdentifier> reviewJobIdList, String closingComments) {
	    this._reviewJobIdList = reviewJobIdList;
	    this._closingComments = closingComments;
	}

	protected TaskResult<List<ReviewJobStateChangeResult>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
	    log.trace(">>>executeTask");
	    
	    // loop through each of the job ids
	    List<ReviewJobStateChangeResult> resultList = new ArrayList<ReviewJobStateChangeResult>();
	    // Jobs are completed one at a time in list order. If one completion throws, the loop
	    // stops, jobs already completed stay completed, and no partial list is returned.
	    for (TeamsIdentifier reviewJobId : this._reviewJobIdList) {
	        // complete each job individually
	        TaskResult<ReviewJobStateChangeResult> completeResult = new CompleteReviewJobTask(reviewJobId, this._closingComments).execute(request, session);
	        ReviewJobStateChangeResult result = completeResult.getResultObject();
	        // Results keep the order of the input ids, so the index of each result matches its job
	        // id; duplicate ids are each completed again.
	        resultList.add(result);
	    }
	    
	    // add the contents of the result list to the result object
	    TaskResult<List<ReviewJobStateChangeResult>> taskResult = new TaskResult<List<ReviewJobStateChangeResult>>();
	    taskResult.setResultObject(resultList);

	    log.trace("<<<executeTask");
	    
        return taskResult;
	}

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // make sure the id list is not empty
        super.assertListNotEmpty("reviewJobIdList", this._reviewJobIdList);
    }

}
