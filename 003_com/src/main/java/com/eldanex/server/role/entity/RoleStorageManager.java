/*
 * Reads roles, restricted functionality tokens and role permissions through Hibernate criteria on
 * the session held by a StorageContext, and turns the stored entities into Role,
 * RestrictedFunctionalityToken and RolePermissions objects. It also counts users per role, finds
 * the highest role id and flushes updates. One eagerly created instance is shared and keeps no
 * per-call state; each method takes its session from the context passed in. The read methods wrap
 * Hibernate failures into BaseTeamsException through throwHibernateException. The update method
 * reports a flush failure as a duplicate-name error when the database signals a unique key
 * violation.
 */
package com.eldanex.server.role.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.RestrictedFunctionalityToken;
import com.eldanex.role.Role;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.role.RolePermission;
import com.eldanex.role.RolePermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.container.entity.AbstractStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.TeamsUserEntity;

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

/**
 * Handles all storage operations for RoleEntity objects.
 */
public final class RoleStorageManager extends AbstractStorageManager<RoleEntity>{

    /**
     * Logger shared by all callers; it receives only debug entry/exit and diagnostic messages.
     */
    private static final Log log = LogFactory.getLog(RoleStorageManager.class);
    
    /**
     * Created at class load, so getInstance needs no locking and always returns this same object.
     */
    private static final RoleStorageManager _instance = new RoleStorageManager();
    
    // Common criteria strings

    private static final String ROLE_PERMISSIONS_GROUP_ID = "groupId";
    /**
     * Criteria property on RoleEntity holding the numeric role id; retrieveAndCacheRoles compares
     * it with a Long built from the RoleIdentifier, while the groupId property above is the string
     * role id on RolePermissionEntity.
     */
    private static final String ROLE_GROUP_ID = "id";

    
    /**
     * Private so that the static instance is the only one; the entity class is handed to the
     * superclass.
     */
    private RoleStorageManager(){
        super(RoleEntity.class);
    }

    /**
     * gets the singleton instance of this storage manager
     * @return RoleStorageManager
     */
    public static final RoleStorageManager getInstance(){
        return _instance;
    }
    
    /**
     * Retrieves all Role objects
     * @param context 
     * @param session 
     * @return Role[]
     * @throws BaseTeamsException
     */
    public Role[] retrieveRoles(StorageContext context,SecuritySession session) throws BaseTeamsException{
        log.debug(">>RetrieveRoles");
        
        log.debug("<<RetrieveRoles");
        // Passing null adds no id restriction, so every role is returned, ordered by name; an
        // empty table gives an empty array.
        return retrieveAndCacheRoles(null,context);
    }
    
    /*
     * Retrieves the roles ordered by name; if a role id is given, only that role is retrieved.
     */
    private Role[] retrieveAndCacheRoles(RoleIdentifier roleId,StorageContext context) throws BaseTeamsException {
        Session hibersession = context.getHibernateSession();
        // Sorting by name fixes the order of the returned array.
        Criteria criteria = hibersession.createCriteria(RoleEntity.class).addOrder(Order.asc("name"));
        if (roleId != null){
            // The identifier's number is converted to a Long so its type matches the id property;
            // only rows whose id equals it are returned.
            criteria.add(Expression.eq(ROLE_GROUP_ID, new Long(roleId.getTeamsNumberId().longValue())));
        }
    
        Role[] userRoles = null;
        try{
            @SuppressWarnings("unchecked")
            List<RoleEntity> roles = criteria.list();
            // The array is sized to the result list and filled in the same order, so index i holds
            // the Role wrapped by the i-th entity.
            userRoles = new Role[roles.size()];
            for (int i = 0; i < roles.size(); i++) {
                RoleEntity entity = roles.get(i);
                userRoles[i] = entity.getRole();
            }
        } catch (HibernateException e) {
            // throwHibernateException always throws, so the null initial value of userRoles is
            // never returned.
            throwHibernateException("RetrieveRoles", e);
        }
        
        return userRoles;
    }


    /**
     * Retrieves a single Role object
     * @param roleId 
     * @param context 
     * @param session 
     * @return Role
     * @throws BaseTeamsException
     */
    public Role retrieveRole(RoleIdentifier roleId,StorageContext context,SecuritySession session) throws BaseTeamsException{
        log.debug(">>RetrieveRole");
        // When the id matches no row the array is empty and null is returned; otherwise the first
        // name-ordered match is returned.
        Role[] roles = retrieveAndCacheRoles(roleId,context);          
        if (roles.length == 0){
            return null;
        } else {
            return roles[0];
        }
    }

    
    /**
     * gets all restricted functionality tokens
     * @param context 
     * @param session 
     * @return RestrictedFunctionalityToken[]
     * @throws BaseTeamsException
     */
    public RestrictedFunctionalityToken[] retrieveRestrictedFunctionalityTokens(StorageContext context,SecuritySession session) throws BaseTeamsException{
        RestrictedFunctionalityToken[] tokens = null;
        log.debug(">>RetrieveRestrictedFunctionalityTokens");
        Session hibersession = context.getHibernateSession();
        // No restriction or order is added, so every token is returned in whatever order the
        // database yields.
        Criteria criteria = hibersession.createCriteria(RestrictedFunctionalityTokenEntity.class);
        
        try{
            @SuppressWarnings("unchecked")
            List<RestrictedFunctionalityTokenEntity> entities = criteria.list();
            tokens = new RestrictedFunctionalityToken[entities.size()];
            for (int i = 0; i < entities.size(); i++){
                RestrictedFunctionalityTokenEntity entity = entities.get(i);
                tokens[i] = entity.getRestrictedFunctionalityToken();
            }
            
        } catch (HibernateException e){
            throwHibernateException("RetrieveRestrictedFunctionalityTokens", e);
        }
        log.debug("<<RetrieveRestrictedFunctionalityTokens");
        return tokens;
    }
    
    /**
     * retrieves all role permissions
     * @param context 
     * @param session 
     * @return RolePermissions[]
     * @throws BaseTeamsException
     */
    public RolePermissions[] retrieveRolePermissionsForAllRoles(StorageContext context,SecuritySession session) throws BaseTeamsException {
        log.debug(">>RetrieveAllRolePermissions");

        Session hibersession = context.getHibernateSession();
        Criteria criteria = hibersession.createCriteria(RolePermissionEntity.class);
        // Ordering by groupId puts all permissions of one role next to each other, which the loop
        // below depends on because it starts a new list only when the group id changes.
        criteria.addOrder(Order.asc(ROLE_PERMISSIONS_GROUP_ID));
        HashMap<String,Vector<RolePermission>> roleToRolePermissionsList = new HashMap<String,Vector<RolePermission>>();

        // Starting value for the group being collected; stored group ids are decimal text from a
        // Long, so this cannot match the first row and the first entity always opens a new list.
        String currentRole = "xyz";
        try{
            @SuppressWarnings("unchecked")
            List<RolePermissionEntity> entities = criteria.list();
            for (int i = 0; i < entities.size(); i++){
                RolePermissionEntity entity = entities.get(i);
                // Example: rows with group ids 1, 1, 2 give the map {"1"=[p1,p2], "2"=[p3]}; the
                // first and third rows take the else branch, and the second appends to the list of
                // "1".
                if (currentRole.equals(entity.getGroupId())){
                    //add the current role permission to the list.
                    Vector<RolePermission> perms = roleToRolePermissionsList.get(currentRole);
                    perms.add(entity.getRolePermission());
                } else {
                    currentRole = entity.getGroupId();
                    Vector<RolePermission> perms = new Vector<RolePermission>();
                    perms.add(entity.getRolePermission());
                    roleToRolePermissionsList.put(currentRole, perms);
                }
                
            }
  
        } catch (HibernateException e){
            throwHibernateException("RetrieveRolePermissionsForAllRoles", e);
        }
        // Runs only after a successful read, since a failed query has already thrown from
        // throwHibernateException.
        RolePermissions[] rolePermissions = populateRolePermissions( roleToRolePermissionsList );
        log.debug("<<RetrieveAllRolePermissions");
        
        return rolePermissions;
    }
    
    
    /**
     * Turns each map entry into a RolePermissions, parsing the string key back into a Long role
     * id. The array follows HashMap key order, so the result is not sorted by role; an empty map
     * yields an empty array.
     */
    private RolePermissions[] populateRolePermissions( Map roleToRolePermissionListMap ){
        RolePermissions[] rolePermissions = new RolePermissions[roleToRolePermissionListMap.size()];
        String[] roleIds = (String[])(roleToRolePermissionListMap.keySet().toArray( new String[0] ));
        for (int i = 0; i < roleIds.length; i++ ) {
            // Keys come from getGroupId, which returns Long.toString output, so parsing them back
            // into a Long succeeds.
            RoleIdentifier roleId = new RoleIdentifier(new Long( roleIds[i] ));
            List permList = (List) roleToRolePermissionListMap.get(roleIds[i]);
            RolePermission[] perms = (RolePermission[]) (permList.toArray( new RolePermission[0] ));
            rolePermissions[i] = new RolePermissions( roleId, perms );
        }
        return rolePermissions;
    }
    
    
    /**
     * retrieves the RolePermissions 
     * @param roleIdentifier 
     * @param context 
     * @param session 
     * @return RolePermissions
     * @throws BaseTeamsException
     */
    public RolePermissions retrieveRolePermissionsForRole(RoleIdentifier roleIdentifier,StorageContext context,SecuritySession session) throws BaseTeamsException {
        log.debug(">>RetrieveRolePermissionsForRole");
        RolePermissions rolePermissionWrapper = null;
        
        Session hibersession = context.getHibernateSession();
        
        Criteria criteria = hibersession.createCriteria(RolePermissionEntity.class);
        // Group ids are stored as strings, so the role number is compared in its toString form.
        criteria.add(Expression.eq(ROLE_PERMISSIONS_GROUP_ID, roleIdentifier.getTeamsNumberId().toString()));
        try {
            
            @SuppressWarnings("unchecked")
            List<RolePermissionEntity> entities = criteria.list();
            RolePermission[] permissions = new RolePermission[entities.size()];
            for (int i = 0; i < entities.size(); i++){
                RolePermissionEntity entity = entities.get(i);
                permissions[i] = entity.getRolePermission();
            }
            
            // With no matching rows the wrapper still holds the identifier and an empty array, so
            // callers get a non-null result unless the query throws.
            rolePermissionWrapper = new RolePermissions(roleIdentifier, permissions);
            
        } catch (HibernateException e){
            throwHibernateException("RetrieveRolePermissionsForRole", e);
        }
        log.debug("<<RetrieveRolePermissionsForRole");        
        return rolePermissionWrapper;
    }
    
    /**
     * gets number of users assigned to role
     * @param roleId 
     * @param context 
     * @return int
     * @throws BaseTeamsException
     */
    public int getUserCountForRole(long roleId,StorageContext context)throws BaseTeamsException{
        Session session = context.getHibernateSession();
        // Counts user rows whose groupId equals the role id with a row-count projection, so no
        // user entities are loaded.
        Criteria cr = session.createCriteria(TeamsUserEntity.class);
        cr.add(Restrictions.eq("groupId",roleId));
        cr.setProjection(Projections.rowCount());
        // HibernateException is not caught here, so it reaches the caller unwrapped rather than as
        // a BaseTeamsException.
        Number n = (Number)cr.uniqueResult();
        
        return n.intValue();
    }
 
    /**
     * Get the highest role ID for this repository
     * @param context 
     * @return long
     * @throws BaseTeamsException
     */
    public long getHighestId(StorageContext context)throws BaseTeamsException{
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(RoleEntity.class);
        
        // Takes the largest value of the id property over all roles.
        cr.setProjection(Projections.max("id"));
        // With no roles, max returns null, so zero is returned instead.
        Number n = (Number)cr.uniqueResult();
        return n == null ? 0L : n.longValue();
    }
    
    /**
     * Wraps the given hibernate exception in a BaseTeamsException and throws it.
     * @param method name of the failing method
     * @param ex the hibernate exception
     */
    private void throwHibernateException(String method,HibernateException ex)throws BaseTeamsException{
        // The message key and the method name are passed with the Hibernate exception as cause, so
        // its stack trace is kept.
        BaseTeamsException bte = new BaseTeamsException("message.error.user.hibernate.exception","Exception in method: " + method,ex);
        
        throw bte;
    }
    
    /**
     * updates the given entity 
     * @param entity 
     * @param context 
     */
    public void update(RoleEntity entity, StorageContext context)throws BaseTeamsException {
    	// Flushing writes all pending changes in this session to the database, so a constraint
    	// violation surfaces here as a HibernateException.
    	Session session = context.getHibernateSession();
    	
		try{
			session.flush();
		} catch (HibernateException he) {
			//check if exception is due to same role name
			if ( isRoleNameUniqueConstraint(he) ) {
				// Neither branch attaches the caught exception; only a message key and text are
				// passed on.
				throw new BaseTeamsException("message.error.role.duplicate.name.key", "Role name must be unique.");
			} else {
				throw new BaseTeamsException("message.error.role.hibernate.exception", "Hibernate Exception.");	
			}
		}
		
		return;
	}
	
	/**
	 * Checks whether the exception was caused by a unique constraint violation.
	 * @param e the hibernate exception
	 * @return true if a unique constraint was violated
	 */
	private boolean isRoleNameUniqueConstraint( HibernateException e ) {
		// The decision rests on the cause's message text, not on the exception type; the top-level
		// message is only logged.
		log.debug("isRoleNameUniqueConstraint::Hibernate exception message=" + e.getMessage());
		if ( e.getCause() != null ) {
			Throwable cause = e.getCause();
			String message = cause.getMessage();
			log.debug("isRoleNameUniqueConstraint::Hibernate cause exception message=" + message);
	    	   
	    	// Oracle puts error code ORA-00001 in the message for a unique constraint violation;
	    	// any unique constraint matches, not only one on the role name.
	    	if ( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle &&
	    			message != null && message.indexOf("ORA-00001") != -1) {
	    			log.debug("Role Name Unique Constraint is violated.");
		    	    return true;
		    }
	    	// SQL Server's wording for a UNIQUE KEY violation; for any other configured database
	    	// type neither test applies and false is returned.
	    	if ( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer &&
	    			message != null && message.indexOf("Violation of UNIQUE KEY constraint") != -1) {
	    			log.debug("Role Name Unique Constraint is violated.");
		    	    return true;
		    }
	    	   
	    }
	    // Also reached when the exception has no cause.
	    return false;
	}

}
