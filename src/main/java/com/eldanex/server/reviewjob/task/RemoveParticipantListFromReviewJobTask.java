/*
 * Removes a list of users from a review job in one storage call and reports each user's outcome in
 * a ReviewJobResult, rather than throwing for individual users. After the job and admin checks, it
 * loads the job's participant map and the set of users holding tasks, then sorts each requested id
 * into an error, a deletion, or the single held-back job manager. The first manager seen is
 * deleted only if a manager remains among the participants left in the map, so the job never loses
 * its last manager. The deletions then go through a single storage call and one event that lists
 * every removed user.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Teams Server Task responsible for removing a list of participants from review job
 */
public class RemoveParticipantListFromReviewJobTask extends ReviewJobBaseTask<ReviewJobResult>
{
	private static final Log log = LogFactory
		.getLog(RemoveParticipantListFromReviewJobTask.class);

	private TeamsIdentifier _reviewJobId;
	private List<UserIdentifier> _userIdList;

	public RemoveParticipantListFromReviewJobTask(TeamsIdentifier reviewJobId,
		List<UserIdentifier> userIdList)
	{
		_reviewJobId = reviewJobId;
		_userIdList = userIdList;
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
		super.assertParameterNotNull("reviewJobId", _reviewJobId);
		// An empty or missing user list is rejected here, so the loop in executeTask always has at
		// least one id.
		super.assertListNotEmpty("userIdList", _userIdList);
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
	 * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ReviewJobResult> executeTask(TaskRequest request, SecuritySession session)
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

		boolean isAdmin = ReviewJobUtils.isValidAdmin(request, reviewJob, session.getUserId());
		if (!isAdmin)
		{
			throw new BaseTeamsException("message.error.reviewjob.not-authorized", null);
		}

		Map<UserIdentifier, ReviewJobParticipantEntity> existingParticipantMap = 
			ReviewJobStorageManager.getInstance().retrieveReviewJobParticipantEntityMap(_reviewJobId, request.getStorageContext());
		
		// Task ownership is gathered once for the whole job, not per user, so a user with tasks is
		// found by a set lookup.
		Set<UserIdentifier> hasTasksSet = createParticipantHasTasksSet(request, session);
		TaskResult<ReviewJobResult> result = new TaskResult<ReviewJobResult>();
		ReviewJobResult rjResult = new ReviewJobResult();
		List<ReviewJobParticipantEntity> entitiesToDelete = new ArrayList();
		ReviewJobParticipantEntity firstJobManager = null;
		
		for (UserIdentifier userId : _userIdList)
		{
			// A repeated id finds no entry on its second pass, because the first pass removed it
			// from the map, so it gets NOT_REVIEW_MEMBER.
			ReviewJobParticipantEntity participant = existingParticipantMap.get(userId);
			if (participant == null)
			{
				rjResult.appendError(userId, ReviewJobConstants.ERROR.NOT_REVIEW_MEMBER);
			}
			else if (hasTasksSet.contains(userId))
			{
				rjResult.appendError(userId, ReviewJobConstants.ERROR.USER_HAS_TASKS);
			}
			else if (firstJobManager == null && participant.getRoleSet() != null &&
				roleSetContainsManager(participant.getRoleSet()))
			{
				firstJobManager = participant; // Save as last entity to delete
				existingParticipantMap.remove(userId); // exclude from the remaining participants
			}
			else
			{
				entitiesToDelete.add(participant);
				existingParticipantMap.remove(userId); // exclude from the remaining participants
				rjResult.addValidId(userId);
			}
		}

		// If deleting all job managers then actually leave one
		if (firstJobManager != null)
		{
			boolean remainingJobManager = false;

			// Users who got an error stay in the map, so a manager who was refused because of
			// tasks still counts as a remaining manager here.
			for (ReviewJobParticipantEntity participant : existingParticipantMap.values())
			{
				if (participant.getRoleSet() != null &&
					roleSetContainsManager(participant.getRoleSet()))
				{
					remainingJobManager = true;
					break;
				}
			}

			if (remainingJobManager)
			{
				entitiesToDelete.add(firstJobManager);
				rjResult.addValidId(firstJobManager.getUserId());
			}
			else
			{
				rjResult.appendError(firstJobManager.getUserId(), 
					ReviewJobConstants.ERROR.LAST_JOB_MANAGER);
			}
		}	

		// When every user failed, neither the storage call nor the event happens, but the result
		// with its errors is still returned.
		if (!entitiesToDelete.isEmpty())
		{
			ReviewJobStorageManager.getInstance().removeParticipantListFromReviewJob(
				entitiesToDelete, request.getStorageContext());

		
			if (!request.isEventSendingSuppressed())
			{
				List<NameValue> dataList = new ArrayList();
				
				for (ReviewJobParticipantEntity participantEntity : entitiesToDelete)
				{
					dataList.add(new NameValue("_userIdKey", participantEntity.getUserId().asString()));
				}
				
				String message = "Participants have been removed from a Review Job.";
				raiseReviewJobEvent(session, 
					WorkflowEvents.REMOVE_PARTICIPANT_FROM_REVIEWJOB_EVENT_ID, reviewJob, 22, dataList, message);
			}
		}

		result.setResultObject(rjResult);
		
		log.trace("<<<executeTask");
		return result;
	}

	/**
	 * A role counts as manager when its id equals JOB_MANAGER_ROLE_ID; an empty set yields false.
	 */
	private boolean roleSetContainsManager(Set<ReviewJobRole> roleSet)
	{
		boolean containsManager = false;

		for (ReviewJobRole role : roleSet)
		{
			if (ReviewJobConstants.JOB_MANAGER_ROLE_ID.equals(role.getId()))
			{
				containsManager = true;
				break;
			}
		}

		return containsManager;
	}

	private Set<UserIdentifier> createParticipantHasTasksSet(TaskRequest request, SecuritySession session)
		throws BaseTeamsException
	{
		// Collects the user of every task in the job; tasks with no participant are skipped, and a
		// null or empty task list gives an empty set, which blocks nobody.
		Set<UserIdentifier> hasTasksSet = new HashSet();

		List<ReviewJobTask> taskList = ReviewJobStorageManager.getInstance()
			.retrieveReviewJobTaskListByJobId(_reviewJobId, true, session, 
				request.getStorageContext());

		if (taskList != null && !taskList.isEmpty())
		{
			for (ReviewJobTask task : taskList)
			{
				if (task.getParticipant() != null)
				{
					hasTasksSet.add(task.getParticipant().getUserId());
				}
			}
		}

		return hasTasksSet;
	}
}
