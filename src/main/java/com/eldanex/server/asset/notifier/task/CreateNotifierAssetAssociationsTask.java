/*
 * Persists a caller-supplied list of asset-to-notifier mappings as a task with no result value.
 * The constructor stores the list, the validation hook rejects a null list through the inherited
 * parameter check, and executeTask passes that same list, with the request's storage context, to
 * the shared storage manager instance.
 */
package com.eldanex.server.asset.notifier.task;

import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.notifier.entity.AssetEventNotifierStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateNotifierAssetAssociationsTask extends TeamsTask<Void>{
    
    /**
     * Held as given and never copied or filtered here, so an empty list or null elements reach the
     * storage manager unchanged.
     */
    private List<EventNotifierAssetMapping> astChnlMap;
    
    private static final Log log = LogFactory.getLog(CreateNotifierAssetAssociationsTask.class);
        
    public CreateNotifierAssetAssociationsTask(List<EventNotifierAssetMapping> astChnlMap) {
       this.astChnlMap = astChnlMap;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>validateRequestAndParameters");
        
        this.assertParameterNotNull("asset channel map", this.astChnlMap);
        
        log.debug("<<validateRequestAndParameters");
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>executeTask");
        
        // Nothing is ever set on this result; for a Void task, the empty result is returned once
        // the storage call finishes without throwing.
        final TaskResult<Void> taskResult = new TaskResult<Void>();
        
        AssetEventNotifierStorageManager.Instance.createNotifierAssetsMapping(this.astChnlMap, 
                request.getStorageContext());
        
        log.debug(">>executeTask");
        
        return taskResult;
    }

}
