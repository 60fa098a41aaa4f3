/*
 * Fetches every media analysis metadata group, of all types, from the storage manager singleton
 * using the request's storage context, and returns the list inside a TaskResult. It keeps no state
 * of its own and takes no parameters, so nothing has to be set up before the task runs.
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

public class RetrieveMediaAnalysisMetadataGroupsTask extends TeamsTask<List<MediaAnalysisMetadataGroup>> {

    private static final Log log = LogFactory.getLog(RetrieveMediaAnalysisMetadataGroupsTask.class);

    @Override
    protected TaskResult<List<MediaAnalysisMetadataGroup>> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>>RetrieveMediaAnalysisMetadataGroupsTask");

        // Unlike the by-type task, no type filter is passed; only the request's storage context
        // decides which stored groups are read.
        List<MediaAnalysisMetadataGroup> listOfGroups = MediaAnalysisMetadataStorageManager.getInstance().retrieveMediaAnalysisMetadataGroups(request.getStorageContext());

        TaskResult<List<MediaAnalysisMetadataGroup>> taskResult = new TaskResult<List<MediaAnalysisMetadataGroup>>();
        taskResult.setResultObject(listOfGroups);

        log.trace("<<<RetrieveMediaAnalysisMetadataGroupsTask");

        return taskResult;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        //nothing to do here....no validation on the request
    }

}
