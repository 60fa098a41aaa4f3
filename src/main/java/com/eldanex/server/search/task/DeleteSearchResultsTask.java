package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to delete a list of search results
 */
public final class DeleteSearchResultsTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(DeleteSearchResultsTask.class);

    private long[] _searchResultIds;

    /**
     * Constructor for task to delete search results
     * 
     * @param searchResultIds
     *            The list of search result ids
     */
    public DeleteSearchResultsTask(long[] searchResultIds) {
        setSearchResultIds(searchResultIds);
    }

    /**
     * Implementation of {@link TeamsTask#executeTask(TaskRequest, SecuritySession)}
     */
    @Override
    protected TaskResult executeTask(TaskRequest taskRequest,
            SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>executeTask()");

        SearchResultEntityStorageManager storageManager = new SearchResultEntityStorageManager();
        StorageContext storageContext = taskRequest.getStorageContext();

        for (int i = 0; i < _searchResultIds.length; i++) {
            storageManager.deleteSearchResultWithId(_searchResultIds[i], storageContext);
        }

        log.trace("<<executeTask()");
        return new TaskResult();
    }

    /**
     * Setter for search result ids
     * 
     * @param searchResultIds
     *            The list of search result ids
     */
    public void setSearchResultIds(long[] searchResultIds) {
        this._searchResultIds = searchResultIds;
    }

    /**
     * Method called by execute to validate input parameters which are not
     * possible in the constructor.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
    }

}
