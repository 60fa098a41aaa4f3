package com.eldanex.user.services;

import com.eldanex.common.ejb.util.EjbJndiUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.interfaces.UserService;

/**
 * Client facade for users: looks up UserBean and calls it.
 */
public class UserServices
{
	private static UserServices instance;

	private UserServices()
	{
	}

	public static synchronized UserServices getInstance()
	{
		if (instance == null)
		{
			instance = new UserServices();
		}
		return instance;
	}

	/**
	 * @return the public user groups the user belongs to, of every group type
	 */
	public UserGroup[] retrieveUsersUserGroups(UserIdentifier userId, SecuritySession session) throws BaseTeamsException
	{
		return EjbJndiUtil.lookupRemote("UserBean", UserService.class).retrieveUsersUserGroups(userId, null, session);
	}
}
