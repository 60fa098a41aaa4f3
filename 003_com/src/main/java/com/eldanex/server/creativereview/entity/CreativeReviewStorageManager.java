/*
 * Persists creative reviews and everything attached to them through the Hibernate session that
 * each caller's StorageContext supplies: the review job, its member (reviewer) rows, its asset
 * links and per-asset approval and voting records. createReview saves the review and then a member
 * row for the creating user, which carries the generated review id. Later calls locate members and
 * assets by that review id. Member rows also act as the access rule: retrieveCreativeReviewById
 * returns a review only to a member or to the internal server user, and updateReview and
 * retrieveReviewsByIds load through it. Write methods flush straight away, so database errors are
 * raised inside their try blocks and rethrown as BaseTeamsException.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.creativereview.CreativeReview;
import com.eldanex.creativereview.CreativeReviewConstants;
import com.eldanex.creativereview.CreativeReviewSortCriteria;
import com.eldanex.creativereview.ReviewMode;
import com.eldanex.creativereview.ReviewPriority;
import com.eldanex.creativereview.ReviewStatus;
import com.eldanex.creativereview.ReviewType;
import com.eldanex.creativereview.ReviewUserStatus;
import com.eldanex.creativereview.ReviewerRole;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.LoginServerUserTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Stateless apart from the shared logger, so the one eager instance can be used by all callers,
 * and every session comes from the StorageContext passed into each method.
 */
public class CreativeReviewStorageManager {

	private static final Log log = LogFactory.getLog(CreativeReviewStorageManager.class);

	/**
	 * Built when the class loads; together with the private constructor this makes it the only
	 * instance.
	 */
	private static final CreativeReviewStorageManager _instance = new CreativeReviewStorageManager();

	/**
	 * Keys passed to Session.getNamedQuery. The lookup uses each string exactly as written, and
	 * for several keys the constant name ends in _QUERY while the string does not, so compare
	 * strings, not names, when matching a query definition.
	 */
	private final static String RETRIEVE_CREATIVE_REVIEW_BY_ITEM_ID_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_BY_ITEM_ID_QUERY";
	private final static String RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY";
	private final static String RETRIEVE_CREATIVE_REVIEW_ROLE_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_ROLE_LIST";
	private final static String RETRIEVE_CREATIVE_REVIEW_PRIORITY_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_PRIORITY_LIST";
	private final static String RETRIEVE_CREATIVE_REVIEW_TYPE_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_TYPE_LIST";
	private final static String RETRIEVE_CREATIVE_REVIEW_USER_STATUS_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_USER_STATUS_LIST";
	private final static String RETRIEVE_CREATIVE_REVIEW_USER_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_USER";
	private final static String RETRIEVE_CREATIVE_REVIEW_STATUS_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_STATUS_LIST";
	private final static String RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET";
	private final static String RETRIEVE_CREATIVE_REVIEW_MODE_LIST_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_MODE_LIST";
	private final static String RETRIEVE_CREATIVE_REVIEW_ASSET_APPROVAL_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_ASSET_APPROVAL";
	private final static String RETRIEVE_CREATIVE_REVIEW_ASSET_VOTING_APPROVAL_QUERY = "com.eldanex.server.creativereview.entity.CreativeReviewStorageManager.RETRIEVE_CREATIVE_REVIEW_ASSET_VOTING_APPROVAL";

	
	/**
	 * Private so that callers go through getInstance.
	 */
	private CreativeReviewStorageManager() {

	}

	/**
	 * Returns the singleton instance of this class.
	 * 
	 * @return the singleton instance of this class.
	 */
	public static final CreativeReviewStorageManager getInstance() {
		return _instance;
	}

	/**
	 * Creates the review job and enrols the calling user as its admin member, returning the
	 * generated review id. Each due-date check, default value and save happens within the caller's
	 * session, and the final flush sends both inserts at once.
	 */
	public TeamsIdentifier createReview(CreativeReview review, UserIdentifier userId, StorageContext context) throws BaseTeamsException {
		TeamsIdentifier creativeReviewId = null;
		CreativeReviewEntity reviewEntity = new CreativeReviewEntity();
		CreativeReviewJobEntity job = new CreativeReviewJobEntity();
		CreativeReviewUserEntity userEntity = new CreativeReviewUserEntity();

		Session hiberSession = context.getHibernateSession();

		try {
			Date now = new Date();
			// Rejects a due date that lies before the creation instant. A null due date is
			// allowed. This BaseTeamsException is not a HibernateException, so it passes through
			// the catch below unchanged.
			if (review.getDueDate() != null && review.getDueDate().before(now)) {
				throw new BaseTeamsException("message.error.creative.review.invalid-duedate", "The due date elapsed the creation date.");
			}
			
			job.setCreated(now);
			// The job owner defaults to the caller, but the member row created below is always for
			// userId, even when the review names a different owner.
			if (review.getOwnerUserId() == null) {
				job.setOwnerUserId(userId);
			} else {
				job.setOwnerUserId(review.getOwnerUserId());
			}
			job.setName(review.getName());
			job.setDescription(review.getDescription());
			job.setReviewItemId(review.getReviewItemId());
			job.setDueDate(review.getDueDate());
			// A new review always starts with these fixed status, priority, type and mode ids,
			// whatever the incoming review carries. updateReview is the only place in this class
			// that changes them.
			job.setStatus(1);
			job.setPriority(2);
			job.setType(1);
			job.setIsDeleted(false);
			job.setMode(1);

			reviewEntity.setCreativeReview(job);

			// The review must be saved before the member row is built, because save assigns the id
			// that the member row stores as its creativeReviewId.
			hiberSession.save(reviewEntity);

			creativeReviewId = new TeamsIdentifier(reviewEntity.getId());

			// The creator's role id comes from preferences, with 40 given as the last argument of
			// the lookup.
			Integer roleId = Preferences.getIntPreference("CREATIVEREVIEW", "SERVER", "CREATIVEREVIEW_OWNER_ROLE_ID", 40);
			userEntity.setCreativeReviewId(creativeReviewId);
			userEntity.setUserId(userId);
			userEntity.setRoleId(roleId);
			// The creator is always an admin member, so retrieveReviews with ADMIN_ONLY lists this
			// review for them.
			userEntity.setIsAdmin(true);
			userEntity.setStatusId(1001);
			
			// The member's own due date is one day after creation, independent of the review's due
			// date: 24*60*60*1000 = 86,400,000 ms. For example, a review created at 10:00 gives
			// the creator's task a due date of 10:00 the next day, which isReviewUserOverdue
			// compares against.
			Long dayms = 24 * 60 * 60 * 1000L; // 1 day in ms.
			userEntity.setDueDate(new Date(now.getTime() + dayms));

			hiberSession.save(userEntity);	
			// Flushing here makes insert failures surface inside this try block, so they are
			// wrapped as a database error before the id is returned.
			hiberSession.flush();
			
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error when creating a new review.", e);
		}

		return creativeReviewId;
	}
	
	/**
	 * Creates one link row per asset id, all sharing the same timestamp. An empty list saves
	 * nothing and only flushes. Nothing here checks for an existing link, so passing the same
	 * asset twice saves two rows.
	 */
	public void addAssetsToReview(TeamsIdentifier crId, List<AssetIdentifier> assetIds, StorageContext context) throws BaseTeamsException {
		Session hiberSession = context.getHibernateSession();
		
		try {
			Date now = new Date();
			for (int i = 0; i < assetIds.size(); i++) {
			    CreativeReviewAssetEntity assetEntity = new CreativeReviewAssetEntity();
			    AssetIdentifier assetId = assetIds.get(i);
            
                assetEntity.setCreativeReviewId(crId);
                assetEntity.setAssetId(assetId);
                assetEntity.setTimestamp(now);
                            
                hiberSession.save(assetEntity);
			}
			
			hiberSession.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error when adding assets to a review.", e);
		}
	}
	
	/**
	 * Looks up the link row for each asset id first and then hands the whole list to removeAssets,
	 * so every lookup happens before any delete is issued.
	 */
	public void removeAssetsFromReview(TeamsIdentifier crId, List<AssetIdentifier> assetIds, StorageContext context) throws BaseTeamsException {
        Session hiberSession = context.getHibernateSession();
        Query q;
        
        try {
            List<CreativeReviewAssetEntity> assets = new ArrayList<CreativeReviewAssetEntity>();
            for(int i=0;i<assetIds.size();i++) {
                AssetIdentifier assetId = assetIds.get(i);
                
                q = hiberSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_REVIEW_ASSET_QUERY);
                q.setParameter("creativeReviewId", crId); 
                q.setParameter("assetId", assetId);
                // uniqueResult gives null when the asset is not linked to this review, and that
                // null is added to the list as is. More than one matching row raises a
                // HibernateException, which is wrapped below.
                CreativeReviewAssetEntity assetEntity = (CreativeReviewAssetEntity) q.uniqueResult();
                assets.add(assetEntity);
            }
            
            removeAssets(assets, context);
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.set.database.error", "Database error when removing assets from a review.", e);
        }
	}
	
	/**
	 * Deletes already-loaded link entities in one batch through HibernateUtil, using the same
	 * session that loaded them.
	 */
	public void removeAssets(List<CreativeReviewAssetEntity> assets, StorageContext context) throws BaseTeamsException {
	    try{
            Session hibernateSession = context.getHibernateSession();
            HibernateUtil.batchDeleteEntities(assets, hibernateSession);
        } catch (HibernateException hbe) {
            throw new BaseTeamsException("message.error.set.database.error", "Database error when batch removing assets from a review.", hbe);
        }
	}
	
	/**
	 * Saves a member row that the caller has built, then flushes so that a constraint failure is
	 * reported here and not at a later flush.
	 */
	public void addUserToReview(CreativeReviewUserEntity userEntity, StorageContext context) throws BaseTeamsException {
	    Session hibernateSession = context.getHibernateSession();
	    
	    try{
            hibernateSession.save(userEntity);
            hibernateSession.flush();
	    } catch (HibernateException he) {
	        throw new BaseTeamsException("message.error.set.database.error", "Database error when adding a user to a review.", he);
	    }
	}

	/**
	 * Applies a partial update. Each field of the incoming review overwrites the stored one only
	 * when it is non-null, so a caller can send just the fields it is changing.
	 */
	public void updateReview(CreativeReview review, UserIdentifier userId, StorageContext context) throws BaseTeamsException {
		Session hiberSession = context.getHibernateSession();

		try {
			// Loads through the membership check, so only a member of the review or the internal
			// server user gets an entity back.
			CreativeReviewEntity reviewEntity = retrieveCreativeReviewById(review.getId(), userId, context);
			
			CreativeReviewJobEntity currentReview = reviewEntity.getCreativeReview();
			
			if (review.getName() != null) {
    			currentReview.setName(review.getName());
			}
			if (review.getStatus() != null) {
			    currentReview.setStatus(review.getStatus().getId());
			}
			if (review.getMode() != null) {
			    currentReview.setMode(review.getMode().getId());
			}
			if (review.getCreated() != null) {
    			currentReview.setCreated(review.getCreated());
			}
			if (review.getDueDate() != null) {
			    currentReview.setDueDate(review.getDueDate());
			}
			if (review.getPriority() != null) {
			    currentReview.setPriority(review.getPriority().getId());
			}
			if (review.getClosingComments()!=null) {
			    currentReview.setClosingComments(review.getClosingComments());
			}
			if (review.getCompleted() != null) {
			    currentReview.setCompleted(review.getCompleted());
			}
			if (review.getDescription() != null) {
			    currentReview.setDescription(review.getDescription());
			}
			if (review.getType() != null) {
			    currentReview.setType(review.getType().getId());
			}
			if (review.getOwnerUserId() != null) {
			    currentReview.setOwnerUserId(review.getOwnerUserId());
			}
	        // Unlike the other fields, the deleted flag is copied without a null check, so every
	        // update also sets it from the incoming review.
	        currentReview.setIsDeleted(review.getIsDeleted());
            if (review.getCloseUserId() != null) {
                currentReview.setCloseUserId(review.getCloseUserId());
            }
            if (review.getDeleteUserId() != null) {
                currentReview.setDeleteUserId(review.getDeleteUserId());
            }
            if (review.getStartUserId() != null) {
                currentReview.setStartUserId(review.getStartUserId());
            }
            if (review.getStarted() != null) {
                currentReview.setStarted(review.getStarted());
            }
            if (review.getDeleted() != null) {
                currentReview.setDeleted(review.getDeleted());
            }

			reviewEntity.setCreativeReview(currentReview);

			hiberSession.save(reviewEntity);
			// The flush sends the changed columns of the loaded job to the database while still
			// inside the try block.
			hiberSession.flush();

		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error when updating a review.", e);
		}
	}
	
	/**
	 * Returns true when the item-id named query finds at least one review for the container, and
	 * false when it finds none.
	 */
	public boolean hasCreativeReview(TeamsIdentifier containerId, StorageContext context) throws BaseTeamsException {
		log.trace(">>isContainerInCreativeReview");
		boolean hasReview = false;
        Session hibernateSession = context.getHibernateSession();
        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ITEM_ID_QUERY);
            q.setParameter("containerId", containerId);
            List<CreativeReviewEntity> result = q.list();
            
            if (!result.isEmpty()) {
            	hasReview = true;
            }
        } 
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error when getting table entity by containerId", he);
        }

		return hasReview;
	}


	/**
	 * Returns the review only when the user has a member row for it or is the internal server
	 * user, and null otherwise. It also returns null when no review has this id. The member lookup
	 * is skipped for a missing review, so userEntity stays null in that case.
	 */
	public CreativeReviewEntity retrieveCreativeReviewById(TeamsIdentifier creativeReviewId, UserIdentifier userId, StorageContext context) throws BaseTeamsException {
		log.trace(">>isContainerInCreativeReview");
        Session hibernateSession = context.getHibernateSession();
        CreativeReviewUserEntity userEntity = null;
        
        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId);
            CreativeReviewEntity reviewEntity = (CreativeReviewEntity) q.uniqueResult();
            
            if (reviewEntity != null) {
	            q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_QUERY);
	            q.setParameter("creativeReviewId", creativeReviewId); 
	            q.setParameter("userId", userId); 
	            userEntity = (CreativeReviewUserEntity)q.uniqueResult();
            }
            
            
            // Runs a login task on every call to learn the internal server user's id. This happens
            // even when the review was not found, and before the membership result is checked.
            SecuritySession internalSecuritySession = (SecuritySession) new LoginServerUserTask()
                    .execute(new TaskRequest(), null).getResultObject();
            
            // Members of the review and the internal server user get the creative review entity
            if (userEntity != null) {
            	return reviewEntity;
            } else if (userId.equalsId(internalSecuritySession.getUserId())) {
            	return reviewEntity;
            }
            
            // Any other user is not within the user collection of the review
            return null;
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error when getting creative review job by Id", he);
        }
        
	}
	
	/**
	 * Loads each key of the map through retrieveCreativeReviewById; the map's string values are
	 * not read. The list follows the map's iteration order, which for the LinkedHashMap built by
	 * retrieveReviews is the query's sort order. A review the user may not see is added as a null
	 * entry.
	 */
	public List<CreativeReviewEntity> retrieveReviewsByIds(Map<TeamsIdentifier, String> idMap, UserIdentifier userId, StorageContext context) throws BaseTeamsException {
		
		List<CreativeReviewEntity> reviews = new ArrayList<CreativeReviewEntity>();
		
		try
        {
			for (TeamsIdentifier id : idMap.keySet()) {
				CreativeReviewEntity review = retrieveCreativeReviewById(id, userId, context);
				reviews.add(review);
			}
			
			return reviews;
	   	} 
	    catch (HibernateException he)
	    {
	        throw new BaseTeamsException("message.error.set.database.error", "Database error when getting creative review jobs by Ids", he);
	    }
	}// End RetrieveReviewsbyIds
	
	/**
	 * Builds an HQL query over reviews joined to the given user's member rows and returns review
	 * ids mapped to names in result order. Each filter argument adds a condition. For example,
	 * ADMIN_ONLY with showReviewCompleted false and the NOT_STARTED task filter gives "...
	 * user.userId = :userId and user.isAdmin = true and not review.creativeReview.status = 3 and
	 * user.statusId = 1001 and review.creativeReview.isDeleted = false".
	 */
	@SuppressWarnings("unchecked")
	public Map<TeamsIdentifier,String> retrieveReviews(UserIdentifier userId, CreativeReviewConstants.ADMIN_FILTER adminFilter, TeamsNumberIdentifier role, 
			TeamsNumberIdentifier status, CreativeReviewConstants.TASK_STATUS_FILTER taskStatusFilter, CreativeReviewSortCriteria sortCriteriaForReview, 
			CreativeReviewSortCriteria sortCriteriaForTask, int startIndex, int count, boolean showReviewCompleted, boolean showTaskCompleted,
			StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		
		Map<TeamsIdentifier,String> creativeReviewIds = null;
		 
		try { 
			StringBuilder query = new StringBuilder();
	        query.append("select review.creativeReview.id, review.creativeReview.name ");
	        query.append("from CreativeReviewEntity review, CreativeReviewUserEntity user ");
	        query.append(" where");
	        // A null userId falls back to the user of the given security session, so the query is
	        // always bound to one user.
	        if (userId == null) {
	        	userId = session.getUserId();
	        }
	        query.append(" review.creativeReview.id = user.creativeReviewId and user.userId = :userId");
	        // ADMIN_ONLY restricts the results to reviews the user administers and drops review
	        // status 3 unless showReviewCompleted is set. NON_ADMIN_ONLY restricts them to
	        // non-admin memberships and always drops review status 1; there showReviewCompleted
	        // has no effect.
	        if (adminFilter == CreativeReviewConstants.ADMIN_FILTER.ADMIN_ONLY) {
	        	query.append(" and user.isAdmin = true");
	        	if (!showReviewCompleted)
	        	{
	        		query.append(" and not review.creativeReview.status = ").append(3L);
	        	}
	        } else if (adminFilter == CreativeReviewConstants.ADMIN_FILTER.NON_ADMIN_ONLY) {
	        	query.append(" and user.isAdmin = false");
	        	query.append(" and not review.creativeReview.status = ").append(1);
	        }
	        if (role != null) {
	        	query.append(" and user.roleId = ").append(role.getId());
	        }
	        // NOT_STARTED_IN_PROGRESS matches member status 1001 or 1002, plus 1003 when
	        // showTaskCompleted is set, and also requires review status 2. The brackets keep the
	        // OR terms from escaping the surrounding AND conditions.
	        if (taskStatusFilter == CreativeReviewConstants.TASK_STATUS_FILTER.NOT_STARTED_IN_PROGRESS) {
	        	query.append(" and (user.statusId = ").append(1001L);
	        	query.append(" or user.statusId = ").append(1002L);	
	        	if (showTaskCompleted)
	        	{
	        		query.append(" or user.statusId = ").append(1003L);	
	        	}
	        	query.append(") and review.creativeReview.status = ").append(2L);
	        } else if (taskStatusFilter == CreativeReviewConstants.TASK_STATUS_FILTER.NOT_STARTED) {
	        	query.append(" and user.statusId = ").append(1001L);
	        } else if (taskStatusFilter == CreativeReviewConstants.TASK_STATUS_FILTER.IN_PROGRESS) {
	        	query.append(" and user.statusId = ").append(1002L);
	        } else if (taskStatusFilter == CreativeReviewConstants.TASK_STATUS_FILTER.COMPLETED) {
	        	query.append(" and user.statusId = ").append(1003L);	       
	        } else if (taskStatusFilter == CreativeReviewConstants.TASK_STATUS_FILTER.DECLINED) {
	        	query.append(" and user.statusId = ").append(1004L);	        	
	        } else if (taskStatusFilter == CreativeReviewConstants.TASK_STATUS_FILTER.NONE) {
	        	if (!showTaskCompleted)
	        	{
	        		query.append(" and not user.statusId = ").append(1003L);	     
	        	}
	        	query.append(" and not user.statusId = ").append(1004L);		        	
	        }
	        if (status != null) {
	        	query.append(" and review.creativeReview.status = ").append(status);
	        }
	        // Reviews marked as deleted are always excluded, whatever the other filters say.
	        query.append(" and review.creativeReview.isDeleted = false");
	        
	        // Order By
	        if (sortCriteriaForReview != null) {		
				switch (sortCriteriaForReview.getSortParameter()) {
				case DUE_DATE:
					query.append(" order by review.creativeReview.dueDate");
					break;
				case NAME:
					// On Oracle, text sort keys are wrapped in lower() so that case does not split
					// the order. Other databases sort the raw column.
					if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
						query.append(" order by lower(review.creativeReview.name)");
					} else {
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
					if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
						query.append(" order by lower(review.creativeReview.description)");
					} else {
						query.append(" order by review.creativeReview.description");
					}
					break;
				case FOLDER_NAME:
					if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
						query.append(" order by lower(review.creativeReview.folderName)");
					} else {
						query.append(" order by review.creativeReview.folderName");
					}
					break;
				case STARTED_USER_NAME:
					if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
						query.append(" order by lower(review.creativeReview.startedUser)");
					} else {
						query.append(" order by review.creativeReview.startedUser");
					}
					break;
				}
				// A getSortOrder of true means ascending.
				if (sortCriteriaForReview.getSortOrder()) {
					query.append(" asc ");
				} else {
					query.append(" desc ");
				}
			}
			// sort by additional parameters
			if (sortCriteriaForTask != null) {
				switch (sortCriteriaForTask.getSortParameter()) {
				case DUE_DATE:
					// Starts the order by clause only when no review sort key has already written
					// it. Otherwise it adds a secondary key.
					if (sortCriteriaForReview != null) {
						query.append(" , user.dueDate");
					} else {
						query.append(" order by user.dueDate");
					}
					break;
				case STATUS:
					if (sortCriteriaForReview != null) {
						query.append(" , user.statusId");
					} else {
						query.append(" order by user.statusId");
					}
					break;
				case ROLE:
					if (sortCriteriaForReview != null) {
						query.append(" , user.roleId");
					} else {
						query.append(" order by user.roleId");
					}
					break;

				}
				if (sortCriteriaForTask.getSortOrder()) {
					query.append(" asc ");
				} else {
					query.append(" desc ");
				}
			}
			
            Query q = hibernateSession.createQuery(query.toString());
            q.setParameter("userId", userId);
            // A startIndex of 0 or less leaves the offset unset, and a count of 0 or less leaves
            // the row limit unset, so 0 and 0 return every match.
            if(startIndex >0)
            	q.setFirstResult(startIndex);
            if(count>0)
            	q.setMaxResults(count);
            List<Object[]> result = q.list();
            
            // LinkedHashMap keeps the query's row order. If the same review id comes back twice,
            // put keeps its first position and stores the later name.
            creativeReviewIds = new LinkedHashMap<TeamsIdentifier, String>(result.size());
            for(Object[] r : result) {
            	creativeReviewIds.put((TeamsIdentifier)r[0], (String)r[1]);
            }
            
            log.debug("Retrieved filtered review ids");
		} catch (HibernateException e) {
			log.error(e);			
			throw new BaseTeamsException("message.error.set.database.error", "Database error occured while retrieveing review ids" , e);
		}
		
		log.trace("<<getChildIds()");
        return creativeReviewIds;
	}

	/**
	 * Returns the user's member row for the review, or null when the user is not a member. Two
	 * matching rows raise a HibernateException, which is rethrown wrapped.
	 */
	public CreativeReviewUserEntity getReviewer(TeamsIdentifier creativeReviewId, UserIdentifier userId, StorageContext context) throws BaseTeamsException {
		CreativeReviewUserEntity userEntity = null;
		
        Session hibernateSession = context.getHibernateSession();

        Query q = null;

        try
        {
            q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_QUERY);

    		q.setParameter("creativeReviewId", creativeReviewId); 
    		q.setParameter("userId", userId);

            userEntity = (CreativeReviewUserEntity)q.uniqueResult();
            
            return userEntity;
        }
        catch (HibernateException he)
        {
        	log.error(he);
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured while retrieveing user for a review.", he);
        }
	}
	
    /**
     * Lists every member row of a review, ordered by a property of CreativeReviewUserEntity. A
     * null sortField means fullName, so getReviewerList(id, null, true, ctx) returns the members
     * in ascending fullName order.
     */
    public List<CreativeReviewUserEntity> getReviewerList(TeamsIdentifier creativeReviewId, String sortField, boolean isAscending ,StorageContext context) throws BaseTeamsException
    {
        List<CreativeReviewUserEntity> reviewerList = null;
        
        Session hibernateSession = context.getHibernateSession();

        Criteria criteria = hibernateSession.createCriteria(CreativeReviewUserEntity.class);
        try
        {
            // Filters on the review id alone; member status, role and admin flag are not
            // restricted here.
            criteria.add(Expression.eq("creativeReviewId", creativeReviewId));
            
            if(sortField == null)
            {
                sortField = new String("fullName");
            }
            
            if(isAscending)
            {
                criteria.addOrder(Order.asc(sortField));
            }
            else
            {
                criteria.addOrder(Order.desc(sortField));
            }
            
            reviewerList = criteria.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured when getting creative review reviewers.", he);
        }
        return reviewerList;
    }
    
	/**
	 * Each lookup-list method runs a parameterless named query and returns its rows as they come.
	 * On a database error it rethrows the error wrapped as BaseTeamsException.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewStatus> getStatusList(StorageContext context) throws BaseTeamsException {
        List<ReviewStatus> result = null;
        
        Session hibernateSession = context.getHibernateSession();

        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_STATUS_LIST_QUERY);

            result = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured when getting creative review statuses.", he);
        }
        return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<ReviewPriority> getPriorityList(StorageContext context) throws BaseTeamsException {
        List<ReviewPriority> priorities = null;
        
        Session hibernateSession = context.getHibernateSession();

        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_PRIORITY_LIST_QUERY);

            priorities = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured when getting creative review priorities.", he);
        }
        return priorities;
	} 
    
	@SuppressWarnings("unchecked")
	public List<ReviewType> getReviewTypeList(StorageContext context) throws BaseTeamsException {
        List<ReviewType> result = null;
        
        Session hibernateSession = context.getHibernateSession();

        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_TYPE_LIST_QUERY);

            result = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured when getting creative review types.", he);
        }
        return result;
	}
	
	@SuppressWarnings("unchecked")
	public List<ReviewUserStatus> getReviewerStatusList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewUserStatus> statusList = null;
        
        Session hibernateSession = context.getHibernateSession();

        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_STATUS_LIST_QUERY);
            statusList = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured when getting creative review user task statuses.", he);
        }
        return statusList;
	}
	
	@SuppressWarnings("unchecked")
	public List<ReviewerRole> getReviewerRoleList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewerRole> roleList = null;
        
        Session hibernateSession = context.getHibernateSession();

        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_ROLE_LIST_QUERY);
            roleList = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured when getting creative review roles.", he);
        }
        return roleList;
	}
	
	@SuppressWarnings("unchecked")
	public List<ReviewMode> getReviewModeList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewMode> modeList = null;
        
        Session hibernateSession = context.getHibernateSession();

        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_MODE_LIST_QUERY);
            modeList = q.list();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured when getting creative review modes.", he);
        }
        return modeList;
	}
	
	/**
	 * Lists the asset link rows of a review, sorted either by a field of the linked asset record
	 * or by a review-level field. The from clause depends on the sort field, and every query has
	 * the :reviewId condition.
	 */
	@SuppressWarnings({ "unchecked" })
	public List<CreativeReviewAssetEntity> getReviewAssetList(TeamsIdentifier creativeReviewId, String sortField, boolean isAscending ,StorageContext context) throws BaseTeamsException
	{
		List<CreativeReviewAssetEntity> assetList = null;		
        Session hibernateSession = context.getHibernateSession();
        StringBuilder queryBuffer = new StringBuilder();
        StringBuilder whereClause = new StringBuilder();
        Query q = null;
        
        // These sort fields belong to the asset record, so they need the UoiEntity join. Any other
        // sort field joins the review itself.
        String[] uoisFields = new String[] {"name", "mimeType", "dateImported", "creatorId"};
        
        queryBuffer.append("select crasset from CreativeReviewAssetEntity crasset");

        whereClause.append(" where crasset.creativeReviewId = :reviewId");
        
        if (sortField == null) {
        	sortField = "name";
        }
        
        // Both joins are theta-style conditions in the where clause, so when sorting by an asset
        // field a link row without a matching UoiEntity row is left out of the result.
        if (Arrays.asList(uoisFields).contains(sortField)) {
        	queryBuffer.append(", com.eldanex.server.uoi.entity.UoiEntity u");
        	whereClause.append(" and u.id = crasset.assetId");
        } else {
        	queryBuffer.append(", CreativeReviewEntity cr");
        	whereClause.append(" and cr.id = crasset.creativeReviewId");
        }
        
        queryBuffer.append(whereClause);
        
        // Now put in the order clause
        if (sortField.equals("name")) {
        	queryBuffer.append(" order by u.name");
        } else if (sortField.equals("mimeType")) {
        	queryBuffer.append(" order by u.asset.mimeType");
        } else if (sortField.equals("dateImported")) {
        	queryBuffer.append(" order by u.asset.dateImported");
        } else if (sortField.equals("creatorId")) {
        	queryBuffer.append(" order by u.asset.creatorId.teamsId ");
        } else if (sortField.equals("dueDate")) {
        	queryBuffer.append(" order by cr.creativeReview.dueDate");
        } else if (sortField.equals("statusId")) {
        	queryBuffer.append(" order by crasset.approvalState");
        }

        if(isAscending)
        {
        	queryBuffer.append(" asc ");
        }
        else
        {
        	queryBuffer.append(" desc ");
        }

        try
        {
            q = hibernateSession.createQuery(queryBuffer.toString());
            q.setParameter("reviewId", creativeReviewId);        

            assetList = (List<CreativeReviewAssetEntity>)q.list();
            
            log.debug("Retrieved Review Assets");
        }
        catch (HibernateException e)
        {
        	log.error(e);			
			throw new BaseTeamsException("message.error.set.database.error", "Database error occured while retrieveing review ids.", e);
        }
		return assetList;
	}
	
	/**
	 * Deletes the given member row and flushes, so a failure is raised as a wrapped database error
	 * here.
	 */
	public void removeUserFromReview(CreativeReviewUserEntity userEntity, StorageContext context) throws BaseTeamsException
	{
	    Session hibernateSession = context.getHibernateSession();

        try
        {
            hibernateSession.delete(userEntity);
            hibernateSession.flush();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured while removing user from review.", he);
        }
	}
	
	/**
	 * Writes changes to a member row the caller already holds, with update, and flushes so that
	 * errors surface inside this method.
	 */
	public void updateReviewer(CreativeReviewUserEntity userEntity, StorageContext context) throws BaseTeamsException
	{
	    Session hibernateSession = context.getHibernateSession();

        try
        {
            hibernateSession.update(userEntity);
            hibernateSession.flush();
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occured while updating the user for review.", he);
        }
	}

	/**
	 * Reads the user's member row for the review and returns its integer role id widened to a long
	 * identifier, e.g. role 40 becomes TeamsNumberIdentifier(40L).
	 */
	public TeamsNumberIdentifier getUserRoleIdForReview(TeamsIdentifier creativeReviewId, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
        CreativeReviewUserEntity userEntity = null;            
        Session hibernateSession = context.getHibernateSession();

        
        try
        {
            Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId); 
            q.setParameter("userId", userId); 
            userEntity = (CreativeReviewUserEntity)q.uniqueResult();
        
        	return new TeamsNumberIdentifier(userEntity.getRoleId().longValue());
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occurred getting creative review role of the user.", he);
        }
	}
	
	/**
	 * Returns false for a missing review and for a review with no due date. Otherwise it returns
	 * true only when the current time is strictly after the due date.
	 */
	public boolean isReviewOverdue(TeamsIdentifier creativeReviewId, StorageContext context) throws BaseTeamsException
	{
		CreativeReviewEntity reviewEntity = null;            
        Session hibernateSession = context.getHibernateSession();

        
        try
        {
        	Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_BY_ID_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId); 
            reviewEntity = (CreativeReviewEntity)q.uniqueResult();

            if (reviewEntity == null) {
            	// The review is not available in the database.
            	return false;
            }
        	Date now = new Date();
        	if (reviewEntity.getCreativeReview().getDueDate() == null) {
        		return false;
        	}
        	// Date.after is strict, so a check made at exactly the due instant counts as not
        	// overdue.
        	if (now.after(reviewEntity.getCreativeReview().getDueDate()))
        	{
        		return true;
        	}
        	
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occurred when checking creative review overdue state.", he);
        }
        
        return false;
	}
	
	/**
	 * Same rule as isReviewOverdue, applied to the member's own due date. For the creator that
	 * date is one day after creation, so a check made 25 hours later returns true.
	 */
	public boolean isReviewUserOverdue(TeamsIdentifier creativeReviewId, UserIdentifier userId, StorageContext context) throws BaseTeamsException 
	{
		CreativeReviewUserEntity userEntity = null;            
		Session hibernateSession = context.getHibernateSession();
	        
	    try 
	    {
        	Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_USER_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId); 
            q.setParameter("userId", userId); 
            userEntity = (CreativeReviewUserEntity)q.uniqueResult();

            if (userEntity == null) {
            	// The user is not available for this review in the database.
            	return false;
            }
        	Date now = new Date();
        	if (userEntity.getDueDate() == null) {
        		return false;
        	}
        	if (now.after(userEntity.getDueDate()))
        	{
        		return true;
        	}
        }
        catch (HibernateException he)
        {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occurred when checking user review task overdue state.", he);
        }
        
        return false;
	}
	
	/**
	 * Saves a new approval record and flushes it at once. Every call inserts a new row; nothing
	 * here checks for an existing record.
	 */
	public void storeUserApprovalState(CreativeReviewUserAssetApprovalEntity assetEntity, StorageContext context) throws BaseTeamsException {
		Session hibernateSession = context.getHibernateSession();
		
		try {
			hibernateSession.save(assetEntity);
			hibernateSession.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error occurred when storing approval states.", e);
		}
	}
	
	/**
	 * Finds the single approval record for a review, asset and approval version, or null when
	 * there is none. Two matches raise a HibernateException, which is rethrown wrapped.
	 */
	public CreativeReviewUserAssetApprovalEntity getUserAssetApprovalState(TeamsIdentifier creativeReviewId, AssetIdentifier assetId, int approvalVersion, StorageContext context) throws BaseTeamsException {
		Session hibernateSession = context.getHibernateSession();
		CreativeReviewUserAssetApprovalEntity asset = null;
		 
		try {
			Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_ASSET_APPROVAL_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId); 
            q.setParameter("assetId", assetId); 
            q.setParameter("approvalVersion", approvalVersion);       
            asset = (CreativeReviewUserAssetApprovalEntity)q.uniqueResult();
            
            return asset;
        } catch (HibernateException he) {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occurred when getting creative review user asset approval state.", he);
        }
	}
	
	/**
	 * Saves a voting record for one user's approval and flushes it straight away, so errors are
	 * wrapped here.
	 */
	public void storeUserVotingApprovalState(CreativeReviewUserAssetVotingApprovalEntity assetEntity, StorageContext context) throws BaseTeamsException {
		Session hibernateSession = context.getHibernateSession();
		
		try {
			hibernateSession.save(assetEntity);
			hibernateSession.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.set.database.error", "Database error occurred when storing user voting approval state.", e);
		}
	}
	
	/**
	 * Like getUserAssetApprovalState but also keyed by the approving user, so each user can hold
	 * one voting record per asset and approval version; it returns null when that user has not
	 * voted.
	 */
	public CreativeReviewUserAssetVotingApprovalEntity getUserAssetVotingApprovalState(TeamsIdentifier creativeReviewId, AssetIdentifier assetId, int approvalVersion, UserIdentifier approvalUserId, StorageContext context) throws BaseTeamsException {
		Session hibernateSession = context.getHibernateSession();
		CreativeReviewUserAssetVotingApprovalEntity asset = null;
		 
		try {
			Query q = hibernateSession.getNamedQuery(RETRIEVE_CREATIVE_REVIEW_ASSET_VOTING_APPROVAL_QUERY);
            q.setParameter("creativeReviewId", creativeReviewId); 
            q.setParameter("assetId", assetId); 
            q.setParameter("approvalVersion", approvalVersion);   
            q.setParameter("approvalUserId", approvalUserId); 
            asset = (CreativeReviewUserAssetVotingApprovalEntity)q.uniqueResult();
            
            return asset;
        } catch (HibernateException he) {
            throw new BaseTeamsException("message.error.set.database.error", "Database error occurred when getting creative review user asset voting approval state.", he);
        }
	}
}
