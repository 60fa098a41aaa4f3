/*
 * Adapts a SavedSearchCriteria object to RetrieveSavedSearchesTask and turns its array result into
 * a list. executeTask reads the type filter, id list, retrieval type and sort criteria from the
 * criteria. It converts the id list to an array, runs the delegate task with the same request and
 * session, and wraps the searches it finds. Validation requires only that the criteria object is
 * present; each field inside it may be null.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SavedSearchCriteria;
import com.eldanex.search.SavedSearchSortCriteria;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class RetrieveSavedSearchesByCriteriaTask extends TeamsTask<List<Search>>
{
    private static final Log log = LogFactory.getLog(RetrieveSavedSearchesByCriteriaTask.class);

    /**
     * The criteria are read only in executeTask; the task never changes them.
     */
    private SavedSearchCriteria _criteria;
    
    /*
     * Constructor
     */
    public RetrieveSavedSearchesByCriteriaTask(SavedSearchCriteria criteria)
    {
        _criteria = criteria;
    }
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        assertParameterNotNull("criteria", _criteria);
    }
    
    @Override
    protected TaskResult<List<Search>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        
        //
        // obtain pertinent criteria from the criteria entity
        //
        String typeFilter = _criteria.getTypeFilter();
        List<TeamsNumberIdentifier> searchIdList = _criteria.getSearchIdList();
        SearchConstants.SaveSearchRetrievalType retrievalType = _criteria.getRetrievalType();
        SavedSearchSortCriteria sortCriteria = _criteria.getSortCriteria();
        
        //
        // Obtain saved searches based on the specified criteria
        //    
        TeamsNumberIdentifier[] searchIds = null;
        
        // A null id list and an empty one both reach RetrieveSavedSearchesTask as a null array
        // rather than an empty array.
        if(searchIdList != null && !searchIdList.isEmpty())
        {
            searchIds = searchIdList.toArray(new TeamsNumberIdentifier[0]);
        }
        
        RetrieveSavedSearchesTask task = new RetrieveSavedSearchesTask(searchIds, typeFilter,
            retrievalType, sortCriteria);
    
        //
        // Retrieve result
        //
        TaskResult<Search[]> origResult = task.execute(request, session);
        // The delegate task already ran its own validation and execution inside execute, so this
        // reads only its result object.
        Search[] searches = origResult.getResultObject();
        
        List<Search> searchList = null;
        
        // A null or zero-length array becomes a new empty list, so callers never receive null.
        if(searches == null || searches.length == 0)
        {
            //
            // no searches found, return an empty list
            //
            searchList = new ArrayList<Search>(); 
        }
        else
        {
            // Arrays.asList gives a fixed-size list backed by the array, so add or remove on it
            // throws UnsupportedOperationException. The empty-result branch returns a resizable
            // ArrayList instead.
            searchList = Arrays.asList(searches);
        }

        //
        // construct return object
        //
        
        TaskResult<List<Search>> taskResult = new TaskResult<List<Search>>();
        // The list is set directly on the result, with no copy.
        taskResult.setResultObject(searchList);
        
        log.trace("<<executeTask()");
        
        return taskResult;
    }

}
