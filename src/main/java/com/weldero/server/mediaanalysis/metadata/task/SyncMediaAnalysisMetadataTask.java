/*
 * Regenerates the on-disk JSON configuration for one media type from stored metadata. executeTask
 * asks the storage manager singleton to render the metadata of the given type as a JSON string. It
 * then hands that string and the same type to UpdateMediaAnalysisMetadataFilesTask, and returns
 * that task's result unchanged.
 */
package com.weldero.server.mediaanalysis.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.server.mediaanalysis.metadata.entity.MediaAnalysisMetadataStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SyncMediaAnalysisMetadataTask extends TeamsTask<Boolean> {
    
    private static Log log = LogFactory.getLog(SyncMediaAnalysisMetadataTask.class);
    
    private String type = null;
    
    public SyncMediaAnalysisMetadataTask(String type) {
        this.type = type;
    }

    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>SyncMediaAnalysisMetadataTask");
        
        String json = MediaAnalysisMetadataStorageManager.getInstance().convertMediaAnalysisMetadataToJSON(type, request.getStorageContext());
        
        // This calls the file task's executeTask directly, so the call does not go through that
        // task's validateRequestAndParameters and its checks on json and type are not applied
        // here.
        TaskResult<Boolean> taskResult = new UpdateMediaAnalysisMetadataFilesTask(json, type).executeTask(request, session);
        
        log.trace("<<<SyncMediaAnalysisMetadataTask");
        
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        this.assertParameterNotNull("type", type);
        this.assertParameter("type", type.equals("IMAGE") || type.equals("VIDEO"), "Type must either be IMAGE or VIDEO");
    }

}
