/*
 * Exposes creative-review operations as a stateless session bean that both in-process and remote
 * callers can reach. Each public method logs an entry marker, wraps its arguments in a dedicated
 * task object and passes that task with the caller's SecuritySession to the inherited executeTask.
 * Where the method returns a value, that value is the TaskResult's object, cast or typed to the
 * method's return type. The bean keeps no per-call state, since its only field is a static logger,
 * so calls may come in any order and on any pooled instance. A BaseTeamsException from executeTask
 * propagates unchanged, and in that case the exit trace is never written.
 */
package com.eldanex.server.creativereview.bean;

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
import com.eldanex.creativereview.interfaces.CreativeReviewService;
import com.eldanex.creativereview.interfaces.CreativeReviewServiceLocal;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.creativereview.task.AddAssetsToReviewTask;
import com.eldanex.server.creativereview.task.AddQuickListUsersToReviewTask;
import com.eldanex.server.creativereview.task.AddUserToReviewTask;
import com.eldanex.server.creativereview.task.AddUsersToReviewTask;
import com.eldanex.server.creativereview.task.CloseReviewTask;
import com.eldanex.server.creativereview.task.CreateReviewTask;
import com.eldanex.server.creativereview.task.CreateVersionComparisonTask;
import com.eldanex.server.creativereview.task.DeleteReviewTask;
import com.eldanex.server.creativereview.task.GetProxySecuritySessionTask;
import com.eldanex.server.creativereview.task.GetReviewAssetReviewHistoryTask;
import com.eldanex.server.creativereview.task.GetReviewAssetsTask;
import com.eldanex.server.creativereview.task.GetReviewUserAssetStatusTask;
import com.eldanex.server.creativereview.task.GetReviewerForReviewTask;
import com.eldanex.server.creativereview.task.GetReviewersTask;
import com.eldanex.server.creativereview.task.RemoveAssetsFromReviewTask;
import com.eldanex.server.creativereview.task.RemoveUserFromReviewTask;
import com.eldanex.server.creativereview.task.ReopenReviewTask;
import com.eldanex.server.creativereview.task.RetrieveReviewByIdTask;
import com.eldanex.server.creativereview.task.RetrieveReviewPrioritiesTask;
import com.eldanex.server.creativereview.task.RetrieveReviewStatusesTask;
import com.eldanex.server.creativereview.task.RetrieveReviewThumbnailTask;
import com.eldanex.server.creativereview.task.RetrieveReviewTypesTask;
import com.eldanex.server.creativereview.task.RetrieveReviewerRolesTask;
import com.eldanex.server.creativereview.task.RetrieveReviewsTask;
import com.eldanex.server.creativereview.task.ReviewAssetsTask;
import com.eldanex.server.creativereview.task.SendReviewNotificationTask;
import com.eldanex.server.creativereview.task.SetReviewAssetApprovalTask;
import com.eldanex.server.creativereview.task.SetReviewThumbnailTask;
import com.eldanex.server.creativereview.task.StartReviewTask;
import com.eldanex.server.creativereview.task.StoreReviewAssetApprovalTask;
import com.eldanex.server.creativereview.task.UpdateReviewTask;
import com.eldanex.server.creativereview.task.UpdateReviewerTask;
import com.eldanex.server.creativereview.task.UpdateUserReviewStatusTask;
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

/**
 * Stateless means the container may hand each call to any pooled instance, so nothing here may
 * rely on values kept between calls. The two interface annotations let one implementation serve
 * local callers, who share object references, and remote callers, who get serialized copies.
 */
@Stateless
@Local({ CreativeReviewServiceLocal.class })
@Remote({ CreativeReviewService.class })
@Resources({
		// These entries map short names under java:comp/env, used by code running in this bean, to
		// the server's global JNDI names: the database pool, the XA-capable JMS connection factory
		// and the event destination. Renaming a short name breaks any lookup that still uses the
		// old one.
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events")
})
public class CreativeReviewBean extends TeamsSessionBean {

	// One static logger for all instances. The type, priority and status lists and the thumbnail,
	// history and quick-list methods log at debug level; the rest log at trace level.
	private static final Log log = LogFactory.getLog(CreativeReviewBean.class);
	
	
	// The container needs a public no-argument constructor to create pooled instances. Nothing is
	// set up here because the bean has no instance fields.
	public CreativeReviewBean() {
	}
	
	/**
	 * Creates a new creative review.
	 */
	public TeamsIdentifier createReview(CreativeReview review,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>createReview");
		
		// The review goes to the task exactly as the caller built it. This method checks none of
		// its fields first.
		CreateReviewTask task = new CreateReviewTask(review);
		
		// executeTask runs the task under the caller's session and returns a raw TaskResult, which
		// is why the cast below is needed.
		TaskResult result = super.executeTask(task, session);
		
		log.trace("<<<createReview");
		// The cast expects the task's result object to be a TeamsIdentifier. Any other type raises
		// ClassCastException here, and a null passes through as null.
		return (TeamsIdentifier)result.getResultObject();
	}
	
	/**
	 * Adds assets to a creative review.
	 * 
	 * @param reviewId
	 * @param selection
	 * @param session
	 * @throws BaseTeamsException
	 */
	public AddAssetsToReviewResponse addAssetsToReview(TeamsIdentifier reviewId, SelectionContext selection,
			 SecuritySession session) throws BaseTeamsException {
		log.trace(">>>addAssetsToReview");
		
		// The SelectionContext is forwarded unresolved. Nothing in this method turns the selection
		// into asset ids.
		AddAssetsToReviewTask task = new AddAssetsToReviewTask(reviewId, selection);
		
		TaskResult result = super.executeTask(task, session);
		
		log.trace("<<<addAssetsToReview");	
		// Unlike removeAssetsFromReview, which returns nothing, adding assets reports back through
		// the AddAssetsToReviewResponse that the task produces.
		return (AddAssetsToReviewResponse)result.getResultObject();
	}

	/**
	 * Removes assets from an existing review
	 * 
	 * @param reviewId
	 * @param assetIds
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void removeAssetsFromReview(TeamsIdentifier reviewId, List<AssetIdentifier> assetIds,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>removeAssetsFromReview");
		
		RemoveAssetsFromReviewTask task = new RemoveAssetsFromReviewTask(reviewId, assetIds);
		
		// The TaskResult is ignored, so the only sign of success is that no exception was thrown.
		super.executeTask(task, session);
		
		log.trace("<<<removeAssetsFromReview");	
	}
	
	/**
	 * Starts a review
	 * 
	 * @param reviewId
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void startReview(TeamsIdentifier reviewId, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>startReview");
		
		// Starting, closing, deleting and reopening each take the review id and use their own task
		// class. None of these methods reads or checks the review's current state before handing
		// it to its task.
		StartReviewTask task = new StartReviewTask(reviewId);
		
		super.executeTask(task, session);			
		
		log.trace("<<<startReview");
	}
	
	/**
	 * Closes an existing creative review.
	 */
	public CloseReviewResult closeReview(TeamsIdentifier reviewId, String appComments, 
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>closeReview");
		
		// appComments travels in the same task as the close request, so closing and passing the
		// comment happen in one executeTask call.
		CloseReviewTask task = new CloseReviewTask(reviewId, appComments);
		
		TaskResult result = super.executeTask(task, session);			
		
		log.trace("<<<closeReview");
		// Of the lifecycle methods, only closing returns a value: the CloseReviewResult taken from
		// the task result.
		return (CloseReviewResult)result.getResultObject();
	}
	
	/**
	 * Removes an existing creative review.
	 */
	public void deleteReview(TeamsIdentifier reviewId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>deleteReview");
		
		DeleteReviewTask task = new DeleteReviewTask(reviewId);
		
		super.executeTask(task, session);			
		
		log.trace("<<<deleteReview");
	}
	
	/**
	 * Updates an existing review 
	 * @param review
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateReview(CreativeReview review, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>updateReview");
		
		//ignore status!
		review.setStatus(null);
		
		// The status was cleared on the line above, before this task is built, so the task gets a
		// review whose status is null. A local caller sees the null status on its own object
		// afterwards because local calls share references, while a remote caller's copy is
		// unaffected. A null review throws NullPointerException before any task is created.
		UpdateReviewTask task = new UpdateReviewTask(review);
		
		super.executeTask(task, session);
		
		log.trace("<<<updateReview");
	}
	
	// retrievalFlag is forwarded with the id unchanged. This method does not interpret it.
	public CreativeReview retrieveReviewById(TeamsIdentifier reviewId,
			CreativeReviewConstants.REVIEWER_RETRIEVAL retrievalFlag, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>retrieveReviewById");
		
		RetrieveReviewByIdTask task = new RetrieveReviewByIdTask(reviewId, retrievalFlag);
		
		TaskResult result = super.executeTask(task, session);			
		
		log.trace("<<<retrieveReviewById");
		return (CreativeReview)result.getResultObject();
	}
	
	// Every filter, both sort criteria (one for reviews, one for tasks), the two show-completed
	// switches and the paging values go positionally to RetrieveReviewsTask. Argument order here
	// must therefore match that constructor.
	public ReviewList getReviews(UserIdentifier userId, CreativeReviewConstants.REVIEWER_RETRIEVAL retrievalFlag, 
			CreativeReviewConstants.ADMIN_FILTER adminFilter, TeamsNumberIdentifier role, TeamsNumberIdentifier status,
			CreativeReviewConstants.TASK_STATUS_FILTER userStatus, CreativeReviewSortCriteria sortCriteriaForReview,
			CreativeReviewSortCriteria sortCriteriaForTask, boolean showCompletedReviews,
			boolean showCompletedTasks, Integer startIndex,
			Integer count, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>getReviews");
		
		// startIndex and count are unboxed with intValue, so a null for either throws
		// NullPointerException before the task exists. For example, startIndex 20 and count 10
		// reach the task as the plain ints 20 and 10.
		RetrieveReviewsTask task = new RetrieveReviewsTask(userId, retrievalFlag, 
				adminFilter, role, status, userStatus,
				sortCriteriaForReview, sortCriteriaForTask,
				showCompletedReviews, showCompletedTasks, startIndex.intValue(), count.intValue());
		
		TaskResult result = super.executeTask(task, session);			
		
		log.trace("<<<getReviews");
		return (ReviewList)result.getResultObject();
	}
	
	/**
	 * Adds a user to the review (with associated role information)
	 * 
	 * @param reviewId
	 * @param userId
	 * @param dueDate
	 * @param roleId
	 * @param isAdmin
	 * @param session
	 */
	public String addUserToReview(TeamsIdentifier reviewId, UserIdentifier userId,
			Date dueDate, TeamsNumberIdentifier roleId, boolean isAdmin,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>addUserToReview");
		// The typed TaskResult<String> returns the string without a cast. This is the only method
		// here that returns a String.
		AddUserToReviewTask task = new AddUserToReviewTask(reviewId, userId, dueDate, roleId, isAdmin);
		TaskResult<String> result = super.executeTask(task, session);
		log.trace("<<<addUserToReview");
		return result.getResultObject(); 
	}
	
	/**
	 * Adds a collection of users to the review (with associated role information)
	 * 
	 * @param reviewId
	 * @param reviewers
	 * @param session
	 */
	public void addUsersToReview(TeamsIdentifier reviewId, List<Reviewer> reviewers,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>addUserToReview");
		// The whole list goes to one task in a single executeTask call, not one call per reviewer,
		// and nothing is returned for individual entries.
		AddUsersToReviewTask task = new AddUsersToReviewTask(reviewId, reviewers);
		super.executeTask(task, session);
		log.trace("<<<addUserToReview");
	}

	
	/**
	 * Retrieves the reviewers of a review
	 * 
	 * @param reviewId
	 * @param sortField
	 * @param sortAscending
	 * @param session
	 */
	public List<Reviewer> getReviewers(TeamsIdentifier reviewId, String sortField, boolean sortAscending,
			SecuritySession session) throws BaseTeamsException {
		List<Reviewer> reviewers = new ArrayList<Reviewer>();
		
		log.trace(">>>getReviewers");
		
		// sortField and sortAscending are forwarded as given. Which field names are accepted is
		// not checked here.
		GetReviewersTask task = new GetReviewersTask(reviewId, sortField, sortAscending);
		
		TaskResult<java.util.List<Reviewer>> result = super.executeTask(task, session);			
		log.trace("<<<getReviewers");
		// The task's list object is returned directly, with no fallback to an empty list, so a
		// null result reaches the caller as null.
		return result.getResultObject();
	}
	
	public void sendMessage(UserIdentifier sentTo,
			TeamsIdentifier reviewId, CreativeReviewConstants.MessageType messageType, String message,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>sendMessage");
		
		// Nothing is sent from this method itself. The recipient, review id, message type and text
		// go into a notification task, and the caller learns only of success or a
		// BaseTeamsException.
		SendReviewNotificationTask task = new SendReviewNotificationTask(sentTo, 
				reviewId, messageType, message);
	
		super.executeTask(task, session);
		
		log.trace("<<<sendMessage");
	}
	
	public List<AssetIdentifier> getReviewAssets(TeamsIdentifier reviewId,
			String sortField, boolean sortAscending, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>getReviewAssets");
		List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
		
		// Works like getReviewers: the sort arguments go to the task unchanged, and the task's
		// list is returned as it stands.
		GetReviewAssetsTask task = new GetReviewAssetsTask(reviewId, sortField, sortAscending);
		
		TaskResult<List<AssetIdentifier>> result = super.executeTask(task, session);
		
		log.trace("<<<getReviewAssets");
		return result.getResultObject();
	}
	
	public Reviewer getReviewerForReview(TeamsIdentifier reviewId,
			UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>getReviewerForReview");
		
		// The pair of review id and user id selects the single Reviewer that the task returns.
		GetReviewerForReviewTask task = new GetReviewerForReviewTask(reviewId, userId);
		
		TaskResult<Reviewer> result = super.executeTask(task, session);
		
		log.trace("<<<getReviewerForReview");
		return result.getResultObject();
	}
	
	public void removeUserFromReview(TeamsIdentifier reviewId,
			UserIdentifier userId, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>removeUserFromReview");
		
		// Only the review id and user id are needed to remove a reviewer. No result is returned.
		RemoveUserFromReviewTask task = new RemoveUserFromReviewTask(reviewId, userId);
		super.executeTask(task, session);
		
		log.trace("<<<removeUserFromReview");	
	}
	
	public void updateReviewer(TeamsIdentifier reviewId, UserIdentifier user,
			TeamsNumberIdentifier reviewRoleId, Date dueDate, boolean isAdmin,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>updateReviewer");
		
		// The argument order differs from addUserToReview: here the role comes before the due
		// date. The task constructor follows this method's order, so swapping them at a call site
		// would not be caught by the types, since a Date and a TeamsNumberIdentifier cannot be
		// swapped silently, but the two methods must not be assumed to line up.
		UpdateReviewerTask task = new UpdateReviewerTask(reviewId, user, reviewRoleId, dueDate, isAdmin);
		super.executeTask(task, session);
		
		log.trace("<<<updateReviewer");	
	}
	

	/**
	 * Marks the task as complete.  
	 * 
	 * @param reviewId
	 * @param user
	 * @param session
	 */
	public void completeReviewTask(TeamsIdentifier reviewId, UserIdentifier user,
			SecuritySession session)  throws BaseTeamsException {
		log.trace(">>>completeReviewTask");
		
		// Completion is recorded by giving the user's review status the fixed identifier 1003
		// through the shared UpdateUserReviewStatusTask. declineReviewTask and reopenReviewTask
		// use the same task with 1004 and 1001, so changing a literal changes which status that
		// method records.
		UpdateUserReviewStatusTask task = new UpdateUserReviewStatusTask(reviewId, user,
				new TeamsNumberIdentifier(Long.valueOf(1003L)));
		super.executeTask(task, session);
		
		log.trace("<<<completeReviewTask");	
	}
	
	public void declineReviewTask(TeamsIdentifier creativeReviewId,
			UserIdentifier userId, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>declineReviewTask");
		
		// Same task as completeReviewTask, but with 1004. The id arrives as creativeReviewId and
		// plays the same role as reviewId there.
		UpdateUserReviewStatusTask task = new UpdateUserReviewStatusTask(creativeReviewId,
				userId, new TeamsNumberIdentifier(Long.valueOf(1004L)));
		super.executeTask(task, session);
		
		log.trace("<<<declineReviewTask");	
	}
	
	
	
	/**
	 * Will return an object that can be used by client-side applications to launch the review
	 * 
	 * @param creativeReviewId
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public CreativeReviewLaunchObject reviewAssets(TeamsIdentifier creativeReviewId,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>reviewAssetsTask");
		
		// The launch object for client-side use comes entirely from the task. This method adds
		// nothing to it.
		ReviewAssetsTask task = new ReviewAssetsTask(creativeReviewId);
		
		TaskResult<CreativeReviewLaunchObject> result = super.executeTask(task, session);		
		log.trace("<<<reviewAssetsTask");	
		
		return result.getResultObject();
	}

	/**
	 * Gets the current approval state of the given review assets
	 * 
	 * @param creativeReviewId
	 * @param userId
	 * @param assetId
	 * @param session
	 * @return map of ReviewAssetApprovalInfo entries
	 */
	public Map<Integer, ReviewAssetApprovalInfo> getReviewAssetApprovalState(
			TeamsIdentifier creativeReviewId, UserIdentifier userId,
			AssetIdentifier assetId, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>getReviewAssetApprovalState");
		
		// Review id, user id and asset id are all forwarded. The Integer-keyed map of
		// ReviewAssetApprovalInfo is returned exactly as the task builds it.
		GetReviewUserAssetStatusTask task = new GetReviewUserAssetStatusTask(creativeReviewId,
				userId, assetId);
		
		TaskResult<Map<Integer, ReviewAssetApprovalInfo>> result = super.executeTask(task, session);		
		log.trace("<<<getReviewAssetApprovalState");	
		
		return result.getResultObject();
	}
	
	
	/**
	 * Stores an approval status
	 * 
	 * @param creativeReviewId
	 * @param userId
	 * @param proofFile
	 * @param approvalValue
	 * @param comments
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateReviewAssetApprovalStatus(
			TeamsIdentifier creativeReviewId, UserIdentifier userId,
			ProofFile proofFile, int approvalValue, String comments,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>updateReviewAssetApprovalStatus");
		
		// This method and setReviewAssetApprovalStatus take identical arguments but build
		// different tasks: StoreReviewAssetApprovalTask here and SetReviewAssetApprovalTask below.
		// Callers must pick the method whose task they need.
		StoreReviewAssetApprovalTask task = new StoreReviewAssetApprovalTask(creativeReviewId,
				userId, proofFile, approvalValue, comments);
		
		super.executeTask(task, session);
		
		log.trace("<<<updateReviewAssetApprovalStatus");
		
	}
	
	
	
	/**
	 * Sets an approval status
	 * 
	 * @param creativeReviewId
	 * @param userId
	 * @param proofFile
	 * @param approvalValue
	 * @param comments
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void setReviewAssetApprovalStatus(
			TeamsIdentifier creativeReviewId, UserIdentifier userId,
			ProofFile proofFile, int approvalValue, String comments,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>setReviewAssetApprovalStatus");
		
		// Matches updateReviewAssetApprovalStatus argument for argument; only the task class
		// differs. approvalValue is passed on as a plain int with no range check in this method.
		SetReviewAssetApprovalTask task = new SetReviewAssetApprovalTask(creativeReviewId,
				userId, proofFile, approvalValue, comments);
		
		super.executeTask(task, session);
		
		log.trace("<<<setReviewAssetApprovalStatus");
		
	}

	
	public SecuritySession getProxySecuritySession(
			TeamsIdentifier creativeReviewId, SecuritySession session) throws BaseTeamsException {
		SecuritySession proxySession;
		
		log.trace(">>>getProxySecuritySession");
		
		// The caller's session only authorizes running the task. The session this method returns
		// is the task's result object for the given review.
		GetProxySecuritySessionTask task = new GetProxySecuritySessionTask(creativeReviewId);
		TaskResult<SecuritySession> result = super.executeTask(task, session);			
		log.trace(">>>getProxySecuritySession");

		
		proxySession = result.getResultObject();
		
		return proxySession;
		
	}
	
	/**
	 * Will create a 'Version Comparison' proof based on the working versions that are passed in
	 * 
	 * @param assetIds
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public CreativeReviewLaunchObject createVersionComparison(
			List<AssetIdentifier> assetIds, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>createVersionComparison");
		
		// No review id is needed: the proof is built from the listed working versions alone. The
		// result has the same launch-object type that reviewAssets returns.
		CreateVersionComparisonTask task = new CreateVersionComparisonTask(assetIds);
		
		TaskResult<CreativeReviewLaunchObject> result = super.executeTask(task, session);			
		log.trace(">>>createVersionComparison");
		return result.getResultObject();
	}

	public List<ReviewType> getAllReviewTypes(SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>getAllReviewTypes");
		
		// This method, the priority and status lookups and getAllReviewerRoles take only the
		// session and return the task's list unchanged.
		RetrieveReviewTypesTask task = new RetrieveReviewTypesTask();
		TaskResult<List<ReviewType>> result = super.executeTask(task, session);			
		log.debug("<<<getAllReviewTypes");
		return result.getResultObject();
	}
	
	public List<ReviewPriority> getAllReviewPriorities(SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>getAllReviewPriorities");
		
		RetrieveReviewPrioritiesTask task = new RetrieveReviewPrioritiesTask();
		TaskResult<List<ReviewPriority>> result = super.executeTask(task, session);			
		log.debug("<<<getAllReviewPriorities");
		return result.getResultObject();
	}
	
	public List<ReviewStatus> getAllReviewStatuses(SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>getAllReviewStatuses");
		
		RetrieveReviewStatusesTask task = new RetrieveReviewStatusesTask();
		TaskResult<List<ReviewStatus>> result = super.executeTask(task, session);			
		log.debug("<<<getAllReviewStatuses");
		return result.getResultObject();
	}

	public ReviewList retrieveReviewsByCriteria(
			ReviewRequestCriteria requestCriteria, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>retrieveReviewsByCriteria");
		
		// Uses the RetrieveReviewsTask constructor that takes one criteria object, so the same
		// task class backs both this method and the long positional getReviews. No paging values
		// are unboxed here.
		RetrieveReviewsTask task = new RetrieveReviewsTask(requestCriteria);
		TaskResult result = super.executeTask(task, session);			
		log.trace("<<<retrieveReviewsByCriteria");
		return (ReviewList)result.getResultObject();
	}
	
	public List<ReviewerRole> getAllReviewerRoles(SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>getAllReviewerRoles");
		
		RetrieveReviewerRolesTask task = new RetrieveReviewerRolesTask();
		TaskResult<List<ReviewerRole>> result = super.executeTask(task, session);
		log.trace("<<<getAllReviewerRoles");
		return result.getResultObject();
	}
	
	public ContentInfo getReviewThumbnail(TeamsIdentifier reviewId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>getReviewThumbnail");
		
		// Returns whatever ContentInfo the task finds for the review. No default thumbnail is
		// supplied here.
		RetrieveReviewThumbnailTask task = new RetrieveReviewThumbnailTask(reviewId);
		TaskResult<ContentInfo> result = super.executeTask(task, session);	
		log.debug("<<<getReviewThumbnail");
		return result.getResultObject();
	}

	public void setReviewThumbnail(TeamsIdentifier reviewId,
			TeamsIdentifier assetId, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>setReviewThumbnail");
		
		// assetId is typed as a TeamsIdentifier, not an AssetIdentifier, and goes to the task with
		// the review id.
		SetReviewThumbnailTask task = new SetReviewThumbnailTask(reviewId, assetId);
		super.executeTask(task, session);
		log.debug("<<<setReviewThumbnail");
	}
	
	public Map<TeamsIdentifier, String> getReviewHistory(
			TeamsIdentifier assetId, CreativeReviewSortCriteria sortCriteria, SecuritySession session)
		throws BaseTeamsException {
		log.debug(">>>getReviewHistory");
		// sortCriteria is forwarded, and the map from TeamsIdentifier to String is returned
		// without any reordering here.
		GetReviewAssetReviewHistoryTask task = new GetReviewAssetReviewHistoryTask(assetId, sortCriteria);
		TaskResult<Map<TeamsIdentifier, String>> result = super.executeTask(task, session);
		log.debug("<<<getReviewHistory");
		return result.getResultObject();
	}
	
	public void addQuickListUsersToReview(TeamsIdentifier reviewId,
			TeamsIdentifier quickListId, Date dueDate, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>addQuickListUsersToReview");
		
		// The quick list is passed by id, and one dueDate applies to the whole request.
		// addUsersToReview, by contrast, takes a list of Reviewer objects.
		AddQuickListUsersToReviewTask task = new AddQuickListUsersToReviewTask(reviewId, quickListId, dueDate);
		super.executeTask(task, session);
		
		log.debug("<<<addQuickListUsersToReview");
	}
	
	
	/**
	 * Marks the task as open again.  
	 * 
	 * @param reviewId
	 * @param user
	 * @param session
	 */
	public void reopenReviewTask(TeamsIdentifier reviewId, UserIdentifier user,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>reopenReviewTask");

		// Uses the identifier 1001 with the same task as completeReviewTask and declineReviewTask.
		// This changes one user's status, while reopenReview below takes only the review id.
		UpdateUserReviewStatusTask task = new UpdateUserReviewStatusTask(reviewId, user,
				new TeamsNumberIdentifier(Long.valueOf(1001L)));
		super.executeTask(task, session);

		log.trace("<<<reopenReviewTask");
	}
	
	/**
	 * Reopens a review.
	 * 
	 * @param reviewId
	 * @param session
	 */
	public void reopenReview(TeamsIdentifier reviewId, SecuritySession session)
		throws BaseTeamsException {
		log.trace(">>>reopenReview");
		
		// Needs only the review id and has its own task class, so no status identifier is chosen
		// here.
		ReopenReviewTask task = new ReopenReviewTask(reviewId);
		super.executeTask(task, session);

		log.trace("<<<reopenReview");
	}

}
