package com.eldanex.server.security.session.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.session.entity.SecuritySessionStorageManager;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.ClientSessionEntity;

import java.util.Calendar;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionKeepAliveTask extends TeamsTask<SecuritySession>
{
    private static final Log log = LogFactory.getLog(SessionKeepAliveTask.class);

    /**
     * override abstract method
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        return;
    }

    /**
     * Updates the last ping time of the session if keep-alive updates are enabled
     * and the configured interval has elapsed.
     *
     * @param request
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    protected TaskResult<SecuritySession> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The null check is here because validateRequestAndParameters does nothing.
        if(session == null)
        {
            throw new BaseTeamsException("message.error.security.session.invalid", "The keep-alive could not be performed because the session is null.");
        }
        // A missing setting defaults to enabled; any text other than "true", ignoring case,
        // disables updates.
        String updatePingTimeSetting = SystemSettingTaskHelper.getStringSystemSetting("COMMON",
                                                                                      "SERVER",
                                                                                      "KEEP_ALIVE_UPDATE_ENABLED", "true");
        boolean updatePingTime = Boolean.valueOf(updatePingTimeSetting).booleanValue();
        if(updatePingTime)
        {
            Long sessionId = new Long(session.getId());
            if(log.isDebugEnabled())
            {
                log.debug("Session keep-alive requested for session: " + session.getId());
            }
            //first get the session and its last ping time
            ClientSessionEntity sessionEntity = SecuritySessionStorageManager.getInstance().retrieveClientSessionEntity(request.getStorageContext(), sessionId);
            // Assumes the session row exists and has a ping time; otherwise this throws
            // NullPointerException.
            Date timeLastPinged = sessionEntity.getTimePinged();
            //see if enough time has elapsed
            boolean minimumTimeElapsed = minimumTimeElapsed(timeLastPinged);
            // Limits writes: frequent keep-alives only touch storage once per interval.
            if(minimumTimeElapsed)
            {
                //set the new time pinged (uses current date)
                SecuritySessionStorageManager.getInstance().setLastPingTime(request.getStorageContext(), sessionId);
            }
            else
            {
                if(log.isDebugEnabled())
                {
                    log.debug("Not updating ping time for session: " + sessionId + " : Minimum time has not elapsed");
                }
            }
        }

        // Empty result; callers get no session object back.
        TaskResult<SecuritySession> taskResult = new TaskResult<SecuritySession>();
        return taskResult;
    }

    /**
     * Check to see if the time elapsed since the last ping time has been longer than the minimum configured window
     * 
     * @param timeLastPinged - the last ping time
     * @return true if the window of time has elapsed; false otherwise.
     */
    private boolean minimumTimeElapsed(Date timeLastPinged)
    {
        Date now = Calendar.getInstance().getTime();
        // Whole minutes, truncated: 119 seconds gives 1.
        long mins = (now.getTime() - timeLastPinged.getTime()) / (1000*60);
        int minsTillUpdate = SystemSettingTaskHelper.getIntSystemSetting("COMMON",
                                                                      "SERVER",
                                                                      "KEEP_ALIVE_UPDATE_INTERVAL", 1);
        // Strictly greater, so with the default of 1 the time is updated only after 2 full
        // minutes, e.g. at 120 seconds but not at 119.
        if(mins > minsTillUpdate)
        {
            return true;
        }
        return false;
    }
}
