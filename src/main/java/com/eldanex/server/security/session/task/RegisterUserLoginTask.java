/*
 * Records a user's login as a stored client session. executeTask looks up the user's role through
 * the role storage manager. It then passes the session id, user id and name, client host, current
 * time, role name, web-client flag, SSO token and message digest to the security session storage
 * manager, and returns a result with code 0. All inputs come from the constructor, so the
 * constructor chosen decides which optional values reach storage. Validation checks nothing, so a
 * null user shows up only when executeTask dereferences it.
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

public class RegisterUserLoginTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RegisterUserLoginTask.class);

    private TeamsUser _user;
    private int _sessionId;
    private String _clientHost;
    private boolean _isWebClient;
    private String _ssoToken;
    private String messageDigest;   // Expected to be null when AuthenticationToken is not being used.

    /**
     * THIS CONSTRUCTOR HAS BEEN DEPRECATED in favor of ones that ensure an ssoToken is inserted
     * into the client session
     *
     * @deprecated use the constructor that ensures an ssoToken is inserted into the client session
     */
    @Deprecated
    public RegisterUserLoginTask(TeamsUser user, int sessionId, String clientHost, boolean isWebClient)
    {
        // This constructor leaves the SSO token and message digest null, so null is what is passed
        // to saveClientSession for both.
        _user = user;
        _sessionId = sessionId;
        _clientHost = clientHost;
        _isWebClient = isWebClient;
    }

    public RegisterUserLoginTask(TeamsUser user, String ssoToken, int sessionId, String clientHost, boolean isWebClient)
    {
        _user = user;
        _sessionId = sessionId;
        _clientHost = clientHost;
        _isWebClient = isWebClient;
        _ssoToken = ssoToken;
    }
    /**
     * Same as the token constructor, plus the message digest, which is passed to saveClientSession
     * along with the token.
     */
    public RegisterUserLoginTask(TeamsUser user, String ssoToken, int sessionId, String clientHost, boolean isWebClient, String messageDigest)
    {
        _user = user;
        _sessionId = sessionId;
        _clientHost = clientHost;
        _isWebClient = isWebClient;
        _ssoToken = ssoToken;
        this.messageDigest = messageDigest;
    }

    /**
     * No checks are made here, so null constructor arguments are not rejected before execution.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>RegisterUserLoginTask");
        //need to get this role from the DB
        Role role = RoleStorageManager.getInstance().retrieveRole(_user.getRoleId(), request.getStorageContext(), session);

        // The login time is taken when the task executes, not when it is constructed; a null role
        // from the lookup would throw a NullPointerException at role.getName().
        SecuritySessionStorageManager.getInstance().saveClientSession(_sessionId, _user.getUserId().toString(), _user.getName(),
            _clientHost, new Date(), role.getName(), _isWebClient, _ssoToken, messageDigest, request.getStorageContext());
        
        TaskResult taskResult = new TaskResult();
        // Code 0 is the only outcome set here; failures from the storage calls propagate as
        // exceptions instead.
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<RegisterUserLoginTask");
        return taskResult;
    }
}
