/*
 * Fetches every announcement for the request's storage context from the SystemStorageManager
 * singleton and returns them in a TaskResult with result code 0. A null answer from storage
 * becomes an empty list, so a call that completes never hands back a null result object. No
 * request parameters are checked.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.Announcement;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAnnouncementsTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(RetrieveAnnouncementsTask.class);

    /**
     * Retrieve all announcements.
     *
     * @param request task request
     * @param session security session
     * @return list of Announcements
     * @throws BaseTeamsException thrown if error occurs during validation or invalid param
     */
    @Override
    protected TaskResult<List<Announcement>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        if (log.isDebugEnabled())
        {
            log.debug(">>" + RetrieveAnnouncementsTask.class.getSimpleName());
        }


        // The storage context is taken from the request, so which announcements come back depends
        // on the context the caller supplied; exceptions from storage are not caught here and
        // reach the caller.
        List<Announcement> announcementList = SystemStorageManager.getInstance().getAnnouncements(request.getStorageContext());
        if (announcementList == null)
        {
            announcementList = new ArrayList<Announcement>();
        }

        TaskResult<List<Announcement>> taskResult = new TaskResult<List<Announcement>>();
        taskResult.setResultObject(announcementList);
        // Zero is set explicitly on this success path, since failures leave the method only as
        // exceptions.
        taskResult.getResultDetails().setResultCode(0);

        if (log.isDebugEnabled())
        {
            log.debug("<<" + RetrieveAnnouncementsTask.class.getSimpleName());
        }

        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Nothing to validate
    }
}
