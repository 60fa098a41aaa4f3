/*
 * Task that removes one clustered-node record, identified by the server id given at construction.
 * Its validation step rejects a blank id. Its execution passes the id to ServerInfoStorageManager
 * and returns a result with code 0.
 */
package com.weldero.mediamanager.operationaltasks.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.operationaltasks.entity.ServerInfoStorageManager;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteClusteredNodeInfoTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(DeleteClusteredNodeInfoTask.class);
    /**
     * Set only by the constructor and read by both validation and execution.
     */
    private String   id = null;

    public DeleteClusteredNodeInfoTask (String serverId) {
        this.id = serverId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // StringUtils.isNotBlank fails for null, "" and whitespace-only ids such as "  ", so any
        // of these is rejected with the given message.
        this.assertParameter("Server Id", StringUtils.isNotBlank(id), "server id can't be empty");
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>DeleteClusteredNodeTask");
        ServerInfoStorageManager.getInstance().deleteServerInfo(id, request.getStorageContext());
        TaskResult taskResult = new TaskResult();
        // A result code of 0 is set after the storage call returns normally. Failures leave as
        // exceptions and never produce a result.
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<DeleteClusteredNodeTask");
        return taskResult;
    }
}
