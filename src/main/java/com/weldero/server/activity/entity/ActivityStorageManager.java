/*
 * Reads and writes activity actions, activity definition versions, forms, placements and
 * definition locks through the Hibernate session that each call takes from its StorageContext. The
 * class is a stateless singleton, so its methods share no data between calls. Most writes flush
 * straight away, so SQL errors surface in the calling method, and the lookups that return a single
 * entity evict it so that a caller's edits persist only through an explicit update method. Each
 * stored definition version is its own row sharing the activityDefinition part, and most
 * definition queries select the current one through the latestVersion flag. The lock queries
 * filter by the mode in a LockedActivitiesCriteria and limit non-administrators to locks they
 * hold.
 */
package com.weldero.server.activity.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
import com.weldero.activity.ActivityAction;
import com.weldero.activity.ActivityDefinitionCriteria;
import com.weldero.activity.ActivityDefinitionSortField;
import com.weldero.activity.ActivityDefinitionSortValue;
import com.weldero.activity.ActivityFormCriteria;
import com.weldero.activity.ActivityFormSortField;
import com.weldero.activity.ActivityFormSortValue;
import com.weldero.activity.ActivityUnlockCriteria;
import com.weldero.activity.LockedActivitiesCriteria;
import com.weldero.common.SortOrder;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * All database access, queries of the Activity Entities are performed by the ActivityStorageManager.
 */
public class ActivityStorageManager
{
	/**
	 * Eagerly created sole instance; the private constructor below keeps callers on getInstance,
	 * and no per-call state is kept because every method takes its Hibernate session from the
	 * StorageContext argument.
	 */
	private static final ActivityStorageManager instance = new ActivityStorageManager();

	private static final Log log = LogFactory.getLog(ActivityStorageManager.class);

	/**
	 * Key of the named query that releaseActivitiesLockByCriteria runs when an administrator
	 * releases all locks; no parameters are bound to it.
	 */
	private static final String RELEASE_ACTIVITES_LOCKS_ADMIN = "com.weldero.server.activity.entity.ActivityStorageManager.RELEASE_ACTIVITES_LOCKS_ADMIN";

	private ActivityStorageManager()
	{
	}

	public final static ActivityStorageManager getInstance()
	{
		return instance;
	}

	/**
	 * Named-query key for a non-administrator releasing all locks; releaseActivitiesLockByCriteria
	 * binds the caller's user id to its lockedByUserId parameter before running it.
	 */
	private static final String RELEASE_ACTIVITES_LOCKS_NON_ADMIN = "com.weldero.server.activity.entity.ActivityStorageManager.RELEASE_ACTIVITES_LOCKS_NON_ADMIN";

	/**
	 * Named-query key for releasing locks on chosen activities; the ids are bound to it as the
	 * activityDefinitionIdList parameter list.
	 */
	private static final String RELEASE_ACTIVITES_LOCKS_BY_ACTIVITIES_ID = "com.weldero.server.activity.entity.ActivityStorageManager.RELEASE_ACTIVITES_LOCKS_BY_ACTIVITIES_ID";

	/**
	 * Registers an action.
	 * 
	 * @param activityActionEntity
	 * @param ctx
	 * @throws BaseTeamsException
	 */
	public void registerActivityAction(ActivityActionEntity activityActionEntity, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		// save makes the entity persistent in the caller's session, and the flush straight after
		// sends the insert now, so a database error is raised from this call rather than at some
		// later flush.
		session.save(activityActionEntity);
		session.flush();
	}

	public void updateActivityAction(ActivityAction activityAction, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		if (log.isDebugEnabled())
		{
			// reflectionToString walks every field, so the string is built only when debug logging
			// is on.
			log.debug("Updating activityAction." + ToStringBuilder.reflectionToString(activityAction));
		}
		try
		{
			// load returns a proxy without reading the row; if no row has this id, the failure
			// appears when setActivityAction first touches the proxy, as an
			// ObjectNotFoundException, which is a HibernateException and is rewrapped below.
			ActivityActionEntity entity = session.load(ActivityActionEntity.class, activityAction.getActionId());
			// The entity stays attached to the session, so the flush that follows writes the
			// copied values without an explicit update call.
			entity.setActivityAction(activityAction);
			session.flush();
		}
		catch (HibernateException e)
		{
			// Every Hibernate failure here becomes the common database error message key, with the
			// original exception kept as the cause.
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	/**
	 * Unregisters the action with the given id, if it exists.
	 * 
	 * @param actionId
	 * @param ctx
	 * @throws BaseTeamsException
	 */
	public void unregisterActivityAction(TeamsIdentifier actionId, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		// get returns null when no row matches, so unregistering an unknown id does nothing
		// instead of failing.
		ActivityActionEntity entity = session.get(ActivityActionEntity.class, actionId);
		if (entity != null)
		{
			session.delete(entity);
			session.flush();
		}
	}

	/**
	 * Retrieves all actions that are registered, ordered by action id
	 * 
	 * @param ctx
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<ActivityActionEntity> getActivityActionEntities(StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityActionEntity.class);
		// Ascending action id gives callers the same order on every call.
		criteria.addOrder(Order.asc("actionId"));
		return criteria.list();
	}

	public void createActivityDefinition(ActivityDefinitionEntity activityDefinitionEntity, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		session.save(activityDefinitionEntity);
		session.flush();
	}

	/**
	 * Retrieves the Activity version with the name
	 * 
	 * @param activityDefinitionName
	 * @param ctx
	 * @return
	 */
	public ActivityDefinitionEntity retrieveActivityDefinitionByName(String activityDefinitionName, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		criteria.add(Restrictions.eq("activityDefinition.name", activityDefinitionName));
		criteria.add(Restrictions.eq("latestVersion", true));
		// Every version row shares the name, so only the row flagged as the latest version is
		// selected.
		ActivityDefinitionEntity activityDefinitionEntity = (ActivityDefinitionEntity) criteria.uniqueResult();
		if (activityDefinitionEntity != null)
		{
			// Detaching the entity means a caller's later changes to it are not written by a flush
			// of this session; they reach the database only through an explicit call such as
			// updateActivityDefinition.
			session.evict(activityDefinitionEntity);
		}
		return activityDefinitionEntity;
	}

	/**
	 * Retrieves the latest version of the activity definition with the given name.
	 */
	public ActivityDefinitionEntity retrieveActivityDefinition(String activityDefinitionName, StorageContext ctx) throws BaseTeamsException
	{
		return retrieveActivityDefinition(activityDefinitionName, null, ctx);
	}

	/**
	 * Retrieves the given version of the activity definition with the given name; the latest version when version is null.
	 */
	public ActivityDefinitionEntity retrieveActivityDefinition(String activityDefinitionName, Long version, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		criteria.add(Restrictions.eq("activityDefinition.name", activityDefinitionName));
		// With a version the latest flag is ignored and that exact version row is matched, so name
		// "X" with version 2 returns the version-2 row even when version 5 is the latest.
		if (version != null)
		{
			criteria.add(Restrictions.eq("version", version.intValue()));
		}
		else
		{
			criteria.add(Restrictions.eq("latestVersion", true));
		}
		// uniqueResult returns null when nothing matches and throws when several rows match, so
		// name plus version, or name plus the latest flag, must identify at most one row.
		ActivityDefinitionEntity activityDefinitionEntity = (ActivityDefinitionEntity) criteria.uniqueResult();
		if (activityDefinitionEntity != null)
		{
			session.evict(activityDefinitionEntity);
		}
		return activityDefinitionEntity;
	}

	/**
	 * retrieves all activity definition versions with the given activity definition id
	 * 
	 * @param activityId
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<ActivityDefinitionEntity> retrieveActivityDefinitionById(TeamsIdentifier activityId, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		// Returns every version row of the definition, unordered and still attached to the
		// session, unlike the single-row lookups in this class, which evict.
		criteria.add(Restrictions.eq("activityDefinition.activityDefinitionId", activityId));
		return criteria.list();
	}

	public void updateActivityDefinition(ActivityDefinitionEntity activityDefinitionEntity, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		// update reattaches a detached entity, such as one returned by the evicting lookups, and
		// the flush writes it at once.
		session.update(activityDefinitionEntity);
		session.flush();
	}

	/**
	 * Retrieves every version of the published activity definitions (each version has its own batch job).
	 */
	@SuppressWarnings("unchecked")
	public List<ActivityDefinitionEntity> retrievePublishedActDefintions(StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		criteria.add(Restrictions.eq("activityDefinition.published", true));
		return criteria.list();
	}

	/**
	 * Retrieves the activity definition version whose Spring Batch job has the given name, or null.
	 */
	public ActivityDefinitionEntity retrieveActivityDefinitionByBatchJobName(String batchJobName, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		// Job names are matched exactly; uniqueResult throws if two version rows share one.
		criteria.add(Restrictions.eq("batchJobName", batchJobName));
		ActivityDefinitionEntity activityDefinitionEntity = (ActivityDefinitionEntity) criteria.uniqueResult();
		if (activityDefinitionEntity != null)
		{
			session.evict(activityDefinitionEntity);
		}
		return activityDefinitionEntity;
	}

	/**
	 * retrieves all the activity definitions
	 * 
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<ActivityDefinitionEntity> retrieveActivityDefinitions(StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		return criteria.list();
	}

	/**
	 * Lists the latest version of each definition, ordered and paged as the criteria ask; a null
	 * criteria returns all of them, unsorted and unpaged.
	 */
	@SuppressWarnings("unchecked")
	public List<ActivityDefinitionEntity> retrieveActivityDefinitionsByCriteria(ActivityDefinitionCriteria activityDefinitionCriteria, StorageContext ctx)
			throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);

		// Restricting to latest versions keeps the rows paged here the same as those counted by
		// retrieveActivityDefinitionsCount.
		criteria.add(Restrictions.eq("latestVersion", true));

		if (activityDefinitionCriteria != null)
		{
			// add order by if any.
			if (activityDefinitionCriteria.getActivityDefinitionSortValues() != null)
			{
				// Each sort value adds one ORDER BY term in list order, so the first entry is the
				// primary sort and later ones break ties; a sort field not mapped below is
				// skipped.
				for (ActivityDefinitionSortValue sortValue : activityDefinitionCriteria.getActivityDefinitionSortValues())
				{
					String orderValue = null;
					if (sortValue.getActivityDefinitionSortField() == ActivityDefinitionSortField.NAME)
					{
						orderValue = "activityDefinition.name";
					}
					else if (sortValue.getActivityDefinitionSortField() == ActivityDefinitionSortField.CREATE_TIME)
					{
						orderValue = "activityDefinition.createTime";
					}
					else if (sortValue.getActivityDefinitionSortField() == ActivityDefinitionSortField.LAST_UPDATED)
					{
						orderValue = "activityDefinition.lastUpdated";
					}
					else if (sortValue.getActivityDefinitionSortField() == ActivityDefinitionSortField.STATUS)
					{
						orderValue = "activityDefinition.published";
					}

					if (orderValue != null)
					{
						// Any sort order other than DESCENDING, null included, sorts ascending.
						if (sortValue.getSortOrder() == SortOrder.DESCENDING)
						{
							criteria.addOrder(Order.desc(orderValue));
						}
						else
						{
							criteria.addOrder(Order.asc(orderValue));
						}
					}
				}
			}
			else
			{
				// default sort field
				criteria.addOrder(Order.asc("activityDefinition.published"));
			}

			// Page numbers start at 1, and zero or a negative number turns paging off; for page 3
			// with page size 20, firstResult is (3 - 1) * 20 = 40 and at most 20 rows come back.
			if (activityDefinitionCriteria.getPageNumber() > 0)
			{ // we have paging enabled
				criteria.setFirstResult((activityDefinitionCriteria.getPageNumber() - 1) * activityDefinitionCriteria.getPageSize());
				criteria.setMaxResults(activityDefinitionCriteria.getPageSize());
			}
		}

		return criteria.list();
	}

	public Long retrieveActivityDefinitionsCount(StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		criteria.add(Restrictions.eq("latestVersion", true));
		// The rowCount projection over latest versions gives the number of distinct definitions,
		// returned by Hibernate as a Long.
		criteria.setProjection(Projections.rowCount());
		return (Long) criteria.uniqueResult();
	}

	public ActivityActionEntity retrieveActivityAction(TeamsIdentifier actionId, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		// Same lookup-and-evict pattern as the definition lookups: null when the id is unknown,
		// otherwise a detached action.
		ActivityActionEntity activitActionEntity = session.get(ActivityActionEntity.class, actionId);
		if (activitActionEntity != null)
		{
			session.evict(activitActionEntity);
		}
		return activitActionEntity;
	}

	/**
	 * Retrieves the latest version of the activity
	 * 
	 * @param activityDefinitionId
	 * @param ctx
	 * @return
	 * @throws BaseTeamsException
	 */
	public ActivityDefinitionEntity retrieveLatestActivityDefinition(TeamsIdentifier activityDefinitionId, StorageContext ctx) throws BaseTeamsException
	{
		ActivityDefinitionEntity activityDefinitionEntity = null;
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		// Picks the one row of this definition flagged as latest, or null when the id is unknown.
		criteria.add(Restrictions.eq("activityDefinition.activityDefinitionId", activityDefinitionId));
		criteria.add(Restrictions.eq("latestVersion", true));
		activityDefinitionEntity = (ActivityDefinitionEntity) criteria.uniqueResult();
		if (activityDefinitionEntity != null)
		{
			session.evict(activityDefinitionEntity);
		}

		return activityDefinitionEntity;
	}

	public void deleteActivityDefinitions(List<ActivityDefinitionEntity> activityDefinitionEntityList, StorageContext ctx) throws BaseTeamsException
	{
		try
		{
			Session session = ctx.getHibernateSession();
			// Deletion of the list is handed to HibernateUtil.batchDeleteEntities; the flush then
			// sends any pending statements, and a HibernateException from either step becomes the
			// common database error.
			HibernateUtil.batchDeleteEntities(activityDefinitionEntityList, session);
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	public ActivityFormEntity createActivityForm(ActivityFormEntity activityFormEntity, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		// After save the entity carries its identifier, so the same instance is returned for
		// callers to use directly.
		session.save(activityFormEntity);
		session.flush();
		return activityFormEntity;
	}

	/**
	 * retrieves Activity form with the name
	 * 
	 * @param name
	 * @param ctx
	 * @return
	 */
	public ActivityFormEntity retrieveActivityFormByName(String name, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityFormEntity.class);
		// Form names are compared exactly; more than one match makes uniqueResult throw.
		criteria.add(Restrictions.eq("activityForm.name", name));
		ActivityFormEntity activityFormEntity = (ActivityFormEntity) criteria.uniqueResult();
		if (activityFormEntity != null)
		{
			session.evict(activityFormEntity);
		}
		return activityFormEntity;
	}

	/**
	 * retrieves activity forms, sorted and paged by the given criteria
	 * 
	 * @param activityFormCriteria
	 * @param ctx
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public List<ActivityFormEntity> retrieveActivityForms(ActivityFormCriteria activityFormCriteria, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityFormEntity.class);

		// A null criteria returns all forms, unsorted and unpaged.
		if (activityFormCriteria != null)
		{
			// add order by if any.
			if (activityFormCriteria.getActivityFormSortValues() != null)
			{
				// As with definitions, each sort value adds one ORDER BY term in list order, and
				// any order other than DESCENDING sorts ascending.
				for (ActivityFormSortValue sortValue : activityFormCriteria.getActivityFormSortValues())
				{
					String orderValue = null;
					if (sortValue.getActivityFormSortField() == ActivityFormSortField.NAME)
					{
						orderValue = "activityForm.name";
					}
					else if (sortValue.getActivityFormSortField() == ActivityFormSortField.CREATE_TIME)
					{
						orderValue = "activityForm.createTime";
					}
					else if (sortValue.getActivityFormSortField() == ActivityFormSortField.LAST_UPDATED)
					{
						orderValue = "activityForm.lastUpdated";
					}

					if (orderValue != null)
					{
						if (sortValue.getSortOrder() == SortOrder.DESCENDING)
						{
							criteria.addOrder(Order.desc(orderValue));
						}
						else
						{
							criteria.addOrder(Order.asc(orderValue));
						}
					}
				}
			}
			else
			{
				// default sort field
				criteria.addOrder(Order.desc("activityForm.lastUpdated"));
			}

			// Paging is 1-based: page 1 with page size 10 starts at row 0 and returns up to 10
			// rows; page 0 or below returns everything.
			if (activityFormCriteria.getPageNumber() > 0)
			{ // we have paging enabled
				criteria.setFirstResult((activityFormCriteria.getPageNumber() - 1) * activityFormCriteria.getPageSize());
				criteria.setMaxResults(activityFormCriteria.getPageSize());
			}
		}

		return criteria.list();
	}

	public Long retrieveActivityFormsCount(StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityFormEntity.class);
		// Counts every form with no filter; retrieveActivityForms applies no filters either, so
		// this is the total its pages cover.
		criteria.setProjection(Projections.rowCount());
		return (Long) criteria.uniqueResult();
	}

	public void updateActivityForm(ActivityFormEntity activityFormEntity, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		// update reattaches a detached form, such as one from retrieveActivityForm, and writes it
		// at once.
		session.update(activityFormEntity);
		session.flush();
	}

	/**
	 * Retrieves the activity form with the given id, detached from the session.
	 * 
	 * @param id
	 * @param ctx
	 * @throws BaseTeamsException
	 */
	public ActivityFormEntity retrieveActivityForm(TeamsIdentifier id, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		ActivityFormEntity activityFormEntity = session.get(ActivityFormEntity.class, id);
		if (activityFormEntity != null)
		{
			session.evict(activityFormEntity);
		}
		return activityFormEntity;
	}

	public void saveActivityPlacement(ActivityPlacementEntity activityPlacementEntity, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		session.save(activityPlacementEntity);
		session.flush();
	}

	public void deleteActivityPlacement(TeamsIdentifier activityDefinitionId, StorageContext ctx) throws BaseTeamsException
	{
		try
		{
	
			Session session = ctx.getHibernateSession();
			// Placements are keyed by activity definition id, so each definition has at most one;
			// a missing placement is only logged.
			ActivityPlacementEntity activityPlacementEntity = session.get(ActivityPlacementEntity.class, activityDefinitionId);
			if (activityPlacementEntity != null)
			{
				session.delete(activityPlacementEntity);
				session.flush();
			}
			else
			{
				log.info("No activity Placements found for the activity definition with id :" + activityDefinitionId.toString());
			}
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	public void deleteActivityForm(TeamsIdentifier id, StorageContext ctx) throws BaseTeamsException
	{
		try
		{
	
			Session session = ctx.getHibernateSession();
			ActivityFormEntity activityFormEntity = session.get(ActivityFormEntity.class, id);
			session.delete(activityFormEntity);
			session.flush();
		}
		catch (HibernateException e)
		{
			throw new BaseTeamsException("message.error.common.database.error", "Database error", e);
		}
	}

	public void updateActivityPlacement(ActivityPlacementEntity activityPlacementEntity, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		session.update(activityPlacementEntity);
		session.flush();
	}

	public void deleteActivityPlacementLocations(Set<ActivityPlacementLocationEntity> activityPlacementLocationEntities, StorageContext ctx)
			throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		if (activityPlacementLocationEntities != null)
		{
			// Each location is deleted on its own and one flush sends them all; a null set deletes
			// nothing but the flush still runs.
			for (ActivityPlacementLocationEntity activityPlacementLocationEntity : activityPlacementLocationEntities)
			{
				session.delete(activityPlacementLocationEntity);
			}
		}
		session.flush();
	}

	@SuppressWarnings("unchecked")
	public List<ActivityPlacementEntity> retrieveActivityPlacementEntities(StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityPlacementEntity.class);
		return criteria.list();
	}

	public ActivityPlacementEntity retrieveActivityPlacement(TeamsIdentifier activityDefinitionId, StorageContext ctx) throws BaseTeamsException
	{
		Session session = ctx.getHibernateSession();
		// Keyed by definition id and detached before return, like the other single-entity lookups.
		ActivityPlacementEntity activityPlacementEntity = session.get(ActivityPlacementEntity.class, activityDefinitionId);
		if (activityPlacementEntity != null)
		{
			session.evict(activityPlacementEntity);
		}
		return activityPlacementEntity;
	}

	public Integer retrieveLockedActivitiesCountByCriteria(LockedActivitiesCriteria lockedActivitiesCriteria, SecuritySession securitySession,
			StorageContext ctx) throws BaseTeamsException
	{
		log.trace(">>retrieveLockedActivitiesCountByCriteria()");
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);

		// A filter applies only when the criteria mode selects it and its value is present; mode
		// LOCK_OWNER with owner "ops" adds lockedBy LIKE '%ops%', while a blank owner adds no
		// filter and every locked latest version is counted.
		if (lockedActivitiesCriteria.getCriteriaMode() == LockedActivitiesCriteria.CRITERIA_MODE.LOCK_OWNER
				&& StringUtils.isNotBlank(lockedActivitiesCriteria.getLockOwner()))
		{
			criteria.add(Restrictions.like("activityDefinition.lockedBy", '%' + lockedActivitiesCriteria.getLockOwner() + '%'));
		}

		if (lockedActivitiesCriteria.getCriteriaMode() == LockedActivitiesCriteria.CRITERIA_MODE.ACTIVITY_NAME
				&& StringUtils.isNotBlank(lockedActivitiesCriteria.getactivityName()))
		{
			criteria.add(Restrictions.like("activityDefinition.name", '%' + lockedActivitiesCriteria.getactivityName() + '%'));
		}

		if (lockedActivitiesCriteria.getCriteriaMode() == LockedActivitiesCriteria.CRITERIA_MODE.ACTIVITY_IDS
				&& lockedActivitiesCriteria.getActivityDefinitionIds() != null && !lockedActivitiesCriteria.getActivityDefinitionIds().isEmpty())
		{
			// The empty check keeps an IN with no values out of the query; an empty list leaves
			// the id filter off.
			criteria.add(Restrictions.in("activityDefinition.activityDefinitionId", lockedActivitiesCriteria.getActivityDefinitionIds()));
		}

		// Only current versions that are locked are counted.
		criteria.add(Restrictions.eq("latestVersion", true));
		criteria.add(Restrictions.eq("activityDefinition.locked", true));

		// Non-administrators count only the locks they hold, matched on lockedByUserId;
		// administrators count all locks.
		if (!securitySession.isSystemAdministrator())
		{
			criteria.add(Restrictions.eq("lockedByUserId", securitySession.getUserId()));
		}

		criteria.setProjection(Projections.rowCount());

		// A rowCount projection returns a Long for every result, 0 included, so intValue gives 0
		// when nothing matches.
		Long results = (Long) criteria.uniqueResult();

		log.trace("<<retrieveLockedActivitiesCountByCriteria()");

		return results.intValue();
	}

	@SuppressWarnings("unchecked")
	public List<ActivityDefinitionEntity> retrieveLockedPagedActivitiesByCriteria(LockedActivitiesCriteria lockedActivitiesCriteria, int pageIndex,
			int pageSize, SecuritySession securitySession, StorageContext ctx) throws BaseTeamsException
	{
		log.trace(">>retrieveLockedPagedActivitiesByCriteria()");
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);

		// These filters repeat those in retrieveLockedActivitiesCountByCriteria, so the count and
		// these pages describe the same rows; a change to one needs the same change in the other.
		if (lockedActivitiesCriteria.getCriteriaMode() == LockedActivitiesCriteria.CRITERIA_MODE.LOCK_OWNER
				&& StringUtils.isNotBlank(lockedActivitiesCriteria.getLockOwner()))
		{
			criteria.add(Restrictions.like("activityDefinition.lockedBy", '%' + lockedActivitiesCriteria.getLockOwner() + '%'));
		}

		if (lockedActivitiesCriteria.getCriteriaMode() == LockedActivitiesCriteria.CRITERIA_MODE.ACTIVITY_NAME
				&& StringUtils.isNotBlank(lockedActivitiesCriteria.getactivityName()))
		{
			criteria.add(Restrictions.like("activityDefinition.name", '%' + lockedActivitiesCriteria.getactivityName() + '%'));
		}

		if (lockedActivitiesCriteria.getCriteriaMode() == LockedActivitiesCriteria.CRITERIA_MODE.ACTIVITY_IDS
				&& lockedActivitiesCriteria.getActivityDefinitionIds() != null && !lockedActivitiesCriteria.getActivityDefinitionIds().isEmpty())
		{
			criteria.add(Restrictions.in("activityDefinition.activityDefinitionId", lockedActivitiesCriteria.getActivityDefinitionIds()));
		}

		criteria.add(Restrictions.eq("latestVersion", true));
		criteria.add(Restrictions.eq("activityDefinition.locked", true));

		// Ordering is added only when sort options are given; without them the row order is left
		// to the database.
		if (lockedActivitiesCriteria.getLockedActivitiesSortOptions() != null)
		{
			String sortOrder = "asc";
			String sortBy = "name"; // default sortBy
			// sort order 0 is ascending, 1 is descending
			if (lockedActivitiesCriteria.getLockedActivitiesSortOptions().getSortOrder() == 0)
			{
				sortOrder = "asc";
			}
			else if (lockedActivitiesCriteria.getLockedActivitiesSortOptions().getSortOrder() == 1)
			{
				sortOrder = "desc";
			}

			// A null sortBy keeps "name", and sort order values other than 0 and 1 stay ascending;
			// a sortBy other than "name", "lockOwner" or "id" adds no ordering.
			if (lockedActivitiesCriteria.getLockedActivitiesSortOptions().getSortBy() != null)
			{
				sortBy = lockedActivitiesCriteria.getLockedActivitiesSortOptions().getSortBy();
			}

			if (sortBy != null && !sortBy.isEmpty())
			{
				if (sortBy.equals("name"))
				{
					if (sortOrder.equals("asc"))
					{
						criteria.addOrder(Order.asc("activityDefinition.name"));
					}
					else
					{
						criteria.addOrder(Order.desc("activityDefinition.name"));
					}
				}
				else if (sortBy.equals("lockOwner"))
				{
					if (sortOrder.equals("asc"))
					{
						// Lock owners repeat across rows, so the definition id is added as a
						// tie-breaker in the same direction, which keeps the row order fixed from
						// page to page.
						criteria.addOrder(Order.asc("activityDefinition.lockedBy"));
						criteria.addOrder(Order.asc("activityDefinition.activityDefinitionId"));
					}
					else
					{
						criteria.addOrder(Order.desc("activityDefinition.lockedBy"));
						criteria.addOrder(Order.desc("activityDefinition.activityDefinitionId"));
					}
				}
				else if (sortBy.equals("id"))
				{
					if (sortOrder.equals("asc"))
					{
						criteria.addOrder(Order.asc("activityDefinition.activityDefinitionId"));
					}
					else
					{
						criteria.addOrder(Order.desc("activityDefinition.activityDefinitionId"));
					}
				}
			}
		}

		// The same owner restriction as in the count, so non-administrators page only through
		// their own locks.
		if (!securitySession.isSystemAdministrator())
		{
			criteria.add(Restrictions.eq("lockedByUserId", securitySession.getUserId()));
		}

		// pageIndex starts at 1: pageIndex 2 with pageSize 25 skips 25 rows and returns up to 25.
		criteria.setFirstResult((pageIndex - 1) * pageSize);
		criteria.setMaxResults(pageSize);
		List<ActivityDefinitionEntity> activityDefinitionEntityList = criteria.list();
		log.trace("<<retrieveLockedPagedActivitiesByCriteria()");
		return activityDefinitionEntityList;
	}

	public void releaseActivitiesLockByCriteria(ActivityUnlockCriteria activityUnlockCriteria, SecuritySession securitySession, StorageContext ctx)
			throws BaseTeamsException
	{
		log.trace(">>releaseActivitiesLockByCriteria()");
		Session session = ctx.getHibernateSession();
		// ALL releases every lock for an administrator and, for anyone else, only the locks held
		// under their user id.
		if (activityUnlockCriteria.getunlock_criteria().equals(ActivityUnlockCriteria.UNLOCK_CRITIERIA.ALL))
		{
			Query removeLocksQuery = null;

			if (securitySession.isSystemAdministrator())
			{
				removeLocksQuery = session.getNamedQuery(RELEASE_ACTIVITES_LOCKS_ADMIN);
			}
			else
			{
				removeLocksQuery = session.getNamedQuery(RELEASE_ACTIVITES_LOCKS_NON_ADMIN);
				removeLocksQuery.setParameter("lockedByUserId", securitySession.getUserId());
			}
			// A bulk update runs directly in the database and does not refresh entities already
			// held in this session, so definitions loaded earlier may still show their old lock
			// state.
			removeLocksQuery.executeUpdate();
		}
		else if (activityUnlockCriteria.getunlock_criteria().equals(ActivityUnlockCriteria.UNLOCK_CRITIERIA.ACTIVITIES_ID))
		{
			List<TeamsIdentifier> activitiesIdList = activityUnlockCriteria.getActivityIdList();
			// A null or empty list does nothing, which also keeps the named query from receiving
			// an empty parameter list.
			if (activitiesIdList != null && !activitiesIdList.isEmpty())
			{
				Query removeLocksQuery = session.getNamedQuery(RELEASE_ACTIVITES_LOCKS_BY_ACTIVITIES_ID);
				// All ids are bound at once to the single named parameter.
				removeLocksQuery.setParameterList("activityDefinitionIdList", activitiesIdList);
				removeLocksQuery.executeUpdate();
			}
		}

		log.trace("<<releaseActivitiesLockByCriteria()");

	}

	/**
	 * given an activity-id, method retrieves the count of activity definitions with the same id, thus giving versions count.
	 * 
	 * @param activityDefinitionId
	 * @param ctx
	 * @return
	 * @throws BaseTeamsException
	 */
	public Integer retrieveActivityDefinitionVersionsCount(TeamsIdentifier activityDefinitionId, StorageContext ctx) throws BaseTeamsException
	{
		log.trace(">>retrieveActivityDefinitionVersionsCount()");
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		// Each version is a separate row sharing the definition id, so the row count is the number
		// of stored versions, e.g. 5 rows for versions 1 to 5.
		criteria.add(Restrictions.eq("activityDefinition.activityDefinitionId", activityDefinitionId));
		criteria.setProjection(Projections.rowCount());
		Long results = (Long) criteria.uniqueResult();
		log.trace("<<retrieveActivityDefinitionVersionsCount()");
		return results.intValue();
	}

	/**
	 * retrieves the oldest activity definition versions for a given ACTIVITY Id. oldest version is identified by least value for version parameter.
	 * 
	 * @param activityDefinitionId
	 * @param count
	 * @param ctx
	 * @return
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings("unchecked")
	public List<ActivityDefinitionEntity> retrieveActivityVersionsToRemove(TeamsIdentifier activityDefinitionId, final int count, StorageContext ctx)
			throws BaseTeamsException
	{
		log.trace(">>retreiveOldestVersionActivityDefinition()");
		Session session = ctx.getHibernateSession();
		Criteria criteria = session.createCriteria(ActivityDefinitionEntity.class);
		criteria.add(Restrictions.eq("activityDefinition.activityDefinitionId", activityDefinitionId));
		// Ascending version order with the limit picks the oldest rows: with versions 1 to 6 and
		// count 2, versions 1 and 2 are returned, and a count at or above the number of versions
		// returns every version, the latest included.
		criteria.addOrder(Order.asc("version"));
		criteria.setMaxResults(count);
		List<ActivityDefinitionEntity> activityDefinitionEntityList = (List<ActivityDefinitionEntity>) criteria.list();
		log.trace("<<retreiveOldestVersionActivityDefinition()");
		return activityDefinitionEntityList;
	}
}
