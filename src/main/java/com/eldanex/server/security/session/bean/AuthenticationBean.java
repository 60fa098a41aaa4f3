/*
 * Stateless EJB offering login, session lookup, validation and logout as local and remote
 * services. Nearly every method wraps its arguments in a task, runs it through the inherited
 * executeTask and returns the task's result object cast to the expected type. Calls that start
 * without a session pass a null session with false, false, while calls on an existing session pass
 * it through the two-argument form. login first reads a JNDI lock flag and refuses every login
 * when it is "true". createInternalServerSession and validateSession skip executeTask, running
 * their task on a fresh TaskRequest and closing its storage context in a finally block.
 */
package com.eldanex.server.security.session.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ServerLockedException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.session.OtdsSession;
import com.eldanex.security.session.interfaces.AuthenticationService;
import com.eldanex.security.session.interfaces.AuthenticationServiceLocal;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.task.AuthenticateUserSessionTask;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.GetSecuritySessionTask;
import com.eldanex.server.security.session.task.LoginFQSAuthorizedUserTask;
import com.eldanex.server.security.session.task.LoginPreAuthorizedUserTask;
import com.eldanex.server.security.session.task.LoginRemoteUserTask;
import com.eldanex.server.security.session.task.LoginServerUserTask;
import com.eldanex.server.security.session.task.LoginTask;
import com.eldanex.server.security.session.task.LoginUsingExternalAuthenticationTask;
import com.eldanex.server.security.session.task.LogoutSessionsTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.security.session.task.RequestTicketForOtdsResourceTask;
import com.eldanex.server.security.session.task.RetrieveSecuritySessionByAuthTokenTask;
import com.eldanex.server.security.session.task.RetrieveSecuritySessionTask;
import com.eldanex.server.security.session.task.SessionKeepAliveTask;
import com.eldanex.server.security.session.task.ValidateSessionTask;
import com.eldanex.server.security.session.task.ValidateUserCredentialsTask;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.UsersRecentLogin;
import com.eldanex.server.recent.task.SaveUsersRecentLoginTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Session Bean implementation class AuthenticationBean
 */

@Stateless
@Local(AuthenticationServiceLocal.class)
@Remote({AuthenticationService.class})
@Resources({@Resource(type=DataSource.class, 
                      name="jdbc/teamsdb", 
                      lookup="java:jboss/jdbc/teamsdb"),
            @Resource(type=ConnectionFactory.class,
            		  name="jms/eldanex/XAConnectionFactory",
            		  lookup="java:jboss/jms/JmsXA"),
            @Resource(type=ConnectionFactory.class,
            		  name="jms/eldanex/ConnectionFactory",
            		  lookup="java:jboss/jms/ConnectionFactory"),
            @Resource(type=Destination.class,
            		  name="jms/eldanex/EventDest",
            		  lookup="java:global/jms/TEAMS/events"),
            @Resource(type=Destination.class,
            		  name="jms/TEAMS/logout",
            		  lookup="java:global/jms/TEAMS/logout")
            
})
public class AuthenticationBean extends TeamsSessionBean {
	
	private static final Log log = LogFactory.getLog(AuthenticationBean.class);
	
    public AuthenticationBean() {
        
    }

	// Throws ServerLockedException before any credentials are checked when the lock entry is set;
	// otherwise LoginTask does the work.
	public SecuritySession login(
			String userId, 
			String password, 
			String clientHost
			) throws BaseTeamsException {
		log.trace(">>login");
		boolean serverLocked = false;
		try {
			InitialContext initContext = new InitialContext(); 
			// The bound value is cast to String and compared ignoring case, so both "TRUE" and
			// "true" lock the server.
			serverLocked = ((String)initContext.lookup("java:global/server/EldanexServerLock")).equalsIgnoreCase("true");
		} catch (NamingException ne) {
			// A missing binding leaves serverLocked false, so a server without the entry accepts
			// logins.
			log.warn("java:global/server/EldanexServerLock is not a bound JNDI resource");
		}
		
		if(serverLocked) {
			log.warn("Server is Locked. No Logins Permitted.");
			throw new ServerLockedException("message.error.security.login.server.locked", "The Eldanex server is locked. No logins are permitted.");
		}
		
		TeamsTask task = new LoginTask(userId, password, clientHost);
		// A null session with both flags false; this form is used by each call here that starts
		// without a session.
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<login");
		return (SecuritySession)result.getResultObject();
	}

	// Always throws BaseTeamsException wrapping UnsupportedOperationException, and no task runs.
	@Deprecated
	public SecuritySession loginWithPasswordDigest(
			String userId, 
			String passwordDigest, 
			String clientHost
			) throws BaseTeamsException {
		log.trace(">>loginWithPasswordDigest");
		throw new BaseTeamsException("Operation is not supported", "This operation is deprecated and not supported any more", new UnsupportedOperationException());
	}

	// The task constructor takes sessionId, passwordDigest, userId, clientHost, which is not this
	// method's parameter order.
	public SecuritySession retrieveSecuritySession(Long sessionId,
			UserIdentifier userId, String passwordDigest, String clientHost) throws BaseTeamsException {
		log.trace(">>loginWithPasswordDigest");
		TeamsTask task = new RetrieveSecuritySessionTask(sessionId, passwordDigest, userId, clientHost);
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<loginWithPasswordDigest");
		return (SecuritySession)result.getResultObject();
	}

	// Passes no user, digest or host, and adds the extra true argument of the five-argument
	// RetrieveSecuritySessionTask constructor.
	public SecuritySession retrieveSecuritySessionInternal(Long sessionId) throws BaseTeamsException {
		log.trace(">>retrieveSecuritySessionInternal");
		TeamsTask task = new RetrieveSecuritySessionTask(sessionId, null, null, null, true);
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<retrieveSecuritySessionInternal");
		return (SecuritySession)result.getResultObject();
	}
	
	// Only the user id and host reach the task; no credential passes through this method.
	public SecuritySession loginPreAuthorizedUser(
			String userId, 
			String clientHost
			) throws BaseTeamsException {
		log.trace(">>loginPreAuthorizedUser");
		TeamsTask task = new LoginPreAuthorizedUserTask(userId,clientHost);
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<loginPreAuthorizedUser");
		return (SecuritySession)result.getResultObject();
	}

	public SecuritySession loginFQSAuthorizedUser(String userId, String clientHost) throws BaseTeamsException {
		log.trace(">>loginFQSAuthorizedUser");
		TeamsTask task = new LoginFQSAuthorizedUserTask(userId, clientHost);
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<loginFQSAuthorizedUser");
		return (SecuritySession)result.getResultObject();
	}

	public SecuritySession loginRemoteUser(String userId,
			                               String clientHost) throws BaseTeamsException {
		log.trace(">>loginRemoteUser");
		TeamsTask task = new LoginRemoteUserTask(userId, clientHost);
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<loginRemoteUser");	
		return (SecuritySession)result.getResultObject();
	}

	// Despite the deprecation it still runs LoginUsingExternalAuthenticationTask, unlike
	// loginWithPasswordDigest.
	@Deprecated
	public SecuritySession loginUsingExternalAuthentication(
			String userId, 
			String password, 
			String clientHost
			) throws BaseTeamsException {
		log.trace(">>loginUsingExternalAuthentication");
		TeamsTask task = new LoginUsingExternalAuthenticationTask(userId, password, clientHost);
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<loginUsingExternalAuthentication");
		return (SecuritySession)result.getResultObject();
	}
	
	// Uses the two-argument executeTask with the caller's session, unlike the login calls.
	public void logout(SecuritySession session) throws BaseTeamsException {
		log.trace(">>logout");
		TeamsTask task = new LogoutTask();
		this.executeTask(task, session);
		log.trace("<<logout");
	}

	public void authenticateUserSession(SecuritySession session) throws BaseTeamsException{
		
		log.trace(">>authenticateUserSession");
		
		TeamsTask task = new AuthenticateUserSessionTask();
		// Passes the caller's session but, unlike logout, with both flags false.
		this.executeTask(task, session,false,false);
		
		log.trace("<<authenticateUserSession");
	}

	public boolean validateUserCredentials(
			String loginName, 
			String passwordDigest) throws BaseTeamsException {
		log.trace(">>loginUsingExternalAuthentication");
		TeamsTask task = new ValidateUserCredentialsTask(loginName,passwordDigest);
		TaskResult result = this.executeTask(task, null, false, false);
		log.trace("<<loginUsingExternalAuthentication");
		// The result is unboxed from Boolean, so a null result object would throw
		// NullPointerException.
		return (Boolean)result.getResultObject();
	}
	
	// REQUIRES_NEW runs this in its own container transaction, suspending any caller transaction,
	// so the new session commits independently of it.
	@TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
	public SecuritySession createLocalSession(String loginId) throws BaseTeamsException {
		log.trace(">>createInternalSession()");
		CreateLocalSessionTask task = new CreateLocalSessionTask(loginId);
		SecuritySession session = super.executeTask(task, null, false, false).getResultObject();
		log.trace("<<createInternalSession()");
		
		return session;
	}

	public void sessionKeepAlive(SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>sessionKeepAlive");
		TeamsTask task = new SessionKeepAliveTask();
		this.executeTask(task, session);
		log.trace("<<sessionKeepAlive");
	}

	// Exchanges the ticket string and client host for a SecuritySession without needing an
	// existing session.
	public SecuritySession getSecuritySession(
			String otmmSpecificOTDSTicket, 
			String clientHost
			)  throws BaseTeamsException {
		log.trace(">>getSecuritySession()");
		GetSecuritySessionTask task = new GetSecuritySessionTask(otmmSpecificOTDSTicket, clientHost);
		SecuritySession session = super.executeTask(task, null, false, false).getResultObject();
		log.trace("<<getSecuritySession()");
		
		return session;
	}

	public void logoutSessions(
			List<Long> sessionIds, 
			boolean eventSendingSuppressed,
			SecuritySession session
			)
			throws BaseTeamsException {
		log.trace(">>logoutSessions()");
		// eventSendingSuppressed is forwarded unchanged to LogoutSessionsTask.
		TeamsTask task = new LogoutSessionsTask(sessionIds, eventSendingSuppressed);
		this.executeTask(task, session);
		log.trace("<<logoutSessions()");
	}

	// Runs LoginServerUserTask directly on a fresh TaskRequest with a null session instead of
	// going through executeTask.
	public SecuritySession createInternalServerSession() throws BaseTeamsException {
		log.trace(">>createInternalServerSession()");
		TaskRequest taskRequest = new TaskRequest();
		SecuritySession internalSession = null;
		try {
			internalSession = new LoginServerUserTask().execute(taskRequest, null).getResultObject();
		} finally {
			//close the connection used
			try {
				// The storage context is closed even when the login throws; a close failure is
				// only logged at debug, so the login's result or exception still reaches the
				// caller.
				taskRequest.getStorageContext().close();
			} catch (BaseTeamsException bte) {
				log.debug("Caught BaseTeamsException" + bte);
			}
		}
		log.trace("<<createInternalServerSession()");
		return internalSession;
	}
	
	public boolean validateSession(SecuritySession session) throws BaseTeamsException {
		boolean isValid = false;
		log.trace(">>validateSession()");
		TaskRequest request = new TaskRequest();
		// Runs directly on a fresh request whose storage context is closed in finally. A null
		// result would throw when unboxed.
		try {
			isValid = (Boolean)new ValidateSessionTask().execute(request, session).getResultObject();
		} finally {
			//close the connection used
			try {
				request.getStorageContext().close();
			} catch (BaseTeamsException bte) {
				log.debug("Caught BaseTeamsException" + bte);
			}
		}
		log.trace(">>validateSession()");
		return isValid;
	}
	
	public SecuritySession retrieveSecuritySessionByAuthToken(String authToken) throws BaseTeamsException {
		log.trace(">>retrieveSecuritySessionByAuthToken");
		RetrieveSecuritySessionByAuthTokenTask task = new RetrieveSecuritySessionByAuthTokenTask(authToken);
		// The result is typed as TaskResult<SecuritySession>, so no cast is needed.
		TaskResult<SecuritySession> result = this.executeTask(task, null, false, false);
		log.trace("<<retrieveSecuritySessionByAuthToken");
		return result.getResultObject();
	}
	
	// Differs from logout(session) only in building LogoutTask with true and the caller's
	// ignoreError.
	public void logoutUser(SecuritySession session, boolean ignoreError) throws BaseTeamsException {
		log.trace(">>logoutUser ignoreError "+ignoreError);
		TeamsTask task = new LogoutTask(true, ignoreError);
		this.executeTask(task, session);
		log.trace("<<logoutUser");
	}
	
	// The session is given both to the task constructor and to executeTask.
	public OtdsSession requestTicketForOtdsResource(String targetResource, SecuritySession session) throws BaseTeamsException {
		log.trace(">>requestTicketForOtdsResource");		
		TeamsTask task = new RequestTicketForOtdsResourceTask(targetResource,session);
		TaskResult<OtdsSession> result = this.executeTask(task, session);
		log.trace("<<requestTicketForOtdsResource");		
		return result.getResultObject();		
	}

	// Same task as logout(session), but run through executeTaskWithoutValidation.
	public void logoutUser(SecuritySession session) throws BaseTeamsException {
		TeamsTask task = new LogoutTask();
		this.executeTaskWithoutValidation(task, session);	
	}

	/**
	 * Records a user's most recent login; runs without a session, as the login calls do.
	 */
	public void saveUserRecentLoginInformation(UsersRecentLogin usersRecentLogin) throws BaseTeamsException {
		TeamsTask task = new SaveUsersRecentLoginTask(usersRecentLogin);
		this.executeTask(task, null, false, false);
	}
}
