/*
 * Fetches the info of every transformer using the supplied sort options and returns it as a list.
 * The constructor ensures the sort option list is never empty, and validation accepts any request.
 * executeTask hands the sort options and the request's storage context to the
 * TransformerStorageManager singleton before wrapping the returned list in a TaskResult.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInfoSortOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves all transformer info from the repository.
 *
 */
public class RetrieveAllTransformerInfoTask extends TeamsTask<List<TransformerInfo>>
{

    private static final Log log = LogFactory.getLog(RetrieveAllTransformerInfoTask.class);
    /**
     * This field is package-private and is never null or empty once the constructor finishes.
     */
    List<TransformerInfoSortOptions> sortOptions = null;

    public RetrieveAllTransformerInfoTask(List<TransformerInfoSortOptions> sortOptions)
    {
        // With no sort options given, a single default TransformerInfoSortOptions is used, so both
        // null and an empty list end up as a one-element list; otherwise the caller's list is used
        // as is.
        if (sortOptions == null || sortOptions.size() == 0)
        {
            TransformerInfoSortOptions sortOption = new TransformerInfoSortOptions();
            this.sortOptions = new ArrayList<TransformerInfoSortOptions>();
            this.sortOptions.add(sortOption);
        } else
        {
            this.sortOptions = sortOptions;
        }

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    }

    /**
     * Retrieves all transformer info
     *
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

        log.trace(">>executeTask()");

        List<TransformerInfo> listOfTransformers = new ArrayList<TransformerInfo>();

        listOfTransformers = TransformerStorageManager.getInstance().retrieveAllTransformerInfo(sortOptions, request.getStorageContext());
        TaskResult<List<TransformerInfo>> taskResult = new TaskResult<List<TransformerInfo>>();
        taskResult.setResultObject(listOfTransformers);

        log.trace("<<executeTask()");
        return taskResult;
    }
}
