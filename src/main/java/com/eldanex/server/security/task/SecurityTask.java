package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SecurityPolicyStorageManager;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Abstract base class for all security tasks. 
 * Exists because there is security specific logic that needs to occur for all
 * security tasks.
 */
public abstract class SecurityTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(SecurityTask.class);
	/**
	 * Assert that a UserGroup is locked.
	 * @param userGroupId The UserGroup Id.
	 * @param context The StorageContext for the data access layer.
	 * @param session The User session executing the task.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the user group is not locked or an error occurs.
	 */
	protected void assertUserGroupIsLocked(TeamsNumberIdentifier userGroupId,
										StorageContext context,
										SecuritySession session,
										String debugMessage)
		throws BaseTeamsException
	{
		//Is the user group locked for the current session?
		boolean userGroupIsLocked = SecurityStorageManager.getInstance().userGroupIsLocked(userGroupId,
																							context,
																							session);
		// The check is per session, so a lock held by another session still counts as unlocked
		// here.
		if (!userGroupIsLocked)
		{
			BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.not.locked",
															debugMessage);										
			Map map = new HashMap();
			map.put("User Group Id",userGroupId);
			map.put("User Id",session.getUserId());
			// The primitive session id is boxed so it can be stored in the map.
			map.put("Session Id",new Long(session.getId()));
			bte.setData(map);
			throw bte;
		}		
	}
	/**
	 * Assert that the user has edit permissions on the given userGroup as an Administrator.
	 * @param userGroupId The UserGroup Id.
	 * @param context The StorageContext for the data access layer.
	 * @param session The User session executing the task.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the current user does not have the 
	 * ability to edit the given userGroup or an error occurs.
	 */
	protected void assertUserHasUserGroupEditAccess(TeamsNumberIdentifier userGroupId,
													StorageContext context,
													SecuritySession session,
													String debugMessage)
		throws BaseTeamsException
	{
		UserIdentifier currentUserId;
		log.debug(">>>AssertUserHasUserGroupEditAccess");
		//If the user is an administrator return, as they cant be blocked.
		if (session.isSystemAdministrator())
		{
			log.debug("<<<AssertUserHasUserGroupEditAccess. User has Admin role.");
			return; //User has full system wide admin role
		}		 
		// Do not allow non-admin users to edit root group
		if (userGroupId.getTeamsNumberId().longValue() == 1)
		{
			log.debug("<<<AssertUserHasUserGroupEditAccess. User does not have Admin role and is trying to edit root group.");
			BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.no.edit.access",
															debugMessage);										
			Map map = new HashMap();
			map.put("User Group Id",userGroupId);
			map.put("User Id",session.getUserId());
			map.put("User Role Id",session.getUserRoleId());
			bte.setData(map);
			throw bte;
		}			
		// A UserIdentifier is rebuilt from the session user's string form to match the policy
		// manager's parameter type.
		currentUserId = new UserIdentifier(session.getUserId().asString()); 
		boolean rc = SecurityPolicyStorageManager.getInstance().isUserUserGroupAdministrator(currentUserId,
																								userGroupId,
																								context,
																								session);
		if (rc)
		{
			log.debug("<<<AssertUserHasUserGroupEditAccess. User is user group administrator of the group.");
			return; //User has edit access on the user group						
		}
		log.debug("<<<AssertUserHasUserGroupEditAccess. User is not user group administrator of the group.");
		BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.no.edit.access",
														debugMessage);										
		Map map = new HashMap();
		map.put("User Group Id",userGroupId);
		map.put("User Id",session.getUserId());
		map.put("User Role Id",session.getUserRoleId());
		bte.setData(map);
		// This is reached only when the user is neither a system administrator nor an
		// administrator of this group.
		throw bte;
	}
	/**
	 * Validate that the user is allowed to execute this task.
	 * No check is done at this level.
	 * @param session The Session to use to validate that the user is allowed to execute this task. 
	 */
	protected Object validateUserCanExecuteTask(SecuritySession session)
	{
		return null;
	}
	/**
	 * Override the validateRequestAndParameters method to provide custom functionality for this TeamsTask. 
	 * No validation is done at this level.
	 * @param request The TaskRequest that contains the event details.
	 * @param session The SecuritySession to use to validate the request parameters. 
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session)
		throws BaseTeamsException
	{
		return;
	}
	/**
	 * Assert that the security policy is locked.
	 * @param securityPolicyId The Security Policy Id.
	 * @param context The StorageContext for the data access layer.
	 * @param session The User session executing the task.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the security policy is not locked or an error occurs.
	 */
	protected void assertSecurityPolicyIsLocked(TeamsNumberIdentifier securityPolicyId,
										StorageContext context,
										SecuritySession session,
										String debugMessage)
		throws BaseTeamsException
	{
		//Is the security policy locked for the current session?
		boolean securityPolicyIsLocked = SecurityPolicyStorageManager.getInstance().securityPolicyIsLocked(securityPolicyId,
																													context,
																													session);
		// The check is per session, so a lock held by another session still counts as unlocked
		// here.
		if (!securityPolicyIsLocked)
		{
			BaseTeamsException bte = new BaseTeamsException("message.error.security.security.policy.not.locked",
															debugMessage);										
			Map map = new HashMap();
			map.put("Security Policy Id",securityPolicyId);
			map.put("User Id",session.getUserId());
			map.put("Session Id",new Long(session.getId()));
			bte.setData(map);
			throw bte;
		}		
	}
	/**
	 * Assert that the user has create permissions for security policies.
	 * @param context The StorageContext for the data access layer.
	 * @param session The User session executing the task.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the current user does not have the 
	 * ability to create security policies or an error occurs.
	 */
	protected void assertUserHasSecurityPolicyCreateAccess(StorageContext context,
													SecuritySession session,
													String debugMessage)
		throws BaseTeamsException
	{
		UserIdentifier user;
		boolean isCandidate;
		boolean isActual;		
		log.debug(">>>UserHasSecurityPolicyCreateAccess.");		
		//If the user is an administrator return, as they cant be blocked.
		if (session.isSystemAdministrator())
		{
			log.debug("<<<UserHasSecurityPolicyCreateAccess. User has Administrator Role.");
			return; //User has full system wide admin role
		}
		String userId = session.getUserId().asString();		 
		user = new UserIdentifier(userId);
		//Check whether the user is a candidate or an actual administrator.
		isCandidate = UserStorageManager.getInstance().retrieveIsSecurityPolicyCandidateAdministrator(user,
																									context,
																									session);
		isActual = SecurityPolicyStorageManager.getInstance().isUserSecurityPolicyAdministrator(user,
																								context,
																								session);
																								
		// Access is refused only when both checks fail.
		if (!isCandidate && !isActual)
		{
			log.debug("<<<UserHasSecurityPolicyCreateAccess. User does not have access. Is not candidate or actual administrator.");
			//Not candiate, not actual, throw exception.
			BaseTeamsException bte = new BaseTeamsException("message.error.security.security.policy.no.create.access",
															debugMessage);										
			Map map = new HashMap();
			map.put("User Id",userId);
			bte.setData(map);
			throw bte;
		}	
		log.debug("<<<UserHasSecurityPolicyCreateAccess. User does have access.");
	}
	/**
	 * Assert that the user has edit permissions on the security policy.
	 * @param securityPolicyId The Security Plolcy Id.
	 * @param context The StorageContext for the data access layer.
	 * @param session The User session executing the task.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the current user does not have the 
	 * ability to edit the given security policy or an error occurs.
	 */
	protected void assertUserHasSecurityPolicyEditAccess(TeamsNumberIdentifier securityPolicyId,
													StorageContext context,
													SecuritySession session,
													String debugMessage)
		throws BaseTeamsException
	{
		String userId;
		boolean rc;
		log.debug(">>>UserHasSecurityPolicyEditAccess.");	
		// The user id is read before the admin check, so a session with no user id fails even for
		// system administrators.
		userId = session.getUserId().asString();	
		//If the user is an administrator return, as they cant be blocked.
		if (session.isSystemAdministrator())
		{
			log.debug("<<<UserHasSecurityPolicyEditAccess. User has Administrator Role.");
			return; //User has full system wide admin role
		}	 
		// This check is scoped to one policy id, unlike the policy-wide check used for create
		// access.
		rc = SecurityPolicyStorageManager.getInstance().isUserSecurityPolicyAdministrator(new UserIdentifier(userId),
																							securityPolicyId,
																							context,
																							session);
		if (!rc)
		{
			BaseTeamsException bte = new BaseTeamsException("message.error.security.security.policy.no.edit.access",
															debugMessage);										
			Map map = new HashMap();
			map.put("User Id",userId);
			map.put("Security Policy Id",securityPolicyId);
			bte.setData(map);
			throw bte;			
		}		
		log.debug("<<<UserHasSecurityPolicyEditAccess. User does have access.");		
	}
	/**
	 * Assert that the provided list is of type TeamsIdentifier.
	 * @param list The list to use for the assertion.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the list contains an object of another type.
	 */
	protected void assertListContainsTeamsIdentifier(List list,String debugMessage)
		throws BaseTeamsException
	{
		// An empty list passes; a null list throws NullPointerException before any element is
		// checked.
		for (int i =0; i<list.size();i++)
		{
			Object obj = list.get(i);
			// Subclasses pass the check; a null element fails because instanceof is false for
			// null.
			if ( !(obj instanceof TeamsIdentifier))
			{
				BaseTeamsException bte = new BaseTeamsException("message.error.security.invalid.parameter",
																"List is required to contain objects of type TeamsIdentifier.");
				bte.setDebugMessage(debugMessage);
				Map map = new HashMap();
				map.put("Bad Object",obj);
				bte.setData(map);
				throw bte;

			}
		}		
	}
	/**
	 * Assert that the provided list is of type TeamsNumberIdentifier.
	 * @param list The list to use for the assertion.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the list contains an object of another type.
	 */
	protected void assertListContainsTeamsNumberIdentifier(List list,String debugMessage)
		throws BaseTeamsException
	{
		// An empty list passes; a null list throws NullPointerException before any element is
		// checked.
		for (int i =0; i<list.size();i++)
		{
			Object obj = list.get(i);
			// Subclasses pass the check; a null element fails because instanceof is false for
			// null.
			if ( !(obj instanceof TeamsNumberIdentifier))
			{
				BaseTeamsException bte = new BaseTeamsException("message.error.security.invalid.parameter",
																"List is required to contain objects of type TeamsNumberIdentifier.");
				bte.setDebugMessage(debugMessage);
				Map map = new HashMap();
				map.put("Bad Object",obj);
				bte.setData(map);
				throw bte;

			}
		}		
	}
	/**
	 * Assert that the provided list is of type UserIdentifier.
	 * @param list The list to use for the assertion.
	 * @param debugMessage The debug message to embed with the exception.
	 * @throws BaseTeamsException Thrown if the list contains an object of another type.
	 */
	protected void assertListContainsUserIdentifier(List list,String debugMessage)
		throws BaseTeamsException
	{
		// An empty list passes; a null list throws NullPointerException before any element is
		// checked.
		for (int i =0; i<list.size();i++)
		{
			Object obj = list.get(i);
			// Subclasses pass the check; a null element fails because instanceof is false for
			// null.
			if ( !(obj instanceof UserIdentifier))
			{
				BaseTeamsException bte = new BaseTeamsException("message.error.security.invalid.parameter",
																"List is required to contain objects of type UserIdentifier.");
				bte.setDebugMessage(debugMessage);
				Map map = new HashMap();
				map.put("Bad Object",obj);
				bte.setData(map);
				throw bte;

			}
		}		
	}	

}
