/*
 * Deletes a batch of transformer arguments in one storage call, then broadcasts a clear of the
 * TRANSFORMER_INFO cache category on the server cache topic. Each argument is named by its number
 * id and paired with the identifier of its transformer in the constructor's map. The validation
 * hook rejects only a null map. executeTask hands the map, the request's storage context and the
 * security session to TransformerStorageManager, and broadcasts only once that call returns.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *
 * This task deletes transformer arguments by their ids.
 *
 *
 */
public class DeleteTransformerArgumentsByIdTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(DeleteTransformerArgumentsByIdTask.class);

    /**
     * Keys are argument ids and values are the owning transformer ids. Because it is a map, each
     * argument id appears at most once, while one transformer id may pair with many arguments.
     */
    private Map <TeamsNumberIdentifier, TeamsIdentifier> argumentIdToTransformerIdMap = null;

    public DeleteTransformerArgumentsByIdTask(
            Map<TeamsNumberIdentifier, TeamsIdentifier> argumentToTransformerMap) {
        super();
        this.argumentIdToTransformerIdMap = argumentToTransformerMap;
    }

    /**
     *
     * @throws BaseTeamsException if the argument to transformer map is missing.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {
        // An empty map passes this check.
        super.assertParameterNotNull("argumentToTransformerMap", argumentIdToTransformerIdMap);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        TaskResult taskResult = new TaskResult();

        //delete the transform argument object from the database
        TransformerStorageManager.getInstance().deleteTransformerArgumentsById ( this.argumentIdToTransformerIdMap,
                taskRequest.getStorageContext(), securitySession );

        //broadcast the cache clear event to all servers.
        CacheManagerBroadcastHelper brodCastCacheHelper = new CacheManagerBroadcastHelper(
                CacheConstants.CACHE_TOPIC_SERVER, new String[] { "TRANSFORMER_INFO" });
        // One broadcast covers the whole batch and is sent only if the storage call returns
        // without throwing.
        brodCastCacheHelper.clearRemoteCacheCategories();

        log.trace("<<executeTask()");

        return taskResult;

    }

}
