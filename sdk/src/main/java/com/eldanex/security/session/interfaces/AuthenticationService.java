/*
 * Declares the session operations AuthenticationBean offers remotely: several ways to log in, each
 * returning a SecuritySession, ways to find, validate, keep alive and log out sessions, a request
 * for an OTDS resource ticket, and recording a user's recent login. AuthenticationServices looks
 * this interface up and uses login and logout, adding the local host name as clientHost. Every
 * method may throw BaseTeamsException.
 */
package com.eldanex.security.session.interfaces;

import com.eldanex.user.UsersRecentLogin;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.OtdsSession;
import com.eldanex.user.UserIdentifier;
import java.util.List;

/**
 * Remote business interface of AuthenticationBean (the methods it offers to clients).
 */
public interface AuthenticationService
{
	/**
	 * Takes the password itself; the next method takes a digest of it instead.
	 */
	SecuritySession login( String userId, String password, String clientHost ) throws BaseTeamsException;

	SecuritySession loginWithPasswordDigest( String userId, String passwordDigest, String clientHost ) throws BaseTeamsException;

	SecuritySession retrieveSecuritySession(Long sessionId, UserIdentifier userId, String passwordDigest, String clientHost) throws BaseTeamsException;

	/**
	 * Needs only the session id, while retrieveSecuritySession above also takes user id, digest
	 * and client host.
	 */
	SecuritySession retrieveSecuritySessionInternal(Long sessionId) throws BaseTeamsException;

	/**
	 * This and the next two logins take no password, only a user id and the client host.
	 */
	SecuritySession loginPreAuthorizedUser( String userId, String clientHost ) throws BaseTeamsException;

	SecuritySession loginFQSAuthorizedUser(String userId, String clientHost) throws BaseTeamsException;

	SecuritySession loginRemoteUser(String userId, String clientHost) throws BaseTeamsException;

	SecuritySession loginUsingExternalAuthentication( String userId, String password, String clientHost ) throws BaseTeamsException;

	void logout(SecuritySession session) throws BaseTeamsException;

	void authenticateUserSession(SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns a boolean rather than a session, so it checks credentials without creating one.
	 */
	boolean validateUserCredentials( String loginName, String passwordDigest) throws BaseTeamsException;

	SecuritySession createLocalSession(String loginId) throws BaseTeamsException;

	void sessionKeepAlive(SecuritySession session) throws BaseTeamsException;

	SecuritySession getSecuritySession( String otmmSpecificOTDSTicket, String clientHost ) throws BaseTeamsException;

	/**
	 * Logs out several sessions by id in one call, on behalf of the given session.
	 */
	void logoutSessions( List<Long> sessionIds, boolean eventSendingSuppressed, SecuritySession session ) throws BaseTeamsException;

	SecuritySession createInternalServerSession() throws BaseTeamsException;

	boolean validateSession(SecuritySession session) throws BaseTeamsException;

	SecuritySession retrieveSecuritySessionByAuthToken(String authToken) throws BaseTeamsException;

	/**
	 * Overloads logoutUser(SecuritySession) below by adding ignoreError.
	 */
	void logoutUser(SecuritySession session, boolean ignoreError) throws BaseTeamsException;

	OtdsSession requestTicketForOtdsResource(String targetResource, SecuritySession session) throws BaseTeamsException;

	void logoutUser(SecuritySession session) throws BaseTeamsException;

	/** Records a user's most recent login (sent by the users-recent-login queue's processor). */
	void saveUserRecentLoginInformation(UsersRecentLogin usersRecentLogin) throws BaseTeamsException;
}
