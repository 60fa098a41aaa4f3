package com.eldanex.security.session;

/**
 * Checks a user's credentials against an outside system (the class is named in the settings
 * and needs a public no-argument constructor).
 */
public interface ExternalValidator
{
	/**
	 * @return true when the outside system accepts the user id and password
	 */
	boolean validateUser(String userId, String password);
}
