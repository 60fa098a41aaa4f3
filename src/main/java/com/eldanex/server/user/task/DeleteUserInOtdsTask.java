package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.mediamanager.otds.admin.OtdsAdminUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Deletes a user in OTDS.
 */
public class DeleteUserInOtdsTask extends UserTask
{
    /**
     * Deletes the user from OTDS only; local rows and lock records are left untouched.
     */
    private final static Log log = LogFactory.getLog(DeleteUserInOtdsTask.class);

    private UserIdentifier _userId;

    public DeleteUserInOtdsTask(UserIdentifier userId)
    {
        this._userId = userId;
    }

    /**
     * Runs the <code>DeleteUserInOtdsTask</code> task.
     * 
     * @param request
     *            task request object.
     * @param session
     *            the current user session.
     * @return an empty result object
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>DeleteOtdsUserTask");

        super.assertParameterNotNull("UserId", _userId);

        // make sure user has access to delete the user
        super.assertUserHasUserEditAccess(_userId, request.getStorageContext(), session,
                "DeleteUserTask");

        TeamsUser[] user = UserStorageManager.getInstance().retrieveTeamsUsers(
                new UserIdentifier[] { _userId }, request.getStorageContext(), session);
        
		// proceed further only if the user still exists
		if ((user != null) && (user.length != 0)) {
			TeamsTask task = null;
			TaskResult result = null;

			// Check if the user domain is read-only. If yes, user delete isn't
			// allowed
			task = new RetrieveIsSynchronizedPartitionTask(user[0]
					.getDomainName());
			result = task.execute(request, session);
			Boolean isSyncPartition = (Boolean) result.getResultObject();

			if (isSyncPartition) {
				throw new BaseTeamsException(
						"message.error.security.write.to.ldap",
						"Delete user failed. Contact system administrator.");
            }

			OtdsAdminUtil otdsAdminUtil = new OtdsAdminUtil();
			try {
				// OTDS identifies the user as login@domain, for example jsmith@Users for login
				// jsmith in domain Users.
				otdsAdminUtil.deleteUser(new StringBuffer(user[0].getLoginName()).append('@').append(
						user[0].getDomainName()).toString());
			} catch (Exception e) {
				throw new BaseTeamsException("User Deletion failed",
						"Unable to delete user: " + _userId, e);
			}
        }
        TaskResult taskResult = new TaskResult<TeamsUser>();
        
        log.debug("<<<DeleteOtdsUserTask");
        
        return (taskResult);
    }
}
