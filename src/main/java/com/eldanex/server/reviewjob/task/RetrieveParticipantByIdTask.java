package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.reviewjob.ReviewJobTaskSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns one participant of a review job, optionally with a task summary, and for job admin users
 * may grant a temporary job manager role when the job has no valid job manager.
 */
public class RetrieveParticipantByIdTask extends TeamsTask<ReviewJobParticipant> {

	private static final Log log = LogFactory.getLog(RetrieveParticipantByIdTask.class);

	private TeamsIdentifier _reviewJobId = null;
	private ReviewJob _reviewJob = null;
	private UserIdentifier _participantId;
	private boolean _retrieveTaskSummary = false;
	
	public RetrieveParticipantByIdTask(TeamsIdentifier reviewJobId, UserIdentifier participantId, boolean retrieveTaskSummary) {
		this._reviewJobId = reviewJobId;
		this._participantId = participantId;
		this._retrieveTaskSummary = retrieveTaskSummary;
	}

	/**
	 * This constructor takes an already loaded job, so executeTask skips the storage lookup; the
	 * job id is then taken from the job itself.
	 */
	public RetrieveParticipantByIdTask(ReviewJob reviewJob, UserIdentifier participantId, boolean retrieveTaskSummary) {
		this._reviewJob = reviewJob;
		this._participantId = participantId;
		this._retrieveTaskSummary = retrieveTaskSummary;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ReviewJobParticipant> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		
		if (this._reviewJob == null) {
			this._reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(this._reviewJobId, request.getStorageContext());
		}

		// Only reached with a null job when loading by id found nothing, so _reviewJobId is
		// non-null here and safe to print.
		if (this._reviewJob == null) {
			
			throw new BaseTeamsException("message.error.reviewjob.not-found", 
					"No Review Job found with id [" + this._reviewJobId.asString() + "]");
		}

		// Sync the id with the job so later lookups work when the task was built from a ReviewJob
		// object alone.
		this._reviewJobId = this._reviewJob.getId();
		
		ReviewJobParticipant participant;
		participant = ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantById(this._reviewJobId, this._participantId, request.getStorageContext());

		/*
		 * populate the task summary, if this option has been selected
		 */
		if (this._retrieveTaskSummary) {
			// Runs before the temporary manager check, so a participant created there gets an
			// empty summary instead.
			this.populateTaskSummary(participant, session, request);
		}
		
		/*
		 * check if a temporary job manager will be needed to act as the manager
		 */
		boolean isJobAdmin = ReviewJobUtils.isJobAdminUser(request, this._participantId);
		
		if (isJobAdmin) {
			// The admin check is made on the requested participant, not on the session user,
			// unlike RetrieveParticipantListTask.
			participant = checkIfTempJobManager(participant, request, session);
		}

		
		/*
		 * Finally return the result
		 */
		TaskResult<ReviewJobParticipant> result = new TaskResult<ReviewJobParticipant>();
		result.setResultObject(participant);
		
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, 
			SecuritySession session) throws BaseTeamsException {

		// Either constructor may have been used, so at least one of the two must be set.
		if (this._reviewJobId == null && this._reviewJob == null) {
			
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", 
					"Invalid request: review job object or review job id must be non null");
		}
		
		super.assertParameterNotNull("participantId", this._participantId); 
	}

	private void populateTaskSummary(ReviewJobParticipant participant, 
			SecuritySession session, TaskRequest request) 
					throws BaseTeamsException {

		/*
		 * task summary for the given participant
		 */
		if (participant != null) {

			ReviewJobTaskSummary taskSummary = new ReviewJobTaskSummary();
			Date now = new Date();
			
			/*
			 * retrieve all tasks that belong to the given participant
			 */
			ReviewJobTaskRequestCriteria taskRequest = new ReviewJobTaskRequestCriteria();
			taskRequest.setReviewJobId(this._reviewJobId);
			taskRequest.setParticipantUserId(participant.getUserId());
			taskRequest.setStartIndex(0);
			// Start index 0 with count 0 is passed so that all of the participant's tasks are
			// requested for the summary.
			taskRequest.setCount(0);
			taskRequest.setPopulateParticipantMember(false);

			ReviewJobTaskList taskListObject = 
					ReviewJobStorageManager.getInstance().retrieveReviewJobTaskList(
							taskRequest, false, session, request.getStorageContext());
			List<ReviewJobTask> taskList = taskListObject.getReviewTaskList();
			
			if (taskList != null) {

				for (ReviewJobTask task : taskList) {

					// All tasks share one 'now' so every task is judged against the same instant.
					ReviewJobUtils.addTaskToSummary(task, taskSummary, now);
				}
			}
			
			participant.setTaskSummary(taskSummary);
		}
	}

	
	/**
	 * Returns the participant unchanged if it already holds the job manager role or the job has
	 * valid managers; otherwise grants the role and marks it temporary, creating a participant
	 * when none exists and the user is known. May still return null.
	 */
	private ReviewJobParticipant checkIfTempJobManager(ReviewJobParticipant participant, TaskRequest request,SecuritySession session) throws BaseTeamsException {
			
		ReviewJobRole jobManagerRole  = new ReviewJobRole();
		// A role with only the id set serves as a lookup key; the contains and equals checks below
		// rely on ReviewJobRole equality matching on this id.
		jobManagerRole.setId(ReviewJobConstants.JOB_MANAGER_ROLE_ID);

		/*
		 *  First, check if the given participant has the job manager role. If this is the case
		 *  the participant is already a job manager, so return without any further checks. 
		 */
		if (participant != null) {
			List<ReviewJobRole> roleList = participant.getRoleList();
			if (roleList != null && participant.getRoleList().contains(jobManagerRole)) {

				return participant;
			}
		}		
		
		/*
		 * Check if any valid job managers exist in the review job
		 */
		boolean hasActiveJobManagers = 
				ReviewJobStorageManager.getInstance().validJobManagersExist(this._reviewJobId, request.getStorageContext());
		
		/*
		 * If no job manager exist, add the job manager role to the requested participant
		 */
		if (hasActiveJobManagers == false) {
			
			/*
			 *  retrieve list of all user roles, and take the one
			 *  that corresponds to a Job Manager Role
			 */
			List<ReviewJobRole> allRoles = ReviewJobStorageManager.getInstance().getUserRoleList(request.getStorageContext());
			for (ReviewJobRole role : allRoles) {

				if (jobManagerRole.equals(role)) {
					// Swap the key for the stored role so callers get its full details; if no
					// match is found, the id-only role is used.
					jobManagerRole = role;
					break;
				}
			}
			
			
			if (participant == null) {
				
				/* 
				 * retrieve participant details and set as temp administrator
				 */
				TeamsUser teamsUser = ReviewJobUtils.retrieveTeamsUser(this._participantId, request);
				
				// if no teamsUser info has been found, then this participant does not correspond to an 
				// existing user, so just fail silently and return null
				if (teamsUser != null) {
					// Built only in memory as the result object; this code never stores it.
					participant = new ReviewJobParticipant();
					participant.setUserId(this._participantId);
					participant.setFullName(teamsUser.getName());
					participant.setFirstName(teamsUser.getFirstName());
					participant.setLastName(teamsUser.getLastName());
					
					List<ReviewJobRole> roleList = new ArrayList<ReviewJobRole>();
					roleList.add(jobManagerRole);
					participant.setRoleList(roleList);
					
					/*
					 * populate initial task summary if this option has been selected
					 */
					if (this._retrieveTaskSummary) {
						ReviewJobTaskSummary taskSummary = new ReviewJobTaskSummary(); 
						participant.setTaskSummary(taskSummary);
					}
					
					participant.setIsTempAdministrator(true);
				}
				
				return participant;
			}
			/*
			 * otherwise if participant not null (i.e. already participating), then 
			 * add manager role to list of currently defined roles
			 */
			List<ReviewJobRole> roleList = participant.getRoleList();
			if (roleList == null) {
				roleList = new ArrayList<ReviewJobRole>();
			}
			// Appends to the participant's own role list when one exists, so that list must be
			// modifiable here.
			roleList.add(jobManagerRole);
			participant.setRoleList(roleList);
			participant.setIsTempAdministrator(true);
			return participant;
		}
		else {
			
			/*
			 * if valid job managers exist, do nothing and return participant as is
			 */
			return participant;
		}
	}
}
