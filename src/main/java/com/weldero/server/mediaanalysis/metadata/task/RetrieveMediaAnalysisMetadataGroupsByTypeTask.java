/*
 * Fetches the media analysis metadata groups of one type, IMAGE or VIDEO, from the storage manager
 * singleton and wraps the list in a TaskResult. The type is fixed at construction and held in a
 * field. validateRequestAndParameters checks it, and executeTask passes it with the request's
 * storage context to the storage manager's by-type lookup.
 */
package com.weldero.server.mediaanalysis.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediaanalysis.metadata.MediaAnalysisMetadataGroup;
import com.weldero.server.mediaanalysis.metadata.entity.MediaAnalysisMetadataStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMediaAnalysisMetadataGroupsByTypeTask extends TeamsTask<List<MediaAnalysisMetadataGroup>> {
    
    private static final Log log = LogFactory.getLog(RetrieveMediaAnalysisMetadataGroupsByTypeTask.class);
    /**
     * Set only by the constructor and never changed afterwards; null is accepted here and left for
     * validateRequestAndParameters to check.
     */
    private String type = null;
    
    public RetrieveMediaAnalysisMetadataGroupsByTypeTask(String type) {
        this.type = type;
    }
    
    @Override
    protected TaskResult<List<MediaAnalysisMetadataGroup>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>RetrieveMediaAnalysisMetadataGroupsByTypeTask");
        
        // The list is handed back exactly as the storage manager returns it, with no copying or
        // filtering in this task.
        List<MediaAnalysisMetadataGroup> listOfGroups = MediaAnalysisMetadataStorageManager.getInstance().retrieveMediaAnalysisMetadataGroupsByType(type, request.getStorageContext());
        
        TaskResult<List<MediaAnalysisMetadataGroup>> taskResult = new TaskResult<List<MediaAnalysisMetadataGroup>>();
        taskResult.setResultObject(listOfGroups);
        
        log.trace("<<<RetrieveMediaAnalysisMetadataGroupsByTypeTask");
        
        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // The null check is listed first because type.equals below would throw
        // NullPointerException on a null type; the comparison is case-sensitive, so "image" or
        // "Video" fail it.
        this.assertParameterNotNull("type", type);
        this.assertParameter("type", type.equals("IMAGE") || type.equals("VIDEO"), "Type must either be IMAGE or VIDEO");
    }

}
