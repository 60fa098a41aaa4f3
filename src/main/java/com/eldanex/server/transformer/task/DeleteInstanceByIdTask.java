/*
 * Deletes one transformer instance, identified by a TeamsIdentifier, from storage, then broadcasts
 * a clear of the TRANSFORMER_INFO cache category on the server cache topic. The identifier is
 * fixed at construction, and the validation hook rejects a null id. executeTask removes the
 * instance through the TransformerInstanceStorageManager singleton in the request's storage
 * context before broadcasting, so an exception from the delete means no cache clear is sent.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerInstanceEntity;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transformer.TransformerInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This task deletes the transformer instance entity.
 *
 *
 */
public class DeleteInstanceByIdTask extends TeamsTask {

    /**
     * Unlike the other tasks, the logger is an instance field, so each task object looks it up
     * when it is constructed.
     */
    private Log log = LogFactory.getLog(DeleteInstanceByIdTask.class);
    private TeamsIdentifier transformerInstanceId = null;

    public DeleteInstanceByIdTask(TeamsIdentifier transformerInstanceId) {
        super();
        this.transformerInstanceId = transformerInstanceId;
    }

    /**
     *
     * @throws BaseTeamsException if the transformer instance id is missing.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {
        // A missing id is reported under the parameter name TransformerInstanceId; no check is
        // made here that the instance exists.
        super.assertParameterNotNull("TransformerInstanceId", transformerInstanceId);

    }

    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

        log.trace(">>executeTask()");

        // Get the transformer storage manager instance
        TransformerInstanceStorageManager<TransformerInstance, TransformerInstanceEntity> transformerInstanceStorageManager =
                TransformerInstanceStorageManager.getInstance();

        //delete the transformer instance object from the database
        transformerInstanceStorageManager.deleteTransformerInstance(this.transformerInstanceId, taskRequest.getStorageContext());

        //broadcast the cache clear event to all servers.
        CacheManagerBroadcastHelper cacheBroadcaster = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER,
                new String[]{ "TRANSFORMER_INFO" });
        cacheBroadcaster.clearRemoteCacheCategories();

        log.trace("<<executeTask()");

        // The returned result is freshly built, and this task puts nothing into it.
        return new TaskResult();

    }

}
