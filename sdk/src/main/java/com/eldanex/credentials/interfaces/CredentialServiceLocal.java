/*
 * Declares the same three methods as CredentialService with identical signatures and exceptions. A
 * change to a declaration in one interface leaves the two views differing unless it is made in
 * both.
 */
package com.eldanex.credentials.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.credentials.Credentials;
import com.eldanex.security.SecuritySession;
import java.util.List;

/**
 * Local business interface of CredentialBean (the methods it offers inside the server).
 */
public interface CredentialServiceLocal
{
	List<Credentials> retrieveAllCredentials(SecuritySession context) throws BaseTeamsException;

	Credentials retrieveCredentialsById(String credentialId, SecuritySession context) throws BaseTeamsException;

	void updateCredentials(Credentials credentials, String username, String password, SecuritySession context) throws BaseTeamsException;
}
