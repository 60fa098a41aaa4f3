package com.eldanex.server.creativereview.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.CreativeReviewSortCriteria;
import com.eldanex.creativereview.ProofFile;
import com.eldanex.creativereview.ReviewAssetApprovalInfo;
import com.eldanex.creativereview.ReviewList;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.creativereview.interfaces.CreativeReviewService;
import com.eldanex.creativereview.interfaces.CreativeReviewServiceLocal;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.creativereview.task.AddAssetsToReviewTask;
import com.eldanex.server.creativereview.task.AddUserToReviewTask;
import com.eldanex.server.creativereview.task.CreateReviewTask;
import com.eldanex.server.creativereview.task.GetProxySecuritySessionTask;
import com.eldanex.server.creativereview.task.GetReviewAssetsTask;
import com.eldanex.server.creativereview.task.GetReviewUserAssetStatusTask;
import com.eldanex.server.creativereview.task.GetReviewerForReviewTask;
import com.eldanex.server.creativereview.task.GetReviewersTask;
import com.eldanex.server.creativereview.task.RemoveAssetsFromReviewTask;
import com.eldanex.server.creativereview.task.RemoveUserFromReviewTask;
import com.eldanex.server.creativereview.task.RetrieveReviewByIdTask;
import com.eldanex.server.creativereview.task.RetrieveReviewsTask;
import com.eldanex.server.creativereview.task.ReviewAssetsTask;
import com.eldanex.server.creativereview.task.SendReviewNotificationTask;
import com.eldanex.server.creativereview.task.SetReviewAssetApprovalTask;
import com.eldanex.server.creativereview.task.StoreReviewAssetApprovalTask;
import com.eldanex.server.creativereview.task.UpdateReviewTask;
import com.eldanex.server.creativereview.task.UpdateReviewerTask;
import com.eldanex.server.creativereview.task.UpdateUserReviewStatusTask;
import com.eldanex.server.creativereview.util.LookupDomainUtil;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/***
 * Session Bean implementation class CreativeReviewBean
 * 
 * 
 */
@Stateless
@Local( { CreativeReviewServiceLocal.class })
@Remote( { CreativeReviewService.class })
@Resources(value = { @Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events") })
@Clustered
public class CreativeReviewBean extends TeamsSessionBean {

	// A single static logger is shared by all pooled instances. That is fine because Log holds no
	// per-call state, and the bean keeps no fields that change between calls.
	private static final Log log = LogFactory.getLog(CreativeReviewBean.class);

	/**
	 * Creates a new instance of the CreativeReview object in TEAMS.
	 * 
	 * @param creativeReview
	 *            Object definition for the review we wish to create.
	 * @param securitySession
	 *            Current user session.
	 * @return The identifier of the created review.
	 * @throws BaseTeamsException
	 */
	public TeamsIdentifier createReview(CreativeReview creativeReview, SecuritySession securitySession)
			throws BaseTeamsException {
		// The entry and exit trace lines are not in a finally block, so when the task throws, only
		// the entry line is logged.
		log.trace(">>>createReview");
		CreateReviewTask task = new CreateReviewTask(creativeReview);
		TaskResult result = executeTask(task, securitySession);
		log.trace("<<<createReview");
		// The result is cast without a check, so if the task returns something other than a
		// TeamsIdentifier this throws ClassCastException. If the result object is null, null is
		// returned.
		return (TeamsIdentifier) result.getResultObject();
	}

	/**
	 * Attaches the provided assets to the given CreativeReview.
	 * 
	 * @param creativeReviewId
	 *            Review ID to which these assets should be associated.
	 * @param assetIdList
	 *            List of assets to be currently associated
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public void addAssetsToReview(TeamsIdentifier creativeReviewId, List<AssetIdentifier> assetIdList,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>addAssetsToReview");
		AddAssetsToReviewTask task = new AddAssetsToReviewTask(creativeReviewId, assetIdList);
		// Any result object from this task is thrown away; failures reach the caller only as
		// BaseTeamsException.
		executeTask(task, securitySession);
		log.trace("<<<addAssetsToReview");
	}

	/**
	 * Removes the provided assets from the given CreativeReview.
	 * 
	 * @param creativeReviewId
	 *            Review ID from which these assets should be removed.
	 * @param assetIdList
	 *            List of assets to be removed
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public void removeAssetsFromReview(TeamsIdentifier creativeReviewId, List<AssetIdentifier> assetIdList,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>removeAssetsFromReview");
		RemoveAssetsFromReviewTask task = new RemoveAssetsFromReviewTask(creativeReviewId, assetIdList);
		// An asset that is not on the review is handled by the task. This method does not check
		// for it first.
		executeTask(task, securitySession);
		log.trace("<<<removeAssetsFromReview");
	}

	/**
	 * Changes the status of the review to active and populates the necessary
	 * underlying attributes to indicate that the review has started.
	 * 
	 * @param creativeReviewId
	 *            ID of the review that we wish to start.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public void startReview(TeamsIdentifier creativeReviewId, SecuritySession securitySession)
			throws BaseTeamsException {

		log.trace(">>>startReview");
		// 2 is the active review status
		ReviewStatus status = LookupDomainUtil.getReviewStatusById(2,
				securitySession);

		// A new, mostly empty review object is sent rather than a loaded one. Only the id, status,
		// start date and start user are set here; every other field keeps whatever the constructor
		// gives it.
		CreativeReview review = new CreativeReview();
		review.setId(creativeReviewId);
		// The status must be fetched before the update is built; if the lookup throws, the update
		// task never runs and the review is left unchanged.
		review.setStatus(status);
		// The start time comes from this server's clock at the moment of the call, not from the
		// client.
		review.setStarted(new Date());
		// The acting user is taken from the session, not from any parameter, so the start is
		// always recorded against whoever made the call.
		review.setStartUserId(securitySession.getUserId());

		UpdateReviewTask task = new UpdateReviewTask(review);
		executeTask(task, securitySession);
		log.trace("<<<startReview");

	}

	/**
	 * Changes the status of the review to closed and populates the necessary
	 * underlying attributes to indicate that the review is now closed.
	 * 
	 * @param creativeReviewId
	 *            ID of the review that we wish to close.
	 * @param closingComments
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public void closeReview(TeamsIdentifier creativeReviewId, String closingComments, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>closeReview");
		// 3 is the closed review status
		ReviewStatus status = LookupDomainUtil.getReviewStatusById(3,
				securitySession);

		// As in startReview, only the id, status, completion date, closing comments and closing
		// user are filled in on a fresh object.
		CreativeReview review = new CreativeReview();
		review.setId(creativeReviewId);
		review.setStatus(status);
		review.setCompleted(new Date());
		// The closing comments are passed through unchanged, so a null or empty string reaches the
		// task as given.
		review.setClosingComments(closingComments);
		// The closing user comes from the session, so a review is always recorded as closed by the
		// caller.
		review.setCloseUserId(securitySession.getUserId());

		UpdateReviewTask task = new UpdateReviewTask(review);
		executeTask(task, securitySession);
		log.trace("<<<closeReview");
	}

	/**
	 * Changes the status of the review to deleted and populates the necessary
	 * underlying attributes to indicate that the review is now deleted.
	 * 
	 * @param creativeReviewId
	 *            ID of the review that we wish to delete.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public void deleteReview(TeamsIdentifier creativeReviewId, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>deleteReview");
		// 4 is the deleted review status
		ReviewStatus status = LookupDomainUtil.getReviewStatusById(4,
				securitySession);

		// The delete is an update, not a removal. The review row is kept and is marked deleted
		// through the status, the deleted flag, the deleting user and the deleted date, all set
		// together here.
		CreativeReview review = new CreativeReview();
		review.setId(creativeReviewId);
		review.setStatus(status);
		// Both the deleted flag and the deleted status are set, so code reading either one sees
		// the review as deleted.
		review.setIsDeleted(true);
		review.setDeleteUserId(securitySession.getUserId());
		review.setDeleted(new Date());

		UpdateReviewTask task = new UpdateReviewTask(review);
		executeTask(task, securitySession);
		log.trace("<<<deleteReview");
	}

	/**
	 * Updates the creative review object in TEAMS with the current internal
	 * properties. The status of the review is not updated by this method; use
	 * the start, close and delete actions of this service for that.
	 * 
	 * @param creativeReview
	 *            Review object containing the properties and values that must
	 *            be updated in TEAMS.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public void updateReview(CreativeReview creativeReview, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>updateReview");
		// The status is never updated through this method
		creativeReview.setStatus(null);

		UpdateReviewTask task = new UpdateReviewTask(creativeReview);
		executeTask(task, securitySession);
		log.trace("<<<updateReview");
	}

	/**
	 * Retrieves the indicated CreativeReview object from the repository.
	 * 
	 * The retrievalFlag allows us to indicate if we want to also retrieve a
	 * list of reviewers that are attached to this review.
	 * 
	 * @param creativeReviewId
	 *            ID of the review that we wish to retrieve.
	 * @param retrievalFlag
	 *            Indicates whether the reviewers are retrieved as well.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public CreativeReview retrieveReviewById(TeamsIdentifier creativeReviewId,
					CreativeReviewConstants.REVIEWER_RETRIEVAL retrievalFlag,
					SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>>retrieveReviewById");
		RetrieveReviewByIdTask task = new RetrieveReviewByIdTask(creativeReviewId, retrievalFlag);
		TaskResult result = executeTask(task, securitySession);
		log.trace("<<<retrieveReviewById");

		// Whether the returned review carries its reviewers depends on retrievalFlag. A null
		// result object is returned as null rather than raising an error here.
		return (CreativeReview) result.getResultObject();
	}

	/**
	 * Retrieves a list of all CreativeReview objects matching the supplied
	 * filters from the repository.
	 * 
	 * The retrievalFlag allows us to indicate if we want to also retrieve a
	 * list of reviewers that are attached to this review.
	 * 
	 * @param userIdentifier
	 *            User to use as part of the main criteria for retrieving this
	 *            list.
	 * @param retrievalFlag
	 *            Allows you to specify if you want to just the base object
	 *            properties, or if you would like to also retrieve the list of
	 *            reviewers on this review.
	 * @param adminFilter
	 *            Allows us to provide types of administrator review filtering.
	 * @param roleFilter
	 *            This indicates which role the user should have in order to
	 *            have the review matched.
	 * @param statusFilter
	 *            Review status that should be used to filter the list.
	 * @param userTaskStatusFilter
	 *            This indicates which completion status the tasks for this user
	 *            should have.
	 * @param sortCriteriaForReview
	 *            Sort criteria for sorting the list of reviews.
	 * @param sortCriteriaForTask
	 *            Sort criteria for sorting the list of tasks (assuming that
	 *            tasks have been retrieved).
	 * @param retrieveCompleteReviews
	 *            Allows you to instruct the bean to also retrieve completed
	 *            reviews depending on value of this flag.
	 * @param retrieveCompleteTasks
	 *            Allows you to instruct the bean to also retrieve completed
	 *            tasks depending on value of this flag.
	 * @param startIndex
	 *            Index of the first record to return.
	 * @param count
	 *            Number of records to return.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public ReviewList getReviews(
					UserIdentifier userIdentifier,
					CreativeReviewConstants.REVIEWER_RETRIEVAL retrievalFlag,
					CreativeReviewConstants.ADMIN_FILTER adminFilter,
					TeamsNumberIdentifier roleFilter,
					TeamsNumberIdentifier statusFilter,
					CreativeReviewConstants.TASK_STATUS_FILTER userTaskStatusFilter,
					CreativeReviewSortCriteria sortCriteriaForReview,
					CreativeReviewSortCriteria sortCriteriaForTask,
					boolean retrieveCompleteReviews,
					boolean retrieveCompleteTasks,
					Integer startIndex,
					Integer count,
					SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>>getReviews");
		// All filters, sort criteria and paging values are handed to the task unchanged.
		// startIndex and count are boxed, so null can reach the task, and any defaults or range
		// checks belong to the task.
		RetrieveReviewsTask task = new RetrieveReviewsTask(userIdentifier,
						retrievalFlag,
						adminFilter,
						roleFilter,
						statusFilter,
						userTaskStatusFilter,
						sortCriteriaForReview,
						sortCriteriaForTask,
						retrieveCompleteReviews,
						retrieveCompleteTasks,
						startIndex, count);
		TaskResult result = executeTask(task, securitySession);
		log.trace("<<<getReviews");
		// The cast here has the same rule as in createReview: a result of another type fails with
		// ClassCastException.
		return (ReviewList) result.getResultObject();
	}

	/**
	 * Associates the provided user with this review and assigns the review to
	 * them.
	 * 
	 * @param creativeReviewId
	 *            Review ID to which this user should be added.
	 * @param userIdentifier
	 *            User ID of the user to be added to this review.
	 * @param dueDate
	 *            Due date of the given review.
	 * @param roleIdentifier
	 *            The role ID
	 * @param isAdministrator
	 *            Boolean flag indicating if this user is an administrator of
	 *            this review.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public String addUserToReview(TeamsIdentifier creativeReviewId, UserIdentifier userIdentifier, Date dueDate,
				TeamsNumberIdentifier roleIdentifier, boolean isAdministrator, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>addUserToReview");
		// Due date, role and administrator flag are all fixed when the user is added;
		// updateReviewer changes them later.
		AddUserToReviewTask task = new AddUserToReviewTask(creativeReviewId, userIdentifier, dueDate, roleIdentifier,
				isAdministrator);
		// The returned string is whatever the task produces. This method does not read or check
		// it.
		TaskResult<String> rsp = executeTask(task, securitySession);
		log.trace("<<<addUserToReview");
		return rsp.getResultObject();
	}

	/**
	 * Retrieves the list of reviewers for the given CreativeReview objects from
	 * the repository.
	 * 
	 * @param creativeReviewId
	 *            ID of the review for which we want to get reviewers.
	 * @param sortCriteria
	 *            Sort criteria for sorting the list of reviewers.
	 * @param ascSortOrder
	 *            Whether the list is sorted in ascending order.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public List<Reviewer> getReviewers(TeamsIdentifier creativeReviewId, String sortCriteria, boolean ascSortOrder,
			SecuritySession securitySession) throws BaseTeamsException {
		// The list created here is replaced by the task result, so callers get the task's list, or
		// null if the task returns none, and never this empty one.
		List<Reviewer> result = new ArrayList<Reviewer>();
		log.trace(">>>getReviewers");
		GetReviewersTask task = new GetReviewersTask(creativeReviewId, sortCriteria, ascSortOrder);
		TaskResult<List<Reviewer>> rsp = executeTask(task, securitySession);
		log.trace("<<<getReviewers");
		result = rsp.getResultObject();
		return result;
	}

	/**
	 * Sends a review notification for the provided review.
	 * 
	 * @param toUserIdentifier
	 *            Individual user that this notification should go to.
	 * @param creativeReviewId
	 *            Review ID for which this notification applies.
	 * @param messageType
	 *            Type of message that needs to be sent.
	 * @param message
	 *            Text of the message that is sent out.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public void sendMessage(
			UserIdentifier toUserIdentifier,
			TeamsIdentifier creativeReviewId,
			CreativeReviewConstants.MessageType messageType,
			String message,
			SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>>sendMessage");
		SendReviewNotificationTask task = new SendReviewNotificationTask(toUserIdentifier, creativeReviewId,
				messageType, message);
		// The message type and text are passed to the notification task exactly as given, and
		// nothing is returned to show delivery.
		executeTask(task, securitySession);
		log.trace("<<<sendMessage");
	}

	/**
	 * Retrieves the list of assets attached to the specified review.
	 * 
	 * @param creativeReviewId
	 *            Review ID for which we are seeking the list of asset IDs.
	 * @param sortCriteria
	 *            Sort criteria for sorting the list of assets.
	 * @param ascSortOrder
	 *            Whether the list is sorted in ascending order.
	 * @param securitySession
	 *            Current user session.
	 * @throws BaseTeamsException
	 */
	public List<AssetIdentifier> getReviewAssets(TeamsIdentifier creativeReviewId, String sortCriteria,
			boolean ascSortOrder, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>getReviewAssets");
		// As in getReviewers, the task's result replaces this list, so an empty list is not a
		// guaranteed return.
		List<AssetIdentifier> result = new ArrayList<AssetIdentifier>();
		GetReviewAssetsTask task = new GetReviewAssetsTask(creativeReviewId, sortCriteria, ascSortOrder);
		TaskResult<List<AssetIdentifier>> rsp = executeTask(task, securitySession);
		result = rsp.getResultObject();
		log.trace("<<<getReviewAssets");
		return result;
	}

	/**
	 * Retrieves information about specific reviewer for the given review
	 * 
	 * @param creativeReviewId
	 *            The review identifier
	 * @param reviewUserId
	 *            The reviewer whose information we need
	 * @param securitySession
	 * @return Reviewer object for the specified user
	 * @throws BaseTeamsException
	 */
	public Reviewer getReviewerForReview(TeamsIdentifier creativeReviewId, UserIdentifier reviewUserId,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>getReviewerForReview");
		GetReviewerForReviewTask task = new GetReviewerForReviewTask(creativeReviewId, reviewUserId);
		TaskResult<Reviewer> rsp = executeTask(task, securitySession);
		log.trace("<<<getReviewerForReview");
		return rsp.getResultObject();
	}

	/***
	 * Removes the indicated user from the review.
	 * 
	 * @param creativeReviewId
	 *            The review object identifier
	 * @param userIdentifier
	 *            The review user we need to remove
	 * @param securitySession
	 *            The session doing the activity
	 * @throws BaseTeamsException
	 */
	public void removeUserFromReview(TeamsIdentifier creativeReviewId, UserIdentifier userIdentifier,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>removeUserFromReview");
		RemoveUserFromReviewTask task = new RemoveUserFromReviewTask(creativeReviewId, userIdentifier);
		executeTask(task, securitySession);
		log.trace("<<<removeUserFromReview");
	}

	/***
	 * Updates the specified user on the indicated review
	 * 
	 * @param creativeReviewId
	 *            The review object identifier
	 * @param userIdentifier
	 *            The review user we need to update
	 * @param roleId
	 *            The role to update
	 * @param dueDate
	 *            The due date to update
	 * @param isAdmin
	 *            The Administrator flag to update
	 * @param securitySession
	 *            The session doing the activity
	 * @throws BaseTeamsException
	 */
	public void updateReviewer(TeamsIdentifier creativeReviewId, UserIdentifier userIdentifier,
			TeamsNumberIdentifier roleId, Date dueDate, boolean isAdmin, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>updateReviewer");
		// Every field is passed, so the role, due date and administrator flag are all written
		// together. A caller that wants to change one field must supply the current values of the
		// others.
		UpdateReviewerTask task = new UpdateReviewerTask(creativeReviewId, userIdentifier, roleId, dueDate, isAdmin);
		
		executeTask(task, securitySession);
		log.trace("<<<updateReviewer");
	}

	/***
	 * Marks the specified user's review task as complete.
	 * 
	 * @param creativeReviewId
	 *            The review identifier
	 * @param userId
	 *            The user's identifier
	 * @param securitySession
	 *            The session doing the activity
	 * @throws BaseTeamsException
	 *             If an error occurs
	 */
	public void completeReviewTask(TeamsIdentifier creativeReviewId, UserIdentifier userId,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>completeReviewTask");
		// 1003 is the completed task status
		UpdateUserReviewStatusTask task = new UpdateUserReviewStatusTask(creativeReviewId, userId,
				new TeamsNumberIdentifier(1003L));
		executeTask(task, securitySession);
		log.trace("<<<completeReviewTask");
	}

	/***
	 * Marks the status of the specified user's review task as declined.
	 * 
	 * @param creativeReviewId
	 *            The review identifier
	 * @param userId
	 *            The user's identifier
	 * @param securitySession
	 *            The session doing the activity
	 * @throws BaseTeamsException
	 *             If an error occurs
	 */
	public void declineReviewTask(TeamsIdentifier creativeReviewId, UserIdentifier userId,
			SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>declineReviewTask");
		// 1004 is the declined task status
		UpdateUserReviewStatusTask task = new UpdateUserReviewStatusTask(creativeReviewId, userId,
				new TeamsNumberIdentifier(1004L));
		executeTask(task, securitySession);
		log.trace("<<<declineReviewTask");
	}

	/**
	 * Prepares the launch object for reviewing the assets of the creative
	 * review.
	 * 
	 * @param creativeReviewId
	 *            The Creative Review object identifier
	 * @param securitySession
	 *            The session doing the activity
	 * @return CreativeReviewLaunchObject for the review.
	 * @throws BaseTeamsException
	 */
	public CreativeReviewLaunchObject reviewAssets(TeamsIdentifier creativeReviewId, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>reviewAssetsTask");
		ReviewAssetsTask task = new ReviewAssetsTask(creativeReviewId);
		// The launch object comes straight from the task without any check.
		TaskResult<CreativeReviewLaunchObject> rsp = executeTask(task, securitySession);
		log.trace("<<<reviewAssetsTask");
		return rsp.getResultObject();
	}

	/**
	 * Retrieves a map of approval information about an asset for a given user.
	 * 
	 * @param creativeReviewId
	 *            The creative review ID to use
	 * @param userId
	 *            The user for which this inquiry is done
	 * @param assetId
	 *            The asset identifier
	 * @param securitySession
	 *            The security session for this call
	 * @return The map of approval information for this asset.
	 * @throws BaseTeamsException
	 */
	public Map<Integer, ReviewAssetApprovalInfo> getReviewAssetApprovalState(TeamsIdentifier creativeReviewId,
			UserIdentifier userId, AssetIdentifier assetId, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>>getReviewAssetApprovalState");
		// The map is keyed by Integer as the task builds it; this method does not change or
		// inspect its entries.
		GetReviewUserAssetStatusTask task = new GetReviewUserAssetStatusTask(creativeReviewId, userId, assetId);
		TaskResult<Map<Integer, ReviewAssetApprovalInfo>> rsp = executeTask(task, securitySession);
		log.trace("<<<getReviewAssetApprovalState");
		return rsp.getResultObject();
	}

	/**
	 * Service interface that stores the user status of the asset.
	 * 
	 * @param creativeReviewId
	 *            The review identifier
	 * @param userId
	 *            The user's identifier
	 * @param proofFile
	 *            The proofing file to manage
	 * @param approvalValue
	 *            The desired value on the approval
	 * @param comment
	 *            The comment on the approval
	 * @param securitySession
	 *            The security session to use
	 * @throws BaseTeamsException
	 *             If an error occurs
	 */
	public void updateReviewAssetApprovalStatus(TeamsIdentifier creativeReviewId, UserIdentifier userId,
			ProofFile proofFile, int approvalValue, String comment, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>updateReviewAssetApprovalStatus");
		// This stores the approval through StoreReviewAssetApprovalTask, while
		// setReviewAssetApprovalStatus uses SetReviewAssetApprovalTask with the same arguments.
		// The two differ only in which task runs, and callers choose between them by that task's
		// behaviour.
		StoreReviewAssetApprovalTask task = new StoreReviewAssetApprovalTask(creativeReviewId, userId, proofFile,
				approvalValue, comment);
		executeTask(task, securitySession);
		log.trace("<<<updateReviewAssetApprovalStatus");
	}

	/**
	 * Service interface that updates the user status of the asset.
	 * 
	 * @param creativeReviewId
	 *            The review identifier
	 * @param userId
	 *            The user's identifier
	 * @param proofFile
	 *            The proofing file to manage
	 * @param approvalValue
	 *            The desired value on the approval
	 * @param comment
	 *            The comment on the approval
	 * @param securitySession
	 *            The security session to use
	 * @throws BaseTeamsException
	 *             If an error occurs
	 */
	public void setReviewAssetApprovalStatus(TeamsIdentifier creativeReviewId, UserIdentifier userId,
			ProofFile proofFile, int approvalValue, String comment, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>setReviewAssetApprovalStatus");
		// approvalValue is a raw int passed through without a range check here.
		SetReviewAssetApprovalTask task = new SetReviewAssetApprovalTask(creativeReviewId, userId, proofFile,
				approvalValue, comment);
		executeTask(task, securitySession);
		log.trace("<<<setReviewAssetApprovalStatus");
	}

	/**
	 * Service interface called to retrieve the proxy security session data for Creative Review
	 * 
	 * @param creativeReviewId
	 *            The creative review identifier
	 * @param securitySession
	 *            The session to query
	 * @return SecuritySession The proxy security session for this review
	 * @throws BaseTeamsException
	 *             If an error occurs
	 */
	public SecuritySession getProxySecuritySession(TeamsIdentifier creativeReviewId, SecuritySession securitySession)
			throws BaseTeamsException {
		log.trace(">>>getProxySecuritySession");
		// The returned session is built by the task for the given review. The caller's session is
		// only used to run the task and is not returned.
		GetProxySecuritySessionTask task = new GetProxySecuritySessionTask(creativeReviewId);
		TaskResult<SecuritySession> rsp = executeTask(task, securitySession);
		log.trace("<<<getProxySecuritySession");
		return rsp.getResultObject();
	}
}
