/*
 * Stores and queries creative reviews, their reviewers, assets, approval records and notification
 * settings through the Hibernate session that each caller passes in a StorageContext. The class is
 * a stateless singleton, so all shared state lives in that session and in the caller's
 * transaction. Writes call save, update or delete and mostly flush at once, so generated ids and
 * database errors appear inside the call. Lookups use named queries keyed by the string constants
 * below, while retrieveReviews, getReviewAssetList, getAssetReviewHistory and isAllTasksCompleted
 * build HQL text at run time. Each catch block wraps a HibernateException in a BaseTeamsException
 * with the key "message.error.set.database.error".
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.DateUtils;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants.ADMIN_FILTER;
import com.eldanex.creativereview.CreativeReviewConstants.TASK_STATUS_FILTER;
import com.eldanex.creativereview.CreativeReviewNotification;
import com.eldanex.creativereview.CreativeReviewSortCriteria;
import com.eldanex.creativereview.ReviewApprovalState;
import com.eldanex.creativereview.ReviewMode;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.creativereview.ReviewRequestCriteria;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewType;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.creativereview.util.CreativeReviewAssetUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public class CreativeReviewStorageManager
{
	/**
	 * Shared logger; retrieveReviews and getReviewAssetList log each Hibernate failure at error
	 * level before wrapping it.
	 */
	private static final Log log = LogFactory.getLog(CreativeReviewStorageManager.class);

	/**
	 * Eagerly built single instance; it holds no per-call state, so concurrent callers share it
	 * and differ only in the StorageContext they pass.
	 */
	private static final CreativeReviewStorageManager _instance = new CreativeReviewStorageManager();

    /**
     * Names handed to Session.getNamedQuery; each string must match a named query declared in the
     * Hibernate mapping exactly, and Hibernate throws if no query by that name exists, which the
     * callers then wrap.
     */
    private static final String RETRIEVE_CREATIVE_REVIEW_BY_ITEM_ID_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_BY_ITEM_ID_QUERY";
    
	private static final String RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY";
	
	/**
	 * The string value here differs from the constant's name by the missing "_QUERY" suffix; the
	 * mapping must use the string value, not the Java constant name.
	 */
	private static final String RETRIEVE_CREATIVE_REVIEW_ROLE_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_ROLE_LIST";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_PRIORITY_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_PRIORITY_LIST";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_TYPE_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_TYPE_LIST";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_USER_STATUS_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_USER_STATUS_LIST";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_USER_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_USER";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_STATUS_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_STATUS_LIST";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_MODE_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_MODE_LIST";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_ASSET_APPROVAL_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_ASSET_APPROVAL";
	
	private static final String RETRIEVE_ALL_CREATIVE_REVIEW_LC_APPROVED_ASSETS_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_ALL_CREATIVE_REVIEW_LC_APPROVED_ASSETS";
			
	private static final String RETRIEVE_CREATIVE_REVIEW_ASSET_VOTING_APPROVAL_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_ASSET_VOTING_APPROVAL";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_NOTIFICATION_BY_ID_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_NOTIFICATION_BY_ID";
	
	private static final String RETRIEVE_CREATIVE_REVIEW_APPROVAL_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_APPROVAL_LIST";
	
	
	/**
	 * Private so that getInstance is the only way to reach the shared instance.
	 */
	private CreativeReviewStorageManager()
	{
	}

	public static final CreativeReviewStorageManager getInstance()
	{
		return _instance;
	}

	/**
	 * Creates the review row and then its notification row, in that order, and returns the
	 * generated review id. CreativeReviewAssetUtil turns the client-side review into a job entity,
	 * the caller becomes its owner, and the creation time is set here rather than taken from the
	 * review.
	 */
	public TeamsIdentifier createReview(CreativeReview review, UserIdentifier userId, StorageContext context)
			throws BaseTeamsException
	{
		TeamsIdentifier creativeReviewId = null;
		CreativeReviewEntity reviewEntity = new CreativeReviewEntity();
		CreativeReviewJobEntity job = CreativeReviewAssetUtil.reviewObjectToJobEntity(review);
		job.setOwnerUserId(userId);
		CreativeReviewUserEntity reviewerEntity = new CreativeReviewUserEntity();
		Session hiberSession = context.getHibernateSession();
		try
		{
			// One timestamp taken on the server, so the created value never depends on the client
			// clock or on review.getCreated().
			Date now = new Date();
			job.setCreated(now);
			reviewEntity.setCreativeReview(job);
			
			// The save must run before getId, because the id is only assigned when Hibernate saves
			// the entity; the notification row below is keyed by that id.
			hiberSession.save(reviewEntity);
			creativeReviewId = new TeamsIdentifier(reviewEntity.getId());
			
			// Each new review gets a notification row that starts from the two flags on the
			// incoming review; updateReview and setReviewNotification later load and change this
			// row.
			CreativeReviewNotification notificationSettings = new CreativeReviewNotification();
			notificationSettings.setCreativeReviewId(creativeReviewId);
			notificationSettings.setNotifyWhenNewAsset(review.getNotifyWhenNewAsset());
			notificationSettings.setNotifyWhenNewVersion(review.getNotifyWhenNewVersion());
			
			hiberSession.save(notificationSettings);
			// Flushing here sends both inserts now, so a constraint failure becomes a
			// HibernateException inside this try and is wrapped, instead of surfacing later at
			// commit.
			hiberSession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when creating a new review.", e);
		}

		return creativeReviewId;
	}

	
	/**
	 * Batch saves the given review assets.
	 * 
	 * @param assets
	 * @param context
	 * @throws BaseTeamsException
	 */
	public void addAssetsToReview(List<CreativeReviewAssetEntity> assets, StorageContext context) throws BaseTeamsException
	{
		try
		{
			Session hibernateSession = context.getHibernateSession();
			
			// HibernateUtil decides how the entities are grouped and flushed; this method only
			// supplies the session and converts a Hibernate failure.
			HibernateUtil.batchSaveEntities(assets, hibernateSession);
		}
		catch(HibernateException hbe)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when batch saving assets from a review.", hbe);
		}
	}
	
	/**
	 * Turns asset ids into the matching review-asset rows and deletes them as a batch. Ids that
	 * are not in the review give no row and are skipped, so a list that matches nothing ends in
	 * removeAssets with an empty list.
	 */
	public void removeAssetsFromReview(TeamsIdentifier crId, List<AssetIdentifier> assetIds, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		try
		{
			List<CreativeReviewAssetEntity> assets = new ArrayList<CreativeReviewAssetEntity>();
			for(int i = 0; i < assetIds.size(); i++)
			{
				AssetIdentifier assetId = assetIds.get(i);
				// One named query per asset id, so removing n assets costs n lookups before the
				// single batch delete.
				Query q = hiberSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET_QUERY);
				q.setParameter("creativeReviewId", crId);
				q.setParameter("assetId", assetId);
				// uniqueResult returns null when the asset is not in the review and throws a
				// HibernateException if more than one row matches; that exception is wrapped
				// below.
				CreativeReviewAssetEntity assetEntity = (CreativeReviewAssetEntity) q.uniqueResult();
				if (assetEntity!=null)
				{
					assets.add(assetEntity);
				}
			}
			// removeAssets wraps its own Hibernate errors in BaseTeamsException, which this catch
			// does not intercept, so callers receive its message unchanged.
			removeAssets(assets, context);
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when removing assets from a review.", e);
		}
	}
	
	public void removeAssets(List<CreativeReviewAssetEntity> assets, StorageContext context) throws BaseTeamsException
	{
		try
		{
			Session hibernateSession = context.getHibernateSession();
			
			// Deletion grouping and flushing are left to HibernateUtil, as in addAssetsToReview.
			HibernateUtil.batchDeleteEntities(assets, hibernateSession);
		}
		catch(HibernateException hbe)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when batch removing assets from a review.", hbe);
		}
	}
	
	public void addUserToReview(CreativeReviewUserEntity userEntity, StorageContext context)
			throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// Saving inserts the membership row; the flush makes a duplicate or constraint failure
			// show up here rather than at commit.
			hibernateSession.save(userEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when adding a user to a review.", he);
		}
	}

	public void addUsersToReview(List<CreativeReviewUserEntity> users, StorageContext context)
			throws BaseTeamsException
	{
		try
		{
			Session hibernateSession = context.getHibernateSession();
			
			// Batch counterpart of addUserToReview; unlike that method it calls no flush of its
			// own here.
			HibernateUtil.batchSaveEntities(users, hibernateSession);
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when adding users to a review.", he);
		}
	}
	
	/**
	 * Merges the caller's review into the stored job entity. Most fields are copied only when
	 * non-null, so a null on the incoming review keeps the stored value. isDeleted, reviewItemId,
	 * deleteRejectedAssets and updateApprovedAssetsWithStatus are always overwritten. For example,
	 * a review carrying only name "Spring" and a null reviewItemId renames the job, clears its
	 * review item id and writes its isDeleted flag, while the due date, status and other fields
	 * stay as stored.
	 */
	public void updateReview(CreativeReview review, UserIdentifier userId, StorageContext context)
			throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		try
		{
			// Loads the managed entity first, so the setters below change a persistent object and
			// flush writes only the changed columns.
			CreativeReviewEntity reviewEntity = retrieveCreativeReviewById(review.getId(), userId, context);
			CreativeReviewJobEntity currentReview = reviewEntity.getCreativeReview();
			
			// Set any previously set values
			if(review.getName() != null)
				currentReview.setName(review.getName());
			
			// Status, mode, priority and type are stored as the id of the enum-like object, not as
			// the object itself.
			if(review.getStatus() != null)
				currentReview.setStatus(review.getStatus().getId());
			
			if(review.getMode() != null)
				currentReview.setMode(review.getMode().getId());
		
			if(review.getCreated() != null)
				
				currentReview.setCreated(review.getCreated());
			
			if(review.getDueDate() != null)
				currentReview.setDueDate(review.getDueDate());
			
			if(review.getPriority() != null)
				currentReview.setPriority(review.getPriority().getId());
				
			if(review.getClosingComments() != null)
				currentReview.setClosingComments(review.getClosingComments());
			
			if(review.getCompleted() != null)
				currentReview.setCompleted(review.getCompleted());
			
			if(review.getDescription() != null)
				currentReview.setDescription(review.getDescription());
			
			if(review.getType() != null)
				currentReview.setType(review.getType().getId());
			
			if(review.getOwnerUserId() != null)
				currentReview.setOwnerUserId(review.getOwnerUserId());
			
			// A primitive-style flag with no null check, so each update writes it, and a caller
			// that leaves it unset overwrites the stored value with its default.
			currentReview.setIsDeleted(review.getIsDeleted());
			
			if(review.getCloseUserId() != null)
				currentReview.setCloseUserId(review.getCloseUserId());
			
			if(review.getDeleteUserId() != null)
				currentReview.setDeleteUserId(review.getDeleteUserId());
			
			if(review.getStartUserId() != null)
				currentReview.setStartUserId(review.getStartUserId());
			
			if(review.getStarted() != null)
				currentReview.setStarted(review.getStarted());
			
			if(review.getDeleted() != null)
				currentReview.setDeleted(review.getDeleted());
			
			// Set review item ID whether or not it is not null -- force it to null if the review item ID is set to null
			currentReview.setReviewItemId(review.getReviewItemId());
			
			if(review.getThumbnailAssetId() != null)
				currentReview.setThumbnailAssetId(review.getThumbnailAssetId());
			
			currentReview.setDeleteRejectedAssets(review.getDeleteRejectedAssets());
			currentReview.setUpdateApprovedAssetsWithStatus(review.getUpdateApprovedAssetsWithStatus());
			
			//review notification settings
			CreativeReviewNotification notifySetting = getReviewNotification(review.getId(), context);
			notifySetting.setNotifyWhenNewAsset(review.getNotifyWhenNewAsset());
			notifySetting.setNotifyWhenNewVersion(review.getNotifyWhenNewVersion());
			
			// setReviewNotification loads the row again by review id and flushes, so the
			// notification change is written before the review entity itself.
			setReviewNotification(notifySetting, context);
			// set the modified back to the entity
			reviewEntity.setCreativeReview(currentReview);

			// The entity is already persistent, so save does not insert again; the flush that
			// follows writes the dirty job fields.
			hiberSession.save(reviewEntity);
			hiberSession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when updating a review.", e);
		}
	}
	
	/**
	 * Persists an already loaded review entity as it is.
	 * @param review - the review entity to update 
	 * @param context - storage context
	 * @throws BaseTeamsException
	 */
	public void updateReviewEntity(CreativeReviewEntity review, StorageContext context)
			throws BaseTeamsException
	{
		// For a loaded entity the flush writes whatever the caller changed on it; for a transient
		// one save inserts it as a new row.
		Session hiberSession = context.getHibernateSession();
		try
		{
			hiberSession.save(review);
			hiberSession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when updating a review.", e);
		}
	}
	
	
    /**
     * Checks if the specified container has a creative review
     * 
     * @param containerId
     * 
     * @return <code>true</code> if there is at least one review associated with the container,
     *         <code>false</code> otherwise
     */
    public boolean hasCreativeReview(TeamsIdentifier containerId, StorageContext context)
            throws BaseTeamsException
    {
        // The trace label differs from the method name, which matters only when searching trace
        // logs.
        log.trace(">>isContainerInCreativeReview");

        boolean hasReview = false;
        
        Session hibernateSession = context.getHibernateSession();

        try
        {
        	// Loads every matching review row and tests only whether the list is empty; the named
        	// query binds the container id as "containerId".
        	Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ITEM_ID_QUERY);
            q.setParameter("containerId", containerId);
            List<CreativeReviewEntity> result = q.list();
            if (!result.isEmpty())
            	hasReview = true;
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error when getting table entity by containerId", he);
        }

        return hasReview;
    }


	/**
	 * Returns the review row for the id, or null when none exists; the lookup binds only the
	 * review id. More than one matching row makes uniqueResult throw, which is wrapped.
	 */
	public CreativeReviewEntity retrieveCreativeReviewById(TeamsIdentifier creativeReviewId, UserIdentifier userId,
			StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY);
			q.setParameter("creativeReviewId", creativeReviewId);
			CreativeReviewEntity reviewEntity = (CreativeReviewEntity) q.uniqueResult();
			return reviewEntity;
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when getting creative review job by Id", he);
		}
	}
	
	/**
	 * Fetches each key of the map with its own query; the map values are not read. Results follow
	 * the map's iteration order, so a LinkedHashMap from retrieveReviews keeps its sort order, and
	 * ids that no longer resolve add null entries to the list.
	 */
	public List<CreativeReviewEntity> retrieveReviewsByIds(Map<TeamsIdentifier, String> idMap, 
		UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		List<CreativeReviewEntity> reviews = new ArrayList<CreativeReviewEntity>();
		
		try
		{
			// Errors from retrieveCreativeReviewById reach the caller already wrapped as
			// BaseTeamsException.
			for (TeamsIdentifier id : idMap.keySet())
			{
				CreativeReviewEntity review = retrieveCreativeReviewById(id, userId, context);
				reviews.add(review);
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error when getting creative review jobs by Ids", he);
		}
		return reviews;
	}
	

    /**
     * Builds a creative review query and retrieves a filtered list of creative reviews.
     */
    public Map<TeamsIdentifier, String> retrieveReviews(ReviewRequestCriteria criteria, StorageContext context,
                                                      SecuritySession session)
            throws BaseTeamsException
    {

        // Builds one HQL string from the criteria, collecting named parameters in bindParams as it
        // goes and binding them once the text is final. Pagination is applied to the joined
        // review-user rows, and the result maps review id to name in query order.
        Session hibernateSession = context.getHibernateSession();
        Map<TeamsIdentifier, String> creativeReviewIds = null;

        UserIdentifier userId = criteria.getReviewUserId();
        // role identifier, could be null
        TeamsNumberIdentifier role = criteria.getReviewerRole()!=null? criteria.getReviewerRole().getId():null;
        // status identifier, could be null
        TeamsNumberIdentifier status = criteria.getStatus()!=null? new TeamsNumberIdentifier(criteria.getStatus().getId().longValue()):null;
        
        //Filter all, admin only or non admin only
        ADMIN_FILTER adminFilter = criteria.getAdminFilter();

        //Filter by task status
        TASK_STATUS_FILTER taskStatusFilter = criteria.getReviewTaskStatus();
        
        CreativeReviewSortCriteria sortCriteriaForReview = criteria.getReviewSortCriteria();
        CreativeReviewSortCriteria sortCriteriaForTask = criteria.getTaskSortCriteria();
        boolean showReviewCompleted = criteria.isRetrieveCompletedReviews();
        boolean showTaskCompleted = criteria.isRetrieveCompletedTasks();
        int count = criteria.getCount();
        // count and startIndex only affect the query when positive; zero or a negative number
        // means no limit and no offset.
        int startIndex = criteria.getStartIndex();

        try
        {
            // Parameter values are gathered here because a Query can only be created once the full
            // text exists; each placeholder below has a matching key.
            Map<String, Object> bindParams = new HashMap<String, Object>();
            StringBuilder query = new StringBuilder();
            
            // Implicit inner join of reviews to their user rows, so a review appears only for
            // users who have a row in it.
            query.append("select review.creativeReview.id, review.creativeReview.name ");
            query.append("from CreativeReviewEntity review, CreativeReviewUserEntity user ");
            query.append("where ");
            
            // When the criteria name no user, the signed-in user from the security session is
            // used, so the query always filters by one user.
            if(userId == null)
            {
                // user signed in
                userId = session.getUserId();
            }
            // This condition always follows "where", which lets every later filter start with "
            // and".
            query.append(" review.creativeReview.id = user.creativeReviewId and user.userId = :userId");
            bindParams.put("userId", userId);
            
            if(criteria.getType()!=null)
            {
            	query.append(" and review.creativeReview.type = :reviewType");
            	bindParams.put("reviewType", criteria.getType().getId());
            }
            
            if(criteria.getPriority()!=null)
            {
            	query.append(" and review.creativeReview.priority = :reviewPriority");
            	bindParams.put("reviewPriority", criteria.getPriority().getId());
            }
            
            if(criteria.getReviewStartUserId()!=null)
            {
            	query.append(" and review.creativeReview.startUserId = :startUserId");
            	bindParams.put("startUserId", criteria.getReviewStartUserId());
            }
            
            if(criteria.getReviewDueDateStart()!=null)
            {
            	query.append(" and review.creativeReview.dueDate >= :startDueDate");
            	bindParams.put("startDueDate", criteria.getReviewDueDateStart());
            }
            
            if(criteria.getReviewDueDateEnd()!=null)
            {
            	query.append(" and review.creativeReview.dueDate < :endDueDate");
            	bindParams.put("endDueDate", criteria.getReviewDueDateEnd());
            }
            
            // Each range becomes a parenthesised clause built from the two dates DateUtils
            // returns, and the clauses are joined with "or". Parameter names carry the range's
            // position so they never clash. With two ranges both bounded the text is " and (( ...
            // >= :startDueDate1 and ... < :endDueDate1 ) or ( ... >= :startDueDate2 and ... <
            // :endDueDate2 ) )". A null start or end simply drops that side.
            List<DueDateRange> dueDateRanges = criteria.getReviewDueDates();
            if (dueDateRanges != null)
            {
            	int index = 1;
            	query.append(" and (");
	            for (DueDateRange range : dueDateRanges)
				{
	            	//get the start and end dates from the current range
	            	Date[] staticDates = DateUtils.getStaticDateRangesFromDynamicRange(range);
	            	// " or " goes before every range except the first, so the list reads A or B or
	            	// C.
	            	if (index > 1)
	            	{
	            		query.append(" or ");
	            	}
	            	query.append("(");
	            	if (staticDates[0] != null)
		            {
	            		query.append(" review.creativeReview.dueDate >= :startDueDate" + index);
	            		bindParams.put("startDueDate" + index, staticDates[0]);
		            }
	            	
		            if (staticDates[1] != null)
		            {
		            	// " and" joins the bounds only when both exist, so a range with just an
		            	// end date yields "( dueDate < :endDueDateN )".
		            	if (staticDates[0] != null)
		            	{
			            	query.append(" and");
		            	}
		            	
		            	query.append(" review.creativeReview.dueDate < :endDueDate" + index);
		            	bindParams.put("endDueDate" + index, staticDates[1]);
		            }
		            
		            query.append(" ) ");
		            index++;
	            }
	            query.append(")");
            }
            
            // Applied on top of the range clause when OVERDUE is among the ranges: a review still
            // counts if it is not completed or if it was completed after its due date.
            if(criteria.getReviewDueDates()!=null && criteria.getReviewDueDates().contains(DueDateRange.OVERDUE))
            {
            	//exclude reviews completed before their due date
            	query.append(" and (review.creativeReview.completed is null or (review.creativeReview.completed is not null and review.creativeReview.dueDate < review.creativeReview.completed))");
            }
            
            if(criteria.getTaskDueDateStart()!=null)
            {
            	query.append(" and user.dueDate >= :startTaskDueDate");
            	bindParams.put("startTaskDueDate", criteria.getTaskDueDateStart());
            }
            
            if(criteria.getTaskDueDateEnd()!=null)
            {
            	query.append(" and user.dueDate < :endTaskDueDate");
            	bindParams.put("endTaskDueDate", criteria.getTaskDueDateEnd());
            }
            
            // Same construction as for review due dates but on the user's own due date, with
            // "Task" in the parameter names so both lists can be used in one query.
            dueDateRanges = criteria.getTaskDueDates();
            if (dueDateRanges != null)
            {
            	int index = 1;
            	query.append(" and (");
	            for (DueDateRange range : dueDateRanges)
				{
	            	//get the start and end dates from the current range
	            	Date[] staticDates = DateUtils.getStaticDateRangesFromDynamicRange(range);
	            	if (index > 1)
	            	{
	            		query.append(" or ");
	            	}
	            	query.append("(");
	            	if (staticDates[0] != null)
		            {
	            		query.append(" user.dueDate >= :startTaskDueDate" + index);
	            		bindParams.put("startTaskDueDate" + index, staticDates[0]);
		            }
	            	
		            if (staticDates[1] != null)
		            {
		            	if (staticDates[0] != null)
		            	{
			            	query.append(" and");
		            	}
		            	
		            	query.append(" user.dueDate < :endTaskDueDate" + index);
		            	bindParams.put("endTaskDueDate" + index, staticDates[1]);
		            }
		            
		            query.append(" ) ");
		            index++;
	            }
	            query.append(")");
            }
             
            // Same rule as the review OVERDUE clause, applied to the user's complete date.
            if(criteria.getTaskDueDates()!=null && criteria.getTaskDueDates().contains(DueDateRange.OVERDUE))
            {
            	//exclude tasks completed before their due date
            	query.append(" and (user.completeDate is null or (user.completeDate is not null and user.dueDate < user.completeDate))");
            }
            
            // Matching is case-insensitive and by substring: the keyword is upper-cased, wrapped
            // in "%", and compared with upper() of the name, description and folder name, any one
            // of which may match. A keyword "logo" binds "%LOGO%". Characters such as "%" or "_"
            // typed by the user keep their LIKE meaning.
            if(StringUtils.isNotBlank(criteria.getKeyword()))
            {
            	String upperCaseKeyword = criteria.getKeyword().toUpperCase();
            	query.append(" and (");
    			
                query.append("upper(review.creativeReview.name) like :keyword");
                	query.append(" or ");
    			query.append("upper(review.creativeReview.description) like :keyword");
    				query.append(" or ");
    			query.append("upper(review.creativeReview.folderName) like :keyword");
                
                query.append(")");
                
                bindParams.put("keyword", "%" + upperCaseKeyword + "%");
            }
            
            // ADMIN_ONLY keeps rows where the user is an admin and also drops reviews with status
            // 3 unless completed reviews are asked for. NON_ADMIN_ONLY keeps non-admin rows and
            // always drops status 1. Any other filter value adds nothing.
            if (adminFilter == ADMIN_FILTER.ADMIN_ONLY)
            {
                query.append(" and user.isAdmin = true");
                
                //unless show completed selected, filter out completed reviews
                if(!showReviewCompleted)
                {
                    query.append(" and not review.creativeReview.status = ");
                    // Numeric literals are appended into the text rather than bound; StringBuilder
                    // prints 3L as "3".
                    query.append(3L);
                }
            }
            // non admin only
            else if(adminFilter == ADMIN_FILTER.NON_ADMIN_ONLY)
            {
                query.append(" and user.isAdmin = false");
                query.append(" and not review.creativeReview.status = ");
                query.append(1);
            }
            
            if(role!=null)
            {
                // Bound as the role's numeric id, the value compared against user.roleId.
                query.append(" and user.roleId = :roleId");
                bindParams.put("roleId", role.getTeamsNumberId());
            }
            
            // not started or in progress
            if(taskStatusFilter == TASK_STATUS_FILTER.NOT_STARTED_IN_PROGRESS)
            {
                query.append(" and (user.statusId = ");
                query.append(1001L);
                query.append(" or user.statusId = ");
                query.append(1002L);
                query.append(") and review.creativeReview.status = ");
                query.append(2L);
            }
            else if(taskStatusFilter == TASK_STATUS_FILTER.NOT_STARTED)
            {
                query.append(" and user.statusId = ");
                query.append(1001L);
            }
            else if(taskStatusFilter == TASK_STATUS_FILTER.IN_PROGRESS)
            {
                query.append(" and user.statusId = ");
                query.append(1002L);
            }
            else if(taskStatusFilter == TASK_STATUS_FILTER.COMPLETED)
            {
                query.append(" and user.statusId = ");
                query.append(1003L);
            }
            else if(taskStatusFilter == TASK_STATUS_FILTER.DECLINED)
            {
                query.append(" and user.statusId = ");
                query.append(1004L);
            }
            else if(taskStatusFilter == TASK_STATUS_FILTER.NONE)
            {
            	query.append(" and not user.statusId = ");
                query.append(1004L);
            }
            
            
            // if not showing completed tasks
            if(!showTaskCompleted)
            {
                query.append(" and not user.statusId = ");
                query.append(1003L);
            }
            if (status != null)
            {
                query.append(" and review.creativeReview.status = :reviewStatus");
                bindParams.put("reviewStatus", status.getTeamsNumberId());
            }
            // Always appended last in the where clause, so reviews marked deleted never appear,
            // and any order by text can follow directly.
            query.append(" and review.creativeReview.isDeleted = false");

            // sort criteria for creative review
            if (sortCriteriaForReview != null)
            {
            	// On Oracle and HANA the text columns are sorted through lower() so case does not
            	// split the order; other databases sort the raw column. Parameters with no case
            	// here append no order by text.
            	switch(sortCriteriaForReview.getSortParameter())
                {
                    case DUE_DATE:
                    	query.append(" order by review.creativeReview.dueDate");
                        break;
                        
                    case NAME:
                    	if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
        						DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
        				{
        					query.append(" order by lower(review.creativeReview.name)");
        				}					
        				else
        				{
                    	    query.append(" order by review.creativeReview.name");
        				}
                        break;
                        
                    case PRIORITY:
                    	query.append(" order by review.creativeReview.priority");
                        break;
                        
                    case STATUS:
                    	query.append(" order by review.creativeReview.status");
                        break;
                        
                    case TYPE:
                    	query.append(" order by review.creativeReview.type");
                        break;
                        
                    case DESCRIPTION:
                    	if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
        						DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
        				{
        					query.append(" order by lower(review.creativeReview.description)");
        				}					
        				else
        				{
                    	    query.append(" order by review.creativeReview.description");
        				}
                        break;
                        
                    case FOLDER_NAME:
                    	if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
        						DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
        				{
        					query.append(" order by lower(review.creativeReview.folderName)");
        				}					
        				else
        				{
                    	    query.append(" order by review.creativeReview.folderName");
        				}
                        break;
                    
                    case STARTED_USER_NAME:
                    	if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
        						DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
        				{
        					query.append(" order by lower(review.creativeReview.startedUser)");
        				}					
        				else
        				{
                    	    query.append(" order by review.creativeReview.startedUser");
        				}
                        break;
                }

                // asc or desc
                if (sortCriteriaForReview.getSortOrder() == true)
                {
                    query.append(" asc ");
                }
                else
                {
                    query.append(" desc ");
                }
            }
            
            // sort criteria for creative review user
            if (sortCriteriaForTask != null)
            {
            	// The task key becomes a second sort key after a comma when a review sort exists,
            	// and otherwise starts the order by clause itself. Review sort NAME ascending plus
            	// task sort DUE_DATE descending gives " order by review.creativeReview.name asc ,
            	// user.dueDate desc ".
            	switch(sortCriteriaForTask.getSortParameter())
                {
                    case DUE_DATE:
                    	if(sortCriteriaForReview!=null)
                    	{
                    		query.append(" , user.dueDate");
                    	}
                    	else
                    	{
                    		query.append(" order by user.dueDate");
                    	}
                        break;
                        
                    case STATUS:
                    	if(sortCriteriaForReview!=null)
                    	{
                    		query.append(" , user.statusId");
                        }
                    	else
                    	{
                    		query.append(" order by user.statusId");
                    	}
                        break;
                        
                    case ROLE:
                        if(sortCriteriaForReview!=null)
                        {
                        	query.append(" , user.roleId");
                        }
                        else
                        {
                        	query.append(" order by user.roleId");
                        }
                        break;
                }

                // asc or desc
                if (sortCriteriaForTask.getSortOrder() == true)
                {
                    query.append(" asc ");
                }
                else
                {
                    query.append(" desc ");
                }
            }
            
            Query q = hibernateSession.createQuery(query.toString());

            // Offset and limit count the joined rows that the database returns after sorting.
            if (startIndex > 0)
            {
                q.setFirstResult(startIndex);
            }

            if (count > 0)
            {
                q.setMaxResults(count);
            }

            // bind params
            for(Entry<String, Object> bindParam : bindParams.entrySet())
            {
                if(bindParam.getValue() instanceof BigInteger)
                {
                    q.setBigInteger(bindParam.getKey(), (BigInteger)bindParam.getValue());
                }
                if(bindParam.getValue() instanceof Long)
                {
                    q.setLong(bindParam.getKey(), (Long)bindParam.getValue());
                }
                else if(bindParam.getValue() instanceof Integer)
                {
                    q.setInteger(bindParam.getKey(), (Integer)bindParam.getValue());
                }
                else if(bindParam.getValue() instanceof String)
                {
                    q.setString(bindParam.getKey(), (String)bindParam.getValue());
                }
                else if(bindParam.getValue() instanceof Boolean)
                {
                    q.setBoolean(bindParam.getKey(), (Boolean)bindParam.getValue());
                }

                else if(bindParam.getValue() instanceof Date)
                {
                    q.setDate(bindParam.getKey(), (Date)bindParam.getValue());
                }
                else
                {
                    q.setParameter(bindParam.getKey(), bindParam.getValue());
                }
            }

            // Each row is [review id, review name]. The LinkedHashMap keeps the query's sort
            // order, and a review id met twice keeps its first position with the name from the
            // later row.
            List <Object[]>result = q.list();
            creativeReviewIds = new LinkedHashMap<TeamsIdentifier,String>(result.size());
            for(Object[] r : result)
            {
                creativeReviewIds.put((TeamsIdentifier)r[0], (String)r[1]);
            }

            log.debug("Retrieved filtered review ids");
        }
        catch (HibernateException e)
        {
            log.error(e);
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occured while retrieveing review ids", e);
        }

        log.trace("<<getChildIds()");

        return creativeReviewIds;
    }
    
    
    /**
     * Returns the user's row in the review, or null when the user is not part of it.
     */
    public CreativeReviewUserEntity getReviewer(TeamsIdentifier creativeReviewId, UserIdentifier userId,
                                                StorageContext context)
    	throws BaseTeamsException
	{
        CreativeReviewUserEntity userEntity = null;
		Session hibernateSession = context.getHibernateSession();
        Query q = null;
		try
		{
        	q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId);
            q.setParameter("userId", userId);
            userEntity = (CreativeReviewUserEntity)q.uniqueResult();
		}
		catch (HibernateException he)
		{
			log.error(he);
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occured while retrieveing user for a review.", he);
		}
		return userEntity;
	}

    /**
     * Uses a Criteria query, so sortField must name a property of CreativeReviewUserEntity; it
     * defaults to "fullName", and Hibernate rejects a name that is not a property.
     */
    public List<CreativeReviewUserEntity> getReviewerList(TeamsIdentifier creativeReviewId, String sortField,
                                                          boolean isAscending, StorageContext context)
            throws BaseTeamsException
    {
        List<CreativeReviewUserEntity> reviewerList = null;

        Session hibernateSession = context.getHibernateSession();
        Criteria criteria = hibernateSession.createCriteria(CreativeReviewUserEntity.class);
        try
        {
            criteria.add(Expression.eq("creativeReviewId", creativeReviewId));
            if (sortField == null)
                sortField = new String("fullName");
            if (isAscending)
                criteria.addOrder(Order.asc(sortField));
            else
                criteria.addOrder(Order.desc(sortField));

            reviewerList = criteria.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occured when getting creative review reviewers.", he);
        }

        return reviewerList;
    }

    
	/**
	 * Loads the full list of review status rows from its named query; the same pattern serves the
	 * priority, type, user status, role, mode and approval-state lists below.
	 */
	public List<ReviewStatus> getStatusList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewStatus> result =null;		
		
		Session hibernateSession = context.getHibernateSession();
		Query q = null;	        
	        try
	        {
	        	q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_STATUS_LIST_QUERY);
	        	result = (List<ReviewStatus>)q.list();
	        }
	        catch (HibernateException he)
	        {
	            throw new BaseTeamsException("message.error.set.database.error",
	                    "Database error occured when getting creative review statuses.", he);
	        }
	     return result;
	}

    public List<ReviewPriority> getPriorityList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewPriority> priorities = null;
		
		Session hibernateSession = context.getHibernateSession();
		Query q = null;	        
	        try
	        {
	        	q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_PRIORITY_LIST_QUERY);
	        	priorities = (List<ReviewPriority>)q.list();
	        }
	        catch (HibernateException he)
	        {
	            throw new BaseTeamsException("message.error.set.database.error",
	                    "Database error occured when getting creative review priorities.", he);
	        }
	     return priorities;
	}

    public List<ReviewType> getReviewTypeList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewType> result =null;		
		
		Session hibernateSession = context.getHibernateSession();
		Query q = null;	        
	        try
	        {
	        	q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_TYPE_LIST_QUERY);
	        	result = (List<ReviewType>)q.list();
	        }
	        catch (HibernateException he)
	        {
	            throw new BaseTeamsException("message.error.set.database.error",
	                    "Database error occured when getting creative review types.", he);
	        }
	     return result;	
	}
    
    public List<ReviewUserStatus>  getReviewerStatusList(StorageContext context)
        throws BaseTeamsException
	{
	    List<ReviewUserStatus> statusList = null;

		Session hibernateSession = context.getHibernateSession();
        Query q = null;
        try
        {
        	q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_STATUS_LIST_QUERY);
            statusList = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occured when getting creative review user task statuses.", he);
		}
            
	    return statusList;
	}

   
    public List<ReviewerRole> getReviewerRoleList(StorageContext context)
        	throws BaseTeamsException
	{
        List<ReviewerRole> roleList = null;

		Session hibernateSession = context.getHibernateSession();
        Query q = null;
        try
        {
        	q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_ROLE_LIST_QUERY);
            roleList = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occured when getting creative review roles.", he);
		}
            
        return roleList;
	}
    

	public List<ReviewMode> getReviewModeList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewMode> modeList = null;
		
		Session hibernateSession = context.getHibernateSession();
		Query q = null;     
		try
		{
			q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_MODE_LIST_QUERY);
			modeList = q.list();
	    }
	    catch (HibernateException he)
	    {
	        throw new BaseTeamsException("message.error.set.database.error",
	                    "Database error occured when getting creative review modes.", he);
        }
		return modeList;
	}
	
	/**
	 * The sort field decides which entity is joined. name, mimeType, dateImported and creatorId
	 * join the latest non-deleted UoiEntity version of each asset; any other field joins the
	 * review row. With the UoiEntity join, assets that have no latest non-deleted version drop out
	 * of the list. "statusId" orders by the asset's approval state, and "dueDate" by the review's
	 * due date.
	 */
	public List<CreativeReviewAssetEntity> getReviewAssetList(TeamsIdentifier creativeReviewId, String sortField,
            boolean isAscending, StorageContext context)
            throws BaseTeamsException
    {
        List<CreativeReviewAssetEntity> assetList = null;

        Session hibernateSession = context.getHibernateSession();
        StringBuilder queryBuffer = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();
        Query q= null;
        // These four fields can only be sorted through the UoiEntity alias u, which exists only
        // when this join is made.
        String[] uoisFields = {"name", "mimeType", "dateImported", "creatorId"};

        queryBuffer.append("select crasset from CreativeReviewAssetEntity crasset");
        whereClause.append(" where crasset.creativeReviewId = :reviewId");
        
        if (sortField == null)
            sortField = "name";
        
        if(Arrays.asList(uoisFields).contains(sortField)){
        	queryBuffer.append(", com.eldanex.server.uoi.entity.UoiEntity u");
        	// Matches the asset id against the original id of a version chain and keeps only the
        	// newest version, so each asset yields at most one UoiEntity row.
        	whereClause.append(" and u.originalUoiId = crasset.assetId and u.latestUoiVersion = true and u.contentState != 'DELETED'");
        }
        else{
        	queryBuffer.append(", CreativeReviewEntity cr");
        	whereClause.append(" and cr.id = crasset.creativeReviewId");
        }
        // The where clause is kept separate so the joined entity can be added to the from clause
        // before the conditions.
        queryBuffer.append(whereClause);
        
        if (sortField.equals("name"))
        {
            queryBuffer.append(" order by u.name");
        }
        else if (sortField.equals("mimeType"))
        {
            queryBuffer.append(" order by u.asset.mimeType");
        }
        else if (sortField.equals("dateImported"))
        {
            queryBuffer.append(" order by u.asset.dateImported");
        }
        else if (sortField.equals("creatorId"))
        {
            queryBuffer.append(" order by u.asset.creatorId.teamsId ");
        }
        else if (sortField.equals("dueDate"))
        {
            queryBuffer.append(" order by cr.creativeReview.dueDate");
        }
        else if (sortField.equals("statusId"))
        {
            queryBuffer.append(" order by crasset.approvalState");
        }
        // The direction is appended after whichever order by was written above.
        if (isAscending)
            queryBuffer.append(" asc ");
        else
            queryBuffer.append(" desc ");

        try
        {
            q = hibernateSession.createQuery(queryBuffer.toString());
            q.setParameter("reviewId", creativeReviewId);
            assetList = (List<CreativeReviewAssetEntity>) q.list();

            log.debug("Retrieved Review Assets");
        }
        catch (HibernateException e)
        {
            log.error(e);
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occured while retrieveing review ids.", e);
        }

        return assetList;
    }	
	
	public void removeUserFromReview(CreativeReviewUserEntity userEntity, StorageContext context)
	throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
            // The flush runs the delete now, so a failure surfaces inside this try.
            hibernateSession.delete(userEntity);
            hibernateSession.flush();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occured while removing user from review.", he);
        }
	}
	
	public void updateReviewer(CreativeReviewUserEntity userEntity, StorageContext context)
											throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// update reattaches a detached entity to this session; Hibernate throws if the session
			// already holds another instance with the same id, and that error is wrapped.
			hibernateSession.update(userEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occured while updating the user for review.", he);
		}
	}
	
	public void updateReviewAsset(CreativeReviewAssetEntity assetEntity, StorageContext context)
											throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			hibernateSession.update(assetEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occured while updating the asset for review.", he);
		}
	}
	
	/**
	 * Uses the same named query as getReviewer and turns the stored role id into a
	 * TeamsNumberIdentifier through longValue.
	 */
	public TeamsNumberIdentifier getUserRoleIdForReview(TeamsIdentifier creativeReviewId, UserIdentifier userId,
														StorageContext context)
													throws BaseTeamsException
	{
		CreativeReviewUserEntity userEntity = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
        	Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId);
            q.setParameter("userId", userId);
            userEntity = (CreativeReviewUserEntity)q.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred getting creative review role of the user.", he);
		}
		return new TeamsNumberIdentifier(userEntity.getRoleId().longValue());
	}
	
	/**
	 * Returns true only when the review exists, has a due date, and the current time is past it. A
	 * missing review or an absent due date gives false, and completion of the review is not
	 * checked.
	 */
	public boolean isReviewOverdue(TeamsIdentifier creativeReviewId, StorageContext context)
											throws BaseTeamsException
	{
		CreativeReviewEntity reviewEntity = null;
    	Session hibernateSession = context.getHibernateSession();
    	try
    	{
    		Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY);
    		q.setParameter("creativeReviewId", creativeReviewId);
    		reviewEntity = (CreativeReviewEntity)q.uniqueResult();		
    		if (reviewEntity == null)
    			return false;
    		
    		Date now = new Date();
  	    	if (reviewEntity.getCreativeReview().getDueDate() != null &&
  	    			now.after(reviewEntity.getCreativeReview().getDueDate()))
  	    	{
  	    		return true;
  	    	}
    	}
    	catch (HibernateException he)
    	{
    		throw new BaseTeamsException("message.error.set.database.error",
    				"Database error occurred when checking creative review overdue state.", he);
    	}
    	return false;
	}
	
	/**
	 * Same rule as isReviewOverdue, applied to the user's task due date within the review; a user
	 * with no row in the review is reported as not overdue.
	 */
	public boolean isReviewUserOverdue(TeamsIdentifier creativeReviewId, UserIdentifier userId,
										StorageContext context)
											throws BaseTeamsException
	{
		CreativeReviewUserEntity userEntity = null;
		Session hibernateSession = context.getHibernateSession();
		try
        {
        	Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId);
            q.setParameter("userId", userId);
            userEntity = (CreativeReviewUserEntity)q.uniqueResult();	
            if (userEntity == null)
    			return false;
    		
    		Date now = new Date();
  	    	if (userEntity.getDueDate() != null &&
  	    			now.after(userEntity.getDueDate()))
  	    	{
  	    		return true;
  	    	}
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occurred when checking user review task overdue state.", he);
		}
		return false;
	}
	
	public void storeUserApprovalState(CreativeReviewUserAssetApprovalEntity assetEntity, StorageContext context)
											throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// save inserts a new approval row; the flush sends it to the database before this
			// method returns.
			hibernateSession.save(assetEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred when storing approval states.", he);
		}
	}
	
	/**
	 * Looks up by review, asset and approval version only, so at most one row may match that
	 * triple or uniqueResult throws; null means no approval is stored yet.
	 */
	public CreativeReviewUserAssetApprovalEntity getUserAssetApprovalState(TeamsIdentifier creativeReviewId,
									AssetIdentifier assetId, int approvalVersion, StorageContext context)
											throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		CreativeReviewUserAssetApprovalEntity asset = null;
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_ASSET_APPROVAL_QUERY);
			q.setParameter("creativeReviewId", creativeReviewId);
			q.setParameter("assetId", assetId);
			q.setParameter("approvalVersion", approvalVersion);
			asset = (CreativeReviewUserAssetApprovalEntity)q.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred when getting creative review user asset approval state.", he);
		}
		return asset;
	}
	
    /**
    * Returns the lifecycle approved assets
    * of the creative review
    */
    public List<CreativeReviewUserAssetApprovalEntity> getLifecycleApprovedAssets(TeamsIdentifier creativeReviewId, StorageContext context)
	    								throws BaseTeamsException
	{
	    Session hibernateSession = context.getHibernateSession();		
	    List<CreativeReviewUserAssetApprovalEntity> assetList = new ArrayList<CreativeReviewUserAssetApprovalEntity>();
			
		try
		{
	            // The empty list set above is replaced by the query result and is returned only as
	            // written; a failure throws instead.
	            Query q = hibernateSession.getNamedQuery(RETRIEVE_ALL_CREATIVE_REVIEW_LC_APPROVED_ASSETS_QUERY);
	            q.setParameter("creativeReviewId", creativeReviewId);
	            assetList =  (List<CreativeReviewUserAssetApprovalEntity>) q.list();
		}
	    catch (HibernateException he)
	    {
	    	 throw new BaseTeamsException("message.error.set.database.error",
                     "Database error occurred when getting creative review user asset approval states.", he);
        }
					
		return assetList;
	 }
	
	public void storeUserVotingApprovalState(CreativeReviewUserAssetVotingApprovalEntity assetEntity,
											StorageContext context)
											throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			hibernateSession.save(assetEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred when storing user voting approval state.", he);
		}
	}
	
	/**
	 * Like getUserAssetApprovalState but also keyed by the approving user, so each voter has at
	 * most one row per asset version.
	 */
	public CreativeReviewUserAssetVotingApprovalEntity getUserAssetVotingApprovalState(TeamsIdentifier creativeReviewId,
									AssetIdentifier assetId, int approvalVersion, UserIdentifier approvalUserId,
									StorageContext context)
											throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		CreativeReviewUserAssetVotingApprovalEntity asset = null;
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_ASSET_VOTING_APPROVAL_QUERY);
			q.setParameter("creativeReviewId", creativeReviewId);
			q.setParameter("assetId", assetId);
			q.setParameter("approvalVersion", approvalVersion);
			q.setParameter("approvalUserId", approvalUserId);
			asset = (CreativeReviewUserAssetVotingApprovalEntity)q.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred when getting creative review user asset voting approval state.", he);
		}
		return asset;
	}
	
	/**
	 * Counts users of the review, other than its owner, whose status is 1001 or 1002, and reports
	 * true when that count is zero. A review whose only member is its owner yields true, as does
	 * an id with no review, since the join then finds no rows.
	 */
	public boolean isAllTasksCompleted(TeamsIdentifier creativeReviewId, StorageContext context)
												throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
        Query q = null;
		try
		{
		    StringBuilder query = new StringBuilder();	        
		    query.append("select count(*) ");
		    query.append("from CreativeReviewUserEntity user, CreativeReviewEntity review ");
		    query.append(" where");
		    // The join to the review row supplies ownerUserId, so the owner's own task never
		    // blocks completion.
		    query.append(" review.creativeReview.id = user.creativeReviewId and user.creativeReviewId = :creativeReviewId");
	           query.append(" and not user.userId = review.creativeReview.ownerUserId and (user.statusId = ");
	            query.append(1002L);
	            query.append(" or user.statusId = ");
	            query.append(1001L);
	            query.append(" )");
	            
	        q = hibernateSession.createQuery(query.toString());
	        q.setParameter("creativeReviewId", creativeReviewId);

	        Object result = q.uniqueResult();
	        
	        // count(*) comes back from Hibernate as a Long here; the cast assumes that type.
	        long count = ((Long)result).longValue();
	        return count==0;
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred when retrieving creative review user states.", he);
		}
	}
	
	/**
	 * Returns the job part of the review row, or null when no review has that id.
	 */
	public CreativeReviewJobEntity retrieveReviewJob(TeamsIdentifier creativeReviewId, StorageContext context)
									throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
       	Query q = null;
        try
        {
           	 q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY);
        	 q.setParameter("creativeReviewId", creativeReviewId);
           	 CreativeReviewEntity reviewEntity = (CreativeReviewEntity)q.uniqueResult();
           	 if (reviewEntity == null)
           	 {
           		 return null;
           	 }
           	 return reviewEntity.getCreativeReview();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occurred when retrieving creative review.", he);
        }
	}
	
	/**
	 * Does nothing when the review does not exist; otherwise it sets the thumbnail asset on the
	 * job and flushes at once.
	 */
	public void setReviewThumbnail(TeamsIdentifier creativeReviewId, TeamsIdentifier originalAssetId, StorageContext context)
									throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
       	Query q = null;
        try
        {
           	 q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY);
        	 q.setParameter("creativeReviewId", creativeReviewId);
           	 CreativeReviewEntity reviewEntity = (CreativeReviewEntity)q.uniqueResult();
           	 if (reviewEntity != null)
           	 {
           		 reviewEntity.getCreativeReview().setThumbnailAssetId(originalAssetId);
           		 hibernateSession.save(reviewEntity);
           		 hibernateSession.flush();
           	 }
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occurred when setting creative review thumbnail.", he);
        }
	}
	
	/**
	 * Lists every non-deleted review that contains the asset, as id-to-name pairs. The asset id is
	 * bound in its string form through asString(). The optional sort uses the same field and
	 * database rules as retrieveReviews, and the LinkedHashMap keeps that order.
	 */
	public Map<TeamsIdentifier, String> getAssetReviewHistory(TeamsIdentifier assetId,
															 CreativeReviewSortCriteria sortCriteriaForReview,
															 StorageContext context)
															 									throws BaseTeamsException
	{
		Map<TeamsIdentifier, String> reviewList = null;
		
		Session hibernateSession = context.getHibernateSession();
		StringBuilder queryBuffer = new StringBuilder();
		StringBuilder whereClause = new StringBuilder();
		Query q = null;
		
		queryBuffer.append("select crasset.creativeReviewId, review.creativeReview.name from CreativeReviewEntity review, CreativeReviewAssetEntity crasset");
        whereClause.append(" where crasset.assetId = :assetId");
        whereClause.append(" and crasset.creativeReviewId = review.id ");
        whereClause.append(" and review.creativeReview.isDeleted = false");
	
        whereClause.append(" and review.creativeReview.isDeleted = false");
        queryBuffer.append(whereClause);
        
        if (sortCriteriaForReview != null)
        {
        	switch(sortCriteriaForReview.getSortParameter())
        	{
        		case DUE_DATE:
        			queryBuffer.append(" order by review.creativeReview.dueDate");
        			break;
        			
        		case NAME:
        			if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
							DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
    				{
    					queryBuffer.append(" order by lower(review.creativeReview.name)");
    				}					
    				else
    				{
                	    queryBuffer.append(" order by review.creativeReview.name");
    				}
        			break;
        			
        		case PRIORITY:
        			queryBuffer.append(" order by review.creativeReview.priority");
        			break;
        			
        		case STATUS:
        			queryBuffer.append(" order by review.creativeReview.status");
        			break;
        			
        		case TYPE:
        			queryBuffer.append(" order by review.creativeReview.type");
        			break;
        			
        		case DESCRIPTION:
        			if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
							DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
    				{
    					queryBuffer.append(" order by lower(review.creativeReview.description)");
    				}					
    				else
    				{
                	    queryBuffer.append(" order by review.creativeReview.description");
    				}
        			break;
        			
        		case FOLDER_NAME:
        			if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
							DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
    				{
    					queryBuffer.append(" order by lower(review.creativeReview.folderName)");
    				}					
    				else
    				{
                	    queryBuffer.append(" order by review.creativeReview.folderName");
    				}
        			break;
        		
        		case STARTED_USER_NAME:
        			if(DatabaseType.Oracle == DatabaseConfiguration.DB_TYPE ||
							DatabaseType.HANA == DatabaseConfiguration.DB_TYPE)
    				{
    					queryBuffer.append(" order by lower(review.creativeReview.startedUser)");
    				}					
    				else
    				{
                	    queryBuffer.append(" order by review.creativeReview.startedUser");
    				}
        			break;
        	}
        	
        	// asc or desc
            if (sortCriteriaForReview.getSortOrder() == true)
            {
                queryBuffer.append(" asc ");
            }
            else
            {
                queryBuffer.append(" desc ");
            }
        }
		try
		{
            q = hibernateSession.createQuery(queryBuffer.toString());
            q.setParameter("assetId", assetId.asString());
            List <Object[]>result = q.list();
            reviewList = new LinkedHashMap<TeamsIdentifier,String>(result.size());
            for(Object[] r : result)
            {
                reviewList.put((TeamsIdentifier)r[0], (String)r[1]);
            }
        }
        catch (HibernateException e)
        {
            log.error(e);
            throw new BaseTeamsException("message.error.set.database.error",
                    "Database error occured while retrieveing review ids.", e);
        }

        return reviewList;
	}
	
	/**
	 * Acts as an upsert keyed by review id: when a row exists, only its two flags are copied onto
	 * the loaded entity, and otherwise the passed object is saved as a new row.
	 */
	public void setReviewNotification(CreativeReviewNotification notification, StorageContext context)
			throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// Loading first means a caller may pass a fresh object that carries only a review id
			// and flags without creating a second row for the same review.
			CreativeReviewNotification settings = getReviewNotification(notification.getCreativeReviewId(), context);
			if(settings != null)
			{
				settings.setNotifyWhenNewAsset(notification.getNotifyWhenNewAsset());
				settings.setNotifyWhenNewVersion(notification.getNotifyWhenNewVersion());
				hibernateSession.save(settings);
			}else
			{
				hibernateSession.save(notification);
			}
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred when setting review notification settings.", he);
		}
	}
	
	/**
	 * Returns the review's notification row, or null when none exists.
	 */
	public CreativeReviewNotification getReviewNotification(TeamsIdentifier reviewId, StorageContext context)
											throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
        Query q = null;
		try
		{
		    q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_NOTIFICATION_BY_ID_QUERY);
	        q.setParameter("creativeReviewId", reviewId);
	        return (CreativeReviewNotification)q.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.set.database.error",
					"Database error occurred when retrieving creative review.", he);
		}
	}
	
	public List<ReviewApprovalState> getApprovalStateList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewApprovalState> approvalStateList = null;
		
		Session hibernateSession = context.getHibernateSession();
		Query q = null;	
	        try
	        {
	        	q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_APPROVAL_LIST_QUERY);
	        	approvalStateList = q.list();
	        }
	        catch (HibernateException he)
	        {
	            throw new BaseTeamsException("message.error.set.database.error",
	                    "Database error occured when getting creative review approval states.", he);
	        }
		return approvalStateList;
	}
	
	/**
	 * Returns true when the review has no row for the asset; a found row yields false, and more
	 * than one row makes uniqueResult throw.
	 */
	public boolean isNotInTheReview(TeamsIdentifier reviewId, AssetIdentifier assetId,
									StorageContext context)
											throws BaseTeamsException
	{
		 Session hiberSession = context.getHibernateSession();

	        try
	        {
	            Query q = hiberSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET_QUERY);
	            q.setParameter("creativeReviewId", reviewId);
	            q.setParameter("assetId", assetId);

	            CreativeReviewAssetEntity assetEntity = (CreativeReviewAssetEntity)q.uniqueResult();
	            if(assetEntity==null)
	                return true;
	        }
	        catch(HibernateException e)
	        {
	            throw new BaseTeamsException("message.error.set.database.error",
	                    "Database error when retrieving an asset from a review.", e);
	        }
	        return false;
	}
}
