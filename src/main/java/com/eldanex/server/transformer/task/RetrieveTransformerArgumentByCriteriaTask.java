/*
 * Retrieves the transformer arguments that match a TransformerArgumentCriteria and returns them as
 * a list. The criteria object is given at construction, and validation rejects only a null
 * criteria without inspecting its contents. executeTask passes the criteria with the request's
 * storage context to the TransformerStorageManager singleton and wraps the returned list in a
 * TaskResult.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformerArgument;
import com.eldanex.transformer.TransformerArgumentCriteria;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of TransformerArgument based on given criteria.
 *
 */
public class RetrieveTransformerArgumentByCriteriaTask extends TeamsTask<List<TransformerArgument>>
{

    private static final Log log = LogFactory.getLog(RetrieveTransformerArgumentByCriteriaTask.class);
    /**
     * Set once by the constructor; how its fields are interpreted is left to the storage manager.
     */
    private TransformerArgumentCriteria transformerArgumentCriteria = null;

    public RetrieveTransformerArgumentByCriteriaTask(TransformerArgumentCriteria transformerArgumentCriteria)
    {
        this.transformerArgumentCriteria = transformerArgumentCriteria;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only presence is checked; a criteria with any field values passes through to the storage
        // layer unchanged.
        super.assertParameterNotNull("transformerArgumentCriteria", transformerArgumentCriteria);
    }

    /**
     * Retrieves the TransformerArgument based on given criteria.
     *
     */
    @Override
    protected TaskResult<List<TransformerArgument>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        TaskResult<List<TransformerArgument>> taskResult = new TaskResult<List<TransformerArgument>>();
        List<TransformerArgument> result = new ArrayList<TransformerArgument>();
        // Whatever list the storage manager returns becomes the result without further filtering
        // here.
        result = TransformerStorageManager.getInstance().retrieveTransformerArgumentByCriteria(transformerArgumentCriteria, request.getStorageContext());

        taskResult.setResultObject(result);

        log.trace("<<executeTask()");

        return taskResult;
    }
}
