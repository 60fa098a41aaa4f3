/*
 * Extends the standard login task so that a login id containing an organisation delimiter is
 * treated as a duplicate user. executeTask first loads the delimiter from the system parameters,
 * falling back to a single backslash, and then runs the parent login flow. When the parent asks
 * for a password digest, a duplicate id is cut at its last delimiter, the digest is built for the
 * shortened id, and the full id is restored. updateDigest rebuilds a digest from the id and
 * password and writes it through the legacy storage manager.
 */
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
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LoginUserUpdateDigestTask extends LoginUserTask 
{
	private final static Log log = LogFactory.getLog(LoginUserUpdateDigestTask.class);
	/**
	 * Null until executeTask assigns it, so isDuplicateUser and createPasswordDigest depend on
	 * executeTask having run first; String.indexOf(null) would throw a NullPointerException.
	 */
	private String dupUserOrgDelim;

	@Deprecated
	public LoginUserUpdateDigestTask(String userId, String password, String clientHost) 
	{
		super(userId, password, clientHost);
	}
	
	public LoginUserUpdateDigestTask(String userId, String sessionId, String ssoToken, String clientHost)
	{
	    super(userId, sessionId, ssoToken, clientHost);
	}
    
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException 
    {
		log.trace(">>LoginUserUpdateDigestTask");
		try
		{
			// Any BaseTeamsException from the lookup is swallowed and the backslash default is
			// used, so a missing system parameter never blocks the login.
			dupUserOrgDelim = SystemStorageManager.getInstance().retrieveDupUserOrgDelimFromSysParams(request.getStorageContext());
		}
		catch (BaseTeamsException bte)
		{
			// Default
			dupUserOrgDelim = "\\";
		}

    	// The delimiter must be set before this call, because the parent flow is what reaches
    	// createPasswordDigest and isDuplicateUser.
    	TaskResult taskResult = super.executeTask(request, session);

		return taskResult;
    }

	protected boolean isDuplicateUser() 
	{
		boolean isDuplicate = false;
		// Any occurrence counts. With the default delimiter, "user\org" gives index 4 and is a
		// duplicate, while "user" gives -1 and is not.
		int delimLocation = (getLoginId()).indexOf(dupUserOrgDelim);
		if(delimLocation!=-1)
        {
			isDuplicate = true;
        }
		return(isDuplicate);
	}
	
	
	protected void createPasswordDigest(
	    String sessionId,
	    String ssoToken,
		TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		String origUserId = getLoginId();
		if(isDuplicateUser())
		{
			// Uses lastIndexOf, so only the final segment is dropped: "a\b\c" becomes "a\b".
			setLoginId(getLoginId().substring(0, getLoginId().lastIndexOf(dupUserOrgDelim)));
			log.debug(">>createPasswordDigest duplicate user_id is :"+getLoginId());
		}
		
		TeamsTask<String> task = new CreatePasswordDigestTask(getLoginId(), sessionId, ssoToken);		
		TaskResult<String> taskResult =  task.execute(request, session);
		// Restores the full id so that later steps see the id the user logged in with, not the
		// shortened one used for the digest.
		setLoginId(origUserId);
		setPasswordDigest(taskResult.getResultObject());
	}	

	protected SecuritySession registerUserLogin(
		TeamsUser teamsUser, 
		TaskRequest request,
		SecuritySession session) throws BaseTeamsException
	{
		// Clears any digest set earlier and passes null as the second argument, so the parent
		// registers the login without a digest.
		setPasswordDigest(null);
        SecuritySession newSession = super.registerUserLogin(teamsUser, null, request, session);
        return newSession;
	}

	protected void updateDigest(TaskRequest request, SecuritySession session) throws BaseTeamsException 
	{
		// Unlike createPasswordDigest, this uses the current, unshortened login id and the clear
		// password to produce the new digest.
		TeamsTask digestTask = new CreatePasswordDigestTask(getLoginId(), getPassword());
		TaskResult digestTaskResult = digestTask.execute(request, session);
		String newPasswordDigest = (String)digestTaskResult.getResultObject();
		LegacyUserStorageManager storageMgr= LegacyUserStorageManager.getInstance();
		storageMgr.updateUserToTeams6Password(
				session, request.getStorageContext(), getLoginId(), newPasswordDigest);
	}

}
