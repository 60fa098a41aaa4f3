/*
 * Builds a SecuritySession for any user. It loads the user through RetrieveTeamsUsersTask and logs
 * in the server user through LoginServerUserTask, then joins the user's details with the server
 * session's id. Because the id is the server's,
 * SecuritySessionStorageManager.authenticateUserSession accepts it through its TSERVER clause. The
 * new session is returned, and this task saves nothing itself.
 */
package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.util.SecuritySessionValidationUtil;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.security.TSecCtx;

/**
 * The CreateImpersonatedServerSessionTask class is used to create a new session for an arbitrary user.
 */
public class CreateImpersonatedServerSessionTask extends TeamsTask<SecuritySession>
{
    private static final Log log = LogFactory.getLog(CreateImpersonatedServerSessionTask.class);
    
    private UserIdentifier _userId;
    
    public CreateImpersonatedServerSessionTask(UserIdentifier userId)
    {
        _userId = userId;
    }

    @Override
    protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        
        // Get the user information for the given user.
        TeamsUser user = (new RetrieveTeamsUsersTask(new UserIdentifier[] { _userId }).execute(request, session).getResultObject())[0];
              
        // Get the internal session for the server user.
        SecuritySession internalSession = new LoginServerUserTask().execute(request, null).getResultObject();
        
        // The role name is left empty here, unlike CreateSecuritySessionTask, which looks it up;
        // the role id is still copied from the user.
        TSecCtx ctx = new TSecCtx(
                internalSession.getId(), user.getUserId().toString(), user.getLoginName().toString(),
                user.getRoleId().getTeamsNumberId().intValue(), "", user.getName(), user.getsUserId(), user.getDomainName());
        SecuritySession userSession = new SecuritySession(ctx);
        SecuritySessionValidationUtil.setValidationKey(userSession);
                
        // Set the message digest from the internal session if none is set.
        if (userSession.getMessageDigest() == null)
        {
            userSession.setMessageDigest(internalSession.getMessageDigest());
        }
        
        TaskResult<SecuritySession> result = new TaskResult<SecuritySession>();
        result.setResultObject(userSession);
        log.trace("<<executeTask()");
        return result;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("userId", _userId);
    }
}
