/*
 * Task that reads every clustered-node record and returns the entities as the result object. The
 * result object is read and cast by OperationalBean.getAllServerNodesInfo.
 */
package com.weldero.mediamanager.operationaltasks.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.operationaltasks.entity.ServerInfoEntity;
import com.weldero.mediamanager.operationaltasks.entity.ServerInfoStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetClusteredNodesInfoTask extends TeamsTask {
    private static final Log log = LogFactory.getLog(GetClusteredNodesInfoTask.class);

    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
    }

    @Override
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
        log.debug(">>>GetClusterNodesTask");
        List<ServerInfoEntity> serverInfoEntityList = ServerInfoStorageManager.getInstance().getAllServerInfo(taskRequest.getStorageContext());
        TaskResult taskResult = new TaskResult();
        // The raw entity list is stored as the result object. It is not converted to ServerInfo
        // here; the caller does that conversion.
        taskResult.setResultObject(serverInfoEntityList);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<GetClusterNodesTask");
        return taskResult;
    }
}
