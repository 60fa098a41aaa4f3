/*
 * Reads the configuration attributes of a single transformer as a map of string keys to string
 * values. The constructor stores the transformer id and fills in a default sort option when none
 * is given. validateRequestAndParameters rejects a null id. executeTask passes the id, the sort
 * options and the request's storage context to the TransformerStorageManager singleton and wraps
 * the returned map in a TaskResult.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformerConfigAttributeSortOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllTransformerConfigurationAttributeTask extends TeamsTask<Map<String, String>>
{

    private static final Log log = LogFactory.getLog(RetrieveAllTransformerConfigurationAttributeTask.class);
    private TeamsIdentifier transformerId = null;
    /**
     * This field is package-private and is never null or empty after construction, so the storage
     * call always receives at least one sort option.
     */
    List<TransformerConfigAttributeSortOptions> sortOptions = null;

    public RetrieveAllTransformerConfigurationAttributeTask(TeamsIdentifier transformerId, List<TransformerConfigAttributeSortOptions> sortOptions)
    {
        this.transformerId = transformerId;
        // A null or empty list is replaced by a new list holding one
        // TransformerConfigAttributeSortOptions built with its no-argument constructor; a
        // non-empty list is kept as the caller passed it.
        if (sortOptions == null || sortOptions.size() == 0)
        {
            this.sortOptions = new ArrayList<TransformerConfigAttributeSortOptions>();
            TransformerConfigAttributeSortOptions sortOption = new TransformerConfigAttributeSortOptions();
            this.sortOptions.add(sortOption);
        } else
        {
            this.sortOptions = sortOptions;
        }
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        super.assertParameterNotNull("transformerId", transformerId);
    }

    @Override
    protected TaskResult<Map<String, String>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        Map<String, String> transformerConfigAttrs = TransformerStorageManager.getInstance().retrieveTransformerConfigAttr(transformerId, sortOptions, request.getStorageContext());
        TaskResult<Map<String, String>> taskResult = new TaskResult<Map<String, String>>();
        taskResult.setResultObject(transformerConfigAttrs);

        log.trace("<<executeTask()");

        return taskResult;
    }
}
