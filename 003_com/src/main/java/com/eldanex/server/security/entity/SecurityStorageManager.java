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
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

public final class SecurityStorageManager extends BaseSecurityStorageManager {
	
	private static final Log log = LogFactory.getLog(SecurityStorageManager.class); 

	//Named Queries...
	public static final String GET_USER_GROUP_CHILD_GROUPS = "com.eldanex.server.security.entity.SecurityStorageManager.GET_USER_GROUP_CHILD_GROUPS";
	public static final String GET_ALL_USER_GROUPS = "com.eldanex.server.security.entity.SecurityStorageManager.GET_ALL_USER_GROUPS";
	public static final String GET_USER_GROUP_USERS = "com.eldanex.server.security.entity.SecurityStorageManager.GET_USER_GROUP_USERS";
	public static final String ADMINS_ENTITIES_BY_TYPE = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMINS_ENTITIES_BY_TYPE";
	public static final String GET_COUNT_CANDIDATE_SECURITY_ADMINS = "com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_COUNT_CANDIDATE_SECURITY_ADMINS";
	public static final String GET_ASSETS_BEING_ORPHANED = "com.eldanex.server.security.entity.SecurityStorageManager.GET_ASSETS_BEING_ORPHANED";	
	public static final String DELETE_USER_GROUP_ADMINS_QUERY = "com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_USER_GROUP_ADMINS";
	public static final String GET_USER_GROUPS_INFO_OTDS_MAPPING_QUERY = "com.eldanex.server.usergroup.entity.GET_USER_GROUPS_INFO_BY_OTDS_GROUP_MAPPING";
	
	//Import Template
	public static final String GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE = "com.eldanex.server.security.entity.UserGroupImportTemplateEntity.GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE";


	public static final String OWNER_SHIP_TYPE_LIST = "ownershipTypeList";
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
	public static final String SEC_POLICY_TO_DELETE = "secPolicyIdToDelete";
	public static final String OTDS_GRP_MAPPING = "otdsGroupMapping";

	//Import Template query parameters
	public static final String IMPORT_TEMPLATE_ID = "importTemplateId";


	/**
	 * A single shared instance. The class keeps no per-request state, and everything it uses comes
	 * in through the parameters.
	 */
	private static final SecurityStorageManager _instance = new SecurityStorageManager();


	private SecurityStorageManager() {
	}


	public final static SecurityStorageManager getInstance() {
		return _instance;
	}


	public void lockUserGroup(TeamsNumberIdentifier userGroupId, StorageContext context, SecuritySession session) throws BaseTeamsException, LockException {
		final long ugId = userGroupId.getTeamsNumberId();
		final long sessionId = session.getId();
		final String currentUserId = session.getUserId().asString();

		if(log.isDebugEnabled()) {
			log.debug("LockUserGroup - Attempting to lock user group ["+userGroupId+"]...");
		}

		//-- Issue update, if table is unlocked, this will succeed && no need for another query...
		boolean updateWorked = this.updateUserGroupLockingSession(context, ugId, sessionId);
		if(!updateWorked) {
			// A failed update has two causes that need different exceptions: the group is missing,
			// or it is already locked. Existence is checked first to tell them apart.
			final boolean userGroupExists = this.userGroupExists(userGroupId, context);
			if(!userGroupExists) { 
				if(log.isDebugEnabled()) {
					log.debug("LockUserGroup - User Group ["+userGroupId+"] does not exist.");
				}
				throwMissingUserGroupLockException(userGroupId);
			}

			//-- User Group exists but update failed (currently locked), determine if locked by current user...
			final String lockUserId = this.getUserGroupLockUserId(context, ugId);
			// Null here means the lock row no longer joins to a client session. The lock may have
			// been released between the update and this query, or the session row may be gone.
			if(lockUserId == null) {
				this.throwInvalidStateException("LockUserGroup expecting not null userId.");
			}
			if(currentUserId.equals(lockUserId)) {
				if(log.isDebugEnabled()) {
					log.debug("LockUserGroup - User Group ["+userGroupId+"] is already locked by current user ["+lockUserId+"].");
				}
			} else {
				final TeamsIdentifier lockTeamsUserId = new TeamsIdentifier(lockUserId);
				if(log.isDebugEnabled()) {
					log.debug("LockUserGroup - User Group ["+userGroupId+"] is locked by another user ["+lockUserId+"].");
				}
				this.throwAlreadyLockedUserGroupLockException(userGroupId, lockTeamsUserId);
			}
		} else {
			if(log.isDebugEnabled()) {
				log.debug("LockUserGroup - Succeeded for User Group ["+userGroupId+"].");
			}
		}
	}


	/**
	 * This method does a direct JDBC update to the USER_GROUPS table to change the value
	 * of the LOCKING_SESSION column.
	 * 
	 * @param context The Storage Context.
	 * @param userGroupId The TeamsId of the User Group.
	 * @param clientSessionId The ClientSession Id of the locking session.
	 * 
	 * @return True if the update succeeds; false otherwise.
	 * @throws BaseTeamsException If the performing update fails. If an SQLException occurs.
	 */
	private boolean updateUserGroupLockingSession(StorageContext context, long userGroupId, long clientSessionId) throws BaseTeamsException {
		PreparedStatement stmt = null;

		try {
			final Connection conn = context.getJDBCConnection();
			// The "locking_session is null" guard makes the claim atomic. The update touches
			// exactly one row only when the group exists and is unlocked, so rc is 0 for both a
			// missing group and a locked group.
			final String stmtStr = "update user_groups set locking_session = ? where id = ? and locking_session is null";
			log.debug("UpdateUserGroupLockingSession - Update statement: "+stmtStr);

			stmt = conn.prepareStatement(stmtStr);
			stmt.setLong(1, clientSessionId);
			stmt.setLong(2, userGroupId);

			final int rc = stmt.executeUpdate();
			// rc is 0 when the row is missing or already locked. Any other count is treated as
			// failure too.
			final boolean flag = (rc == 1);
			if(log.isDebugEnabled()) {
				log.debug("UpdateUserGroupLockingSession - Update succeeded flag ["+flag+"].");
			}
			return flag;
		} catch(SQLException e) {
			this.throwSQLException(e); //-- Throws exception, does not return ...
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch(SQLException e) {
				log.warn("UpdateUserGroupLockingSession - Unable to close SQL object.",e);
			}
		}

		//-- should not get here (MUST BE HERE FOR COMPILER)
		return false;
	}

	
	/**
	 * Obtains the user id of the user whose client session holds the lock on the user group.
	 * 
	 * @param context The storage context.
	 * @param userGroupId The id of the user group.
	 * 
	 * @return The user id that locked the user group. If the user group was not found, or was not locked, then null is returned.
	 * @throws BaseTeamsException If the system unexpectedly fails.
	 */
	private String getUserGroupLockUserId(StorageContext context, long userGroupId) throws BaseTeamsException {

		PreparedStatement stmt = null;
		ResultSet rset = null;
		try {
			final Connection conn = context.getJDBCConnection();
			// The join to client_sessions means a group whose locking_session has no matching
			// session row reads as unlocked (null), exactly like a group with no lock.
			final String stmtStr = "select cs.user_id from client_sessions cs, user_groups ug where ug.id = ? and ug.locking_session = cs.session_id";
			log.debug("GetUserGroupLockUserId - Query: "+stmtStr);

			stmt = conn.prepareStatement(stmtStr);
			stmt.setLong(1, userGroupId);

			rset = stmt.executeQuery();
			if(rset.next()) {
				final String userId = rset.getString(1);
				if(log.isDebugEnabled()) {
					log.debug("GetUserGroupLockUserId - returns userid ["+userId+"].");
				}
				//-- entity is locked, return user id that made the lock...
				return userId;
			} else {
				log.debug("GetUserGroupLockUserId - returns userid [null]. User Group was not locked.");
			}
			//-- entity is unlocked, return null...
			return null;
		} catch(SQLException e) {
			this.throwSQLException(e); //-- Throws exception, does not return ...
		} finally {
			try {
				if(rset != null) {
					rset.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			} catch(SQLException e) {
				log.warn("GetUserGroupLockUserId - Unable to close SQL object.",e);
			}
		}

		//-- should not get here (MUST BE HERE FOR COMPILER)
		return null;
	}


	/**
	 * Returns a boolean indicating whether or not the specified user group exists.
	 * 
	 * @param userGroupId The TeamsId of the user group
	 * @param context The storage context for the storage request.
	 * 
	 * @return A boolean indicating whether or not the user group exists.
	 * @throws BaseTeamsException If the system fails or an invalid data occurs.
	 */
	private boolean userGroupExists(TeamsNumberIdentifier userGroupId, StorageContext context) throws BaseTeamsException {
		try {
			final Session hiberSession = context.getHibernateSession();
			final UserGroupEntity entity = (UserGroupEntity)hiberSession.get(UserGroupEntity.class, userGroupId.getTeamsNumberId());
			final boolean flag = (entity != null);
			if(log.isDebugEnabled()) {
				log.debug("UserGroupExists - The user group ["+userGroupId+"] exists flag is ["+flag+"].");
			}
			return flag;
		} catch(HibernateException e) {
			this.throwHibernateException(e);
		}

		//-- should not get here (MUST BE HERE FOR COMPILER)
		return false;
	}
	
	/**
	 * The owner is left null because a missing group has no lock holder. ENTITY_DELETED lets
	 * callers tell this case apart from LOCKED_BY_ANOTHER_USER.
	 */
	private void throwMissingUserGroupLockException(TeamsIdentifier userGroupId) throws LockException {
		if(log.isDebugEnabled()) {
			log.debug("ThrowMissingUserGroupLockException - User Group ["+userGroupId+"] cannot be locked. It does not exist.");
		}
		
		final TeamsIdentifier currentLockOwnerId = null;
		final Date lockDate = new Date();
		final String lockType = "UNIT_LOCK";
		final LockFailedData.LockFailureEnum groupDeleted = LockFailedData.LockFailureEnum.ENTITY_DELETED;
		final LockDetails lockDetails = new LockDetails(userGroupId, currentLockOwnerId, lockDate, lockType);
		final LockFailedData lockData = new LockFailedData(groupDeleted, lockDetails);
		final LockException ex = new LockException(lockData);
		ex.setDebugMessage("ThrowMissingUserGroupLockException - User Group ["+userGroupId+"] cannot be locked. It does not exist.");
		throw ex;
	}
		
	private void throwAlreadyLockedUserGroupLockException(TeamsIdentifier userGroupId, TeamsIdentifier currentLockOwnerId) throws LockException {
		if(log.isDebugEnabled()) {
			log.debug("ThrowAlreadyLockedUserGroupLockException - User Group ["+userGroupId+"] is already locked by user ["+currentLockOwnerId+"].");
		}
		final Date lockDate = new Date();
		final String lockType = "UNIT_LOCK";
		final LockFailedData.LockFailureEnum alreadyLocked = LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER;
		final LockDetails lockDetails = new LockDetails(userGroupId, currentLockOwnerId, lockDate, lockType);
		final LockFailedData lockData = new LockFailedData(alreadyLocked, lockDetails);
		final LockException ex = new LockException(lockData);
		ex.setDebugMessage("ThrowAlreadyLockedUserGroupLockException - User Group ["+userGroupId+"] is already locked by user ["+currentLockOwnerId+"].");
		throw ex;
	}



	/**
	 * Unlocks the user group identified by the specified id.
	 * 
	 * @param userGroupId The teams number id of the user group to unlock.
	 * @param failSilently If true fail silently, otherwise do not.
	 * @param context The storage context.
	 * @param session The security session.
	 * @throws BaseTeamsException If failSilently is false and the current user is different than the user who locked the user group,
	 * or if the system fails unexpectedly.
	 */
	public void unLockUserGroup(TeamsNumberIdentifier userGroupId, boolean failSilently, StorageContext context, SecuritySession session) throws BaseTeamsException {
		if(log.isDebugEnabled()) {
			log.debug("UnLockUserGroup - Attempting unlock of User Group ["+userGroupId+"], Fail Silently Flag ["+failSilently+"] ...");
		}
		
		PreparedStatement stmt = null;
		try {
			final String currentUserId = session.getUserId().asString();
			final String lockUserId = this.getUserGroupLockUserId(context, userGroupId.getTeamsNumberId());
			// An unlocked group, or a lock whose session row no longer joins, is treated as
			// nothing to do rather than as an error.
			if(lockUserId == null) {
				if(log.isDebugEnabled()) {
					log.debug("UnLockUserGroup - User Group ["+userGroupId+"] is not locked. Nothing to do.");
				}
				return;
			}
			// With failSilently false, only the user who holds the lock may release it. The
			// exception data names all three ids for diagnosis.
			if(!lockUserId.equals(currentUserId) && !failSilently) {
				log.debug("UnLockUserGroup - User trying to unlock user group is different that user who locked group.");
				final BaseTeamsException ex = new BaseTeamsException("message.error.security.user.group.invalid.unlock", "User trying to unlock user group is different that user who locked group.");
				ex.setMessageId("message.error.security.user.group.invalid.unlock");
				final Map map = new HashMap();
				map.put("User Group Id", userGroupId);
				map.put("Current User Id", currentUserId);
				map.put("Lock User Id", lockUserId);
				ex.setData(map);
				throw ex;
			}
			// With failSilently true, a different user's lock is still cleared below. The mismatch
			// is only recorded at error level.
			if(!lockUserId.equals(currentUserId) && failSilently) {
				log.error("UnLockUserGroup - User trying to unlock user group is different that user who locked group.");
				final StringBuilder buff = new StringBuilder("UnLockUserGroup - UserGroupId [").append(userGroupId).append("], Current UserId [ ").append(currentUserId);
				buff.append("], Lock UserId [").append(lockUserId).append("].");
				log.error(buff.toString());
			}

			//-- Unlock the user group (by setting locking session to null)
			final long groupId = userGroupId.getTeamsNumberId();		
			// This update has no locking_session guard, so it clears the lock whichever session
			// holds it. The ownership checks above are the only gate.
			final String stmtStr = "update user_groups set locking_session = null where id = ?";
			log.debug("UnLockUserGroup - Update statement: "+stmtStr);
			
			final Connection conn = context.getJDBCConnection();
			stmt = conn.prepareStatement(stmtStr);
			stmt.setLong(1, groupId);
			
			final int rc = stmt.executeUpdate();
			// A zero count means the group row disappeared after the lock lookup above succeeded.
			if(rc == 0) {
				this.throwInvalidStateException("SecurityStorageManager.unLockUserGroup unlock update statement failed.");
			}
			if(log.isDebugEnabled()) {
				log.debug("UnLockUserGroup - Unlock of User Group ["+userGroupId+"] succeeded.");
			}
		} catch(SQLException e) {
			this.throwSQLException(e); //-- Throws exception, does not return ...
		} finally {
			try {
				if(stmt != null) {
					stmt.close();
				}
			} catch(SQLException e) {
				log.warn("UnLockUserGroup - Unable to close SQL object.",e);
			}
		}
	}


	
	/**
	 * Queries the database to determine of the user group identified by the specified id
	 * is locked by the current user.
	 * 
	 * @param userGroupId The teams number id of the user group to query.
	 * @param context The storage context for the storage request.
	 * @param session The security session for the storage request.
	 * @return True if the user group is locked by the current user; false otherwise.
	 * @throws StorageException If the system fails unexpectedly.
	 */
	public boolean userGroupIsLocked(TeamsNumberIdentifier userGroupId, StorageContext context, SecuritySession session) throws BaseTeamsException {
		PreparedStatement stmt = null;
		ResultSet rset = null;

		try {
			final StringBuilder buff = new StringBuilder();
			buff.append("select count(*) from user_groups ug, client_sessions cs ");
			buff.append("where ug.id=? and ug.locking_session = cs.session_id and cs.user_id = ?");
			final String stmtStr = buff.toString();
			log.debug("UserGroupIsLocked - Query: "+stmtStr);

			final long groupId = userGroupId.getTeamsNumberId();		
			final String userId = session.getUserId().asString();

			final Connection conn = context.getJDBCConnection();
			stmt = conn.prepareStatement(stmtStr);
			stmt.setLong(1, groupId);
			stmt.setString(2, userId);

			rset = stmt.executeQuery();
			if(rset.next()) {
				final long count = rset.getLong(1);
				// Only a count of exactly 1 means "locked by this user". Zero, or no row at all,
				// returns false.
				if(count == 1) {
					log.debug("UserGroupIsLocked - returns [true].");
					return true;
				}
			}
			log.debug("UserGroupIsLocked - returns [false].");
			return false;
		} catch(SQLException e) {
			this.throwSQLException(e); //-- Throws exception, does not return ...
		} finally {
			try {
				if(rset != null) {
					rset.close();
				}
				if(stmt != null) {
					stmt.close();
				}
			} catch (SQLException e) {
				log.warn("SecurityStorageManager.userGroupIsLocked Unable to close SQL object.",e);
			}
		}

		//-- Should not get here (MUST BE HERE FOR COMPILER)
		return false;
	}




	/**
	 * Returns a list of the public User Group objects corresponding the specified User Group Ids.<br><br>
	 * 
	 * If any of the specified User Group Ids do not match a group they are ignored.<br><br>
	 * 
	 * Note that this method only retrieves the specified User Groups, and does not retrieve any of the
	 * specified Groups' parent or child hierarchy.
	 * 
	 * @param groupIDs The Ids of the user groups to retrieve.	
	 * @param context The storage context for the current request.
	 * @param session The security session that identifies the user making the request.
	 * @return The User Groups identified by the specified Ids.
	 * @throws StorageException If the system fails.
	 */
	public List retrieveUserGroups(List groupIDs, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveUserGroups");

		try {
			final Session hibersession = context.getHibernateSession();
			//-- convert Id array to an appropriate type...
			final Long[] idArray = new Long[groupIDs.size()];
			// Each element may be a TeamsNumberIdentifier, a numeric String, an Integer or a Long.
			// A non-numeric String throws NumberFormatException from the Long constructor. Any
			// other type is rejected.
			for (int i = 0; i < groupIDs.size(); i++) {
				final Object obj = groupIDs.get(i);
				if(obj instanceof TeamsNumberIdentifier) {
					final TeamsNumberIdentifier tnId = (TeamsNumberIdentifier)obj;
					idArray[i] = tnId.getTeamsNumberId();
				} else if(obj instanceof String) {
					final String sId = (String)obj;
					idArray[i] = new Long(sId);
				} else if(obj instanceof Integer) {
					final Integer iId = (Integer)obj;
					idArray[i] = new Long(iId.longValue());
				} else if(obj instanceof Long) {
					final Long lId = (Long)obj;
					idArray[i] = lId;
				} else {
					this.throwInvalidParameterException("User group Id list contains invalid element type.");
				}
			}
			final Criteria criteria = hibersession.createCriteria(UserGroupViewEntity.class);
			// Only PUBLIC groups are returned, so ids of other ownership types are dropped just
			// like ids that match no group.
			criteria.add(Expression.in("id", idArray)).add(Expression.eq("ownershipType", "PUBLIC"));
			final List usergroups = criteria.list();
			final List returnList = new ArrayList();
			for (int i = 0; i < usergroups.size(); i++) {
				final UserGroupEntity entity = (UserGroupEntity)usergroups.get(i);
				returnList.add(entity.getUserGroup());
			}
			log.debug("<<<RetrieveUserGroups");
			return returnList;
		} catch(HibernateException e) {
			this.throwHibernateException(e); //-- Throws exception, does not return ...
		}
		log.trace("<<<RetrieveUserGroups");
		return null;
	}



	/**
	 * Returns the root user group of the User Group hierarchy.
	 * 
	 * @param context The storage context for the current request.
	 * @param session The security session that identifies the user making the request.
	 * @return The root user group.
	 * @throws StorageException If the system fails.
	 */
	public UserGroup retrieveSystemRootUserGroup(StorageContext context, SecuritySession session) throws BaseTeamsException {
		try {
			final Session hibersession = context.getHibernateSession();
			// The system root group is the row with id 1.
			final UserGroupEntity entity = (UserGroupEntity)hibersession.get(UserGroupViewEntity.class, new Long(1L));
			return entity.getUserGroup();
		} catch(HibernateException e) {
			this.throwHibernateException(e); //-- Throws exception, does not return ...
		}
		return null;
	}



	/**
	 * Returns the root user group(s) of the User Group hierarchy.
	 * 
	 * @param context The storage context for the current request.
	 * @param session The security session that identifies the user making the request.
	 * @return The root user group(s) of the User Group hierarchy.
	 * @throws StorageException If the system fails.
	 */
	public List retrieveRootUserGroups(StorageContext context, SecuritySession session) throws BaseTeamsException {
		final String method = "RetrieveRootUserGroups";
		log.trace(method);
		try {
			final Session hibersession = context.getHibernateSession();
			// Top-level groups are the PUBLIC children of the system root (parent id 1), sorted by
			// name. The root itself is not included.
			final List entityList = hibersession.createCriteria(UserGroupEntity.class).add(Expression.eq(PARENT_ID, new Long(1L))).add(Expression.eq(OWNER_SHIP_TYPE, "PUBLIC")).addOrder(Order.asc(NAME)).list();
			final List groupList = new ArrayList();
			for (int i = 0; i < entityList.size(); i++) {
				final UserGroupEntity entity = (UserGroupEntity)entityList.get(i);
				groupList.add(entity.getUserGroup());
			}
			return groupList;
		} catch(HibernateException e) {
			this.throwHibernateException(e); //-- Throws exception, does not return ...
		}
		return null;
	}




	/**
	 * Returns the immediate user group children of the specified parent user group.<br><br>
	 * 
	 * This means that user group children of children (using recursion) are not returned.
	 * 
	 * @param tnId The teams number id of the parent user group.
	 * @param context The storage context for the current request.
	 * @param session The security session that identifies the user making the request.
	 * @return The user group children of the user group.
	 * @throws StorageException If the system fails.
	 */
	public List retrieveUserGroupChildGroups(TeamsNumberIdentifier tnId, StorageContext context, SecuritySession session) throws BaseTeamsException {
		final String method = "RetrieveUserGroupChildGroups";
		log.trace(method);

		try {
			final Session hibersession = context.getHibernateSession();
			final long parentUserGroupId = tnId.getTeamsNumberId();

			final Query query = hibersession.getNamedQuery(GET_USER_GROUP_CHILD_GROUPS);
			query.setLong(PARENT_GROUP_ID, parentUserGroupId);

			final List entityList = query.list();
			final List groupList = new ArrayList();
			for (int i = 0; i < entityList.size(); i++) {
				final UserGroupEntity entity = (UserGroupEntity)entityList.get(i);
				groupList.add(entity.getUserGroup());
			}
			return groupList;
		} catch(HibernateException e) {
			this.throwHibernateException(e); //-- Throws exception, does not return ...
		}
		return null;
	}



	/**
	 * Returns a list of all the parent User Groups of the user group identified by the specified id.
	 * This includes the specified User Group as the last element in the List returned.
	 * 
	 * @param userGroupId The id of the user group.
	 * @param context The storage context for the current request.
	 * @param session The security session for the current request.
	 * @return The parent User Groups, topmost first, ending with the specified User Group.
	 * @throws StorageException If the system fails.
	 */
	public List retrieveUserGroupParentage(TeamsNumberIdentifier userGroupId, StorageContext context, SecuritySession session) throws BaseTeamsException {
		final String method = "RetrieveUserGroupParentage";
		log.trace(method);

		try {
			final Session hibersession = context.getHibernateSession();
			Long groupIdToLoad = userGroupId.getTeamsNumberId();

			//-- Recurse up Groups until reach topmost User Group (the one without a parent)...
			final List userGroups = new ArrayList();
			// The walk stops at the first group whose parent id is null. Example: 7 -> parent 3 ->
			// parent 1 -> null collects [7, 3, 1], which is reversed to [1, 3, 7].
			while(groupIdToLoad != null) {
				final UserGroupEntity entity = (UserGroupEntity)hibersession.get(UserGroupViewEntity.class, groupIdToLoad);
				userGroups.add(entity.getUserGroup());
				groupIdToLoad = entity.getParentId();
			}

			//-- Reverse the list so the specified group is the last element in the list returned ...
			Collections.reverse(userGroups);

			//-- Return the group list ...
			return userGroups;
		} catch(HibernateException e) {
			this.throwHibernateException(e); //-- Throws exception, does not return ...
		}
		return null;
	}

	

	/**
	 * This method returns an array of all the user groups of the given ownership types.
	 * 
	 * @param ownershipTypes The ownership types of the user groups to return.
	 * @param context The storage context for the current request.
	 * @param session The security session for the current request.
	 * @return The matching user groups.
	 * @throws StorageException If the system fails.
	 */
	public UserGroup[] retrieveAllUserGroups(String[] ownershipTypes, StorageContext context, SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>>RetrieveAllUserGroups. This version uses USER_GROUPS_VIEW.");
		
		final long startTime = System.currentTimeMillis();
		final Session hibersession = context.getHibernateSession();
		Query query = null;
		UserGroup[] groupArray = null;
		
		try {
			query = hibersession.getNamedQuery(GET_ALL_USER_GROUPS);
			// Only groups whose ownership type is in this list are returned.
			query.setParameterList(OWNER_SHIP_TYPE_LIST, ownershipTypes);
			
			final List list = query.list();
			// When the query gives a null list, the method returns null before the timing log
			// below.
			if(list == null) {
				return null;
			}
			
			groupArray = new UserGroup[list.size()];
			for (int i = 0; i < list.size(); i++) {
				final UserGroupViewEntity entity = (UserGroupViewEntity)list.get(i);
				groupArray[i] = entity.getUserGroup();
			}
		} catch(HibernateException e) {
			this.throwHibernateException(e);
		}
		
		if(log.isDebugEnabled()) {
			final long stopTime = System.currentTimeMillis();
			// Milliseconds are converted to seconds. Example: 1530 ms gives 1.53.
			final double elapsedSeconds = ((double)(stopTime - startTime)) / 1000.00;
			final StringBuilder buff = new StringBuilder("<<<RetrieveAllUserGroups. Elapsed time is [");
			buff.append(elapsedSeconds).append("] seconds.");
			log.debug(buff.toString());
		}
		
		return groupArray;
	}


	
	/**
	 * Returns a list of users that are administrators for this User Group.
	 * 
	 * @param userGroupId The Teams Number Id of the administrator's user group.
	 * @param context The storage context.
	 * @param session The current security session.
	 * @return The list of administrators.
	 * @throws StorageException If the system fails.
	 */
	public List retrieveUserGroupAdministrators(TeamsNumberIdentifier userGroupId, StorageContext context, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>RetrieveUserGroupAdmininstrators. Now uses named query.");

		try {
			final Session hibersession = context.getHibernateSession();

			final Query sqlQuery = hibersession
			.getNamedQuery("com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMINS_BY_POLICY_ID_QUERY")
			.setString(ENTITY_TYPE, "USRGROUP")
			.setLong(SECURITY_POLICY_ID, userGroupId.getTeamsNumberId().longValue());

			final List userList = new ArrayList();
			final List entityList = sqlQuery.list();
			for(int i=0; i<entityList.size(); i++) {
				final TeamsUserEntity entity = (TeamsUserEntity) entityList.get(i);
				userList.add(entity.getTeamsUser());
			}
			// Administrators are returned sorted by last name, not in query order.
			Collections.sort(userList, TeamsUser.getLastNameComparator());

			log.debug("<<<RetrieveUserGroupAdmininstrators");
			return userList;
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}

		//-- should not get here (MUST BE HERE FOR COMPILER)
		return null;
	}




	/**
	 * Returns the users in the specified user group, sorted by last name.
	 * 
	 * @param userGroupId The Teams Number Id for the user group.
	 * @param context The storage context for the current request.
	 * @param session The user session for the current context.
	 * @return A list of User objects belonging to the particular user group.
	 * @throws StorageException If the system unexpectedly fails.
	 */
	public List retrieveUserGroupUsers(TeamsNumberIdentifier userGroupId, StorageContext context, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>RetrieveUserGroupUsers. Now uses named query.");
		try {
			final Session hibersession = context.getHibernateSession();

			final Query sqlQuery = hibersession
			.getNamedQuery(GET_USER_GROUP_USERS)
			.setLong(USER_GROUP_ID, userGroupId.getTeamsNumberId().longValue());

			final List userList = new ArrayList();
			final List entityList = sqlQuery.list();
			for(int i=0; i<entityList.size(); i++) {
				final Object[] rows = (Object[])entityList.get(i);
				final TeamsUserEntity entity = (TeamsUserEntity)rows[0];
				final ParticipantDataEntity participant = (ParticipantDataEntity)rows[1];
				// Rows whose user half is null are skipped. The participant data is attached
				// before conversion so that it is carried into the TeamsUser.
				if(entity != null) {
					entity.setParticipant(participant);
					userList.add(entity.getTeamsUser());
				}
			}
			Collections.sort(userList, TeamsUser.getLastNameComparator());

			log.debug("<<<RetrieveUserGroupUsers");
			return userList;
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		return null;
	}


	/**
	 * Persist the given User Group.
	 * 
	 * @param parentGroupId The parent user group. Only relevant for INSERT.
	 * @param userGroup The User Group to persist.
	 * @param context The storage context for the current request.
	 * @param session The security session for the current context.
	 * @return The Id of the persisted User Group.
	 * @throws StorageException If the persist fails.
	 */
	public TeamsNumberIdentifier upsertUserGroup(TeamsNumberIdentifier parentGroupId, UserGroup userGroup, StorageContext context, SecuritySession session) throws BaseTeamsException {
		final String method = "UpsertUserGroup";
		log.trace(method + " starts.");
		try {
			final boolean createFlag = (userGroup.getId() == null);

			final Session hibersession = context.getHibernateSession();

			// A group saved without an ownership type becomes PUBLIC. That matters because the
			// PUBLIC-only queries above would otherwise never return it.
			if(userGroup.getOwnershipType() == null) {
				userGroup.setOwnershipType("PUBLIC");
			}

			final UserGroupEntity groupEntity = new UserGroupEntity(userGroup);
			if(createFlag) {
				//-- Insert ...
				//-- Save the UserGroup. Once this is done, the UserGroupId is available.
				//-- Save the UserGroupHierarchy table.
				log.debug("Save UserGroup.");
				// The group must be saved before the hierarchy row is built, because the hierarchy
				// row needs the generated group id. parentGroupId must be non-null on insert and
				// is ignored on update.
				hibersession.save(groupEntity);
				log.debug("UserGroup Id = "+groupEntity.getId());

				final UserGroupHierarchyEntity hierarchyEntity = new UserGroupHierarchyEntity(parentGroupId.getTeamsNumberId(), groupEntity.getId());
				log.debug("Save UserGroup Hierarchy.");
				hibersession.save(hierarchyEntity);
			} else {
				//-- Update ...
				log.debug("Update UserGroup");
				hibersession.update(groupEntity);
			}

			//-- Flush ...
			hibersession.flush();
			log.debug(method + " succeeded.");
			return new TeamsNumberIdentifier(groupEntity.getId()); 
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		return null;
	}




	/**
	 * Add the Users to the given User Group as regular Users.
	 * 
	 * @param groupId The Id of the User Group where users are to be added.
	 * @param users A list of user id strings to add to the UserGroup.
	 * @param context The storage context for the current request.
	 * @param session The security session for the current context.
	 * @throws StorageException
	 */
	public void addUserGroupUsers(TeamsNumberIdentifier groupId, List users, StorageContext context, SecuritySession session) throws BaseTeamsException {

		final String method = "AddUserGroupUsers";
		log.trace(method);

		// Remove existing users before attempting to add (so that we don't add a duplicate)
		removeUserGroupUsers(groupId, users, context, session);

		try {
			final Session hibersession = context.getHibernateSession();
			for (int i = 0; i < users.size(); i++) {
				final String userId = (String)users.get(i);
				final UserGroupUserEntity entity = new UserGroupUserEntity();
				entity.setUserId(userId);
				entity.setUserGroupId(groupId.getTeamsNumberId());   
				// "N" marks a plain member. Administrators are kept in the separate security
				// administrator entity.
				entity.setAdministrator("N");
				hibersession.save(entity);
			}
			hibersession.flush();
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
	}




	/**
	 * Remove the given User Group Users from the specified User Group.
	 * 
	 * @param groupId The Teams Number Id of the User Group to have the User deleted from it. 
	 * @param users A list of users to remove
	 * @param context The storage context for the current request.
	 * @param session The security session for the current request.
	 * @throws StorageException
	 */
	public void removeUserGroupUsers(TeamsNumberIdentifier groupId, List users, StorageContext context, SecuritySession session) throws BaseTeamsException {

		final String method = "RemoveUserGroupUsers";
		log.trace(method);

		try {
			final Session hibersession = context.getHibernateSession();

			StringBuilder buf = null;
			//-- Load the UserGroupUsers of the user group that match the given users ...
			buf = new StringBuilder();
			buf.append("from com.eldanex.server.security.entity.UserGroupUserEntity as ugu ");
			buf.append("where ugu.userGroupUser.userGroupId = :userGroupId ");
			buf.append(" and ugu.userGroupUser.userId in (:teamsIdList)");
			final Query deleteQuery = hibersession.createQuery(buf.toString());
			deleteQuery.setLong(USER_GROUP_ID, groupId.getTeamsNumberId().longValue());

			//-- Put the teams user ids into hibernate query parameter list...
			final TeamsIdentifier[] sourceIds = new TeamsIdentifier[users.size()];
			for (int i = 0; i < users.size(); i++) {
				final TeamsIdentifier userId = new TeamsIdentifier((String)users.get(i));
				sourceIds[i] = userId;
			}
			final List entityList = HibernateUtil.executeBatchableQueryWithParamList(deleteQuery, "teamsIdList", Arrays.asList(TeamsIdUtil.buildStringArrayFromIds(sourceIds)));

			for (int j = 0; j < entityList.size(); j++) {
				hibersession.delete(entityList.get(j));
			}
			log.debug("Deleting User Group Users done.");
			hibersession.flush();
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
	}




	/**
	 * Add the users to the given User Group as Administrators.
	 * 
	 * @param groupId   The Id of the User Group where administrators are to be added.
	 * @param users		A list of user id strings to add to the UserGroup as Administrators.
	 * @param context   The storage context for the current request.
	 * @param session   The security session for the current context.
	 * @throws StorageException
	 */
	public void addUserGroupAdministrators(TeamsNumberIdentifier groupId, List users, StorageContext context, SecuritySession session) throws BaseTeamsException {

		log.trace(">>>AddUserGroupAdministrators");

		//-- Drop system administrators from the list of users
		users = removeSysAdminUsers(users, context, session);

		if(users == null || users.size() == 0) {
			log.debug("<<<AddUserGroupAdministrators. Nothing to do!");
			return;
		}
		
		//-- Remove users before attempting add (avoid adding duplicate users)
		removeUserGroupAdministrators(groupId, users, context, session);

		try {
			final Session hibersession = context.getHibernateSession();
			for (int i = 0; i < users.size(); i++) {
				String s = (String)users.get(i);
				SecurityAdministratorEntity entity = new SecurityAdministratorEntity();
				// The group id is stored as the decimal string of its number, tagged with the
				// USRGROUP type. Lookups elsewhere parse it back with new Long.
				entity.setSecurityEntityId(groupId.getTeamsNumberId().toString());
				entity.setSecurityEntityType("USRGROUP");
				entity.setUserId(s);
				hibersession.save(entity);
			}
			hibersession.flush();
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}

		log.trace("<<<AddUserGroupAdministrators");
	}
	
	
	
	
    /**
     * Returns the users of the given list who are not System Administrators.
     * 
     * @param userIds The user ids to filter.
     * @param context The storage context for the current request.
     * @param session The security session for the current request.
     * @return The user ids that are not System Administrators, or null if the given list is null.
     * @throws StorageException
     */
    public List removeSysAdminUsers(final List userIds, StorageContext context, SecuritySession session) throws BaseTeamsException {
        if (userIds == null) {
            return null;
        }
        
        String[] userIdStrs = new String[userIds.size()];
        userIdStrs = (String[])userIds.toArray(userIdStrs);
        
        String[] returnUserIdStrs = UserStorageManager.getInstance().getUsersWhoAreNotSysAdmin(userIdStrs, context, session);

        // A null result from the user lookup is passed on as null, the same as a null input list.
        if(returnUserIdStrs == null) {
            return null;
        }
        return Arrays.asList(returnUserIdStrs);
    }

	
	


	/**
	 * Remove Administrators from the given User Group
	 * 
	 * @param groupId	The Id of the User Group where administrators are to be removed.
	 * @param users		A list of user id strings to remove from the UserGroup as Administrators.
	 * @param context   The storage context for the current request.
	 * @param session   The security session for the current context.
	 * @throws StorageException
	 */
	public void removeUserGroupAdministrators(TeamsNumberIdentifier groupId, List<String> users, StorageContext context, SecuritySession session) throws BaseTeamsException {

		final String method = "RemoveUserGroupAdministrators";
		log.trace(method);

		// A null or empty list skips the delete entirely, avoiding an empty IN list.
		if (users != null && !users.isEmpty()) {
			try {
				final Session hibersession = context.getHibernateSession();
				Query deleteQuery = hibersession.getNamedQuery(DELETE_USER_GROUP_ADMINS_QUERY);
				// The group id is bound as a string, matching the string form in which
				// administrator rows store it.
				deleteQuery.setString("groupId", groupId.asString());
				deleteQuery.setParameterList("teamsIdList", users);

				int rows = deleteQuery.executeUpdate();
				if (log.isDebugEnabled()) {
					log.debug("Deleted " + rows + " rows");
					log.debug("Deleting User Group Admin done.");
				}
				hibersession.flush();
			} catch (HibernateException e) {
				this.throwHibernateException(e);
			}
		} else {
			log.debug("No administrators to remove");
		}

	}




	/**
	 * Delete the User Group identified with the given Id.<br><br>
	 * The User Group's ids of groups and users are removed but the actual users and groups are not deleted.
	 * 
	 * @param groupId    The Id of the User Group to delete.
	 * @param context   The storage context for the current request.
	 * @param session   The security session for the current context.
	 * @throws StorageException If the delete fails.
	 */
	public void deleteUserGroup(TeamsNumberIdentifier groupId, StorageContext context, SecuritySession session) throws BaseTeamsException {

		String method = "DeleteUserGroup";
		log.trace(method);
		try {
			final Session hibersession = context.getHibernateSession();

			StringBuilder buf = null;

			//-- Delete immediate User Group Hierarchies ...
			log.debug("Deleting User Group Hierarchies...");
			buf = new StringBuilder();
			buf.append("delete from com.eldanex.server.security.entity.UserGroupHierarchyEntity ugh ");
			buf.append("where ugh.childGroupId = ?");
			hibersession.createQuery(buf.toString()).setLong(0, groupId.getTeamsNumberId().longValue() ).executeUpdate();
			log.debug("Deleting User Group Hierarchies done.");

			//-- Delete the User Group Users ...
			log.debug("Deleting User Group Users...");
			List users = new ArrayList();
			// Members are loaded through the same query used for reads, then removed by user id.
			List teamsUsers = retrieveUserGroupUsers(groupId, context, session);
			for (int i = 0; i < teamsUsers.size(); i++) {
				TeamsUser user = (TeamsUser) teamsUsers.get(i);
				users.add(user.getUserId().asString()); 
			}
			removeUserGroupUsers(groupId, users, context, session);
			log.debug("Deleting User Group Users done.");

			//-- Delete the Security Administrators ...
			log.debug("Deleting Security Administrators...");
			teamsUsers = retrieveUserGroupAdministrators(groupId, context, session);
			// The same list is reused for the administrators, so it must be cleared first.
			users.clear();
			for (int i = 0; i < teamsUsers.size(); i++) {
				TeamsUser user = (TeamsUser) teamsUsers.get(i);
				users.add(user.getUserId().asString()); 
			}
			removeUserGroupAdministrators(groupId, users, context, session);
			log.debug("Deleting Security Administrators done.");

			//-- Remove Security Permissions that refer to this User Group ...
			log.debug("Deleting Security Permissions...");

			// A native SQL query maps the rows to SecurityPermissionsEntity so each one is deleted
			// through the Hibernate session.
			final String sqlString = "select {p.*} from security_policy_permissions {p} where p.user_group_id = :userGroupId";
			final String tableAlias = "p";
			final Class entityClass = SecurityPermissionsEntity.class;
			final Query sqlQuery = hibersession.createSQLQuery(sqlString).addEntity(tableAlias, entityClass).setLong(USER_GROUP_ID, groupId.getTeamsNumberId().longValue());
			
			final List permList = sqlQuery.list();
			for (int i = 0; i < permList.size(); i++) {
				SecurityPermissionsEntity perm = (SecurityPermissionsEntity)permList.get(i);
				hibersession.delete(perm);
			}
			log.debug("Deleting Security Permissions done.");

			//-- Remove the User Group Itself ...
			log.debug("Deleting User Group...");
			UserGroupEntity userGroupEntity = (UserGroupEntity) hibersession.get(UserGroupEntity.class, groupId.getTeamsNumberId());
			hibersession.delete(userGroupEntity);
			log.debug("Deleting User Group done.");

			// One flush at the end sends all the pending deletes together.
			hibersession.flush();

			log.debug("UserGroup delete completed successfully.");
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
	}

	/**
	 * Returns the ids of the User Groups administered by the given user.
	 * 
	 * @param userId The Teams User Id; only USRGROUP administrations are considered.
	 * @param context The storage context.
	 * @param session The security session.
	 * @return Returns a list of TeamsNumberIdentifier if any are found for the user. Otherwise
	 * if the user is a candidate security administrator, this method returns Collections.EMPTY_LIST.
	 * Otherwise, this method returns null.
	 * @throws BaseTeamsException If the system unexpectedly fails.
	 */
	public List retrieveUserGroupAdministratorGroupIds(String userId, StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>RetrieveUserGroupAdministratorGroupIds. Now uses Named Queries.");
		final UserIdentifier adminUserId = new UserIdentifier(userId);
		final String entityType = "USRGROUP";
		final SecurityAdministrator[] adminArray = retrieveAdministratorObjectsByType(adminUserId, entityType, context, session);
		// There are three possible results. A list of ids means the user administers groups. An
		// empty list means the user is a candidate administrator with no groups. Null means the
		// user is neither.
		if(adminArray != null && adminArray.length > 0) {
			//-- Return all the Ids as TeamsNumberIdentifier
			final List returnList = new ArrayList();
			for(int i = 0; i < adminArray.length; i++) {
				final SecurityAdministrator administrator = adminArray[i];
				final String userGroupId = administrator.getEntityId();
				// Administrator entity ids are stored as strings. A non-numeric one throws
				// NumberFormatException here.
				final TeamsNumberIdentifier teamsId = new TeamsNumberIdentifier(new Long(userGroupId));
				returnList.add(teamsId);
			}
			log.debug("<<<RetrieveUserGroupAdministratorGroupIds. Returning list of actual user group ids.");
			return returnList;
		}

		//-- Determine if user is candidate security admin but not administrator...
		final boolean rc  = isUserCandidateSecurityAdministrator(adminUserId, entityType, context, session);
		if(rc) {
			log.debug("<<<RetrieveUserGroupAdministratorGroupIds. Returning Collections.EMPTY_LIST.");
			return Collections.EMPTY_LIST;
		}
		log.debug("<<<RetrieveUserGroupAdministratorGroupIds. Returning null.");
		return null;
	}

	/**
	 * Retrieve the administrator objects for the given user by entity type.
	 * 
	 * @param userId The Teams User Id.
	 * @param entityType The type of the entity(category, metadatafield, publication ...).
	 * @param context The storage context.
	 * @param session The security session.
	 * @return Array of Administrator objects.
	 * @throws BaseTeamsException
	 */
	public SecurityAdministrator[] retrieveAdministratorObjectsByType(final UserIdentifier userId, final String entityType, final StorageContext context, final SecuritySession session) throws BaseTeamsException {

		log.trace(">>>RetrieveAdministratorObjectsByType");

		SecurityAdministrator[] securityAdminArray = null;

		try {

			final Session hibersession = context.getHibernateSession();
			final Query query = hibersession.getNamedQuery(ADMINS_ENTITIES_BY_TYPE).setString(USER_ID, userId.asString()).setString(ENTITY_TYPE, entityType);

			final List entityList = query.list();
			// An empty result becomes null, not an empty array, and callers test for both.
			if (entityList == null || entityList.size() == 0) {

				log.debug("<<<RetrieveAdministratorObjectsByType. Returning null.");
				return null;
			}
			securityAdminArray = new SecurityAdministrator[entityList.size()];
			for (int i = 0; i < entityList.size(); i++) {
				final SecurityAdministratorEntity entity = (SecurityAdministratorEntity) entityList.get(i);
				securityAdminArray[i] = entity.getSecurityAdministrator();
			}
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		log.trace("<<<RetrieveAdministratorObjectsByType");
		return securityAdminArray;
	}

	/**
	 * Retrieve a count of Security Administrators by user Id and security entity type.
	 * @param userId The Teams User Id.
	 * @param entityType The type of the entity(category, metadatafield, publication ...).
	 * @param context The storage context.
	 * @param session The security session.
	 * @return True if there are any Security Administrators for the user, and the spcified security entity type; otherwise returns false.
	 * @throws BaseTeamsException
	 */
	public boolean isUserCandidateSecurityAdministrator(final UserIdentifier userId, final String entityType, final StorageContext context, final SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>>IsUserCandidateSecurityAdministrator");
		boolean rc = false;	//-- default is not a candidate security administrator

		try {
			final Session hibersession = context.getHibernateSession();
			final Query query = hibersession.getNamedQuery(GET_COUNT_CANDIDATE_SECURITY_ADMINS).setString(USER_ID, userId.asString()).setString(ENTITY_TYPE, entityType);
			// The named query returns a single count row, read through the iterator.
			final long count = ((Long) query.iterate().next()).longValue();
			if (count > 0) {
				rc = true;
			}
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		log.trace("<<<IsUserCandidateSecurityAdministrator. Return value is: "+rc);
		return rc;
	}


	/**
	 * Returns an array of all User Groups that match the specified name ('*' is used as wildcard).
	 * This search is case-insensitive.<br><br>
	 * 
	 * @param userGroupName An expression (with wildcards) to match against.
	 * @param context The storage context for the current request.
	 * @param session The security session for the current context.
	 * @return An array of User Groups having the specified name.
	 * @throws StorageException If the query fails.
	 */
	public UserGroup[] retrieveUserGroups(String userGroupName, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveUserGroups (By Name).");
		UserGroup[] returnArray = null;
		final Session hibersession = context.getHibernateSession();
		// '*' becomes the SQL LIKE wildcard. Example: "Mark*" becomes "Mark%". Any '%' or '_' the
		// caller types also acts as a LIKE wildcard.
		userGroupName = userGroupName.replace('*', '%');
		Criteria criteria = hibersession.createCriteria(UserGroupViewEntity.class);

		criteria.add(Expression.like("name", userGroupName).ignoreCase());
		try {
			List list = criteria.list();
			if (list != null) {
				returnArray = new UserGroup[list.size()];
				for (int i = 0; i < list.size(); i++) {
					UserGroupViewEntity entity = (UserGroupViewEntity)list.get(i);
					returnArray[i] = entity.getUserGroup();
				}
			}
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		log.trace("<<<RetrieveUserGroups (By Name).");
		return returnArray;
	}

	/**
	 * Returns an array of all User Groups whose OTDS Group Mapping field equals the specified mapping.
	 * 
	 * @param otdsMapping The OTDS Group Mapping to match.
	 * @param context The storage context for the current request.
	 * @param session The security session for the current context.
	 * @return An array of User Groups having the specified OTDS Group Mapping.
	 * @throws StorageException If the query fails.
	 */
	public UserGroup[] retrieveUserGroupsByOtdsMapping(String otdsMapping, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveUserGroups (By OtdsMapping).");
		UserGroup[] userGrps = null;
		final Session hibersession = context.getHibernateSession();
		Criteria criteria = hibersession.createCriteria(UserGroupViewEntity.class);

		criteria.add(Expression.eq(OTDS_GRP_MAPPING, otdsMapping));
		try {
			log.debug("Retrieving user groups with the OTDS Group mapped to :" + otdsMapping);
			List list = criteria.list();
			if (list != null) {
				userGrps = new UserGroup[list.size()];
				for (int i = 0; i < list.size(); i++) {
					UserGroupViewEntity entity = (UserGroupViewEntity)list.get(i);
					userGrps[i] = entity.getUserGroup();
				}
			}
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		log.trace("<<<RetrieveUserGroups (By OtdsMapping).");
		return userGrps;
	}


	/**
	 * Returns a map of OtdsMapping Info corresponding to a domain which contains OtdsMappings to userGroup Names.
	 * 
	 * @return A map from OTDS mapping to a comma separated list of user group names.
	 * @throws StorageException If the query fails.
	 */
	public Map<String, String> retrieveUserGroupsMappingInfoForDomain(String otdsDomain, StorageContext context, SecuritySession session) throws BaseTeamsException {
		Map<String, String> userGrpsByOtdsMappings = null;
		final Session hibersession = context.getHibernateSession();
		try {
			Query query = hibersession.getNamedQuery(GET_USER_GROUPS_INFO_OTDS_MAPPING_QUERY);
			// The pattern matches every mapping ending in "@" plus the domain. Example: domain
			// "corp" gives "%@corp".
			query.setParameter(OTDS_GRP_MAPPING, "%@"+otdsDomain);      //Setting query param for domain mapping name the param will contain @OTDSDomainName
			List list = query.list();
			if (list != null) {
				userGrpsByOtdsMappings = new HashMap<String,String>();
				StringBuilder commaSeparatedGroupNamesList = null;
				for(int i=0;i<list.size();i++)
				{
					// Column 0 is the mapping and column 1 is the group name. Several groups under
					// one mapping are joined with commas. Example: groups a then b give "a,b".
					Object result[]=(Object[])list.get(i);
					String groupName = (String)result[1];
					String otdsMapping = (String)result[0];
					if(StringUtils.isBlank(userGrpsByOtdsMappings.get(otdsMapping))){
						userGrpsByOtdsMappings.put(otdsMapping, groupName);
					}else{
						commaSeparatedGroupNamesList = new StringBuilder(userGrpsByOtdsMappings.get(otdsMapping));
						userGrpsByOtdsMappings.put(otdsMapping, commaSeparatedGroupNamesList.append(",").append(groupName).toString());
					}

				}
			}
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		return userGrpsByOtdsMappings;
	}



	/**
	 * Returns an array of all User Groups with the specified Path (including wildcards).
	 * This search is case-insensitive.<br><br>
	 * 
	 * @param userGroupPath An expression (with wildcards) to match against.
	 * @param context The storage context for the current request.
	 * @param session The security session for the current context.
	 * @return An array of User Groups with the specified path.
	 * @throws StorageException If the query fails.
	 */
	public UserGroup[] retrieveUserGroupsByPath(String userGroupPath, StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>RetrieveUserGroups (By Path).");

		UserGroup[] returnArray = null;
		final Session hibersession = context.getHibernateSession();
		// Same wildcard rule as the name search, applied to the group path.
		userGroupPath = userGroupPath.replace('*', '%');
		final Criteria criteria = hibersession.createCriteria(UserGroupViewEntity.class);
		criteria.add(Expression.like(PATH, userGroupPath).ignoreCase());

		try {
			List list = criteria.list();
			if (list != null) {
				returnArray = new UserGroup[list.size()];
				for (int i = 0; i < list.size(); i++) {
					UserGroupViewEntity entity = (UserGroupViewEntity)list.get(i);
					returnArray[i] = entity.getUserGroup();
				}
			}
		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}

		log.debug("<<<RetrieveUserGroups (By Path).");
		return returnArray;
	}

	/**
	 * Any Assets that have the current Security Policy will be changed to the default Security Policy.
	 * 
	 * @param currentSecurityPolicyId The security policy id which is being deleted to which Assets may belong.
	 * @param defaultSecurityPolicyId The default security policy id to which to set Assets.
	 * @param context The storage context.
	 * @throws BaseTeamsException
	 */
	public void assignOrphanedAssetsToPolicy(long currentSecurityPolicyId, long defaultSecurityPolicyId, StorageContext context) throws BaseTeamsException {

		log.trace(">>>assignOrphanedAssetsToPolicy");

		try {
			final Session hibersession = context.getHibernateSession();
			//  get list of asset IDs where current policy is attached - returns SecurityPolicyAssignmentEntities
			Query sqlQuery = hibersession.getNamedQuery(GET_ASSETS_BEING_ORPHANED)
			.setLong(SEC_POLICY_TO_DELETE, currentSecurityPolicyId);

			final List orphanAssetList = sqlQuery.list();
			for(int i=0; i<orphanAssetList.size(); i++) {
				//set Default Security Policy to this asset and save it - have to create new SecurityPolicyAssignmentEntity and
				//set it's values based on above list
				SecurityPolicyAssignment entityWithCurrentPolicy = (SecurityPolicyAssignment) orphanAssetList.get(i);

				// Each asset gets a new assignment to the default policy keyed by its entity id.
				// The old assignment is not deleted here.
				HibernateAssignmentWithNumberId uoiAndDefaultPolicy = new HibernateAssignmentWithNumberId(entityWithCurrentPolicy.getAssignmentId().getEntityTeamsId().asString(), new Long(defaultSecurityPolicyId));
				SecurityPolicyAssignment entityWithDefaultPolicy = new SecurityPolicyAssignment();
				entityWithDefaultPolicy.setAssignmentWithNumberId(uoiAndDefaultPolicy);

				hibersession.save(entityWithDefaultPolicy);

			}

		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}

		log.trace("<<<assignOrphanedAssetsToPolicy");
	}
	
	/**
	 * Method for assigning selected usergroups to imported Exif Template or removing existing usergroups from an imported Exif Template
	 * 
	 * @param assetId - Asset identifier
	 * @param userGroups - User group ids as string array
	 * @param context - StorageContext
	 * @throws BaseTeamsException
	 */
	public void assignUserGroupsToImportTemplate(AssetIdentifier assetId, String[] userGroups, StorageContext context) throws BaseTeamsException {
		
		log.trace(">>>assignUserGroupsToImportTemplate");
		
		try {
			final Session hibersession = context.getHibernateSession();
			
			Query query = hibersession.getNamedQuery(GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE);	
			query.setString(IMPORT_TEMPLATE_ID, assetId.toString());
			List<UserGroupImportTemplateEntity> existingUserGroupImportTemplateEntities = query.list();
			// All existing template assignments are deleted first. A null array therefore clears
			// every assignment, and a non-null one replaces them.
			for (UserGroupImportTemplateEntity userGroupImportTemplateEntity : existingUserGroupImportTemplateEntities) {
				hibersession.delete(userGroupImportTemplateEntity);
			}

			if (userGroups != null){

				for (int i = 0; i < userGroups.length; i++) {
					UserGroupImportTemplate userGroupImportTemplate = new UserGroupImportTemplate();
					// Each entry must be a numeric string, otherwise Long.parseLong throws
					// NumberFormatException.
					userGroupImportTemplate.setUserGroupId(Long.parseLong(userGroups[i]));
					if(assetId != null){
						userGroupImportTemplate.setImportTemplateId(assetId.toString());
					}
					UserGroupImportTemplateEntity userGroupImportTemplateEntity = new UserGroupImportTemplateEntity();
					userGroupImportTemplateEntity.setUserGroupImportTemplate(userGroupImportTemplate);
					hibersession.save(userGroupImportTemplateEntity);
				}

			}

			hibersession.flush();

		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}

		log.trace("<<<assignUserGroupsToImportTemplate");

	}
	
	/**
	 * Methods retrieves all the User Group ids associated with a particular Exif Template
	 * 
	 * @param templateId - Teams identifier of exif template to be retrieved
	 * @param context - StorageContext
	 * @throws BaseTeamsException
	 */
	public List<String> retrieveAssignedUserGroupsList(TeamsIdentifier templateId, StorageContext context) throws BaseTeamsException {
		
		log.trace(">>>retrieveAssignedUserGroupsList");
		
		List<UserGroupImportTemplateEntity> assignedUsergroups = null;
		List<String> userGroups = new ArrayList<String>();
		
		try {
			
			final Session hibersession = context.getHibernateSession();
			Query query = hibersession.getNamedQuery(GET_SELECTED_USER_GROUPS_OF_IMPORT_TEMPLATE);	
			query.setString(IMPORT_TEMPLATE_ID, templateId.toString());
			assignedUsergroups = query.list();
			
			for (UserGroupImportTemplateEntity entity : assignedUsergroups) {
				// Group ids are returned as decimal strings, the same form accepted by
				// assignUserGroupsToImportTemplate.
				userGroups.add(String.valueOf(entity.getUserGroupId()));
			}

		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		
		log.trace("<<<retrieveAssignedUserGroupsList");
		
		return userGroups;
		
	}
	
}
