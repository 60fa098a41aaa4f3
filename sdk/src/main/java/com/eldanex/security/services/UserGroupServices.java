/*
 * Gives client code one shared object for a few user-group operations: each method looks up
 * SecurityBean's remote interface and forwards its arguments unchanged. It exposes only four of
 * SecurityService's methods; other group operations have to be called on the looked-up interface
 * itself. It keeps no state besides its single instance.
 */
package com.eldanex.security.services;

import java.util.Map;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.interfaces.SecurityService;

/**
 * Client facade for user groups: looks up SecurityBean and calls it.
 */
public class UserGroupServices
{
	private static UserGroupServices instance;

	private UserGroupServices()
	{
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized UserGroupServices getInstance()
	{
		if (instance == null)
		{
			instance = new UserGroupServices();
		}
		return instance;
	}

	/**
	 * Looked up anew on every call; nothing is cached.
	 */
	private SecurityService service() throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("SecurityBean", SecurityService.class);
	}

	public TeamsNumberIdentifier createUserGroup(TeamsNumberIdentifier parentId, UserGroup group, SecuritySession session) throws BaseTeamsException
	{
		return service().createUserGroup(parentId, group, session);
	}

	public UserGroup[] retrieveAllUserGroups(SecuritySession session) throws BaseTeamsException
	{
		return service().retrieveAllUserGroups(session);
	}

	public UserGroup retrieveSystemRootUserGroup(SecuritySession session) throws BaseTeamsException
	{
		return service().retrieveSystemRootUserGroup(session);
	}

	public Map<String, String> retrieveUserGroupsMappingInfoForDomain(String domain, SecuritySession session) throws BaseTeamsException
	{
		return service().retrieveUserGroupsMappingInfoForDomain(domain, session);
	}
}
