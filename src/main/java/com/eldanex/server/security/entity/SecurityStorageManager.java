/*
 * Persists user groups and what hangs off them: group rows and their parent links, member and
 * administrator rows, policy permissions, import and preference template assignments, and a
 * per-group edit lock. The lock methods use plain JDBC on the StorageContext connection against
 * user_groups.locking_session joined to client_sessions. The rest go through the context's
 * Hibernate session with named queries, Criteria and native SQL, and turn entities into UserGroup
 * or TeamsUser objects before returning them. Most writers flush the session before returning;
 * assignOrphanedAssetsToPolicy and updatePreferenceTemplateUserGroups never call flush themselves.
 * The largest method builds the whole group tree for one policy and filters it by search text and
 * permissions.
 */
package com.eldanex.server.security.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LockException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.security.SecurityAdministrator;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupImportTemplate;
import com.eldanex.security.UserGroupPermissionsTreeNode;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.HibernateAssignmentWithNumberId;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.ParticipantDataEntity;
import com.eldanex.server.user.entity.TeamsUserEntity;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import evsara.admin.db.DBMgr;

public final class SecurityStorageManager extends 
                        BaseSecurityStorageManager
{
    private static final Log log = LogFactory.getLog(SecurityStorageManager.class);

    // named query names
    public static final String GET_USER_GROUP_CHILD_GROUPS = "com.eldanex.server.security.entity.SecurityStorageManager.GET_USER_GROUP_CHILD_GROUPS";
    /**
     * Keys passed to getNamedQuery. Each must equal a query name registered in the Hibernate
     * configuration, or the lookup fails when the method runs. GET_ALL_USER_GROUPS takes the
     * ownershipTypeList parameter list and returns UserGroupViewEntity rows. GET_USER_GROUP_USERS
     * returns pairs of user entity and participant data.
     */
    public static final String GET_ALL_USER_GROUPS = "com.eldanex.server.security.entity.SecurityStorageManager.GET_ALL_USER_GROUPS";
    public static final String GET_USER_GROUP_USERS = "com.eldanex.server.security.entity.SecurityStorageManager.GET_USER_GROUP_USERS";
    /**
     * Both admin queries are bound with the userId and entityType parameters. The candidate query
     * must return a single count, which is read as a Long.
     */
    public static final String ADMINS_ENTITIES_BY_TYPE = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMINS_ENTITIES_BY_TYPE";
    public static final String GET_COUNT_CANDIDATE_SECURITY_ADMINS = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_COUNT_CANDIDATE_SECURITY_ADMINS";
    // used in method assignOrphanedAssetsToPolicy when a policy is deleted
    public static final String GET_ASSETS_BEING_ORPHANED = "com.eldanex.server.security.entity.SecurityStorageManager.GET_ASSETS_BEING_ORPHANED";
	/**
	 * A bulk delete run through executeUpdate. It is bound with a groupId string and a teamsIdList
	 * parameter list of user ids.
	 */
	public static final String DELETE_USER_GROUP_ADMINS_QUERY = "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_USER_GROUP_ADMINS";
	/**
	 * Bound with the otdsGroupMapping parameter. Each result row is read as an Object[] holding
	 * the mapping value at index 0 and the group name at index 1.
	 */
	public static final String GET_USER_GROUPS_INFO_OTDS_MAPPING_QUERY = "com.eldanex.server.usergroup.entity.GET_USER_GROUPS_INFO_BY_OTDS_GROUP_MAPPING";
	/**
	 * Bound with importTemplateId and returns UserGroupImportTemplateEntity rows. The assign and
	 * retrieve methods for import templates both use it, so their notion of the template's groups
	 * is the same.
	 */
	public static final String GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE = "com.eldanex.server.security.entity.UserGroupImportTemplateEntity.GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE";
	
    // query parameter and property names
    public static final String OWNER_SHIP_TYPE_LIST = "ownershipTypeList";
    /**
     * These names serve twice: as Criteria property paths on the group entities and as named
     * parameters in queries. Renaming a constant therefore changes what Hibernate looks up in both
     * places.
     */
    public static final String OWNER_SHIP_TYPE = "ownershipType";
    public static final String ENTITY_TYPE = "entityType";
    public static final String SECURITY_POLICY_ID = "securityPolicyId";
    public static final String USER_GROUP_ID = "userGroupId";
    public static final String USER_ID = "userId";
    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String PATH = "path";
    public static final String PARENT_ID = "parentId";
    public static final String PARENT_GROUP_ID = "parentGroupId";
    // used in method assignOrphanedAssetsToPolicy when a policy is deleted
    public static final String SEC_POLICY_TO_DELETE = "secPolicyIdToDelete";
    public static final String OTDS_GRP_MAPPING = "otdsGroupMapping";
    public static final String IMPORT_TEMPLATE_ID = "importTemplateId";
    public static final String PREFERENCE_TEMPLATE_ID = "preferenceTemplateId";

    
    
    /**
	 * Instance Field
	 */
    private static final SecurityStorageManager _instance = new SecurityStorageManager();
    // SINGLETON pattern
    private SecurityStorageManager()
    {
    }

    /**
     * Returns the single instance, created when the class loads. The constructor is private and
     * the class final, and every field is static and final, so all callers share one object that
     * keeps no per-call state.
     */
    public final static SecurityStorageManager getInstance()
    {
        return _instance;
    }

    
    /**
     * Locks a user group for the user of the given session.
     * 
     * @param userGroupId
     * @param context
     * @param session
     * @throws BaseTeamsException
     * @throws LockException
     */
    public void lockUserGroup (TeamsNumberIdentifier userGroupId,
                                         StorageContext context,
                                         SecuritySession session)
            throws BaseTeamsException, LockException
    {
        // Get session id and userid
        long ugId = userGroupId.getTeamsNumberId ();
        // The numeric session id is what gets stored as the lock. The user id string is what gets
        // compared with the lock owner, so the same user locking from a second session is treated
        // as the owner.
        long sessionId = session.getId ();
        String currentUserId = session.getUserId ().asString ();


        if (log.isDebugEnabled ())
            log.debug ("LockUserGroup - Attempting to lock user group [" +
                       userGroupId + "]...");
        

        // Try to update the locking session
        boolean updateWorked =
            updateUserGroupLockingSession (context, ugId, sessionId);
        // A count of 1 from the conditional update means the row existed and was free, and this
        // session now holds the lock. A false result stands for two cases that the next steps
        // separate: the group does not exist, or some session already holds it.
        if (!updateWorked)
        {
            // Check if user group exists
            boolean userGroupExists = userGroupExists (userGroupId, context);
            if (!userGroupExists)
            {
                if (log.isDebugEnabled ())
                    log.debug ("LockUserGroup - User Group [" +
                               userGroupId + "] does not exist.");
                // Raises a LockException marked ENTITY_DELETED, so nothing below runs for a group
                // id that has no row.
                throwMissingUserGroupLockException(userGroupId);
            }

            // Get locking userId
            String lockUserId = getUserGroupLockUserId (context, ugId);
            // The owner is found through a join with client_sessions. A locked row whose
            // locking_session has no matching client_sessions row also gives null here and is
            // reported as an invalid state.
            if (lockUserId == null)
                throwInvalidStateException("LockUserGroup expecting not null userId.");

            // A lock already held by the same user counts as success. locking_session is not
            // rewritten, so the stored session id stays the one that first took the lock.
            if (currentUserId.equals (lockUserId))
            {
                // The user group is already locked by this user.
                // Treat this as success.
                if (log.isDebugEnabled ())
                    log.debug ("LockUserGroup - User Group [" +
                               userGroupId + "] is already locked by current user ["
                               + lockUserId + "].");
            }
            else
            {
                // Lock owned by another user. Throw exception
                TeamsIdentifier lockTeamsUserId =
                    new TeamsIdentifier(lockUserId);
                if (log.isDebugEnabled ())
                    log.debug ("LockUserGroup - User Group [" +
                               userGroupId + "] is locked by another user ["
                               + lockUserId + "].");
                // The owner's user id string is wrapped as a TeamsIdentifier, so the LockDetails
                // in the exception can name who holds the lock.
                throwAlreadyLockedUserGroupLockException (userGroupId,
                                                          lockTeamsUserId);
            }
        }
        else
        {
            if (log.isDebugEnabled ())
                log.debug ("LockUserGroup - Succeeded for User Group [" +
                           userGroupId + "].");
        }        
    }


    /**
     * Attempts to update the locking session id on the user group.
     * @param context
     * @param userGroupId
     * @param clientSessionId
     * @return
     * @throws BaseTeamsException
     */
    private boolean updateUserGroupLockingSession (StorageContext context, 
                                                   long userGroupId, 
                                                   long clientSessionId)
        throws BaseTeamsException
    {
        // The where clause matches only a row whose locking_session is null, and the database
        // checks and writes it in one statement. When two sessions race for the same free group,
        // at most one update changes the row and sees a count of 1.
        PreparedStatement stmt = null;
        try
        {
            // Update in database
            Connection conn = context.getJDBCConnection ();
            String stmtStr =
                "update user_groups set locking_session = ? where id = ? and locking_session is null";
            log.debug ("UpdateUserGroupLockingSession - Update statement: " + stmtStr);
            stmt = conn.prepareStatement (stmtStr);
            stmt.setLong (1, clientSessionId);
            stmt.setLong (2, userGroupId);
            int rc = stmt.executeUpdate ();
            // Example: group 42 is free and session 7 calls. rc is 1 and flag is true. A later
            // call from session 9 matches no row, so rc is 0 and flag is false. A non-existent id
            // also gives 0.
            boolean flag = (rc == 1);
            if (log.isDebugEnabled ())
                log.debug ("UpdateUserGroupLockingSession - Update succeeded flag [" +
                           flag + "].");            
            return flag;
        }
        catch (SQLException e)
        {
            // throwSQLException is the base-class handler for the database error. The false
            // returned below reaches the caller only if that handler returns normally.
            throwSQLException(e);
            return false;
        }
        finally
        {
            // The statement is closed on every path. A failure while closing is only logged, so it
            // cannot replace the method's result or its exception.
            try
            {
                if (stmt != null)
                    stmt.close ();
            }
            catch (SQLException e)
            {
                log.warn ("UpdateUserGroupLockingSession - Unable to close SQL object.", e);
            }
        }
    }    


    /**
     * Returns the userId for the lock of the user group.
     * If the user group isn't currently locked the method returns null.
     * @param context
     * @param userGroupId
     * @return
     */
    private String getUserGroupLockUserId (StorageContext context,
                                           long userGroupId)
        throws BaseTeamsException
    {
        // Joins user_groups to client_sessions on the locking session id and returns that
        // session's user id. It reads only; it never changes the lock.
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try
        {
            // Select from database
            Connection conn = context.getJDBCConnection ();
            String stmtStr = "select cs.user_id from client_sessions cs, user_groups ug " +
                "where ug.id = ? and ug.locking_session = cs.session_id";
            log.debug ("GetUserGroupLockUserId - Query: " + stmtStr); 
            stmt = conn.prepareStatement (stmtStr);
            stmt.setLong (1, userGroupId);
            rset = stmt.executeQuery ();
            // Only the first row is read. null means the group is unlocked, does not exist, or
            // points to a session with no client_sessions row.
            if (rset.next ())
            {
                String userId = rset.getString (1);
                if (log.isDebugEnabled ())
                    log.debug ("GetUserGroupLockUserId - returns userid [" +
                               userId + "].");
                return userId;
            }
            else
            {
                log.debug ("GetUserGroupLockUserId - returns userid [null]. User Group was not locked.");
                return null;
            }
        }
        catch (SQLException e)
        {
            throwSQLException(e);
            return null;
        }
        finally
        {
            try
            {
                // The result set is closed before its statement. If closing the result set throws,
                // the statement close is skipped and the failure is only logged.
                if (rset != null)
                    rset.close ();
                if (stmt != null)
                    stmt.close ();
            }
            catch (SQLException e)
            {
                log.warn ("GetUserGroupLockUserId - Unable to close SQL object.", e);
            }
        }
    }


    /**
     * Returns true if the user group exists.
     * @param userGroupId
     * @param context
     * @return
     */
    public boolean userGroupExists (TeamsNumberIdentifier userGroupId,
                                    StorageContext context)
                                    throws BaseTeamsException
    {
        try
        {
            // Select from database
            Session hiberSession = context.getHibernateSession ();
            // Hibernate's get returns null instead of throwing when no row has the id, and the
            // flag below depends on that.
            UserGroupEntity entity =
                                     hiberSession.get(UserGroupEntity.class,
                                         userGroupId.getTeamsNumberId());
            boolean flag = (entity != null);
            if (log.isDebugEnabled ())
                log.debug ("UserGroupExists - The user group [" + userGroupId +
                           "] exists flag is [" + flag + "].");
            return flag;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return false;
        }
    }


    /**
     * Builds a LockException whose LockFailedData says ENTITY_DELETED, with a null lock owner, the
     * current time and lock type UNIT_LOCK. It always throws and never returns normally.
     */
    private void throwMissingUserGroupLockException (TeamsIdentifier userGroupId)
        throws LockException
    {
        if (log.isDebugEnabled ())
            log.debug ("ThrowMissingUserGroupLockException - User Group [" +
                       userGroupId + "] cannot be locked. It does not exist.");

        // Set lockData for error
        TeamsIdentifier currentLockOwnerId = null;
        Date lockDate = new Date ();
        String lockType = "UNIT_LOCK";
        LockFailedData.LockFailureEnum groupDeleted =
            LockFailedData.LockFailureEnum.ENTITY_DELETED;
        LockDetails lockDetails =
            new LockDetails (userGroupId, currentLockOwnerId, lockDate, lockType);
        LockFailedData lockData = new LockFailedData
                (groupDeleted, lockDetails);

        // Throw exception
        LockException ex = new LockException (lockData);
        ex.setDebugMessage("ThrowMissingUserGroupLockException - " +
                           "User Group [" +
                           userGroupId + "] cannot be locked. It does not exist.");
        throw ex;                
    }


    /**
     * Same shape as the missing-group exception, but marked LOCKED_BY_ANOTHER_USER and carrying
     * the owner id found through client_sessions. The caller can then report who holds the lock.
     */
    private void throwAlreadyLockedUserGroupLockException
        (TeamsIdentifier userGroupId, TeamsIdentifier currentLockOwnerId)
        throws LockException
    {
        if (log.isDebugEnabled ())
            log.debug ("ThrowAlreadyLockedUserGroupLockException - User Group [" +
                       userGroupId + "] is already locked by user [" +
                       currentLockOwnerId + "].");

        // Set lockData for error
        Date lockDate = new Date ();
        String lockType = "UNIT_LOCK";
        LockFailedData.LockFailureEnum alreadyLocked =
            LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER;
        LockDetails lockDetails =
            new LockDetails (userGroupId, currentLockOwnerId, lockDate, lockType);
        LockFailedData lockData = new LockFailedData
                (alreadyLocked, lockDetails);

        // Throw exception
        LockException ex = new LockException (lockData);
        ex.setDebugMessage("ThrowAlreadyLockedUserGroupLockException - " +
                           "User Group [" +
                           userGroupId + "] is already locked by user [" +
                           currentLockOwnerId + "].");
        throw ex;                
    }


    /**
     * Unlocks a user group. 
     *
     * @param userGroupId
     * @param failSilently if true, a lock held by another user is logged and
     *                     released instead of raising an error
     * @param context
     * @param session
     * @throws BaseTeamsException
     */
    public void unLockUserGroup (TeamsNumberIdentifier userGroupId, 
                                 boolean failSilently,
                                 StorageContext context, 
                                 SecuritySession session)
        throws BaseTeamsException
    {
        if (log.isDebugEnabled ())
            log.debug ("UnLockUserGroup - Attempting unlock of User Group [" +
                       userGroupId + "], Fail Silently Flag [" +
                       failSilently + "] ...");

        PreparedStatement stmt = null;
        try
        {
            // Check if locked
            String currentUserId = session.getUserId ().asString ();
            // The current owner is read first. This costs one query, but lets an unlock of an
            // unlocked or non-existent group return quietly, so unlocking twice does no harm.
            String lockUserId = getUserGroupLockUserId (context,
                                                        userGroupId.getTeamsNumberId ());
            if (lockUserId == null)
            {
                // Group was not locked. Nothing to do.
                if (log.isDebugEnabled ())
                    log.debug ("UnLockUserGroup - User Group [" +
                               userGroupId + "] is not locked. Nothing to do.");
                return;
            }
            
            // Must be locked by this user.            
            if (! lockUserId.equals (currentUserId) && ! failSilently)
            {
                // Without failSilently, a lock held by another user stays in place. The
                // BaseTeamsException carries the group id, the current user id and the lock
                // owner's id in its data map.
                log.debug ("UnLockUserGroup - User trying to unlock user group is different that user who locked group.");
                BaseTeamsException ex =
                    new BaseTeamsException ("message.error.security.user.group.invalid.unlock",
                                     "User trying to unlock user group is different that user who locked group.");
                ex.setMessageId("message.error.security.user.group.invalid.unlock");
                Map map = new HashMap ();
                map.put ("User Group Id", userGroupId);
                map.put ("Current User Id", currentUserId);
                map.put ("Lock User Id", lockUserId);
                ex.setData (map);
                throw ex;                
            }

            if (!lockUserId.equals (currentUserId) && failSilently)
            {
                // With failSilently, the mismatch is logged at error level and the method falls
                // through to the update below. It then clears the lock even though another user
                // holds it.
                log.error ("UnLockUserGroup - User trying to unlock user group is different that user who locked group.");
                StringBuilder buff =
                    new StringBuilder ("UnLockUserGroup - UserGroupId [").
                    append (userGroupId).append ("], Current UserId [ ").
                    append (currentUserId).append ("], Lock UserId [").
                    append (lockUserId).append ("].");
                log.error (buff.toString ());
            }

            // Update the record
            long groupId = userGroupId.getTeamsNumberId ();
            // Clears the lock by id alone. The checks above have already decided whether this
            // caller may do so.
            String stmtStr = "update user_groups set locking_session = null " +
                "where id = ?";
            log.debug ("UnLockUserGroup - Update statement: " + stmtStr); 
            Connection conn = context.getJDBCConnection ();
            stmt = conn.prepareStatement (stmtStr);
            stmt.setLong (1, groupId);
            int rc = stmt.executeUpdate ();
            // rc 0 means the row was not found when the update ran, although the owner read above
            // had found it locked. This is reported through throwInvalidStateException.
            if (rc == 0)
                throwInvalidStateException ("SecurityStorageManager.unLockUserGroup unlock " +
                                            "update statement failed.");
            
            if (log.isDebugEnabled ())
                log.debug ("UnLockUserGroup - Unlock of User Group [" + userGroupId +
                           "] succeeded.");
        }
        catch (SQLException e)
        {
            throwSQLException(e);
        }
        finally
        {
            try
            {
                if (stmt != null)
                    stmt.close ();
            }
            catch (SQLException e)
            {
                log.warn ("UnLockUserGroup - Unable to close SQL object.", e);
            }
        }
    }


    /**
     * Returns true if the user group is locked by the current user. Otherwise, false.
     * @param userGroupId
     * @param context
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public boolean userGroupIsLocked (TeamsNumberIdentifier userGroupId, 
                                      StorageContext context,
                                      SecuritySession session)
        throws BaseTeamsException
    {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try
        {
            // Select from database
            StringBuilder buff = new StringBuilder ();
            // Counts rows where the group's locking session belongs to this session's user. A lock
            // taken by any session of the same user counts, not just one taken by the calling
            // session.
            buff.append ("select count(*) from user_groups ug, client_sessions cs ");
            buff.append ("where ug.id=? and ug.locking_session = cs.session_id and cs.user_id = ?");
            String stmtStr = buff.toString ();
            log.debug ("UserGroupIsLocked - Query: " + stmtStr);
            long groupId = userGroupId.getTeamsNumberId ();
            String userId = session.getUserId ().asString ();
            Connection conn = context.getJDBCConnection ();
            stmt = conn.prepareStatement (stmtStr);
            stmt.setLong (1, groupId);
            stmt.setString (2, userId);
            rset = stmt.executeQuery ();
            if (rset.next ())
            {
                long count = rset.getLong (1);
                // Only a count of exactly 1 returns true. 0 covers an unlocked group, a
                // non-existent group, and a lock held by another user.
                if (count == 1)
                {
                    log.debug ("UserGroupIsLocked - returns [true].");
                    return true;
                }
            }
            log.debug ("UserGroupIsLocked - returns [false].");
            return false;
        }
        catch (SQLException e)
        {
            throwSQLException(e);
            return false;
        }
        finally
        {
            try
            {
                if (rset != null)
                    rset.close ();
                if (stmt != null)
                    stmt.close ();
            }
            catch (SQLException e)
            {
                log.warn ("SecurityStorageManager.userGroupIsLocked Unable to close SQL object.", e);
            }
        }
    }




    /**
     * This method retrieves a set of user groups with the given ids.
     * Only public user groups are retrieved. The user groups are sorted by path.
     */
    public List retrieveUserGroups(List groupIDs,
                                   StorageContext context, 
                                   SecuritySession session)
                                 throws BaseTeamsException
    {
        log.trace(">>>RetrieveUserGroups");
        try
        {
            Session hibersession = context.getHibernateSession();

            // build an array of Long ids to retrieve from the given
            // TeamsNumberIdentifier, String, Integer or Long elements
            Long[] idArray = new Long[groupIDs.size()];
            // Accepts mixed element types. Example: ["5", Integer 7, Long 9, a
            // TeamsNumberIdentifier for 12] becomes {5, 7, 9, 12}. A String that is not a number
            // throws NumberFormatException from the Long constructor, which the HibernateException
            // handler does not catch. Any other element type goes to
            // throwInvalidParameterException.
            for (int i = 0; i < groupIDs.size(); i++)
            {
                Object obj = groupIDs.get(i);
                if (obj instanceof TeamsNumberIdentifier)
                {
                    TeamsNumberIdentifier tnId = (TeamsNumberIdentifier)obj;
                    idArray[i] = tnId.getTeamsNumberId();
                }
                else if (obj instanceof String)
                {
                    String sId = (String)obj;
                    idArray[i] = new Long(sId);
                }
                else if (obj instanceof Integer)
                {
                    Integer iId = (Integer)obj;
                    idArray[i] = new Long(iId.longValue());
                }
                else if (obj instanceof Long)
                {
                    Long lId = (Long)obj;
                    idArray[i] = lId;
                }
                else
                    throwInvalidParameterException("User group Id list contains invalid element type.");
            }

            // Queries the view entity, whose rows carry the path used for ordering. Only PUBLIC
            // groups among the ids come back, so ids of other ownership types or with no row are
            // silently absent, and the result can be shorter than the input.
            Criteria criteria = hibersession.createCriteria(UserGroupViewEntity.class);
            criteria.add(Expression.in(ID, idArray))
                    .add(Expression.eq(OWNER_SHIP_TYPE, "PUBLIC"))
                    .addOrder(Order.asc(PATH));

            List usergroups = criteria.list();

            // convert from the list of UserGroupEntity objects
            // to a list of Java objects
            List returnList = new ArrayList();
            for (int i=0; i < usergroups.size(); i++)
            {
                UserGroupEntity entity = (UserGroupEntity)usergroups.get(i);
                returnList.add(entity.getUserGroup());
            }
            log.debug("<<<RetrieveUserGroups");
            return returnList;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            log.trace("<<<RetrieveUserGroups");
            return null;
        }
    }

    /**
     * This method retrieves SystemRoot user group.
     * 
     */
    public UserGroup retrieveSystemRootUserGroup(StorageContext context, 
                                   SecuritySession session)
                                 throws BaseTeamsException
    {
        try
        {
            Session hibersession = context.getHibernateSession();
            // The system root is the group with id 1, loaded through the view entity and converted
            // to a UserGroup.
            UserGroupEntity entity = (UserGroupEntity)hibersession.get(UserGroupViewEntity.class, new Long(1L));
            return entity.getUserGroup();
         }  
         catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
        
                                   }                            
    /**
     * This method retrieves all top level user groups and returns them as a list,
     * sorted by name. Only group properties are returned, not children.
     * This does not retrieve non-public user groups.
     */
    public List retrieveRootUserGroups (StorageContext context,
                                        SecuritySession session)
                                      throws BaseTeamsException
    {
        String method = "RetrieveRootUserGroups";
        log.trace(method);
        try
        {        
            Session hibersession = context.getHibernateSession();
            // Top level here means the direct children of group 1, which parentId equal to 1
            // selects; group 1 itself is not in the list. Only PUBLIC groups are kept, ordered by
            // name, and they are returned without their children.
            List entityList = hibersession.createCriteria(UserGroupEntity.class)
            					.add(Expression.eq(PARENT_ID, new Long(1L)))
            					.add(Expression.eq(OWNER_SHIP_TYPE, "PUBLIC"))
            					.addOrder(Order.asc(NAME)).list();
			
            //convert from the list of UserGroupEntity objects
            // to a list of Java objects
            List groupList = new ArrayList();
            for (int i=0; i< entityList.size(); i++)
            {
                UserGroupEntity entity = (UserGroupEntity)entityList.get(i);
                groupList.add(entity.getUserGroup());
            }            
            return groupList;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }



    /**
     * Returns a list of child UserGroups for a given parent UserGroup ID.  
     */
    public List retrieveUserGroupChildGroups(TeamsNumberIdentifier tnId,
                                             StorageContext context, 
                                             SecuritySession session)
                                           throws BaseTeamsException
    {
        String method = "RetrieveUserGroupChildGroups";
        log.trace(method);
        try
        {
            Session hibersession = context.getHibernateSession();
            long parentUserGroupId = tnId.getTeamsNumberId();

            // Children are found through the named query bound with parentGroupId. Any ordering or
            // ownership filter lives in that query's definition, not in this method.
            Query query = hibersession.getNamedQuery (GET_USER_GROUP_CHILD_GROUPS);
            query.setLong(PARENT_GROUP_ID, parentUserGroupId);
            List entityList = query.list();
            
            //convert from the list of UserGroupEntity objects
            // to a list of Java objects
            List groupList = new ArrayList();
            for (int i=0; i< entityList.size(); i++)
            {
                UserGroupEntity entity = (UserGroupEntity)entityList.get(i);
                groupList.add(entity.getUserGroup());
            }            
            return groupList;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }

    /**
     * This method retrieves user group parentage of the specified user group. 
     * The returned list contains a series of UserGroup objects starting with the
     * top-most ancestor, ending at the specified user group. 
     */
    public List retrieveUserGroupParentage (TeamsNumberIdentifier userGroupId,
                                            StorageContext context,
                                            SecuritySession session)
                                          throws BaseTeamsException
    {
        String method = "RetrieveUserGroupParentage";
        log.trace(method);
            
        try {
            Session hibersession = context.getHibernateSession();
            List userGroups = new ArrayList();
            Long groupIdToLoad = userGroupId.getTeamsNumberId();
            // Walks from the given group up through parentId, one get per level. Example: group 12
            // has parent 5, 5 has parent 1, and 1 has none. The loop collects 12, 5, 1, and the
            // reverse below returns 1, 5, 12.
            while (groupIdToLoad != null) {  // null parent means group ID 1
                UserGroupEntity entity = (UserGroupEntity)hibersession.get(UserGroupViewEntity.class, groupIdToLoad);
                userGroups.add(entity.getUserGroup());
                groupIdToLoad = entity.getParentId();
            }
            
            Collections.reverse(userGroups);  // reverse the list for easier display
            return userGroups;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }    
    }

    /**
     * This method retrieves all user groups of the given ownership types in an array.
     */
    public UserGroup[] retrieveAllUserGroups(String[] ownershipTypes, 
                                             StorageContext context, 
                                             SecuritySession session)
                                           throws BaseTeamsException
    {
        log.trace(">>>RetrieveAllUserGroups. This version uses USER_GROUPS_VIEW.");
        long startTime = System.currentTimeMillis ();

        Session hibersession = context.getHibernateSession();
        UserGroup[] groupArray = null;
        try
        {
            Query query = hibersession.getNamedQuery (GET_ALL_USER_GROUPS);
            // The ownership types are bound as one parameter list, so the query returns groups of
            // any of the given types in a single call.
            query.setParameterList(OWNER_SHIP_TYPE_LIST, ownershipTypes);
            List list = query.list();
            // An empty result gives an empty array, not null. Each row is converted in query
            // order.
            if (list == null)
                return null;
            groupArray = new UserGroup[list.size()];
            for (int i = 0; i < list.size(); i++){
                UserGroupViewEntity entity = (UserGroupViewEntity)list.get(i);
                groupArray[i] = entity.getUserGroup();
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }                
        if (log.isDebugEnabled ())
        {
            long stopTime = System.currentTimeMillis ();
            // Elapsed time in seconds from millisecond timestamps: 1500 ms becomes 1.5. It is
            // computed only when debug logging is on.
            double elapsedSeconds = ((double) (stopTime - startTime)) / 1000.0d;
            StringBuilder buff = new StringBuilder ("<<<RetrieveAllUserGroups. Elapsed time is [").
                append (elapsedSeconds).append ("] seconds.");
            log.debug (buff.toString ());
        }
        // If throwHibernateException returns normally, the caller gets whatever groupArray held
        // when the error happened, which may still be null.
        return groupArray;
    }

    /**
     * This method retrieve all users who are administrators of a given user group.
     * The list is sorted by user's last name. 
     */
    public List retrieveUserGroupAdministrators (TeamsNumberIdentifier userGroupId,
                                                 StorageContext context,
                                                 SecuritySession session)
                                               throws BaseTeamsException
    {
        log.trace (">>>RetrieveUserGroupAdmininstrators. Now uses named query.");
        try
        {
            Session hibersession = context.getHibernateSession();

            // Uses the administrators-by-policy query with the entity type fixed to USRGROUP,
            // binding the group's numeric id to the securityPolicyId parameter.
            Query sqlQuery = hibersession.getNamedQuery
                   ("com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMINS_BY_POLICY_ID_QUERY").
                   setString(ENTITY_TYPE, "USRGROUP").
                   setLong(SECURITY_POLICY_ID,userGroupId.getTeamsNumberId().longValue());
            
            // convert TeamsUserEntity to TeamsUser
            List userList = new ArrayList();
            List entityList = sqlQuery.list();
            for (int i=0; i < entityList.size(); i++)
            {
                TeamsUserEntity entity = (TeamsUserEntity)entityList.get(i);
                userList.add(entity.getTeamsUser());
            }            
            // Sorted in memory with TeamsUser's last-name comparator after conversion, so the
            // order of the query rows does not matter.
            Collections.sort(userList, TeamsUser.getLastNameComparator());
            log.debug ("<<<RetrieveUserGroupAdmininstrators");
            return userList;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }

    /**
     * This method retrieves persistent users of a user group. 
     * The list is sorted by user's last name. 
     */ 
    public List retrieveUserGroupUsers(TeamsNumberIdentifier userGroupId,
                                       StorageContext context,
                                       SecuritySession session)
                                     throws BaseTeamsException
    {
        log.trace (">>>RetrieveUserGroupUsers. Now uses named query.");
        try
        {
            Session hibersession = context.getHibernateSession();

            Query sqlQuery = hibersession.getNamedQuery (GET_USER_GROUP_USERS).
                setLong(USER_GROUP_ID,userGroupId.getTeamsNumberId().longValue());

            // convert TeamsUserEntity to TeamsUser
            List userList = new ArrayList();
            // Each row is a pair: index 0 is the user entity and index 1 is its participant data,
            // which may be null.
            List<Object[]> entityList = sqlQuery.list();

            for (int i=0; i < entityList.size(); i++)
            {
                Object[] rows = entityList.get(i);
                TeamsUserEntity entity = (TeamsUserEntity)rows[0];
                ParticipantDataEntity participant =
                        (ParticipantDataEntity)rows[1];

                // Skip rows without a user entity
                if (entity != null)
                {
                    // The participant is set on the entity before getTeamsUser, so it is in place
                    // when the TeamsUser is built. Rows with a null user entity are skipped
                    // entirely.
                    entity.setParticipant (participant);
                    userList.add(entity.getTeamsUser());
                }
            }
            Collections.sort(userList, TeamsUser.getLastNameComparator());
            log.debug("<<<RetrieveUserGroupUsers");
            return userList;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }

    /**
     * This method creates the user group under the given parent if it has no id,
     * otherwise updates the existing user group. Only basic properties of the
     * user group are saved, i.e., users, administrators and children are not affected. 
     */
    public TeamsNumberIdentifier upsertUserGroup (TeamsNumberIdentifier parentGroupId,
                                    UserGroup userGroup,
                                    StorageContext context, 
                                    SecuritySession session)
                                  throws BaseTeamsException
    {
        String method = "UpsertUserGroup";
        log.trace(method + " starts.");
        try
        {
            // A null id on userGroup selects create; any id selects an update of that row.
            boolean createFlag = (userGroup.getId () == null);

            Session hibersession = context.getHibernateSession();

            // default the ownership type if not set
            if (userGroup.getOwnershipType() == null)
                userGroup.setOwnershipType("PUBLIC");

            // Defaulting the ownership type to PUBLIC changes the caller's UserGroup object
            // itself, before the new entity copies its values.
            UserGroupEntity groupEntity = new UserGroupEntity(userGroup);
            if (createFlag){
               log.debug("Save UserGroup.");
               // save assigns the generated id, which the hierarchy row below needs, so it must
               // run before the hierarchy entity is built. parentGroupId is read only on this
               // create branch.
               hibersession.save(groupEntity);

               log.debug("UserGroup Id = " + groupEntity.getId());
               // Stores the parent-child link as a separate hierarchy row, pairing the parent's
               // numeric id with the new group id.
               UserGroupHierarchyEntity hierarchyEntity = new UserGroupHierarchyEntity(parentGroupId.getTeamsNumberId(),
                                                                                         groupEntity.getId());
               log.debug("Save UserGroup Hierarchy.");
               hibersession.save(hierarchyEntity);
            }else{
               log.debug("Update UserGroup");
               // The entity is built from userGroup, not loaded from the database, so its values
               // replace the stored ones. The hierarchy row is not touched.
               hibersession.update(groupEntity);
            }
            // Flushing sends the pending insert or update now, so database errors surface inside
            // this method's HibernateException handler instead of at a later flush.
            hibersession.flush();
            log.debug(method + " succeeded.");
            
            return new TeamsNumberIdentifier(groupEntity.getId());  // return the id
	    }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }


    /**
     * This method creates a new user group and assigns a parent to it. The users
     * and administrators are not assigned at this point.
     */
    public TeamsNumberIdentifier createUserGroup(TeamsNumberIdentifier parentGroupId,
            UserGroup userGroup, StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        String method = "createUserGroup";
        log.trace(method + " starts.");
        try
        {
            Session hibersession = context.getHibernateSession();
            // default the ownership type if not set
            if (userGroup.getOwnershipType() == null)
                userGroup.setOwnershipType("PUBLIC");
            UserGroupEntity groupEntity = new UserGroupEntity(userGroup);
            log.debug("Create UserGroup.");
            // Same steps as the create branch of upsertUserGroup, except that the id already on
            // userGroup is not checked.
            hibersession.save(groupEntity);

            log.debug("UserGroup Id = " + groupEntity.getId());
            UserGroupHierarchyEntity hierarchyEntity = new UserGroupHierarchyEntity(parentGroupId.getTeamsNumberId(),
                                                                                     groupEntity.getId());
            log.debug("Save UserGroup Hierarchy.");
            hibersession.save(hierarchyEntity);

            hibersession.flush();
            log.debug(method + " succeeded.");

            return new TeamsNumberIdentifier(groupEntity.getId());  // return the id
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }

    /**
     * This method updates an existing user group. The parent of the user group
     * is not changed in this method. Only basic properties of the user group are
     * updated, .i.e., users, administrators and children are not affected.
     */
    public TeamsNumberIdentifier updateUserGroup (TeamsNumberIdentifier parentGroupId,
                                                  UserGroup userGroup,
                                                  StorageContext context,
                                                  SecuritySession session)
            throws BaseTeamsException
    {
        String method = "updateUserGroup";
        log.trace(method + " starts.");
        try
        {
            Session hibersession = context.getHibernateSession();

            // default the ownership type if not set
            if (userGroup.getOwnershipType() == null)
                userGroup.setOwnershipType("PUBLIC");

            // Unlike upsertUserGroup, the stored row is loaded first and the UserGroup values are
            // copied onto that managed entity. parentGroupId is not read and the hierarchy row
            // stays as it is.
            UserGroupEntity groupEntity =
                    hibersession.get(UserGroupEntity.class,
                            userGroup.getId().getTeamsNumberId());
            groupEntity.setUserGroup(userGroup);
            log.debug("Update UserGroup");
            hibersession.update(groupEntity);

            hibersession.flush();
            log.debug(method + " succeeded.");

            return new TeamsNumberIdentifier(groupEntity.getId());  // return the id
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
            return null;
        }
    }
    
    
    /**
     * This method adds persistent users to the target user group. To remove user(s), 
     * use removeUserGroupUsers.
     */
    public void addUserGroupUsers(TeamsNumberIdentifier groupId,
                                  List users,
                                  StorageContext context,
                                  SecuritySession session)
                                throws BaseTeamsException
    {
        String method = "AddUserGroupUsers";
        log.trace(method);
            
        // Remove users from this group first in order to avoid a duplicate user group user exception
        removeUserGroupUsers(groupId, users, context, session);

        // The removeUserGroupUsers call above deletes and flushes any stored rows for these users
        // first. A re-added member's row, whatever its administrator flag was, is replaced by a
        // fresh one with administrator N.
        try
        {
            Session hibersession = context.getHibernateSession();
            for(int i = 0; i <users.size(); i++){
                // Elements must be user id Strings; any other type fails with ClassCastException.
                // A user id listed twice here is saved twice, because the removal only clears rows
                // that were already stored.
                String userId = (String)users.get(i);
                UserGroupUserEntity entity = new UserGroupUserEntity();
                entity.setUserId(userId);
                entity.setUserGroupId(groupId.getTeamsNumberId());
                entity.setAdministrator("N");
                hibersession.save(entity);
            }
            hibersession.flush();
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
    }

     /**
      * This method removes the given users from the users of this user group. 
      * Users that are not members are ignored. To add user(s), use addUserGroupUsers.
      */
    public void removeUserGroupUsers(TeamsNumberIdentifier groupId,
                                     List users,
                                     StorageContext context,
                                     SecuritySession session) throws BaseTeamsException
    {
        String method = "RemoveUserGroupUsers";
        log.trace(method);

        try
        {
            Session hibersession = context.getHibernateSession();
            StringBuilder buf = null;
            buf = new StringBuilder();
            // The HQL selects membership entities for the group whose user id is in the list. They
            // are loaded and then deleted one at a time through the session rather than with a
            // bulk statement.
            buf.append("from com.eldanex.server.security.entity.UserGroupUserEntity as ugu ");
            buf.append("where ugu.userGroupUser.userGroupId = :userGroupId ");
            buf.append(" and ugu.userGroupUser.userId in (:teamsIdList)");

            Query deleteQuery = hibersession.createQuery(buf.toString());
            deleteQuery.setLong(USER_GROUP_ID, groupId.getTeamsNumberId().longValue());

            // Each id string is wrapped as a TeamsIdentifier, and TeamsIdUtil turns the array back
            // into strings for binding. The values bound are whatever that helper produces from
            // each id.
            TeamsIdentifier[] sourceIds = new TeamsIdentifier[users.size()];

            for (int i = 0; i < users.size(); i++)
            {
                TeamsIdentifier userId = new TeamsIdentifier((String) users.get(i));
                sourceIds[i] = userId;
            }

            // HibernateUtil binds the id list to teamsIdList and returns the matching entities. A
            // user with no membership row simply produces no entity, which is why non-members are
            // ignored.
            List entityList = HibernateUtil.executeBatchableQueryWithParamList(deleteQuery, "teamsIdList",
                    java.util.Arrays.asList(TeamsIdUtil.buildStringArrayFromIds(sourceIds)));
            for (int j = 0; j < entityList.size(); j++)
                hibersession.delete(entityList.get(j));

            log.debug("Deleting User Group Users done.");

            hibersession.flush();
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
    }


    /**
     * This method adds persistent users to administrators in the user group. 
     * System administrators are skipped.
     */ 
    public void addUserGroupAdministrators(TeamsNumberIdentifier groupId,
                                           List users,
                                           StorageContext context,
                                           SecuritySession session)
                                         throws BaseTeamsException
    {
        log.trace (">>>AddUserGroupAdministrators");

        // these users should not be added
        users = removeSysAdminUsers (users, context, session);
        // If the list is null or empty after removing system administrators, the method returns
        // before any database work, including the removal below.
        if (users == null || users.size () == 0)
        {
            log.debug ("<<<AddUserGroupAdministrators. Nothing to do!");
            return;  // nothing to do
        }            

        // remove existing users to prevent duplicate entries
        removeUserGroupAdministrators(groupId, users, context, session);
      
        try
        {
            Session hibersession = context.getHibernateSession();
            
            for(int i = 0; i <users.size(); i++){
                String s = (String)users.get(i);
                SecurityAdministratorEntity entity = new SecurityAdministratorEntity();
                // Administrator rows name the group by its numeric id as a string, together with
                // the entity type USRGROUP. The type-based admin lookups read rows in this same
                // form.
                entity.setSecurityEntityId(groupId.getTeamsNumberId().toString());
                entity.setSecurityEntityType("USRGROUP");
                entity.setUserId(s);
                hibersession.save(entity);
            }
            hibersession.flush();
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
        log.trace ("<<<AddUserGroupAdministrators");
    }

    // remove users who are system administrators from the list
    public List removeSysAdminUsers (List userIds, StorageContext context,
                                     SecuritySession session)
        throws BaseTeamsException
    {
        if (userIds == null)
            return null;

        // The list is copied into a String array. A non-String element fails here with
        // ArrayStoreException.
        String [] userIdStrs = new String [userIds.size ()];
        userIdStrs = (String []) userIds.toArray (userIdStrs);
        userIdStrs = UserStorageManager.getInstance ().
            getUsersWhoAreNotSysAdmin (userIdStrs, context, session);

        // Arrays.asList returns a fixed-size list, so callers cannot add or remove elements on the
        // result.
        if (userIdStrs == null)
            return null;
        else 
            return Arrays.asList (userIdStrs);
    }

    /**
     * This method removes persistent users from administrators in the user group. 
     * To add administrator(s), use addUserGroupAdministrators.
     */ 
	public void removeUserGroupAdministrators(TeamsNumberIdentifier groupId,
                                                  List<String> users,
                                                  StorageContext context,
                                                  SecuritySession session)
                                                throws BaseTeamsException
    {
        String method = "RemoveUserGroupAdministrators";
        log.trace(method);
        
        // if list contains nothing, nothing to do
        if (users == null || users.isEmpty ())
        {
            // An empty list returns before the query is built, so an empty list is never bound to
            // teamsIdList.
            log.debug ("No administrators to remove");
            return;  // nothing to do
        }
        
        try
        {
            Session hibersession = context.getHibernateSession();

			Query deleteQuery = hibersession.getNamedQuery (DELETE_USER_GROUP_ADMINS_QUERY);
			// The group id is bound in string form, since administrator rows store the entity id
			// as a string.
			deleteQuery.setString("groupId", groupId.asString());
            deleteQuery.setParameterList("teamsIdList", users);
            
            // A bulk HQL delete runs directly in the database and does not update entities already
            // loaded in this session. The returned row count is only logged.
            int rows = deleteQuery.executeUpdate();
            if (log.isDebugEnabled()) {
                log.debug ("Deleted " + rows + " rows");
                log.debug ("Deleting User Group Admin done.");
            }

            hibersession.flush();
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
	    }
    }


    /**
     * This method deletes an existing user group.
     * This method will also remove relationship of this user group to all its
     * administrators, users and parent. In addition, the security permissions
     * on this group are removed.
     */
    public void deleteUserGroup(TeamsNumberIdentifier groupId,
                                StorageContext context,
                                SecuritySession session)
                              throws BaseTeamsException
    {
        String method = "DeleteUserGroup";
        log.trace(method);
            
        try
        {
            Session hibersession = context.getHibernateSession();
            StringBuilder buf = null;

			// Delete the user group hierarchy records			
            log.debug ("Deleting User Group Hierarchies...");		
			
			// Only hierarchy rows where this group is the child are deleted, which cuts it off
			// from its parent. The positional parameter ?0 is bound at index 0.
			buf = new StringBuilder();
			buf.append ("delete from com.eldanex.server.security.entity.UserGroupHierarchyEntity ugh ");
			buf.append ("where ugh.childGroupId = ?0"); 
			hibersession.createQuery(buf.toString()).setLong (0, groupId.getTeamsNumberId().longValue()).executeUpdate();
            log.debug("Deleting User Group Hierarchies done.");

    		                        
            // Delete the user group user records
            log.debug ("Deleting User Group Users...");
            List users = new ArrayList ();
            // Members are read through retrieveUserGroupUsers and removed with
            // removeUserGroupUsers, so they take the same load-then-delete path as an explicit
            // removal.
            List teamsUsers = retrieveUserGroupUsers
                    (groupId, context, session);
            for (int i=0; i < teamsUsers.size (); i++)
            {
                TeamsUser user = (TeamsUser) teamsUsers.get (i);
                users.add (user.getUserId ().asString ());               
            }
            removeUserGroupUsers (groupId, users, context, session);
            log.debug("Deleting User Group Users done.");

            // Delete the security administrator records
            log.debug ("Deleting Security Administrators...");
            // retrieve the administrators first so they can be removed by id
            teamsUsers = retrieveUserGroupAdministrators (groupId, context,
                                                          session);
            // The same list object is cleared and reused to collect the administrators' user ids.
            users.clear ();
            for (int i=0; i < teamsUsers.size (); i++)
            {
                TeamsUser user = (TeamsUser) teamsUsers.get (i);
                users.add (user.getUserId ().asString ());
            }
            removeUserGroupAdministrators (groupId, users, context, session);
            log.debug ("Deleting Security Administrators done.");

            // Delete the security permisson records
            log.debug("Deleting Security Permissions...");
		
			String sqlString = 
			"select {p.*} from security_policy_permissions {p} " +
			"where p.user_group_id = :userGroupId";
			String tableAlias = "p";
			Class entityClass = SecurityPermissionsEntity.class;
			
			// Native SQL with addEntity maps the p alias to SecurityPermissionsEntity. Each
			// permission row for the group is loaded as an entity and deleted through the session.
			Query sqlQuery = hibersession.createSQLQuery(sqlString).addEntity(tableAlias, entityClass).
									setLong(USER_GROUP_ID, groupId.getTeamsNumberId().longValue());
			List permList = sqlQuery.list();
			for (int i=0; i < permList.size(); i++)
			{
				SecurityPermissionsEntity perm = (SecurityPermissionsEntity)permList.get(i);
				hibersession.delete(perm);
			}
            log.debug("Deleting Security Permissions done.");	


            // Delete the user group record 
            log.debug("Deleting User Group...");

            // The group row is deleted last, after every dependent row found above. The flush
            // below then sends the session-level deletes to the database.
            UserGroupEntity userGroupEntity = hibersession.get(
                                              UserGroupEntity.class,
                                              groupId.getTeamsNumberId());
            hibersession.delete(userGroupEntity);
            log.debug("Deleting User Group done.");

            // flush the session
            hibersession.flush();
            log.debug("UserGroup delete completed successfully.");
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
    }


    /**
     * Retrieve the TeamsNumberIdentifiers of the user groups for which the specified user id is an 
     * administrator.
     * 
     * @param userId The user group administrator user id.
     * @param context the storage context
     * @param session the SecuritySession
     * @return A List of TeamsNumberIdentifiers of user groups whose Administrator is userId.
     *         Returns an empty list if the user is only a candidate security administrator,
     *         and null otherwise when no user groups are found.
     *  
     */ 
    public List retrieveUserGroupAdministratorGroupIds(String userId, StorageContext context,
                                                       SecuritySession session)
                                        throws BaseTeamsException
    {
        log.trace (">>>RetrieveUserGroupAdministratorGroupIds. Now uses Named Queries.");

        // retrieve administrator objects for user groups
        UserIdentifier adminUserId = new UserIdentifier(userId);
        String entityType = "USRGROUP";
        SecurityAdministrator[] adminArray =
                retrieveAdministratorObjectsByType(adminUserId,
                                                   entityType, context, session);
        // Three outcomes. If admin rows exist, the result is a list of their group ids. If there
        // are none but the candidate count is positive, the result is the immutable
        // Collections.EMPTY_LIST. Otherwise it is null. Example: rows for groups "3" and "8" give
        // [3, 8] as TeamsNumberIdentifiers.
        if (adminArray != null && adminArray.length > 0)
        {
            // Admin was found. Convert user group entity ids to TeamsNumberIdentifiers
            List returnList = new ArrayList ();
            for (int i=0; i < adminArray.length; i++)
            {
                SecurityAdministrator administrator = adminArray[i];
                String userGroupId = administrator.getEntityId ();
                TeamsNumberIdentifier teamsId =
                    new TeamsNumberIdentifier (new Long (userGroupId));
                returnList.add (teamsId);
            }
            log.debug ("<<<RetrieveUserGroupAdministratorGroupIds. " +
                       "Returning list of actual user group ids.");
            return returnList;
        }
        else
        {
            // Admin was not found. Now we check whether user is
            // a candidate security administrator.
            boolean rc =
                isUserCandidateSecurityAdministrator (adminUserId, entityType, context, session);
            if (rc)
            {
                log.debug ("<<<RetrieveUserGroupAdministratorGroupIds. " +
                           "Returning Collections.EMPTY_LIST.");
                return Collections.EMPTY_LIST;
            }
            else
            {
                log.debug ("<<<RetrieveUserGroupAdministratorGroupIds. " +
                           "Returning null.");
                return null;
            }
        }
    }


    // retrieve list of administrators by entity type
    public SecurityAdministrator[] retrieveAdministratorObjectsByType
        (UserIdentifier userId, String entityType, StorageContext context,
         SecuritySession session)
        throws BaseTeamsException
    {
        log.trace (">>>RetrieveAdministratorObjectsByType");
        SecurityAdministrator [] securityAdminArray = null;
        try
        {
            Session hibersession = context.getHibernateSession();

            Query query = 
                hibersession.getNamedQuery
                (ADMINS_ENTITIES_BY_TYPE).
                setString(USER_ID, userId.asString()).
                setString(ENTITY_TYPE, entityType);
            List entityList = query.list();
            // No rows returns null, never an empty array. retrieveUserGroupAdministratorGroupIds
            // tests for exactly that.
            if (entityList == null || entityList.size () == 0)
            {
                log.debug ("<<<RetrieveAdministratorObjectsByType. Returning null.");
                return null;
            }
            securityAdminArray = new SecurityAdministrator[entityList.size () ];

            for (int i=0; i< entityList.size (); i++)
            {
                SecurityAdministratorEntity entity = (SecurityAdministratorEntity)entityList.get(i);
                securityAdminArray[i] = entity.getSecurityAdministrator();
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
        log.trace ("<<<RetrieveAdministratorObjectsByType");
        return securityAdminArray;
    }    



    /**
     * Returns true if the candidate security administrator count query finds
     * at least one entry for the given user and entity type.
     */
    public boolean isUserCandidateSecurityAdministrator 
        (UserIdentifier userId, String entityType, StorageContext context,
         SecuritySession session)
        throws BaseTeamsException
    {
        log.trace (">>>IsUserCandidateSecurityAdministrator");
        boolean rc = false;
        try
        {
            Session hibersession = context.getHibernateSession();
            Query query = hibersession.getNamedQuery
                (GET_COUNT_CANDIDATE_SECURITY_ADMINS).
                setString(USER_ID, userId.asString()).
                setString(ENTITY_TYPE, entityType);

            // The count query yields one Long row, and only its first value is read. Any count
            // above zero gives true.
            long count = ((Long) query.iterate().next()).longValue();
            if (count > 0)
                rc = true;
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }

        log.trace ("<<<IsUserCandidateSecurityAdministrator. Return value is: " + rc);
        return rc;        
    }    


    /**
     * This method retrieves the user groups matching the specified user group name,
     * ignoring case. A wild card character '*' may be used in the name argument.
     * If loadPath is true, the user groups are loaded from the view that includes the path.
     */
    public UserGroup[] retrieveUserGroups(String userGroupName, boolean loadPath,
            StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>RetrieveUserGroups (By Name).");

        UserGroup[] returnArray = null;
        Session hibersession = context.getHibernateSession();

        // Convert the wild card and match case-insensitively.
        userGroupName = userGroupName.replace('*', '%');
        // Example: "Sales*" becomes "Sales%" and matches Sales, sales team and SALES-EU in any
        // case. A name without '*' is an exact, case-insensitive match, though a literal % or _ in
        // it still acts as a LIKE wildcard. loadPath chooses the view entity instead of the table
        // entity.
        Criteria criteria = loadPath ? hibersession.createCriteria(UserGroupViewEntity.class) :
                hibersession.createCriteria(UserGroupEntity.class);
        criteria.add(Expression.like(NAME, userGroupName).ignoreCase());
        try
        {
            List list = criteria.list();

            if (list != null){
                returnArray = new UserGroup[list.size()];
                for (int i = 0; i < list.size(); i++){
                    UserGroupEntity entity = (UserGroupEntity)list.get(i);
                    returnArray[i] = entity.getUserGroup();
                }
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }

        log.trace("<<<RetrieveUserGroups (By Name).");
        return returnArray;
    }

    /**
     * This method retrieves the user groups mapped to the specified OTDS Group. 
     */
    public UserGroup[] retrieveUserGroupsByOtdsMapping(String  otdsMapping,StorageContext context,
            SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>RetrieveUserGroups (By OtdsMapping).");

        UserGroup[] userGrps = null;
        Session hibersession = context.getHibernateSession();
       
        // Retrieve the user groups having the groupName with which the OTDS group is mapped.
        Criteria criteria = hibersession.createCriteria(UserGroupViewEntity.class);
        // An exact equality match on the mapping value, not a LIKE, against the view entity. An
        // empty result gives an empty array.
        criteria.add(Expression.eq(OTDS_GRP_MAPPING, otdsMapping));
        try
        {
        	log.debug("Retrieving user groups with the OTDS Group mapped to :"+otdsMapping);
            List list = criteria.list();

            if (list != null){
            	userGrps = new UserGroup[list.size()];
                for (int i = 0; i < list.size(); i++){
                	UserGroupViewEntity entity = (UserGroupViewEntity)list.get(i);
                	userGrps[i] = entity.getUserGroup();
                }
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }

        log.trace("<<<RetrieveUserGroups (By OtdsMapping).");
        return userGrps;
    }

    
    
    /**
     * This method returns the user groups  that are mapped with the OTDS Groups in a particular domain,
     * as a map from OTDS group mapping to comma separated user group names.
     */
    public Map<String,String> retrieveUserGroupsMappingInfoForDomain(String  otdsDomain,StorageContext context,
            SecuritySession session)
            throws BaseTeamsException
    {
        Map<String,String> userGrpsByOtdsMappings = null;
        Session hibersession = context.getHibernateSession();
       
        // Retrieve the user groups having the groupName with which the OTDS group is mapped.
        try
        {
        	
        	Query query = hibersession.getNamedQuery(GET_USER_GROUPS_INFO_OTDS_MAPPING_QUERY);
            // The domain is bound after the prefix "%@". Example: domain corp is bound as %@corp.
            query.setParameter(OTDS_GRP_MAPPING, "%@"+otdsDomain);
            List list = query.list();

            if (list != null){
            	userGrpsByOtdsMappings = new HashMap<String,String>();
            	StringBuilder commaSeparatedGroupNamesList = null;
                for (int i = 0; i < list.size(); i++){
                	Object[] result = (Object[])list.get(i);
                	String groupName = (String) result[1];
                	String otdsMapping = (String) result[0];
                		// Names for the same mapping are joined with commas in row order. Example:
                		// rows (grp@corp, Sales) and then (grp@corp, Support) leave grp@corp
                		// mapped to "Sales,Support". A blank stored value counts as absent, so it
                		// is overwritten instead of joined.
                		if(StringUtils.isBlank(userGrpsByOtdsMappings.get(otdsMapping)))
                			userGrpsByOtdsMappings.put(otdsMapping, groupName);
                		else
                		{
                			commaSeparatedGroupNamesList = new StringBuilder(userGrpsByOtdsMappings.get(otdsMapping) );
                		    userGrpsByOtdsMappings.put(otdsMapping,
                    		    commaSeparatedGroupNamesList.append(",").append(groupName).toString());
                		}
                     }
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }

        return userGrpsByOtdsMappings;
    }
    
    /**
     * This method retrieves the user groups matching the specified user group path,
     * ignoring case. A wild card character '*' may be used in the path argument.
     */
    public UserGroup[] retrieveUserGroupsByPath(String userGroupPath, 
                                           StorageContext context, 
                                           SecuritySession session)
                                        throws BaseTeamsException
    {
        log.trace (">>>RetrieveUserGroups (By Path).");
        
        UserGroup[] returnArray = null;
        Session hibersession = context.getHibernateSession();

        // Convert the wild card and match case-insensitively.
        userGroupPath = userGroupPath.replace('*','%');
        // Same wild-card and case handling as the name search, but always against the view entity,
        // which carries the path property.
        Criteria criteria = hibersession.createCriteria(UserGroupViewEntity.class);
        criteria.add(Expression.like(PATH, userGroupPath).ignoreCase());
        try
        {
            List list = criteria.list();
            if (list != null){
                returnArray = new UserGroup[list.size()];
                for (int i = 0; i < list.size(); i++){
                    UserGroupViewEntity entity = (UserGroupViewEntity)list.get(i);
                    returnArray[i] = entity.getUserGroup();
                }
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
        
        log.debug ("<<<RetrieveUserGroups (By Path).");
        return returnArray;
    }

    public void assignOrphanedAssetsToPolicy(long currentSecurityPolicyId, long defaultSecurityPolicyId, StorageContext context)
                                            throws BaseTeamsException
    {
        log.trace (">>>assignOrphanedAssetsToPolicy");

        try
        {
            Session hibersession = context.getHibernateSession();

            // The named query lists the assignments of the policy being deleted. For each one, a
            // new assignment pairs the same entity id with the default policy id.
            Query sqlQuery = hibersession.getNamedQuery
                (SecurityStorageManager.GET_ASSETS_BEING_ORPHANED).
                setLong(SEC_POLICY_TO_DELETE, currentSecurityPolicyId);
            List orphanAssetList = sqlQuery.list();

            for (int i=0;i<orphanAssetList.size();i++)
            {
                // entity has id's of assets with the current security policy
                SecurityPolicyAssignment entityWithCurrentPolicy =
                (SecurityPolicyAssignment)orphanAssetList.get(i);

                // uoiAndDefaultPolicy has asset uoi with default policy id
                HibernateAssignmentWithNumberId uoiAndDefaultPolicy =
                new HibernateAssignmentWithNumberId(
                entityWithCurrentPolicy.getAssignmentId().getEntityTeamsId().asString(),
                new Long(defaultSecurityPolicyId));

                // save a new entity with asset uoi and default policy id
                SecurityPolicyAssignment entityWithDefaultPolicy =
                new SecurityPolicyAssignment();
                entityWithDefaultPolicy.setAssignmentWithNumberId(uoiAndDefaultPolicy);
                // Only new rows are saved; the old assignments are neither deleted nor changed
                // here. No flush is called, so the inserts reach the database at the session's
                // next flush.
                hibersession.save(entityWithDefaultPolicy);
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        }
        log.trace ("<<<assignOrphanedAssetsToPolicy");
    }       
    
    public void assignUserGroupsToImportTemplate(AssetIdentifier assetId,String
    		[] userGroups,StorageContext context )
    			 throws BaseTeamsException
	{
     log.trace (">>>assignUserGroupsToImportTemplate");

     try
     {
         Session hibersession = context.getHibernateSession();

         Query query = hibersession.getNamedQuery(
        		 GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE).
             setString(IMPORT_TEMPLATE_ID, assetId.toString());
         
         // Every stored assignment for the template is deleted first, so the array replaces the
         // whole set. A null array leaves the template with no groups.
         List<UserGroupImportTemplateEntity> existingUserGroupImportTemplateEntities = query.list();
         
         // Remove all existing user group assignments of the template before saving the new list.
         for (UserGroupImportTemplateEntity userGroupImportTemplateEntity : existingUserGroupImportTemplateEntities) {
        	 hibersession.delete(userGroupImportTemplateEntity);
         }

         if(userGroups!=null)
         {
	    	 for(int i=0;i<userGroups.length;i++)
	    	 {
	    		 UserGroupImportTemplate userGroupImportTemplate = new UserGroupImportTemplate();
	    		 // Each element must parse as a long. Otherwise NumberFormatException escapes
	    		 // after the deletes above were already queued in the session.
	    		 userGroupImportTemplate.setUserGroupId(Long.parseLong(userGroups[i]));
	    		 
	    		 if(assetId!=null)userGroupImportTemplate.setImportTemplateId(assetId.toString());
	    		 UserGroupImportTemplateEntity userGroupImportTemplateEntity = new UserGroupImportTemplateEntity();
	    		 userGroupImportTemplateEntity.setUserGroupImportTemplate(userGroupImportTemplate);
	    		 hibersession.save(userGroupImportTemplateEntity);
             
	    	 }
         }
         hibersession.flush();
     }
     catch (HibernateException e)
     {
         throwHibernateException(e);
     }
     log.trace ("<<<assignUserGroupsToImportTemplate");
    	
	}

    /**
     * Returns the ids of the user groups assigned to the given import template.
     * @param templateId
     * @param context
     * @throws BaseTeamsException
     */
    public List<String> retrieveAssignedUserGroupsList(TeamsIdentifier templateId,StorageContext context )
			    				throws BaseTeamsException
	{
	
    log.trace (">>>retrieveAssignedUserGroupsList");
	   List<UserGroupImportTemplateEntity> assignedUsergroups = null;
	   List<String> userGroups = new ArrayList<String> ();
	   
	    try
	    {
	        Session hibersession = context.getHibernateSession();
	        Query query = hibersession.getNamedQuery(
	        		GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE).
	            setString(IMPORT_TEMPLATE_ID, templateId.toString());
	        // Ids come back as decimal strings, the same form assignUserGroupsToImportTemplate
	        // parses. A template with no assignments gives an empty list.
	        assignedUsergroups = query.list();
	        for(UserGroupImportTemplateEntity entity: assignedUsergroups)
	        {
	        	userGroups.add(String.valueOf(entity.getUserGroupId()));
	        }
	    }
	    catch (HibernateException e)
	    {
	        throwHibernateException(e);
	    }
	    log.trace ("<<<retrieveAssignedUserGroupsList");
        return userGroups;
    }

    /**
     * Returns the IDs of the user Groups that are assigned to a particular Preference Template
     * @param preferenceTemplateId
     * @param context
     * @throws BaseTeamsException
     */
    
    public List<TeamsNumberIdentifier> retrievePreferenceTemplateUserGroups(TeamsNumberIdentifier preferenceTemplateId,
            StorageContext context) throws BaseTeamsException
    {

       log.trace (">>>retrievePreferenceTemplateUserGroups");
       List<UserGroupEntity> preferenceTemplateUserGroups = null;
       List<TeamsNumberIdentifier> userGroupIds = new ArrayList<TeamsNumberIdentifier> ();

        try
        {
            Session hibernateSession = context.getHibernateSession();
            Criteria criteria = hibernateSession.createCriteria(UserGroupEntity.class);
            // Matches on the preferenceTemplateId property, using the identifier object itself as
            // the value.
            criteria.add(Restrictions.eq(PREFERENCE_TEMPLATE_ID, preferenceTemplateId));
            preferenceTemplateUserGroups = criteria.list();

            for (UserGroupEntity entity : preferenceTemplateUserGroups)
            {
                userGroupIds.add(entity.getUserGroup().getId());
            }
        }

        catch (HibernateException e)
        {
            throwHibernateException(e);
        }

       
        log.trace ("<<<retrievePreferenceTemplateUserGroups");
        return userGroupIds;
    }
    
    /**
     * Update the preference Template id belonging to the user groups
     * @param preferenceTemplateId
     * @param userGroupIds
     * @param context
     * @throws BaseTeamsException
     */   
    public void updatePreferenceTemplateUserGroups(TeamsNumberIdentifier preferenceTemplateId,
            TeamsNumberIdentifier[] userGroupIds,StorageContext context ) throws BaseTeamsException
    {
       log.trace (">>>updatePreferenceTemplateUserGroups");

       Criteria criteria;
       //Reset the preference Template Id for all User groups that are currently
       //assigned to the preference template id passed to this method.

        try
        {
            Session hibernateSession = context.getHibernateSession();
            List<UserGroupEntity> updateList = new ArrayList<UserGroupEntity>();
            
            // Step one clears the template from every group that holds it now; step two sets it on
            // the given groups. Example: the template is on groups 1 and 2 and the call passes [2,
            // 3]. Groups 1 and 2 are cleared, then 2 and 3 are set, leaving 2 and 3.
            criteria = hibernateSession.createCriteria(UserGroupEntity.class);
            criteria.add(Restrictions.eq(PREFERENCE_TEMPLATE_ID, preferenceTemplateId));
            List<UserGroupEntity> existingUserGroups = criteria.list();

            for (UserGroupEntity userGroupEntity : existingUserGroups)
            {
                userGroupEntity.setPreferenceTemplateId(null);
                updateList.add(userGroupEntity);
            }  
          
            HibernateUtil.batchUpdateEntities(updateList, hibernateSession);
             
         //preferenceTemplateId assigned to user groups
            if(userGroupIds.length>0){  
                
                // An empty array stops after the clearing step, which detaches the template from
                // every group.
                updateList = new ArrayList<UserGroupEntity>();
                Long[] userGroupIdsLong = new Long[userGroupIds.length];
                int i=0;
                for (TeamsNumberIdentifier userGroupId : userGroupIds)
                {
                    // Each id is taken from getId and parsed with Long.valueOf. Ids with no row
                    // are skipped by the in query.
                    userGroupIdsLong[i++] = Long.valueOf(userGroupId.getId());
                }
    
                criteria = hibernateSession.createCriteria(UserGroupEntity.class);
                criteria.add(Restrictions.in(ID, userGroupIdsLong));
    
                List<UserGroupEntity> UserGroups = criteria.list();
    
                for (UserGroupEntity userGroupEntity : UserGroups)
                {
                    userGroupEntity.setPreferenceTemplateId(preferenceTemplateId);
                    updateList.add(userGroupEntity);
                }
                HibernateUtil.batchUpdateEntities(updateList, hibernateSession);
            }
        }
        catch (HibernateException e)
        {
            throwHibernateException(e);
        } 
        log.trace ("<<<updatePreferenceTemplateUserGroups");
            
    }

    /**
     * Builds the group tree for one security policy and returns a filtered flat list in tree
     * order. Search mode keeps groups whose names match, plus their ancestors. Permission mode
     * keeps groups with a permission row on secPolId, plus their ancestors. With both modes on, a
     * group must satisfy both; with neither, only the system root is returned.
     */
    public List<UserGroup> retrieveUserGroupsBasedOnSearchAndPermissions(TeamsNumberIdentifier secPolId,
            String userGroupSearchString, boolean checkUserGroupPermission, StorageContext context) throws BaseTeamsException
    {

        Session session = context.getHibernateSession();
        UserGroup[] retrieveUserGroups = null;
        Map<TeamsNumberIdentifier, UserGroup> searchableUserNodesMap = new HashMap<TeamsNumberIdentifier, UserGroup>();
        Map<TeamsNumberIdentifier, UserGroup> userGroupPermissionsNodeMap = new HashMap<TeamsNumberIdentifier, UserGroup>();

        // Only a non-null, non-empty search string turns on search mode.
        boolean userGroupStringToSearch = (userGroupSearchString != null) && !(userGroupSearchString.isEmpty());

        if (userGroupStringToSearch)
        {
            // The term is wrapped in wild cards: ales becomes *ales*, then %ales% inside
            // retrieveUserGroups. That gives a case-insensitive contains match, loaded with paths.
            userGroupSearchString = "*" + userGroupSearchString + "*";
            retrieveUserGroups= retrieveUserGroups(userGroupSearchString, true, context, null);
            // The matches are keyed by their TeamsNumberIdentifier. Collectors.toMap throws
            // IllegalStateException if two results share an id.
            searchableUserNodesMap = Arrays.asList(retrieveUserGroups)
                    .stream()
                    .collect(Collectors.toMap(usergroup -> usergroup.getId(), usergroup -> usergroup));
        }

        UserGroupPermissionsTreeNode rootNode = null;
        String castSql = "";
        // A typed null is chosen per database for the anchor row's parent_id column: a bare null
        // on Oracle and HANA, bigint on SQL Server, numeric otherwise. The recursive keyword is
        // added only when DBMgr.DB_TYPE is POSTGRESQL.
        if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle) 
            || (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA)))
            castSql = " null as parent_id, ";
        else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer) ){
            castSql = " CAST(null as bigint) as parent_id, ";
        }
        else
            castSql = " CAST(null as numeric) as parent_id, ";
        
        // fetching user groups with their respective permissions
        String queryStr = "WITH " + ("POSTGRESQL".equalsIgnoreCase(DBMgr.DB_TYPE)?" recursive " :"") + " USER_GROUP_SPP (UG_ID, UG_PARENT_ID, UG_NAME, UG_DESCR, UG_CREATE_DT, UG_CREATE_ID, UG_UPDATE_DT, UG_UPDATE_ID, UG_OWNERSHIP_TYPE, UG_OTDS_GRP_MAPPING, UG_PREFERENCE_TEMPLATE_ID) AS " +
                " (SELECT " +
                "          ug.ID, " +
                castSql
                + "          ug.NAME, " +
                "          ug.DESCR, " +
                "          ug.CREATE_DT, " +
                "          ug.CREATE_ID, " +
                "          ug.UPDATE_DT, " +
                "          ug.UPDATE_ID, " +
                "          ug.OWNERSHIP_TYPE, " +
                "          ug.OTDS_GRP_MAPPING, " +
                "          ug.PREFERENCE_TEMPLATE_ID " +
                "    FROM user_groups ug " +
                "    WHERE ID=1 " +
                "      UNION ALL " +
                "      SELECT " +
                "              ug.ID, " +
                "            ugh.parent_group_id, " +
                "            ug.NAME, " +
                "            ug.DESCR, " +
                "            ug.CREATE_DT, " +
                "            ug.CREATE_ID, " +
                "            ug.UPDATE_DT, " +
                "            ug.UPDATE_ID, " +
                "            ug.OWNERSHIP_TYPE, " +
                "            ug.OTDS_GRP_MAPPING, " +
                "            ug.PREFERENCE_TEMPLATE_ID " +
                "      FROM user_groups ug " +
                "      INNER JOIN user_group_hierarchies ugh ON ug.id=ugh.child_group_id " +
                "       ) " +
                " SELECT UGS.*,spp.user_group_id FROM user_group_spp UGS " +
                "LEFT OUTER JOIN security_policy_permissions spp ON ugS.ug_id=spp.user_group_id AND spp.sec_policy_id=:secPolicyId " +
                "ORDER BY UGS.UG_NAME asc";


            // The CTE's first branch is group 1 with a null parent. The second branch gives one
            // row per hierarchy link, carrying the group and its parent id. The left join adds
            // spp.user_group_id, which is non-null only when the group has a permission row for
            // the given policy. Rows are ordered by name.
            Query q = session.createSQLQuery(queryStr);
            q.setLong("secPolicyId", secPolId.getTeamsNumberId().longValue());
            // Column positions follow the CTE list: 0 id, 1 parent, 2 name, 3 description, 4 to 7
            // create and update data, 8 ownership, 9 mapping, 10 preference template, 11 the
            // permission marker.
            List<Object[]> resultSet = q.list();

        // build one tree node per user group, keyed by user group id
        Map<Long, UserGroupPermissionsTreeNode> nodesMap = new LinkedHashMap<Long, UserGroupPermissionsTreeNode>();
        for (Object[] row : resultSet) {
            UserGroupPermissionsTreeNode node = new UserGroupPermissionsTreeNode();
            // create user group and associate it to the tree node
            UserGroup ug = new UserGroup();
            node.setUserGroup(ug);
            // setting user group values
            ug.setId(new TeamsNumberIdentifier(((Number)row[0]).longValue()));
            Long parentId = null;
            if(row[1]!=null)
            	parentId=((Number)row[1]).longValue();
            ug.setName((String)row[2]);
            ug.setDescription((String)row[3]);
            ug.setCreateDate((Date)row[4]);
            ug.setCreatedBy(new UserIdentifier((String)row[5]));
            ug.setLastUpdateDate((Date)row[6]);
            ug.setLastUpdatedBy(new UserIdentifier((String)row[7]));
            ug.setOwnershipType((String)row[8]);
            ug.setOtdsGroupMapping((String)row[9]);
            // A null template column still yields an identifier object, wrapping a null value.
            ug.setPreferenceTemplateId(new TeamsNumberIdentifier(row[10] != null ? ((Number)row[10]).longValue() : null));
            
            if(parentId!=null)
                ug.setParentId(new TeamsNumberIdentifier(parentId));

            boolean userGroupHasPermission = (row[11]!=null);
            UserGroupPermissionsTreeNode ugParentNode = nodesMap.get(ug.getParentId());
            
            // The system root is always marked as permitted and matched, so it passes every filter
            // when the list is built.
            if(ug.isSystemRootUserGroup()){
                node.setUserGroupHasPermission(true);
                node.setIsSearchedUserGroup(true);
            }
            // In permission mode, the node's flag comes straight from the left-join marker.
            // Permitted groups are also collected as starting points for the walk up the tree.
            if(checkUserGroupPermission){
                 node.setUserGroupHasPermission(userGroupHasPermission);
                if(userGroupHasPermission) {
                     // remember the user groups that have permissions on the policy
                    ug.setHasPermissionOnSecPolicy(true);
                    userGroupPermissionsNodeMap.put(ug.getId(), ug);
                 }
             }
             
             // In search mode, a node is marked as matched when its id appears among the search
             // results.
             if(userGroupStringToSearch)
             {  
                 if(!(searchableUserNodesMap.get(node.getUserGroup().getId())==null))
                 {
                     node.setIsSearchedUserGroup(true);
                 }
            }
   
             // When a parent node was found, the node is appended to the parent's child list and
             // the parent is stored again under its id.
             if (ugParentNode != null) { //add this child node as previous node childs 
            	  ugParentNode.getChildNodeList().addAll(Arrays.asList(node));
                  nodesMap.put(ug.getParentId().getTeamsNumberId(), ugParentNode);
              }
              // Each node is stored under its numeric id. A group with several parent links yields
              // several rows, and the later row's node replaces the earlier one in the map.
              nodesMap.put(ug.getId().getTeamsNumberId(), node);
                
              // The anchor row has a null parent. A second row without a parent throws, because
              // the tree must have exactly one root.
              if (parentId==null) { //this is the root node
	              if (rootNode!=null) {
	                  throw new BaseTeamsException("message.error.security.user.group.invalid.hierarchy",
	                            "multiple root user groups found");	                             
	              }
	              rootNode = node;
               }
        }
        
        // without search results, walk up from the user groups that have permissions
        if(searchableUserNodesMap.isEmpty())
            searchableUserNodesMap = userGroupPermissionsNodeMap;
        
        //get path for searched user groups and set the hasPermissionBoolean in there parent nodes
        for(Map.Entry<TeamsNumberIdentifier, UserGroup> searchedUserGroupNode : searchableUserNodesMap.entrySet()) {
            // For each starting group, the walk goes from its parent toward the root, copying
            // flags onto each ancestor so that the ancestors are listed too. It stops at a parent
            // id with no node, at the system root, or at an ancestor already marked for the active
            // mode. Without search results, the starting groups are the permitted ones.
            UserGroup searchedUserGroup = searchedUserGroupNode.getValue();
            if(searchedUserGroup != null && searchedUserGroup.getParentId()!=null)
            {
                UserGroupPermissionsTreeNode ugPermissionsParentNode = nodesMap.get(searchedUserGroup.getParentId().getTeamsNumberId());
                UserGroupPermissionsTreeNode ugPermissionsNode =  nodesMap.get(searchedUserGroup.getId().getTeamsNumberId());
                while(true) {
                    if(ugPermissionsParentNode == null) //if null Complete with the next searched user group
                        break;
                    if(ugPermissionsParentNode.getUserGroup().isSystemRootUserGroup())
                        break;
                    // With both modes on, an ancestor ends the walk only when it is both permitted
                    // and matched. Otherwise it takes both flags from the starting group.
                    if(checkUserGroupPermission && userGroupStringToSearch){
                        if(ugPermissionsParentNode.getUserGroupHasPermission() 
                                && ugPermissionsParentNode.getIsSearchableUserGroup())
                            break;
                        ugPermissionsParentNode.setUserGroupHasPermission(ugPermissionsNode.getUserGroupHasPermission());
                        ugPermissionsParentNode.setIsSearchedUserGroup(ugPermissionsNode.getIsSearchableUserGroup());
                    }else if (userGroupStringToSearch){
                        if(ugPermissionsParentNode.getIsSearchableUserGroup())
                            break;
                        ugPermissionsParentNode.setIsSearchedUserGroup(ugPermissionsNode.getIsSearchableUserGroup());
                    }else if (checkUserGroupPermission){
                        if(ugPermissionsParentNode.getUserGroupHasPermission())
                            break;
                        ugPermissionsParentNode.setUserGroupHasPermission(ugPermissionsNode.getUserGroupHasPermission());
                    }
                    nodesMap.put(ugPermissionsParentNode.getUserGroup().getId().getTeamsNumberId(), ugPermissionsParentNode);
                    // ugPermissionsNode is never advanced, so every ancestor on the path takes its
                    // flags from the starting group itself, not from the node directly below it.
                    ugPermissionsParentNode = nodesMap.get(ugPermissionsParentNode.getUserGroup().getParentId().getTeamsNumberId());
                }
            }
        }
        
        // Add each node to the child list of its parent node.
        for(Map.Entry<Long, UserGroupPermissionsTreeNode> node : nodesMap.entrySet()) 
        {
            // A second linking pass over all nodes. Each node whose parent id is in the map is
            // added to that parent's child list, and the list is created when it is null.
            if(node.getValue()!=null && node.getValue().getUserGroup()!=null 
                    && node.getValue().getUserGroup().getParentId()!=null)
            {
                Long parentId = node.getValue().getUserGroup().getParentId().getTeamsNumberId();
                if (parentId!=null) {
                    UserGroupPermissionsTreeNode parentNode = nodesMap.get(parentId);
                    if (parentNode!=null) {
                        List<UserGroupPermissionsTreeNode> childNodeList = parentNode.getChildNodeList();
                        if (childNodeList==null)
                            childNodeList = new ArrayList<UserGroupPermissionsTreeNode>();
                        childNodeList.add(node.getValue());
                        parentNode.setChildNodeList(childNodeList);
                    }
                }
            }
        }
        // push displayed user groups to a list
        List<UserGroup> userGroups = new ArrayList<>();  
        // The flat result comes from a pre-order walk from the root node. With no root row, the
        // list is empty.
        if (rootNode!=null)
        {
            setUsergroupsHierarchyList(rootNode,userGroups,checkUserGroupPermission,userGroupStringToSearch);
        }    
        return userGroups;

    }
    
    
    /**
     * A pre-order depth-first walk that appends each parent before its children. The system root
     * is always appended. With both modes on, a group must be both matched and permitted; with one
     * mode on, it needs that mode's flag; with neither, only the root is appended. Children are
     * visited even when their parent was not appended.
     */
    private void setUsergroupsHierarchyList(UserGroupPermissionsTreeNode rootNode, List<UserGroup> userGroupsList, 
            boolean checkUserGroupPermission,boolean userGroupStringToSearch)
    {
        boolean isRootNode = rootNode.getUserGroup().isSystemRootUserGroup();
        if (isRootNode) {
             userGroupsList.add(rootNode.getUserGroup());
        }else if (userGroupStringToSearch && checkUserGroupPermission){
            if(rootNode.getIsSearchableUserGroup() && rootNode.getUserGroupHasPermission())
                userGroupsList.add(rootNode.getUserGroup());
        }else if (checkUserGroupPermission){
            if(rootNode.getUserGroupHasPermission())
                userGroupsList.add(rootNode.getUserGroup());
        }else if (userGroupStringToSearch){
            if(rootNode.getIsSearchableUserGroup())
                userGroupsList.add(rootNode.getUserGroup());
        }   
        if (rootNode.getChildNodeList()!=null) {
            List<UserGroupPermissionsTreeNode> ugChildNodes = rootNode.getChildNodeList();
            for (UserGroupPermissionsTreeNode ugList: ugChildNodes) {
                setUsergroupsHierarchyList(ugList,userGroupsList,checkUserGroupPermission
                        ,userGroupStringToSearch);
            }
        }
    }


    /**
     * The ids of the users that belong to any of the given user groups (each user once).
     */
    public List<String> retrieveUserIdsbyGroupIds(List<Long> userGroupIds, StorageContext context) throws BaseTeamsException
    {
        List<String> userIds = new ArrayList<String>();
        if (userGroupIds == null || userGroupIds.isEmpty())
        {
            // Null or empty input returns an empty list without running a query, so the in clause
            // never receives an empty list.
            return userIds;
        }
        try
        {
            // distinct in SQL collapses users who belong to several of the groups. Each id is
            // trimmed of surrounding whitespace after toString.
            SQLQuery query = context.getHibernateSession().createSQLQuery(
                    "select distinct USER_ID from USER_GROUP_USERS where USER_GROUP_ID in (:userGroupIds)");
            query.setParameterList("userGroupIds", userGroupIds);
            for (Object userId : query.list())
            {
                userIds.add(userId.toString().trim());
            }
        }
        catch (HibernateException he)
        {
            // Hibernate errors are rethrown directly as a BaseTeamsException with the original as
            // cause, instead of going through the throwHibernateException helper used by the other
            // methods.
            throw new BaseTeamsException("message.error.common.database.error", "SQL exception reading the users of user groups", he);
        }
        return userIds;
    }
}
