package com.eldanex.usertype.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.usertype.UserType;
import java.util.List;

/**
 * Local business interface of UserTypeBean (the methods it offers inside the server).
 */
public interface UserTypeServiceLocal
{
	List<UserType> retrieveAllUserType(SecuritySession session) throws BaseTeamsException;

	UserType retrieveUserTypeById(Long id, SecuritySession session) throws BaseTeamsException;

	UserType retrieveUserTypeByName(String name, SecuritySession session) throws BaseTeamsException;
}
