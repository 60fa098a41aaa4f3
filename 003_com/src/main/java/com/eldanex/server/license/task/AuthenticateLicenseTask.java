/*
 * Checks the trial period and the enabled-user count against license limits and reports a status
 * code. It throws a LicenseException when the trial has run out, or when a user who is not a
 * system administrator faces a user count over the maximum. The constructor fills a static
 * LicenseInfoManager on first use, so every instance reads the same license figures. executeTask
 * compares them with the enabled-user count from UserStorageManager and the time elapsed since the
 * trial start. A system administrator over the user limit gets a warning status instead of an
 * exception.
 */
package com.eldanex.server.license.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.LicenseException;
import com.eldanex.role.RoleIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.util.LicenseInfoManager;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.TeamsUser;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthenticateLicenseTask extends TeamsTask 
{
    public static final int LICENSE_STATUS_OK = 0;
    public static final int LICENSE_USERS_EXCEEDED = -1;
    public static final int LICENSE_TIME_EXPIRED = -2;
    // Only a warning; execution continues.
    public static final int LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN = -3; 

    /**
     * Static and created only by the first constructor call, then shared by every later instance.
     */
    private static LicenseInfoManager _license = null;

    private static final Log log = LogFactory.getLog(AuthenticateLicenseTask.class);
    private RoleIdentifier _role = null;

    public AuthenticateLicenseTask(RoleIdentifier role)
            throws BaseTeamsException 
    {
        if (_license == null) {
            _license = new LicenseInfoManager();
        }
        _role = role;
    }

    @Override
    protected TaskResult<Integer> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException 
    {
        log.debug(">>AuthenticateLicenseTask");
        int status = LICENSE_STATUS_OK;
        int currentUserCount = UserStorageManager.getInstance().retrieveEnabledUserCount(session, request.getStorageContext());
        // Elapsed time in milliseconds since the recorded trial start, taken from the system
        // clock.
        long elapsedTime = System.currentTimeMillis()
                - _license.getTrialStartTime();

        log.debug("Current user count: "+ currentUserCount);
        log.debug("License max users: "+ _license.getMaxUsers());
        
        // First check for 0 days, since 0 days means run indefinitely.
        if ((_license.getTrialDays() > 0L) && (elapsedTime > _license.getTrialDays())) {
            // Expiry is tested first, so when the trial has expired and users are also over the
            // limit, the status reports expiry.
            status = LICENSE_TIME_EXPIRED;
        } else if (_license.getMaxUsers() > 0 && currentUserCount > _license.getMaxUsers()) {
            // A maximum of zero or less disables the user check. For example, a maximum of 10 with
            // 11 enabled users gives LICENSE_USERS_EXCEEDED for an ordinary role and
            // LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN for a system administrator.
            if (!TeamsUser.isSystemAdministrator(_role)) {
                status = LICENSE_USERS_EXCEEDED;
            } else {
                status = LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN; // Allow administrators go through.
            }
        }

        log.debug("Status: " + status);
        // Every non-OK status is negative; only the administrator warning returns normally, while
        // the other two end in an exception.
        if (status < LICENSE_STATUS_OK) {
            if (status == LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN) {
                log.warn("Warning: The maximum number of licensed Eldanex users has been exceeded.");
            } else if ((status == LICENSE_TIME_EXPIRED)
                    || (status == LICENSE_USERS_EXCEEDED)) {
                throwLicenseException(status);
            }
        }
        // Return the status; a system administrator over the max users count 
        // gets LICENSE_USERS_EXCEEDED_ALLOWING_ADMIN instead of a license exception. 
        TaskResult<Integer> taskResult = new TaskResult<Integer>();
        // The result code stays 0 even for the administrator warning, so callers can see the
        // warning only through this status value.
        taskResult.setResultObject(new Integer(status));
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<AuthenticateLicenseTask");
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request,
                                                SecuritySession session)
            throws BaseTeamsException 
    {
    }

    /**
     * Maps the status to a message key and debug text, then attaches the maximum users, trial days
     * and trial start time to the exception. A status other than the two handled ones leaves the
     * message id null and the debug text generic.
     */
    private void throwLicenseException(int status) throws BaseTeamsException 
    {
        String messageId = null;
        String debugMsg = "Unknown license error.";

        if (status == LICENSE_TIME_EXPIRED) {
            messageId = "message.error.security.license.trialover";
            debugMsg = "The Eldanex license has expired.";
        } else if (status == LICENSE_USERS_EXCEEDED) {
            messageId = "message.error.security.license.maxusers";
            debugMsg = "The maximum number of licensed Eldanex users has been exceeded.";
        }

        LicenseException ex = new LicenseException(messageId, debugMsg);
        ex.setMaxUsers(_license.getMaxUsers());
        ex.setTrialDays(_license.getTrialDays());
        ex.setTrialStartTime(_license.getTrialStartTime());
        throw ex;
    }
}
