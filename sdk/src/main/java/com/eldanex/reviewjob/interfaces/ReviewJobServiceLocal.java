/*
 * Declares the in-server contract for review jobs: creating, editing, starting, completing,
 * reopening and deleting jobs, managing their participants, assets and tasks, recording approval
 * states and comments, and opening creative review sessions. Every method takes the caller's
 * SecuritySession as its last argument and declares BaseTeamsException. Jobs and tasks are
 * addressed by TeamsIdentifier, assets by AssetIdentifier and users by UserIdentifier. Several
 * asset calls take a SelectionContext instead of, or alongside, an explicit id list. Start,
 * complete, reopen and delete each have a single-job form returning a ReviewJobStateChangeResult
 * and a list form taking several job ids.
 */
package com.eldanex.reviewjob.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobAssetReviewComment;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobEditData;
import com.eldanex.reviewjob.ReviewJobList;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobPriority;
import com.eldanex.reviewjob.ReviewJobRequestCriteria;
import com.eldanex.reviewjob.ReviewJobResult;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobSortCriteria;
import com.eldanex.reviewjob.ReviewJobStateChangeResult;
import com.eldanex.reviewjob.ReviewJobStatus;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskEditData;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.reviewjob.ReviewJobType;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;
import java.util.List;

/**
 * The local business interface of ReviewJobBean.
 */
public interface ReviewJobServiceLocal
{
	/**
	 * Takes the whole ReviewJob but returns only a TeamsIdentifier, so a caller that needs the
	 * stored job must read it back with retrieveReviewJobById.
	 */
	TeamsIdentifier createReviewJob(ReviewJob reviewJob, SecuritySession session) throws BaseTeamsException;

	/**
	 * Changes arrive as ReviewJobEditData keyed by the job id, and a TeamsIdentifier comes back,
	 * as with createReviewJob.
	 */
	TeamsIdentifier updateReviewJob(TeamsIdentifier reviewJobId, ReviewJobEditData editData, SecuritySession session) throws BaseTeamsException;

	/**
	 * The PARTICIPANT_RETRIEVAL value and the two booleans set how much participant and
	 * task-summary data comes with the job; getAssetReviewJobHistory takes the same trio of
	 * arguments.
	 */
	ReviewJob retrieveReviewJobById(TeamsIdentifier reviewJobId, ReviewJobConstants.PARTICIPANT_RETRIEVAL participantRetrievalFlag, boolean retrieveTaskSummary, boolean retrieveParticipantTaskSummaries, SecuritySession session) throws BaseTeamsException;

	ReviewJobList retrieveReviewJobsByCriteria(ReviewJobRequestCriteria criteria, SecuritySession session) throws BaseTeamsException;

	ReviewJobParticipant retrieveParticipantById(TeamsIdentifier reviewJobId, UserIdentifier participantId, boolean retrieveTaskSummary, SecuritySession session) throws BaseTeamsException;

	/**
	 * The task id here is an Integer, unlike the TeamsIdentifier task ids used elsewhere, and
	 * sorting uses the PARTICIPANT_SORT_FIELD enum with a direction flag.
	 */
	List<ReviewJobParticipant> retrieveParticipantList(TeamsIdentifier reviewJobId, Integer taskId, ReviewJobConstants.PARTICIPANT_SORT_FIELD sortField, boolean sortAscending, boolean retrieveTaskSummaries, SecuritySession session) throws BaseTeamsException;

	/**
	 * This and the six getAll lookups after it take only the session and return lists of lookup
	 * values: roles, priorities, job statuses, task statuses, job types, task types and asset
	 * approval states.
	 */
	List<ReviewJobRole> getAllUserRoles(SecuritySession session) throws BaseTeamsException;

	List<ReviewJobPriority> getAllReviewJobPriorities(SecuritySession session) throws BaseTeamsException;

	List<ReviewJobStatus> getAllReviewJobStatuses(SecuritySession session) throws BaseTeamsException;

	List<ReviewJobTaskStatus> getAllTaskStatuses(SecuritySession session) throws BaseTeamsException;

	List<ReviewJobType> getAllReviewJobTypes(SecuritySession session) throws BaseTeamsException;

	List<ReviewJobTaskType> getAllTaskTypes(SecuritySession session) throws BaseTeamsException;

	List<ReviewJobAssetApprovalState> getAllAssetApprovalStates(SecuritySession session) throws BaseTeamsException;

	/**
	 * Assets to add come only from the SelectionContext, whereas removeAssetsFromReviewJob also
	 * accepts an explicit AssetIdentifier list.
	 */
	ReviewJobResult addAssetsToReviewJob(TeamsIdentifier reviewJobId, SelectionContext selection, SecuritySession session) throws BaseTeamsException;

	ReviewJobResult removeAssetsFromReviewJob(TeamsIdentifier reviewJobId, List<AssetIdentifier> assetIdList, SelectionContext selection, SecuritySession session) throws BaseTeamsException;

	/**
	 * Participants are given as ReviewJobParticipant objects; addQuickListUsersToReviewJob instead
	 * names a quick list by its TeamsIdentifier.
	 */
	ReviewJobResult addParticipantsToReviewJob(TeamsIdentifier reviewJobId, List<ReviewJobParticipant> participantList, SecuritySession session) throws BaseTeamsException;

	ReviewJobResult addQuickListUsersToReviewJob(TeamsIdentifier reviewJobId, TeamsIdentifier quickListId, SecuritySession session) throws BaseTeamsException;

	/**
	 * The sort field is a plain String, not an enum as in retrieveParticipantList;
	 * retrieveTaskAssetIdList has the same shape for a task.
	 */
	List<AssetIdentifier> retrieveReviewJobAssetIdList(TeamsIdentifier reviewJobId, String sortField, boolean isAscending, boolean includeAllVersions, SecuritySession session) throws BaseTeamsException;

	/**
	 * Paging uses boxed Long startIndex and count, so the types admit null, unlike the primitive
	 * int paging of getAssetReviewJobHistory.
	 */
	AssetList retrieveReviewJobAssetList(TeamsIdentifier reviewJobId, SelectionContext selection, AssetDataLoadRequest dataRequest, Long startIndex, Long count, SecuritySession session) throws BaseTeamsException;

	/**
	 * The only call here that returns a SecuritySession; it takes the job id together with the
	 * caller's session.
	 */
	SecuritySession getProxySecuritySession(TeamsIdentifier reviewJobId, SecuritySession session) throws BaseTeamsException;

	void updateParticipant(TeamsIdentifier reviewJobId, ReviewJobParticipant participant, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns nothing, while removeParticipantList reports through a ReviewJobResult.
	 */
	void removeParticipant(TeamsIdentifier reviewJobId, UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	ReviewJobResult removeParticipantList(TeamsIdentifier reviewJobId, List<UserIdentifier> userIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * The new task comes with a SelectionContext; createReviewJobTasksForUserList takes the same
	 * task object plus a list of participant ids.
	 */
	ReviewJobResult createReviewJobTask(ReviewJobTask newTask, SelectionContext selection, SecuritySession session) throws BaseTeamsException;

	ReviewJobResult createReviewJobTasksForUserList(ReviewJobTask newTask, List<UserIdentifier> participantIdList, SelectionContext selection, SecuritySession session) throws BaseTeamsException;

	/**
	 * Mirrors updateReviewJob: edit data keyed by the task id, a TeamsIdentifier returned.
	 */
	TeamsIdentifier updateReviewJobTask(TeamsIdentifier reviewTaskId, ReviewJobTaskEditData editData, SecuritySession session) throws BaseTeamsException;

	ReviewJobTaskList retrieveTaskListByCriteria(ReviewJobTaskRequestCriteria criteria, SecuritySession session) throws BaseTeamsException;

	ReviewJobResult deleteReviewJobTasks(TeamsIdentifier reviewJobId, List<TeamsIdentifier> taskIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Lists the jobs an asset has been part of, ordered by ReviewJobSortCriteria and paged with
	 * int startIndex and count.
	 */
	ReviewJobList getAssetReviewJobHistory(AssetIdentifier assetId, ReviewJobSortCriteria sortCriteria, int startIndex, int count, ReviewJobConstants.PARTICIPANT_RETRIEVAL participantFilter, boolean retrieveTaskSummaries, boolean retrieveParticipantTaskSummaries, SecuritySession session) throws BaseTeamsException;

	void setReviewJobThumbnail(TeamsIdentifier reviewJobId, AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	void sendTaskNotification(TeamsIdentifier taskId, SecuritySession session) throws BaseTeamsException;

	ReviewJobResult addAssetsToTask(TeamsIdentifier taskId, SelectionContext selection, SecuritySession session) throws BaseTeamsException;

	ReviewJobStateChangeResult startReviewJob(TeamsIdentifier reviewJobId, SecuritySession session) throws BaseTeamsException;

	List<ReviewJobStateChangeResult> startReviewJobList(List<TeamsIdentifier> reviewJobIdList, SecuritySession session) throws BaseTeamsException;

	ReviewJobResult removeAssetsFromTask(TeamsIdentifier taskId, List<AssetIdentifier> assetIdList, SelectionContext selection, SecuritySession session) throws BaseTeamsException;

	List<AssetIdentifier> retrieveTaskAssetIdList(TeamsIdentifier taskId, String sortField, boolean isAscending, boolean includeAllVersions, SecuritySession session) throws BaseTeamsException;

	AssetList retrieveTaskAssetList(TeamsIdentifier taskId, SelectionContext context, AssetDataLoadRequest dataRequest, Long startIndex, Long count, SecuritySession session) throws BaseTeamsException;

	ReviewJobTask retrieveTaskByTaskId(TeamsIdentifier taskId, boolean autoStart, SecuritySession session) throws BaseTeamsException;

	/**
	 * The status passed is a ReviewJobTaskStatus, the type whose values getAllTaskStatuses lists.
	 */
	ReviewJobStateChangeResult setReviewJobTaskStatus(TeamsIdentifier taskId, ReviewJobTaskStatus taskStatus, SecuritySession session) throws BaseTeamsException;

	/**
	 * The list form takes one closingComments string for every job it is given.
	 */
	ReviewJobStateChangeResult completeReviewJob(TeamsIdentifier reviewJobId, String closingComments, SecuritySession session) throws BaseTeamsException;

	List<ReviewJobStateChangeResult> completeReviewJobList(List<TeamsIdentifier> reviewJobIdList, String closingComments, SecuritySession session) throws BaseTeamsException;

	ReviewJobStateChangeResult reopenReviewJob(TeamsIdentifier reviewJobId, SecuritySession session) throws BaseTeamsException;

	List<ReviewJobStateChangeResult> reopenReviewJobList(List<TeamsIdentifier> reviewJobIdList, SecuritySession session) throws BaseTeamsException;

	ReviewJobStateChangeResult deleteReviewJob(TeamsIdentifier reviewJobId, SecuritySession session) throws BaseTeamsException;

	List<ReviewJobStateChangeResult> deleteReviewJobList(List<TeamsIdentifier> reviewJobIdList, SecuritySession session) throws BaseTeamsException;

	/**
	 * All three launch calls return a CreativeReviewLaunchObject; comparison and quick review work
	 * on asset id lists, asset review on a task id.
	 */
	CreativeReviewLaunchObject launchVersionComparisonSession(List<AssetIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	CreativeReviewLaunchObject launchQuickReviewSession(List<AssetIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	CreativeReviewLaunchObject launchAssetReviewSession(TeamsIdentifier taskId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Records one user's ReviewJobAssetApprovalState and comment for one asset within a task.
	 */
	ReviewJobStateChangeResult addAssetApprovalStatus(TeamsIdentifier taskId, AssetIdentifier assetId, UserIdentifier userId, ReviewJobAssetApprovalState approvalState, String comment, SecuritySession session) throws BaseTeamsException;

	/**
	 * Differs from addAssetApprovalStatus by naming the asset through a ProofFile and the state
	 * through an int id instead of the enum.
	 */
	ReviewJobStateChangeResult addVikiAssetApprovalStatus(TeamsIdentifier taskId, UserIdentifier userId, ProofFile proofFile, int approvalStateId, String comment, SecuritySession session) throws BaseTeamsException;

	/**
	 * Comments can be attached at job level here or at task level with addAssetReviewTaskComment.
	 */
	ReviewJobStateChangeResult addAssetReviewComment(TeamsIdentifier reviewJobId, AssetIdentifier assetId, String comment, SecuritySession session) throws BaseTeamsException;

	ReviewJobStateChangeResult addAssetReviewTaskComment(TeamsIdentifier taskId, AssetIdentifier assetId, String comment, SecuritySession session) throws BaseTeamsException;

	/**
	 * The user and task filters narrow the comments of one asset in a job; the sort direction is a
	 * boxed Boolean, so the type admits null.
	 */
	List<ReviewJobAssetReviewComment> retrieveAssetReviewCommentList(TeamsIdentifier reviewJobId, AssetIdentifier assetId, UserIdentifier userIdFilter, TeamsIdentifier taskIdFilter, String sortField, Boolean isAscending, SecuritySession session) throws BaseTeamsException;

	/**
	 * Task counterpart of setReviewJobThumbnail, taking a task id instead of a job id.
	 */
	void setReviewTaskThumbnail(TeamsIdentifier taskId, AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

}
