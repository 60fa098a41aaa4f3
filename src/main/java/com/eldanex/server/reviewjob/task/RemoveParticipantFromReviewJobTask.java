/*
 * Removes one user from a review job's participants, but only after a series of checks, each of
 * which throws a BaseTeamsException and stops the removal. The checks are, in order: the job
 * exists, the caller is a job admin, the user is a participant, the user is not the only job
 * manager, and the user has no review tasks in the job. Only after all of them pass does it delete
 * the participant entity through the storage manager and, unless event sending is suppressed,
 * raise a removal event. The returned TaskResult carries no result object.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Teams Server Task responsible for removing a participant from review job
 */
public class RemoveParticipantFromReviewJobTask extends ReviewJobBaseTask
{
	private static final Log log = LogFactory
		.getLog(RemoveParticipantFromReviewJobTask.class);

	private TeamsIdentifier _reviewJobId;
	private UserIdentifier _userId;

	public RemoveParticipantFromReviewJobTask(TeamsIdentifier reviewJobId,
		UserIdentifier userId)
	{
		_reviewJobId = reviewJobId;
		_userId = userId;
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(
	 * com.eldanex.server.common.task.TaskRequest,
	 * com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
		SecuritySession session) throws BaseTeamsException
	{
		// Both ids are required here; executeTask dereferences _reviewJobId when building its
		// not-found message.
		super.assertParameterNotNull("reviewJobId", _reviewJobId);
		super.assertParameterNotNull("userId", _userId);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
	 * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		log.trace(">>>executeTask");
		// Check authorization
		ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(
			_reviewJobId, request.getStorageContext());
		if (reviewJob == null)
		{
			throw new BaseTeamsException("message.error.reviewjob.not-found", 
				"No Review Job found with id [" + _reviewJobId.asString() + "]");
		}

		// The admin check runs against the loaded job, so an unknown job id gets "not-found"
		// rather than "not-authorized".
		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
		if (!isAdmin)
		{
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
		}

		// A null entity means the user is not a participant of this job, which is reported by the
		// else branch at the end.
		ReviewJobParticipantEntity entityToDelete = 
			ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantEntityById(
				_reviewJobId, _userId, request.getStorageContext());
		
		// Validate
		if (entityToDelete != null)
		{ 					
			// Check for last JobManager
			boolean isJobManager = false;	
			ReviewJobParticipant participantToDelete = entityToDelete.populateObjectFromEntity();		
			// This role carries only the manager role id, so the contains call below finds a match
			// only if the role's equals treats roles with that id as equal.
			ReviewJobRole jobManagerRole = new ReviewJobRole();
			jobManagerRole.setId(ReviewJobConstants.JOB_MANAGER_ROLE_ID);	

			// A participant with a null role list is treated as not being a job manager.
			if (participantToDelete.getRoleList() != null && participantToDelete.getRoleList().contains(jobManagerRole))
			{
				isJobManager = true;
			}
			
			if (isJobManager)
			{
				// The other-manager lookup runs only when the user being removed is a manager; if
				// it reports none, the removal is refused so the job keeps at least one job
				// manager.
				boolean otherJobManagers = 
					ReviewJobStorageManager.getInstance().alternateJobManagersExist(_reviewJobId, 
						_userId, request.getStorageContext());
				
				if (!otherJobManagers)
				{
					throw new BaseTeamsException("message.error.reviewjob.no-manager",
						"No remaining participant with Job Manager role");
				}
			}
			
			// Check for active review tasks
			ReviewJobTaskRequestCriteria taskRequest = new ReviewJobTaskRequestCriteria();
			taskRequest.setReviewJobId(_reviewJobId);
			taskRequest.setParticipantUserId(_userId);

			ReviewJobTaskList taskList = ReviewJobStorageManager.getInstance().retrieveReviewJobTaskList(
				taskRequest, true, session, request.getStorageContext());

			// Any counted task for this user in this job blocks the removal, whatever state the
			// task is in.
			if (taskList.getCollectionSummary().getTotalNumberOfItems() > 0)
			{
				throw new BaseTeamsException("message.error.reviewjob.participant.has-tasks",
					"Participants cannot be deleted if assigned tasks");
			}

			// The delete comes only after every check has passed, so a refused removal leaves
			// storage unchanged.
			ReviewJobStorageManager.getInstance().removeParticipantFromReviewJob(
				entityToDelete, request.getStorageContext());

			
			if (!request.isEventSendingSuppressed())
			{
				List<NameValue> dataList = new ArrayList();
				// The event data holds a single entry, the removed user's id under "_userIdKey",
				// the same key the list variant uses for each removed user.
				dataList.add(new NameValue("_userIdKey", entityToDelete.getUserId().asString()));
				String message = "A participant has been removed from a Review Job.";
				raiseReviewJobEvent(session, 
					WorkflowEvents.REMOVE_PARTICIPANT_FROM_REVIEWJOB_EVENT_ID, reviewJob, 22, dataList, message);
			}
		}
		else
		{
			throw new BaseTeamsException("message.error.reviewjob.participant.not-found",
				"Participant not found with user id [" + _userId + "]");
		}
		log.trace("<<<executeTask");
		return new TaskResult();
	}
}
