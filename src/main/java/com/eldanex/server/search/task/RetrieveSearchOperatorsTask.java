package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchOperatorEntityStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task knows how to retrieve the list of all available search operators
 * that the user can choose from in criteria rows.  These operators are usually
 * determined by a particular datatype.
 */
public final class RetrieveSearchOperatorsTask extends TeamsTask<List> {

    private static final Log log = LogFactory.getLog(RetrieveSearchOperatorsTask.class);

    private String[] _datatypes = null;

    /**
     * Fails on purpose so the task cannot be built without a list of datatypes.
     */
    public RetrieveSearchOperatorsTask() {
        throw new IllegalArgumentException("the empty constructor is not valid for this class.  use alternative constructor.");
    }

    public RetrieveSearchOperatorsTask(String[] datatypes) {
        // The array is kept as given, and null is not rejected, because validation accepts every
        // parameter.
        _datatypes = datatypes;
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    public TaskResult<List> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        SearchOperatorEntityStorageManager storageManager = new SearchOperatorEntityStorageManager();
        // The raw List is returned unchecked as whatever collection the storage manager builds.
        List searchOperatorEntityList = (List) storageManager.retrieveSearchOperatorsAsCollection(_datatypes, taskRequest.getStorageContext());

        TaskResult<List> taskResult = new TaskResult<List>();
        taskResult.getResultDetails().setResultObject(searchOperatorEntityList);
        taskResult.getResultDetails().setResultCode(0);
        log.trace("<<executeTask()");
        return taskResult;
    }

    /* (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) {
        // Nothing to validate.  This class allows all parameters.
    }
}
