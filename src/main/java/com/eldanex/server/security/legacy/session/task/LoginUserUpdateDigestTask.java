package com.eldanex.server.security.legacy.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.entity.SystemStorageManager;
import com.eldanex.server.security.legacy.session.entity.LegacyUserStorageManager;
import com.eldanex.server.security.session.task.CreatePasswordDigestTask;
import com.eldanex.server.security.session.task.LoginUserTask;
import com.eldanex.user.ClientApplication;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for logging user in.
 * 
 */

public class LoginUserUpdateDigestTask extends LoginUserTask 
{
    private static final Log   log                                                = LogFactory
                                                                                          .getLog(LoginUserUpdateDigestTask.class);

    private String             dupUserOrgDelim;

    /**
     * Deprecated constructor. Do not use.
     * 
     * @param userId {@link TeamsUser#getLoginId}
     * @param password {@link SecuritySession#getPassword()}
     * @param clientApplication {@link ClientApplication}
     */
    @Deprecated
    public LoginUserUpdateDigestTask(String userId, String password, ClientApplication clientApplication) 
    {
        super(userId, password, clientApplication);
    }

    /**
     * Default Constructor
     * 
     * @param userId {@link TeamsUser#getLoginId}
     * @param sessionId {@link SecuritySession#getSessionId()}
     * @param ssoToken Token from SSO service {@link TeamsUser#getSSOToken()}
     * @param clientApplication {@link ClientApplication}
     */
    public LoginUserUpdateDigestTask(String userId, String sessionId, String ssoToken, ClientApplication clientApplication) 
    {
        super(userId, sessionId, ssoToken, clientApplication);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        log.trace(">>LoginUserUpdateDigestTask");
        try 
        {
            // Delimiter separating the user from the organization for duplicate users
            dupUserOrgDelim = SystemStorageManager.getInstance().retrieveDupUserOrgDelimFromSysParams(request.getStorageContext());
        } 
        catch (BaseTeamsException bte) 
        {
            dupUserOrgDelim = "\\";
        }

        return super.executeTask(request, session);
    }
    
    /**
     * Checks whether the login id contains the duplicate user/organization delimiter.
     * 
     * @return true if the login id belongs to a duplicate user, false otherwise
     */
    protected boolean isDuplicateUser(){
        boolean isDupUser = false;
        // Check if the same user exists in multiple organizations
        int delimLocation = getLoginId().indexOf(dupUserOrgDelim);
        if (delimLocation != -1)
        {
            isDupUser = true;
        }
        return isDupUser;
    }

    /**
     * Creates the password digest using the Task. Populates this info in the LoginUserTask
     * 
     * @param sessionId
     * @param ssoToken
     * @param request {@link TaskRequest}
     * @param session {@link SecuritySession}
     * @throws BaseTeamsException
     */
    protected void createPasswordDigest(String sessionId, String ssoToken, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        String origUserId = getLoginId();
        // If duplicate user - don't include org - create digest for just user
        if ( isDuplicateUser() )
        {
            // split user id
            setLoginId( getLoginId().substring(0, getLoginId().lastIndexOf(dupUserOrgDelim)) );
            log.debug(">>createPasswordDigest duplicate user_id is :" + getLoginId());
        }
        TeamsTask<String> task = new CreatePasswordDigestTask(getLoginId(), sessionId, ssoToken);
        TaskResult<String> taskResult = task.execute(request, session);
        // reset it to org id
        setLoginId(origUserId);
        setPasswordDigest(taskResult.getResultObject());
    }

    protected SecuritySession registerUserLogin(TeamsUser teamsUser, TaskRequest request, SecuritySession session)
            throws BaseTeamsException 
    {
        setPasswordDigest(null);
        
        return super.registerUserLogin(teamsUser,null, request, session);
    }

    protected void updateDigest(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
        // We have a user who is already partially migrated (password digest has not been updated).
        // Update user with password digest in new table.
        TeamsTask digestTask = new CreatePasswordDigestTask(getLoginId(), getPassword());
        TaskResult digestTaskResult = digestTask.execute(request, session);
        String newPasswordDigest = (String) digestTaskResult.getResultObject();

        LegacyUserStorageManager storageMgr = LegacyUserStorageManager.getInstance();
        storageMgr.updateUserToTeams6Password(session, request.getStorageContext(), getLoginId(), newPasswordDigest);
    }
}
