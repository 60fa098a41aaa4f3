/*
 * Returns the saved searches the storage manager links to one metadata field, for system
 * administrators only. validateRequestAndParameters checks, in order, the session, administrator
 * rights, the field id and the condition type. executeTask then confirms the field exists through
 * a nested RetrieveFieldsTask before asking SearchEntityStorageManager for the searches.
 * executeTask dereferences _fieldId without its own null check, so it relies on that validation
 * having passed.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.task.RetrieveFieldsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of Saved Searches that are restricted based on a field.
 */
public final class RetrieveSavedSearchListByFieldIdTask extends TeamsTask<List<Search>>
{
    private static final Log log = LogFactory.getLog(RetrieveSavedSearchListByFieldIdTask.class);

    private Boolean _getCriteriaFlag;
    /**
     * Selects which condition list is matched. Only the exact, case-sensitive strings "user" and
     * "fixed" pass validation, so "Fixed" is rejected.
     */
    private String _conditionType;
    private TeamsIdentifier _fieldId;
    
    public RetrieveSavedSearchListByFieldIdTask(TeamsIdentifier fieldId, String conditionType, Boolean getCriteriaFlag)
    {
        _fieldId = fieldId;
        _conditionType = conditionType;
        _getCriteriaFlag = getCriteriaFlag;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
    	throws BaseTeamsException
    {
        // The null check comes first because the administrator check below calls a method on the
        // session.
        if (session == null)
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by field with a null SecuritySession.");
        }
        
    	// Non-administrators get a BaseTeamsException carrying a message key, while missing or bad
    	// arguments get IllegalArgumentException.
    	if (!session.isSystemAdministrator())
    	{
    		throw new BaseTeamsException("message.error.search.not.system.admin","this method restricted to system administrators");
    	}
    	
        if (_fieldId == null)
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by field with a null fieldId.");
        }
        
        if (_conditionType == null)
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by field with a null conditionType.");
        }
        if (!(_conditionType.equals("user") ||
            _conditionType.equals("fixed")))
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by field with an invalid conditionType.");
        }
    }
    
	@Override
	protected TaskResult<List<Search>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        // retrieve the field 
        RetrieveFieldsTask retrieveFieldsTask = new RetrieveFieldsTask(_fieldId.asTeamsIdArray());
        // The nested task runs through execute with the same request and session. Its raw
        // TaskResult is cast to a MetadataField array below only when it reports success.
        TaskResult result = retrieveFieldsTask.execute(request, session);
        
        boolean isValidFieldId = false;
        if (result.isResultSuccessful()) {
        	MetadataField[] fields = (MetadataField[])result.getResultObject();
        	// An unsuccessful result, a null array or an empty array all leave the flag false and
        	// end in the field-not-found exception, so the storage manager is never queried for an
        	// unknown field.
        	if (fields != null && fields.length != 0) {
        		isValidFieldId = true;
        	}
        }
        if (!isValidFieldId) {
        	throw new BaseTeamsException("message.error.search.field.not.found", "specified field does not exist");
        }
        
        // Retrieve the saved searches
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        
        // The flag, condition type and field id are passed straight through, and the returned list
        // is sent back unfiltered.
        List<Search> searchList = 
        	storageManager.retrieveSearchListByFieldId(_getCriteriaFlag, _conditionType, _fieldId, session, context);
        
        // Build the response
        TaskResult<List<Search>> taskResult = new TaskResult<List<Search>>();
        taskResult.setResultObject(searchList);

        log.trace("<<executeTask()");

        return taskResult;
	}

}
