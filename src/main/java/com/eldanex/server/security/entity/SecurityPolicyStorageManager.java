package com.eldanex.server.security.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.IllegalDeleteException;
import com.eldanex.common.exception.LockException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.entity.lock.LockDetails;
import com.eldanex.entity.lock.LockFailedData;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;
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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
 * Performs CRUD operations for SecurityPolicy entities and manages security policy
 * administrators.
 */
public final class SecurityPolicyStorageManager extends BaseSecurityStorageManager {

	private static Log log = LogFactory.getLog(SecurityPolicyStorageManager.class);

	/**
	 * Single shared instance. The private constructor stops other code from creating more.
	 */
	private static final SecurityPolicyStorageManager _instance = new SecurityPolicyStorageManager();
	
	/**
	 * @see retrieveSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
	 */
	public static final String GET_ADMINS_BY_POLICY_ID_QUERY =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMINS_BY_POLICY_ID_QUERY";
	
	/**
	 * @see isUserSecurityPolicyAdministrator(UserIdentifier userId, StorageContext context, SecuritySession session)
 	 */
	public static final String GET_ADMIN_COUNT_BY_USER_ID = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMIN_COUNT_BY_USER_ID"; 
	
	/**
	 * @see isUserSecurityPolicyAdministrator(UserIdentifier userId, TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
	 */
	public static final String GET_ADMIN_COUNT_BY_USER_ID_POLICY_ID = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMIN_COUNT_BY_USER_ID_POLICY_ID";
	
	/**
	 * @see retrieveSecurityPolicyCandidateAdministrators(StorageContext context, SecuritySession session)
	 */
	public static final String GET_ALL_CANDIDATE_SECURITY_POLICY_ADMINS = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ALL_CANDIDATE_SECURITY_POLICY_ADMINS";
	
	/**
	 * @see retrieveSecurityPolicies(TeamsNumberIdentifier[] securityPolicyIDs, String[] ownerShipType, String[] status, StorageContext context, SecuritySession session)
	 */
	public static final String GET_SECURITY_POLICIES =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_SECURITY_POLICIES";
	
	/**
	 * Deletes administrator's association with security policy
	 */
	public static final String DELETE_ALL_SEC_POLICY_ADMINS_QUERY =
		"com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_ALL_SEC_POLICY_ADMINS";
	
	/**
	 * Removes an administrator from a security policy
	 */
	public static final String DELETE_SEC_POLICY_ADMIN = 
		"com.eldanex.server.security.session.entity.SecuritySessionStorageManager.DELETE_SEC_POLICY_ADMIN";

	/**
	 * @see retrieveMemberEditableSecurityPolicies(StorageContext context, SecuritySession session)
	 */
	public static final String GET_MEMBER_EDITABLE_SECURITY_POLICIES =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_MEMBER_EDITABLE_SECURITY_POLICIES";
	
	/**
	 * @see retrieveMemberEditableSecurityPoliciesForIds(TeamsNumberIdentifier[] policyIds, StorageContext context, SecuritySession session);
	 */
	public static final String GET_MEMBER_EDITABLE_SECURITY_POLICIES_FOR_IDS =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_MEMBER_EDITABLE_SECURITY_POLICIES_FOR_IDS";

	/**
	 * @see canEditAssetMembership(AssetIdentifier assetId, StorageContext context, SecuritySession session);
	 */
	public static final String GET_CAN_EDIT_ASSET_MEMBERSHIP =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_CAN_EDIT_ASSET_MEMBERSHIP";
	
	/**
	 * @see retrieveAdministratorSecurityPolicies(UserIdentifier user, StorageContext context, SecuritySession session)
	 */
	public static final String GET_ADMIN_SECURITY_POLICIES = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMIN_SECURITY_POLICIES";

	/**
	 * @see getSecurityPolicyAdministrators(SecurityPolicy[] policies, StorageContext context)
	 */
	public static final String GET_ADMIN_USERS_BY_POLICY_ID = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ADMIN_USERS_BY_POLICY_ID";

	/**
	 * Returns a count of security policies in which the user can edit asset membership.
	 * 
	 * @see canEditSomeAssetMembership(StorageContext context, SecuritySession session)
	 */
	public static final String GET_CAN_EDIT_SOME_ASSET_MEMBERSHIP =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_CAN_EDIT_SOME_ASSET_MEMBERSHIP";
	
	/**
	 * Tests if security policies have same name.
	 * 
	 * @see isDuplicateSecurityPolicyName(String name, StorageContext context, SecuritySession session)
	 */
	private static final String COUNT_SECURITY_POLICY_NAMES = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.COUNT_SECURITY_POLICY_NAMES";
	
	/**
	 * @see retrieveAssetViewableSecurityPolicyList(StorageContext context, SecuritySession session)
	 */
	public static final String GET_ASSET_VIEWABLE_SECURITY_POLICIES = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ASSET_VIEWABLE_SECURITY_POLICIES"; 
	
	/**
	 * @see retrieveAssetViewableSecurityPolicyIdList(StorageContext context, SecuritySession session)
	 */
	public static final String GET_ASSET_VIEWABLE_SECURITY_POLICY_IDS = 
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_ASSET_VIEWABLE_SECURITY_POLICY_IDS"; 
	

				 
	/**
	 * Property names and values used in the Criteria queries. They are public and not final, so
	 * other code can change them.
	 */
	public static String	FIELD__SECURITY_POLICY__OWNERSHIP_TYPE = "ownershipType"; 
	public static String	FIELD__SECURITY_POLICY__STATUS = "status";
	
	public static String FIELD__SECURITY_POLICY__NAME = "securityPolicy.name";
	
	public static String FIELD_VALUE__PUBLIC = "PUBLIC";
	public static String FIELD_VALUE__DELETED = "DELETED";
	
	/** NAME of parameter that provides value for an ENTITY type. */
	public static String ENTITY_TYPE = "entityType";
	/** NAME of parameter that provides the value for an ENTITY id. */
	public static String ENTITY_ID = "entityId";
	
	/**
	 * Named parameter names shared with the named queries. They must match the parameter names
	 * declared in those queries.
	 */
	public static String USER_ID = "userId"; 
	
	public static String SECURITY_POLICY_NAME = "securityPolicyName";
	public static String SECURITY_POLICY_ID = "securityPolicyId";
	public static String POLICY_ID_LIST = "policyIdList";
	public static String EDIT_MEMBERSHIP_PERMISSION = "editMembershipPermission";
	public static String VIEW_ASSET_PERMISSION = "viewAssetPermission";
	public static String ASSET_ID = "assetId";
	public static String OWNERSHIP_TYPE_LIST = "ownershipTypeList";
	public static String STATUS_LIST = "statusList";
	
	/** Batch retrieval size. */
	public static final int BATCH_RETRIEVAL_SIZE;
	
	static {
		// The batch size comes from the HIBERNATE/CONFIG preferences and defaults to 100.
		String batch = Preferences.getPreference("HIBERNATE", "CONFIG", "BATCH_RETRIEVAL_SIZE", "100");
		int batchSize;
		try {
			// A value that is not numeric is logged and replaced with 100, so class loading never
			// fails because of it. Zero or negative values are not checked.
			batchSize = Integer.parseInt(batch);
		}catch (NumberFormatException nfe) {
			log.error("Invalid number set for HIBERNATE/CONFIG/BATCH_RETRIEVAL_SIZE in Tresource: " + nfe, nfe);
			batchSize = 100; 
		}
		BATCH_RETRIEVAL_SIZE = batchSize;
	}

	/**
	 * Constructor
	 */
	private SecurityPolicyStorageManager() {
		super();
	}
	
	/**
	 * Singleton getter.
	 * 
	 * @return SecurityPolicyStorageManager
	 */
	public static final SecurityPolicyStorageManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * Locks the requested security policy
	 * 
	 * @param securityPolicyId	TeamsNumberIdentifier
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @throws BaseTeamsException
	 */
	public void lockSecurityPolicy(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws 	BaseTeamsException,
				LockException {
		if (log.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder(">>>LockSecurityPolicy")
			.append(" - security policy id [").append(securityPolicyId)
			.append("] user id [").append(session.getUserId()).append("]")
			.append(" client session id [").append(session.getId()).append("].");
			log.debug( buff.toString() );
		}
		
		Session hibersession = context.getHibernateSession();
		// The session id is boxed into a Long so equals() can compare it with the stored locking
		// session. Comparing an Integer with a Long would never be equal.
		Long sessionId = new Long( session.getId() );
		
		try
		{	
			// The lock is a session id stored on the policy row. Null means unlocked, and any
			// other value names the client session that holds the lock.
			SecurityPolicyEntity entity = hibersession.get(SecurityPolicyEntity.class, securityPolicyId.getTeamsNumberId());
			if (entity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("LockSecurityPolicy - Bad security policy id: " + securityPolicyId);
				}
				throwMissingSecurityPolicyLockException(securityPolicyId);
			}
			else if (entity.getLockingSession() == null)
			{
				// security policy is not already locked. Go ahead and lock the security policy.
				entity.setLockingSession( sessionId );
				
				// Attempt to flush to database.
				hibersession.flush();
				
				if (log.isDebugEnabled())
				{
					log.debug("LockSecurityPolicy - security policy lock succeeded.");
				}
			}
			else if ( sessionId.equals( entity.getLockingSession() ) )
			{
				if (log.isDebugEnabled())
				{
					log.debug("LockSecurityPolicy - security policy is already locked by this user.");
				}
			}
			else
			{
				// The owner is looked up only to report it in the exception. If the lock is
				// released in between, the query finds no row and the owner id is null.
				String currentLockOwner = getSecurityPolicyLockUserId(context, securityPolicyId.getTeamsNumberId() );
				
				if (log.isDebugEnabled())
				{
					log.debug("LockSecurityPolicy - security policy is locked by another user: " + currentLockOwner);
				}
				
				throwAlreadyLockedSecurityPolicyLockException(securityPolicyId, new TeamsIdentifier(currentLockOwner));
			}
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		if (log.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder("<<<LockSecurityPolicy")
			.append(" - security policy id [").append(securityPolicyId)
			.append("] user id [").append(session.getUserId()).append("]")
			.append(" client session id [").append(session.getId()).append("].");
			log.debug( buff.toString() );
		}
	}

	/**
	 * Unlocks a security policy.  
	 * <p>
	 * If the security policy is locked by another session, an exception is thrown unless
	 * failSilently is true, in which case an error is logged and processing continues.
	 * 
	 * @param securityPolicyId TeamsNumberIdentifier
	 * @param failSilently Boolean - If true, an unlock of a policy locked by another session only logs an error
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @throws BaseTeamsException
	 */
	public void unLockSecurityPolicy(TeamsNumberIdentifier securityPolicyId, Boolean failSilently, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		if (log.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder(">>>UnLockSecurityPolicy")
			.append(" - security policy id [").append(securityPolicyId)
			.append("] user id [").append(session.getUserId()).append("]")
			.append(" client session id [").append(session.getId()).append("].");
			log.debug( buff.toString() );
		}
		
		Session hibersession = context.getHibernateSession();
		
		Long sessionId = new Long( session.getId() );

		try
		{	
			SecurityPolicyEntity entity = hibersession.get(SecurityPolicyEntity.class, securityPolicyId.getTeamsNumberId());
			
			// Unlocking a missing or already unlocked policy is not an error. Only unlocking a
			// policy held by another session can fail.
			if (entity == null)
			{
				// Note: No problem unlocking a non-locked or deleted security policy.
				log.warn("Unlock of SecurityPolicy [id="+securityPolicyId+"] requested. Requested security policy does not exist.");
			}
			else if (entity.getLockingSession() == null)
			{
				// security policy is not already locked. Nothing to do.
				log.debug("UnLockSecurityPolicy - Unlocking an unlocked security policy. Nothing to do.");
			}
			else if (entity.getLockingSession().equals( sessionId ))
			{
				// remove lock.
				log.debug("UnLockSecurityPolicy - Unlocking security policy: " + securityPolicyId);
				entity.setLockingSession( null );
				
				// Attempt to flush to database.
				hibersession.flush();
			}
			else
			{
				// A null failSilently is treated as false, so by default an unlock from another
				// session throws.
				if (failSilently == null || failSilently == false)
				{
					log.debug("UnLockSecurityPolicy - You are not allowed to unlock a security policy locked by another user.");
					
					BaseTeamsException ex = new BaseTeamsException("message.error.security.security.policy.invalid.unlock",
							"You are not allowed to unlock a security policy locked by another user.");
					ex.setMessageId("message.error.security.security.policy.invalid.unlock");
					Map map = new HashMap();
					map.put("SecurityPolicyId", securityPolicyId);
					map.put("CurrentUser", session.getUserId());
					// The exception data carries the policy id, the caller's user id and the
					// caller's session id so the failure can be reported to the client.
					map.put("CurrentUserSessionId", new Integer(session.getId()));
					ex.setData(map);
					throw ex;
				}
				else
				{
					StringBuilder buff = new StringBuilder("Error attempting unlock of security policy locked by another user. ")
					.append("Security Policy Id [").append(securityPolicyId).append("], ")
					.append("Current User Id[").append(session.getUserId()).append("]. ")
					.append("Unlock support is in silent fail mode.");
					log.error(buff.toString());
				}
			}
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		if (log.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder("<<<UnLockSecurityPolicy")
			.append(" - security policy id [").append(securityPolicyId)
			.append("] user id [").append(session.getUserId()).append("]")
			.append(" client session id [").append(session.getId()).append("].");
			log.debug( buff.toString() );
		}
	}
	
	/**
	 * Returns true if the Security Policy is locked by the current user.
	 * @param securityPolicyId
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public boolean securityPolicyIsLocked(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws BaseTeamsException {

		if (log.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder(">>>SecurityPolicyIsLocked")
			.append(" - security policy id [").append(securityPolicyId)
			.append("] user id [").append(session.getUserId()).append("]")
			.append(" client session id [").append(session.getId()).append("].");
			log.debug( buff.toString() );
		}
		
		Session hibersession = context.getHibernateSession();
		
		Long sessionId = new Long( session.getId() );
		boolean retValue = false;
		
		try
		{	
			// The method returns true only when the current session holds the lock. A lock held by
			// another session reads as false, and a missing policy throws a LockException.
			SecurityPolicyEntity entity = hibersession.get(SecurityPolicyEntity.class, securityPolicyId.getTeamsNumberId());

			if (entity == null)
			{
				if (log.isDebugEnabled())
				{
					log.debug("SecurityPolicyIsLocked - Bad security policy id: " + securityPolicyId);
				}
				throwMissingSecurityPolicyLockException(securityPolicyId);
			}
			else if (entity.getLockingSession() == null)
			{
				// Security policy is not locked. 
				if (log.isDebugEnabled())
				{
					log.debug("SecurityPolicyIsLocked - security policy is not locked.");
				}
				retValue = false;
			}
			else if ( entity.getLockingSession().equals( sessionId ) )
			{
				if (log.isDebugEnabled())
				{
					log.debug("SecurityPolicyIsLocked - security policy is locked by the current user.");
				}
				retValue = true;
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("SecurityPolicyIsLocked - security policy is locked by another user.");
				}
				retValue = false;
			}
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		if (log.isDebugEnabled()) {
			StringBuilder buff = new StringBuilder("<<<SecurityPolicyIsLocked")
			.append(" - security policy id [").append(securityPolicyId)
			.append("] user id [").append(session.getUserId()).append("]")
			.append(" client session id [").append(session.getId()).append("]")
			.append(" return value is [")
			.append( retValue ).append("].");
			
			log.debug( buff.toString() );
		}
		
		return retValue;
	}
	
	/**
	 * Retrieves public security policies. Includes Administrators, if possible.
	 * 
	 * If no records visible, return null.
	 * 
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @return SecurityPolicy[]
	 */
	public SecurityPolicy[] retrieveAllSecurityPolicies(StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>RetrieveAllSecurityPolicies");
		
		Session hiberSession = context.getHibernateSession();
		
		try {
			// Only PUBLIC, non-DELETED policies are returned, sorted by name. An empty result
			// gives null rather than an empty array.
			List policyEntities = hiberSession.createCriteria(SecurityPolicyEntity.class)
				.add(Expression.eq(FIELD__SECURITY_POLICY__OWNERSHIP_TYPE, FIELD_VALUE__PUBLIC))
				.add(Expression.not( Expression.eq(FIELD__SECURITY_POLICY__STATUS, FIELD_VALUE__DELETED)) )
				.addOrder(Order.asc(FIELD__SECURITY_POLICY__NAME))
				.list();
			
			if (policyEntities == null || policyEntities.size() == 0) {
				log.debug("<<<RetrieveAllSecurityPolicies. No result rows.");
				return null;
			}
			
			SecurityPolicy[] policies = new SecurityPolicy[policyEntities.size()];
			SecurityPolicyEntity entity;
			
			for (int i=0; i<policyEntities.size(); i++) {
				entity = (SecurityPolicyEntity) policyEntities.get(i);
				policies[i] = entity.getSecurityPolicy();
			}
			
			// Get Administrators.
			this.getSecurityPolicyAdministrators(policies, BATCH_RETRIEVAL_SIZE, context);
	
			log.debug("<<<RetrieveAllSecurityPolicies");
			
			return policies;
		}
		
		catch (HibernateException e){
			throwHibernateException(e);
			return null;
		}
	}

	
	/**
	 * Retrieve security policies for specified securityPolicyIDs, including admins, if possible.
	 * Return null if query results are empty.
	 * 
	 * @param securityPolicyIDs List - list of TeamsNumberIdentifiers representing security policy IDs
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @return SecurityPolicy[]
	 * 
	 * @throws BaseTeamsException
	 */
	public SecurityPolicy[] retrieveSecurityPolicies(List securityPolicyIDs, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>RetrieveSecurityPolicies");
		
		SecurityPolicyEntity entity;
		SecurityPolicy [] policyArray;
		
		Session hiberSession = context.getHibernateSession();
		
		List policyIds = new ArrayList(); 
		
		// Each element must be a TeamsNumberIdentifier, and only its numeric id goes into the IN
		// list.
		for (int i = 0; i< securityPolicyIDs.size(); i++){
			
			TeamsNumberIdentifier identifier = (TeamsNumberIdentifier) securityPolicyIDs.get(i);
			
			policyIds.add(identifier.getTeamsNumberId());
			
		}
		
		
		List policies = null;
		
		
		try {
			// The id list restricts the result on top of the PUBLIC and non-DELETED filters. Ids
			// of private or deleted policies are silently dropped.
			policies = hiberSession.createCriteria(SecurityPolicyEntity.class).add(Expression.eq(FIELD__SECURITY_POLICY__OWNERSHIP_TYPE, FIELD_VALUE__PUBLIC))
					.add(Expression.not( Expression.eq(FIELD__SECURITY_POLICY__STATUS, FIELD_VALUE__DELETED)) ).add(Expression.in("id",policyIds ))
					.addOrder(Order.asc(FIELD__SECURITY_POLICY__NAME)).list();
		}catch (HibernateException e) {
			throwHibernateException(e);
		}
		
			
		// If the query fails and the failure handler returns, policies stays null and the method
		// returns null.
		if (policies == null || policies.size() == 0) {
			log.debug("<<<RetrieveSecurityPolicies. No result rows.");
			return null;
		}
			
		policyArray = new SecurityPolicy[policies.size()];
		
		for (int i = 0; i< policies.size(); i++) { 
			entity = (SecurityPolicyEntity) policies.get(i);
			policyArray[i] = entity.getSecurityPolicy();
		}
			
		// Get Administrators.
		this.getSecurityPolicyAdministrators(policyArray, context);
		
		log.debug("<<<RetrieveSecurityPolicies");
		
		return policyArray;
	}
	
	/**
	 * Retrieves security policies by id, ownership type and status.
	 * 
	 * @param securityPolicyIDs
	 * @param ownerShipType
	 * @param status
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException 
	 */
	public SecurityPolicy[] retrieveSecurityPolicies(TeamsNumberIdentifier [] securityPolicyIDs,
			                String [] ownerShipType, String [] status, StorageContext context, SecuritySession session) 
			  throws BaseTeamsException { 
		
		log.debug(">>>RetrieveSecurityPolicies. OwnerShipType and Status version.");

		SecurityPolicy [] securityPolicies = null;
		
		// Every element of securityPolicyIDs must be non-null. The id, ownership and status lists
		// are all bound as IN-list parameters.
		Long [] idArray = new Long[securityPolicyIDs.length];
		
		for (int i = 0; i < securityPolicyIDs.length; i++) {
			TeamsNumberIdentifier policyID = securityPolicyIDs[i];
			idArray[i] = policyID.getTeamsNumberId();
		}
		
		Session hibersession = context.getHibernateSession();
		
		try {
			
			Query query = hibersession.getNamedQuery(GET_SECURITY_POLICIES);
			
			query.setParameterList(POLICY_ID_LIST, idArray);
			query.setParameterList(OWNERSHIP_TYPE_LIST, ownerShipType);
			query.setParameterList(STATUS_LIST, status);
			
			List entityList = query.list();
			
			// Unlike the other retrievals, no administrators are loaded here, and an empty result
			// gives an empty array.
			if (entityList != null) {
				securityPolicies = new SecurityPolicy[entityList.size()];
				
				for (int i=0; i<entityList.size(); i++) {
					SecurityPolicyEntity policyEntity = (SecurityPolicyEntity) entityList.get(i);
					securityPolicies[i] = policyEntity.getSecurityPolicy();
				}
			}
		}catch (HibernateException e) {
			throwHibernateException(e);
		}
		
		log.debug("<<<RetrieveSecurityPolicies. OwnerShipType and Status version.");
		
		return securityPolicies;
	}

	/**
	 * Retrieve the named Security Policies.
	 * 
	 * @param securityPolicyName String - name, wildcards allowed. '*' is wildcard character
	 * @param context StorageContext
	 * @param session SecuritySession
	 * @return SecurityPolicy[]
	 * @throws BaseTeamsException
	 */
	public SecurityPolicy[] retrieveSecurityPolicies(String securityPolicyName, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>RetrieveSecurityPolicies (By Name).");

		SecurityPolicy [] returnArray = null;
		
		Session hibersession = context.getHibernateSession();

		// '*' in the caller's pattern becomes the SQL '%' wildcard. Existing '%' and '_'
		// characters pass through and also act as wildcards. The match ignores case.
		securityPolicyName = securityPolicyName.replace('*', '%');
		
		// Only PUBLIC policies that are not DELETED are returned. An empty match gives an empty
		// array, not null.
		Criteria criteria = hibersession.createCriteria(SecurityPolicyEntity.class)
			.add(Expression.like("securityPolicy.name", securityPolicyName).ignoreCase())
			.add(Expression.eq("ownershipType", "PUBLIC"))
			.add(Expression.not( Expression.eq("status", "DELETED")));
		
		try {
			
			List list = criteria.list();
			
			if ( list != null) {
				
				returnArray = new SecurityPolicy[list.size()];
				
				for (int i=0; i<list.size(); i++) {
					SecurityPolicyEntity entity = (SecurityPolicyEntity) list.get(i);
					
					returnArray[i] = entity.getSecurityPolicy();
				}
			}
			
		} catch (HibernateException e) {
			throwHibernateException(e);
		}
		
		log.debug("<<<RetrieveSecurityPolicies (By Name).");
		
		return returnArray;
	}
	
	
	/**
	 * Returns a list of security policies where the input user is a security policy administrator.
	 * 
	 * @see isUserSecurityPolicyAdministrator(UserIdentifier user, StorageContext context, SecuritySession session)
	 * 
	 * @param user
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public SecurityPolicy[] retrieveAdministratorSecurityPolicies(UserIdentifier user, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>RetrieveAdministratorSecurityPolicies");
		
		Session hiberSession = context.getHibernateSession();
		
		try
		{	
			Query query = hiberSession.getNamedQuery(GET_ADMIN_SECURITY_POLICIES);
			
			// Set ENTITY_TYPE within query.
			query.setString(ENTITY_TYPE, "SECPOL");
			
			// Set USER_ID within query.
			query.setString(USER_ID, user.asString());
			
			List list = query.list();
			
			if (list == null || list.size() == 0) {
				log.debug("<<<RetrieveAdministratorSecurityPolicies. No rows returned.");
				return null;
			}
			else
			{
				SecurityPolicyEntity entity; 
				SecurityPolicy[] policies = new SecurityPolicy[ list.size() ];
				
				for (int i=0; i<list.size(); i++)
				{
					entity = (SecurityPolicyEntity) list.get(i);
					policies[i] = entity.getSecurityPolicy();
				}
				
				// Get Administrators.
				this.getSecurityPolicyAdministrators(policies, context);
				
				log.debug("<<<RetrieveAdministratorSecurityPolicies");
				return policies;
			}
		}
		catch (HibernateException e){
			throwHibernateException(e);
			return null;
		}
	}
	
	
	/**
	 * Returns true when the user administers at least one security policy.
	 */
	public boolean isUserSecurityPolicyAdministrator(UserIdentifier userId, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>IsUserSecurityPolicyAdministrator.1");
		
		boolean rc = false;
		
		Session hibersession = context.getHibernateSession();
		
		String userIdStr = userId.asString();
		String entityType = "SECPOL";
		
		try
		{
			// The named query returns a single count row, so iterate().next() reads that one
			// value.
			Number count = (Number) hibersession.getNamedQuery(GET_ADMIN_COUNT_BY_USER_ID)
						.setString(ENTITY_TYPE, entityType)
						.setString(USER_ID, userIdStr)
						.iterate().next();
			
			if (log.isDebugEnabled())
			{
				log.debug("IsUserSecurityPolicyAdministrator.1 - User ["+userIdStr+"] administrates ["+count+"] security policies.");
			}
			
			if (count.intValue() > 0) rc = true;
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		log.debug("<<<IsUserSecurityPolicyAdministrator.1");
		
		return rc;
	}
	
	/**
	 * Returns true when the user administers the given security policy.
	 */
	public boolean isUserSecurityPolicyAdministrator(UserIdentifier userId, TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>IsUserSecurityPolicyAdministrator.2");
		
		boolean rc = this.isUserSecurityAdministrator(userId, securityPolicyId, "SECPOL", context);
		
		if (log.isDebugEnabled())
		{
			log.debug("<<<IsUserSecurityPolicyAdministrator.2. Return value is: " + rc);
		}
		
		return rc;
	}
	
	/**
	 * Uses the same administrator lookup as policies, with entity type "USRGROUP".
	 */
	public boolean isUserUserGroupAdministrator(UserIdentifier userId, TeamsNumberIdentifier userGroupId, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>IsUserUserGroupAdministrator");
		
		boolean rc = this.isUserSecurityAdministrator(userId, userGroupId, "USRGROUP", context);
		
		if (log.isDebugEnabled())
		{
			log.debug("<<<IsUserUserGroupAdministrator. Return value is: " + rc);
		}
		
		return rc;
	}
	
	/**
	 * Shared count check for both entity types. The user id and entity id are compared in their
	 * string forms.
	 */
	private boolean isUserSecurityAdministrator(UserIdentifier userId, TeamsNumberIdentifier entityId, String entityType, StorageContext context)
		throws BaseTeamsException
	{
		log.debug(">>>IsUserSecurityAdministrator");
		
		boolean rc = false;
		
		Session hibersession = context.getHibernateSession();
		
		String userIdStr = userId.asString();
		String entityIdStr = entityId.asString();
		
		try
		{
			Number count = (Number) hibersession.getNamedQuery(GET_ADMIN_COUNT_BY_USER_ID_POLICY_ID)
				.setString(ENTITY_TYPE, entityType)
				.setString(USER_ID, userIdStr)
				.setString(ENTITY_ID, entityIdStr)
				.iterate().next();

			rc = count.intValue() > 0;
			
			if (log.isDebugEnabled())
			{
				log.debug("isUserSecurityAdministrator - User ["+userIdStr+"] administrates security entity ["+entityId+"] of entity type [" + entityType + "] boolean value is ["+rc+"].");
			}
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		log.debug("<<<IsUserSecurityAdministrator");
		
		return rc;
	}
	
	/**
	 * Tests if security policy name is already used.
	 * 
	 * @param name String
	 * @param context - StorageContext
	 * @param session - SecuritySession
	 * 
	 * @return true if name is duplicate
	 * 
	 * @throws BaseTeamsException
	 */
	public boolean isDuplicateSecurityPolicyName(String name, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>IsDuplicateSecurityPolicyName");
		
		boolean rc = false;
		
		Session hibersession = context.getHibernateSession();
		
		try {
			// Counts existing policies with this name. Any count above zero means the name is
			// taken.
			Integer count = (Integer)hibersession.getNamedQuery(COUNT_SECURITY_POLICY_NAMES).setString(SECURITY_POLICY_NAME, name).iterate().next();
			
			rc =  (count.intValue() > 0);
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		log.debug("<<<IsDuplicateSecurityPolicyName");
		
		return rc;
	}
	
	/**
	 * Creates a SecurityPolicyEntity representing the argument and saves. Returns the id of the
	 * saved entity.
	 * 
	 * @param securityPolicy SecurityPolicy
	 * @param context
	 * @param session
	 * 
	 * @return
	 * @throws BaseTeamsException
	 */
	public TeamsNumberIdentifier createSecurityPolicy(SecurityPolicy securityPolicy, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>CreateSecurityPolicy");
		
		SecurityPolicyEntity entity = new SecurityPolicyEntity();
		
		entity.setSecurityPolicy(securityPolicy);
		
		entity.setCreateDate(new Date());
		// The creator is recorded as the calling session's user id in string form.
		entity.setCreatedBy(session.getUserId().asString());
		
		// A policy without an ownership type is stored as PUBLIC, which makes it visible to the
		// PUBLIC-only retrieval queries.
		if( securityPolicy.getOwnershipType() == null ) {
			entity.setOwnershipType("PUBLIC");
		}
		
		Session hiberSession = context.getHibernateSession();
		
		Long id = null;
		
		try {
			id = (Long) hiberSession.save(entity);
			// Attempt to flush to database to validate save.
			hiberSession.flush();
		}
		catch(HibernateException e) {
			// A name-unique violation becomes a user-facing duplicate-name error. The flush above
			// makes that violation surface inside this try block.
			if (isSecurityPolicyNameUniqueConstraint(e)) {
				throw new BaseTeamsException("message.error.security.securitypolicy.duplicate.name","Security Policy name must be unique.");
			}
			else throwHibernateException(e);
		}
		
		log.debug("<<<CreateSecurityPolicy");
		
		return new TeamsNumberIdentifier(id);
	}
	
	/**
	 * Updates the persistent SecurityPolicyEntity with the properties values of the argument.
	 * 
	 * @param securityPolicy SecurityPolicy
	 * @param context
	 * @param session
	 * 
	 * @throws BaseTeamsException
	 */
	public void updateSecurityPolicy(SecurityPolicy securityPolicy, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>UpdateSecurityPolicy");
		
		if (log.isDebugEnabled())
		{
			StringBuilder buff = new StringBuilder("SecurityPolicy - Id[").append(securityPolicy.getId()).append("], ")
			.append("Name [").append(securityPolicy.getName()).append("]");
			log.debug(buff.toString());
		}

		Session hiberSession = context.getHibernateSession();
		
		SecurityPolicyEntity entity;

		try {
			// If no policy exists with this id, get() returns null and the next line throws
			// NullPointerException rather than a storage exception.
			entity = hiberSession.get(SecurityPolicyEntity.class, securityPolicy.getId().getTeamsNumberId());
			
			entity.setSecurityPolicy(securityPolicy);
			
			entity.setLastUpdateDate(new Date());
			entity.setLastUpdatedBy(session.getUserId().asString());
			
			// Updates always force the ownership type to PUBLIC, whatever value the argument
			// carries.
			entity.setOwnershipType("PUBLIC");
			
			// Attempt to flush to database to validate save.
			hiberSession.flush();
		}
		catch(HibernateException e)
		{
			if (isSecurityPolicyNameUniqueConstraint(e)) {
				throw new BaseTeamsException("message.error.security.securitypolicy.duplicate.name","Security Policy name must be unique.");
			}
			else {
				throwHibernateException(e);
			}
		}
		
		log.debug("<<<UpdateSecurityPolicy");
	}

	/**
	 * Deletes a SecurityPolicy. Removes the permissions, asset assignments and
	 * administrators of the security policy being deleted.
	 * 
	 * @param securityPolicyId TeamsNumberIdentifier
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @throws BaseTeamsException
	 */
	public void deleteSecurityPolicy(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>DeleteSecurityPolicy");
		
		// Remove permissions
		this.removeSecurityPolicyPermissions(securityPolicyId, context, session);
		
		// Remove asset associations.
		this.deleteSecurityPolicyAssetAssociations(securityPolicyId, context);
		
		// Remove administrators.
		this.removeSecurityPolicyAdministrators(securityPolicyId, context, session);
		
		/* Remove policy */
		Session hibersession = context.getHibernateSession();

		try {
			StringBuilder buff = new StringBuilder();
			
			buff.append("delete from com.eldanex.server.security.entity.SecurityPolicyEntity entity ");
			buff.append("where entity.id = :teamsNumberId");
			String query = buff.toString();
			
			log.debug("Delete Query String: " + query);
			
			// A bulk HQL delete goes straight to the database and bypasses entities already loaded
			// in this Hibernate session.
			hibersession.createQuery(query)
							.setLong("teamsNumberId", securityPolicyId.getTeamsNumberId().longValue())
							.executeUpdate();

			// Attempt to flush to database to validate delete.
			hibersession.flush();
		}
		catch(HibernateException e)
		{
			// A database error carrying ORA-20410 is reported as an IllegalDeleteException about
			// default policies. Every other failure goes to the generic handler.
			if (isIllegalSecurityPolicyDelete(e))
			{
				throw new IllegalDeleteException("message.error.default","Deletion of default security policies is not allowed.");
			}
			else
			{
				throwHibernateException(e);
			}
		}
		
		log.debug("<<<DeleteSecurityPolicy");
	}
	
	/**
	 * Retrieves a SET of security policies.  Administrators are set for the security policies.
	 * Query returns row having SecurityPolicy.
	 * 
	 * @param context StorageContext
	 * @param session SecuritySession
	 * @return SecurityPolicy[]
	 * @throws BaseTeamsException
	 */
	public SecurityPolicy[] retrieveMemberEditableSecurityPolicies(StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		return retrieveMemberEditableSecurityPoliciesForIds(null, context, session);
	}
	
	
	/**
	 * Retrieves a SET of security policies.  Administrators are set for the security policies.
	 * Query returns row having SecurityPolicy.
	 * 
	 * @param policyIds - TeamsNumberIdentifier [], retrieve specified ids, null retrieves all
	 * @param context StorageContext
	 * @param session SecuritySession
	 * @return SecurityPolicy[]
	 * @throws BaseTeamsException
	 */
	public SecurityPolicy[] retrieveMemberEditableSecurityPoliciesForIds(TeamsNumberIdentifier [] policyIds, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>retrieveMemberEditableSecurityPoliciesForIds()");
		
		Session hibersession = context.getHibernateSession();
		
		try
		{
			Query query;
			
			// A null or empty id array falls back to the query over all policies, so an empty
			// array never produces an empty IN list.
			if (policyIds != null && policyIds.length > 0)
			{
				log.debug("Ids specified.");
				
				query = hibersession.getNamedQuery(GET_MEMBER_EDITABLE_SECURITY_POLICIES_FOR_IDS);
				
				Long [] ids = new Long[policyIds.length];
				
				for (int i=0; i<ids.length; i++)
				{
					ids[i] = policyIds[i].getTeamsNumberId();
				}
				
				query.setParameterList(POLICY_ID_LIST, ids);
			}
			else
			{
				log.debug("No ids specified - getting all...");
				
				query = hibersession.getNamedQuery(GET_MEMBER_EDITABLE_SECURITY_POLICIES);
			}
			
			query.setString(USER_ID, session.getUserId().asString());
			// "Y" is the permission flag value the query compares against for edit-membership
			// rights.
			query.setString(EDIT_MEMBERSHIP_PERMISSION, "Y");
			
			SecurityPolicy [] policyArray = null;
			
			List list = query.list();
			
			// No matching policies gives null, not an empty array, and administrators are not
			// loaded in that case.
			if (list == null || list.size() == 0) {
				return null;
			}
			else
			{
				SecurityPolicyEntity entity;
				
				policyArray = new SecurityPolicy[ list.size() ];
				
				for (int i= 0; i<list.size(); i++)
				{
					entity = (SecurityPolicyEntity) list.get(i);
					policyArray[i] = entity.getSecurityPolicy();
				}
			}
			
			// Get Administrators.
			this.getSecurityPolicyAdministrators(policyArray, context);
			
			log.debug("<<<RetrieveMemberEditableSecurityPolicies");
			
			return policyArray;
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		// Will never get here.
		return null;
	}
	
	/**
	 * Returns true if user has permission to edit asset membership for
	 * assets within the asset's security policy.
	 * 
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public boolean canEditAssetMembership(AssetIdentifier assetId, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>CanEditAssetMembership");
		
		Session hibersession = context.getHibernateSession();
		
		try {
			Query query = hibersession.getNamedQuery(GET_CAN_EDIT_ASSET_MEMBERSHIP);
			
			query.setString(USER_ID, session.getUserId().asString());
			query.setString(EDIT_MEMBERSHIP_PERMISSION, "Y");
			query.setString(ASSET_ID, assetId.asString());
			
			Iterator iterator = query.iterate();
			// The count query returns one row. The value is cast to Integer, so the mapped count
			// type must be Integer.
			int count = ((Integer) iterator.next()).intValue();
			
			boolean rc = (count > 0);
			log.debug("<<<CanEditAssetMembership [return=" + rc + "]");
			
			return rc;
		}
		catch(HibernateException e) 
		{
			throwHibernateException(e);
		}
		
		// Will never get here.
		return false;
	}
	
	/**
	 * Returns true if user has permission to edit asset membership
	 * for some security policies.
	 * 
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
	public boolean canEditSomeAssetMembership(StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>CanEditSomeAssetMembership");
		
		Session hibersession = context.getHibernateSession();
		
		try {
			Query query = hibersession.getNamedQuery(GET_CAN_EDIT_SOME_ASSET_MEMBERSHIP);
			
			query.setString(USER_ID, session.getUserId().asString());
			query.setString(EDIT_MEMBERSHIP_PERMISSION, "Y");
			
			Iterator iterator = query.iterate();
			
			int count = ((Integer) iterator.next()).intValue();
			
			boolean rc = (count > 0);
			log.debug("<<<CanEditSomeAssetMembership [return=" + rc + "]");
			
			return rc;
		}
		catch(HibernateException e) 
		{
			throwHibernateException(e);
		}
		
		// Will never get here.
		return false;
	}
	

	/**
	 * Retrieve security policy administrators for the input security policy.
	 * 
	 * @param securityPolicyId TeamsNumberIdentifier
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @return TeamsUser[] - possibly null
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsUser[] retrieveSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>RetrieveSecurityPolicyAdministrators");
		
		TeamsUser [] teamsUsers = null;
		
		Session hibersession = context.getHibernateSession();
		
		try {
			Query sqlQuery = hibersession.getNamedQuery(GET_ADMINS_BY_POLICY_ID_QUERY)
				.setString(ENTITY_TYPE, "SECPOL")
				.setLong(SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId().longValue());
			
			List entityList = sqlQuery.list();
			
			// No administrators gives null rather than an empty array. Otherwise the users are
			// sorted by last name.
			if (entityList == null || entityList.size() == 0) {
				log.debug("<<<RetrieveSecurityPolicyAdministrators. No result rows.");
				return null;
			}
			
			teamsUsers = new TeamsUser[entityList.size()];
			TeamsUserEntity entity;
			
			for (int i=0; i<entityList.size(); i++)
			{
				entity = (TeamsUserEntity) entityList.get(i);
				
				teamsUsers[i] = entity.getTeamsUser();
			}
			
			// sort administrators by last name
			Arrays.sort( teamsUsers, TeamsUser.getLastNameComparator() );
		}
		catch (HibernateException e) {
			throwHibernateException(e);
		}
		
		log.debug("<<<RetrieveSecurityPolicyAdministrators");
		
		return teamsUsers;
	}
	
	/**
	 * Add administrators to the input security policy.
	 * 
	 * @param securityPolicyId TeamsNumberIdentifier
	 * @param users List
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @throws BaseTeamsException
	 */
	public void addSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId, List users, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>AddSecurityPolicyAdministrators");

		// System administrators are removed from the list first. If no users remain, nothing is
		// written.
		users = this.removeSysAdminUsers(users, context, session);
		
		if (users == null || users.size() == 0) {
			log.debug("<<<AddSecurityPolicyAdministrators. Nothing to do!");
			return;
		}
		
		// Existing rows for these users are deleted before the inserts, so adding a user who is
		// already an administrator leaves one row instead of two.
		this.removeSecurityPolicyAdministrators(securityPolicyId, users, context, session);
		
		Session hibersession = context.getHibernateSession();
		
		try {
			
			String userId;
			SecurityAdministratorEntity entity;
			
			for (int i=0; i<users.size(); i++) {
				
				// The list must hold user id strings. Any other element type fails the cast with
				// ClassCastException.
				userId = (String) users.get(i);
				
				entity = new SecurityAdministratorEntity();
				
				// The policy id is stored in its string form together with the "SECPOL" entity
				// type. The administrator lookups query the same pair.
				entity.setSecurityEntityId(securityPolicyId.toString());
				entity.setSecurityEntityType("SECPOL");
				entity.setUserId(userId);
				
				hibersession.save(entity);
			}
			
			// Attempt to flush to database to validate add.
			hibersession.flush();
		}
		catch(HibernateException e) {
			throwHibernateException(e);
		}
		
		log.debug("<<<AddSecurityPolicyAdministrators");
	}
	
	/**
	 * Remove users which are sysadmins from the list of users.
	 * 
	 * @param userIds List
	 * 
	 * @return List
	 */
	public List removeSysAdminUsers(List userIds, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		if (userIds == null) {
			return null;
		}
		
		// The list is copied into a String array, so every element must be a String.
		String [] userIdStrs = new String[userIds.size()];
		userIdStrs = (String[])userIds.toArray(userIdStrs);
		
		String [] returnUserIdStrs = UserStorageManager.getInstance().getUsersWhoAreNotSysAdmin( userIdStrs, context, session );
		
		if (returnUserIdStrs == null) {
			return null;
		}
		
		// The returned list is a fixed-size view of the array, so callers cannot add to it or
		// remove from it.
		List returnList = Arrays.asList(returnUserIdStrs);
		
		return returnList;
	}
	
	/**
	 * Remove the users in the list as administrators of the input security policy.
	 * 
	 * @param securityPolicyId TeamsNumberIdentifier
	 * @param users List
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @throws BaseTeamsException
	 */
	public void removeSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId, List users, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>RemoveSecurityPolicyAdministrators");
		
		Session hibersession = context.getHibernateSession();
		
		try {
			Query delQuery = hibersession.getNamedQuery(DELETE_SEC_POLICY_ADMIN);
			
			// The positional parameters are: 0 is the policy id, 2 is the entity type, and 1 is
			// the user id. Only the user id changes on each pass of the loop, so one query object
			// serves all users.
			delQuery.setString(0, securityPolicyId.asString());
			delQuery.setString(2, "SECPOL");
			
			String userId;
			
			// A null users list throws NullPointerException here. An empty list deletes nothing.
			for (int i=0; i<users.size(); i++)
			{
				userId = (String) users.get(i);
				delQuery.setString(1, userId);
				int numRows = delQuery.executeUpdate();
				
				log.debug("Deleted " + numRows + " rows");
			}
			
			// Attempt to flush to database to validate delete.
			hibersession.flush();
		}
		catch (HibernateException e) {
			throwHibernateException(e);
		}
		
		log.debug("<<<RemoveSecurityPolicyAdministrators");
	}
	
	/**
	 * Remove ALL adminstrators from the input security policy.
	 * 
	 * @param securityPolicyId TeamsNumberIdentifier
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @throws BaseTeamsException
	 */
	public void removeSecurityPolicyAdministrators(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>RemoveSecurityPolicyAdministrators");
		
		Session hibersession = context.getHibernateSession();
		
		try {
			// Only the policy id is bound, at position 0. Rows for every user of this policy go in
			// one statement.
			Query delQuery = hibersession.getNamedQuery(DELETE_ALL_SEC_POLICY_ADMINS_QUERY);
			delQuery.setString(0, securityPolicyId.asString());
			
			delQuery.executeUpdate();
		}
		catch (HibernateException e) {
			throwHibernateException(e);
		}
		
		log.debug("<<<RemoveSecurityPolicyAdministrators");
	}
	
	/**
	 * Retrieves all users that can be security policy administrator.
	 * 
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @return TeamsUser[] - possibly null
	 * 
	 * @throws BaseTeamsException
	 */
	public TeamsUser[] retrieveSecurityPolicyCandidateAdministrators(StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>retrieveSecurityPolicyCandidateAdministrators");
		
		TeamsUser[] users = null;
		
		Session hibersession = context.getHibernateSession();
		
		try
		{
			Query query = hibersession.getNamedQuery(GET_ALL_CANDIDATE_SECURITY_POLICY_ADMINS);
			query.setString(ENTITY_TYPE, "SECPOL");
			
			// Candidates are returned as an empty array when there are none, unlike the other
			// retrievals, which return null.
			List userList = query.list();
			users = new TeamsUser[userList.size()];
			TeamsUserEntity entity;
			
			for (int i=0; i<userList.size(); i++)
			{
				entity = (TeamsUserEntity) userList.get(i);
				users[i] = entity.getTeamsUser();
			}
			
			return users;
		}
		catch(HibernateException e) {
			throwHibernateException(e);
			log.debug("<<<retrieveSecurityPolicyCandidateAdministrators");
			return null;
		}
	}

	/**
	 * Deletes all permissions granted for the input security policy.
	 * 
	 * @param securityPolicyId TeamsNumberIdentifier
	 * @param context StorageContext
	 * @param session SecuritySession
	 * 
	 * @throws BaseTeamsException
	 */
	public void removeSecurityPolicyPermissions(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws BaseTeamsException {
		
		log.debug(">>>RemoveSecurityPolicyPermissions");
		
		Session hibersession = context.getHibernateSession();
		
		// Permissions are matched by the policy id as a long, through the embedded permissions
		// property.
		StringBuilder buff = new StringBuilder("delete from com.eldanex.server.security.entity.SecurityPermissionsEntity as perm ")
		.append(" where perm.securityPermissions.securityPolicyIdAsLong = :securityPolicyId");
		
		String queryStr = buff.toString();
		
		log.debug("Delete Query String: " + queryStr);
		
		try
		{
			hibersession.createQuery(queryStr)
				.setLong("securityPolicyId", securityPolicyId.asLong().longValue())
				.executeUpdate();
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		log.debug("<<<RemoveSecurityPolicyPermissions");
	}
	
	/**
	 * Deletes all SecurityPolicyAssignment entities where the securityPolicyId is the assigned entity id.
	 * 
	 * @param securityPolicyId
	 * @param context
	 * @throws BaseTeamsException
	 */
	private void deleteSecurityPolicyAssetAssociations(TeamsNumberIdentifier securityPolicyId, StorageContext context)
		throws BaseTeamsException {
		
		log.debug(">>>DeleteSecurityPolicyAssetAssociations");
		
		Session hibersession = context.getHibernateSession();
		
		// Assignments are matched where this policy is the assigned entity.
		StringBuilder buff = new StringBuilder("delete from com.eldanex.server.security.entity.SecurityPolicyAssignment as assign ")
		.append("where assign.assignmentWithNumberId.longIdOfAssignedEntity = :securityPolicyId");
		String queryStr = buff.toString();
		
		log.debug("Delete Query String: " + queryStr);
		
		try
		{			
			hibersession.createQuery(queryStr)
				.setLong("securityPolicyId", securityPolicyId.asLong().longValue())
				.executeUpdate();
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
		
		log.debug("<<<DeleteSecurityPolicyAssetAssociations");
	}
	
	/**
	 * Returns the lock owner ID for the input security policy id.
	 * 
	 * @param context StorageContext
	 * @param securityPolicyId long
	 * @return String
	 * @throws BaseTeamsException
	 */
	private String getSecurityPolicyLockUserId(StorageContext context, long securityPolicyId)
		throws BaseTeamsException {

		// A plain JDBC query is used to join the policy's locking session to its client session
		// and find the owning user. The statement and result set are closed in finally, but the
		// connection belongs to the context and is left open.
		PreparedStatement stmt = null;
		ResultSet rset = null;
		
		try
		{
			Connection conn = context.getJDBCConnection();

			String stmtStr = 
				"select cs.user_id " +
				"from client_sessions cs, security_policies sp " +
				"where sp.id = ? " +
				"and sp.locking_session = cs.session_id";
			
			log.debug("GetUserGroupLockUserId - Query: " + stmtStr);
			
			stmt = conn.prepareStatement( stmtStr );
			
			stmt.setLong(1, securityPolicyId );
			
			rset = stmt.executeQuery();
			
			// No row means the policy is not locked, or its locking session has no client session
			// row. In either case the result is null.
			if (rset.next())
			{
				String userId = rset.getString(1);
				if (log.isDebugEnabled())
				{
					log.debug("GetSecurityPolicyLockUserId - returns userid ["+userId+"].");
				}
				return userId;
			}
			else
			{
				if (log.isDebugEnabled())
				{
					log.debug("GetSecurityPolicyLockUserId - returns userid [null]. User Group was not locked.");
				}
				return null;
			}
		}
		catch (SQLException e)
		{
			throwSQLException(e);
		}
		finally
		{
			try
			{
				if (rset != null) rset.close();
				if (stmt != null) stmt.close();
			}
			catch(SQLException e)
			{
				log.warn("GetSecurityPolicyLockUserId - Unable to close SQL object.", e);
			}
		}
		// will never get here.
		return null;
	}
	
	/**
	 * Populates the administrators of each policy in the argument. If the number of incoming
	 * policies is greater than batchRetrievalSize, the administrators are fetched in chunks
	 * of at most batchRetrievalSize policies.
	 * 
	 * @param policies SecurityPolicy []
	 * @param batchRetrievalSize int
	 * @param context StorageContext
	 * 
	 * @throws BaseTeamsException
	 */
	public void getSecurityPolicyAdministrators(SecurityPolicy[] policies, int batchRetrievalSize, StorageContext context) throws BaseTeamsException {
		
		log.trace(">>>GetSecurityPolicyAdministrators");
		
		// Arrays no longer than the batch size go out as a single query. Larger arrays are split
		// so each administrator query carries at most batchRetrievalSize policy ids in its id
		// list.
		if (policies.length <= batchRetrievalSize) {
			// Policies fit into a single batch.
			this.getSecurityPolicyAdministrators(policies, context);
		}
		else {
			// very large number of policies, do batch fetch of administrators.
			if (log.isDebugEnabled()) {
				
				log.debug("Process policies using batchsize ["+batchRetrievalSize+"].");
				log.debug("Security Policy array length is  ["+policies.length+"].");
			}
			
			boolean done = false;
			
			// Iterate thru policies, fetch adminstrators in "batchRetrievalSize'd" chunks.
			
			
			int startIndex = 0;
			int endIndex = 0;
			
			while (!done) {
				
				// Every non-final batch uses an array of exactly batchRetrievalSize slots, filled
				// completely by the copy loop below. Only the last batch gets a shorter array, so
				// no batch ever holds trailing null entries.
				SecurityPolicy [] policyBatch = new SecurityPolicy[ batchRetrievalSize ];
				endIndex = startIndex + batchRetrievalSize;
				
				// The >= test also catches an exact multiple. For example, 200 policies with a
				// batch size of 100 give two full batches, and the second one ends the loop. With
				// 250 policies the batches are 100, 100 and 50, and only the last array is resized
				// to endIndex - startIndex.
				if (endIndex >= policies.length) {
					// Last batch.
					endIndex = policies.length;
					
					policyBatch = new SecurityPolicy[endIndex - startIndex];
					
					done = true;
					
					if (log.isDebugEnabled()) {
						log.debug("Last policy batch size is [" + (endIndex - startIndex) +"].");
					}
				}
				
				// Populate the array.
				int j = 0;
				for (int i=startIndex; i<endIndex; i++, j++) {
					policyBatch[j] = policies[i];
					if (log.isDebugEnabled()) {
						log.debug("Process policy index ["+i+"] - batch index ["+j+"].");
					}
				}
				
				// The next batch starts where this one stopped, so every policy lands in exactly
				// one batch and none is skipped or repeated.
				startIndex = endIndex;
				
				this.getSecurityPolicyAdministrators(policyBatch, context);
			}
			
			log.debug("Batch processing complete.");
		}
		
		log.trace("<<<GetSecurityPolicyAdministrators");
	}
	
	/**
	 * Populate the administrators of each policy in the argument.
	 * 
	 * @param policies SecurityPolicy []
	 * @param context StorageContext
	 * 
	 * @throws BaseTeamsException
	 */
	public void getSecurityPolicyAdministrators(SecurityPolicy[] policies, StorageContext context)
		throws BaseTeamsException {
		
		// Map policy id -> List of administrator TeamsUsers
		Map policyAdminMap = new HashMap();
		
		List entityIdList = new ArrayList();
		SecurityPolicy policy;
		
		
		for (int i=0; i<policies.length; i++) {
			policy = policies[i];
			// Ids are passed to the query as strings because the administrator table holds the
			// security entity id in string form.
			entityIdList.add(policy.getId().asString());
		}
		
		Session hibersession = context.getHibernateSession();
		try {
			Query query = hibersession.getNamedQuery(GET_ADMIN_USERS_BY_POLICY_ID);
			query.setString("entityType", "SECPOL");
			
			// Each row pairs a SecurityAdministratorEntity with a TeamsUserEntity, in either order.
			List list = HibernateUtil.executeBatchableQueryWithParamList(query, "entityIdList", entityIdList);
			
			SecurityAdministratorEntity adminEntity = null;
			TeamsUserEntity userEntity = null;
			TeamsNumberIdentifier securityPolicyId = null;
			TeamsUser user = null;
			List adminList = null;
			
			Object [] objArray = null;
			for (int i=0; i<list.size(); i++) {
				objArray = (Object []) list.get(i);
				if (objArray == null || objArray.length != 2) {
					this.throwInvalidStateException("Expecting object array to have length two.");
				}
				// The query may return the two entities in either column order. Both orders are
				// accepted, and any other pair of types is rejected as an invalid state.
				if (objArray[0] instanceof SecurityAdministratorEntity && objArray[1] instanceof TeamsUserEntity) {
					adminEntity = (SecurityAdministratorEntity) objArray[0];
					userEntity = (TeamsUserEntity) objArray[1];
				}
				else if (objArray[0] instanceof TeamsUserEntity && objArray[1] instanceof SecurityAdministratorEntity) {
					adminEntity = (SecurityAdministratorEntity) objArray[1];
					userEntity = (TeamsUserEntity) objArray[0];
				}
				else {
					this.throwInvalidStateException("Object Array has wrong types.");
				}
				
				// The administrator row stores the policy id as a string, so it is parsed back to
				// a Long. A value that is not numeric raises NumberFormatException here.
				securityPolicyId = new TeamsNumberIdentifier(new Long(adminEntity.getSecurityEntityId()));
				user = userEntity.getTeamsUser();
				
				// Administrators are grouped by policy id. The later lookup uses policy.getId(),
				// so the key built here must be equal to and hash like that identifier for admins
				// to be attached.
				adminList = (List) policyAdminMap.get(securityPolicyId);
				
				if ( adminList == null) {
					adminList = new ArrayList();
					adminList.add(user);
					policyAdminMap.put(securityPolicyId, adminList);
				}
				else {
					adminList.add(user);
				}
			}
			
			for (int i=0; i<policies.length; i++) {
				policy = policies[i];
				
				adminList = (List) policyAdminMap.get(policy.getId());
				
				// If administrators exist, convert list to array and set it on the policy.
				if (adminList != null) {
					TeamsUser [] admins = new TeamsUser[adminList.size()];
					admins = (TeamsUser[]) adminList.toArray(admins);
					
					policy.setAdministrators(admins);
				}
			}
			
		}
		catch(HibernateException e)
		{
			throwHibernateException(e);
		}
	}
	
	/**
	 * Returns null when no policies are viewable. Otherwise it returns a fixed-size list with
	 * administrators loaded.
	 */
	public List<SecurityPolicy> retrieveAssetViewableSecurityPolicyList( StorageContext context, SecuritySession session ) throws BaseTeamsException {
		
		log.debug(">>retrieveAssetViewableSecurityPolicyList()");
	
		Session hibersession = context.getHibernateSession();
		
		try {
			Query query = hibersession.getNamedQuery(GET_ASSET_VIEWABLE_SECURITY_POLICIES);
			
			query.setString(USER_ID, session.getUserId().asString());
			// "Y" is the flag value the query compares against for view-asset rights.
			query.setString(VIEW_ASSET_PERMISSION, "Y");
						
			List<SecurityPolicy> policyList = new ArrayList<SecurityPolicy>();
			
			List<SecurityPolicyEntity> list = query.list();
			
			if (list == null || list.size() == 0) {
				return null;
			}
			else {
				SecurityPolicyEntity entity;
				
				SecurityPolicy [] policyArray = new SecurityPolicy[ list.size() ];
				
				for (int i= 0; i<list.size(); i++) {
					entity = list.get(i);
					policyArray[i] = entity.getSecurityPolicy();
				}
				
			// Get Administrators.
			
			this.getSecurityPolicyAdministrators(policyArray, context);
			
			// Arrays.asList wraps the array, so the returned list cannot grow or shrink.
			policyList = Arrays.asList(policyArray);
			
			log.debug("<<<retrieveAssetViewableSecurityPolicyList");
			
			return policyList;
			}
		}
		catch (HibernateException e) {
			throwHibernateException(e);
			return null;
		}
	}
	
	/**
	 * Retrieve security policy ids that the user is authorized to view assets within.
	 * 
	 * List null if no rows 
	 * @param context
	 * @param session
	 * @return List
	 * @throws BaseTeamsException
	 */
	public List<TeamsNumberIdentifier> retrieveAssetViewableSecurityPolicyIdList( StorageContext context, SecuritySession session ) throws BaseTeamsException {
		
		log.debug(">>retrieveAssetViewableSecurityPolicyIdList()");
	
		Session hibersession = context.getHibernateSession();
		
		try {
			Query query = hibersession.getNamedQuery(GET_ASSET_VIEWABLE_SECURITY_POLICY_IDS);
			
			query.setString(USER_ID, session.getUserId().asString());
			query.setString(VIEW_ASSET_PERMISSION, "Y");
						
			// The query is expected to return TeamsNumberIdentifier elements. An empty result
			// gives null.
			List<TeamsNumberIdentifier> policyIdList = query.list();
			
			if (policyIdList == null || policyIdList.size() == 0) {
				return null;
			}
			
			log.debug("<<<retrieveAssetViewableSecurityPolicyIdList");
			
			return policyIdList;
		}
		catch (HibernateException e) {
			throwHibernateException(e);
			return null;
		}
	}
	
	/**
	 *  Throws a lock exception indicating that the desired security policy id is bogus.
	 *  
	 * @param securityPolicyId TeamsIdentifier
	 * @throws LockException
	 */
	private void throwMissingSecurityPolicyLockException(TeamsIdentifier securityPolicyId)
		throws LockException {

		if (log.isDebugEnabled())
		{
			log.debug("ThrowMissingUserGroupLockException - Security Policy ["+securityPolicyId+"] cannot be locked. It does not exist.");
		}
		
		// A missing policy has no lock owner, so the owner is null and the failure reason is
		// ENTITY_DELETED.
		TeamsIdentifier currentLockOwnerId = null;
		Date lockDate = new Date();
		String lockType = "UNIT_LOCK";
		
		LockFailedData.LockFailureEnum groupDeleted = LockFailedData.LockFailureEnum.ENTITY_DELETED;
		
		LockDetails lockDetails = new LockDetails(securityPolicyId, currentLockOwnerId, lockDate, lockType);
		
		LockFailedData lockData = new LockFailedData(groupDeleted, lockDetails);
		
		LockException ex = new LockException(lockData);
		ex.setMessageId("message.error.security.security.policy.does.not.exist");
		
		ex.setDebugMessage("ThrowMissingUserGroupLockException - Security Policy ["+securityPolicyId+"] cannot be locked. It does not exist.");
		
		throw ex;
	}
	
	/**
	 * Throws a lock exception indicating that the security policy is already locked.
	 * 
	 * @param securityPolicyId TeamsIdentifier
	 * @param currentLockOwnerId TeamsIdentifier
	 * @throws LockException
	 */
	private void throwAlreadyLockedSecurityPolicyLockException(TeamsIdentifier securityPolicyId, TeamsIdentifier currentLockOwnerId)
		throws LockException {

		if (log.isDebugEnabled())
		{
			log.debug("ThrowAlreadyLockedUserGroupLockException - User Group ["+securityPolicyId+"] is already locked by user ["+currentLockOwnerId+"].");
		}
		
		Date lockDate = new Date();
		String lockType = "UNIT_LOCK";
		
		// LOCKED_BY_ANOTHER_USER carries the owner found by the lookup, which may be null if the
		// lock was released meanwhile.
		LockFailedData.LockFailureEnum alreadyLocked = LockFailedData.LockFailureEnum.LOCKED_BY_ANOTHER_USER;
		
		LockDetails lockDetails = new LockDetails(securityPolicyId, currentLockOwnerId, lockDate, lockType);
		
		LockFailedData lockData = new LockFailedData(alreadyLocked, lockDetails);
		
		LockException ex = new LockException(lockData);
		ex.setMessageId("message.error.security.security.policy.already.locked");
		
		ex.setDebugMessage("ThrowAlreadyLockedUserGroupLockException - Security Policy [" + securityPolicyId + "] is already locked by user [" + currentLockOwnerId +"].");

		throw ex;
	}
	
	/** 
	 * Tests if the constraint violated is the the unique constraint on the security policy name.
	 * 
	 * @param e - HibernateException
	 * @return 	true if unique constraint violated on security policy name. 
	 * 			false otherwise
	 */
	private boolean isSecurityPolicyNameUniqueConstraint(HibernateException e){
		
		log.debug("isSecurityPolicyNameUniqueConstraint::Hibernate exception message="+ e.getMessage());

		// Only the direct cause's message is inspected. A driver error wrapped more deeply is not
		// recognized.
		if ( e.getCause() != null)
		{
			Throwable cause = e.getCause();
			String message = cause.getMessage();
			
			log.debug("isSecurityPolicyNameUniqueConstraint::Hibernate cause exception message=" + message);
			
			// The check depends on the configured database type. On Oracle, any ORA-00001 unique
			// violation in the cause counts as a duplicate name, whichever unique constraint it
			// came from.
			if ( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle
				 && message != null &&
				 message.indexOf("ORA-00001") != -1) {
				
				log.debug("Security Policy Name Unique Constraint IS violated.");
				
				return true;
			} 
			
			else if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer && message != null  &&
					message.indexOf("Violation of UNIQUE KEY constraint") != -1){
				
					log.debug("Security Policy Name Unique Constraint IS violated.");
					
					return true;
			}
		}
		
		log.debug("Security Policy Name Unique Constraint IS NOT violated.");
		return false;
	}
	
	/**
	 * Tests if the constraint violated is that a policy that is assigned to an asset or asset folder can not be deleted.
	 * 
	 * @param e - HibernateException
	 * @return 	true if the rule requiring unassigned security policies for deletion is violated.
	 * 			false otherwise
	 */
	private boolean isIllegalSecurityPolicyDelete(HibernateException e){
		
		log.debug("isIllegalSecurityPolicyDelete::Hibernate exception message="+ e.getMessage());

		if ( e.getCause() != null)
		{
			Throwable cause = e.getCause();
			
			String message = cause.getMessage();
			
			log.debug("isIllegalSecurityPolicyDelete::Hibernate cause exception message=" + message);
			
			// The ORA-20410 text is matched whatever the configured database type is.
			if ( message != null &&	message.indexOf("ORA-20410") != -1){
			
				log.debug("Security Policy delete rule IS violated.");
				
				return true;
			}
		}
		
		log.debug("Security Policy delete rule IS NOT violated.");
		return false;
	}
}
