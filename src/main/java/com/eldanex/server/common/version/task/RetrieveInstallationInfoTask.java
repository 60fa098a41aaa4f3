/*
 * Task that returns the installation type, INSTALL or UPGRADE, as its result object. It asks the
 * storage manager using the request's storage context, so the first call runs the database query
 * and later calls are served from the cache. No request validation is done.
 */
package com.eldanex.server.common.version.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.InstallationTypeEnum;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.common.version.entity.InstallationTypeStorageManager;
import com.eldanex.server.usertype.task.RetrieveUserTypeTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveInstallationInfoTask extends TeamsTask<InstallationTypeEnum> {

    /**
     * Log output from this task goes under the RetrieveUserTypeTask logger category.
     */
    private final static Log log = LogFactory.getLog(RetrieveUserTypeTask.class);

    @SuppressWarnings("rawtypes")
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.debug(">>RetrieveInstallationInfoTask");
        // The request's storage context supplies the JDBC connection that a cache miss queries.
        InstallationTypeEnum installationType = InstallationTypeStorageManager.getInstance().retrieveInstallationType(
                request.getStorageContext());
        TaskResult taskResult = new TaskResult<InstallationTypeEnum>();
        taskResult.setResultObject(installationType);
        // Result code 0 is set directly; failures reach the caller only as thrown
        // BaseTeamsException.
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<RetrieveInstallationInfoTask");
        return taskResult;
    }

    /**
     * No parameters are checked; the task depends only on the request's storage context.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

}
