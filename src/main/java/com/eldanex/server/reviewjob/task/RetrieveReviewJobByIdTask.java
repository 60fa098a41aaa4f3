/*
 * Loads one review job by identifier and then enriches it in a fixed order: first the
 * participants, then the thumbnails, then an optional summary of all its tasks. Participants are
 * obtained by running RetrieveParticipantListTask or RetrieveParticipantByIdTask on the already
 * loaded job object, so neither nested task reads the job again. Thumbnails are filled by
 * PopulateReviewJobThumbnailsTask under a proxy session when one is found for the job. When no job
 * matches, executeTask skips every enrichment step and returns a result holding null instead of
 * throwing.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveReviewJobByIdTask extends TeamsTask<ReviewJob> {

	private static final Log log = LogFactory.getLog(RetrieveReviewJobByIdTask.class);
	
	private TeamsIdentifier _reviewJobId;
	/**
	 * ALL loads every participant, CURRENT loads only the session user, and any other value,
	 * including null, sets the participant list to null.
	 */
	private ReviewJobConstants.PARTICIPANT_RETRIEVAL _participantRetrievalFlag;
	/**
	 * Requests one summary over every task of the job, which is separate from the per-participant
	 * summaries requested by the next field.
	 */
	boolean _retrieveTaskSummary = false;
	
	boolean _retrieveParticipantTaskSummaries = false;
	/**
	 * True unless setRetrieveThumbnailContentInfo is called with false before the task runs.
	 */
	private boolean _retrieveThumbnailContentInfo = true;

	
	public RetrieveReviewJobByIdTask(TeamsIdentifier reviewJobId, 
			ReviewJobConstants.PARTICIPANT_RETRIEVAL participantRetrievalFlag, boolean retrieveTaskSummary, boolean retrieveParticipantTaskSummaries) {

		this._reviewJobId = reviewJobId;
		this._participantRetrievalFlag = participantRetrievalFlag;
		this._retrieveTaskSummary = retrieveTaskSummary;
		this._retrieveParticipantTaskSummaries = retrieveParticipantTaskSummaries;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ReviewJob> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		
		ReviewJob reviewJob = 
				ReviewJobStorageManager.getInstance().retrieveReviewJobById(this._reviewJobId, request.getStorageContext());
		
		if (reviewJob != null) {
			
			/*
			 *  Retrieve participants for the review job
			 */
			// if all participants are to be retrieved, then do a complete query to get all participants
			if (ReviewJobConstants.PARTICIPANT_RETRIEVAL.ALL.equals(this._participantRetrievalFlag)) {

				// The null task filter and null sort field are passed on, with ascending order.
				// The participant task may add the session user as a temporary job manager.
				RetrieveParticipantListTask retrieveParticipantsTask = 
						new RetrieveParticipantListTask(reviewJob, null, null, true, this._retrieveParticipantTaskSummaries);
				
				TaskResult<List<ReviewJobParticipant>> participantsResult = retrieveParticipantsTask.execute(request, session);
				reviewJob.setParticipantList(participantsResult.getResultObject());
			}
			// else only get details for the current user
			else if (ReviewJobConstants.PARTICIPANT_RETRIEVAL.CURRENT.equals(this._participantRetrievalFlag)) {

				List<ReviewJobParticipant> participantList = new ArrayList<ReviewJobParticipant>();
				
				// The participant id is the session user, so the nested task's temporary
				// job-manager check applies to that user. A null result leaves the list empty
				// rather than null.
				RetrieveParticipantByIdTask retrieveParticipantTask = 
						new RetrieveParticipantByIdTask(reviewJob, session.getUserId(), this._retrieveParticipantTaskSummaries);
				
				TaskResult<ReviewJobParticipant> participantResult = retrieveParticipantTask.execute(request, session);
				ReviewJobParticipant currentUser = participantResult.getResultObject();
				
				if (currentUser != null) {
					participantList.add(currentUser);
				}

				reviewJob.setParticipantList(participantList);
			}
			// else if participants are not to be retrieved, then set participant to null
			else {
				// Null, unlike the empty list from the CURRENT branch, tells callers that
				// participants were not requested.
				reviewJob.setParticipantList(null);
			}
			
			/*
			 *  Retrieve the thumbnail details for all items in the list
			 */
			if (this._retrieveThumbnailContentInfo) {
				// Determine the correct session for this request. Use the current session by default,
				// unless a proxy session can be found for the job
				SecuritySession activeSession = session;
				SecuritySession proxySession = ReviewJobUtils.getProxySecuritySession(reviewJob, request, session);
				
				if (proxySession != null) {
					activeSession = proxySession;
				}
				
				// The task's return value is ignored; it is given the job object itself and runs
				// under activeSession.
				PopulateReviewJobThumbnailsTask populateThumbnailTask = new PopulateReviewJobThumbnailsTask(reviewJob);
				populateThumbnailTask.execute( request, activeSession);
			}
			
			/*
			 * if a task summary is requested, retrieve here
			 */
			if (this._retrieveTaskSummary) {
				// Computed under the original session even when a proxy session was used for the
				// thumbnails.
				reviewJob.setTaskSummary(retrieveTaskSummary(session, request));
			}
		}

		
		TaskResult<ReviewJob> result = new TaskResult<ReviewJob>();
		result.setResultObject(reviewJob);
		
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	
		super.assertParameterNotNull("reviewJobId", this._reviewJobId);
	}
	
	public void setRetrieveThumbnailContentInfo(boolean retrieveThumbnailContentInfo) {
		this._retrieveThumbnailContentInfo = retrieveThumbnailContentInfo;
	}
	
	
	private ReviewJobTaskSummary retrieveTaskSummary(SecuritySession session, TaskRequest request) throws BaseTeamsException {
		
		ReviewJobTaskSummary taskSummary = new ReviewJobTaskSummary();
		
		Date now = new Date();

		// Passes false because this summary is never split per user, so the tasks' participants
		// are not needed. A null list yields an empty summary.
		List<ReviewJobTask> taskList = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskListByJobId(_reviewJobId, false, session, request.getStorageContext());

		if (taskList != null) {

			// Every task is added using the same "now", so three tasks are compared against one
			// instant rather than three.
			for (ReviewJobTask task : taskList) {

				ReviewJobUtils.addTaskToSummary(task, taskSummary, now);
			}
		}
		
		return taskSummary;
	}

}
