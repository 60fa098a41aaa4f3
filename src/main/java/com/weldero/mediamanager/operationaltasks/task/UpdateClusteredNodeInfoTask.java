/*
 * Task that writes a changed protocol and port for one clustered node onto its stored record. It
 * holds the ServerInfo given at construction and passes it to ServerInfoStorageManager together
 * with the request's storage context. On normal completion it returns a result with code 0.
 */
package com.weldero.mediamanager.operationaltasks.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.operationaltasks.ServerInfo;
import com.weldero.mediamanager.operationaltasks.entity.ServerInfoStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateClusteredNodeInfoTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(UpdateClusteredNodeInfoTask.class);
    private ServerInfo serverInfo = null;

    public UpdateClusteredNodeInfoTask (ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>UpdateClusteredNodeInfoTask");
        ServerInfoStorageManager.getInstance().updateServerInfo(serverInfo, request.getStorageContext());
        TaskResult taskResult = new TaskResult();
        // The result carries only a code of 0. The updated entity returned by the storage manager
        // is not placed in the result.
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<UpdateClusteredNodeInfoTask");
        return taskResult;
    }
}
