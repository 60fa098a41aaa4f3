/*
 * Reads and updates role data through the Hibernate session each StorageContext carries. This
 * covers roles, restricted functionality tokens, permissions grouped per role, user counts per
 * role and the highest role id. The one shared instance holds a synchronized map from role name to
 * role id, which retrieveRoles and retrieveRole refresh. isNonEditableRole reads only that map, so
 * it knows a role only after one of those methods has loaded it. Fixed user-type rules decide
 * which roles a type may hold; an upgraded installation first consults the stored
 * role-to-user-type mapping. Hibernate failures are rethrown as BaseTeamsException with a message
 * key.
 */
package com.eldanex.server.role.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.InstallationTypeEnum;
import com.eldanex.role.RestrictedFunctionalityToken;
import com.eldanex.role.Role;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.role.RolePermission;
import com.eldanex.role.RolePermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserCriteria;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.container.entity.AbstractStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.TeamsUserEntity;
import com.eldanex.server.usertype.entity.UserTypeStorageManager;
import com.eldanex.usertype.UserType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public final class RoleStorageManager extends AbstractStorageManager<RoleEntity>
{


	private static final Log log = LogFactory.getLog(RoleStorageManager.class);
	/**
	 * Created when the class loads; the private constructor keeps this the only instance.
	 */
	private static final RoleStorageManager _instance = new RoleStorageManager();
	/**
	 * Permission rows are matched on groupId, which holds the role id as a string, while role rows
	 * are matched on their numeric id.
	 */
	private static final String ROLE_PERMISSIONS_GROUP_ID = "groupId";
	private static final String ROLE_GROUP_ID = "id";
	/** Role name to id of the roles read so far (by retrieveAndCacheRoles). */
	private final Map<String, RoleIdentifier> _roleNameToIdCache = Collections.synchronizedMap(new HashMap<String, RoleIdentifier>());
	
	/**
	 * Constructors are declared private to disallow new instances
	 */
	private RoleStorageManager() {
		super(RoleEntity.class);
	}
	
	
    /**
     * Returns the single instance of RoleStorageManager
     */
    public static final RoleStorageManager getInstance()
    {
        return _instance;
    }

	/**
	 * Returns the roles users of the user type may have, as validateUserTypeForRole assigns them:
	 * the administrator role for INTERNAL, the portal role for REGISTERED_CONSUMER and every
	 * other role for any other type.
	 */
	public List<RoleEntity> retrieveAllRolesByUserType(String userType, StorageContext context)
		throws BaseTeamsException
	{
		List<RoleEntity> result = new ArrayList<RoleEntity>();
		try {
			// Loads every role sorted by name and filters in memory, so the result keeps name
			// order.
			List roles = context.getHibernateSession().createCriteria(RoleEntity.class)
				.addOrder(Order.asc("name")).list();
			for (Object role : roles) {
				RoleEntity entity = (RoleEntity) role;
				// Only the role's number id decides membership; the three cases are listed at
				// isRoleOfUserType.
				if (isRoleOfUserType(userType, entity.getRole().getRoleId().getTeamsNumberId())) {
					result.add(entity);
				}
			}
		} catch (HibernateException e) {
			// throwHibernateException always throws, so the return below is reached only on
			// success.
			throwHibernateException("retrieveAllRolesByUserType", e);
		}
		return result;
	}

	/**
	 * Tells whether users of the user type may have the role. On an upgraded installation a role
	 * that the upgrade tied to a user type is allowed for that type only.
	 */
	public boolean isRoleAllowedForUserType(InstallationTypeEnum installType, String userType, Long roleId,
		StorageContext context) throws BaseTeamsException
	{
		// Only an upgraded installation consults the stored mapping; any other install type uses
		// the fixed rules below.
		if (installType == InstallationTypeEnum.UPGRADE) {
			UserType roleUserType =
				UserTypeStorageManager.getInstance().getUserTypeForRoleId(roleId, context);
			if (roleUserType != null) {
				// Names compare ignoring case. A role mapped to a type is allowed for that type
				// alone, even where the fixed rules would also allow it for others.
				return roleUserType.getName().equalsIgnoreCase(userType);
			}
		}
		// Also reached on an upgrade when no user type is mapped to the role.
		return isRoleOfUserType(userType, roleId);
	}

	/**
	 * INTERNAL, in any case, allows only the administrator role, and REGISTERED_CONSUMER allows
	 * only the portal role. Any other string, null included, allows every role except those two.
	 * For example, the administrator id with userType internal gives true, but the same id with
	 * any third type gives false.
	 */
	private boolean isRoleOfUserType(String userType, Long roleId)
	{
		boolean admin = Role.ROLE_ID_ADMINISTRATOR.getTeamsNumberId().equals(roleId);
		boolean portal = Role.ROLE_ID_PORTAL.getTeamsNumberId().equals(roleId);
		if (UserCriteria.UserTypeEnum.INTERNAL.name().equalsIgnoreCase(userType)) {
			return admin;
		}
		if (UserCriteria.UserTypeEnum.REGISTERED_CONSUMER.name().equalsIgnoreCase(userType)) {
			return portal;
		}
		return !admin && !portal;
	}

	public Role[] retrieveRoles(StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>RetrieveRoles");
		log.debug("<<RetrieveRoles");
		// Passing null selects all roles; loading them also refreshes the name-to-id cache.
		return retrieveAndCacheRoles(null, context);
	}
	
	private Role[] retrieveAndCacheRoles(RoleIdentifier roleId, StorageContext context) throws BaseTeamsException  
	{
		Session hibersession = context.getHibernateSession();
		Criteria criteria = hibersession.createCriteria(RoleEntity.class)
			.addOrder(Order.asc("name"));
		// A null roleId leaves the criteria unfiltered, so every role is read.
		if(roleId != null) {
			// The id property is compared as a Long built from the identifier's number id.
			criteria.add(Expression.eq(ROLE_GROUP_ID, new Long(roleId.getTeamsNumberId()
				.longValue())));
		}	
		Role[] userRoles = null;
		try {				
			List roles = criteria.list();
			userRoles = new Role[roles.size()];
			for(int i=0;i< roles.size();i++)
			{
				RoleEntity entity = (RoleEntity) roles.get(i);					
				userRoles[i] = entity.getRole();
				// Each loaded role records its name here; if two roles share a name, the one read
				// later replaces the earlier entry.
				_roleNameToIdCache.put(userRoles[i].getName(), userRoles[i].getRoleId());
			}
		}catch (HibernateException e) 
		{
			throwHibernateException("RetrieveRoles", e);
		}
		return userRoles;		
	}

	/**
	 * Tells whether the role of that name has fixed permissions (the administrator and no access
	 * roles), so that it is not to be changed; known from the roles read so far, false for a name
	 * not read yet.
	 */
	public boolean isNonEditableRole(String roleName)
	{
		// A name never loaded gives null, which equals neither access id, so the result is false.
		RoleIdentifier roleId = _roleNameToIdCache.get(roleName);
		return Role.ADMIN_ACCESS_ID.equals(roleId) || Role.NO_ACCESS_ID.equals(roleId);
	}

	public Role retrieveRole(RoleIdentifier roleId, StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>RetrieveRole");
		Role[] roles = retrieveAndCacheRoles(roleId, context);
		// An unknown id yields null rather than an exception.
		if(roles.length == 0) {
			return null;
		}
		return roles[0];
	}
	
	public RestrictedFunctionalityToken[] retrieveRestrictedFunctionalityTokens(StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>RetrieveRestrictedFunctionalityTokens");
		Session hibersession = context.getHibernateSession();
		// Unfiltered and unordered, so every token row is returned in whatever order the database
		// gives.
		Criteria criteria = hibersession.createCriteria(RestrictedFunctionalityTokenEntity.class);
			
		RestrictedFunctionalityToken[] tokens = null;
		try {				
			List entities = criteria.list();
			tokens = new RestrictedFunctionalityToken[entities.size()];
			for(int i=0;i< entities.size();i++)
			{
				RestrictedFunctionalityTokenEntity entity = (RestrictedFunctionalityTokenEntity) entities.get(i);
				tokens[i] = entity.getRestrictedFunctionalityToken();
			}	
		}catch (HibernateException e) 
		{
			throwHibernateException("RetrieveRestrictedFunctionalityTokens", e);
		}
		log.debug("<<RetrieveRestrictedFunctionalityTokens");
		return tokens;		
	}


	public RolePermissions[] retrieveRolePermissionsForAllRoles(
			StorageContext context, SecuritySession session) 
			throws BaseTeamsException
	{
		log.debug(">>RetrieveAllRolePermissions");
		Session hibersession = context.getHibernateSession();
		Criteria criteria = hibersession.createCriteria(RolePermissionEntity.class);
		// Sorting by groupId puts each role's rows next to each other, and the loop below depends
		// on that. It opens a new group only when the group id changes, and put would replace a
		// group met a second time.
		criteria.addOrder(Order.asc(ROLE_PERMISSIONS_GROUP_ID));
	
		HashMap roleToRolePermissionsList = new HashMap();
		// A placeholder, so the first row opens a new group.
		String currentRole = "xyz";	
			
		try {				
			List entities = criteria.list();
			for(int i=0;i<entities.size();i++)
			{
				RolePermissionEntity entity = (RolePermissionEntity) entities.get(i);
				// For rows with group ids 1, 1 and 2, the map ends as 1 to [p1, p2] and 2 to [p3].
				// String order such as 10 before 2 still keeps equal ids together.
				if(currentRole.equals(entity.getGroupId()))
				{
					Vector perms = (Vector) roleToRolePermissionsList.get(currentRole);
					perms.add(entity.getRolePermission());  		
				}	
				else 
				{
					currentRole = entity.getGroupId();
					Vector perms = new Vector();
					perms.add(entity.getRolePermission());  					
					roleToRolePermissionsList.put(currentRole, perms);
				}	
			}	
		}catch (HibernateException e) 
		{
			throwHibernateException("RetrieveRolePermissionsForAllRoles", e);
		}	
		RolePermissions[] rolePermissions = populateRolePermissions(roleToRolePermissionsList);
		log.debug("<<RetrieveAllRolePermissions");
		return rolePermissions;
	
	}

	/**
	 * Each map key is parsed as a long, so a non-numeric group id raises NumberFormatException.
	 * The output follows HashMap key order, not the sorted row order.
	 */
	private RolePermissions[] populateRolePermissions(Map roleToRolePermissionListMap){
		RolePermissions[] rolePermissions = new RolePermissions[roleToRolePermissionListMap.size()];
		String[] roleIds = (String[]) roleToRolePermissionListMap.keySet().toArray(new String[0]);

		for(int i=0;i<roleIds.length;i++){
			RoleIdentifier roleId = new RoleIdentifier(new Long(roleIds[i]));
			List permList = (List) roleToRolePermissionListMap.get(roleIds[i]);
			RolePermission[] perms = (RolePermission[]) permList.toArray(new RolePermission[0]); 
			rolePermissions[i] = new RolePermissions(roleId, perms);
		}
		return rolePermissions;
	}

	public RolePermissions retrieveRolePermissionsForRole(
			RoleIdentifier roleIdentifier, StorageContext context, SecuritySession session) 
			throws BaseTeamsException
	{
		log.debug(">>RetrieveRolePermissionsForRole");
		RolePermissions rolePermissionWrapper = null;
		Session hibersession = context.getHibernateSession();
		Criteria criteria = hibersession.createCriteria(RolePermissionEntity.class);
		// Group ids are stored as strings, so the number id is converted with toString before
		// comparing.
		criteria.add(Expression.eq(ROLE_PERMISSIONS_GROUP_ID, roleIdentifier.getTeamsNumberId().toString()));
		try {				
			List entities = criteria.list();
			// if role has no permissions, entities will be empty.
			RolePermission[] permissions = new RolePermission[entities.size()];
			for (int i=0; i<entities.size(); i++)
			{
				RolePermissionEntity entity = (RolePermissionEntity) entities.get(i);
				permissions[i] = entity.getRolePermission();
			}
			// A role with no permission rows gets a wrapper holding an empty array, not null.
			rolePermissionWrapper = new RolePermissions(roleIdentifier, permissions);
		}catch (HibernateException e) 
		{
			throwHibernateException("RetrieveRolePermissionsForRole", e);
		}

		log.debug("<<RetrieveRolePermissionsForRole");
		return rolePermissionWrapper;
	}

	/**
	 * Returns a count of the number of users in a role.
	 * 
	 * @param roleId Id of the role that we want to query.
	 * @param context Storage context.
	 * @return The number of users in the role.
	 */
	public int getUserCountForRole(long roleId, StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();
		Criteria cr = session.createCriteria(TeamsUserEntity.class);
		// Users are tied to a role through groupId, compared here as a long; the row-count
		// projection makes uniqueResult return a Number.
		cr.add(Restrictions.eq("groupId", roleId));
		cr.setProjection(Projections.rowCount());
		Number n = (Number)cr.uniqueResult();
		return n.intValue();
	}
	
	
	public int getEnabledUserCountForRole(long roleId, StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();
		Criteria cr = session.createCriteria(TeamsUserEntity.class);
		cr.add(Restrictions.eq("groupId", roleId));
		// Only users whose isDisabled flag is the string N count as enabled.
		cr.add(Restrictions.eq("isDisabled", "N"));
		cr.setProjection(Projections.rowCount());
		Number n = (Number)cr.uniqueResult();
		return n.intValue();
	}

	/**
	 * Retrieve the highest current role id.
	 */
	public long getHighestId(StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();
		Criteria cr = session.createCriteria(RoleEntity.class);
		// Takes the maximum id over all roles; with no roles, max returns null and zero is returned.
		cr.setProjection(Projections.max("id"));
		Number n = (Number)cr.uniqueResult();
		return n == null ? 0L : n.longValue();
	}
	
	private void throwHibernateException(String method, HibernateException ex) 
	throws BaseTeamsException
	{
		// Uses a fixed message key, names the calling method in the text and keeps the Hibernate
		// exception as the cause.
		throw new BaseTeamsException(
				"message.error.user.hibernate.exception",
				"Exception in method: " + method, ex);
	}
	
	
	/**
	 * Updates the state of an entity to the database.
	 */
	public void update(RoleEntity entity, StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();
		try {
			// Flushing writes every pending change in the session, not only this entity. A
			// unique-key failure becomes the duplicate role name error, and any other Hibernate
			// failure becomes the generic role error.
			session.flush();
		} catch (HibernateException he) {
			if (isRoleNameUniqueConstraint(he)) {
				throw new BaseTeamsException("message.error.role.duplicate.name.key", "Role name must be unique.");
			} else {
				throw new BaseTeamsException("message.error.role.hibernate.exception", "Hibernate Exception.");
			}
		}
	}
	
	/**
	 * Checks whether the cause of the exception is a unique constraint
	 * violation, by matching the database specific error message.
	 */
	private boolean isRoleNameUniqueConstraint(HibernateException e) {
		log.debug("isRoleNameUniqueConstraint::Hibernate exception message=" + e.getMessage());
		// Only the direct cause is examined; an exception without a cause is never reported as a
		// name clash.
		if(e.getCause() != null) {
			Throwable cause = e.getCause();
			String message = cause.getMessage();
			log.debug("isRoleNameUniqueConstraint::Hibernate cause exception message=" + message);
			// if it matches we return true
			if(message != null ) {
				String stringToLookFor = "";
				// The text searched for depends on the configured database type.
				if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
					// Oracle reports a unique key violation as ORA-00001
					stringToLookFor = "ORA-00001";
				
				}else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
					
					stringToLookFor = "violates unique constraint";
					
				}else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
					stringToLookFor = "Violation of UNIQUE KEY constraint";
				} 
				else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
					stringToLookFor = "unique constraint violated";
				}

				// A plain substring test. For example, on PostgreSQL a cause message containing
				// violates unique constraint returns true.
				if(message.indexOf(stringToLookFor) != -1) {				
					log.debug("Role Name Unique Constraint is violated.");
					return true;
				}
			}
		}
		
		return false;
	}
}
