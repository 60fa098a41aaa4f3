package com.eldanex.usertype.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.usertype.UserType;
import java.util.List;

/**
 * Remote business interface of UserTypeBean (the methods it offers to clients).
 */
public interface UserTypeService
{
	List<UserType> retrieveAllUserType(SecuritySession session) throws BaseTeamsException;

	UserType retrieveUserTypeById(Long id, SecuritySession session) throws BaseTeamsException;

	UserType retrieveUserTypeByName(String name, SecuritySession session) throws BaseTeamsException;
}
