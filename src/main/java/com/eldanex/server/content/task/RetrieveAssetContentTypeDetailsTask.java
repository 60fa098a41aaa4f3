/*
 * Looks up a single asset content type by its code and returns it in a task result with result
 * code 0. validateRequestAndParameters rejects a null code. executeTask passes the code and the
 * request's storage context to the ContentTypeStorageManager singleton.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.entity.ContentTypeStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class will retrieve the AssetContentType details with the given code.
 *
 */
public class RetrieveAssetContentTypeDetailsTask extends TeamsTask<AssetContentType>
{
    private static final Log log = LogFactory.getLog(RetrieveAssetContentTypeDetailsTask.class);

    /**
     * Lookup key handed unchanged to the storage manager; set only through the constructor.
     */
    private String _code;

    public RetrieveAssetContentTypeDetailsTask(String code)
    {
        _code = code;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        super.assertParameterNotNull("code", _code);
    }

    protected TaskResult<AssetContentType> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>>RetrieveAssetContentTypeDetailsTask");
        ContentTypeStorageManager manager = ContentTypeStorageManager.getInstance();
        // Whatever the manager returns is placed in the result without a check here, so a code
        // with no match is passed through as is.
        AssetContentType contentTypeInfo = manager.retrieveAssetContentTypeDetails(_code, request.getStorageContext());
        TaskResult<AssetContentType> result = new TaskResult<AssetContentType>();
        result.setResultObject(contentTypeInfo);
        // The success code is set explicitly; nothing in this task sets any other code.
        result.getResultDetails().setResultCode(0);

        log.debug("<<<RetrieveAssetContentTypeDetailsTask");

        return result;
    }

}
