/*
 * Looks up user groups by an OTDS mapping string through the security storage manager and returns
 * them as a typed UserGroup array in the task result with code 0. The mapping comes from the
 * constructor and is rejected when null before the lookup.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserGroupByOtdsMappingTask extends SecurityTask
{
    private static final Log log = LogFactory.getLog(RetrieveUserGroupByOtdsMappingTask.class);

    String otdsMapping;

    public RetrieveUserGroupByOtdsMappingTask(String mapping)
    {
        this.otdsMapping = mapping;
    }

    /**
     * Declares a UserGroup[] result type, so callers get a typed result instead of the raw
     * TaskResult that many sibling tasks return.
     */
    @Override
    protected TaskResult<UserGroup[]> executeTask(TaskRequest request, SecuritySession teamsSecuritySession) throws BaseTeamsException
    {
        log.debug(">>>RetrieveUserGroupsByOtdsMappingTask.");
        assertParameterNotNull("OtdsMapping", otdsMapping);

        UserGroup[] results = SecurityStorageManager.getInstance().retrieveUserGroupsByOtdsMapping(otdsMapping, request.getStorageContext(), teamsSecuritySession );

        TaskResult<UserGroup[]> taskResult = new TaskResult<UserGroup[]>();
        taskResult.setResultObject(results);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveUserGroupsByOtdsMappingTask.");

        return taskResult;
    }
}
