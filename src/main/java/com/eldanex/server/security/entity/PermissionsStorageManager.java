package com.eldanex.server.security.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermission;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPermissionsSummary;
import com.eldanex.security.SecurityPolicyPermissionsTreeNode;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.type.StandardBasicTypes;

import evsara.admin.db.DBMgr;

public final class PermissionsStorageManager
	extends BaseSecurityStorageManager
{

	/*	------------------------------------------------------------
		Class Variables
		------------------------------------------------------------	*/
	private static final Log log = LogFactory.getLog(PermissionsStorageManager.class);

	/**
	 * This is the single shared instance, created eagerly when the class loads. The constructor is
	 * private, so getInstance is the only way to obtain it.
	 */
	private static final PermissionsStorageManager _instance =
		new PermissionsStorageManager();

	//Named Query Ids
	private static final String GET_CHILD_USER_GROUP_IDS =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_CHILD_USER_GROUP_IDS";

	private static final String GET_PERMISSIONS_BY_USER =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_PERMISSIONS_BY_USER";

	private static final String CHECK_USER_GROUP_EXISTS  =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.CHECK_USER_GROUP_EXISTS";

	private static final String CHECK_SECURITY_POLICY_EXISTS =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.CHECK_SECURITY_POLICY_EXISTS";

	private static final String GET_PERMISSIONS_SUMMARY =
		"com.eldanex.server.security.entity.PermissionsStorageManager.GET_PERMISSIONS_SUMMARY";

	private static final String GET_PARENT_SECURITY_PERMISSIONS =
		"com.eldanex.server.security.entity.PermissionsStorageManager.GET_PARENT_SECURITY_PERMISSIONS";

	//Query Parameter Names
	private static final String USER_ID = "userId";
	private static final String ASSET_ID = "assetId";
	private static final String SECURITY_POLICY_ID = "securityPolicyId";
	private static final String USER_GROUP_ID = "userGroupId";
	private static final String SEC_PERM_ID__SECURITY_POLICY_ID="securityPermissions.securityPolicyIdAsLong";
	private static final String SEC_PERM_ID__USER_GROUP_ID="securityPermissions.userGroupIdAsLong";
	private static final String CHILD_GROUP_ID = "childGroupId";
	private static final String START_PARENT_GROUP_ID = "startParentId";

	private static final String GET_PERMISSIONS_STATUS_BY_USER =
		"com.eldanex.server.security.entity.SecurityPolicyStorageManager.GET_PERMISSIONS_STATUS_BY_USER";
	
	private static final String SECURITY_POLICY_IDS = "securityPolicyIds";
	
	private static final String POLICY_PERMISSION="Permission";

	
	/*	------------------------------------------------------------
		Constructors
		------------------------------------------------------------	*/

	private PermissionsStorageManager() 
	{}

	public final static PermissionsStorageManager getInstance()
	{
		return _instance;
	}




	/*	------------------------------------------------------------
		Public Methods
		------------------------------------------------------------	*/


	/**
	 * Retrieves all of the security permissions of the specified security policy.
	 * 
	 * @param	context		The current storage context.
	 * @param	session		The current security session.
	 * 
	 * @return	An array of all of the security permissions of the policy. Will never be null.
	 * 
	 * @throws BaseTeamsException	if an error occurs retrieving the permissions.
	 * 				
	 */
	public SecurityPermissions[] retrieveSecurityPolicyPermissions(TeamsNumberIdentifier securityPolicyId, StorageContext context, SecuritySession session)
		throws BaseTeamsException
	{
		log.debug(">>>RetrieveSecurityPolicyPermissions");

		Session hibersession = context.getHibernateSession();
		SecurityPermissions[] permissions = null;

		try
		{
	        List permList = hibersession.createCriteria(SecurityPermissionsEntity.class)
									    .add(Expression.eq(SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId()))
									    .list();

			// The array is sized to the list and filled from each entity. An empty result gives a
			// zero-length array, never null.
			permissions = new SecurityPermissions[permList.size()];
			for (int i = 0; i < permList.size(); i++)
			{
				permissions[i] = ((SecurityPermissionsEntity)permList.get(i)).getSecurityPermissions();
			}
		}
		catch (HibernateException e)
		{
			//This will always throw an exception and never return.
			throwHibernateException(e);
		}

		log.debug("<<<RetrieveSecurityPolicyPermissions");

		return permissions;

	}


	/**
	 * Retrieves all of the security permissions for the specified policy and 
	 * all of the specified user's user groups.
	 * 
	 * @param	context		The current storage context.
	 * @param	session		The current security session.
	 * 
	 * @return	The matching security permissions, or null if none were found. 
     * @throws BaseTeamsException 
	 * 				
	 */
	public SecurityPermissions[] retrieveSecurityPolicyPermissionsByUser(
			TeamsNumberIdentifier securityPolicyId, UserIdentifier userId, 
			StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RetrieveSecurityPolicyPermissionsByUser");

		if (log.isDebugEnabled())
		{
			log.debug("Looking for userId [" + userId + "] and security policy id [" + securityPolicyId + "].");
		}

		Session hibersession = context.getHibernateSession();

		try
		{
			Query query = hibersession.getNamedQuery(GET_PERMISSIONS_BY_USER);
			query.setString(USER_ID, userId.asString());
			query.setLong(SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId().longValue());

			List list = query.list();

			// An empty result is returned as null, not as an empty array.
			if(list == null || list.size() == 0)
				return null;
			
			SecurityPermissions[] perms = new SecurityPermissions[list.size()];
			
			for(int i=0; i < list.size(); i++)
			{				
				SecurityPermissionsEntity entity = (SecurityPermissionsEntity)list.get(i);
				perms[i] = entity.getSecurityPermissions();
				
				if(log.isDebugEnabled())
				{
				log.debug("Found user group id [" + perms[i].getUserGroupId() + "], and security policy id [" + perms[i].getSecurityPolicyId() + "].");
				}
			}
					
			log.debug("<<<RetrieveSecurityPolicyPermissionsByUser");
			
			return perms;			
		}
		catch (HibernateException e)
		{
			//This will always throw an exception and never return.
			throwHibernateException(e);

			// This line is only there to satisfy the compiler, because the call above always
			// throws.
			return null;
		}

	}

	public SecurityPermissions retrieveSecurityPolicyPermissionsByUserGroup(
			TeamsNumberIdentifier securityPolicyId, 
			TeamsNumberIdentifier userGroupId, StorageContext context, 
			SecuritySession session) throws BaseTeamsException
	{

		if (log.isDebugEnabled())
		{
			log.debug(">>>RetrieveSecurityPolicyPermissionsByUserGroup");
			StringBuilder buff = new StringBuilder("Security Policy Id [");
			buff.append(securityPolicyId);
			buff.append("] User Group Id [");
			buff.append(userGroupId);
			buff.append("].");
			log.debug(buff.toString());
		}

		// Both the editable status and the child-different status are filled in on the returned
		// permissions.
		SecurityPermissionsEntity entity = 
			retrieveSecurityPolicyPermissionsEntityByUserGroup(securityPolicyId, 
					userGroupId, true, true, context);

		if (entity  == null)
		{
			log.debug("<<<RetrieveSecurityPolicyPermissionsByUserGroup. Did not find entity.");
			return null;
		}

		if (log.isDebugEnabled())
		{
			log.debug("<<<RetrieveSecurityPolicyPermissionsByUserGroup");

			log.debug("Returning permissions: " + entity.getSecurityPermissions().toString());
		}
		
		return entity.getSecurityPermissions();
	}
	
	
	public SecurityPermissionsSummary retrieveSecurityPermissionsSummary( UserIdentifier userId, 
			AssetIdentifier assetId, StorageContext context, SecuritySession session ) throws BaseTeamsException
	{
		log.debug(">>>RetrieveSecurityPermissionsSummary.");

		// If no row has ids 0 and 0, the summary stays a freshly constructed permissions object
		// rather than null.
		SecurityPermissions summaryPermissions = new SecurityPermissions();
		// Keys are the policy identifiers of the rows. Lookups depend on how the identifier type
		// implements equals and hashCode.
		Map  securityPolicySummaryPermissions = new HashMap();
		
		Session hibersession = context.getHibernateSession();

		try
		{
			Query query = hibersession.getNamedQuery( GET_PERMISSIONS_SUMMARY );
			query.setString( USER_ID, userId.asString() );
			query.setString( ASSET_ID, assetId.asString() );

			List entityList = query.list();

			if ( entityList != null && entityList.size() > 0 )
			{
				for ( int i = 0; i < entityList.size(); i++ )
				{
					SecurityPermissionsEntity entity = (SecurityPermissionsEntity) entityList.get(i);
					SecurityPermissions perms = entity.getSecurityPermissions();
					// A row whose policy id and group id are both 0 holds the summary across all
					// policies. Every other row is keyed by its policy id. If two rows share a
					// policy id, the later one in the result replaces the earlier one.
					if ( perms.getSecurityPolicyId().getTeamsNumberId().longValue() == 0 &&
						 perms.getUserGroupId().getTeamsNumberId().longValue() == 0  )
					{
						summaryPermissions = perms;
					}
					else
					{
						securityPolicySummaryPermissions.put( perms.getSecurityPolicyId(), perms);
					}

					//remove the entity from the session so it won't get
					//flushed back to the database.
					hibersession.evict(entity);
				}


			}
		}
		catch (HibernateException e)
		{
			//This will always throw an exception and never return.
			throwHibernateException(e);
		}

 
 		log.debug("<<<RetrieveSecurityPermissionsSummary.");
 		
		return new SecurityPermissionsSummary( userId, assetId, 
				summaryPermissions, securityPolicySummaryPermissions );
	}


	/**
	 * Only returns the entity. If the entity has no permissions granted,
	 * it will have no permissions entries in the database. However, this
	 * method will create a new permissions entity that has all permissions
	 * set to false as long as the security policy and user group exist. If
	 * either of these do not exist a BaseTeamsException will be thrown.
	 * The calling create method is responsible for setting permission values
	 * of true.
	 * 
	 * @param securityPolicyId
	 * @param userGroupId
	 * @param includeEditableStatus
	 * @param includeChildDiffStatus
	 * @param context
	 * @return non null permissions entity.
	 * @throws BaseTeamsException 
	 * 	If both an existing security permissions entity, and a user group and 
	 * a security policy that exist cannot be found using the specified ids.
	 */
	private SecurityPermissionsEntity retrieveSecurityPolicyPermissionsEntityByUserGroup(
			TeamsNumberIdentifier securityPolicyId, 
			TeamsNumberIdentifier userGroupId, 
			boolean includeEditableStatus,
			boolean includeChildDiffStatus,
			StorageContext context) throws BaseTeamsException
	{

		if (log.isDebugEnabled())
		{
			log.debug(">>>RetrieveSecurityPolicyPermissionsEntityByUserGroup");
			StringBuilder buff = new StringBuilder("Security Policy Id [");
			buff.append(securityPolicyId);
			buff.append("] User Group Id [");
			buff.append(userGroupId);
			buff.append("].");
			log.debug(buff.toString());
		}

		SecurityPermissionsEntity entity = 
			getSecurityPermissionsEntity(securityPolicyId,
					                     userGroupId,
					                     context );

		SecurityPermissions currentPermissions = null;
		if (entity == null){

			//If the security policy or the user group does not exist in the database
			//throw a BaseTeamsException.
			if (!securityPolicyExists(securityPolicyId, context) || !userGroupExists(userGroupId, context))
			{
				BaseTeamsException e = 
					new BaseTeamsException(
							"message.error.security.invalid.parameter",
					"Either the securityPolicyId or the userGroupId does not appear in the database.");

				//set the details properties here
				@SuppressWarnings("unchecked")
				Map data = new HashMap();
				data.put(SECURITY_POLICY_ID, securityPolicyId);
				data.put(USER_GROUP_ID, userGroupId);
				e.setData( data);

				throw e;
			}

			log.debug("Security Policy Id and User GroupId are ok but permissions row does not exist.");
			
			//The user group/security policy combination is ok. However a permissions
			//row does not exist. Create one with false values.
			currentPermissions = SecurityPermissions.getAllFalseSecurityPermissions();
			currentPermissions.setSecurityPolicyId(securityPolicyId);
			currentPermissions.setUserGroupId(userGroupId);

			entity = new SecurityPermissionsEntity(currentPermissions);

		}
		else
		{
			//There is a row in the database;
			log.debug("Returning existing permissions row.");
			currentPermissions = entity.getSecurityPermissions();
		}

		// The editable flags and the child-different flags are written onto the returned
		// permissions object itself, so they go wherever that object goes.
		if (includeEditableStatus)
		{
			SecurityPermissions parentPermissions  = 
				getParentSecurityPermissions(securityPolicyId, 
						userGroupId, context);
	
			setPermissionsEditable(currentPermissions, parentPermissions);
		}

		if (includeChildDiffStatus)
		{
			SecurityPermissions[] childPermissions = 
				getChildSecurityPermissions(securityPolicyId, 
						userGroupId, context);
	
			setPermissionsChildDifferent(currentPermissions, childPermissions);
		}
		
		log.debug("<<<RetrieveSecurityPolicyPermissionsEntityByUserGroup");
		
		return entity;
	}


	/**
	 * Returns null if the database does not contain a row with a composite
	 * key consisting of the specified securityPolicyId and the userGroup id.
	 * Otherwise, returns the entity.
	 * 
	 * @param securityPolicyId
	 * @param userGroupId
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	private SecurityPermissionsEntity getSecurityPermissionsEntity(
			TeamsNumberIdentifier securityPolicyId, 
			TeamsNumberIdentifier userGroupId, 
			StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>GetSecurityPermissionsEntity");
		
		Session hibersession = context.getHibernateSession();

		SecurityPermissionsEntity entity = null;
		try
		{
	    	// Criteria.uniqueResult returns null when there is no row. If more than one row
	    	// matches, Hibernate throws, and that exception is passed on.
	    	entity = (SecurityPermissionsEntity)
	       		hibersession.createCriteria(SecurityPermissionsEntity.class)
										 .add(Expression.eq(SEC_PERM_ID__SECURITY_POLICY_ID, 
												            securityPolicyId.getTeamsNumberId()))
										 .add(Expression.eq(SEC_PERM_ID__USER_GROUP_ID, 
												            userGroupId.getTeamsNumberId()))
										  .uniqueResult();
		}
		catch (HibernateException e)
		{
			//This will always throw an exception and never return.
			throwHibernateException(e);
		}

		log.debug("<<<GetSecurityPermissionsEntity");
		
		return entity;
	}

	
	/**
	 * Sets the editable flag of each current permission. A permission is
	 * editable unless the corresponding parent permission is granted.
	 * @param currentPermissions
	 * @param parentPermissions
	 * @return
	 */
	private SecurityPermissions setPermissionsEditable(
			SecurityPermissions currentPermissions, 
			SecurityPermissions parentPermissions)
	{
		if (currentPermissions == null)
		{
			return null;
		}

		// With no parent, or no parent row for this policy, everything is editable, including
		// permissions that are already granted.
		if (parentPermissions == null)
		{
			//There are no parent permissions.
			//Set permissions edit state to true regardless of their present
			//granted value.
			SecurityPermission permissions[] = currentPermissions.getPermissions();
			for (int i = 0; i < permissions.length; i++)
			{
				SecurityPermission permission = permissions[i];
				permission.setEditable(true);
			}
		}
		else
		{
			//Need to check which parent permissions are granted. The current permission
			//is editable if the parent permission is false.
			SecurityPermission permissions[] = currentPermissions.getPermissions();
            for (int i = 0; i < permissions.length; i++)
            {
                SecurityPermission currentPermission = permissions[i];
                
                //This permission name should always exist.
                SecurityPermission parentPermission = 
                	parentPermissions.getPermission(currentPermission.getPermissionName());
                
                // A granted permission on the parent locks the child's copy of that permission
                // against edits. A parent permission that is not granted leaves it editable. The
                // parent set must contain every name the child set has.
                if (!parentPermission.getGranted())
                {
                	currentPermission.setEditable(true);
                }
                else
                {
                	currentPermission.setEditable(false);
                }
            }
		}

		return currentPermissions;
	}


	/**
	 * Evaluates the current permissions based on the child permissions.
	 * 
	 * A permission is marked as child different if
	 * 
	 * 1. the current permission (this one) is granted = no
	 * 2. any child permissions that correspond to the permission name 
	 * of the current permission is granted = yes
	 * 
	 * @param currentPermissions May be null.
	 * @param childPermissions May be null.
	 * @return
	 */
	private SecurityPermissions setPermissionsChildDifferent(
			SecurityPermissions currentPermissions, 
			SecurityPermissions[] childPermissionsArray)
	{

		if (currentPermissions == null)
		{
			return null;
		}

		// Null covers both "no child groups" and "children exist but none has a row". Either way
		// every flag is false.
		if (childPermissionsArray == null)
		{
			//There are no child permissions. Therefore, set all child different
			//permissions to false.
			SecurityPermission permissions[] = currentPermissions.getPermissions();
			for (int i = 0; i < permissions.length; i++)
			{
				SecurityPermission permission = permissions[i];
				permission.setChildDifferent(false);
			}
		}
		else
		{
			SecurityPermission permissions[] = currentPermissions.getPermissions();

			for (int i = 0; i < permissions.length; i++)
			{
			    SecurityPermission permission = permissions[i];
			    // The flag is reset first, so a value left over from an earlier call cannot
			    // survive.
			    permission.setChildDifferent(false);
			    
			    // A permission is marked child-different only when it is not granted here and at
			    // least one child grants it. Granted permissions always end up false.
			    if (!permission.isGranted())
			    {
			    	for (int j = 0; j < childPermissionsArray.length; j++)
					{
						SecurityPermissions childPermissions = childPermissionsArray[j];

						//gotta get the child permission that corresponds
						//to this permission
						SecurityPermission childPermission = 
							childPermissions.getPermission(permission.getPermissionName());
						if (childPermission.isGranted())
						{
							permission.setChildDifferent(true);
						}
					}
			    }
			}
		}
		
		return currentPermissions;
	}


	/**
	 * Copies the permission rows for a parent user group to a new child user group.
	 * 
	 * @param parentUserGroupId
     * @param newUserGroupId
     * @param context
     * @param session
	 * @throws BaseTeamsException
	 */
	public void createChildUserGroupPermissions(
			TeamsNumberIdentifier parentUserGroupId,
			TeamsNumberIdentifier newUserGroupId, StorageContext context,
            SecuritySession session) throws BaseTeamsException
	{
        log.debug(">>>CreateChildUserGroupPermissions");
        Session hibersession = context.getHibernateSession();
        try {
	        Query query = hibersession.getNamedQuery(GET_PARENT_SECURITY_PERMISSIONS);
	        query.setLong("userGrpId", parentUserGroupId.getTeamsNumberId().longValue());

	        List entityList = query.list();

	        int len = entityList.size(); 
	        if ( entityList != null && len > 0 )
			{
				for ( int i = 0; i < len; i++ )
				{
					SecurityPermissionsEntity parentPermissionsEntity = (SecurityPermissionsEntity) entityList.get(i);
					if (parentPermissionsEntity != null){
						
						SecurityPermissions permissions = parentPermissionsEntity.getSecurityPermissions().copy();
		                // Each parent row is copied, re-keyed to the new group and then saved as a new
		                // entity.
		                permissions.setUserGroupId(newUserGroupId);
		                SecurityPermissionsEntity newUserGroupPermissionsEntity = new SecurityPermissionsEntity(permissions);
		                hibersession.save(newUserGroupPermissionsEntity);
					}
				}
			}
		}
		catch (HibernateException e)
		{
			this.throwHibernateException(e);
		}

        // The flush runs separately so that the saves reach the database before the method
        // returns.
        try
        {
           hibersession.flush();
        }
        catch (HibernateException e)
        {
            this.throwHibernateException(e);
        }

        log.debug("<<<CreateChildUserGroupPermissions");
	}


	/**
	 * Creates new permissions table records, updates or deletes existing records based
	 * on the following rules:
	 * 
	 * If the current permissions row does not exist and a new row has all permissions
	 * marked as false, nothing is done. If there is a new value for a permission
	 * it's saved to the database.
	 * 
	 * If the current permissions row exists, the new values are checked against the
	 * editable flags. Rows whose new permissions are all false are deleted, other
	 * rows are updated. Changed values are carried to the child user groups.
     * @throws BaseTeamsException 
	 */
	public void updateSecurityPolicyPermissions(
		List permissionList, 
		StorageContext context, 
		SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>UpdateSecurityPolicyPermissions");

		Session hibersession = context.getHibernateSession();
		SecurityPermissions 			newPermissions          = null;
		SecurityPermissions 			currentPermissions      = null;
		SecurityPermissions 			currentPermissionsCopy      = null;
		SecurityPermissionsEntity       currentPermissionsEntity = null;
		SecurityPermissionsEntity 		newPermissionsEntity    = null;
		
		try
		{
			for (int i = 0; i < permissionList.size(); i++)
			{
				newPermissions = (SecurityPermissions)permissionList.get(i);

				if (log.isDebugEnabled())
				{
					StringBuilder buff = new StringBuilder();
					buff.append("Security Policy Id [");
					buff.append(newPermissions.getSecurityPolicyId());
					buff.append("], User Group Id [");
					buff.append(newPermissions.getUserGroupId());
					buff.append("].");
					log.debug(buff.toString());
				}

				currentPermissionsEntity = 
					retrieveSecurityPolicyPermissionsEntityByUserGroup(
							newPermissions.getSecurityPolicyId(),
							newPermissions.getUserGroupId(), 
							true, false, context);

				if (currentPermissionsEntity.getSecurityPermissions().allPermissionsAreFalse())
				{
					if (newPermissions.allPermissionsAreFalse())
					{
						//no row in database and no rows to add.					
					}
					else
					{
						//there is no row in the database yet - insert the new one
						newPermissionsEntity = new SecurityPermissionsEntity(newPermissions);
						hibersession.save(newPermissionsEntity);
					}
				}
				else
				{
					// The edit check runs only when a row with some granted value exists. It
					// compares each new granted value against the editable flags that were set
					// from the parent's row.
					checkForEditViolations(newPermissions, currentPermissionsEntity);

					//save a copy of the current permissions
					currentPermissionsCopy = currentPermissionsEntity.getSecurityPermissions().copy();

					if (newPermissions.allPermissionsAreFalse())
					{
						// An update that turns every permission off deletes the row instead of
						// storing an all-false row. This keeps the rule that only rows with at
						// least one grant exist.
						hibersession.delete(currentPermissionsEntity);
					}
					else
					{
						currentPermissionsEntity.setSecurityPermissionsGrantedValues( newPermissions );
					}
				}
				
				//For carrying permission changes we don't care that all
				//permissions are false, we want to compare new to current and find
				//what requires changing.
				if (currentPermissionsEntity.getSecurityPermissions().allPermissionsAreFalse())
				{
					currentPermissions = SecurityPermissions.getAllFalseSecurityPermissions();
				}
				else
				{
					currentPermissions = currentPermissionsCopy;
				}

				if (log.isDebugEnabled())
				{
					log.debug("New Permissions:     " + newPermissions.toString());
					log.debug("Current Permissions: " + currentPermissions.toString());
				}

				// Only permissions whose value differs between the baseline and the new values are
				// pushed down to the child groups.
				carryPermissionChangesToChildPermissions(newPermissions, currentPermissions, context);

			    // Flushing after each item means the next item's lookup sees rows saved or deleted
			    // for earlier items. This matters when the list holds the same policy and group
			    // twice, or both a parent and its child.
			    hibersession.flush();
			}
		}
		catch (HibernateException e)
		{
			//This will always throw an exception and never return.
			throwHibernateException(e);
		}

		log.debug("<<<UpdateSecurityPolicyPermissions");

	}


	/**
	 * Compares each of the new permissions values to the current permissions
	 * values. If the values are different, they are updated in a child. A record
	 * in the child may be inserted into or deleted from the database and this
	 * is handled by this method.
	 * 
	 * @param newPermissions
	 * @param currentPermissions
	 * @param context
	 * @return
	 * @throws BaseTeamsException 
	 */
	private SecurityPermissionsEntity[] carryPermissionChangesToChildPermissions(
			SecurityPermissions newPermissions, 
			SecurityPermissions currentPermissions, 
			StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>CarryPermissionChangesToChildPermissions\n");

		Session                         hibersession                  = context.getHibernateSession();
		SecurityPermissionsEntity[] 	childPermissionsEntityArray   = null;
		SecurityPermission 	 			currentPermission             = null;
		boolean                 		currentPermissionValue        = false;
		boolean                 		newPermissionValue            = false;
		String                  		currentPermissionName         = null;

		SecurityPermission[] currentPermissionArray = currentPermissions.getPermissions();
		childPermissionsEntityArray = 
			getChildSecurityPermissionsEntities(newPermissions.getSecurityPolicyId(), 
					                               newPermissions.getUserGroupId(), 
					                               context);

		// Null means the group has no children at all. An existing group with no child rows is not
		// null, because the missing rows are created.
		if ( childPermissionsEntityArray == null )
		{
			log.debug("There are no child permission rows to update.");
			return null;
		}

		//For each of the permissions we'll update all children.
		for (int k = 0; k < currentPermissionArray.length; k++)
		{
			currentPermission     = currentPermissionArray[k];
			currentPermissionName = currentPermission.getPermissionName();
			currentPermissionValue = currentPermission.isGranted();

			// The new permissions must contain every permission name that the baseline has,
			// because the lookup result is dereferenced without a null check.
			newPermissionValue = 
				newPermissions.getPermission(currentPermissionName).isGranted();

			if ( currentPermissionValue != newPermissionValue )
			{
				if (log.isDebugEnabled() )
				{
					StringBuilder buff = new StringBuilder("Permission [");
					buff.append(currentPermissionName);
					buff.append("] has changed value from [");
					buff.append(currentPermissionValue);
					buff.append("] to [");
					buff.append(newPermissionValue);
					buff.append("].");
					buff.append(" Carrying the change to the children.");

					log.debug(buff);
				}

				for (int j = 0; j < childPermissionsEntityArray.length; j++)
				{
					SecurityPermissionsEntity childPermissionsEntity = childPermissionsEntityArray[j];

					//Forces a hibernate update.
					childPermissionsEntity.getSecurityPermissions().getPermission(currentPermissionName).setGranted( newPermissionValue );
				}
			}
		}

		//Remove any records that have all permissions false.
		for (int j = 0; j < childPermissionsEntityArray.length; j++)
		{

			SecurityPermissionsEntity childPermissionsEntity = childPermissionsEntityArray[j];
			if (childPermissionsEntity.getSecurityPermissions().allPermissionsAreFalse())
			{
				try
				{
					hibersession.delete(childPermissionsEntity);
				}
				catch (HibernateException e)
				{
				    this.throwHibernateException(e);
				}
			}
		}


		log.debug("<<<CarryPermissionChangesToChildPermissions");

		return childPermissionsEntityArray;
	}






	/**
     * Creates new instances of the specified security policy permissions list.
     * Any existing rows with the same identifiers are deleted first.
     * @param permissionList The security policy permission list to be created.
     * @param context The current storage context.
     * @param session The current security session.
     * 
     * @throws BaseTeamsException if an error occurs creating the security policy permissions
     * 				
     */
	public void addSecurityPolicyPermissions(
			List permissionList, StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>>AddSecurityPolicyPermissions");

		// The delete-then-save order lets an add replace rows that may already exist for the same
		// policy and group pair. The removal flushes before any insert.
		Session hibersession = context.getHibernateSession();
		// Remove any possible existing rows with the same identifier
		removeSecurityPolicyPermissions(permissionList, context, session);
		
		try
		{
			for (int i = 0; i < permissionList.size(); i++)
			{
				SecurityPermissions permissions = (SecurityPermissions)permissionList.get(i);
				SecurityPermissionsEntity entity = 
					new SecurityPermissionsEntity(permissions);
				hibersession.save(entity);
			}

			hibersession.flush();
		}
		catch (HibernateException e)
		{
        	this.throwHibernateException(e);
		}

		log.debug("<<<AddSecurityPolicyPermissions");

	}

	/**
	 * Removes security policy permission rows from the database.
	 * @param permissionList
	 * @param context
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void removeSecurityPolicyPermissions(List permissionList, 
			                                    StorageContext context,
			                                    SecuritySession session) throws BaseTeamsException
	{
		log.debug(">>>RemoveSecurityPolicyPermissions");

		Session hibersession = context.getHibernateSession();
		try
		{
			for (int i = 0; i < permissionList.size(); i++)
			{
				SecurityPermissions permissions = (SecurityPermissions)permissionList.get(i);
				SecurityPermissionsEntity entity = 
					new SecurityPermissionsEntity(permissions);
				// The entity is built from the permissions and deleted by its identity. No row is
				// loaded first.
				hibersession.delete(entity);
			}

			hibersession.flush();
		}
		catch (HibernateException e)
		{
			this.throwHibernateException(e);
		}

		log.debug("<<<RemoveSecurityPolicyPermissions");
	}

	public void removeSecurityPolicyPermissions(TeamsNumberIdentifier securityPolicyId, 
                                                StorageContext context, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>>RemoveSecurityPolicyPermissions");

		Session hibersession = context.getHibernateSession();
		
		// Create the deletion string

		StringBuilder buff = new StringBuilder( "delete from ");
		buff.append("com.eldanex.server.security.entity.SecurityPermissionsEntity");
		buff.append(" as perm ");
		buff.append("where perm.securityPermissions.securityPolicyIdAsLong");
		buff.append(" = :securityPolicyId");
		String queryStr = buff.toString();
		
		log.debug("Delete Query String: " + queryStr);

		try
		{
 			// This is a bulk HQL delete that runs straight against the table. Any entities already
 			// in the session for this policy are not updated.
 			hibersession.createQuery(queryStr).
 						setLong( "securityPolicyId", securityPolicyId.asLong().longValue() ).
 						executeUpdate();
		}
		catch (HibernateException e)
		{
			this.throwHibernateException(e);
		}

		log.debug("<<<RemoveSecurityPolicyPermissions");
	}


	/**
	 * Retrieves all user groups that are children of the specified user
	 * group AND which have a different corresponding permission value
	 * 
	 * @param securityPolicyId
	 * @param userGroupId
	 * @param permissionName
	 * @param context
	 * @param session
	 * @return
	 * @throws BaseTeamsException
	 */
   public UserGroup[] retrieveChildUserGroupsWithPermissionDifferences(
    		TeamsNumberIdentifier securityPolicyId, 
    		TeamsNumberIdentifier userGroupId, 
            String permissionName,
    		StorageContext context, SecuritySession session)
    	throws BaseTeamsException
	{
		if (log.isDebugEnabled())
		{
			log.debug(">>>RetrieveChildUserGroupsWithPermissionDifferences");
			StringBuilder buff = new StringBuilder("Looking for child user groups with corresponding permission");
			buff.append(" differences for security policy id [");
			buff.append(securityPolicyId);
			buff.append("] user group id [");
			buff.append(userGroupId);
			buff.append("] and permission name[");
			buff.append(permissionName);
			buff.append("].");
			log.debug(buff.toString());
		}

		List userGroupIdList = new ArrayList();
		
		SecurityPermissionsEntity entity = getSecurityPermissionsEntity(securityPolicyId, userGroupId, context);

		SecurityPermissions permissions  = null;
		if (entity == null)
		{
			//A permissions row does not exist. If the security policy and the
			//user group exist, use one with false values.
			
			if(!securityPolicyExists(securityPolicyId, context))
			{
				BaseTeamsException bte = new BaseTeamsException(
						"message.error.security.security.policy.does.not.exist",
						"Security Policy does not exist.");

				//set the details properties here
				Map map = new HashMap();
				map.put(SECURITY_POLICY_ID, securityPolicyId);
				bte.setData( map);
				
				throw bte;
			}

			if (!userGroupExists(userGroupId, context))
			{
				BaseTeamsException bte = new BaseTeamsException(
						"message.error.security.user.group.does.not.exist",
						"User Group does not exist.");

				//set the details properties here
				Map map = new HashMap();
				map.put(USER_GROUP_ID, userGroupId);
				bte.setData( map);
				
				throw bte;

			}

			permissions = SecurityPermissions.getAllFalseSecurityPermissions();
		}
		else
		{
			//There is a row in the database;
			permissions = entity.getSecurityPermissions();
		}

		TeamsNumberIdentifier childUserGroupIds[] = getChildUserGroupIds(userGroupId, context);

		// No children means null, not an empty array.
		if (childUserGroupIds == null)
		{
			StringBuilder buff = new StringBuilder("There are no child user groups of user group [");
			buff.append(userGroupId);
			buff.append("]. Returning null.");
			log.debug(buff.toString());
			return null;
		}

		//We now have all of the children user group ids. If none of the
		//children have child user groups we will not have all permission 
		//objects created that correspond to each user group and security policy 
		//id combination. For example, suppose a user group hierarchy contains 
		//these relationships:
		//
		//    a -> b
		//    a -> c

		//Where "a" is the administrators user group. Suppose permissions have 
		//been defined for group a. At this point there may be no rows in the 
		//permissions table for group b and group c. If this is the case we don't
		//want to just return b and/or c only when there is a different permission
		//value based on the presence of rows in the database.

		SecurityPermissions[] existingChildPermissionsArray = null;

		existingChildPermissionsArray = getSecurityPermissions(securityPolicyId, 
						                                      childUserGroupIds, 
						                                      context);

		Map permissionsMap = new HashMap();
		if (existingChildPermissionsArray != null)
		{
			for (int i = 0; i < existingChildPermissionsArray.length; i++)
			{
			    SecurityPermissions existingPerms = existingChildPermissionsArray[i];
			    permissionsMap.put(existingPerms.getUserGroupId(), existingPerms);
			}
		}
		
		
		//At this point we could still have all user groups and none of their rows
		//exist in the database. So the above map is really just a map of all of the
		//rows that do exist. Now we build a map that contains for all children
		//either a row that exists in the database for the current security
		//policy and user group pair or a brand new one
		for (int i = 0; i < childUserGroupIds.length; i++)
		{
			TeamsNumberIdentifier childUserGroupId = childUserGroupIds[i];
			
			// Children without a stored row count as all-false. Without them, groups lacking a row
			// could never show up as differing.
			if (permissionsMap.get(childUserGroupId) == null)
			{
				SecurityPermissions allFalsePerms = SecurityPermissions.getAllFalseSecurityPermissions();
				allFalsePerms.setSecurityPolicyId(securityPolicyId);
				allFalsePerms.setUserGroupId(childUserGroupId);				
				permissionsMap.put(childUserGroupId, allFalsePerms);
			}
		}
		
		// The children are visited in HashMap order, so the order of the returned groups is not
		// tied to the order of the ids.
		Collection childPermissionsCollection = permissionsMap.values();
		
		// The permission name must exist in the permission set, because the result is dereferenced
		// without a check.
		SecurityPermission permission = permissions.getPermission(permissionName);
		
		Iterator iterator = childPermissionsCollection.iterator();
		
		SecurityPermissions 	childPermissions = null;
		SecurityPermission		childPermission = null;
		
		while(iterator.hasNext())
		{
			childPermissions = (SecurityPermissions)iterator.next();
			childPermission = childPermissions.getPermission(permissionName);
			
			// A child is listed when its value for this one permission differs from the group's
			// own value, in either direction.
			if (permission.isGranted() != childPermission.isGranted())
			{
				userGroupIdList.add(childPermissions.getUserGroupId());
			}
		}

		// When no child differs the result is null, not an empty array.
		if (userGroupIdList.size() == 0)
		{
			if (log.isDebugEnabled())
			{
			StringBuilder buff = new StringBuilder("No child user groups were found with corresponding permission");
			buff.append(" differences for security policy id [");
			buff.append(securityPolicyId);
			buff.append("] user group id [");
			buff.append(userGroupId);
			buff.append("] and permission name[");
			buff.append(permissionName);
			buff.append("].");
			log.debug(buff.toString());
			}

			return null;
		}
		else
		{
			if (log.isDebugEnabled())
			{
				StringBuilder buff = new StringBuilder("Child user groups with permission differences are[");
				for (int i = 0; i < userGroupIdList.size(); i++)
				{
					TeamsNumberIdentifier id = (TeamsNumberIdentifier)userGroupIdList.get(i);
					if (i > 0)
					{
						buff.append(",");
					}
					buff.append(id);
				}
				buff.append("].");
				log.debug(buff.toString());
			}
		}

		List userGroups = 
			SecurityStorageManager.getInstance().retrieveUserGroups(
					                                                userGroupIdList, 
					                                                context, 
					                                                session);


		// Sizing the array to the list lets toArray fill it and return it directly.
		UserGroup ug[] = new UserGroup[userGroups.size()];
		
		log.debug("<<<RetrieveChildUserGroupsWithPermissionDifferences");
		
		return (UserGroup[])userGroups.toArray(ug);

	}


	/**
	 * Examines the new permissions that are to be edited. This method
	 * simply checks for editable violations. If any are found a 
	 * BaseTeamsException is thrown.
	 * 
	 * @param newPermissions
	 * @param currentPermissionsEntity
	 * @throws BaseTeamsException
	 */
    private void checkForEditViolations(
			SecurityPermissions newPermissions, 
			SecurityPermissionsEntity currentPermissionsEntity)
		throws BaseTeamsException
	{
    	log.debug(">>>CheckForEditViolations");
    	
		//If an old granted value differs from a new granted value and the 
        //old value is editable==false a violation has occurred.
        SecurityPermission[] perms = newPermissions.getPermissions();
        for (int i = 0;  i < perms.length; i++)
        {
        	SecurityPermission newPerm = perms[i];
        	
        	SecurityPermission currentPerm = 
        		currentPermissionsEntity.getSecurityPermissions().
        		getPermission(newPerm.getPermissionName());

        	if (log.isDebugEnabled())
    		{
    			StringBuilder buff = new StringBuilder("Permission [");
    			// Padding lines up the columns of the debug output. It plays no part in the edit
    			// check.
    			buff.append(pad(newPerm.getPermissionName(), 25));
    			buff.append("]");
    			buff.append(" New Granted Value [");
    			buff.append(pad("" + newPerm.isGranted(), 5));
    			buff.append("]");
    			buff.append(" Current Granted Value [");
        		buff.append(pad("" + currentPerm.isGranted(), 5));
    			buff.append("]");
    			buff.append(" Current Editable Value [");
    			buff.append(pad("" + currentPerm.isEditable(), 5));
    			buff.append("].");
    			log.debug(buff.toString());
    		}

			// A violation requires both a changed granted value and a locked permission. Rewriting
			// a locked permission with its current value is allowed.
			if ((newPerm.getGranted() != currentPerm.getGranted()) && 
					                      !currentPerm.isEditable())
			{
			    StringBuilder buff = new StringBuilder();
			    buff.append("Permission [");
			    buff.append(newPerm.getPermissionName());
			    buff.append("] for security policy [");
			    buff.append(newPermissions.getSecurityPolicyId());
			    buff.append("] and user group [");
			    buff.append(newPermissions.getUserGroupId());
			    buff.append("] is not editable.");
				throw 
					new BaseTeamsException(
							"message.error.security.invalid.permission.edit", 
							buff.toString());
			}
        }

    	log.debug("<<<CheckForEditViolations");
	}
	
	
	/*	********************************************************************************************************************
		********************************************************************************************************************
		Helper Methods
		********************************************************************************************************************	
	*/


	/**
	 * Retrieves the security permissions for the specified security policy 
	 * and for all of the child user groups of the specified user group. Returns
	 * null if there are no child user groups or no permission records exist.
	 * 
	 * @param securityPolicyId
	 * @param userGroupId
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
		private SecurityPermissions[] getChildSecurityPermissions(TeamsNumberIdentifier securityPolicyId, TeamsNumberIdentifier userGroupId, StorageContext context) 
		throws BaseTeamsException
		{
			TeamsNumberIdentifier[] ids = getChildUserGroupIds(userGroupId, context);
			if (ids == null)
			{
				return null;
			}
			
			return getSecurityPermissions(securityPolicyId, ids, context);
		}


	/**
	 * Returns the security permissions entities for the specified security policy 
	 * and the child user groups of the specified user group. If no permission record
	 * exists for a child user group, one is created with all permissions set to false.
	 * Returns null if there are no child user groups.
     * @throws BaseTeamsException 
	 */
	private SecurityPermissionsEntity[] getChildSecurityPermissionsEntities( 
			TeamsNumberIdentifier securityPolicyId, 
			TeamsNumberIdentifier userGroupId,
			StorageContext context) throws BaseTeamsException
	{
		log.debug(">>>GetChildSecurityPermissionsEntities.");

		Session hibersession = context.getHibernateSession();

        //Get the ids of all children of this user groups.
		TeamsNumberIdentifier[] ids = getChildUserGroupIds(userGroupId, context);
		if (ids == null)
		{
			return null;
		}

		SecurityPermissionsEntity[] entities = getSecurityPermissionsEntities(
				                                         securityPolicyId, 
				                                         ids, 
				                                         context);

		//Use a modifiable list so that missing child rows can be added.
		List entityList = null;
		// When there are no existing rows the method starts from an empty list. Otherwise the
		// array is copied into an ArrayList, because the list from Arrays.asList is fixed-size and
		// the add for missing children below would throw.
		if (entities == null || entities.length <= 0)
		{
			entityList = new ArrayList();
		}
		else
		{
			List fixedEntityList = Arrays.asList(entities);
			entityList = new ArrayList(fixedEntityList);
		}

		// Every child group that has no row for this policy gets an all-false row saved in the
		// session. From then on, every child has a persistent entity whose granted values can be
		// changed and flushed. The check is a linear scan: n children against m rows costs n*m
		// comparisons.
		for (int i = 0; i < ids.length; i++)
		{
			TeamsNumberIdentifier id = ids[i];
			boolean found  = false;
			if (entities != null)
			{
				for (int j = 0; j < entities.length; j++)
				{
					SecurityPermissionsEntity entity = entities[j];
					// The match compares the entity's group id with the number inside the
					// identifier. It does not compare two identifier objects.
					if (entity.getUserGroupId().equals(id.getTeamsNumberId()))
					{
						found = true;
						break;
					}
				}
			}

			if (!found)
			{
				SecurityPermissions permissions = SecurityPermissions.getAllFalseSecurityPermissions();
				permissions.setSecurityPolicyId(securityPolicyId);
				permissions.setUserGroupId(id);
				SecurityPermissionsEntity entity = new SecurityPermissionsEntity(permissions);
				try
				{
			        hibersession.save(entity);

			        if (log.isDebugEnabled())
					{
						StringBuilder buff = new StringBuilder("Saved new SecurityPermissionsEntity. Policy ID [");
						buff.append(securityPolicyId);
						buff.append("] User Group ID [");
						buff.append(id);
						buff.append("].");
						log.debug(buff.toString());
					}

				}
				catch (HibernateException e)
				{
			        //This will always throw an exception and never return.
					throwHibernateException(e);
				}
				
				entityList.add(entity);
			}
		}

		// The result holds existing rows first, in query order, followed by the rows created just
		// above. The result is never null once at least one child id exists.
		entities = new SecurityPermissionsEntity[entityList.size()];
		entities = (SecurityPermissionsEntity[])entityList.toArray(entities);
		
		if (log.isDebugEnabled())
		{
			if (entities != null)
			{
				StringBuilder buff = new StringBuilder("Child Permissions (User Group Ids) are [");
				for (int i = 0; i < entities.length; i++)
				{
					SecurityPermissionsEntity entity = entities[i];
					if (i > 0)
					{
						buff.append(",");
					}
					buff.append(entity.getUserGroupId());
				}
				buff.append("].");
				log.debug(buff.toString());
			}
			else
			{
				log.debug("There are no child security permission entities.");
			}
			
		log.debug("<<<GetChildSecurityPermissionsEntities.");
		}

		return entities;

	}

	/**
	 * Returns the parent's permission values for the specified security policy.
	 * Returns null if the user group has no parent or the parent has no
	 * permissions row for the security policy.
	 * 
	 * @param securityPolicyId
	 * @param userGroupId
	 * @param context
	 * @return
	 */
	private SecurityPermissions getParentSecurityPermissions(
			TeamsNumberIdentifier securityPolicyId, 
			TeamsNumberIdentifier userGroupId, 
			StorageContext context) 
		throws BaseTeamsException
	{
		TeamsNumberIdentifier parentUserGroupId = 
			getParentUserGroupId(userGroupId, context);
	
		if (parentUserGroupId == null)
		{
			return null;
		}

		// A single-id lookup returns at most the parent's row, so perms[0] is that row.
		TeamsNumberIdentifier[] ids = new TeamsNumberIdentifier[1];
		ids[0] = parentUserGroupId;

		SecurityPermissions[] perms = getSecurityPermissions( securityPolicyId, 
				ids, context);

		if (perms == null)
		{
			return null;
		}
		else
		{
			return perms[0];
		}
	}


    /**
     * Retrieves security permissions records for the specified security policy id
     * and for each of the specified user group ids. If none exists, returns
     * null.
     * 
     * @param securityPolicyId
     * @param userGroupIds
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    private SecurityPermissions[] getSecurityPermissions( 
			TeamsNumberIdentifier securityPolicyId,
			TeamsNumberIdentifier[] userGroupIds,
			StorageContext context)
		throws BaseTeamsException
	{
		SecurityPermissionsEntity[] entityArray = 
			getSecurityPermissionsEntities(
					securityPolicyId, userGroupIds, context);

		if (entityArray == null)
    	{
			return null;
    		
    	}
		else
		{
			SecurityPermissions[] permArray = 
				new SecurityPermissions[entityArray.length];
		
			for (int i = 0; i < entityArray.length; i++)
			{
				permArray[i] = entityArray[i].getSecurityPermissions();
			}

			return permArray;

		}
	}


	/**
     * Retrieves security permissions records for the specified security policy id
     * and for each of the specified user group ids. If none exists, returns
     * null.
     * 
     * The user group ids are split into sub lists of at most 1000 entries, and
     * each sub list is queried separately with an in clause.
     * 
     * @param securityPolicyId
     * @param userGroupIds
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    private SecurityPermissionsEntity[] getSecurityPermissionsEntities( 
			TeamsNumberIdentifier securityPolicyId,
			TeamsNumberIdentifier[] userGroupIds,
			StorageContext context)
		throws BaseTeamsException
	{
    	if(log.isDebugEnabled())
    	{
    		log.debug(">>>GetSecurityPermissionsEntities. New version that supports unlimited group ids.");
    		log.debug("Total number of user group ids is [" +  userGroupIds.length + "].");
    	}
    	
    	int inClauseMaxLength = 1000;
    	Session hibersession = context.getHibernateSession();

    	//break the user group id list into list of equal length and unload it
    	//into a list of lists
    	List listOfUserGroupIdLists = new ArrayList();
    	List userGroupIdList = null; 
    	
    	for (int i = 0; i < userGroupIds.length; i++)
		{
			// The ids are cut into runs of at most 1000, and each run becomes one IN list. For
			// example, 2500 ids give runs of 1000, 1000 and 500, so three queries are issued. The
			// index i restarts each run exactly when i is 0, 1000, 2000 and so on, which means the
			// first id always opens a new list. With zero ids no list is made, no query runs, and
			// the method returns null.
			if (i%inClauseMaxLength == 0)
			{
				log.debug("Getting new user group id list at user group id index = " + i);
				userGroupIdList = new ArrayList();
				listOfUserGroupIdLists.add(userGroupIdList);
			}	                
			
			TeamsNumberIdentifier userGroupId = userGroupIds[i];
			userGroupIdList.add(userGroupId.getTeamsNumberId());
		}

		try
		{
			List totalEntityList = new ArrayList();
			
			// Each run is queried on its own and the results are appended in run order. A group id
			// sits in exactly one run, so the same row is never fetched twice.
			for (int i = 0; i < listOfUserGroupIdLists.size(); i++)
			{
				List listOfGroupIds = (List)listOfUserGroupIdLists.get(i);
				
				if(log.isDebugEnabled())
				{				
					log.debug("Issuing query number [" + i + "].");
					log.debug("Querying for [" + listOfGroupIds.size() + "] user group ids.");
				}
								
		        List entities = 
		        	hibersession.createCriteria(SecurityPermissionsEntity.class)
									    .add(Expression.eq(SEC_PERM_ID__SECURITY_POLICY_ID, 
									    		           securityPolicyId.getTeamsNumberId()))
									    .add(Expression.in(SEC_PERM_ID__USER_GROUP_ID, 
									    		           listOfGroupIds))
									    .list();
			
		        if (entities == null || entities.size() == 0)
		        {
		        	log.debug("Query returned no entities.");
		        }
		        else
		        {
		        	log.debug("Query returned [" + entities.size() + "] entities.");
		        	totalEntityList.addAll(entities);
		        }
			}

	        //Now take the entity list and convert it.
			if (totalEntityList.size() == 0)
			{
				log.debug("Query(ies) returned no entities. Returning null.");
				return null;
			}
			else
			{
				SecurityPermissionsEntity[] entityArray = 
					new SecurityPermissionsEntity[totalEntityList.size()];

				log.debug("Total security permission entity count = " + entityArray.length);
				log.debug("<<<GetSecurityPermissionsEntities. New version that supports unlimited group ids.");
				return (SecurityPermissionsEntity[])totalEntityList.toArray(entityArray);
			}
		}
		catch(HibernateException e)
		{
			//This will always throw an exception.
	        this.throwHibernateException(e);
			// This line is only there to satisfy the compiler, because the call above always
			// throws.
			return null;
		}
	}


	private TeamsNumberIdentifier getParentUserGroupId( TeamsNumberIdentifier userGroupId, StorageContext context )
		throws BaseTeamsException
	{
		Session hibersession = context.getHibernateSession();

        try
        {
            UserGroupHierarchyEntity entity =
            	(UserGroupHierarchyEntity)
            	hibersession.createCriteria(UserGroupHierarchyEntity.class)
								.add(Expression.eq(CHILD_GROUP_ID, userGroupId.getTeamsNumberId()))
								.uniqueResult();

            // Each child group is expected to have at most one hierarchy row. A missing row means
            // the group has no parent.
            if (entity == null)
            {
            	return null;
            }
            else
            {
            	return new TeamsNumberIdentifier(entity.getParentGroupId());
            }
        }
        catch (HibernateException e)
        {
            //This will always throw an exception and never return.
        	this.throwHibernateException(e);
            // This line is only there to satisfy the compiler, because the call above always
            // throws.
            return null;
        }
		
	}


	/**
	 * Returns the child user group ids of the specified user group.
	 * If there are no children, the return value will be null.
	 * 
	 * @param userGroupId
	 * @param context
	 * @return
	 * @throws BaseTeamsException
	 */
	public TeamsNumberIdentifier[] getChildUserGroupIds(
			TeamsNumberIdentifier userGroupId, StorageContext context)
		throws BaseTeamsException
	{
		StringBuilder buff = null;
		
		if (log.isDebugEnabled())
		{
			log.debug(">>>GetChildUserGroupIds");
			buff = new StringBuilder("Child User Group Ids of parent[");
			buff.append(userGroupId);
			buff.append("] are [");
		}

		Session hibersession = context.getHibernateSession();

		try
		{
			Query query = hibersession.getNamedQuery(GET_CHILD_USER_GROUP_IDS);
			// The query takes the parent id as a long under the parameter name startParentId.
			query.setLong(START_PARENT_GROUP_ID, userGroupId.getTeamsNumberId().longValue());
			
			List records = query.list();
			
			if (records == null || records.size() == 0)
			{
				log.debug("There are no child user groups of user group: " + userGroupId );
				// Callers treat null as "no children", so an empty result must not become an empty
				// array.
				return null;
			}
			
			TeamsNumberIdentifier[] ids = new TeamsNumberIdentifier[records.size()];
			for( int i=0; i < records.size(); i++)
			{
				UserGroupHierarchyEntity entity = (UserGroupHierarchyEntity)records.get(i);
				
				ids[i] = new TeamsNumberIdentifier(entity.getChildGroupId());
				if(log.isDebugEnabled())
				{
					if (i > 0)
					{
						buff.append(",");
					}
					buff.append(ids[i]);
				}				
			}

			if (log.isDebugEnabled())
			{
				buff.append("].");
				log.debug(buff.toString());
				log.debug("<<<GetChildUserGroupIds");
			}
			
			return ids;
		}
		catch (HibernateException e)
		{
			this.throwHibernateException(e);
			// The call above always throws, so this line only satisfies the compiler.
			return null;
		}
	}


	private boolean userGroupExists(TeamsNumberIdentifier userGroupId, StorageContext context)
		throws BaseTeamsException
	{
		log.debug(">>>UserGroupExists");
		
		boolean rc = false;
		Session hibersession = context.getHibernateSession();
		try
		{	
			Long userGroupIdLong = userGroupId.getTeamsNumberId().longValue();
		
			Long count = 
				(Long)hibersession.getNamedQuery(CHECK_USER_GROUP_EXISTS)
				                  .setLong(USER_GROUP_ID, userGroupIdLong.longValue())
                                  .iterate()
                                  .next();

			 // The named query returns a count. Any non-zero value means the group exists.
			 rc = (count.longValue() != 0);
		}
		catch (HibernateException e)
		{
			this.throwHibernateException(e);
		}

		log.debug("<<<UserGroupExists. Return value is:" + rc);
		return rc;
	}


	
	private boolean securityPolicyExists(TeamsNumberIdentifier securityPolicyId, StorageContext context)
	throws BaseTeamsException
	{
		log.debug(">>>SecurityPolicyExists");
		
		boolean rc = false;
		Session hibersession = context.getHibernateSession();
		try
		{			
			Long count = 
              (Long)hibersession.getNamedQuery(CHECK_SECURITY_POLICY_EXISTS)
              	                .setLong(SECURITY_POLICY_ID, securityPolicyId.getTeamsNumberId().longValue())
                                .iterate()
                                .next();

			 // The count is compared through intValue here, while the group check uses longValue.
			 rc = (count.intValue() != 0);
		}
		catch (HibernateException e)
		{
			this.throwHibernateException(e);
		}

		log.debug("<<<SecurityPolicyExists. Return value is: " + rc);
		
		return rc;
	}


	/**
	 * Pads the specified string with blanks up to the specified length.
	 * 
	 * @param str
	 * @param length
	 * @return
	 */
	private String pad(String str, int length)
	{
		if (str == null)
		{
			// A null string is padded as the text "null". Strings already at or over the length
			// are returned unchanged. For example, pad("true", 5) gives "true " and pad("false",
			// 5) gives "false".
			return pad("null", length);
		}
		
		if (str.length() < length)
		{
			int diff = length - str.length();
			StringBuilder buff = new StringBuilder(str);
			for (int i = 0; i < diff; i++)
			{
				buff.append(" ");
			}
			return buff.toString();
		}
		else
		{
			return str;
		}
	}

	public Map<TeamsNumberIdentifier, Boolean> retrievePermissionStatusMapByUser(
			List<TeamsNumberIdentifier> secPolicyIdList, String POLICY_PERM,
			StorageContext context, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>>retrievePermissionStatusMapByUser");

		if (log.isDebugEnabled()) {
			log.debug("Looking for userId [" + session.getUserId().asString()
					+ "] and policy permission [" + POLICY_PERM + "].");
		}
		// Policies for which the user has no 'Y' row are absent from the map rather than mapped to
		// false.
		Map<TeamsNumberIdentifier, Boolean> permissionStatusMapByUser = new HashMap<TeamsNumberIdentifier, Boolean>();
		Session hibersession = context.getHibernateSession();

		try {

			StringBuilder queryStr = new StringBuilder();
			queryStr.append("select sp.id , spp.");
			// The same column name is used three times: as the selected scalar, in the 'Y' filter,
			// and as the alias name passed to addScalar. All three must stay the same string.
			queryStr.append(getSecPolicyPermColumn(POLICY_PERM));
			queryStr.append(" from SECURITY_POLICIES sp, SECURITY_POLICY_PERMISSIONS spp, USER_GROUP_USERS ugu where ");
			queryStr.append("sp.ID = spp.SEC_POLICY_ID and ");
			// Rows with a null group id apply to every user. Rows with a group id apply only when
			// the user belongs to that group.
			queryStr.append("(spp.USER_GROUP_ID is null or spp.USER_GROUP_ID = ugu.USER_GROUP_ID) and ");
			queryStr.append("ugu.USER_ID= ");
			queryStr.append(":userId");
			queryStr.append(" and sp.ID in ( ");
			queryStr.append(getSecPolicyIds(secPolicyIdList));
			queryStr.append(" ) and spp.");
			queryStr.append(getSecPolicyPermColumn(POLICY_PERM));
			queryStr.append("='Y'");

			SQLQuery query = hibersession.createSQLQuery(queryStr.toString());
			query.setString(USER_ID, session.getUserId().asString());
			query.addScalar("id", StandardBasicTypes.BIG_DECIMAL);
            query.addScalar(getSecPolicyPermColumn(POLICY_PERM), StandardBasicTypes.CHARACTER);
           
			List<Object[]> list = query.list();

			// The array is sized to the row count, but the loop only fills the map. The map is the
			// method's result.
			SecurityPermissions perms[] = new SecurityPermissions[list.size()];

			for (Object[] obj : list) {

				boolean status = false;
				// Only an uppercase 'Y' counts as granted here. The query already filters on ='Y',
				// so every returned row normally maps to true.
				if (obj[1] != null && ((Character)obj[1]).equals(new Character('Y'))) {
					status = true;
				}
				if (obj[0] != null) {
					// Whether the id column comes back as a BigDecimal or a BigInteger depends on
					// the JDBC driver. The first cast is tried, and the second is used when it
					// fails. Both are turned into a Long through their decimal string, so a value
					// like 42 becomes 42L.
					try{
					permissionStatusMapByUser.put(
							new TeamsNumberIdentifier(new Long(((BigDecimal) obj[0]).toString())), status);
					}
					//The id may also be returned as a BigInteger.
					catch (ClassCastException e)
					{

					permissionStatusMapByUser.put(
									new TeamsNumberIdentifier(new Long(((BigInteger) obj[0]).toString())), status);
										
					}

				}
			}

			log.debug("<<<retrievePermissionStatusMapByUser");

		} catch (HibernateException e) {
			this.throwHibernateException(e);
		}
		return permissionStatusMapByUser;
	}
	
	/**
	 * The permissions tree of the security policy; when showWithPermissions is set, only the user
	 * groups that have permissions of the policy assigned, with the groups above them.
	 */
	public SecurityPolicyPermissionsTreeNode getSecurityPolicyPermissionTreeNodeBasedonPermAssigned(
			TeamsNumberIdentifier secPolId, boolean showWithPermissions, StorageContext context)
			throws BaseTeamsException {
		SecurityPolicyPermissionsTreeNode rootNode = getSecurityPolicyPermissionTreeNode(secPolId, context);
		if (showWithPermissions && rootNode != null) {
			pruneUnassigned(rootNode);
		}
		return rootNode;
	}

	/**
	 * Drops the child subtrees with no permissions assigned; true when the node or one below it
	 * has permissions assigned.
	 */
	private boolean pruneUnassigned(SecurityPolicyPermissionsTreeNode node) {
		boolean assigned = node.getPermissions() != null
				&& node.getPermissions().getSecurityPolicyIdAsLong() != null;
		if (node.getChildNodeList() != null) {
			Iterator<SecurityPolicyPermissionsTreeNode> children = node.getChildNodeList().iterator();
			while (children.hasNext()) {
				if (pruneUnassigned(children.next())) {
					assigned = true;
				} else {
					children.remove();
				}
			}
		}
		return assigned;
	}

	public SecurityPolicyPermissionsTreeNode getSecurityPolicyPermissionTreeNode(TeamsNumberIdentifier secPolId,
			StorageContext context) throws BaseTeamsException {
		Session session = context.getHibernateSession();
		
		SecurityPolicyPermissionsTreeNode rootNode = null;
		String castSql = "";

		// The anchor row of the recursive query needs a typed null for parent_id so that the UNION
		// ALL column types match the bigint parent ids of the second branch. Oracle and HANA
		// accept a bare null, SQL Server is cast to bigint, and any other database is cast to
		// numeric.
		if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle) || DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA)){
			castSql = " null as parent_id, ";
		}else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)){
			castSql = " CAST(null as bigint) as parent_id, ";
		}else{
			castSql = " CAST(null as numeric) as parent_id, ";
		}
		String queryStr = "WITH "+
				(("POSTGRESQL".equalsIgnoreCase(DBMgr.DB_TYPE))  ? " recursive "  : "")+
				" USER_GROUP_SPP (UG_ID, UG_PARENT_ID, UG_NAME, UG_DESCR, UG_CREATE_DT, UG_CREATE_ID, UG_UPDATE_DT, UG_UPDATE_ID, UG_OWNERSHIP_TYPE, UG_OTDS_GRP_MAPPING, UG_PREFERENCE_TEMPLATE_ID) AS "+
				"  (SELECT  " +
				"          ug.ID, " +
				castSql+
				"          ug.NAME, " +
				"          ug.DESCR, " +
				"          ug.CREATE_DT, " +
				"          ug.CREATE_ID, " +
				"          ug.UPDATE_DT, " +
				"          ug.UPDATE_ID, " +
				"          ug.OWNERSHIP_TYPE, " +
				"          ug.OTDS_GRP_MAPPING, " +
				"          ug.PREFERENCE_TEMPLATE_ID " +
				"   FROM user_groups ug " +
				"   WHERE ID=1 " +
				"     UNION ALL " +
				"     SELECT  " +
				"            ug.ID, " +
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
				"     FROM user_groups ug " +
				"     INNER JOIN user_group_hierarchies ugh ON ug.id=ugh.child_group_id "+
				"      ) "+
				"SELECT * "+
				"FROM user_group_spp UGS " +
				"LEFT OUTER JOIN security_policy_permissions spp ON ugS.ug_id=spp.user_group_id AND spp.sec_policy_id=:secPolicyId ";
		
		Query q = session.createSQLQuery(queryStr);
		q.setLong("secPolicyId", secPolId.getTeamsNumberId().longValue());
		List<Object[]> resultSet = q.list();
		
		// Keys are the Long form of the group ids. The parent lookup below uses the same form.
		Map<Long, SecurityPolicyPermissionsTreeNode> nodesMap = new HashMap<>();
		for (Object[] row : resultSet) {
			SecurityPolicyPermissionsTreeNode node = new SecurityPolicyPermissionsTreeNode();
			UserGroup ug = new UserGroup();
			SecurityPermissions sp = new SecurityPermissions();
			node.setUserGroup(ug);
			node.setPermissions(sp);
			
			// Columns 0 to 10 come from the CTE in its declared order, and columns 11 and up are
			// the permissions table's columns in table order. Adding or reordering a column in
			// either place shifts every index below.
			ug.setId(new TeamsNumberIdentifier(Long.valueOf(((Number) row[0]).longValue())));
			Long parentId = row[1] != null ? Long.valueOf(((Number) row[1]).longValue()) : null;
			ug.setName((String) row[2]);
			ug.setDescription((String) row[3]);
			ug.setCreateDate((Date) row[4]);
			ug.setCreatedBy(new UserIdentifier((String) row[5]));
			ug.setLastUpdateDate((Date) row[6]);
			ug.setLastUpdatedBy(new UserIdentifier((String) row[7]));
			ug.setOwnershipType((String) row[8]);
			ug.setOtdsGroupMapping((String) row[9]);
			ug.setPreferenceTemplateId(new TeamsNumberIdentifier(row[10] != null ? Long.valueOf(((Number) row[10]).longValue()) : null));
			if(parentId != null) {
				ug.setParentId(new TeamsNumberIdentifier(parentId));
			}
			
			// When the group has no row, both ids stay null and every permission below is false.
			sp.setSecurityPolicyIdAsLong(row[11] != null ? Long.valueOf((((Number) row[11]).longValue())) : null);
			sp.setUserGroupIdAsLong(row[12] != null ? Long.valueOf((((Number) row[12]).longValue())) : null);
			
			// Each flag is granted only for 'Y' or 'y'. A null column yields false.
			sp.setAssetViewPermission(Character.valueOf('Y') == (Character) row[13] || Character.valueOf('y') == (Character) row[13]);
			sp.setSummaryViewPermission(Character.valueOf('Y') == (Character) row[14] || Character.valueOf('y') == (Character) row[14]);
			sp.setPreviewViewPermission(Character.valueOf('Y') == (Character) row[15] || Character.valueOf('y') == (Character) row[15]);
			sp.setProjectViewPermission(Character.valueOf('Y') == (Character) row[16] || Character.valueOf('y') == (Character) row[16]);
			sp.setExportPermission(Character.valueOf('Y') == (Character) row[17] || Character.valueOf('y') == (Character) row[17]);
			sp.setSubscribePermission(Character.valueOf('Y') == (Character) row[18] || Character.valueOf('y') == (Character) row[18]);
			sp.setCommentsPermission(Character.valueOf('Y') == (Character) row[19] || Character.valueOf('y') == (Character) row[19]);
			sp.setMetadataEditPermission(Character.valueOf('Y') == (Character) row[20] || Character.valueOf('y') == (Character) row[20]);
			sp.setContentEditPermission(Character.valueOf('Y') == (Character) row[21] || Character.valueOf('y') == (Character) row[21]);
			sp.setMembershipEditPermission(Character.valueOf('Y') == (Character) row[22] || Character.valueOf('y') == (Character) row[22]);
			sp.setDeleteAssetPermission(Character.valueOf('Y') == (Character) row[23] || Character.valueOf('y') == (Character) row[23]);
			sp.setCustomPermission01(Character.valueOf('Y') == (Character) row[24] || Character.valueOf('y') == (Character) row[24]);
			sp.setCustomPermission02(Character.valueOf('Y') == (Character) row[25] || Character.valueOf('y') == (Character) row[25]);
			sp.setCustomPermission03(Character.valueOf('Y') == (Character) row[26] || Character.valueOf('y') == (Character) row[26]);
			sp.setCustomPermission04(Character.valueOf('Y') == (Character) row[27] || Character.valueOf('y') == (Character) row[27]);
			
			// The map is keyed by group id, so a group reached through more than one path keeps
			// only the last node built for it.
			nodesMap.put(ug.getId().getTeamsNumberId(), node);

			//The group without a parent is the root; there may only be one.
			if(parentId == null) {
				// Only one group may lack a parent. A second such row aborts the whole build with
				// an invalid-hierarchy error.
				if(rootNode != null) {
					throw new BaseTeamsException(
		                    "message.error.security.user.group.invalid.hierarchy",
			                "multiple root user groups found");
				}
				rootNode = node;
			}
		}
		
		// Children are linked in a second pass because a child row can come before its parent's
		// row. A node whose parent id is not in the map is left unattached.
		for(Map.Entry<Long, SecurityPolicyPermissionsTreeNode> node : nodesMap.entrySet()) {
			if(node.getValue() != null && node.getValue().getUserGroup() != null && node.getValue().getUserGroup().getParentId() != null) {
				Long parentId = node.getValue().getUserGroup().getParentId().getTeamsNumberId();
				if(parentId != null) {
					SecurityPolicyPermissionsTreeNode parentNode = nodesMap.get(parentId);
					if(parentNode != null) {
						List<SecurityPolicyPermissionsTreeNode> childNodeList = parentNode.getChildNodeList();
						if(childNodeList == null){
							childNodeList = new ArrayList<SecurityPolicyPermissionsTreeNode>();
						}
						childNodeList.add(node.getValue());
						parentNode.setChildNodeList(childNodeList);
					}
				}
			}
		}
		// The result is null when no row lacks a parent, for example when there is no group 1.
		return rootNode;
	}

	private static String getSecPolicyIds(
			List<TeamsNumberIdentifier> secPolList) {
		StringBuilder str = new StringBuilder();
		for (int i = 0, l = secPolList.size(); i < l; i++) {
			// The ids are joined with ", ", so identifiers 3, 7 and 9 give "3, 7, 9". This depends
			// on each identifier's toString giving the bare number. An empty list gives an empty
			// string.
			if (i == l - 1) {
				str.append(secPolList.get(i));
			} else {
				str.append(secPolList.get(i) + ", ");
			}
		}
		return str.toString();
	}

	/**
	 * This maps a permission text key to its column name. A key that matches none of the entries
	 * returns null.
	 */
	private static String getSecPolicyPermColumn(String SEC_PERM) {
		String mapped_column = null;
		// The comparisons are exact and case-sensitive, and the metadata entry is spelled
		// "MetaDataEditPermission".
		if (SEC_PERM.equals("text.securityPolicy.permission." + "AssetViewPermission"))
			mapped_column = "ASSET_VIEW_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "SummaryViewPermission"))
			mapped_column = "SUMMARY_VIEW_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "PreviewViewPermission"))
			mapped_column = "PREVIEW_VIEW_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "ProjectViewPermission"))
			mapped_column = "PROJECT_VIEW_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "ExportPermission"))
			mapped_column = "EXPORT_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "SubscribePermission"))
			mapped_column = "SUBSCRIBE_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "CommentsPermission"))
			mapped_column = "COMMENTS_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "MetaDataEditPermission"))
			mapped_column = "METADATA_EDIT_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "ContentEditPermission"))
			mapped_column = "CONTENT_EDIT_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "MembershipEditPermission"))
			mapped_column = "MEMBERSHIP_EDIT_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "DeleteAssetPermission"))
			mapped_column = "DELETE_ASSET_PERM";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "Custom01Permission"))
			mapped_column = "CUSTOM_PERM_01";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "Custom02Permission"))
			mapped_column = "CUSTOM_PERM_02";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "Custom03Permission"))
			mapped_column = "CUSTOM_PERM_03";
		else if (SEC_PERM.equals("text.securityPolicy.permission." + "Custom04Permission"))
			mapped_column = "CUSTOM_PERM_04";

		return mapped_column;
	}

}
