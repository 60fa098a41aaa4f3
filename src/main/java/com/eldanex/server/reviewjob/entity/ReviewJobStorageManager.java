package com.eldanex.server.reviewjob.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.CollectionSummary;
import com.eldanex.common.ServerConfigurationConstants.DueDateRange;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.DateUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobAssetApprovalState;
import com.eldanex.reviewjob.ReviewJobAssetReviewComment;
import com.eldanex.reviewjob.ReviewJobAssetsSyncStatus;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobHightailSpace;
import com.eldanex.reviewjob.ReviewJobConstants.MANAGER_FILTER;
import com.eldanex.reviewjob.ReviewJobMode;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobPriority;
import com.eldanex.reviewjob.ReviewJobRequestCriteria;
import com.eldanex.reviewjob.ReviewJobRole;
import com.eldanex.reviewjob.ReviewJobSortCriteria;
import com.eldanex.reviewjob.ReviewJobSortCriteria.ReviewJobSortField;
import com.eldanex.reviewjob.ReviewJobStatus;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskAssignDetail;
import com.eldanex.reviewjob.ReviewJobTaskList;
import com.eldanex.reviewjob.ReviewJobTaskRequestCriteria;
import com.eldanex.reviewjob.ReviewJobTaskSortCriteria;
import com.eldanex.reviewjob.ReviewJobTaskSortCriteria.ReviewJobTaskSortField;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.reviewjob.ReviewJobTaskUserStatus;
import com.eldanex.reviewjob.ReviewJobType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Conjunction;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/*******************************************************************************
 * Class for performing persistence functionality to and from review job
 * entities.
 * 
 */
public class ReviewJobStorageManager {
	private static final Log log = LogFactory.getLog(ReviewJobStorageManager.class);

	/***************************************************************************
	 * ReviewJobStorageManager instance
	 */
	private static final ReviewJobStorageManager _instance = new ReviewJobStorageManager();

	/***************************************************************************
	 * Named query id for retrieving a review job by review id
	 */
	private static final String RETRIEVE_REVIEW_JOB_BY_ID_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_BY_ID";

	/***************************************************************************
	 * Named query id for retrieving a review job task by task id
	 */
	private static final String RETRIEVE_REVIEW_JOB_TASK_BY_ID_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_TASK_BY_ID";

	/***************************************************************************
	 * Named query id for retrieving a review job user by id
	 */
	private static final String RETRIEVE_REVIEW_JOB_PARTICIPANT_BY_ID_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_PARTICIPANT_BY_ID";

	/***************************************************************************
	 * Named query id for retrieving a task status by id
	 */
	private static final String RETRIEVE_REVIEW_JOB_TASK_STATUS_BY_ID_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_TASK_STATUS_BY_ID";

	/***************************************************************************
	 * Named query id for retrieving review job asset approval states
	 */
	private static final String RETRIEVE_REVIEW_JOB_ASSET_APPROVAL_STATE_LIST_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_ASSET_APPROVAL_STATE_LIST";

	/***************************************************************************
	 * Named query id for retrieving review job priorities
	 */
	private static final String RETRIEVE_REVIEW_JOB_PRIORITY_LIST_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_PRIORITY_LIST";

	/***************************************************************************
	 * Named query id for retrieving review job review statuses
	 */
	private static final String RETRIEVE_REVIEW_JOB_REVIEW_STATUS_LIST_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_REVIEW_STATUS_LIST";

	/***************************************************************************
	 * Named query id for retrieving review job types
	 */
	private static final String RETRIEVE_REVIEW_JOB_REVIEW_TYPE_LIST_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_REVIEW_TYPE_LIST";

	/***************************************************************************
	 * Named query id for retrieving review job task statuses
	 */
	private static final String RETRIEVE_REVIEW_JOB_TASK_STATUS_LIST_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_TASK_STATUS_LIST";

	/***************************************************************************
	 * Named query id for retrieving review job task types
	 */
	private static final String RETRIEVE_REVIEW_JOB_TASK_TYPE_LIST_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_TASK_TYPE_LIST";

	/***************************************************************************
	 * Named query id for retrieving review job user roles
	 */
	private static final String RETRIEVE_REVIEW_JOB_USER_ROLE_LIST_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_REVIEW_JOB_USER_ROLE_LIST";

	/***************************************************************************
	 * Named query id for retrieving the asset entities of a review job
	 */
	private static final String RETRIEVE_REVIEW_JOB_ASSETS_BY_JOB_ID_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETREIVE_REVIEW_JOB_ASSETS_BY_JOB_ID"; 

	/***************************************************************************
	 * Named query id for retrieving the count of job managers other than a specified user
	 */
	private static final String REVIEW_JOB_OTHER_JOB_MANAGER_COUNT_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.REVIEW_JOB_OTHER_JOB_MANAGER_COUNT";

	/***************************************************************************
	 * Named query id for retrieving the count of job managers on a job
	 */
	private static final String REVIEW_JOB_JOB_MANAGER_COUNT_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.REVIEW_JOB_JOB_MANAGER_COUNT";

	/***************************************************************************
	 * Named query id for determining if a user is a job manager
	 */
	private static final String REVIEW_JOB_IS_JOB_MANAGER_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.REVIEW_JOB_IS_JOB_MANAGER";

	/***************************************************************************
	 * Named query id for retrieving the asset entities of an originalID
	 */
	private static final String RETRIEVE_REVIEW_JOB_ASSETS_BY_ORIGINAL_ID_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETREIVE_REVIEW_JOB_ASSETS_BY_ORIGINAL_ID";

	/***************************************************************************
	 * Named query id for retrieving the lifecycle approved assets of a review
	 * job
	 */
	private static final String RETRIEVE_ALL_REVIEW_JOB_LC_APPROVED_ASSETS_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.RETRIEVE_ALL_REVIEW_JOB_LC_APPROVED_ASSETS";

	/***************************************************************************
	 * Named query id for retrieving the count of asset approvals of a review job
	 */
	private static final String REVIEW_JOB_ASSET_APPROVALS_COUNT_QUERY = "com.eldanex.server.reviewjob.entity.ReviewJobStorageManager.REVIEW_JOB_ASSET_APPROVALS_COUNT";



	/***************************************************************************
	 * Named query parameter id
	 */
	private static final String ID_PARAM = "id";

	/***************************************************************************
	 * Named query parameter userId
	 */
	private static final String USER_ID_PARAM = "userId";

	/***************************************************************************
	 * Named query parameter roleId
	 */
	private static final String ROLE_ID_PARAM = "roleId";

	/***************************************************************************
	 * Named query parameter originalId
	 */
	private static final String ORIGINAL_ID_PARAM = "originalId";

	/***************************************************************************
	 * Named query parameter taskTypeId
	 */
	private static final String TASK_TYPE_ID_PARAM = "taskTypeId";

	/***************************************************************************
	 * Named query parameter taskId
	 */
	private static final String TASK_ID_PARAM = "taskId";

	/***************************************************************************
	 * Instance method to get reference to ReviewJobStorageManager instance.
	 * 
	 * @return ReviewJobStorageManager instance.
	 */
	public static final ReviewJobStorageManager getInstance()
	{
		return _instance;
	}

	/***************************************************************************
	 * Private Constructor
	 */
	private ReviewJobStorageManager()
	{
		// default constructor
	}

	/***************************************************************************
	 * Creates a new review job.
	 * 
	 * @param reviewJob
	 *            the review job to be created.
	 * @param userId
	 *            the user id of the creator.
	 * @param context
	 *            the storage context.
	 * @return the created Review Job Id.
	 * @throws BaseTeamsException
	 *             exception when creating review job.
	 */
	public TeamsIdentifier createReviewJob(ReviewJob reviewJob, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		// initialize the review job object for creation
		initReviewJobObjectForCreate(reviewJob, userId);

		// set the reviewJobEntity to the reviewJob
		ReviewJobEntity reviewJobEntity = new ReviewJobEntity();
		reviewJobEntity.setReviewJob(reviewJob);

		Session hiberSession = context.getHibernateSession();
		try
		{
			// The flush right after save makes database errors appear here as HibernateException,
			// inside this catch. It also fills the id that getId returns below.
			hiberSession.save(reviewJobEntity);
			hiberSession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when creating a new review job.", e);
		}

		return reviewJob.getId();
	}

	/***************************************************************************
	 * Method to initialize a review job object prior to creating a new job.
	 * 
	 * @param reviewJob
	 *            the review job to prep for creation.
	 * @param userId
	 *            the user id.
	 */
	private void initReviewJobObjectForCreate(ReviewJob reviewJob, UserIdentifier userId)
	{
		// clear the member values from review job that should only be set when
		// creating a new job
		reviewJob.setId(null);
		reviewJob.setInitiatorUserId(userId);
		reviewJob.setCreateDate(new Date());

		reviewJob.setCompletedDate(null);
		reviewJob.setClosingComments(null);
		reviewJob.setCloseUserId(null);

		// lets clear any delete flags if set incorrectly
		reviewJob.setIsDeleted(false);
		reviewJob.setDeleteUserId(null);
		reviewJob.setDeleteDate(null);

		// validate what status we get, and if it is wrong (and its not draft)
		// then set it to draft
		if (reviewJob.getStatus() == null || !(ReviewJobConstants.STATUS_DRAFT.equals(reviewJob.getStatus().getId()) || ReviewJobConstants.STATUS_IN_PROGRESS.equals(reviewJob.getStatus().getId())))
		{
			ReviewJobStatus status = new ReviewJobStatus();
			status.setId(ReviewJobConstants.STATUS_DRAFT);
			reviewJob.setStatus(status);
		}

		// In-progress jobs get a start date and start user if the caller gave none. Draft jobs
		// keep whatever values were passed in.
		if (reviewJob.getStatus() != null && ReviewJobConstants.STATUS_IN_PROGRESS.equals(reviewJob.getStatus().getId()))
		{
			if (reviewJob.getStartDate() == null) // non-draft jobs do not have
												  // to have a time or user set
												  // yet we do
			{
				reviewJob.setStartDate(new Date());
			}
			if (reviewJob.getStartUserId() == null) {
				reviewJob.setStartUserId(userId);
			}
		}

		if (reviewJob.getMode() == null)
		{
			ReviewJobMode mode = new ReviewJobMode();
			mode.setId(ReviewJobConstants.STRICT_REVIEW_MODE);
			reviewJob.setMode(mode);
		}
        // Enhanced reviews are silently turned off when the system setting is not "Y". The default
        // is "N", so a missing setting disables them.
        if (reviewJob.getEnhancedReviews() && !"Y".equalsIgnoreCase(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW", "VIKI", "CREATIVEREVIEW_ENABLED", "N")))
        {
            log.warn("Cannot enable enhanced reviews for new Review Job as Viki integration is not enabled");
            reviewJob.setEnhancedReviews(false);
        }
	}

	/***************************************************************************
	 * Updates an existing review job.
	 * 
	 * @param reviewJob
	 *            the review job to be updated.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when updating review job.
	 */
	public void updateReviewJob(ReviewJob reviewJob, StorageContext context) throws BaseTeamsException
	{
		// get the session
		Session hiberSession = context.getHibernateSession();
		ReviewJobEntity reviewJobEntity = null;
		try
		{
			// use the load method over getting to avoid the userType error that
			// prohibits optimistic locking
			reviewJobEntity = hiberSession.load(ReviewJobEntity.class, reviewJob.getId().asString());

			// set the populate the object into the entity
			reviewJobEntity.setReviewJob(reviewJob);
			hiberSession.update(reviewJobEntity);
			hiberSession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when updating a review job.", e);
		}

	}

	/***************************************************************************
	 * Updates an existing review job task.
	 * 
	 * @param task
	 *            the task to update.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when updating review job task.
	 */
	public void updateReviewJobTask(ReviewJobTask task, StorageContext context) throws BaseTeamsException
	{
		// get the session
		Session hiberSession = context.getHibernateSession();
		ReviewJobTaskEntity taskEntity = null;
		try
		{
			// use the load method over getting to avoid the userType error that
			// prohibits optimistic locking
			taskEntity = hiberSession.load(ReviewJobTaskEntity.class, task.getId().asString());

			// set the populate the object into the entity
			taskEntity.populateEntityFromObject(task.getId(), task);
			hiberSession.update(taskEntity);
			hiberSession.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when updating a review job task.", e);
		}

	}

	/***************************************************************************
	 * Retrieves a review job by its id.
	 * 
	 * @param reviewJobId
	 *            the reviewJobId to filter on.
	 * @param context
	 *            the storage context.
	 * @return the review job object.
	 * @throws BaseTeamsException
	 *             exception when retrieving review job.
	 */
	public ReviewJob retrieveReviewJobById(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		ReviewJob result = null;
		ReviewJobEntity reviewJobEntity = null;

		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// call the named query
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_BY_ID_QUERY);
			q.setParameter(ID_PARAM, reviewJobId.asString());

			// populate it into the object
			reviewJobEntity = (ReviewJobEntity) q.uniqueResult();
			if (reviewJobEntity != null)
			{
				result = reviewJobEntity.getReviewJob();
				// A Hightail review job carries its Hightail space, where its assets are uploaded.
				if (result.getHightailReviews()) result.setHightailSpace(getReviewJobHightailSpace(reviewJobId, context));
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when getting review job by Id", he);
		}

		return result;
	}
	
	/***************************************************************************
	 * Retrieves a review job entity by its id.
	 * 
	 * @param reviewJobId
	 *            the reviewJobId to filter on.
	 * @param context
	 *            the storage context.
	 * @return the review job entity.
	 * @throws BaseTeamsException
	 *             exception when retrieving review job.
	 */
	public ReviewJobEntity retrieveReviewJobEntityById(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		ReviewJobEntity result = null;

		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// call the named query
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_BY_ID_QUERY);
			q.setParameter(ID_PARAM, reviewJobId.asString());

			// populate it into the object
			result = (ReviewJobEntity) q.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when getting review job by Id", he);
		}

		return result;
	}
	
	
	
	
	/***************************************************************************
	 * Given criteria, this method will return a list of each review job ids.
	 * 
	 * @param criteria
	 *            the filter criteria for the query.
	 * @param ignorePaging
	 *            if set to true, paging parameters are ignored.
	 * @param context
	 *            the storage context.
	 * @return List of Review Job ids.
	 * @throws BaseTeamsException
	 *             exception when retrieving the review job ids for the given criteria.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public List<TeamsIdentifier> retrieveReviewJobIdsByCriteria(ReviewJobRequestCriteria criteria, boolean ignorePaging, StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		List<TeamsIdentifier> reviewJobIdList = null;
		boolean isNameSort = false;

		// Build Original Query

		UserIdentifier userId = criteria.getParticipantUserId();
		MANAGER_FILTER managerFilter = criteria.getManagerFilter();
		ReviewJobSortCriteria sortCriteria = criteria.getReviewJobSortCriteria();
		boolean showCompleted = criteria.isRetrieveCompletedReviewJobs();
		int count = criteria.getCount();
		int startIndex = criteria.getStartIndex();

		try
		{
			// Setup bind params
			Map<String, Object> bindParams = new HashMap<String, Object>();

			StringBuilder queryBuf = new StringBuilder();

			queryBuf.append("select jobs.ID from OTMM_RVJOB_JOBS jobs ");
			// Unless the filter is TEMP_MANAGER_ONLY or MANAGER_AND_TEMP_MANAGER, the job-user
			// join is added here. The participant WHERE below depends on the same condition, so
			// the alias jobusers exists only when that WHERE also exists. The two checks must stay
			// identical.
			if (! (MANAGER_FILTER.TEMP_MANAGER_ONLY.equals(managerFilter) || MANAGER_FILTER.MANAGER_AND_TEMP_MANAGER.equals(managerFilter)))
			{
				queryBuf.append("join OTMM_RVJOB_USERS jobusers on jobs.id = jobusers.REVIEW_JOB_ID ");
			}

			// the folder is needed for keyword search and folder name sort
			if (StringUtils.isNotBlank(criteria.getKeyword()) || (sortCriteria != null && ReviewJobSortField.FOLDER_NAME.equals(sortCriteria.getSortField())))
			{
				queryBuf.append("left join UOIS uoi on jobs.FOLDER_ID = uoi.UOI_ID ");
			}

			// The USERS join is needed only for the initiator name sort, which orders by usr.NAME.
			if (sortCriteria != null && ReviewJobSortField.INITIATOR_USER_NAME.equals(sortCriteria.getSortField()))
			{
				queryBuf.append("left join USERS usr on jobs.INITIATOR_ID = usr.USER_ID ");
			}

			// With no participant given, the filter uses the caller's own user id. The
			// managerFilter branches below then always have a user id to bind.
			if(userId == null)
			{
				userId = session.getUserId();
			}

			// Exactly one WHERE keyword must start the condition list. In the participant case it
			// is appended here. In the two temp-manager cases the branches below append it
			// instead. Every later clause starts with "and", so it relies on this.
			if (! (MANAGER_FILTER.TEMP_MANAGER_ONLY.equals(managerFilter) || MANAGER_FILTER.MANAGER_AND_TEMP_MANAGER.equals(managerFilter)))
			{
				// QUERY TO FIND JOBS THAT A USER HAS PARTICIPATED
				queryBuf.append("where jobusers.USER_ID = :userId ");
				bindParams.put(USER_ID_PARAM, userId.asString());
			}

			// QUERY FOR JOBS WHERE USER IS A JOB MANAGER
			if (MANAGER_FILTER.MANAGER_ONLY.equals(managerFilter))
			{
				// No leading space is written here, but the WHERE appended above ends with a
				// space, so the SQL still parses.
				queryBuf.append("and exists (select 1 from OTMM_RVJOB_USER_ROLES roles where roles.ROLE_ID = :roleId and roles.REVIEW_JOB_ID=jobs.ID and roles.USER_ID=jobusers.USER_ID)");
				bindParams.put(ROLE_ID_PARAM, ReviewJobConstants.JOB_MANAGER_ROLE_ID);
			}

			// QUERY FOR JOBS WHERE USER IS NOT A JOB MANAGER
			else if (MANAGER_FILTER.NON_MANAGER_ONLY.equals(managerFilter))
			{
				queryBuf.append("and not exists (select 1 from OTMM_RVJOB_USER_ROLES roles where roles.ROLE_ID = :roleId and roles.REVIEW_JOB_ID=jobs.ID and roles.USER_ID=jobusers.USER_ID)");
				bindParams.put(ROLE_ID_PARAM, ReviewJobConstants.JOB_MANAGER_ROLE_ID);
			}
			// QUERY FOR JOBS WHERE THERE IS NO JOB MANAGER
			else if (MANAGER_FILTER.TEMP_MANAGER_ONLY.equals(managerFilter))
			{
				queryBuf.append("where not exists (select 1 from OTMM_RVJOB_USER_ROLES roles join USERS u on roles.USER_ID = u.USER_ID ");
				queryBuf.append("where roles.REVIEW_JOB_ID = jobs.ID AND roles.ROLE_ID = :roleId and u.IS_DISABLED = 'N' and (u.DESCR is null or u.DESCR != 'Deleted in OTDS'))");
				bindParams.put(ROLE_ID_PARAM, ReviewJobConstants.JOB_MANAGER_ROLE_ID);
			}
			// QUERY FOR JOBS WHERE THERE IS NO JOB MANAGER OR USER IS A JOB MANAGER
			else if (MANAGER_FILTER.MANAGER_AND_TEMP_MANAGER.equals(managerFilter))
			{
				queryBuf.append("where (not exists (select 1 from OTMM_RVJOB_USER_ROLES roles join USERS u on roles.USER_ID = u.USER_ID ");
				queryBuf.append("where roles.REVIEW_JOB_ID = jobs.ID AND roles.ROLE_ID = :roleId and u.IS_DISABLED = 'N' and (u.DESCR is null or u.DESCR != 'Deleted in OTDS')) ");
				queryBuf.append("or exists (select 1 from OTMM_RVJOB_USER_ROLES roles2 where roles2.ROLE_ID = :roleId and roles2.REVIEW_JOB_ID = jobs.ID and roles2.USER_ID = :userId))");
				bindParams.put(ROLE_ID_PARAM, ReviewJobConstants.JOB_MANAGER_ROLE_ID);
				bindParams.put(USER_ID_PARAM, userId.asString());
			}

			// STATUS
			if (criteria.getStatusList() != null && !criteria.getStatusList().isEmpty())
			{
				if (criteria.getStatusList().size() == 1)
				{
					queryBuf.append(" and jobs.STATUS_ID = :reviewJobStatus");
					bindParams.put("reviewJobStatus", criteria.getStatusList().get(0).getId());
				}
				else
				{
					queryBuf.append(" and jobs.STATUS_ID in ");
					queryBuf.append(buildInListString(":reviewJobStatus", criteria.getStatusList().size()));
					for (int i = 0; i < criteria.getStatusList().size(); i++)
					{
						bindParams.put("reviewJobStatus" + i, criteria.getStatusList().get(i).getId());
					}
				}
			}

			// TYPE
			if (criteria.getTypeList() != null && !criteria.getTypeList().isEmpty())
			{
				if (criteria.getTypeList().size() == 1)
				{
					queryBuf.append(" and jobs.TYPE_ID = :reviewJobType");
					bindParams.put("reviewJobType", criteria.getTypeList().get(0).getId());
				}
				else
				{
					queryBuf.append(" and jobs.TYPE_ID in ");
					queryBuf.append(buildInListString(":reviewJobType", criteria.getTypeList().size()));
					for (int i = 0; i < criteria.getTypeList().size(); i++)
					{
						bindParams.put("reviewJobType" + i, criteria.getTypeList().get(i).getId());
					}
				}
			}

			// PRIORITY
			if (criteria.getPriorityList() != null && !criteria.getPriorityList().isEmpty())
			{
				if (criteria.getPriorityList().size() == 1)
				{
					queryBuf.append(" and jobs.PRIORITY_ID = :reviewJobPriority");
					bindParams.put("reviewJobPriority", criteria.getPriorityList().get(0).getId());
				}
				else
				{
					queryBuf.append(" and jobs.PRIORITY_ID in ");
					queryBuf.append(buildInListString(":reviewJobPriority", criteria.getPriorityList().size()));
					for (int i = 0; i < criteria.getPriorityList().size(); i++)
					{
						bindParams.put("reviewJobPriority" + i, criteria.getPriorityList().get(i).getId());
					}
				}
			}

			// INITIATOR USER ID
			if (criteria.getInitiatorUserId() != null)
			{
				queryBuf.append(" and jobs.INITIATOR_ID = :initiatorUserId");
				bindParams.put("initiatorUserId", criteria.getInitiatorUserId().asString());
			}

			// DUE DATE FROM RANGE
			if (criteria.getReviewJobDueDateStart() != null)
			{
				queryBuf.append(" and jobs.DUE_DATE >= :startDueDate");
				bindParams.put("startDueDate", criteria.getReviewJobDueDateStart());
			}

			// DUE DATE TO RANGE
			if (criteria.getReviewJobDueDateEnd() != null)
			{
				queryBuf.append(" and jobs.DUE_DATE < :endDueDate");
				bindParams.put("endDueDate", criteria.getReviewJobDueDateEnd());
			}

			// DUE DATE ENUM RANGES
			List<DueDateRange> dueDateRanges = criteria.getReviewJobDueDates();
			if (dueDateRanges != null && !dueDateRanges.isEmpty())
			{
				if (!dueDateRanges.contains(DueDateRange.ALL))
				{
					// The index starts at 1 and numbers each range's parameters, for example
					// startDueDate1 and endDueDate2. This keeps them apart from the unnumbered
					// startDueDate and endDueDate bound above.
					int index = 1;

					queryBuf.append(" and (");

					for (DueDateRange range : dueDateRanges)
					{
						Date[] staticDates = DateUtils.getStaticDateRangesFromDynamicRange(range);
						if (index > 1)
						{
							queryBuf.append(" or ");
						}

						// If a range yields neither a start nor an end date, this writes empty
						// parentheses "( )", which is not valid SQL.
						queryBuf.append("(");

						if (staticDates[0] != null)
						{
							queryBuf.append(" jobs.DUE_DATE >= :startDueDate" + index);
							bindParams.put("startDueDate" + index, staticDates[0]);
						}

						if (staticDates[1] != null)
						{
							if (staticDates[0] != null)
							{
								queryBuf.append(" and");
							}
							queryBuf.append(" jobs.DUE_DATE < :endDueDate" + index);
							bindParams.put("endDueDate" + index, staticDates[1]);
						}

						queryBuf.append(" ) ");
						index++;
					}
					queryBuf.append(")");

					// OVERDUE additionally keeps only jobs that are still open, or that were
					// completed after their due date. This clause applies to the whole result set,
					// not only to the OVERDUE branch of the OR.
					if (criteria.getReviewJobDueDates().contains(DueDateRange.OVERDUE))
					{
						queryBuf.append(" and (jobs.COMPLETE_DATE is null or (jobs.COMPLETE_DATE is not null and jobs.DUE_DATE < jobs.COMPLETE_DATE))");
					}
				}
			}
			// KEYWORD FILTER
			if (StringUtils.isNotBlank(criteria.getKeyword()))
			{
				// Both sides are upper-cased and the keyword is wrapped in % wildcards, so the
				// match is a case-insensitive substring match. Any % or _ typed by the user acts
				// as a wildcard.
				String upperCaseKeyword = criteria.getKeyword().toUpperCase();

				queryBuf.append(" and (");
				queryBuf.append("upper(jobs.NAME) like :keyword");

				queryBuf.append(" or ");
				queryBuf.append("upper(jobs.DESCRIPTION) like :keyword");

				queryBuf.append(" or ");
				queryBuf.append("upper(uoi.NAME) like :keyword");

				queryBuf.append(")");
				bindParams.put("keyword", "%" + upperCaseKeyword + "%");
			}

			// exclude completed jobs unless requested
			if (!showCompleted)
			{
				// The complete status id is concatenated into the SQL rather than bound as a
				// parameter.
				queryBuf.append(" and not jobs.STATUS_ID = " + ReviewJobConstants.STATUS_COMPLETE);
			}

			// don't display deleted jobs
			queryBuf.append(" and jobs.IS_DELETED = 'N'");

			// Sort order if needed
			if (sortCriteria != null)
			{
				// The sort field is switched on without a null check. A sort criteria whose field
				// is null throws a NullPointerException here.
				switch (sortCriteria.getSortField())
				{
					case CREATE_DATE :
					{
						queryBuf.append(" order by jobs.CREATE_DATE");
						break;
					}
					case DUE_DATE :
					{
						queryBuf.append(" order by jobs.DUE_DATE");
						break;
					}
					// On Oracle and HANA, text is sorted through lower() so the order ignores
					// case. The other databases sort on the raw column.
					case NAME :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(jobs.NAME)");
						}
						else
						{
							queryBuf.append(" order by jobs.NAME");
						}
						// Name sorts skip the secondary name ordering appended below, which would
						// only repeat the same key.
						isNameSort = true;
						break;
					}
					case PRIORITY :
					{
						queryBuf.append(" order by jobs.PRIORITY_ID");
						break;
					}
					case STATUS :
					{
						queryBuf.append(" order by jobs.STATUS_ID");
						break;
					}
					case TYPE :
					{
						queryBuf.append(" order by jobs.TYPE_ID");
						break;
					}
					case DESCRIPTION :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(jobs.DESCRIPTION)");
						}
						else
						{
							queryBuf.append(" order by jobs.DESCRIPTION");
						}
						break;
					}
					case FOLDER_NAME :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(uoi.NAME)");
						}
						else
						{
							queryBuf.append(" order by uoi.NAME");
						}
						break;
					}
					case INITIATOR_USER_NAME :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(usr.NAME)");
						}
						else
						{
							queryBuf.append(" order by usr.NAME");
						}
						break;
					}
				}

				if (sortCriteria.getSortOrder()) {
					queryBuf.append(" asc ");
				} else {
					queryBuf.append(" desc ");
				}

				// Every non-name sort adds the job name as a tiebreaker, so rows with equal keys
				// keep a stable order across pages. The tiebreaker has no direction, so it is
				// always ascending.
				if (!isNameSort)
				{
					if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
					{
						queryBuf.append(", lower(jobs.NAME)");
					}
					else
					{
						queryBuf.append(", jobs.NAME");
					}
				}
			}

			if (log.isDebugEnabled())
			{
				log.debug("SQL query is: " + queryBuf.toString());
			}

			// build and execute query
			SQLQuery query = hibernateSession.createSQLQuery(queryBuf.toString());

			// setup paging
			if (!ignorePaging)
			{
				// A start index or count of 0 or less means no offset or no limit. Paging is
				// applied only when ignorePaging is false.
				if (startIndex > 0)
				{
					query.setFirstResult(startIndex);
				}

				if (count > 0)
				{
					query.setMaxResults(count);
				}
			}

			// Each bind value is set with a typed setter chosen by its Java type. A BigInteger is
			// set first and then falls through to the final setParameter, because its if is not
			// part of the else chain. Dates are bound with setDate, which may drop the time of
			// day.
			for (Map.Entry<String, Object> bindParam : bindParams.entrySet())
			{
				if (bindParam.getValue() instanceof BigInteger)
				{
					query.setBigInteger(bindParam.getKey(), (BigInteger) bindParam.getValue());
				}

				if (bindParam.getValue() instanceof Long)
				{
					query.setLong(bindParam.getKey(), (Long) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof Integer)
				{
					query.setInteger(bindParam.getKey(), (Integer) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof String)
				{
					query.setString(bindParam.getKey(), (String) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof Boolean)
				{
					query.setBoolean(bindParam.getKey(), (Boolean) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof Date)
				{
					query.setDate(bindParam.getKey(), (Date) bindParam.getValue());
				}
				else
				{
					query.setParameter(bindParam.getKey(), bindParam.getValue());
				}
			}

			// The native query returns the ID column, which is read as strings.
			List<String> resultList = query.list();

			reviewJobIdList = new ArrayList<TeamsIdentifier>(resultList.size());

			for (String id : resultList)
			{
				reviewJobIdList.add(new TeamsIdentifier(id));
			}

			log.debug("Retrieved filtered review job ids");
		}
		catch (HibernateException e)
		{
			log.error(e);
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured while retrieveing review job ids", e);
		}

		log.trace("<<retrieveReviewJobIdsByCriteria()");
		return reviewJobIdList;
	}

	/***************************************************************************
	 * Retrieves the ids of the non-deleted review jobs that contain the given asset.
	 * 
	 * @param originalId
	 *            the original id of the asset.
	 * @param sortCriteria
	 *            the optional sort criteria.
	 * @param context
	 *            the storage context.
	 * @return List of Review Job ids.
	 * @throws BaseTeamsException
	 *             exception when retrieving the review job ids.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public List<TeamsIdentifier> retrieveAssetReviewJobIdHistory(TeamsIdentifier originalId, ReviewJobSortCriteria sortCriteria, StorageContext context) throws BaseTeamsException 
	{
		Session hibernateSession = context.getHibernateSession();
		List<TeamsIdentifier> reviewJobIdList = null;

		try
		{
			Map<String, Object>  bindParams = new HashMap<String, Object>();
			// Build Original Query
			StringBuilder queryBuf = new StringBuilder();

			queryBuf.append("select jobs.ID ");
			queryBuf.append("from OTMM_RVJOB_JOBS jobs join OTMM_RVJOB_ASSETS jobassets on jobs.id = jobassets.REVIEW_JOB_ID ");
			// join the folder or initiator only when sorting on them
			if (sortCriteria != null  && ReviewJobSortField.FOLDER_NAME.equals(sortCriteria.getSortField()))
			{
				queryBuf.append("left join UOIS uoi on jobs.FOLDER_ID = uoi.UOI_ID ");
			} else if (sortCriteria != null && ReviewJobSortField.INITIATOR_USER_NAME.equals(sortCriteria.getSortField())) {
				queryBuf.append("left join USERS usr on jobs.INITIATOR_ID = usr.USER_ID ");
			}

			// Jobs are matched through their assets' LOGICAL_UOI_ID, which is bound from the
			// asset's original id.
			queryBuf.append("where jobassets.LOGICAL_UOI_ID = :originalId");
			bindParams.put(ORIGINAL_ID_PARAM, originalId.asString());

			// don't display deleted jobs
			queryBuf.append(" and jobs.IS_DELETED = 'N'");

			// Sort order if needed
			if (sortCriteria != null)
			{
				// The default case clears orderBy, so an unrecognised sort field adds no order and
				// no direction keyword. Without this, a bare "asc" would break the SQL.
				boolean orderBy = true;
				switch (sortCriteria.getSortField())
				{
					case CREATE_DATE :
					{
						queryBuf.append(" order by jobs.CREATE_DATE");
						break;
					}
					case DUE_DATE :
					{
						queryBuf.append(" order by jobs.DUE_DATE");
						break;
					}
					case NAME :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(jobs.NAME)");
						}
						else
						{
							queryBuf.append(" order by jobs.NAME");
						}
						break;
					}
					case PRIORITY :
					{
						queryBuf.append(" order by jobs.PRIORITY_ID");
						break;
					}
					case STATUS :
					{
						queryBuf.append(" order by jobs.STATUS_ID");
						break;
					}
					case TYPE :
					{
						queryBuf.append(" order by jobs.TYPE_ID");
						break;
					}
					case DESCRIPTION :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(jobs.DESCRIPTION)");
						}
						else
						{
							queryBuf.append(" order by jobs.DESCRIPTION");
						}
						break;
					}
					case FOLDER_NAME :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(uoi.NAME)");
						}
						else
						{
							queryBuf.append(" order by uoi.NAME");
						}
						break;
					}
					case INITIATOR_USER_NAME :
					{
						if (DatabaseConfiguration.DB_TYPE == DatabaseType.Oracle || DatabaseConfiguration.DB_TYPE == DatabaseType.HANA)
						{
							queryBuf.append(" order by lower(usr.NAME)");
						}
						else
						{
							queryBuf.append(" order by usr.NAME");
						}
						break;
					}
					default :
					{
						orderBy = false;
					}
				}

				if (orderBy) {
					if (sortCriteria.getSortOrder()) {
						queryBuf.append(" asc ");
					} else {
						queryBuf.append(" desc ");
					}
				}
			}

			if (log.isDebugEnabled())
			{
				log.debug("SQL query is: " + queryBuf.toString());
			}

			// build and execute query
			SQLQuery query = hibernateSession.createSQLQuery(queryBuf.toString());

			for (Map.Entry<String, Object> bindParam : bindParams.entrySet())
			{
				if (bindParam.getValue() instanceof BigInteger)
				{
					query.setBigInteger(bindParam.getKey(), (BigInteger) bindParam.getValue());
				}

				if (bindParam.getValue() instanceof Long)
				{
					query.setLong(bindParam.getKey(), (Long) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof Integer)
				{
					query.setInteger(bindParam.getKey(), (Integer) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof String)
				{
					query.setString(bindParam.getKey(), (String) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof Boolean)
				{
					query.setBoolean(bindParam.getKey(), (Boolean) bindParam.getValue());
				}
				else if (bindParam.getValue() instanceof Date)
				{
					query.setDate(bindParam.getKey(), (Date) bindParam.getValue());
				}
				else
				{
					query.setParameter(bindParam.getKey(), bindParam.getValue());
				}
			}

			List<String> resultList = query.list();

			reviewJobIdList = new ArrayList<TeamsIdentifier>(resultList.size());

			for (String id : resultList)
			{
				reviewJobIdList.add(new TeamsIdentifier(id));
			}

			log.debug("Retrieved review job ids for asset history");
		}
		catch (HibernateException e)
		{
			log.error(e);
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured while retrieveing review job ids", e);
		}

		log.trace("<<retrieveAssetReviewJobIdHistory()");
		return reviewJobIdList;
	}

	/***************************************************************************
	 * Adds participants to a review job.
	 * 
	 * @param reviewJobId
	 *            the review jobId.
	 * @param participantList
	 *            the participant list.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when adding participants to review job.
	 */
	public void addParticipantsToReviewJob(TeamsIdentifier reviewJobId, List<ReviewJobParticipant> participantList, StorageContext context) throws BaseTeamsException
	{
		// A null or empty list saves nothing. Null participants inside the list are skipped.
		if (participantList != null && !participantList.isEmpty())
		{
			List<ReviewJobParticipantEntity> entityList = new ArrayList<ReviewJobParticipantEntity>(participantList.size());
			for (ReviewJobParticipant participant : participantList)
			{
				if (participant != null)
				{
					ReviewJobParticipantEntity entity = new ReviewJobParticipantEntity();
					entity.populateEntityFromObject(reviewJobId, participant);
					entityList.add(entity);
				}
			}

			Session hibernateSession;
			try
			{
				hibernateSession = context.getHibernateSession();
				HibernateUtil.batchSaveEntities(entityList, hibernateSession);

			}
			catch (HibernateException he)
			{
				throw new BaseTeamsException("message.error.common.database.error", "Database error when adding participants to a review job.", he);
			}
		}
	}

	/***************************************************************************
	 * Removes single participant form a review job.
	 * 
	 * @param enityToDelete
	 *            the participant entity to delete.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when removing a participant from a review job.
	 */
	public void removeParticipantFromReviewJob(ReviewJobParticipantEntity enityToDelete, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			hibernateSession.delete(enityToDelete);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when removing participant from a review job.", he);
		}
	}
	
	/***************************************************************************
	 * Batch removal of participants from a review job.
	 * 
	 * @param enityToDeleteList
	 *            the list of participant entities to be deleted.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when removing participants from a review job.
	 */
	public void removeParticipantListFromReviewJob(List<ReviewJobParticipantEntity> enityToDeleteList, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		if ( enityToDeleteList != null && ! enityToDeleteList.isEmpty())
		{
			try
			{
				HibernateUtil.batchDeleteEntities(enityToDeleteList, hiberSession);
				hiberSession.flush();
			}
			catch(HibernateException he)
			{
				throw new BaseTeamsException("message.error.common.database.error", "Database error when removing participants from a review job.", he);
			}
		}
	}

	/***************************************************************************
	 * Retrieves the list of participants for a review job by its review job id.
	 * 
	 * @param reviewJobId
	 *            the review job id to filter on.
	 * @param context
	 *            the storage context.
	 * @return list of participants.
	 * @throws BaseTeamsException
	 *             exception when retrieving the list of participants for a review job.
	 */
	public Map<UserIdentifier, ReviewJobParticipant> retrieveReviewJobParticipantMap(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		// This is sorted by the default full name ascending. If two participants share a user id,
		// the later one replaces the earlier in the map.
		List<ReviewJobParticipant> participantList = retrieveReviewJobParticipantList(reviewJobId, null, null, true, context);
		Map<UserIdentifier, ReviewJobParticipant> participantMap = new HashMap<UserIdentifier, ReviewJobParticipant>();

		for (ReviewJobParticipant participant : participantList)
		{
			participantMap.put(participant.getUserId(), participant);
		}

		return participantMap;
	}

	/***************************************************************************
	 * Retrieves The participants of a review job using it's id, and returns a map of UserIdentifiers vs. user entities.
	 * 
	 * @param reviewJobId
	 *            the reviewJobId to filter on.
	 * @param context
	 *            the storage context.
	 * @return the map in the format : UserIdentifiers vs. user entities
	 * @throws BaseTeamsException
	 *             exception when retrieving participants for review job.
	 */
	public Map<UserIdentifier, ReviewJobParticipantEntity> retrieveReviewJobParticipantEntityMap(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		// Use the entity list with the default full name sorting
		List<ReviewJobParticipantEntity> participantEnityList = retrieveReviewJobParticipantEntityList(reviewJobId, null, true, context);
		Map<UserIdentifier, ReviewJobParticipantEntity> participantEnityMap = new HashMap<UserIdentifier, ReviewJobParticipantEntity>();

		for (ReviewJobParticipantEntity entity : participantEnityList)
		{
			participantEnityMap.put(entity.getUserId(), entity);
		}

		return participantEnityMap;
	}

	/***************************************************************************
	 * Retrieves the list of participants for a review job by its review job id along with task and full name info
	 * 
	 * @param reviewJobId
	 *            the review job id to filter on.
	 * @param taskId
	 *            the task type id to filter on, or null for all participants.
	 * @param sortField
	 *            the sorting criteria.
	 * @param isAscending
	 *            if ascending or descending.
	 * @param context
	 *            the storage context.
	 * @return list of participants.
	 * @throws BaseTeamsException
	 *             exception when retrieving the list of participant entities for a review job&task.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobParticipant> retrieveReviewJobParticipantList(TeamsIdentifier reviewJobId, Integer taskId, String sortField, boolean isAscending, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobParticipant> resultList = new ArrayList<ReviewJobParticipant>();
		List<ReviewJobParticipantEntity> entityList = null;

		if (taskId == null)
		{
			entityList = retrieveReviewJobParticipantEntityList(reviewJobId, sortField, isAscending, context);
		}
		else
		{
			entityList = retrieveFilteredReviewJobParticipantEntityList(reviewJobId, taskId, sortField, isAscending, context);
		}

		if (entityList != null)
		{
			for (ReviewJobParticipantEntity entity : entityList)
			{
				resultList.add(entity.populateObjectFromEntity());
			}
		}

		return resultList;
	}

	/***************************************************************************
	 * Retrieves the list of participant entities for a review job by its review job id.
	 * 
	 * @param reviewJobId
	 *            the review job id to filter on.
	 * @param sortField
	 *            the sorting criteria.
	 * @param isAscending
	 *            if ascending or descending.
	 * @param context
	 *            the storage context.
	 * @return list of participants entities.
	 * @throws BaseTeamsException
	 *             exception when retrieving the list of participant entities for a review job.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobParticipantEntity> retrieveReviewJobParticipantEntityList(TeamsIdentifier reviewJobId, String sortField, boolean isAscending, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobParticipantEntity> entityList = new ArrayList<ReviewJobParticipantEntity>();

		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobParticipantEntity.class);

		try
		{
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));

			// add sorting functionality here
			if (sortField == null)
			{
				// With no sort field given, participants are ordered by fullName. Any other field
				// is passed unchecked to Order, so it must be a mapped property name.
				sortField = new String("fullName");
			}

			if (isAscending)
			{
				criteria.addOrder(Order.asc(sortField));
			}
			else
			{
				criteria.addOrder(Order.desc(sortField));
			}

			// return the list back on success
			entityList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when participants for review job", he);
		}

		return entityList;
	}
	
	/**
	 * Retrieves a list of participant entities filtered by task type id
	 * 
	 * @param reviewJobId the review job id
	 * @param taskId the task type id (used for filtered sorting)
	 * @param sortField the field to sort on
	 * @param isAscending the sort order
	 * @param context the storge context
	 * @return the list of participant entities
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobParticipantEntity> retrieveFilteredReviewJobParticipantEntityList(TeamsIdentifier reviewJobId, Integer taskId, String sortField, boolean isAscending, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobParticipantEntity> entityList = new ArrayList<ReviewJobParticipantEntity>();

		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		
		StringBuilder queryBuf = new StringBuilder();

		// This first step collects the distinct users whose role maps to the given task type. It
		// uses left joins, but the map.TASK_TYPE_ID condition effectively turns them into inner
		// joins. Users without a matching role are dropped.
		queryBuf.append("select distinct(jobusers.USER_ID) ");
		queryBuf.append("from OTMM_RVJOB_USERS jobusers left join OTMM_RVJOB_USER_ROLES roles ");
		queryBuf.append("on jobusers.REVIEW_JOB_ID = roles.REVIEW_JOB_ID and jobusers.USER_ID = roles.USER_ID ");
		queryBuf.append("left join OTMM_RVJOB_ROLE_TASK_MAP map on roles.ROLE_ID = map.ROLE_ID ");
		queryBuf.append("where jobusers.REVIEW_JOB_ID = :id ");
		queryBuf.append("and map.TASK_TYPE_ID = :taskTypeId ");
		
		

		try
		{
			SQLQuery idQuery = hibernateSession.createSQLQuery(queryBuf.toString());
			idQuery.setParameter(ID_PARAM, reviewJobId.asString());
			idQuery.setParameter(TASK_TYPE_ID_PARAM, taskId);
			List returnList = idQuery.list();

			// If no user qualifies, the empty list from above is returned and the second query
			// never runs.
			if(returnList != null && !returnList.isEmpty())
			{
				List<UserIdentifier> userIdList = new ArrayList<UserIdentifier>(returnList.size());
				for(Object returnObject : returnList)
				{
					userIdList.add(new UserIdentifier((String) returnObject));
				}
				
				// The participant entities for the collected users are loaded in batches on
				// userId, which keeps long id lists in manageable chunks. They are always sorted
				// by fullName, and the sortField argument is ignored here.
				CriteriaBean cr = new CriteriaBean(hibernateSession, ReviewJobParticipantEntity.class);
				cr.add(Restrictions.eq("reviewJobId", reviewJobId));

				// add sorting functionality here
				if (isAscending)
				{
					cr.addOrder(Order.asc("fullName"));
				}
				else
				{
					cr.addOrder(Order.desc("fullName"));
				}				
				entityList = HibernateUtil.executeBatchableCriteria(cr, userIdList, context, "userId");
			}

			// return the list back on success
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when participants for review job", he);
		}

		return entityList;
	}

	/***************************************************************************
	 * Method to retrieve a list of participants on multiple review jobs. The method will create a hash map where each review job id is mapped to a list of participants on that job.
	 * 
	 * @param reviewJobIdList
	 *            List of review job ids.
	 * @param userId
	 *            optional user id to restrict the participants to.
	 * @param context
	 *            the storage context.
	 * @return A Map of the review job id and list of participants.
	 * @throws BaseTeamsException
	 *             thrown when error occurs in retrieving the review job participants.
	 */
	@SuppressWarnings("unchecked")
	public Map<TeamsIdentifier, List<ReviewJobParticipant>> retrieveReviewJobParticipantListMap(List<TeamsIdentifier> reviewJobIdList, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		Map<TeamsIdentifier, List<ReviewJobParticipant>> userToJobMap = new HashMap<TeamsIdentifier, List<ReviewJobParticipant>>();
		List<ReviewJobParticipantEntity> entityList = new ArrayList<ReviewJobParticipantEntity>();

		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobParticipantEntity.class);
		try
		{
			// An empty id list produces an empty IN restriction. Callers pass at least one id.
			criteria.add(Restrictions.in("reviewJobId", reviewJobIdList.toArray()));
			if (userId != null)
			{
				criteria.add(Restrictions.eq("userId", userId));
			}
			// Rows are grouped per job in the map, so this ordering only affects the order within
			// each job's list.
			criteria.addOrder(Order.asc("reviewJobId"));
			entityList = criteria.list();

			if (entityList != null && !entityList.isEmpty())
			{
				for (ReviewJobParticipantEntity entity : entityList)
				{
					TeamsIdentifier reviewJobId = entity.getReviewJobId();
					List<ReviewJobParticipant> userList = userToJobMap.get(reviewJobId);
					if (userList == null)
					{
						userList = new ArrayList<ReviewJobParticipant>();
						userToJobMap.put(reviewJobId, userList);
					}
					ReviewJobParticipant user = entity.populateObjectFromEntity();
					userList.add(user);
				}
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when participants for review job", he);
		}
		return userToJobMap;
	}

	/***************************************************************************
	 * Retrieves The participant of a review job using its id.
	 * 
	 * @param reviewJobId
	 *            the review job id to filter on.
	 * @param userId
	 *            the user's (participant) id to filter on.
	 * @param context
	 *            the storage context.
	 * @return the participant of the review job.
	 * @throws BaseTeamsException
	 *             exception when retrieving participant for review job by its id.
	 */
	public ReviewJobParticipant retrieveReviewJobParticipantById(TeamsIdentifier reviewJobId, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		ReviewJobParticipant result = null;
		ReviewJobParticipantEntity entity = retrieveReviewJobParticipantEntityById(reviewJobId, userId, context);
		if (entity != null)
		{
			result = entity.populateObjectFromEntity();
		}

		return result;
	}

	/***************************************************************************
	 * Retrieves The participant entity of a review job using its id.
	 * 
	 * @param reviewJobId
	 *            the review job id to filter on.
	 * @param userId
	 *            the user's (participant) id to filter on.
	 * @param context
	 *            the storage context.
	 * @return the participant entity of the review job.
	 * @throws BaseTeamsException
	 *             exception when retrieving participant entity for review job by its id.
	 */
	public ReviewJobParticipantEntity retrieveReviewJobParticipantEntityById(TeamsIdentifier reviewJobId, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		ReviewJobParticipantEntity result = null;

		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// uniqueResult throws if more than one participant row matches the job and user.
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_PARTICIPANT_BY_ID_QUERY);
			q.setParameter(ID_PARAM, reviewJobId.asString());
			q.setParameter(USER_ID_PARAM, userId.asString());
			result = (ReviewJobParticipantEntity) q.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving participant for review job by id", he);
		}

		return result;
	}

	/***************************************************************************
	 * Updates the review job participant in database.
	 * 
	 * @param participantEntity
	 *            The participant entity to updated.
	 * @param context
	 *            the storage context.
	 */
	public void updateParticipantEntity(ReviewJobParticipantEntity participantEntity, StorageContext context) throws BaseTeamsException
	{
		// fetch the hibernate session
		Session hibernateSession = context.getHibernateSession();
		try
		{
			hibernateSession.update(participantEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when updating participant for review job", he);
		}
	}

	/***************************************************************************
	 * Retrieves a list of the review job asset approval states.
	 * 
	 * @param context
	 *            the storage context.
	 * @return List of review job asset approval states.
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting review job asset approval states.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetApprovalState> getAssetApprovalStateList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobAssetApprovalState> assetApprovalStateList = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_ASSET_APPROVAL_STATE_LIST_QUERY);
			assetApprovalStateList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job asset approval states.", he);
		}

		return assetApprovalStateList;
	}

	/***************************************************************************
	 * Retrieves a list of the review job priorities.
	 * 
	 * @param context
	 *            the storage context.
	 * @return List of review job priorities.
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting the review job priorities.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobPriority> getPriorityList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobPriority> priorityList = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_PRIORITY_LIST_QUERY);
			priorityList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job priorities.", he);
		}

		return priorityList;
	}

	/***************************************************************************
	 * Retrieves a list of the review job review statuses
	 * 
	 * @param context
	 *            the storage context.
	 * @return List of review job review statuses
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting review job review statuses
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobStatus> getReviewStatusList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobStatus> reviewStatusList = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_REVIEW_STATUS_LIST_QUERY);
			reviewStatusList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job review statuses.", he);
		}

		return reviewStatusList;
	}

	/***************************************************************************
	 * Retrieves a list of the review job review types
	 * 
	 * @param context
	 *            the storage context.
	 * @return List of review job review types
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting the review job review types.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobType> getReviewTypeList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobType> reviewTypeList = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_REVIEW_TYPE_LIST_QUERY);
			reviewTypeList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job review types.", he);
		}

		return reviewTypeList;
	}

	/***************************************************************************
	 * Retrieves a list of task status options.
	 * 
	 * @param context
	 *            the storage context.
	 * @return List of review job task statuses.
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting review job task statuses.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobTaskStatus> getTaskStatusList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobTaskStatus> taskStatusList = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_TASK_STATUS_LIST_QUERY);
			taskStatusList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job task statuses.", he);
		}

		return taskStatusList;
	}

	/**
	 * Retrieves the list of the statuses of a task assigned to a user (assignee statuses).
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobTaskUserStatus> getAssignTaskStatusList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobTaskUserStatus> statusList = new ArrayList<ReviewJobTaskUserStatus>();
		Session hibernateSession = context.getHibernateSession();
		try
		{
			SQLQuery q = hibernateSession.createSQLQuery("SELECT ID, NAME FROM OTMM_RVJOB_TASK_USER_STATUSES ORDER BY ID");
			for (Object[] row : (List<Object[]>) q.list())
			{
				ReviewJobTaskUserStatus status = new ReviewJobTaskUserStatus();
				status.setId(Integer.valueOf(((Number) row[0]).intValue()));
				status.setName((String) row[1]);
				statusList.add(status);
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job assigned task statuses.", he);
		}

		return statusList;
	}
	
	/***************************************************************************
	 * Retrieves task status by id
	 * 
	 * @param taskStatusId
	 *            the id of the task status.
	 * @param context
	 *            the storage context.
	 * @return the review job task status, or null if none found.
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting the review job task status.
	 */
	public ReviewJobTaskStatus getTaskStatusById(Integer taskStatusId, StorageContext context) throws BaseTeamsException
	{
		ReviewJobTaskStatus taskStatus = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_TASK_STATUS_BY_ID_QUERY);
			q.setParameter(ID_PARAM, taskStatusId);
			taskStatus = (ReviewJobTaskStatus) q.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job task status by id.", he);
		}

		return taskStatus;
	}
	
	/***************************************************************************
	 * Retrieves a list of task type options.
	 * 
	 * @param context
	 *            the storage context.
	 * @return List of review job task types.
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting review job task types.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobTaskType> getTaskTypeList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobTaskType> taskTypeList = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_TASK_TYPE_LIST_QUERY);
			taskTypeList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job task types.", he);
		}

		return taskTypeList;
	}

	/***************************************************************************
	 * Retrieves a list of the user role options.
	 * 
	 * @param context
	 *            the storage context.
	 * @return List of user roles.
	 * @throws BaseTeamsException
	 *             thrown when an error occurs in getting review job user roles.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobRole> getUserRoleList(StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobRole> userRoleList = null;
		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_USER_ROLE_LIST_QUERY);
			userRoleList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when getting review job user roles.", he);
		}

		return userRoleList;
	}

	/***************************************************************************
	 * Helper method to build in list query strings.
	 * 
	 * @param baseLabel
	 *            base label for in list parameters.
	 * @param length
	 *            length of the in list.
	 * @return in list string.
	 */
	private String buildInListString(String baseLabel, int length)
	{
		StringBuilder buf = new StringBuilder();

		buf.append("(");
		for (int i = 0; i < length;)
		{
			buf.append(baseLabel);
			buf.append(i++);

			if (i < length)
			{
				buf.append(", ");
			}
		}

		buf.append(")");
		return buf.toString();
	}

	/**
	 * adds assets to a review job
	 * 
	 * @param rvAssetList
	 *            the list of assets
	 * @param context
	 *            the context
	 * @throws BaseTeamsException
	 *             in case of error
	 */
	public void addAssetsToReviewJob(List<ReviewJobAssetEntity> rvAssetList, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();

		try
		{
			HibernateUtil.batchSaveEntities(rvAssetList, hiberSession);
			hiberSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when adding assets to review job.", he);
		}
	}

	/**
	 * Given a review job id, this call returns all the assets that are part of the review job
	 * 
	 * @param reviewJobId
	 *            the job id
	 * @param context
	 *            the context
	 * @return the list of assets
	 * @throws BaseTeamsException
	 *             in case of error
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetEntity> retrieveAssetsByReviewJobId(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		List<ReviewJobAssetEntity> assetList = null;

		try
		{
			Query q = hiberSession.getNamedQuery(RETRIEVE_REVIEW_JOB_ASSETS_BY_JOB_ID_QUERY);
			q.setParameter(ID_PARAM, reviewJobId.asString());
			assetList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when getting assets by review job by Id", he);
		}

		return assetList;
	}

	/**
	 * Given a taskId retrieve all assets that are part of the review job that are also assigned to the task.
	 * 
	 * @param taskId
	 *            the taskId
	 * @param context
	 *            the hibernate context
	 * @return the list of assets in info
	 * @throws BaseTeamsException
	 *             an exception
	 */
	public List<ReviewJobAssetEntity> retrieveAssetsByTaskId(TeamsIdentifier taskId, StorageContext context) throws BaseTeamsException
	{
		return retrieveAssetsByTaskIdSorted(taskId, null, null, context);
	}
	
	/**
	 * Given a taskId retrieve all assets that are part of the review job that are also assigned to the task. The assets are
	 * ordered by name ascending.
	 * 
	 * @param taskId
	 *            the taskId
	 * @param sortField
	 *            the field to be sorted.
	 * @param isAscending
	 *            true if the order is ascending.
	 * @param context
	 *            the hibernate context
	 * @return the list of assets in info
	 * @throws BaseTeamsException
	 *             an exception
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetEntity> retrieveAssetsByTaskIdSorted(TeamsIdentifier taskId, String sortField, Boolean isAscending, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		List<ReviewJobAssetEntity> assetList = null;

		StringBuilder queryBuf = new StringBuilder();
		StringBuilder whereBuf = new StringBuilder();

		try
		{
			queryBuf.append("select rvasset from ReviewJobAssetEntity rvasset, com.eldanex.server.uoi.entity.UoiEntity u, ");
			queryBuf.append(" ReviewJobTaskAssetEntity taskasset,");
			queryBuf.append(" ReviewJobTaskEntity task");

			whereBuf.append(" WHERE task.reviewJobId = rvasset.reviewJobId");
			// Only the latest version of each asset is joined, so the name ordering uses the
			// current asset name. The sortField and isAscending arguments are ignored.
			whereBuf.append("  AND u.originalUoiId = taskasset.originalId AND u.latestUoiVersion = true");
			whereBuf.append("  AND taskasset.taskId = task.id");

			whereBuf.append("  AND rvasset.originalId = taskasset.originalId");
			whereBuf.append("  AND taskasset.taskId = :taskId");
			queryBuf.append(whereBuf);
			queryBuf.append(" order by u.name asc");

			Query q = hiberSession.createQuery(queryBuf.toString());
			q.setParameter(TASK_ID_PARAM, taskId.asString());

			assetList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when getting assets by review job task Id", he);
		}

		return assetList;
	}

	/**
	 * Given an original id retrieve all assets that has that original id.
	 * 
	 * @param originalId
	 *            the original Id of the asset.
	 * @param context
	 *            the hibernate context
	 * @return the list of assets
	 * @throws BaseTeamsException
	 *             an exception
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetEntity> retrieveAssetsByOriginalId(TeamsIdentifier originalId, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		List<ReviewJobAssetEntity> assetList = null;
		try
		{
			Query q = hiberSession.getNamedQuery(RETRIEVE_REVIEW_JOB_ASSETS_BY_ORIGINAL_ID_QUERY);
			q.setParameter(ORIGINAL_ID_PARAM, originalId.asString());
			assetList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when getting assets by original id", he);
		}

		return assetList;
	}

	/**
	 * Tells whether the asset with the given original id is part of the given review job.
	 */
	public boolean assetPartOfJob(TeamsIdentifier reviewJobId, TeamsIdentifier originalId, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobAssetEntity> assetList = retrieveAssetsByOriginalId(originalId, context);
		if (assetList != null)
		{
			for (ReviewJobAssetEntity rvAsset : assetList)
			{
				if (reviewJobId.equals(rvAsset.getReviewJobId()))
					return true;
			}
		}
		return false;
	}

	/**
	 * Removes the given assets from their review jobs
	 * 
	 * @param rvAssetList
	 *            the list of assets to remove
	 * @param context
	 *            the context
	 * @throws BaseTeamsException
	 *             in case of error
	 */
	public void removeAssetsFromReviewJob(List<ReviewJobAssetEntity> rvAssetList, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();

		if (rvAssetList != null && !rvAssetList.isEmpty())
		{
			try
			{
				// first delete the asset(s)
				HibernateUtil.batchDeleteEntities(rvAssetList, hiberSession);
				hiberSession.flush();

				// now check if we deleted the thumbnail for any of the jobs. If
				// we did, set the thumbnail to null for the job
				for (ReviewJobAssetEntity rvAsset : rvAssetList)
				{
					// Each removed asset reloads its job. If several assets belong to the same
					// job, it is reloaded and possibly updated more than once. A job that cannot
					// be found throws a NullPointerException.
					TeamsIdentifier rvJobId = rvAsset.getReviewJobId();
					ReviewJob job = retrieveReviewJobById(rvJobId, context);
					TeamsIdentifier thumbnailId = job.getThumbnailOriginalId();
					if (thumbnailId != null && thumbnailId.equals(rvAsset.getOriginalId()))
					{
						job.setThumbnailOriginalId(null);
						updateReviewJob(job, context);
					}
				}
			}
			catch (HibernateException he)
			{
				throw new BaseTeamsException("message.error.common.database.error", "Database error when removing assets from review job.", he);
			}
		}
	}

	/**
	 * This call is similar to retrieveAssetsByReviewJobId(). The only difference is that this call can return the assets sorted by the job due date.
	 * 
	 * @param reviewJobId
	 *            The review job id
	 * @param sortField
	 *            the field to be sorted.
	 * @param isAscending
	 *            true if the order is ascending
	 * @param context
	 *            the context
	 * @return the list of assets
	 * @throws BaseTeamsException
	 *             in case of error
	 */
	public List<ReviewJobAssetEntity> retrieveAssetsByReviewJobIdSorted(TeamsIdentifier reviewJobId, String sortField, boolean isAscending, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobAssetEntity> assetList = null;
		Session hibernateSession = context.getHibernateSession();
		StringBuilder queryBuffer = new StringBuilder();
		StringBuilder whereClause = new StringBuilder();
		boolean sortResults = true;
		Query q = null;

		if (sortField == null)
		{
			sortField = "name";
		}
		queryBuffer.append("select rvasset from ReviewJobAssetEntity rvasset");
		whereClause.append(" where rvasset.reviewJobId = :reviewId");
		// Only dueDate sorts. Any other field, including the default name, returns the rows in
		// database order. The loop below removes duplicate rows by equals.
		if (sortField.equals("dueDate"))
		{
			queryBuffer.append(", ReviewJobEntity rvjob");
			whereClause.append(" and rvjob.id = rvasset.reviewJobId");
			queryBuffer.append(whereClause);
			queryBuffer.append(" order by rvjob.reviewJob.dueDate");
		}
		else // other fields are not sorted
		{
			sortResults = false;
		}
		if (sortResults)
		{
			if (isAscending)
			{
				queryBuffer.append(" asc ");
			}
			else
			{
				queryBuffer.append(" desc ");
			}
		}
		else
		{
			queryBuffer.append(whereClause);
		}
		try
		{
			q = hibernateSession.createQuery(queryBuffer.toString());
			q.setParameter("reviewId", reviewJobId);

			// return the results back to the client
			@SuppressWarnings("unchecked")
			List<ReviewJobAssetEntity> resultList = q.list();
			assetList = new ArrayList<ReviewJobAssetEntity>();
			for (ReviewJobAssetEntity rvAsset : resultList)
			{
				if (!assetList.contains(rvAsset))
				{
					assetList.add(rvAsset);
				}
			}
			log.debug("Retrieved Review Job Assets");
		}
		catch (HibernateException e)
		{
			log.error(e);
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving sorted review job assets.", e);
		}

		return assetList;
	}

	/**
	 * Checks whether a review job has any asset approvals
	 * 
	 * @param reviewJobId
	 *            the reviewJob ID of the approvals to check
	 * @param context
	 *            the context
	 * @return true if at least one asset approval exists
	 * @throws BaseTeamsException
	 *             in case of an error
	 */
	@SuppressWarnings("rawtypes")
	public boolean assetApprovalsExist(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		// The query and its parameters are built outside the try block. A HibernateException
		// raised there escapes without being wrapped. The count is read as an Integer, so the
		// named query must return an integer type.
		Query query = hibernateSession.getNamedQuery(REVIEW_JOB_ASSET_APPROVALS_COUNT_QUERY);
		query.setString(ID_PARAM, reviewJobId.asString());
		// The result defaults to true, but a successful query always overwrites it. A null count
		// throws NullPointerException rather than returning false.
		boolean assetApprovalsExist = true;
		try
		{
			Integer count = (Integer) query.uniqueResult();
			assetApprovalsExist = (count.intValue() != 0);
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving asset approvals count.", he);
		}

		return assetApprovalsExist;
	}

	/**
	 * Method that checks for the existence of a job manager other than the currently supplied user on a review job
	 * 
	 * @param reviewJobId
	 *            the review job id
	 * @param userId
	 *            the user to exclude
	 * @param context
	 *            the storage context
	 * @return true if another job manager exists
	 */
	@SuppressWarnings("rawtypes")
	public boolean alternateJobManagersExist(TeamsIdentifier reviewJobId, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		Query query = hibernateSession.getNamedQuery(REVIEW_JOB_OTHER_JOB_MANAGER_COUNT_QUERY);
		query.setString(ID_PARAM, reviewJobId.asString());
		query.setString(USER_ID_PARAM, userId.asString());
		query.setInteger(ROLE_ID_PARAM, ReviewJobConstants.JOB_MANAGER_ROLE_ID);
		boolean otherManagersExist = true;
		try
		{
			Integer count = (Integer) query.uniqueResult();
			otherManagersExist = (count.intValue() != 0);
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving job manager count.", he);
		}

		return otherManagersExist;
	}

	/**
	 * Method that checks for the existence of a valid non-disabled/non-deleted job manager on a review job.
	 * 
	 * @param reviewJobId
	 *            the review job id
	 * @param context
	 *            the storage context
	 * @return true if a valid job manager exists
	 */
	@SuppressWarnings("rawtypes")
	public boolean validJobManagersExist(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		Query query = hibernateSession.getNamedQuery(REVIEW_JOB_JOB_MANAGER_COUNT_QUERY);
		query.setString(ID_PARAM, reviewJobId.asString());
		query.setInteger(ROLE_ID_PARAM, ReviewJobConstants.JOB_MANAGER_ROLE_ID);
		boolean validManagersExist = true;
		try
		{
			Integer count = (Integer) query.uniqueResult();
			validManagersExist = (count.intValue() != 0);
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving valid job manager count.", he);
		}

		return validManagersExist;
	}

	/**
	 * Checks whether the given user is a job manager on the review job
	 */
	@SuppressWarnings("rawtypes")
	public boolean isJobManager(TeamsIdentifier reviewJobId, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		Query query = hibernateSession.getNamedQuery(REVIEW_JOB_IS_JOB_MANAGER_QUERY);
		query.setString(ID_PARAM, reviewJobId.asString());
		query.setString(USER_ID_PARAM, userId.asString());
		query.setInteger(ROLE_ID_PARAM, ReviewJobConstants.JOB_MANAGER_ROLE_ID);
		boolean isJobManager = false;
		try
		{
			Integer count = (Integer) query.uniqueResult();
			isJobManager = (count.intValue() != 0);
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving job manager count.", he);
		}

		return isJobManager;
	}

	/***************************************************************************
	 * Creates a new review job task.
	 * 
	 * @param reviewJobTask
	 *            the review job task to be created.
	 * @param context
	 *            the storage context.
	 * @return the created Review Job Task Id.
	 * @throws BaseTeamsException
	 *             exception when creating review job task.
	 */
	public TeamsIdentifier createReviewJobTask(ReviewJobTask reviewJobTask, StorageContext context) throws BaseTeamsException
	{
		// initialize the review job object for creation.
		initReviewJobTaskForCreate(reviewJobTask);

		// set the reviewJobTaskEntity to the reviewJob
		ReviewJobTaskEntity reviewJobTaskEntity = new ReviewJobTaskEntity();
		// A null id lets the save assign a new task id, which is read back after the flush.
		reviewJobTaskEntity.populateEntityFromObject(null, reviewJobTask);

		Session hiberSession = context.getHibernateSession();
		try
		{
			hiberSession.save(reviewJobTaskEntity);
			hiberSession.flush();

			reviewJobTask.setId(reviewJobTaskEntity.getTaskId());
			// The participant is reloaded so the returned task carries the full participant data
			// for its user.
			reviewJobTask.setParticipant(retrieveReviewJobParticipantById(reviewJobTask.getReviewJobId(), reviewJobTaskEntity.getUserId(), context));
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when creating a new review job Task.", e);
		}

		return reviewJobTaskEntity.getTaskId();
	}

	/***************************************************************************
	 * Clones one task into multiple tasks for each given user.
	 * 
	 * @param reviewJobTask
	 *            the review job task to be cloned.
	 * @param validUserList
	 *            the participants to create a task for.
	 * @param session
	 *            the security session
	 * @param context
	 *            the storage context.
	 * @return the list of new tasks.
	 * @throws BaseTeamsException
	 *             exception when creating review job task.
	 */
	public List<ReviewJobTask> createReviewJobTasksForUserList(ReviewJobTask reviewJobTask, List<ReviewJobParticipant> validUserList, SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobTaskEntity> taskEntityList = new ArrayList<ReviewJobTaskEntity>();
		List<ReviewJobTask> newTaskList = new ArrayList<ReviewJobTask>();
		Session hiberSession = context.getHibernateSession();

		// create new entity based on the object
		for (ReviewJobParticipant user : validUserList)
		{
			// initialize the review job object for creation
			initReviewJobTaskForCreate(reviewJobTask);
			reviewJobTask.setParticipant(user);

			ReviewJobTaskEntity reviewJobTaskEntity = new ReviewJobTaskEntity();
			reviewJobTaskEntity.populateEntityFromObject(null, reviewJobTask);
			taskEntityList.add(reviewJobTaskEntity);
		}

		try
		{
			HibernateUtil.batchSaveEntities(taskEntityList, hiberSession);
			hiberSession.flush();

			// retrieve all participants for the review job
			for (ReviewJobTaskEntity entity : taskEntityList)
			{
				ReviewJobTask newTask = entity.populateObjectFromEntity();
				// The participant list is queried again for every new task, even though all tasks
				// normally share one job.
				List<ReviewJobParticipant> participantList = retrieveReviewJobParticipantList(entity.getReviewJobId(), null, null, true, context);
				newTask.setParticipant(getParticipantFromList(participantList, entity.getUserId()));

				if (newTask.getParentJobInfo() != null)
				{
					newTask.getParentJobInfo().setCurrentUser(getParticipantFromList(participantList, session.getUserId()));
				}
				newTaskList.add(newTask);
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when creating a new review job Task.", e);
		}

		return newTaskList;
	}

	/***************************************************************************
	 * Delete list of tasks
	 * 
	 * @param taskList
	 *            the list of task to delete.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when deletion of task fails.
	 */
	public void deleteReviewJobTasks(List<ReviewJobTask> taskList, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		List<ReviewJobTaskEntity> entityList = new ArrayList<ReviewJobTaskEntity>();

		try
		{
			// retrieve task objects
			for (ReviewJobTask task : taskList)
			{
				// load returns a proxy, and the first access hits the database. If a task id does
				// not exist, this raises an ObjectNotFoundException as a HibernateException.
				ReviewJobTaskEntity taskEntity = hiberSession.load(ReviewJobTaskEntity.class, task.getId().asString());
				taskEntity.populateEntityFromObject(task.getId(), task);
				entityList.add(taskEntity);
			}
			HibernateUtil.batchDeleteEntities(entityList, hiberSession);
			hiberSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when deleting review job Tasks.", he);
		}
	}

	/***************************************************************************
	 * Retrieves all tasks of a review job by its review job id.
	 * 
	 * @param reviewJobId
	 *            the job id.
	 * @param populateParticipantMember
	 *            set to true if the participant member object should be populated.
	 * @param session
	 *            the security session
	 * @param context
	 *            the storage context.
	 * @return the list of tasks.
	 * @throws BaseTeamsException
	 *             exception when retrieving the tasks.
	 */
	public List<ReviewJobTask> retrieveReviewJobTaskListByJobId(TeamsIdentifier reviewJobId, boolean populateParticipantMember, SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		// setup the request object to retrieve ALL the job tasks
		ReviewJobTaskRequestCriteria request = new ReviewJobTaskRequestCriteria();
		request.setReviewJobId(reviewJobId);
		request.setPopulateParticipantMember(populateParticipantMember);
		// A start and count of 0 mark the request as unpaged, so all tasks are returned and no
		// separate count query runs.
		request.setStartIndex(0);
		request.setCount(0);
		ReviewJobTaskList taskListObject = retrieveReviewJobTaskList(request, false, session, context);

		return taskListObject.getReviewTaskList();
	}

	/***************************************************************************
	 * Retrieves the review job tasks matching the given request criteria.
	 * 
	 * @param request
	 *            the filter, sort and paging criteria.
	 * @param countOnly
	 *            if true, only the total count is returned.
	 * @param session
	 *            the security session.
	 * @param context
	 *            the storage context.
	 * @return the task list with its collection summary.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	@SuppressWarnings({"rawtypes","unchecked"})
	public ReviewJobTaskList retrieveReviewJobTaskList(ReviewJobTaskRequestCriteria request, boolean countOnly, SecuritySession session, StorageContext context) throws BaseTeamsException
	{

		ReviewJobTaskList taskListObject = new ReviewJobTaskList();

		List<ReviewJobTask> taskList = new ArrayList<ReviewJobTask>();
		List<ReviewJobTaskEntity> entityList = new ArrayList<ReviewJobTaskEntity>();

		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobTaskEntity.class);
		ReviewJobTaskSortCriteria sortCriteria = request.getReviewTaskSortCriteria();

		String defaultSortField = "name";
		boolean createdAliasForParent = false;
		boolean pagedRequest = true;

		// Paging is skipped only when both start and count are 0. A count of 0 with a non-zero
		// start still pages from that start, without a limit.
		if (request.getStartIndex() == 0 && request.getCount() == 0)
		{
			pagedRequest = false;
		}

		// -1 means no count query ran. The summary then falls back to the size of the returned
		// list.
		Long totalResults = -1L;

		try
		{
			// Start the Where Clause
			Conjunction whereAnd = Restrictions.conjunction();
			Disjunction whereOr = null;
			// Review Job ID
			if (request.getReviewJobId() != null)
			{
				whereAnd.add(Restrictions.eq("reviewJobId", request.getReviewJobId()));
			}

			// Filtering by participant also hides tasks in status 1000 and tasks whose parent job
			// is a draft. The parent alias created here must not be created twice, which the
			// createdAliasForParent flag prevents later.
			if (request.getParticipantUserId() != null)
			{
				// Set user mandatory if passed
				whereAnd.add(Restrictions.eq("userId", request.getParticipantUserId()));

				// don't show tasks on review jobs that are in draft here
				whereAnd.add(Restrictions.ne("taskStatus.id", new Integer(1000)));
				criteria.createAlias("reviewJobEntity", "parent");
				createdAliasForParent = true;
				whereAnd.add(Restrictions.ne("parent.reviewJob.status.id", ReviewJobConstants.STATUS_DRAFT));
			}

			// Review Job Task Types
			if (request.getTypeList() != null)
			{
				List<ReviewJobTaskType> taskTypeList = request.getTypeList();
				List<Integer> typeIdList = new ArrayList<Integer>();
				for (ReviewJobTaskType type : taskTypeList)
				{
					typeIdList.add(type.getId());
				}
				whereAnd.add(Restrictions.in("taskType.id", typeIdList));
			}

			// Review Job Priorities
			if (request.getPriorityList() != null)
			{
				List<ReviewJobPriority> priorityList = request.getPriorityList();
				List<Integer> priorityIdList = new ArrayList<Integer>();
				for (ReviewJobPriority priority : priorityList)
				{
					priorityIdList.add(priority.getId());
				}
				whereAnd.add(Restrictions.in("priority.id", priorityIdList));
			}

			// Review Job Tasks Status
			if (request.getStatusList() != null)
			{
				List<ReviewJobTaskStatus> statusList = request.getStatusList();
				List<Integer> statusIdList = new ArrayList<Integer>();
				for (ReviewJobTaskStatus status : statusList)
				{
					statusIdList.add(status.getId());
				}
				whereAnd.add(Restrictions.in("taskStatus.id", statusIdList));
			}

			// Keywords
			if (StringUtils.isNotBlank(request.getKeyword()))
			{
				whereAnd.add(Restrictions.or(Restrictions.ilike("name", request.getKeyword(), MatchMode.ANYWHERE), Restrictions.ilike("description", request.getKeyword(), MatchMode.ANYWHERE)));
			}

			// Due Date Range

			// DUE DATE FROM RANGE
			if (request.getReviewTaskDueDateStart() != null)
			{
				whereAnd.add(Restrictions.ge("dueDate", request.getReviewTaskDueDateStart()));
			}

			// DUE DATE TO RANGE
			if (request.getReviewTaskDueDateEnd() != null)
			{
				whereAnd.add(Restrictions.lt("dueDate", request.getReviewTaskDueDateEnd()));
			}

			// DUE DATE ENUM RANGES
			List<DueDateRange> dueDateRanges = request.getReviewTaskDueDates();
			if (dueDateRanges != null && !dueDateRanges.isEmpty())
			{
				if (!dueDateRanges.contains(DueDateRange.ALL))
				{

					whereOr = Restrictions.disjunction();
					for (DueDateRange range : dueDateRanges)
					{
						Date[] staticDates = DateUtils.getStaticDateRangesFromDynamicRange(range);

						// Both Dates Set
						if (staticDates[0] != null && staticDates[1] != null)
						{
							whereOr.add(Restrictions.between("dueDate", staticDates[0], staticDates[1]));
						}
						// From Date Only
						else if (staticDates[0] != null)
						{
							whereOr.add(Restrictions.ge("dueDate", staticDates[0]));
						}
						// To Date only
						else if (staticDates[1] != null)
						{
							// overdue tasks exclude the ones already in an end state
							if (range == DueDateRange.OVERDUE)
							{
								Integer[] endStatus = { 1004, 1003 };
								whereOr.add(Restrictions.and(Restrictions.lt("dueDate", staticDates[1]), Restrictions.not(Restrictions.in("taskStatus.id", endStatus))));
							}

							else
							{
								whereOr.add(Restrictions.lt("dueDate", staticDates[1]));
							}
						}
					}
				}
			}

			whereAnd.add(Restrictions.eq("isDeleted", false));

			if (whereOr != null)
			{
				whereAnd.add(whereOr);
			}

			criteria.add(whereAnd);

			// Count only Query
			if (pagedRequest || countOnly)
			{
				criteria.setProjection(Projections.rowCount());
				totalResults = (Long) criteria.uniqueResult();
				criteria.setProjection(null);
				criteria.setResultTransformer(Criteria.ROOT_ENTITY);
			}

			// This returns early when only a count was wanted, or when the count found no rows.
			// totalResults stays -1 for unpaged requests, so an unpaged request always runs the
			// list query.
			if (countOnly || totalResults == 0)
			{
				CollectionSummary summary = new CollectionSummary();
				summary.setOffset(request.getStartIndex());
				summary.setLimit(request.getCount());
				summary.setActualCountOfItems(0);
				summary.setTotalNumberOfItems(totalResults);
				taskListObject.setCollectionSummary(summary);
				taskListObject.setReviewTaskList(taskList);
				return taskListObject;
			}

			// Paging
			if (pagedRequest)
			{
				criteria.setFirstResult(request.getStartIndex());
				if (request.getCount() > 0)
				{
					criteria.setMaxResults(request.getCount());
				}
			}

			/**
			 * default sort field is name, if no sort is defined, or if sort is set to task name
			 */
			String sortDbField = defaultSortField;
			boolean usingDefaultSortField = false;
			if (sortCriteria != null)
			{
				// The sort field name is used as a property path. For REVIEW sorts it is resolved
				// on the parent job alias, which is created here unless the participant filter
				// already made it.
				sortDbField = sortCriteria.getSortFieldName();

				if (sortCriteria.getSortField() == ReviewJobTaskSortField.REVIEW)
				{
					// handle exceptions to dynamic naming structure
					if (!createdAliasForParent)
					{
						criteria.createAlias("reviewJobEntity", "parent");
					}
					sortDbField = new String("parent." + sortDbField);
				}
				else if (sortCriteria.getSortField() == ReviewJobTaskSortField.NAME)
				{
					usingDefaultSortField = true;
				}
			}
			else
			{
				usingDefaultSortField = true;
			}

			// Any sort other than by name gets name ascending as a second key, so ties have a
			// fixed order. A null sort criteria sorts by name ascending.
			if (sortCriteria != null && !sortCriteria.getSortOrder())
			{
				if (!usingDefaultSortField)
				{
					criteria.addOrder(Order.desc(sortDbField)).addOrder(Order.asc(defaultSortField));
				}
				else
				{
					criteria.addOrder(Order.desc(sortDbField));
				}
			}
			else
			{
				if (!usingDefaultSortField)
				{
					criteria.addOrder(Order.asc(sortDbField)).addOrder(Order.asc(defaultSortField));
				}
				else
				{
					criteria.addOrder(Order.asc(sortDbField));
				}
			}

			entityList = criteria.list();

			if (entityList != null && !entityList.isEmpty())
			{
				Map<TeamsIdentifier, List<ReviewJobParticipant>> userMap = null;
				if (request.getPopulateParticipantMember())
				{
					// When the request gives a job id, only that job's participants are loaded.
					// Otherwise every task's job id is added, with duplicates. If the request has
					// a participant filter, the map contains only that user, so the current-user
					// lookup finds someone only if it is the same user.
					List<TeamsIdentifier> reviewJobIdList = new ArrayList<TeamsIdentifier>();
					if (request.getReviewJobId() != null)
					{
						reviewJobIdList.add(request.getReviewJobId());
					}
					else
					{
						for (ReviewJobTaskEntity entity : entityList)
						{
							reviewJobIdList.add(entity.getReviewJobId());
						}
					}
					userMap = retrieveReviewJobParticipantListMap(reviewJobIdList, request.getParticipantUserId(), context);
				}
				for (ReviewJobTaskEntity entity : entityList)
				{
					ReviewJobTask task = entity.populateObjectFromEntity();
					ReviewJobParticipant taskUser = getUserFromMap(userMap, task.getReviewJobId(), entity.getUserId());
					task.setParticipant(taskUser);
					if (task.getParentJobInfo() != null)
					{
						task.getParentJobInfo().setCurrentUser(getUserFromMap(userMap, task.getReviewJobId(), session.getUserId()));
					}
					taskList.add(task);
				}
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving review job tasks", he);
		}

		CollectionSummary summary = new CollectionSummary();
		summary.setOffset(request.getStartIndex());
		summary.setLimit(request.getCount());
		summary.setActualCountOfItems(taskList.size());

		if (totalResults == -1L)
		{
			summary.setTotalNumberOfItems(taskList.size());
		}
		else
		{
			summary.setTotalNumberOfItems(totalResults);
		}
		taskListObject.setCollectionSummary(summary);
		taskListObject.setReviewTaskList(taskList);

		return taskListObject;
	}

	/***************************************************************************
	 * Retrieves the ids of the tasks of a review job.
	 * 
	 * @param reviewJobId
	 *            the review job id.
	 * @param context
	 *            the storage context.
	 * @return the task ids, or null if there are none.
	 * @throws BaseTeamsException
	 *             exception when retrieving the task ids.
	 */
	@SuppressWarnings("unchecked")
	public List<TeamsIdentifier> retrieveReviewJobTaskIdsByJobId(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		List<TeamsIdentifier> taskIdList = null;

		Session hibernateSession = context.getHibernateSession();
		StringBuilder queryString = new StringBuilder();
		queryString.append("SELECT task.id from com.eldanex.server.reviewjob.entity.ReviewJobTaskEntity task");
		queryString.append(" WHERE task.reviewJobId = :id");

		try
		{
			Query q = hibernateSession.createQuery(queryString.toString());
			// This binds toString() rather than asString(), which every other query uses.
			q.setParameter(ID_PARAM, reviewJobId.toString());

			List<String> qResultList = q.list();
			if (qResultList != null && !qResultList.isEmpty())
			{
				taskIdList = new ArrayList<TeamsIdentifier>();
				for (String result : qResultList)
				{
					taskIdList.add(new TeamsIdentifier(result));
				}
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving review job task id list", he);
		}

		return taskIdList;
	}

	/***************************************************************************
	 * Retrieves a review job task by its task id.
	 * 
	 * @param taskId
	 *            the task id to filter on.
	 * @param session
	 *            the security session
	 * @param context
	 *            the storage context.
	 * @return the review job task object.
	 * @throws BaseTeamsException
	 *             exception when retrieving task by id.
	 */
	@SuppressWarnings("unchecked")
	public ReviewJobTask retrieveReviewJobTaskById(TeamsIdentifier taskId, SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		ReviewJobTask result = null;
		ReviewJobTaskEntity taskEntity = null;

		Session hibernateSession = context.getHibernateSession();
		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_REVIEW_JOB_TASK_BY_ID_QUERY);
			q.setParameter(ID_PARAM, taskId.asString());

			taskEntity = (ReviewJobTaskEntity) q.uniqueResult();
			if (taskEntity != null)
			{
				result = taskEntity.populateObjectFromEntity();

				List<ReviewJobParticipant> participantList = retrieveReviewJobParticipantList(taskEntity.getReviewJobId(), null, null, true, context);
				result.setParticipant(getParticipantFromList(participantList, taskEntity.getUserId()));

				if (result.getParentJobInfo() != null)
				{
					result.getParentJobInfo().setCurrentUser(getParticipantFromList(participantList, session.getUserId()));
				}
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when getting review job by Id", he);
		}

		return result;
	}

	/***************************************************************************
	 * Adds assets to a review job task.
	 * 
	 * @param taskId
	 *            the task id.
	 * @param originalAssetIdList
	 *            the original ids of the assets to add.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when adding the assets.
	 */
	public void addAssetsToReviewJobTask(TeamsIdentifier taskId, List<TeamsIdentifier> originalAssetIdList, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		List<ReviewJobTaskAssetEntity> taskAssetList = new ArrayList<ReviewJobTaskAssetEntity>();

		if (taskId != null && originalAssetIdList != null)
		{
			for (TeamsIdentifier originalId : originalAssetIdList)
			{
				ReviewJobTaskAssetEntity entity = new ReviewJobTaskAssetEntity();
				entity.setTaskId(taskId);
				entity.setOriginalId(originalId);
				taskAssetList.add(entity);
			}

			try
			{
				HibernateUtil.batchSaveEntities(taskAssetList, hibernateSession);
				hibernateSession.flush();
			}
			catch (HibernateException he)
			{
				throw new BaseTeamsException("message.error.common.database.error", "Database error when added assets to tasks", he);
			}
		}
	}

	/***************************************************************************
	 * Retrieves the original ids of the assets assigned to a task.
	 * 
	 * @param taskId
	 *            the task id.
	 * @param context
	 *            the storage context.
	 * @return the asset original ids, or null if there are none.
	 * @throws BaseTeamsException
	 *             exception when retrieving the task assets.
	 */
	@SuppressWarnings("unchecked")
	public List<TeamsIdentifier> retrieveAssetOriginalIdsForTask(TeamsIdentifier taskId, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobTaskAssetEntity> taskAssetList = null;
		List<TeamsIdentifier> assetIdList = null;
		Session hibernateSession = context.getHibernateSession();

		Criteria criteria = hibernateSession.createCriteria(ReviewJobTaskAssetEntity.class);
		try
		{
			criteria.add(Restrictions.eq("taskId", taskId));
			taskAssetList = criteria.list();
			if (taskAssetList != null && !taskAssetList.isEmpty())
			{
				assetIdList = new ArrayList<TeamsIdentifier>();
				for (ReviewJobTaskAssetEntity entity : taskAssetList)
				{
					assetIdList.add(entity.getOriginalId());
				}
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving task assets", he);
		}

		return assetIdList;
	}

	/***************************************************************************
	 * Removes assets from a review job task, clearing the task thumbnail if it
	 * is one of the removed assets.
	 * 
	 * @param taskId
	 *            the task id.
	 * @param rvAssetIdList
	 *            the original ids of the assets to remove.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             exception when removing the assets.
	 */
	public void removeAssetsFromReviewJobTask(TeamsIdentifier taskId, List<TeamsIdentifier> rvAssetIdList, StorageContext context) throws BaseTeamsException
	{
		Session hiberSession = context.getHibernateSession();
		List<ReviewJobTaskAssetEntity> entityList = new ArrayList<ReviewJobTaskAssetEntity>();

		if (rvAssetIdList != null && !rvAssetIdList.isEmpty())
		{
			try
			{
				ReviewJobTaskEntity taskEntity = hiberSession.load(ReviewJobTaskEntity.class, taskId.asString());
				TeamsIdentifier currentThumbnailId = taskEntity.getThumbnailOriginalId();
				boolean updateTask = false;

				// make a list of entities and check each for it's thumbnail
				// status
				for (TeamsIdentifier assetId : rvAssetIdList)
				{
					ReviewJobTaskAssetEntity entity = new ReviewJobTaskAssetEntity();
					entity.setTaskId(taskId);
					entity.setOriginalId(assetId);
					// Clearing the thumbnail here only marks the task for update. The update is
					// written in the same flush as the deletes.
					if (assetId.equalsId(currentThumbnailId))
					{
						taskEntity.setThumbnailOriginalId(null);
						updateTask = true;
					}
					entityList.add(entity);
				}

				// now delete the entity set
				HibernateUtil.batchDeleteEntities(entityList, hiberSession);

				// update the task if required
				if (updateTask)
				{
					hiberSession.update(taskEntity);
				}
				hiberSession.flush();
			}
			catch (HibernateException he)
			{
				throw new BaseTeamsException("message.error.common.database.error", "Database error when removing assets from review job task.", he);
			}
		}
	}

	/***************************************************************************
	 * Retrieves the asset approvals of a review job, optionally sorted on the
	 * approval state name.
	 * 
	 * @param reviewJobId
	 *            the review job id.
	 * @param sortField
	 *            the sort field; only "approvalState.name" is supported.
	 * @param sortAscending
	 *            true if the order is ascending.
	 * @param context
	 *            the storage context.
	 * @return the list of asset approval entities.
	 * @throws BaseTeamsException
	 *             exception when retrieving the approvals.
	 */
	public List<ReviewJobAssetApprovalEntity> retrieveAssetApprovaListSorted(TeamsIdentifier reviewJobId, String sortField, boolean sortAscending, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobAssetApprovalEntity> entityList = null;

		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobAssetApprovalEntity.class);
		try
		{
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));
			// sort on approval state name
			if ("approvalState.name".equals(sortField))
			{
				if (sortAscending)
				{
					criteria.addOrder(Order.asc("approvalState.name"));
				}
				else
				{
					criteria.addOrder(Order.desc("approvalState.name"));
				}
			}
			entityList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving asset approval history list.", he);
		}
		return entityList;
	}

	/***************************************************************************
	 * This call will return the history of the approval states of a particular asset for a particular Review Job.
	 * 
	 * @param reviewJobId
	 *            the id of the review job.
	 * @param assetId
	 *            the id of the asset.
	 * @param context
	 *            the context.
	 * @return a list of the asset approval states.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetApprovalEntity> getAssetApprovalHistory(TeamsIdentifier reviewJobId, AssetIdentifier assetId, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobAssetApprovalEntity> approvalList = null;

		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobAssetApprovalEntity.class);
		try
		{
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));
			criteria.add(Restrictions.eq("assetId", assetId.getTeamsId()));
			approvalList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving asset approval history.", he);
		}
		return approvalList;
	}

	/***************************************************************************
	 * This call will return the approval state of a user for a specific asset on a particular Review Job Task.
	 * 
	 * @param taskId
	 *            The id of the Review Job Task
	 * @param assetId
	 *            the id of the asset.
	 * @param userId
	 *            the id of the user.
	 * @param context
	 *            the context.
	 * @return the approval state.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public ReviewJobAssetApprovalEntity getUserAssetApprovalStatus(TeamsIdentifier taskId, AssetIdentifier assetId, UserIdentifier userId, StorageContext context) throws BaseTeamsException
	{
		ReviewJobAssetApprovalEntity approvalEntity = null;

		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobAssetApprovalEntity.class);
		try
		{
			criteria.add(Restrictions.eq("taskId", taskId));
			criteria.add(Restrictions.eq("assetId", assetId.getTeamsId()));
			criteria.add(Restrictions.eq("userId", userId));
			approvalEntity = (ReviewJobAssetApprovalEntity) criteria.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving user asset approval status.", he);
		}
		return approvalEntity;
	}

	/**
	 * This call will return the final approval state of a asset for a review job.
	 * 
	 * @param reviewJobId
	 *            the id of the review job.
	 * @param assetId
	 *            the id of the asset.
	 * @param originalAssetId
	 *            the virtualId of the asset.
	 * @param version
	 *            the version of the asset
	 * @param context
	 *            the context.
	 * @return the approval state.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public ReviewJobAssetApprovalEntity getFinalAssetApprovalStatus(TeamsIdentifier reviewJobId, AssetIdentifier assetId, TeamsIdentifier originalAssetId, Integer version, StorageContext context) throws BaseTeamsException
	{
		ReviewJobAssetApprovalEntity approvalEntity = null;
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobAssetApprovalEntity.class);
		try
		{
			// When no asset id is given, the lookup falls back to the original id plus version. If
			// neither is given, it matches any document-level approval on the job, and
			// uniqueResult throws if there is more than one.
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));
			if (assetId != null)
			{
				criteria.add(Restrictions.eq("assetId", assetId.getTeamsId()));
			}
			else if (originalAssetId != null)
			{
				criteria.add(Restrictions.eq("originalId", originalAssetId));
				criteria.add(Restrictions.eq("assetVersion", version));
			}

			criteria.add(Restrictions.eq("docLevelApproval", true));
			approvalEntity = (ReviewJobAssetApprovalEntity) criteria.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving final asset approval status.", he);
		}
		return approvalEntity;
	}

	/***************************************************************************
	 * This call will perform saving or updating of a Review Job Asset Approval Entity To the database
	 * 
	 * @param approvalEntity
	 *            the approval entity to be saved or updated.
	 * @param context
	 *            the context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void saveOrUpdateAssetApprovalStatus(ReviewJobAssetApprovalEntity approvalEntity, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			// The comment is filled from the entity's own data before saving, so it is persisted
			// with the approval.
			approvalEntity.populateComment();
			hibernateSession.saveOrUpdate(approvalEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when saving user asset approval status.", he);
		}
	}

	/***************************************************************************
	 * This call will retrieve the list of review job asset comments for a specified asset from the database. Client can specify review job task to limit comments to that specific task,
	 * or specific user to limit comments to that specific user. The comments are ordered by review date, newest first.
	 * 
	 * @param reviewJobId
	 *            the id of the review Job.
	 * @param assetId
	 *            the id of the asset.
	 * @param taskIdFilter
	 *            the id of the review Job Task can set null if client does not want to filter by a task.
	 * @param userIdFilter
	 *            the id of the user can set to null if client does not want to filter by a user.
	 * @param context
	 *            the context.
	 * @return the list of Review Job Asset Comments retrieved.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public List<ReviewJobAssetReviewComment> retrieveAssetReviewCommentsSorted(TeamsIdentifier reviewJobId, AssetIdentifier assetId, TeamsIdentifier taskIdFilter, UserIdentifier userIdFilter,
			String sortField, Boolean sortAscending, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobAssetReviewComment> commentList = null;
		List<ReviewJobAssetCommentEntity> entityList;
		entityList = getUserAssetReviewCommentEntities(reviewJobId, assetId, taskIdFilter, userIdFilter, context);
		if (entityList != null)
		{
			commentList = new ArrayList<ReviewJobAssetReviewComment>();
			for (ReviewJobAssetCommentEntity entity : entityList)
			{
				ReviewJobAssetReviewComment reviewComment = entity.populateObjectFromEntity();
				commentList.add(reviewComment);
			}
		}
		return commentList;
	}

	/***************************************************************************
	 * This call will return the Asset Review Comments for a specific user on a specific asset on a particular review task.
	 * 
	 * @param reviewJobId
	 *            The Id of the Review Job
	 * @param assetId
	 *            the id of the asset.
	 * @param taskId
	 *            the id of the Review Job Task
	 * @param userId
	 *            the id of the user who made the comments
	 * @param context
	 *            the context.
	 * @return the list of asset review comments.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetCommentEntity> getUserAssetReviewCommentEntities(TeamsIdentifier reviewJobId, AssetIdentifier assetId, TeamsIdentifier taskId, UserIdentifier userId, StorageContext context)
			throws BaseTeamsException
	{
		List<ReviewJobAssetCommentEntity> commentList = null;

		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobAssetCommentEntity.class);
		try
		{
			Conjunction whereAnd = Restrictions.conjunction();
			whereAnd.add(Restrictions.eq("reviewJobId", reviewJobId));
			whereAnd.add(Restrictions.eq("assetId", assetId.getTeamsId()));
			if (taskId != null)
			{
				whereAnd.add(Restrictions.eq("taskId", taskId));
			}
			if (userId != null)
			{
				whereAnd.add(Restrictions.eq("userId", userId));
			}
			criteria.add(whereAnd);
			criteria.addOrder(Order.desc("reviewDate"));
			commentList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving asset approval history.", he);
		}
		return commentList;
	}

	/***************************************************************************
	 * This call will perform saving or updating of a Review Job Asset Comment Entity To the database
	 * 
	 * @param commentEntity
	 *            the comment object to be saved or updated.
	 * @param context
	 *            the context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void saveOrUpdateAssetReviewComment(ReviewJobAssetCommentEntity commentEntity, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			hibernateSession.saveOrUpdate(commentEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when saving user asset review comment.", he);
		}
	}

	/**
	 * Retrieves a list of assets that are ALL lifecycle approved for the specified review job.
	 * 
	 * @param reviewJobId
	 *            the review job id to filter on.
	 * @param context
	 *            the storage context.
	 * @return the list of asset approval entities that are lifecycle approved for a review job.
	 * @throws BaseTeamsException
	 *             exception that occurs when retrieving approval statuses.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetApprovalEntity> getLifecycleApprovedAssets(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		List<ReviewJobAssetApprovalEntity> entityList = new ArrayList<ReviewJobAssetApprovalEntity>();

		try
		{
			Query q = hibernateSession.getNamedQuery(RETRIEVE_ALL_REVIEW_JOB_LC_APPROVED_ASSETS_QUERY);
			q.setParameter(ID_PARAM, reviewJobId.asString());

			entityList = q.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occurred when retrieving asset approval states.", he);
		}

		return entityList;
	}

	/***************************************************************************
	 * This method returns true if a folder contains at least one review. False otherwise
	 * 
	 * @param folderId	The id of the folder
	 * @param context	The context
	 * @return boolean
	 */ 
	@SuppressWarnings("unchecked")
	public boolean folderHasCreativeReview(TeamsIdentifier folderId, StorageContext context) throws BaseTeamsException 
	{
		boolean hasReview = false;
		
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobEntity.class);
		try
		{
			criteria.add(Restrictions.eq("folderId", folderId));
			// This loads every job entity in the folder just to test for existence, including
			// deleted jobs.
			List<ReviewJobEntity> result = criteria.list();
			
			if(!result.isEmpty()){
				hasReview = true;
			}
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving review jobs for folder.", he);
		}
		return hasReview;
	}
	
	/***************************************************************************
	 * Method to initialize a review job Task object prior to creating a new Task.
	 * 
	 * @param reviewJobTask
	 *            the review job task to prep for creation.
	 */
	private void initReviewJobTaskForCreate(ReviewJobTask reviewJobTask)
	{
		// clear the ids that are only set on creation
		reviewJobTask.setId(null);
		reviewJobTask.setCreateDate(new Date());
		// Only statuses 1000 and 1001 are accepted on create. A null status or any other status
		// becomes 1001.
		if (reviewJobTask.getTaskStatus() == null || !(1000 == reviewJobTask.getTaskStatus().getId() || 1001 == reviewJobTask.getTaskStatus().getId()))
		{
			ReviewJobTaskStatus taskStatus = new ReviewJobTaskStatus();
			taskStatus.setId(1001);
			reviewJobTask.setTaskStatus(taskStatus);
		}
		reviewJobTask.setIsDeleted(false);
	}

	/***************************************************************************
	 * Finds the participant with the given user id on the given review job.
	 * 
	 * @param userMap
	 *            map of review job id to its participants.
	 * @param reviewJobId
	 *            the review job id.
	 * @param userId
	 *            the user id.
	 * @return the participant, or null if not found.
	 */

	private ReviewJobParticipant getUserFromMap(Map<TeamsIdentifier, List<ReviewJobParticipant>> userMap, TeamsIdentifier reviewJobId, UserIdentifier userId)
	{
		ReviewJobParticipant user = null;
		if (userMap != null)
		{
			List<ReviewJobParticipant> userList = userMap.get(reviewJobId);
			if (userList != null)
			{
				for (ReviewJobParticipant jobUser : userList)
				{
					// The given userId is dereferenced, so a null user id throws here.
					// getParticipantFromList guards against this, but this method does not.
					if (userId.equalsId(jobUser.getUserId()))
					{
						user = jobUser;
						break;
					}
				}
			}
		}
		return user;
	}

	/***************************************************************************
	 * Retrieves the participants for the the review job
	 * 
	 * @param reviewJobId
	 *            the review job id to filter on.
	 * @param sortField
	 *            the sorting criteria.
	 * @param isAscending
	 *            if ascending or descending.
	 * @param context
	 *            the storage context.
	 * @exception BaseTeamsException
	 *                if error occurs in operation.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobParticipantEntity> getparticipantListForJob(TeamsIdentifier reviewJobId, String sortField, boolean isAscending, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobParticipantEntity> participantList = null;
		// get hibernate session
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobParticipantEntity.class);
		try
		{
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));
			// add sorting functionality here
			if (sortField == null)
			{
				sortField = new String("fullName");
			}

			if (isAscending)
			{
				criteria.addOrder(Order.asc(sortField));
			}
			else
			{
				criteria.addOrder(Order.desc(sortField));
			}
			// return the list back on success
			participantList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error occured when retrieving participant list for review job.", he);
		}
		return participantList;
	}

	/**
	 * This returns the first participant with a matching user id. It returns null if the list or
	 * the user id is null, or if no participant matches.
	 */
	private ReviewJobParticipant getParticipantFromList(List<ReviewJobParticipant> participantList, UserIdentifier userId)
	{
		ReviewJobParticipant result = null;

		if (participantList != null && userId != null)
		{
			for (ReviewJobParticipant participant : participantList)
			{
				if (userId.equalsId(participant.getUserId()))
				{
					result = participant;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Given an assetId, retrieve the review job task list for that asset
	 * 
	 * @param assetOriginalId
	 * @param context
	 * @return the list of review job tasks
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobTaskAssetEntity> retrieveRJTaskListByAssetId(TeamsIdentifier assetOriginalId, StorageContext context) 
			throws BaseTeamsException
	{
		List<ReviewJobTaskAssetEntity> reviewJobTaskAssetList = null;
		
		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobTaskAssetEntity.class);
		try
		{
			criteria.add(Restrictions.eq("originalId", assetOriginalId));
			
			reviewJobTaskAssetList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving review job task list by asset id", he);
		}
		return reviewJobTaskAssetList;
	}
	
	/**
	 * Given an assetId, retrieve the review job list for that asset
	 * 
	 * @param assetOriginalId
	 * @param context
	 * @return the list of review job
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetEntity> retrieveReviewJobListByAssetId(TeamsIdentifier assetOriginalId, StorageContext context) 
			throws BaseTeamsException
	{
		List<ReviewJobAssetEntity> reviewJobAssetList = null;
		
		// set the transaction
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobAssetEntity.class);
		try
		{
			criteria.add(Restrictions.eq("originalId", assetOriginalId));
			
			reviewJobAssetList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving review job list by asset id", he);
		}
		return reviewJobAssetList;
	}

	/***************************************************************************
	 * Retrieves the job access task (task type 4) of a review job: the session user's own one when
	 * the job has several, else the first.
	 * 
	 * @param reviewJobId
	 *            the review job id.
	 * @param session
	 *            the security session.
	 * @param context
	 *            the storage context.
	 * @return the job access task, or null when the job has none.
	 * @throws BaseTeamsException
	 *             exception when retrieving the task.
	 */
	@SuppressWarnings("unchecked")
	public ReviewJobTask retrieveJobAccessTaskByJobId(TeamsIdentifier reviewJobId, SecuritySession session, StorageContext context) throws BaseTeamsException
	{
		List<ReviewJobTaskEntity> entityList = null;
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobTaskEntity.class);
		try
		{
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));
			criteria.add(Restrictions.eq("taskType.id", ReviewJobConstants.TASK_TYPE.JOB_ACCESS_TASK.getValue()));
			criteria.add(Restrictions.eq("isDeleted", false));
			entityList = criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving the job access task of a review job.", he);
		}
		if (entityList == null || entityList.isEmpty())
		{
			return null;
		}
		ReviewJobTaskEntity accessTask = entityList.get(0);
		for (ReviewJobTaskEntity entity : entityList)
		{
			if (session.getUserId() != null && entity.getUserId() != null && session.getUserId().equalsId(entity.getUserId()))
			{
				accessTask = entity;
				break;
			}
		}
		return retrieveReviewJobTaskById(new TeamsIdentifier(accessTask.getId()), session, context);
	}

	/***************************************************************************
	 * Retrieves all document level (final) asset approvals of a review job.
	 * 
	 * @param reviewJobId
	 *            the review job id.
	 * @param context
	 *            the storage context.
	 * @return the approvals.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobAssetApprovalEntity> getAllFinalAssetApprovalStatus(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobAssetApprovalEntity.class);
		try
		{
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));
			criteria.add(Restrictions.eq("docLevelApproval", true));
			return criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving final asset approval statuses.", he);
		}
	}

	/***************************************************************************
	 * Deletes one asset approval.
	 * 
	 * @param approvalEntity
	 *            the approval to delete.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void deleteAssetApprovalEntity(ReviewJobAssetApprovalEntity approvalEntity, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			hibernateSession.delete(approvalEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when deleting an asset approval.", he);
		}
	}

	/***************************************************************************
	 * Deletes a list of asset approvals.
	 * 
	 * @param approvalEntityList
	 *            the approvals to delete.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void deleteAssetApprovalEntityList(List<ReviewJobAssetApprovalEntity> approvalEntityList, StorageContext context) throws BaseTeamsException
	{
		if (approvalEntityList == null || approvalEntityList.isEmpty())
		{
			return;
		}
		Session hibernateSession = context.getHibernateSession();
		try
		{
			HibernateUtil.batchDeleteEntities(approvalEntityList, hibernateSession);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when deleting asset approvals.", he);
		}
	}

	/***************************************************************************
	 * Saves a list of new asset approvals (their comments are filled from their own data first).
	 * 
	 * @param approvalEntityList
	 *            the approvals to save.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void addAssetApprovalEntityList(List<ReviewJobAssetApprovalEntity> approvalEntityList, StorageContext context) throws BaseTeamsException
	{
		if (approvalEntityList == null || approvalEntityList.isEmpty())
		{
			return;
		}
		Session hibernateSession = context.getHibernateSession();
		try
		{
			for (ReviewJobAssetApprovalEntity approvalEntity : approvalEntityList)
			{
				approvalEntity.populateComment();
			}
			HibernateUtil.batchSaveEntities(approvalEntityList, hibernateSession);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when saving asset approvals.", he);
		}
	}

	/***************************************************************************
	 * Records the Hightail files of review job assets; a file already recorded for the same job and
	 * original asset (a new version) is replaced.
	 * 
	 * @param fileEntityList
	 *            the file records.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void addReviewJobHightailFiles(List<ReviewJobHightailFileEntity> fileEntityList, StorageContext context) throws BaseTeamsException
	{
		if (fileEntityList == null || fileEntityList.isEmpty())
		{
			return;
		}
		Session hibernateSession = context.getHibernateSession();
		try
		{
			for (ReviewJobHightailFileEntity fileEntity : fileEntityList)
			{
				Criteria criteria = hibernateSession.createCriteria(ReviewJobHightailFileEntity.class);
				criteria.add(Restrictions.eq("reviewJobId", fileEntity.getReviewJobId()));
				criteria.add(Restrictions.eq("originalAssetId", fileEntity.getOriginalAssetId()));
				ReviewJobHightailFileEntity existing = (ReviewJobHightailFileEntity) criteria.uniqueResult();
				if (existing == null)
				{
					hibernateSession.save(fileEntity);
				}
				else
				{
					existing.setReviewJobHightailFile(fileEntity.getReviewJobHightailFile());
				}
			}
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when saving review job Hightail files.", he);
		}
	}

	/***************************************************************************
	 * Retrieves the Hightail space recorded for a review job.
	 * 
	 * @param reviewJobId
	 *            the review job id.
	 * @param context
	 *            the storage context.
	 * @return the space, or null when the job has none.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public ReviewJobHightailSpace getReviewJobHightailSpace(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobHightailSpaceEntity.class);
		try
		{
			criteria.add(Restrictions.eq("hightailSpace.reviewJobId", reviewJobId));
			criteria.setMaxResults(1);
			ReviewJobHightailSpaceEntity entity = (ReviewJobHightailSpaceEntity) criteria.uniqueResult();
			return entity == null ? null : entity.getHightailSpace();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving the Hightail space of a review job.", he);
		}
	}

	/***************************************************************************
	 * Retrieves the Hightail file records of a review job.
	 * 
	 * @param reviewJobId
	 *            the review job id.
	 * @param context
	 *            the storage context.
	 * @return the file records.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobHightailFileEntity> getReviewJobHightailFiles(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobHightailFileEntity.class);
		try
		{
			criteria.add(Restrictions.eq("reviewJobId", reviewJobId));
			return criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving review job Hightail files.", he);
		}
	}

	/***************************************************************************
	 * Updates Hightail file records (their upload status, file and version ids).
	 * 
	 * @param fileEntityList
	 *            the file records.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void updateReviewJobHightailFiles(List<ReviewJobHightailFileEntity> fileEntityList, StorageContext context) throws BaseTeamsException
	{
		if (fileEntityList == null || fileEntityList.isEmpty())
		{
			return;
		}
		Session hibernateSession = context.getHibernateSession();
		try
		{
			HibernateUtil.batchUpdateEntities(fileEntityList, hibernateSession);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when updating review job Hightail files.", he);
		}
	}

	/***************************************************************************
	 * Retrieves how far the sync of a review job's assets with Hightail is.
	 * 
	 * @param reviewJobId
	 *            the review job id.
	 * @param context
	 *            the storage context.
	 * @return the sync status, or null when none is recorded.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public ReviewJobAssetsSyncStatus getReviewJobAssetsSyncStatus(TeamsIdentifier reviewJobId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			ReviewJobAssetsSyncStatusEntity entity = hibernateSession.get(ReviewJobAssetsSyncStatusEntity.class, reviewJobId);
			return entity == null ? null : entity.getReviewJobAssetsSyncStatus();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving the assets sync status of a review job.", he);
		}
	}

	/***************************************************************************
	 * Records the assets sync status of a review job, replacing the one recorded before.
	 * 
	 * @param syncStatusEntity
	 *            the sync status.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void createOrUpdateReviewJobAssetsSyncStatus(ReviewJobAssetsSyncStatusEntity syncStatusEntity, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		try
		{
			hibernateSession.merge(syncStatusEntity);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when saving the assets sync status of a review job.", he);
		}
	}

	/***************************************************************************
	 * Retrieves the assignees (assign details) of a review job task.
	 * 
	 * @param taskId
	 *            the task id.
	 * @param context
	 *            the storage context.
	 * @return the assign details.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	@SuppressWarnings("unchecked")
	public List<ReviewJobTaskAssignDetailEntity> retrieveReviewJobTaskDetailEntityListByTaskId(TeamsIdentifier taskId, StorageContext context) throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
		Criteria criteria = hibernateSession.createCriteria(ReviewJobTaskAssignDetailEntity.class);
		try
		{
			criteria.add(Restrictions.eq("reviewJobTaskId", taskId));
			return criteria.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when retrieving the assignees of a review job task.", he);
		}
	}

	/***************************************************************************
	 * Adds assignees to a review job task.
	 * 
	 * @param taskId
	 *            the task id.
	 * @param assignDetailList
	 *            the assignees with their task status.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void addAssigneesToReviewJobTask(TeamsIdentifier taskId, List<ReviewJobTaskAssignDetail> assignDetailList, StorageContext context) throws BaseTeamsException
	{
		if (assignDetailList == null || assignDetailList.isEmpty())
		{
			return;
		}
		List<ReviewJobTaskAssignDetailEntity> entityList = new ArrayList<ReviewJobTaskAssignDetailEntity>();
		for (ReviewJobTaskAssignDetail detail : assignDetailList)
		{
			ReviewJobTaskAssignDetailEntity entity = new ReviewJobTaskAssignDetailEntity();
			entity.populateEntityFromObject(taskId, detail);
			entityList.add(entity);
		}
		Session hibernateSession = context.getHibernateSession();
		try
		{
			HibernateUtil.batchSaveEntities(entityList, hibernateSession);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when adding assignees to a review job task.", he);
		}
	}

	/***************************************************************************
	 * Removes assignees from a review job task.
	 * 
	 * @param assignDetailEntityList
	 *            the assign details to remove.
	 * @param context
	 *            the storage context.
	 * @throws BaseTeamsException
	 *             an exception.
	 */
	public void removeReviewJobTaskAssigneeTask(List<ReviewJobTaskAssignDetailEntity> assignDetailEntityList, StorageContext context) throws BaseTeamsException
	{
		if (assignDetailEntityList == null || assignDetailEntityList.isEmpty())
		{
			return;
		}
		Session hibernateSession = context.getHibernateSession();
		try
		{
			HibernateUtil.batchDeleteEntities(assignDetailEntityList, hibernateSession);
			hibernateSession.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error when removing assignees from a review job task.", he);
		}
	}
}
