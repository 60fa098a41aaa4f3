/*
 * Rebuilds a SecuritySession from the client session stored under an auth token. executeTask looks
 * up the ClientSessionEntity by token and loads the owning user with RetrieveTeamsUsersTask. It
 * builds a TSecCtx from the session id, user id, login name, role number, group name, user name,
 * sUserId and domain name. The new session gets the stored SSO token as its OTDS-validated ticket
 * and the stored auth token as its message digest, and then a validation key is set. When no
 * entity matches, the result object is null.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;
import com.eldanex.server.user.entity.ClientSessionEntity;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.security.TSecCtx;

/**
 * RetrieveSecuritySessionByAuthTokenTask
 * <p/>
 * A task to get a {@link com.eldanex.security.SecuritySession} by AuthorizationToken,
 * which can then be used to validate the authToken.
 *
 */

public class RetrieveSecuritySessionByAuthTokenTask extends TeamsTask<SecuritySession>
{
    private static final Log log = LogFactory.getLog(RetrieveSecuritySessionByAuthTokenTask.class);

    private String authToken;

    public RetrieveSecuritySessionByAuthTokenTask(String authToken)
    {
        this.authToken = authToken;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only null is rejected; an empty token still reaches the storage lookup.
        super.assertParameterNotNull("authToken", this.authToken);
    }

    @Override
    protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        if (log.isDebugEnabled())
        {
            log.debug("Retrieving security session by auth token.");
        }
        // The lookup runs in the current request's storage context.
        ClientSessionEntity sessionEntity = SecuritySessionStorageManager.getInstance().retrieveClientSessionEntityByAuthToken(request.getStorageContext(), this.authToken);

        SecuritySession securitySession = null;
        if (sessionEntity != null)
        {
            RetrieveTeamsUsersTask userTask = new RetrieveTeamsUsersTask(new UserIdentifier[]{new UserIdentifier(sessionEntity.getUserId())});
            // The user task runs with the same request and caller session. Element 0 is taken
            // because exactly one identifier was requested.
            TeamsUser user = userTask.execute(request, session).getResultObject()[0];
            // The session id is narrowed with an int cast, so a stored id outside the int range
            // would wrap around.
            TSecCtx tSecCtx = new TSecCtx((int) sessionEntity.getSessionId(),
                                            sessionEntity.getUserId(),
                                            user.getLoginName().toString(),
                                            user.getRoleId().getTeamsNumberId().intValue(),
                                            sessionEntity.getGroupName(),
                                            user.getName(),
                                            user.getsUserId(),
                                            user.getDomainName());
            securitySession = new SecuritySession(tSecCtx);

            String otmmAccessToken = sessionEntity.getSsoToken();

            securitySession.setOtdsValidatedOTMMTicket(otmmAccessToken);
            // The stored auth token, not a freshly computed value, becomes the session's message
            // digest.
            securitySession.setMessageDigest(sessionEntity.getAuthToken());

            // This call comes after the ticket and digest are set, so both are already on the
            // session when the key is set.
            SecuritySessionValidationUtil.setValidationKey(securitySession);
        }

        TaskResult<SecuritySession> result = new TaskResult<SecuritySession>();
        result.setResultObject(securitySession);
        log.trace("<<executeTask()");
        return result;
    }
}
