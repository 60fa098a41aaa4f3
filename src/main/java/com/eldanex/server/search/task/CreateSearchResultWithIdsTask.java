package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create SearchResult from list of ids.
 * 
 */
public final class CreateSearchResultWithIdsTask extends
        TeamsTask<TeamsNumberIdentifier> {

    private static final Log log = LogFactory
            .getLog(CreateSearchResultWithIdsTask.class);

    private TeamsIdentifier[] _searchResultIds;
    
    /**
     * Constructor for creating a search result from an array of IDs.
     * 
     * @param searchResultIds
     *            The list of IDs
     */
    public CreateSearchResultWithIdsTask(TeamsIdentifier[] searchResultIds) {
        _searchResultIds = searchResultIds;
    }
    
    /**
     * Implementation of
     * {@link TeamsTask#executeTask(TaskRequest, SecuritySession)}
     */
    @Override
    protected TaskResult<TeamsNumberIdentifier> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        
        log.trace(">>executeTask()");

        TeamsNumberIdentifier searchResultId = new SearchResultEntityStorageManager().createSearchResultWithIds(_searchResultIds, request.getStorageContext(), session);

        TaskResult<TeamsNumberIdentifier> result = new TaskResult<TeamsNumberIdentifier>();
        result.setResultObject(searchResultId);
        
        log.trace("<<executeTask()");
        return result;
    }

    /**
     * Setter for search result ids
     * 
     * @param searchResultIds
     *          The list of search result ids
     */
    public void setSearchResultIds(TeamsIdentifier[] searchResultIds) {
        this._searchResultIds = searchResultIds;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) {
    }

}
