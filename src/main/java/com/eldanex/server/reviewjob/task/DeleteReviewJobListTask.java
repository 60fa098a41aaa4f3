/*
 * Deletes several review jobs by running DeleteReviewJobTask on each id in turn. It returns their
 * state-change results in the same order as the input list.
 */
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

public class DeleteReviewJobListTask extends TeamsTask<List<ReviewJobStateChangeResult>>
{

	/*************
     * Logger instance
     *************/
    private static final Log log = LogFactory.getLog(DeleteReviewJobListTask.class);

    /**
     * Ids of the jobs to delete. Validation requires the list to be non-empty.
     */
    private List<TeamsIdentifier> _reviewJobIdList;
	
    public DeleteReviewJobListTask(List<TeamsIdentifier> reviewJobIdList)
	{
		_reviewJobIdList = reviewJobIdList;
	}
	
	/****************
    * Implementation the abstract task base method
    * @see TeamsTask#executeTask(TaskRequest, SecuritySession)
    ****************/
	@Override
	protected TaskResult<List<ReviewJobStateChangeResult>> executeTask( TaskRequest request, 
			                                                            SecuritySession session ) 
	throws BaseTeamsException 
	{
		log.trace( ">>>executeTask" );
		
		TaskResult<ReviewJobStateChangeResult> deleteResult = null;
		List<ReviewJobStateChangeResult> resultList = new ArrayList<ReviewJobStateChangeResult>();
		ReviewJobStateChangeResult result=null;
		
		//call delete review task on each of the review jobs
		for ( TeamsIdentifier reviewJobId : _reviewJobIdList )
		{
			// Each delete goes through execute rather than executeTask. No exception is caught
			// here, so a failure on one id stops the loop, leaving earlier jobs already processed
			// and later ones untouched.
			deleteResult = (new DeleteReviewJobTask(reviewJobId)).execute( request, session);
			result=deleteResult.getResultObject();
			// One result is added per id, so a duplicate id produces a repeated delete call and a
			// repeated entry.
			resultList.add(result);
		}
		
		//Return the results
		TaskResult<List<ReviewJobStateChangeResult>> taskResult = new TaskResult<List<ReviewJobStateChangeResult>>();
		taskResult.setResultObject( resultList );
		
		log.trace( "<<<executeTask" );
		
		return taskResult;
	}
	
	/**
     * Implementation the base class method.
     * @see TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
     */
	@Override
	protected void validateRequestAndParameters( TaskRequest request, SecuritySession session ) 
	throws BaseTeamsException 
	{
        // Only emptiness is checked here. Each id is left for DeleteReviewJobTask to handle.
        super.assertListNotEmpty( "reviewJobIdList", _reviewJobIdList );        
    }
	
}
