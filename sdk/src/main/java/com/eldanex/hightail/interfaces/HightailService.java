/*
 * Declares the seven operations HightailBean offers to remote clients: creating a share or
 * approval space, searching contacts, validating, generating and logging out Hightail tokens,
 * updating collaboration credentials and reading the client id. Each takes the caller's
 * SecuritySession and can throw BaseTeamsException.
 */
package com.eldanex.hightail.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.HightailSpace;
import com.eldanex.hightail.TokenValidation;
import com.eldanex.hightail.UserContact;
import com.eldanex.security.SecuritySession;
import com.weldero.collaboration.CollaborationCredentials;
import java.util.List;

/**
 * The remote business interface of HightailBean.
 */
public interface HightailService
{
	HightailSpace createSpace(HightailSpace.SpaceType spaceType, String name, String description, SecuritySession securitySession) throws BaseTeamsException;

	List<UserContact> getContacts(String criteria, TeamsIdentifier fetId, int limit, SecuritySession securitySession) throws BaseTeamsException;

	TokenValidation validateTokens(SecuritySession securitySession) throws BaseTeamsException;

	void generateTokens(String code, SecuritySession securitySession) throws BaseTeamsException;

	void updateCredentials(CollaborationCredentials credentials, SecuritySession securitySession) throws BaseTeamsException;

	String retrieveClientId(SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns a boolean outcome, unlike generateTokens and updateCredentials, which return
	 * nothing.
	 */
	boolean logoutTokens(SecuritySession securitySession) throws BaseTeamsException;

}
