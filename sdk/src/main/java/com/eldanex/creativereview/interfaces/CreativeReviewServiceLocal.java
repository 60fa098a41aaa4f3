/*
 * Declares the creative review operations for local callers: review lifecycle from creation to
 * reopening, assets, reviewers and their tasks, asset approvals, lookups and searches. Every
 * method ends with a SecuritySession parameter and declares BaseTeamsException. Reviews are
 * addressed by TeamsIdentifier and users by UserIdentifier. CreativeReviewService declares the
 * same methods with the same signatures.
 */
package com.eldanex.creativereview.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.creativereview.AddAssetsToReviewResponse;
import com.eldanex.creativereview.CloseReviewResult;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.CreativeReviewSortCriteria;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.creativereview.ReviewAssetApprovalInfo;
import com.eldanex.creativereview.ReviewList;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.creativereview.ReviewRequestCriteria;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewType;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.user.UserIdentifier;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The local business interface of CreativeReviewBean.
 */
public interface CreativeReviewServiceLocal
{
	/**
	 * Returns a TeamsIdentifier, the type every later call here takes as the review id.
	 */
	TeamsIdentifier createReview(CreativeReview review, SecuritySession session) throws BaseTeamsException;

	/**
	 * Adds assets through a SelectionContext and answers with an AddAssetsToReviewResponse;
	 * removal below takes an explicit List of AssetIdentifier instead.
	 */
	AddAssetsToReviewResponse addAssetsToReview(TeamsIdentifier reviewId, SelectionContext selection, SecuritySession session) throws BaseTeamsException;

	void removeAssetsFromReview(TeamsIdentifier reviewId, List<AssetIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	void startReview(TeamsIdentifier reviewId, SecuritySession session) throws BaseTeamsException;

	/**
	 * The closing comments travel as one String, and the result comes back as a CloseReviewResult.
	 */
	CloseReviewResult closeReview(TeamsIdentifier reviewId, String appComments, SecuritySession session) throws BaseTeamsException;

	void deleteReview(TeamsIdentifier reviewId, SecuritySession session) throws BaseTeamsException;

	void updateReview(CreativeReview review, SecuritySession session) throws BaseTeamsException;

	CreativeReview retrieveReviewById(TeamsIdentifier reviewId, CreativeReviewConstants.REVIEWER_RETRIEVAL retrievalFlag, SecuritySession session) throws BaseTeamsException;

	/**
	 * Positional search arguments: role and status are TeamsNumberIdentifier ids rather than the
	 * ReviewerRole and ReviewStatus objects of ReviewRequestCriteria. startIndex and count are
	 * Integer and may be null, where the criteria object holds primitive ints.
	 */
	ReviewList getReviews(UserIdentifier userId, CreativeReviewConstants.REVIEWER_RETRIEVAL retrievalFlag, CreativeReviewConstants.ADMIN_FILTER adminFilter, TeamsNumberIdentifier role, TeamsNumberIdentifier status, CreativeReviewConstants.TASK_STATUS_FILTER userStatus, CreativeReviewSortCriteria sortCriteriaForReview, CreativeReviewSortCriteria sortCriteriaForTask, boolean showCompletedReviews, boolean showCompletedTasks, Integer startIndex, Integer count, SecuritySession session) throws BaseTeamsException;

	/**
	 * One reviewer's user, due date, TeamsNumberIdentifier role and admin flag as separate
	 * arguments, returning a String; addUsersToReview packs the same values into Reviewer objects.
	 */
	String addUserToReview(TeamsIdentifier reviewId, UserIdentifier userId, Date dueDate, TeamsNumberIdentifier roleId, boolean isAdmin, SecuritySession session) throws BaseTeamsException;

	void addUsersToReview(TeamsIdentifier reviewId, List<Reviewer> reviewers, SecuritySession session) throws BaseTeamsException;

	/**
	 * Ordering is a field-name String plus an ascending flag, as in getReviewAssets, not a
	 * CreativeReviewSortCriteria.
	 */
	List<Reviewer> getReviewers(TeamsIdentifier reviewId, String sortField, boolean sortAscending, SecuritySession session) throws BaseTeamsException;

	/**
	 * Addressed to one user, with NOTIFICATION or REMINDER as the message type.
	 */
	void sendMessage(UserIdentifier sentTo, TeamsIdentifier reviewId, CreativeReviewConstants.MessageType messageType, String message, SecuritySession session) throws BaseTeamsException;

	List<AssetIdentifier> getReviewAssets(TeamsIdentifier reviewId, String sortField, boolean sortAscending, SecuritySession session) throws BaseTeamsException;

	Reviewer getReviewerForReview(TeamsIdentifier reviewId, UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	void removeUserFromReview(TeamsIdentifier reviewId, UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Role, due date and admin flag are passed together in a single call.
	 */
	void updateReviewer(TeamsIdentifier reviewId, UserIdentifier user, TeamsNumberIdentifier reviewRoleId, Date dueDate, boolean isAdmin, SecuritySession session) throws BaseTeamsException;

	void completeReviewTask(TeamsIdentifier reviewId, UserIdentifier user, SecuritySession session) throws BaseTeamsException;

	void declineReviewTask(TeamsIdentifier creativeReviewId, UserIdentifier userId, SecuritySession session) throws BaseTeamsException;

	/**
	 * The returned CreativeReviewLaunchObject holds only a review URL; createVersionComparison
	 * returns the same type for a list of assets.
	 */
	CreativeReviewLaunchObject reviewAssets(TeamsIdentifier creativeReviewId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Same Integer-keyed map of ReviewAssetApprovalInfo as CreativeReviewInfo.userReviewStatus,
	 * asked for one user and one asset.
	 */
	Map<Integer, ReviewAssetApprovalInfo> getReviewAssetApprovalState( TeamsIdentifier creativeReviewId, UserIdentifier userId, AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Shares its exact parameter list with setReviewAssetApprovalStatus, so only the name tells
	 * them apart. The ProofFile carries an external id and revision, and approvalValue is an int,
	 * while the approval types use Integer ids.
	 */
	void updateReviewAssetApprovalStatus( TeamsIdentifier creativeReviewId, UserIdentifier userId, ProofFile proofFile, int approvalValue, String comments, SecuritySession session) throws BaseTeamsException;

	void setReviewAssetApprovalStatus( TeamsIdentifier creativeReviewId, UserIdentifier userId, ProofFile proofFile, int approvalValue, String comments, SecuritySession session) throws BaseTeamsException;

	/**
	 * Given a review id and a session, returns a further SecuritySession.
	 */
	SecuritySession getProxySecuritySession( TeamsIdentifier creativeReviewId, SecuritySession session) throws BaseTeamsException;

	CreativeReviewLaunchObject createVersionComparison( List<AssetIdentifier> assetIds, SecuritySession session) throws BaseTeamsException;

	List<ReviewType> getAllReviewTypes(SecuritySession session) throws BaseTeamsException;

	List<ReviewPriority> getAllReviewPriorities(SecuritySession session) throws BaseTeamsException;

	List<ReviewStatus> getAllReviewStatuses(SecuritySession session) throws BaseTeamsException;

	ReviewList retrieveReviewsByCriteria( ReviewRequestCriteria requestCriteria, SecuritySession session) throws BaseTeamsException;

	List<ReviewerRole> getAllReviewerRoles(SecuritySession session) throws BaseTeamsException;

	ContentInfo getReviewThumbnail(TeamsIdentifier reviewId, SecuritySession session) throws BaseTeamsException;

	void setReviewThumbnail(TeamsIdentifier reviewId, TeamsIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns String values keyed by TeamsIdentifier, ordered by a CreativeReviewSortCriteria.
	 */
	Map<TeamsIdentifier, String> getReviewHistory( TeamsIdentifier assetId, CreativeReviewSortCriteria sortCriteria, SecuritySession session) throws BaseTeamsException;

	/**
	 * Users come from a quick list id, with one due date argument and no role or admin argument.
	 */
	void addQuickListUsersToReview(TeamsIdentifier reviewId, TeamsIdentifier quickListId, Date dueDate, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes a user, like completeReviewTask and declineReviewTask, whereas reopenReview takes only
	 * the review id.
	 */
	void reopenReviewTask(TeamsIdentifier reviewId, UserIdentifier user, SecuritySession session) throws BaseTeamsException;

	void reopenReview(TeamsIdentifier reviewId, SecuritySession session) throws BaseTeamsException;

}
