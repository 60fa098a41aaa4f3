package com.eldanex.security.session;

/**
 * Translates a login id given at login into the TEAMS user id (the class is named in the
 * settings and needs a public no-argument constructor).
 */
public interface UserTranslator
{
	String translateUserId(String loginId);
}
