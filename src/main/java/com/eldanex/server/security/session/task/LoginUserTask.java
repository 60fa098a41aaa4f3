/*
 * Logs a user in and returns a new security session. It first checks that a password is present
 * unless the skip flag is set. It then loads the user record, rejects a missing or disabled user,
 * runs a license check for the user's role, and requests an access token through OtdsServices
 * using the login id qualified by the user's domain. registerUserLogin then creates the session,
 * computes a digest and stores it together with the token on the session, records the login with
 * the client host, and publishes a login event unless the request suppresses events. Subclasses
 * can override retrieveUser, validateUserCredentials and validateUserCanLogin to change single
 * steps of this fixed sequence.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.AuthenticateLicenseTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.ClientApplication;
import com.eldanex.user.TeamsUser;
import com.weldero.mediamanager.otds.OtdsServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Validates the password supplied and logs the user into the TEAMS application.
 * A new security session is created for the user and returned if the user login
 * was successful. A BaseTeamsException is thrown if the login fails.
 *
 *
 */
public class LoginUserTask extends TeamsTask<SecuritySession>
{
    private static final Log                log    = LogFactory.getLog(LoginUserTask.class);
    private String  _loginId = null;
    private String  _password = null;
    /**
     * Either given to a constructor or left null; createDigest overwrites it during every
     * successful registration, and registerUserLogin copies the overwritten value onto the new
     * session.
     */
    private String  _passwordDigest = null;
    private String  _clientHost = null;
    /**
     * When true, both the password-presence check and the OtdsServices token request are skipped,
     * so the session gets a null token, and registerUserLogin marks the new session as local.
     */
    private boolean skipPasswordCheck = false;



    public LoginUserTask(String loginId, String password, String clientHost)
    {
        setLoginId(loginId);
        setPassword(password);
        setClientHost(clientHost);
    }

    /**
     * Any digest passed here is replaced by createDigest before registerUserLogin copies the
     * digest onto the session, so the passed value does not reach the session.
     */
    public LoginUserTask(String loginId, String password, String passwordDigest, String clientHost)
    {
        setLoginId(loginId);
        setPassword(password);
        setPasswordDigest(passwordDigest);
        setClientHost(clientHost);
    }

    /**
     * As the host form, with the host of the client application (null when there is none).
     */
    public LoginUserTask(String loginId, String password, ClientApplication clientApplication)
    {
        this(loginId, password, clientApplication == null ? null : clientApplication.getClientHost());
    }

    /**
     * As the host form, with the host of the client application (null when there is none).
     */
    public LoginUserTask(String loginId, String password, String passwordDigest, ClientApplication clientApplication)
    {
        this(loginId, password, passwordDigest, clientApplication == null ? null : clientApplication.getClientHost());
    }

    /**
     * Empty: the password-presence check is made inside executeTask, after the skip flag has been
     * read.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }


    @Override
    protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>LoginUserTask");

        TeamsUser teamsUser      = null;
        SecuritySession newSession  = null;
        String           otmmAccessToken = null;

        try
        {
            if (!isSkipPasswordCheck())
            {
                // Null and empty passwords are rejected before any user lookup, with the same
                // generic message that a wrong credential would give.
                if (_password == null || _password.isEmpty())
                {
                    // Missing Password - Invalid User Login Attempted
                    throw new BaseTeamsException( //
                        "message.error.security.invalid.user",
                        "The username or password is incorrect.");
                }
            }

            // Retrieve user
            teamsUser = retrieveUser(request, session);

            // Validate user retrieved from storage (if there was one)
            validateUserCredentials(teamsUser, request, session);
            // validateUserCredentials has already thrown for a null user, so teamsUser is non-null
            // from here on, including for getDomainName below.
            validateUserCanLogin(teamsUser, request, session);

            String domainName = teamsUser.getDomainName();
            if (!isSkipPasswordCheck())
            {
                if (_password != null)
                {
                    // For example, login id user1 in domain example gives user1@example as the
                    // name sent with the password.
                    StringBuffer domainLoginName = new StringBuffer(_loginId);
                    domainLoginName.append('@').append(domainName);
                    otmmAccessToken = authenticateUserWithPasswordInOtds(domainLoginName.toString(), _password);
                }
            }

            // Perform actual record keeping for user's login
            newSession = registerUserLogin(teamsUser, otmmAccessToken, request, session);

        }
        catch (BaseTeamsException bte)
        {
            // Whichever step failed, its BaseTeamsException leaves unchanged and no session is
            // created past that point.
            throw bte;
        }

        TaskResult<SecuritySession> taskResult = new TaskResult<SecuritySession>();
        taskResult.setResultObject(newSession);
        // Result code 0 is only ever set here, because every failure above throws instead of
        // returning.
        taskResult.getResultDetails().setResultCode(0);

        log.trace(">>LoginUserTask");
        return taskResult;
    }

    /**
     * Returns null when storage has no user for the login id, leaving the rejection to
     * validateUserCredentials.
     */
    protected TeamsUser retrieveUser(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        TeamsUser teamsUser =
            UserStorageManager.getInstance().retrieveTeamsUser(getLoginId(), request.getStorageContext(),
                session);

        if (teamsUser != null)
            return teamsUser;
        else
            return null;
    }

    /**
     * Base rule: only a missing user is rejected, tagged INVALID_USER; the password itself is
     * checked later through the token request.
     */
    protected void validateUserCredentials(TeamsUser teamsUser, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Validate user retrieved from storage (if there was one)
        if (teamsUser == null)
        {
            BaseTeamsException bte =
                new BaseTeamsException("message.error.security.invalid.user",
                    "User details supplied are not valid");
            bte.setErrorCode(ErrorCode.SECURITY.INVALID_USER);
            throw bte;
        }
    }

    protected void validateUserCanLogin(TeamsUser teamsUser, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        // Ensure user is not disabled
        if (teamsUser.isDisabled())
            throw new BaseTeamsException("message.error.security.login.user.disabled",
                "user " + _loginId + " is disabled and may not log in");

        // Ensure user is licensed
       new AuthenticateLicenseTask(teamsUser.getRoleId()).execute(request, session);
    }


    /**
     * Order matters: the session must exist before its id can feed the digest, and the digest must
     * be set on the session before RegisterUserLoginTask reads it back through getMessageDigest.
     */
    protected SecuritySession registerUserLogin(TeamsUser teamsUser, String ssoToken,
            TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Create a new security session for the user - if an existing session is
        // found
        // then it is still okay to allow another session to be open for the
        // user.
        TaskResult taskResult = new CreateSecuritySessionTask(teamsUser).execute(request, session);
        SecuritySession newSession = (SecuritySession)taskResult.getResultObject();

        // Writes the computed digest into _passwordDigest, which the next line then reads.
        createDigest(String.valueOf(newSession.getId()), ssoToken, request, session);

        newSession.setMessageDigest(getPasswordDigest());
        newSession.setOtdsValidatedOTMMTicket(ssoToken);

        // Passes the session id taken from getTSecCtx rather than getId, together with the client
        // host and the digest just set.
        TeamsTask registerLoginTask = new RegisterUserLoginTask(
            teamsUser, ssoToken, newSession.getTSecCtx().getSessionId(),
            _clientHost, true, newSession.getMessageDigest());
        registerLoginTask.execute(request, session);

        // The local marking is set after RegisterUserLoginTask has run, and before the login
        // event, which reads it.
        if (isSkipPasswordCheck())
            newSession.setLocalSession(true);

        if (!request.isEventSendingSuppressed())
        {
            logUserLoginEvent(newSession);
        }
        else
        {
            log.debug("Event sending suppressed");
        }
        return newSession;
    }

    /**
     * A BaseTeamsException from publishing is logged and swallowed, so a login still succeeds when
     * the event cannot be delivered.
     */
    protected void logUserLoginEvent(SecuritySession session)
    {
        try
        {
            if (log.isInfoEnabled() && session != null)
                log.info( //
                    new StringBuffer("logUserLoginEvent>> User ").append(session.getLoginName()) //
                        .append(" (").append("session ").append(session.getId()).append(")") //
                        .append(" has logged in").toString());

            Event event = new Event(
                EventConstants.EventContextType.WORKFLOW,
                4,
                WorkflowEvents.USER_LOGIN_WF);
            event.setObjectData(session.getUserId().asString(), _loginId, "USER");
            event.setMessage("Successful login.");
            // A local session adds one pair to the event, internal session = true.
            if (session.isLocalSession())
            {
                NameValue [] nvPairs = new NameValue[1];
                nvPairs[0] = new NameValue("internal session", String.valueOf(session.isLocalSession()));
                event.setData(nvPairs);
            }
            EventPublisher.sendTeamsEvent(event, true, session);
        }
        catch (BaseTeamsException be)
        {
            log.error("Couldn't log login event...");
            LogUtils.logException(be);
        }
    }

    /**
     * Returns null when the password is null; a failure that is not a BaseTeamsException is
     * wrapped in a generic error that keeps the original as its cause.
     */
    protected String authenticateUserWithPasswordInOtds(String loginName, String password) throws BaseTeamsException
    {

        String otmmAccessToken = null;

        if (password != null)
        {
            try
            {
                otmmAccessToken = OtdsServices.requestOTMMTicketFromOtds(loginName, password);
            }
            catch (BaseTeamsException bte)
            {
                throw bte;
            }
            catch (Exception e)
            {
                throw new BaseTeamsException("message.login.unknown.error",
                    "Unknown error occured while communicating with authentication server", e);

            }
        }

        return otmmAccessToken;

    }


    /**
     * The digest is built by CreatePasswordDigestTask from the login id, the new session's id and
     * the token, and is kept in _passwordDigest for registerUserLogin.
     */
    protected void createDigest(String sessionId, String ssoTicket, TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        TeamsTask<String> digestTask =
            new CreatePasswordDigestTask(_loginId, sessionId, ssoTicket);
        TaskResult<String> digestTaskResult = digestTask.execute(request, session);
        setPasswordDigest(digestTaskResult.getResultObject());
    }

    protected String getLoginId()
    {
        return _loginId;
    }

    protected void setLoginId(String userId)
    {
        _loginId = userId;
    }

    protected String getPassword()
    {
        return _password;
    }

    protected void setPassword(String password)
    {
        _password = password;
    }

    protected String getPasswordDigest()
    {
        return _passwordDigest;
    }

    protected void setPasswordDigest(String passwordDigest)
    {
        _passwordDigest = passwordDigest;
    }

    protected String getClientHost()
    {
        return _clientHost;
    }

    protected void setClientHost(String clientHost)
    {
        _clientHost = clientHost;
    }

    public boolean isSkipPasswordCheck()
    {
        return skipPasswordCheck;
    }

    public void setSkipPasswordCheck(boolean skipPasswordCheck)
    {
        this.skipPasswordCheck = skipPasswordCheck;
    }
}
