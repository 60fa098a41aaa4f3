/*
 * Persists the client-session record for a newly created security session. It looks up the user's
 * role to record the role's name. It then saves one client session with the user's id and name,
 * the client host, the current time, the web-client flag and the SSO token. LoginUserTask calls it
 * right after creating the session.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.role.Role;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.role.entity.RoleStorageManager;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.user.TeamsUser;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Register user login.
 */
public class RegisterUserLoginTask extends TeamsTask
{
    // logging variables
    private static final Log log = LogFactory.getLog(RegisterUserLoginTask.class);

    // member variables
    private TeamsUser _user;
    /**
     * Id of the session being registered; the saved client-session record is stored under it.
     */
    private int _sessionId;
    private String _clientHost;
    private boolean _isWebClient;
    /**
     * Remains null when the deprecated four-argument constructor is used, so that record is saved
     * without a token.
     */
    private String _ssoToken;

    /**
     * Construct task.
     *
     * @param user              User logging in
     * @param sessionId         Session ID
     * @param clientHost        The hostname from which the client communicates with TEAMS
     */
    @Deprecated
    public RegisterUserLoginTask(TeamsUser user, int sessionId, String clientHost, boolean isWebClient)
    {
        _user = user;
        _sessionId = sessionId;
        _clientHost = clientHost;
        _isWebClient = isWebClient;
    }


    public RegisterUserLoginTask(TeamsUser user, String ssoToken, int sessionId, String clientHost,
                                 boolean isWebClient)
    {
        _user = user;
        _sessionId = sessionId;
        _clientHost = clientHost;
        _isWebClient = isWebClient;
        _ssoToken = ssoToken;
    }

    /**
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(TaskRequest, SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Get the role for the user
        log.debug(">>RegisterUserLoginTask");

        // The role must exist; a null role would throw a NullPointerException at role.getName()
        // before anything is saved.
        Role role = RoleStorageManager.getInstance().
            retrieveRole(_user.getRoleId(), request.getStorageContext(),session);

        // new Date() stamps the record with the time of registration; the user id is stored as its
        // string form.
        SecuritySessionStorageManager.getInstance().saveClientSession(_sessionId, _user.getUserId().toString(),
            _user.getName(), _clientHost, new Date(), role.getName(), _isWebClient, _ssoToken,
            request.getStorageContext());

        // Returns result code 0 with no result object; callers read nothing back from this task.
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<RegisterUserLoginTask");
        return taskResult;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
    }
}
