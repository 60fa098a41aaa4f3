/*
 * Queries OTDS directly through OtdsUtil for user groups matching a filter and a count, then
 * returns the list in the task result with code 0. It makes no parameter checks, and any exception
 * from the OTDS call is wrapped in a BaseTeamsException that keeps the original as its cause.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.mediamanager.otds.OtdsUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserGroupFromOtdsWithFilterTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveUserGroupFromOtdsWithFilterTask.class);

    String otdsFilter;
    /**
     * Passed as the second argument to OtdsUtil; this task applies no range check, so zero or
     * negative values reach OtdsUtil unchanged.
     */
    int filterCount;

    public RetrieveUserGroupFromOtdsWithFilterTask(String filter, int filterCount)
    {
        this.otdsFilter = filter;
        this.filterCount = filterCount;
    }

    @Override
    protected TaskResult<List<UserGroup>> executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveUserGroupFromOtdsWithFilterTask.");
        List<UserGroup> groups = null;

        try
        {
            groups = OtdsUtil.retrieveUserGroupsFromOtdsWithFilter(otdsFilter, filterCount);
        }
        catch (Exception e)
        {
            throw new BaseTeamsException("Unable to retrieve user groups from OTDS", "Retrieve user groups failed", e);
        }

        // Built only after the OTDS call returns normally; if the call throws, the wrapped
        // exception leaves the method and no result is created.
        TaskResult taskResult = new TaskResult();
        taskResult.getResultDetails().setResultCode(0);
        taskResult.setResultObject(groups);
        log.debug("<<<RetrieveUserGroupFromOtdsWithFilterTask.");

        return taskResult;
    }
}
