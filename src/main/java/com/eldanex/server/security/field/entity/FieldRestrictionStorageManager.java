/*
 * Single shared data-access object that reads and writes field restrictions and their user-group
 * links through the Hibernate session held by each caller's StorageContext. Restrictions are
 * persisted as FieldRestrictionEntity wrappers and group links as UserGroupFieldRestrMapEntity
 * wrappers. Read methods return lists of these wrappers; getAllUserGroupFieldRestrictionMaps is
 * the only one that unwraps them. Batch saves and deletes go through HibernateUtil, and lookups
 * use either named queries or criteria. Each caught HibernateException is rethrown as a
 * BaseTeamsException carrying a message key. Nothing is kept between calls except the logger and
 * the single instance, so all state comes from the passed StorageContext.
 */
package com.eldanex.server.security.field.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.security.field.UserGroupFieldRestrictionMap;
import com.eldanex.server.common.entity.CriteriaBean;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;

/**
 * Storage manager class for field restriction information related data
 * 
 *
 */
@SuppressWarnings("unchecked")
public class FieldRestrictionStorageManager {
	private static Log log = LogFactory.getLog(FieldRestrictionStorageManager.class);
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final FieldRestrictionStorageManager _instance = new FieldRestrictionStorageManager();
	/**
	 * Keys of named queries resolved through Session.getNamedQuery; each value is this class's
	 * name plus the constant's own name.
	 */
	private static final String GET_RESTRICTION_FOR_USER_GROUPS_QUERY = "com.eldanex.server.security.field.entity.FieldRestrictionStorageManager.GET_RESTRICTION_FOR_USER_GROUPS_QUERY";
	private static final String GET_RESTRICTION_IDS_FOR_USER_GROUPS_QUERY = "com.eldanex.server.security.field.entity.FieldRestrictionStorageManager.GET_RESTRICTION_IDS_FOR_USER_GROUPS_QUERY";
	private static final String IS_ACTIVE_RESTRICTION_QUERY = "com.eldanex.server.security.field.entity.FieldRestrictionStorageManager.IS_ACTIVE_RESTRICTION_QUERY";
	private static final String DELETE_RESTRICTION_FROM_USER_GROUP_QUERY = "com.eldanex.server.security.field.entity.FieldRestrictionStorageManager.DELETE_RESTRICTION_FROM_USER_GROUP_QUERY";

	private FieldRestrictionStorageManager() {

	}

	public static FieldRestrictionStorageManager getInstance() {
		return _instance;
	}

	/**
	 * Add field restrictions to user groups
	 * 
	 * @param userGroups
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void addFieldRestrictionToUserGroup(List<UserGroupFieldRestrMapEntity> userGroups, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>addFieldRestrictionToUserGroup");
		Session hibernateSesison = context.getHibernateSession();

		try {
			// HibernateUtil can report failures as BaseTeamsException, not only
			// HibernateException; that is why the second catch below exists.
			HibernateUtil.batchSaveOrUpdateEntities(userGroups, hibernateSesison);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.security.field.cannot-add-restriction", "error occured while adding restriction to user group", e);
		} catch (BaseTeamsException bte) {
			// Column-too-long errors from SQL Server or Oracle are recognised only by matching
			// text in the cause's message, and they are rewrapped under the cannot-add-restriction
			// key.
			if (bte.getCause() != null && bte.getCause().getMessage() != null) {
				if (bte.getCause().getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")
						|| bte.getCause().getMessage().contains("ORA-12899: value too large for column")) {
					throw new BaseTeamsException("message.error.security.field.cannot-add-restriction", "Unable to add restriction to a user group " + bte, bte);
				}
			}
			// A cause message containing the duplicate-key text switches the key to
			// already-exists. The truncation check runs first, so a message matching both checks
			// gets cannot-add-restriction.
			if (bte.getCause() != null && bte.getCause().getMessage() != null) {
				if (bte.getCause().getMessage().contains("Cannot insert duplicate key")) {
					throw new BaseTeamsException("message.error.security.field.already-exists", "Restriction already exists on a user group " + bte, bte);
				}
			}
			// Any other failure is rewrapped with the generic add key, and the original exception
			// is kept as the cause.
			throw new BaseTeamsException("message.error.security.field.cannot-add-restriction", "error occured while adding restriction to user group" + bte, bte);
		}

		log.debug("<<<addFieldRestrictionToUserGroup");
	}

	/**
	 * Create new field restriction information
	 * 
	 * @param fieldRestriction
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public TeamsNumberIdentifier createNewRestrictionForField(FieldRestriction fieldRestriction, StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>createNewRestrictionForField");
		FieldRestrictionEntity entity = new FieldRestrictionEntity();
		entity.setFieldRestriction(fieldRestriction);
		Long id;
		Session hiberSession = context.getHibernateSession();
		try {
			// save returns the generated identifier, cast here to Long. flush sends the insert at
			// once, so database errors surface inside this try instead of at a later commit.
			id = (Long)hiberSession.save(entity);
			hiberSession.flush();
		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.cannot-create-restriction", "Unable create field restriction type" + bte, bte);
		}
		log.debug("<<<createNewRestrictionForField");
		// The returned identifier is built from save's result, not read back from the restriction.
		return new TeamsNumberIdentifier(id);
	}

	/**
	 * Get field restrictions by user group id
	 * 
	 * @param userGroupIds
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public List<FieldRestrictionEntity> getFieldRestrictionsByUsrgrpIds(List<TeamsNumberIdentifier> userGroupIds, StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>getFieldRestrictionsByUsrgrpIds");
		// The identifiers are turned into Long values so they can be bound to the query's list
		// parameter.
		List<Long> ids = FieldRestrictionUtils.generateIds(userGroupIds);
		List<FieldRestrictionEntity> restrEntity;
		Session hibernateSession = context.getHibernateSession();

		// With Hibernate, an empty list parameter can render as an invalid IN (). To avoid that,
		// no group ids becomes userGroupIds = [-1].
		if (ids == null || ids.isEmpty()) {
			ids = new ArrayList<Long>();
			ids.add(new Long(-1));
		}
		try {
			Query q = hibernateSession.getNamedQuery(GET_RESTRICTION_FOR_USER_GROUPS_QUERY);
			q.setParameterList("userGroupIds", ids);
			// The named query's select clause decides what the elements are; the list is cast
			// unchecked to FieldRestrictionEntity.
			restrEntity = q.list();

		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user-group", "Unable to get restriction for given user group" + bte, bte);
		}
		log.debug("<<<getFieldRestrictionsByUsrgrpIds");
		return restrEntity;
	}

	/**
	 * Get active field restrictions Ids by user group id
	 * 
	 * @param userGroupIds
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public List<TeamsNumberIdentifier> getFieldRestrictionIdsForUsrgrps(List<TeamsNumberIdentifier> userGroupIds, StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>getFieldRestrictionsByUsrgrpIds");
		List<Long> ids = FieldRestrictionUtils.generateIds(userGroupIds);
		List<TeamsNumberIdentifier> restrIds;
		Session hibernateSession = context.getHibernateSession();

		// Same -1 fallback as getFieldRestrictionsByUsrgrpIds, so the list parameter is never
		// empty.
		if (ids == null || ids.isEmpty()) {
			ids = new ArrayList<Long>();
			ids.add(new Long(-1));
		}
		try {
			Query q = hibernateSession.getNamedQuery(GET_RESTRICTION_IDS_FOR_USER_GROUPS_QUERY);
			q.setParameterList("userGroupIds", ids);
			// Elements are cast unchecked to TeamsNumberIdentifier, so this named query must
			// select values of that type.
			restrIds = q.list();

		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user-group", "Unable to get restriction for given user group" + bte, bte);
		}
		log.debug("<<<getFieldRestrictionsByUsrgrpIds");
		return restrIds;
	}

	/**
	 * Get field restrictions by Ids
	 * 
	 * @param restrIds
	 * @param context
	 * @throws BaseTeamsException
	 */
	public List<FieldRestrictionEntity> getFieldRestrictionsById(List<TeamsNumberIdentifier> restrIds, StorageContext context) throws BaseTeamsException {
		log.debug(">>>getFieldRestrictionsById");
		// Unlike the named-query lookups, no -1 fallback is applied here. The ids go as they are
		// to executeBatchableCriteria, which matches them against the id property.
		List<Long> ids = FieldRestrictionUtils.generateIds(restrIds);
		List<FieldRestrictionEntity> restrEntity;
		Session hibernateSession = context.getHibernateSession();

		try {
			CriteriaBean cr = new CriteriaBean(hibernateSession, FieldRestrictionEntity.class);
			// The ordering is set on the criteria before it is handed to the batching helper.
			cr.addOrder(Order.asc("id"));
			restrEntity = (List<FieldRestrictionEntity>)HibernateUtil.executeBatchableCriteria(cr, ids, context, "id");
		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to retrieve restriction " + bte, bte);
		}
		log.debug("<<<getFieldRestrictionsById");
		return restrEntity;
	}

	/**
	 * Get field restrictions by names
	 * 
	 * @param names
	 * @param context
	 * @throws BaseTeamsException
	 */
	public List<FieldRestrictionEntity> getFieldRestrictionsByName(List<String> names, StorageContext context) throws BaseTeamsException {
		log.debug(">>>getFieldRestrictionsByName");
		List<FieldRestrictionEntity> restrEntity;
		Session hibernateSession = context.getHibernateSession();

		try 
		{			
			CriteriaBean cr = new CriteriaBean(hibernateSession, FieldRestrictionEntity.class);
			// Names are matched against the name of the embedded restriction, and results are
			// sorted by that same path.
			cr.addOrder(Order.asc("fieldRestriction.name"));
			restrEntity = HibernateUtil.executeBatchableCriteria(cr, names, context, "fieldRestriction.name");
		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to retrieve restriction " + bte, bte);
		}
		log.debug("<<<getFieldRestrictionsByName");
		return restrEntity;
	}

	/**
	 * Get all field restrictions
	 * 
	 * @param context
	 * @throws BaseTeamsException
	 */
	public List<FieldRestrictionEntity> getAllFieldRestrictions(StorageContext context) throws BaseTeamsException {
		log.debug(">>>getAllFieldRestrictions");
		List<FieldRestrictionEntity> restrEntity;
		Session hibernateSession = context.getHibernateSession();

		try {
			// Reads every restriction row, ordered by id; an empty table gives an empty list.
			restrEntity = hibernateSession.createCriteria(FieldRestrictionEntity.class).addOrder(Order.asc("id")).list();
		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to retrieve restriction " + bte, bte);
		}
		log.debug("<<<getAllFieldRestrictions");
		return restrEntity;
	}

	/**
	 * Get all mappings of field restrictions to user groups
	 * 
	 * @param context
	 * @throws BaseTeamsException
	 */
	public List<UserGroupFieldRestrictionMap> getAllUserGroupFieldRestrictionMaps(StorageContext context) throws BaseTeamsException {
		log.debug(">>>getAllUserGroupFieldRestrictionMaps");
		List<UserGroupFieldRestrictionMap> maps = new ArrayList<UserGroupFieldRestrictionMap>();
		Session hibernateSession = context.getHibernateSession();

		try {
			// Each mapping entity is unwrapped so callers get UserGroupFieldRestrictionMap values.
			// The list starts empty, so no rows returns an empty list.
			List<UserGroupFieldRestrMapEntity> entities = hibernateSession.createCriteria(UserGroupFieldRestrMapEntity.class).list();
			for (UserGroupFieldRestrMapEntity entity : entities) {
				maps.add(entity.getUserGrpFldRestrMapId());
			}
		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to retrieve restriction " + bte, bte);
		}
		log.debug("<<<getAllUserGroupFieldRestrictionMaps");
		return maps;
	}

	/**
	 * Get name of all field restrictions
	 * 
	 * @param context
	 * @throws BaseTeamsException
	 */
	public List<String> getAllFieldRestrictionNames(StorageContext context) throws BaseTeamsException {
		log.debug(">>>getAllFieldRestrictionNames");
		List<String> names;
		Session hibernateSession = context.getHibernateSession();

		try {
			Criteria cr = hibernateSession.createCriteria(FieldRestrictionEntity.class);
			// The distinct projection returns each name once. For example, two restrictions named
			// A and one named B give [A, B], sorted ascending.
			cr.setProjection(Projections.distinct(Projections.property("fieldRestriction.name")));
			cr.addOrder(Order.asc("fieldRestriction.name"));
			names = cr.list();
		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-retrieving-restriction", "Unable to retrieve names of all restriction " + bte, bte);
		}
		log.debug("<<<getAllFieldRestrictionNames");
		return names;
	}

	/**
	 * Delete Field restrictions from user group
	 * 
	 * @param userGroups
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void deleteFieldRestrictionFromUserGroups(List<UserGroupFieldRestrMapEntity> userGroups, StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>deleteFieldRestrictionFromUserGroups");
		Session hibernateSesison = context.getHibernateSession();

		try {
			// Removes each mapping entity through the caller's session; failures arrive as
			// HibernateException or BaseTeamsException.
			HibernateUtil.batchDeleteEntities(userGroups, hibernateSesison);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction", "error occured while deleting the field restriction from suer group", e);
		} catch (BaseTeamsException bte) {
			// Only the truncation messages are rewrapped with the delete key. Any other
			// BaseTeamsException from HibernateUtil, including a duplicate-key one, is rethrown
			// unchanged.
			if (bte.getCause() != null && bte.getCause().getMessage() != null) {
				if (bte.getCause().getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")
						|| bte.getCause().getMessage().contains("ORA-12899: value too large for column")) {
					throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction", "Unable to delete restriction from a user group " + bte, bte);
				}
			}
			throw bte;
		}

		log.debug("<<<deleteFieldRestrictionFromUserGroups");
	}

	/**
	 * Validate if the field restriction is active
	 * 
	 * @param restrictionId
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */

	public List<UserGroupFieldRestrMapEntity> isRestrictionActive(TeamsNumberIdentifier restrictionId, StorageContext context, SecuritySession session)
			throws BaseTeamsException {
		// Returns the mapping entities the named query finds for this restriction rather than a
		// boolean, so callers judge whether it is active, for example by whether the list is
		// empty.
		log.debug(">>>isRestrictionActive");
		List<UserGroupFieldRestrMapEntity> entities;
		Session hibernateSession = context.getHibernateSession();

		try {
			Query q = hibernateSession.getNamedQuery(IS_ACTIVE_RESTRICTION_QUERY);
			// restrictionId must be non-null because its number is read here. The name
			// restirctionId must match the placeholder spelling inside the named query exactly.
			q.setParameter("restirctionId", restrictionId.getTeamsNumberId());
			entities = q.list();

		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-getting-restriction-for-user-group", "Unable to get user group for restrictions" + bte, bte);
		}
		log.debug("<<<isRestrictionActive");
		return entities;
	}

	/**
	 * Delete Field restrictions
	 * 
	 * @param entities
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void deleteFieldRestriction(List<FieldRestrictionEntity> entities, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>deleteFieldRestriction");
		Session hibernateSesison = context.getHibernateSession();
		try {
			// Deletes the given restriction entities through HibernateUtil in the caller's
			// session.
			HibernateUtil.batchDeleteEntities(entities, hibernateSesison);
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction", "error occured while deleting the field restriction", e);
		} catch (BaseTeamsException bte) {
			// As in deleteFieldRestrictionFromUserGroups, only truncation messages get the delete
			// key; every other BaseTeamsException passes through as is.
			if (bte.getCause() != null && bte.getCause().getMessage() != null) {
				if (bte.getCause().getMessage().contains("com.microsoft.sqlserver.jdbc.SQLServerException: String or binary data would be truncated")
						|| bte.getCause().getMessage().contains("ORA-12899: value too large for column")) {
					throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction", "Unable to delete restriction  " + bte, bte);
				}
			}
			throw bte;
		}
		log.debug("<<<deleteFieldRestriction");
	}

	/**
	 * Update Field restrictions
	 * 
	 * @param restriction
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void updateFieldRestriction(FieldRestriction restriction, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>updateFieldRestriction");
		Session hibersession = context.getHibernateSession();
		FieldRestrictionEntity entity;
		log.debug("Loading existing user data.");
		try {
			// get returns null when no row has this id; the next line then throws
			// NullPointerException, which the HibernateException catch does not handle.
			entity = hibersession.get(FieldRestrictionEntity.class, restriction.getId().getTeamsNumberId());
			// The creation date and creator are copied from the stored row, so an update keeps
			// them. The last-update fields come from the current time and the caller's login name.
			restriction.setCreateDate(entity.getFieldRestriction().getCreateDate());
			restriction.setLastUpdateDate(new Date());
			restriction.setCreatedBy(entity.getFieldRestriction().getCreatedBy());
			restriction.setLastUpdatedBy(session.getLoginName());
			// The loaded entity already has its id, so setting the restriction stamps that id onto
			// the incoming restriction before the update.
			entity.setFieldRestriction(restriction);
			hibersession.update(entity);
			// flush writes the change now, so database errors are raised inside this try.
			hibersession.flush();
		} catch (HibernateException ex) {
			throw new BaseTeamsException("message.error.security.field.cannot-update-restriction", "Error updating field restriction");
		}
		log.debug("<<<updateFieldRestriction");
	}

	
	/**
	 * delete Field restrictions from a user group
	 * 
	 * @param userGroupId
	 * @param restrictionIds
	 * @param context
	 * @throws BaseTeamsException
	 */

	public void deleteFieldRestrictionFromUserGroup(TeamsNumberIdentifier userGroupId, List<TeamsNumberIdentifier> restrictionIds, StorageContext context,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>deleteFieldRestrictionFromUserGroup");
		List<Long> ids = FieldRestrictionUtils.generateIds(restrictionIds);
		Session hibernateSession = context.getHibernateSession();

		// The restriction ids get the same -1 fallback as the other list-parameter queries, so no
		// ids becomes restirctionIds = [-1].
		if (ids == null || ids.isEmpty()) {
			ids = new ArrayList<Long>();
			ids.add(new Long(-1));
		}
		try {
			Query q = hibernateSession.getNamedQuery(DELETE_RESTRICTION_FROM_USER_GROUP_QUERY);
			// The names userGroupId and restirctionIds must match the named query's placeholders
			// spelled exactly as here.
			q.setParameter("userGroupId", userGroupId.getTeamsNumberId());
			q.setParameterList("restirctionIds", ids);
			// The result of list() is discarded; the named query as written decides which group
			// links are removed.
			q.list();
		} catch (HibernateException bte) {
			throw new BaseTeamsException("message.error.security.field.error-deleting-restriction-from-user-group", "Unable to delete restriction from user group "
					+ bte, bte);
		}
		log.debug("<<<deleteFieldRestrictionFromUserGroup");
	}
}
