/*
 * Reads the license limits from a new LicenseInfoManager and returns them to the caller. It takes
 * the maximum user count, the trial length in days and the trial start time, and packs them into a
 * LicenseInfo. That object is wrapped in a TaskResult with result code 0. Validation is an empty
 * override, so no request check is made.
 */
package com.eldanex.server.license.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.license.LicenseInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.util.LicenseInfoManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetLicenseInfoTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(GetLicenseInfoTask.class);

    @Override
    protected TaskResult<LicenseInfo> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>GetLicenseInfoTask.execute");
        
        // A new manager is built on every run, so the task keeps no state of its own.
        LicenseInfoManager licenseInfoManager = new LicenseInfoManager();
        LicenseInfo licenseInfo = 
            new LicenseInfo(licenseInfoManager.getMaxUsers(), 
                    licenseInfoManager.getTrialDays(), 
                    licenseInfoManager.getTrialStartTime());

        TaskResult<LicenseInfo> taskResult = new TaskResult<LicenseInfo>();
        taskResult.setResultObject(licenseInfo);
        // 0 equals LegacyConstants.TEAMS_SUCCESS.
        taskResult.getResultDetails().setResultCode(0);

        log.trace("<<GetLicenseInfoTask.execute");

        return taskResult;
   }

    /**
     * The empty body accepts every request and session without checks.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
    }

}
