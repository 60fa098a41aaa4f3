/*
 * Fetches all media analysis metadata mappings from the storage manager singleton, using the
 * storage context carried by the request, and returns them wrapped in a TaskResult. The task has
 * no fields besides its logger, so it needs no constructor arguments and every instance behaves
 * alike.
 */
package com.weldero.server.mediaanalysis.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataMapping;
import com.weldero.server.mediaanalysis.metadata.entity.MediaAnalysisMetadataStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMediaAnalysisMetadataMappingsTask extends TeamsTask<List<MediaAnalysisMetadataMapping>> {
    
    private static final Log log = LogFactory.getLog(RetrieveMediaAnalysisMetadataMappingsTask.class);

    @Override
    protected TaskResult<List<MediaAnalysisMetadataMapping>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>RetrieveMediaAnalysisMetadataMappingsTask");
        
        // The storage context comes from the request rather than the task, so the same task
        // instance reads whatever store the caller's request points at.
        List<MediaAnalysisMetadataMapping> listOfMappings = MediaAnalysisMetadataStorageManager.getInstance().retrieveMediaAnalysisMetadataMappings(request.getStorageContext());
        
        TaskResult<List<MediaAnalysisMetadataMapping>> taskResult = new TaskResult<List<MediaAnalysisMetadataMapping>>();
        // The list becomes the result object unchanged, so whatever the storage manager returns,
        // empty or otherwise, reaches the caller as is.
        taskResult.setResultObject(listOfMappings);
        
        log.trace("<<<RetrieveMediaAnalysisMetadataMappingsTask");
        
        return taskResult;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // No validation needed here...there are no parameters on this request
    }
    
}
