/*
 * Logs a user in and returns the new security session as the task result. executeTask runs a fixed
 * sequence: reject a blank password, load the user, check credentials, check the user is enabled
 * and licensed, optionally get an access token from OTDS, create and register the session, then
 * publish a login event. Each step is a protected method, so a subclass can replace one check, as
 * LoginUsingExternalAuthenticationTask does with validateUserCredentials. The fields hold the
 * constructor inputs, except _passwordDigest, which registration overwrites with the digest
 * computed for the new session.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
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
import com.eldanex.user.TeamsUser;
import com.weldero.mediamanager.otds.OtdsServices;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Login User Task
 */
public class LoginUserTask extends TeamsTask<SecuritySession>
{
    // logging variables
    private static final Log log = LogFactory.getLog(LoginUserTask.class);

    // member variables
    private String _loginId = null;
    /**
     * Plain-text password. It may be null or empty only when skipPasswordCheck is set; otherwise
     * executeTask rejects the login before any lookup.
     */
    private String _password = null;
    /**
     * Starts as the constructor value. createDigest then replaces it with the digest computed for
     * the new session, and that value is copied onto the session.
     */
    private String _passwordDigest = null;
    /**
     * Stored with the client session through RegisterUserLoginTask.
     */
    private String _clientHost = null;
    /**
     * When true, a null or empty password is accepted and the OTDS call is skipped, so the session
     * gets a null OTDS ticket.
     */
    private boolean skipPasswordCheck = false;
    /**
     * When the BPM_CONCRETE_CLASS preference equals this class name,
     * authenticateUserWithPasswordInOtds requests no token and returns null.
     */
    private static final String MOCK_BPM_CONCRETE_CLASS = "com.eldanex.mockbpm.server.MockBPMService";

    /**
     * Constructor.
     *
     * @param   loginId         User ID for login
     * @param   password        Password for login
     * @param   clientHost        The hostname from which the client communicates with TEAMS
     */
    public LoginUserTask(String loginId, String password, String clientHost)
    {
        setLoginId(loginId);
        setPassword(password);
        setClientHost(clientHost);
    }

    /**
     * Constructor.
     *
     * @param   loginId         User ID for login
     * @param   password        Password for login
     * @param   passwordDigest  The digest created from password.
     * @param   clientHost        The hostname from which the client communicates with TEAMS
     */
    public LoginUserTask(String loginId, String password, String passwordDigest, String clientHost)
    {
        setLoginId(loginId);
        setPassword(password);
        setPasswordDigest(passwordDigest);
        setClientHost(clientHost);
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest,
     *      SecuritySession)
     */
    protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        log.trace(">>LoginUserTask");
        SecuritySession newSession = null;
        String otmmAccessToken = null;
        try
        {
            // Checked before any storage access. For example, "" with skipPasswordCheck false
            // throws here with the generic incorrect-credentials message.
            if ( !isSkipPasswordCheck() && (_password == null || _password.isEmpty()) )
            {
                throw new BaseTeamsException("message.error.security.invalid.user",
                                             "The username or password is incorrect.");
            }
            // Retrieve User
            TeamsUser teamsUser = retrieveUser(request, session);

            // Validate User Credentials
            validateUserCredentials(teamsUser, request, session);

            // validate user can login
            validateUserCanLogin(teamsUser, request, session);

            // teamsUser is non-null here only because validateUserCredentials throws on null; an
            // override that drops that check would make these dereferences fail.
            String domainName = teamsUser.getDomainName();
            // When the check is skipped or the password is null, otmmAccessToken stays null and is
            // passed on as the session's SSO token.
            if ( !isSkipPasswordCheck() && _password != null )
            {
                // The OTDS login name is loginId@domain, e.g. "user1" in domain "corp" gives
                // "user1@corp". A null domain name is appended as the text "null".
                StringBuffer domainLoginName = new StringBuffer(_loginId);
                domainLoginName.append('@').append(domainName);
                otmmAccessToken = authenticateUserWithPasswordInOtds(domainLoginName.toString(), _password);
            }

            // register user login (save security session and client session)
            newSession = registerUserLogin(teamsUser, otmmAccessToken, request, session);

            // Only event publication depends on suppression; the session is already created and
            // registered at this point.
            if (!request.isEventSendingSuppressed())
            {
            // log event
            logUserLoginEvent(newSession);
            }
            else
              log.debug("Event sending suppressed");
        }
        catch (BaseTeamsException e)
        {
            // Rethrown unchanged. Only BaseTeamsException is caught here, so other runtime
            // exceptions also pass straight through.
            throw e;
        }

        // Reached only on success. The result object is the registered session and result code 0
        // marks success.
        TaskResult<SecuritySession> taskResult = new TaskResult<SecuritySession>();
        taskResult.setResultObject(newSession);
        taskResult.getResultDetails().setResultCode(0);

        log.trace(">>LoginUserTask");
        return taskResult;
    }

    /**
     * Returns the stored user for the login ID, or null when none is found. The null is left for
     * validateUserCredentials to reject.
     */
    protected TeamsUser retrieveUser(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        TeamsUser teamsUser = UserStorageManager.getInstance().
            retrieveTeamsUser(getLoginId(), request.getStorageContext(),session);
        if ( teamsUser != null )
            return teamsUser;

        return null;
    }

    /**
     * The base check only ensures the user exists; the password itself is checked later against
     * OTDS in authenticateUserWithPasswordInOtds.
     */
    protected void validateUserCredentials(TeamsUser teamsUser,
                                           TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Make sure user is valid
        if (teamsUser == null)
        {
            BaseTeamsException bte = new BaseTeamsException(
                "message.error.security.invalid.user", "User details supplied are not valid");
            // Attaches the INVALID_USER security error code, so the failure carries a code as well
            // as the message key.
            bte.setErrorCode(ErrorCode.SECURITY.INVALID_USER);
            throw bte;
        }
    }

    /**
     * Disabled users are rejected before the license check. Any exception from
     * AuthenticateLicenseTask for the user's role aborts the login before a session is created.
     */
    protected void validateUserCanLogin(TeamsUser teamsUser,
                                        TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // make sure user isn't disabled
        if (teamsUser.isDisabled())
        {
            throw new BaseTeamsException("message.error.security.login.user.disabled",
                "user " + _loginId + " is disabled and may not log in");
        }
        // verify there's a valid license for the user's role
        new AuthenticateLicenseTask(teamsUser.getRoleId())
            .execute(request, session);
    }

    /**
     * Creates the session, persists its client session, then computes the digest. The digest needs
     * the new session's id, so it can only run after CreateSecuritySessionTask. ssoToken is the
     * OTDS token and may be null.
     */
    protected SecuritySession registerUserLogin(TeamsUser teamsUser, String ssoToken,
                                                TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Create a session
        TaskResult taskResult = new CreateSecuritySessionTask(teamsUser).execute(request, session);
        SecuritySession newSession = (SecuritySession)taskResult.getResultObject();

        // Create client session and persist both to storage
        TeamsTask registerLoginTask = new RegisterUserLoginTask(teamsUser, ssoToken,
            newSession.getTSecCtx().getSessionId(), _clientHost, true);
        // The client session is keyed by the session id from the new session's TSecCtx and is
        // always registered with the web-client flag true.
        registerLoginTask.execute(request, session);

        // update session with password digest and otmm ticket
        createDigest(Integer.toString(newSession.getId()), ssoToken, request, session);
        newSession.setMessageDigest(getPasswordDigest());
        newSession.setOtdsValidatedOTMMTicket(ssoToken);
        return newSession;
    }

    /**
     * Publishing failures are logged and swallowed, so an event error does not fail a login that
     * has already been registered. The info line is written only when info logging is on and the
     * session is non-null.
     */
    protected void logUserLoginEvent(SecuritySession session)
    {
        try
        {
            // log info event
            if (log.isInfoEnabled() && session != null)
            {
                log.info(new StringBuffer("User ")
                                .append(session.getLoginName()).append(" (")
                                .append("session ").append(session.getId()).append(") has logged in").toString());
            }

            // send TEAMS Event
            Event event = new Event(EventConstants.EventContextType.WORKFLOW,
                                    4,
                                    WorkflowEvents.USER_LOGIN_WF);
            // The login ID fills both object identifiers, with the object type "USER".
            event.setObjectData(this._loginId, this._loginId, "USER");
            event.setMessage("Successful login.");
            EventPublisher.sendTeamsEvent(event, true, session);
        }
        catch (BaseTeamsException e)
        {
            // just log
            log.error("Couldn't log login event");
            LogUtils.logException(e);
        }
    }

    /**
     * Returns the OTDS token, or null when the configured BPM class is the mock class or the
     * password is null. A BaseTeamsException from OTDS passes through unchanged; any other
     * exception is wrapped as message.login.unknown.error with the original as its cause.
     */
    protected String authenticateUserWithPasswordInOtds(String loginName, String password)
        throws BaseTeamsException
    {
        String otmmAccessToken = null;
        // The literal class name is the fallback when the preference is not set, so by default
        // OTDS is called.
        String bpmConcreteClass = Preferences.getPreference(
            "BPM", "SERVER", "BPM_CONCRETE_CLASS",
            "com.weldero.mediamanager.bpm.plugin.server.OpenTextBPMService");

        if (!MOCK_BPM_CONCRETE_CLASS.equals(bpmConcreteClass)
            && password != null)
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
     * Builds the digest from the login ID, session ID and SSO ticket via CreatePasswordDigestTask,
     * and stores it in _passwordDigest, replacing any earlier value.
     */
    protected void createDigest(String sessionId, String ssoTicket,
                                TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // the digest includes the login id
        TeamsTask<String> digestTask = new CreatePasswordDigestTask(_loginId, sessionId, ssoTicket);
        TaskResult<String> digetTaskResult = digestTask.execute(request, session);
        setPasswordDigest(digetTaskResult.getResultObject());
    }

    /**
     * Performs no checks; the only input check is the password test at the start of executeTask.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    }

    /**
     * Gets the loginId
     *
     * @return  User's ID
     */
    protected String getLoginId()
    {
        return _loginId;
    }

    /**
     * @param userId    User's ID
     */
    protected void setLoginId(String userId)
    {
        _loginId = userId;
    }

    /**
     * Gets the password
     *
     * @return  Password for login
     */
    protected String getPassword()
    {
        return _password;
    }

    /**
     * @param password  Password for login
     */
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
    
    public boolean isSkipPasswordCheck() {
          return skipPasswordCheck;
  }

    public void setSkipPasswordCheck(boolean skipPasswordCheck) {
          this.skipPasswordCheck = skipPasswordCheck;
    }

}
