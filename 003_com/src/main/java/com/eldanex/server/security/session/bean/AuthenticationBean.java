/*
 * Stateless EJB that exposes the authentication service through both a local and a remote
 * interface. Nearly every method follows one pattern: it builds a task for the operation, passes
 * it to the inherited executeTask, and casts the task's result object to the return type. login
 * differs by first reading a server lock flag from JNDI and refusing logins while that flag is
 * "true". logout and sessionKeepAlive pass the caller's session to the two-argument executeTask.
 * The other methods pass a null session with both flags false, and authenticateUserSession passes
 * its session with both flags false.
 */
package com.eldanex.server.security.session.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ServerLockedException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.AuthenticateUserSessionTask;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.GetSecuritySessionTask;
import com.eldanex.server.security.session.task.LoginFQSAuthorizedUserTask;
import com.eldanex.server.security.session.task.LoginPreAuthorizedUserTask;
import com.eldanex.server.security.session.task.LoginRemoteUserTask;
import com.eldanex.server.security.session.task.LoginTask;
import com.eldanex.server.security.session.task.LoginUsingExternalAuthenticationTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.security.session.task.RetrieveSecuritySessionTask;
import com.eldanex.server.security.session.task.SessionKeepAliveTask;
import com.eldanex.server.security.session.task.ValidateUserCredentialsTask;
import com.eldanex.user.UserIdentifier;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * Stateless session bean for user authentication and session handling.
 * 
 */
@Stateless
@Local(AuthenticationServiceLocal.class)
@Remote(AuthenticationService.class)
@Resources({
	// Maps three environment names onto mapped JNDI names: the database DataSource, the XA JMS
	// connection factory and the event destination. Code running in this bean can then look them
	// up by the local names.
	@Resource(type=DataSource.class,
		name="jdbc/teamsdb",
		mappedName="java:/jdbc/teamsdb"),
	@Resource(type=ConnectionFactory.class, 
		name="jms/eldanex/XAConnectionFactory",
		mappedName="java:/JmsXA"),
	@Resource(type=Destination.class, 
		name = "jms/eldanex/EventDest",
		mappedName = "TEAMS/events")
		})
@Clustered
public class AuthenticationBean extends TeamsSessionBean
{
	private final static Log log = LogFactory.getLog(AuthenticationBean.class);
	
	/**
	 * 
	 * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#login(String, String, String)
	 */
	public SecuritySession login(String userId, String password, String clientHost) throws BaseTeamsException 
	{
		log.trace(">>login");
		// Starts as false, so if the lock binding is absent the naming failure is only logged and
		// logins go ahead.
		boolean serverLocked = false;
		try
		{
			InitialContext initContext = new InitialContext();
			// The binding must be a String. The match ignores case, so "TRUE" also locks. A
			// non-String value would raise a ClassCastException, which this catch does not handle.
			serverLocked = ((String)initContext.lookup("server/EldanexServerLock")).equalsIgnoreCase("true");
		}
		catch(NamingException e)
		{
			log.warn("server/EldanexServerLock is not a bound JNDI resource");
		}
		
		if(serverLocked)
		{
			log.warn("Server is Locked. No Logins Permitted.");
			// Thrown before any task is created, so a locked server never reaches LoginTask.
			throw new ServerLockedException("message.error.security.login.server.locked","The Eldanex server is locked. No logins are permitted.");
		}
		
		TeamsTask task = new LoginTask(userId, password, clientHost);
		// No caller session exists yet, so null is passed. The returned SecuritySession comes from
		// the task's result object.
		TaskResult result = executeTask(task, null, false, false);
		log.trace("<<login");
		return (SecuritySession)result.getResultObject();
	}
	
    @Deprecated
    public SecuritySession loginWithPasswordDigest(
        String userId, String passwordDigest, String clientHost)
        throws BaseTeamsException
    {
        log.trace(">>loginWithPasswordDigest");
        // Every call fails. The UnsupportedOperationException is attached only as the cause of the
        // BaseTeamsException that is thrown.
        UnsupportedOperationException uoe = new UnsupportedOperationException();
        throw new BaseTeamsException("Operation is not supported",
            "This operation is deprecated and not supported any more", uoe);
    }
 	
	/**
	 * 
	 * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#retrieveSecuritySession(java.lang.Long, com.eldanex.user.UserIdentifier, java.lang.String, java.lang.String)
	 */
	public SecuritySession retrieveSecuritySession(
		Long sessionId, UserIdentifier userId, String passwordDigest, String clientHost) 
			throws BaseTeamsException
	{
		log.trace(">>loginWithPasswordDigest");
		// Note that the argument order differs from this method's own parameters: the digest comes
		// before the user identifier.
		RetrieveSecuritySessionTask task = new RetrieveSecuritySessionTask(
				sessionId, passwordDigest, userId, clientHost);
		TaskResult result = executeTask(task, null, false, false);
		log.trace("<<loginWithPasswordDigest");
		return (SecuritySession)result.getResultObject();
	}
    
    /**
     * 
     * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#retrieveSecuritySessionInternal(java.lang.Long)
     */
    public SecuritySession retrieveSecuritySessionInternal(
        Long sessionId) 
            throws BaseTeamsException
    {
        log.trace(">>retrieveSecuritySessionInternal");
        // Only the session id is supplied, with a trailing true. That five-argument form is what
        // separates this internal lookup from retrieveSecuritySession.
        RetrieveSecuritySessionTask task = new RetrieveSecuritySessionTask(
            sessionId, null, null, null, true);
        TaskResult result = executeTask(task, null, false, false);
        log.trace("<<retrieveSecuritySessionInternal");
        return (SecuritySession)result.getResultObject();
    }
    
   /**
	 * 
	 * @see com.eldanex.security.session.interfaces.AuthenticationService#loginPreAuthorizedUser(java.lang.String, java.lang.String)
	 */
	public SecuritySession loginPreAuthorizedUser(String userId, String clientHost) 
		throws BaseTeamsException 
	{
		log.trace(">>loginPreAuthorizedUser");
		// The user is logged in from the id and client host alone, with no password passed to the
		// task.
		TeamsTask task = new LoginPreAuthorizedUserTask(userId, clientHost);
		TaskResult result = executeTask(task, null, false, false);
		log.trace("<<loginPreAuthorizedUser");
		return (SecuritySession) result.getResultObject();
	}
	
   /**
	 * 
	 * @see com.eldanex.security.session.interfaces.AuthenticationService#loginFQSAuthorizedUser(java.lang.String, java.lang.String)
	 */
	public SecuritySession loginFQSAuthorizedUser(String userId, String clientHost) 
		throws BaseTeamsException 
	{
		log.trace(">>loginFQSAuthorizedUser");
		// Same shape as loginPreAuthorizedUser, but a different task class decides how the user is
		// admitted.
		TeamsTask task = new LoginFQSAuthorizedUserTask(userId, clientHost);
		TaskResult result = executeTask(task, null, false, false);
		log.trace("<<loginFQSAuthorizedUser");
		return (SecuritySession) result.getResultObject();
	}
	
	
	/**
	 * @see com.eldanex.security.session.interfaces.AuthenticationService#loginRemoteUser(java.lang.String, java.lang.String)
	 */
	public SecuritySession loginRemoteUser(String userId, String clientHost) throws BaseTeamsException
	{
		log.trace(">>loginRemoteUser");
		// Takes no password either; which remote check applies is left to LoginRemoteUserTask.
		TeamsTask task = new LoginRemoteUserTask(userId, clientHost);
		TaskResult result = executeTask(task, null, false, false);
		log.trace("<<loginRemoteUser");
		return (SecuritySession) result.getResultObject();
	}

    @Deprecated
	public SecuritySession loginUsingExternalAuthentication(String userId, String password, String clientHost) throws BaseTeamsException
	{
		log.trace(">>loginUsingExternalAuthentication");
		// Still delegates to its task, unlike loginWithPasswordDigest, so this deprecated path
		// keeps working.
		TeamsTask task = new LoginUsingExternalAuthenticationTask(userId, password, clientHost);
		TaskResult result = executeTask(task, null, false, false);
		log.trace("<<loginUsingExternalAuthentication");
		return (SecuritySession)result.getResultObject();
	}
	
	/**
	 * 
	 * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#logout(com.eldanex.security.SecuritySession)
	 */
	public void logout(SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>logout");
		TeamsTask task = new LogoutTask();
		// Uses the two-argument executeTask with the caller's session, unlike the login methods,
		// and returns nothing. Failure surfaces only as an exception.
		executeTask(task, session);
		log.trace("<<logout");
	}
	
	/**
	 * 
	 * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#authenticateUserSession(com.eldanex.security.SecuritySession)
	 */
	public void authenticateUserSession(SecuritySession session) 
		throws BaseTeamsException
	{
		log.trace(">>authenticateUserSession");
		// Passes the session but keeps both flags false. There is no return value, so an invalid
		// session can only be reported by a thrown exception.
		executeTask(new AuthenticateUserSessionTask(), session, false, false);
		log.trace("<<authenticateUserSession");
	}
	
    /**
     * 
     * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#validateUserCredentials(java.lang.String, java.lang.String)
     */
    public boolean validateUserCredentials(String loginName, String passwordDigest)
        throws BaseTeamsException
    {
        log.trace(">>loginUsingExternalAuthentication");
        TeamsTask task = new ValidateUserCredentialsTask(loginName, passwordDigest);
        TaskResult result = executeTask(task, null, false, false);
        log.trace("<<loginUsingExternalAuthentication");
        // Unboxes the result, so a null result object would throw a NullPointerException rather
        // than return false.
        return ((Boolean) result.getResultObject()).booleanValue();
    }
	
	/**
	 * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#createLocalSession(java.lang.String)
	 */
	public SecuritySession createLocalSession(String loginId) throws BaseTeamsException
	{
		log.trace(">>createInternalSession()");
		CreateLocalSessionTask task = new CreateLocalSessionTask(loginId);
		// Calls the superclass executeTask explicitly with a null session, because a new session
		// is being created for the login id.
		SecuritySession session = (SecuritySession)super.executeTask(task, null, false, false).getResultObject();
		log.trace("<<createInternalSession()");
		return session;
	}
	
	/**
	 * @see com.eldanex.security.session.interfaces.AuthenticationServiceLocal#sessionKeepAlive(com.eldanex.security.SecuritySession)
	 */
	public void sessionKeepAlive(SecuritySession session) throws BaseTeamsException 
	{
		log.trace(">>sessionKeepAlive");
		TeamsTask task = new SessionKeepAliveTask();
		// Like logout, this sends the caller's session through the two-argument executeTask.
		executeTask(task, session);
		log.trace("<<sessionKeepAlive");
	}
	
	/**
	 * Retrieves the security session for the given ticket.
	 * 
	 * @param otmmSpecificOTDSTicket
	 * @param clientHost
	 * @return the security session
	 * @throws BaseTeamsException
	 */
	public SecuritySession getSecuritySession(String otmmSpecificOTDSTicket, String clientHost) 
		throws BaseTeamsException
	{
		log.trace(">>getSecuritySession()");
		// The ticket and client host are handed straight to the task, which produces the session.
		GetSecuritySessionTask task = new GetSecuritySessionTask(otmmSpecificOTDSTicket, clientHost);
		SecuritySession session = (SecuritySession)super.executeTask(task, null, false, false).getResultObject();
		log.trace("<<getSecuritySession()");
		return session;
	}
}
