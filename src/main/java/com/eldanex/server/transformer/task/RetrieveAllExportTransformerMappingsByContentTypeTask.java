/*
 * Looks up the export transformer mappings registered for one content type and hands them back as
 * a list of TransformerInfo. The content type is fixed when the task is built.
 * validateRequestAndParameters rejects it when null. executeTask passes it unchanged, together
 * with the request's storage context, to the TransformerMappingStorageManager singleton, then
 * wraps the returned list in a TaskResult without filtering it here.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerMappingStorageManager;
import com.eldanex.transformer.TransformerInfo;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllExportTransformerMappingsByContentTypeTask
        extends TeamsTask<List<TransformerInfo>>
{
    private static final Log log = LogFactory.getLog(RetrieveAllExportTransformerMappingsByContentTypeTask.class);

    /**
     * Content type to match; it is set only by the constructor and read by both validation and
     * execution.
     */
    private String _contentType;

    public RetrieveAllExportTransformerMappingsByContentTypeTask(
            String contentType)
    {
        _contentType = contentType;
    }

    @Override
    protected void validateRequestAndParameters(
            TaskRequest request,
            SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("contentType", _contentType);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>RetrieveAllTransformersByContentType");

        List<TransformerInfo> transformerList =
                TransformerMappingStorageManager.getInstance().retrieveAllExportTransformerMappingsByContentType(
                        _contentType, request.getStorageContext());

        TaskResult<List<TransformerInfo>> taskResult = new TaskResult<List<TransformerInfo>>();
        taskResult.setResultObject(transformerList);

        log.trace("<<RetrieveAllTransformersByContentType");
        return taskResult;
    }
}
