/*
 * Retrieves the values stored for one transformer argument, identified by a TeamsNumberIdentifier,
 * and returns them as a list. The id is fixed at construction, and validation rejects a null id.
 * executeTask passes the id with the request's storage context to the TransformerStorageManager
 * singleton before wrapping the returned list in a TaskResult.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformerArgumentValue;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of TransformerArgumentValue based on given transformer argument ID.
 * 
 */
public class RetrieveTransformerArgumentValuesByArgumentIdTask extends TeamsTask<List<TransformerArgumentValue>>
{

    private static final Log log = LogFactory.getLog(RetrieveTransformerArgumentValuesByArgumentIdTask.class);
    /**
     * Holds the argument id given to the constructor, whose parameter is named
     * transformerAttributeId.
     */
    private TeamsNumberIdentifier transformerArgumentId = null;


    public RetrieveTransformerArgumentValuesByArgumentIdTask(TeamsNumberIdentifier transformerAttributeId)
    {
        this.transformerArgumentId = transformerAttributeId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // The parameter name reported on failure is transformerAttributeId, matching the
        // constructor parameter rather than this field.
        super.assertParameterNotNull("transformerAttributeId", transformerArgumentId);
    }

    /**
     * Retrieves list of TransformerArgumentValue based on given TransformerArgument id
     *
     */
    @Override
    protected TaskResult<List<TransformerArgumentValue>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        TaskResult<List<TransformerArgumentValue>> taskResult = new TaskResult<List<TransformerArgumentValue>>();
        // Values come back in whatever order the storage manager returns them; this task does no
        // sorting or filtering.
        List<TransformerArgumentValue> result  = TransformerStorageManager.getInstance().retrieveTransformerArgumentValues(transformerArgumentId, request.getStorageContext());

        taskResult.setResultObject(result);

        log.trace("<<executeTask()");

        return taskResult;
    }
}
