/*
 * Builds a list of ParticipantJobs that pairs each user/source key with the review jobs that user
 * takes part in, along with the user's name and email. validateRequestAndParameters requires at
 * least one of the user-id or team-id lists to be non-null. executeTask first merges the explicit
 * user ids with the members of each team fetched through UserQuickListStorageManager. For each
 * user it then loads participant entities and each referenced job once, grouping jobs by key.
 * Users with no participation get empty job lists, and their details come from participant records
 * or else from UserStorageManager.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ParticipantJobs;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobParticipantSourceIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobParticipantEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves the list of participants and their associated review jobs
 * for the given users and teams.
 * 
  */
public class RetrieveParticipantJobsMapTask extends
		TeamsTask<List<ParticipantJobs>> {
	/** Logger. */
	private static final Log log = LogFactory
			.getLog(RetrieveParticipantJobsMapTask.class);
	/**
	 * Explicit user ids; may be null when only team ids are given.
	 */
	private List<UserIdentifier> _userIdsList = null;
	private List<TeamsIdentifier> _teamsIdList = null;

	/**
	 * Constructor. Either userIdList, or teamIdList should be non null.
	 * 
	 * @param userIdList
	 *            The user ID.
	 * 
	 * @param teamIdList
	 *            The teamId.
	 */
	public RetrieveParticipantJobsMapTask(List<UserIdentifier> userIdList,
			List<TeamsIdentifier> teamIdList) {
		_userIdsList = userIdList;
		_teamsIdList = teamIdList;
	}
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only the case where both lists are null is rejected; two empty lists pass and produce an
		// empty result.
		if (_userIdsList == null && _teamsIdList == null) {
			throw new BaseTeamsException(
					"message.error.common.required-parameter-not-set",
					"Invalid request: user Id or teamId must be non null.");
		}
	}
	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<List<ParticipantJobs>> executeTask(
			TaskRequest request, SecuritySession session)
					throws BaseTeamsException {
		Map<ReviewJobParticipantSourceIdentifier, List<ReviewJob>> userJobsMap = new HashMap<ReviewJobParticipantSourceIdentifier, List<ReviewJob>>();
		List<ParticipantJobs> participantJobsList = new ArrayList<ParticipantJobs>();
		// A cache list of review jobs.
		Map<TeamsIdentifier, ReviewJob> reviewJobsMap = new HashMap<TeamsIdentifier, ReviewJob>();
		// A cache list of user.
		Map<String, ReviewJobParticipant> userMap = new HashMap<String, ReviewJobParticipant>();
		// Holds the user ids to look up. The explicit ids are copied as given, while team members
		// are added only if not already present.
		List<UserIdentifier> tempUserIdsList = new ArrayList<UserIdentifier>();
		List<UserQuickListUser> userList = new ArrayList<UserQuickListUser>();
		// Records every (user, team) pair, so that a team member with no jobs can later get an
		// empty entry for each team they belong to.
		List<ReviewJobParticipantSourceIdentifier> userIdsFromTeamsList = new ArrayList<ReviewJobParticipantSourceIdentifier>();
		if (_userIdsList != null && _userIdsList.size() > 0) {
			tempUserIdsList.addAll(_userIdsList);
		}
		if (_teamsIdList != null && _teamsIdList.size() > 0) {
			// First get the list of users from all the teams.
			for (TeamsIdentifier sourceId : _teamsIdList) {
				userList = UserQuickListStorageManager.getInstance()
						.retrieveQuickLstUsers(sourceId,
								request.getStorageContext());
				for (UserQuickListUser user : userList) {
					if (!tempUserIdsList.contains(user.getUserId())) {
						tempUserIdsList.add(user.getUserId());
					}
					// Store userId/sourceId pair. This will be used to get the
					// review job for those user.
					userIdsFromTeamsList
					.add(new ReviewJobParticipantSourceIdentifier(user
							.getUserId().asString(), sourceId.asString()));
				}
			}
		}
		if (tempUserIdsList.size() > 0) {
			List<ReviewJobParticipantEntity> participantEntityList = new ArrayList<ReviewJobParticipantEntity>();
			// Fetch a list of review job participant from user id/source Id.
			// This list will be used to get the review jobs list to which those
			// user belongs to.
			for (UserIdentifier userId : tempUserIdsList) {
				participantEntityList = ReviewJobStorageManager
						.getInstance().retrieveParticipantEntityByUserIdSourceId(userId, null,
								request.getStorageContext());
				if (participantEntityList != null
						&& participantEntityList.size() != 0) {
					for (ReviewJobParticipantEntity entity : participantEntityList) {
						// The key combines the user id with the entity's own source id, so a user
						// found through two sources yields two separate entries.
						ReviewJobParticipantSourceIdentifier userMapKey = new ReviewJobParticipantSourceIdentifier(
								entity.getUserId().asString(), entity
								.getUserSourceId().asString());
						ReviewJob tempJob = new ReviewJob();
						// Each job and its participant list are loaded only once per run; later
						// entities for the same job reuse the cached object, so one ReviewJob
						// instance can appear in several users' lists.
						if (!reviewJobsMap.containsKey(entity
								.getReviewJobId())) {
							tempJob = ReviewJobStorageManager.getInstance()
									.retrieveReviewJobById(
											entity.getReviewJobId(),
											request.getStorageContext());
							List<ReviewJobParticipant> participantList = ReviewJobStorageManager
									.getInstance()
									.retrieveReviewJobParticipantList(
											tempJob.getId(),
											null,
											null,
											true,
											request.getStorageContext());
							tempJob.setParticipantList(participantList);
							// The first participant record seen for a user id wins and later jobs
							// do not overwrite it; this record supplies the names and email at the
							// end.
							for (ReviewJobParticipant participant : participantList) {
								if (!userMap.containsKey(participant
										.getUserId().asString())) {
									userMap.put(
											participant.getUserId()
											.asString(),
											participant);
								}
							}
							reviewJobsMap.put(entity.getReviewJobId(),
									tempJob);
						} else {
							tempJob = reviewJobsMap
									.get(entity.getReviewJobId());
						}
						// Appends the job to the key's list, or starts a new list on the key's
						// first occurrence.
						if (userJobsMap.containsKey(userMapKey)) {
							userJobsMap.get(userMapKey).add(tempJob);
						} else {
							List<ReviewJob> tempReviewJobs = new ArrayList<ReviewJob>();
							tempReviewJobs.add(tempJob);
							userJobsMap.put(userMapKey, tempReviewJobs);
						}
					}
				} else {
					// A user with no participation who was passed in explicitly gets the literal
					// source "Participant_not_from_teamlist" and an empty job list.
					if (_userIdsList != null && _userIdsList.contains(userId)) {
						ReviewJobParticipantSourceIdentifier userMapKey = new ReviewJobParticipantSourceIdentifier(
								userId.asString(),
								"Participant_not_from_teamlist");
						userJobsMap.put(userMapKey,
								new ArrayList<ReviewJob>());
					}
					// For team members, an empty entry is added only for the (user, team) pairs
					// recorded earlier, matched through the key's equals.
					if (_teamsIdList != null) {
						for (TeamsIdentifier sourceId : _teamsIdList) {
							ReviewJobParticipantSourceIdentifier tempUserSourceKey = new ReviewJobParticipantSourceIdentifier(
									userId.asString(), sourceId.asString());
							if (userIdsFromTeamsList.contains(tempUserSourceKey)) {
								userJobsMap.put(tempUserSourceKey,
										new ArrayList<ReviewJob>());
							}
						}
					}
					if (!userMap.containsKey(userId.asString())) {
						UserIdentifier[] userIds = { userId };
						TeamsUser[] users = UserStorageManager.getInstance()
								.retrieveTeamsUsers(userIds,
										request.getStorageContext(), session);
						if (users != null && users.length > 0) {
							ReviewJobParticipant fakeReviewJobParticipant = new ReviewJobParticipant();
							fakeReviewJobParticipant.setFirstName(users[0]
									.getFirstName());
							fakeReviewJobParticipant.setLastName(users[0]
									.getLastName());
							fakeReviewJobParticipant.setUserEmailAddress(users[0]
									.getEmailAddress());
							userMap.put(userId.asString(),
									fakeReviewJobParticipant);
						}
					}
				}
			}
		}
		// Iterates a HashMap, so the order of the result is not defined. Details are looked up by
		// the key's user id, so every source entry for the same user shares one name and email.
		for (ReviewJobParticipantSourceIdentifier key : userJobsMap.keySet()) {
			ParticipantJobs aParticipantJobs = new ParticipantJobs();
			aParticipantJobs.setParticipantId(key);
			aParticipantJobs.setReviewJobs(userJobsMap.get(key));
			participantJobsList.add(aParticipantJobs);
			aParticipantJobs
			.setFirstName(userMap.get(key.getUserId()) != null ? userMap
					.get(key.getUserId()).getFirstName() : "");
			aParticipantJobs
			.setLastName(userMap.get(key.getUserId()) != null ? userMap
					.get(key.getUserId()).getLastName() : "");
			aParticipantJobs
			.setEmailAddress(userMap.get(key.getUserId()) != null ? userMap
					.get(key.getUserId()).getUserEmailAddress()
					: "");
		}
		TaskResult<List<ParticipantJobs>> result = new TaskResult<List<ParticipantJobs>>();
		result.setResultObject(participantJobsList);
		return result;
	}
}
