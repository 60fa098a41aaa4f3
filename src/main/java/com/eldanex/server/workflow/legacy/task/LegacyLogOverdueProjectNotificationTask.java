/*
 * Records one overdue-project notice by putting the given DueDateInfo into a one-element list and
 * passing that list, with the request's storage context, to DueDateTaskHelper.logOverdueProjects.
 * The raw TaskResult it returns has no result object set.
 */
package com.eldanex.server.workflow.legacy.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.admin.eventlog.workflow.DueDateInfo;

/**
 * Records an overdue project notification in the event log.
 */
public class LegacyLogOverdueProjectNotificationTask extends TeamsTask
{
    private static final Log log = LogFactory.getLog(LegacyLogOverdueProjectNotificationTask.class);

    private DueDateInfo _overDueInfo;

    public LegacyLogOverdueProjectNotificationTask(DueDateInfo overDueInfo)
    {
        _overDueInfo = overDueInfo;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        // The helper takes a list, so the single entry is wrapped in a list whose capacity is 1.
        ArrayList<DueDateInfo> infoList = new ArrayList<DueDateInfo>(1);
        infoList.add(_overDueInfo);
        DueDateTaskHelper.logOverdueProjects(infoList, request.getStorageContext());
        log.trace("<<executeTask()");
        // Only the logging side effect matters, so no result object is set.
        return new TaskResult();
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        // The due-date info is the task's only input and is checked for null.
        super.assertParameterNotNull("overDueInfo", _overDueInfo);
    }
}
