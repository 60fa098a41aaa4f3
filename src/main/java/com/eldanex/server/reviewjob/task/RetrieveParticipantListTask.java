package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobTask;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns all participants of a review job, optionally filtered by task and sorted, with optional
 * task summaries and a possible temporary job manager for the session user.
 */
public class RetrieveParticipantListTask extends TeamsTask<List<ReviewJobParticipant>> {

	private static final Log log = LogFactory.getLog(RetrieveParticipantListTask.class);

	private TeamsIdentifier _reviewJobId = null;
	private ReviewJob _reviewJob = null;
	private Integer _taskId;
	private ReviewJobConstants.PARTICIPANT_SORT_FIELD _sortField;
	private boolean _sortAscending;
	private boolean _retrieveTaskSummaries = false;
	
	public RetrieveParticipantListTask(TeamsIdentifier reviewJobId, Integer taskId, ReviewJobConstants.PARTICIPANT_SORT_FIELD sortField, boolean sortAscending, 
			boolean retrieveTaskSummaries) {

		this._reviewJobId = reviewJobId;
		this._taskId = taskId;
		this._sortField = sortField;
		this._sortAscending = sortAscending;
		this._retrieveTaskSummaries = retrieveTaskSummaries;
	}

	public RetrieveParticipantListTask(ReviewJob reviewJob, Integer taskId, ReviewJobConstants.PARTICIPANT_SORT_FIELD sortField, boolean sortAscending, 
			boolean retrieveTaskSummaries) {

		this._reviewJob = reviewJob;
		this._taskId = taskId;
		this._sortField = sortField;
		this._sortAscending = sortAscending;
		this._retrieveTaskSummaries = retrieveTaskSummaries;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<List<ReviewJobParticipant>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");

		if (this._reviewJob == null) {
			this._reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(this._reviewJobId, request.getStorageContext());
		}

		// Only reached with a null job when loading by id found nothing, so _reviewJobId is
		// non-null here.
		if (this._reviewJob == null) {
			
			throw new BaseTeamsException("message.error.reviewjob.not-found", 
					"No Review Job found with id [" + this._reviewJobId.asString() + "]");
		}

		// Sync the id with the job so later lookups work when the task was built from a ReviewJob
		// object.
		this._reviewJobId = this._reviewJob.getId();
		
		String sortFieldStr = null;
		if ( this._sortField != null) {
			// A null sort field is sent to storage as a null sort string.
			sortFieldStr = this._sortField.getInternalId();
		}
		
		List<ReviewJobParticipant> participantList = 
				ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantList(this._reviewJobId,this._taskId, sortFieldStr, this._sortAscending, request.getStorageContext());
		
		/*
		 * populate task summaries for each participant, if this option has been selected
		 */
		if (this._retrieveTaskSummaries) {
			populateTaskSummaries(participantList, session, request);
		}
		

		/*
		 * check if a temporary job manager will be needed to act as the manager
		 */
		boolean isJobAdmin = ReviewJobUtils.isJobAdminUser(request, session.getUserId());
		
		if (isJobAdmin) {
			participantList = checkIfTempJobManager(participantList, request, session);
		}

		
		/*
		 * Finally return the result
		 */
		TaskResult<List<ReviewJobParticipant>> result = new TaskResult<List<ReviewJobParticipant>>();
		result.setResultObject(participantList);
		
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, 
			SecuritySession session) throws BaseTeamsException {

		if (this._reviewJobId == null && this._reviewJob == null) {
			
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid", 
					"Invalid request: review job object or review job id must be non null");
		}
	}
	
	private void populateTaskSummaries(
			List<ReviewJobParticipant> participantList, SecuritySession session, TaskRequest request) throws BaseTeamsException {

		if (participantList != null && !participantList.isEmpty()) {

			/*
			 * Retrieve list of all tasks once, instead of retrieving tasks per participant.
			 * A map stores the different summaries per user, then all tasks are retrieved
			 * and aggregated per user.
			 */
			Map<UserIdentifier, ReviewJobTaskSummary> userIdSummaryMap = new HashMap<UserIdentifier, ReviewJobTaskSummary>();
			for (ReviewJobParticipant participant : participantList) {

				ReviewJobTaskSummary taskSummary = new ReviewJobTaskSummary();
				participant.setTaskSummary(taskSummary);
				
				// If two participants share a user id, the later one's summary replaces the
				// earlier one in the map, and the earlier one keeps an empty summary.
				userIdSummaryMap.put(participant.getUserId(), taskSummary);
			}
			
			
			Date now = new Date();

			
			/*
			 *	Retrieve list of tasks, with the participants populated
			 */
			List<ReviewJobTask> taskList = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskListByJobId(_reviewJobId, true, session, request.getStorageContext());

			if (taskList != null) {

				for (ReviewJobTask task : taskList) {
					
					ReviewJobTaskSummary taskSummary = 
							userIdSummaryMap.get(task.getParticipant().getUserId());
					
					// Tasks whose participant is not in the list are skipped.
					if (taskSummary != null) {
					
						ReviewJobUtils.addTaskToSummary(task, taskSummary, now);
					}
				}
			}
		}
	}

	
	private List<ReviewJobParticipant> checkIfTempJobManager(List<ReviewJobParticipant> participantList, TaskRequest request,SecuritySession session) throws BaseTeamsException {
		
		
		/*
		 * Check if any valid job managers exist in the review job
		 */
		boolean hasActiveJobManagers = 
				ReviewJobStorageManager.getInstance().validJobManagersExist(this._reviewJobId, request.getStorageContext());
		
		/*
		 * If no job manager exist, add the job manager role to the participant that corresponds to the 'current' user
		 */
		if (hasActiveJobManagers == false) {
			
			if (participantList == null) {
				// Ensures the session user can be added even when storage returned no list.
				participantList = new ArrayList<ReviewJobParticipant>();
			}
			
			ReviewJobParticipant currentUser = null;
			for (ReviewJobParticipant participant : participantList) {
				
				// Matches participants by identifier with equalsId rather than equals.
				if (participant.getUserId().equalsId(session.getUserId())) {
					currentUser = participant;
					break;
				}
			}
			
			ReviewJobRole jobManagerRole  = new ReviewJobRole();
			// A role with only the id set serves as a lookup key and is replaced below by the
			// stored role when one matches.
			jobManagerRole.setId(ReviewJobConstants.JOB_MANAGER_ROLE_ID);
					
			/*
			 *  retrieve list of all user roles, and take the one
			 *  that corresponds to a Job Manager Role
			 */
			List<ReviewJobRole> allRoles = ReviewJobStorageManager.getInstance().getUserRoleList(request.getStorageContext());
			for (ReviewJobRole role : allRoles) {

				if (jobManagerRole.equals(role)) {
					jobManagerRole = role;
					break;
				}
			}
			
			if (currentUser == null) {
				
				/* 
				 * retrieve participant details and set as temp administrator
				 */
				TeamsUser teamsUser = ReviewJobUtils.retrieveTeamsUser(session.getUserId(), request);
				
				// if no teamsUser info has been found, then this participant does not correspond to an 
				// existing user, so just fail silently and return the list unchanged
				if (teamsUser != null) {
					
					/* The user corresponding to the session is not yet in the list, so
					 *  create a new participant object and add it to the list (note: in this case, the 'temporary' 
					 *  status flag must be set)
					 */
					currentUser = new ReviewJobParticipant();
					currentUser.setUserId(session.getUserId());
					currentUser.setFullName(teamsUser.getName());
					currentUser.setFirstName(teamsUser.getFirstName());
					currentUser.setLastName(teamsUser.getLastName());
					
					List<ReviewJobRole> roleList = new ArrayList<ReviewJobRole>();
					roleList.add(jobManagerRole);
					currentUser.setRoleList(roleList);
					
					/*
					 * populate initial task summary if this option has been selected
					 */
					if (this._retrieveTaskSummaries) {
						ReviewJobTaskSummary taskSummary = new ReviewJobTaskSummary(); 
						currentUser.setTaskSummary(taskSummary);
					}

					currentUser.setIsTempAdministrator(true);
							
					// The temporary participant is added only to the returned list; this code
					// never stores it.
					participantList.add(currentUser);

				}
				
				return participantList;
			}
			/*
			 * otherwise if currentUser not null (i.e. already participating), then 
			 * add manager role to list of currently defined roles
			 */
			List<ReviewJobRole> roleList = currentUser.getRoleList();
			// Appends to the participant's own role list, which must be non-null and modifiable
			// here.
			roleList.add(jobManagerRole);
			currentUser.setRoleList(roleList);
			currentUser.setIsTempAdministrator(true);
			return participantList;
		}
		else {
			
			/*
			 * if valid job managers exist, do nothing and return list as is
			 */
			return participantList;
		}
	}
}
