/*
 * Returns the search configurations the storage manager links to one metadata field, for system
 * administrators only. validateRequestAndParameters checks the session, then administrator rights,
 * then the field id. executeTask confirms the field exists with a nested RetrieveFieldsTask and
 * only then queries SearchEntityStorageManager. Unlike the saved-search version there is no
 * condition type, so the storage call receives only the flag and the field id.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.search.SearchConfiguration;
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
 * Retrieves a list of SearchConfigurations that are restricted based on a field.
 */
public final class RetrieveSearchConfigurationListByFieldIdTask extends TeamsTask<List<SearchConfiguration>>
{
    private static final Log log = LogFactory.getLog(RetrieveSearchConfigurationListByFieldIdTask.class);

    /**
     * Passed through unchanged to retrieveSearchConfigurationList. A null value is not rejected
     * here.
     */
    private Boolean _getCriteriaFlag;
    private TeamsIdentifier _fieldId;
    
    public RetrieveSearchConfigurationListByFieldIdTask(TeamsIdentifier fieldId, Boolean getCriteriaFlag)
    {
        _fieldId = fieldId;
        _getCriteriaFlag = getCriteriaFlag;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
    	throws BaseTeamsException
    {
        // Ordered before the administrator check, which calls a method on the session.
        if (session == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search configurations with a null SecuritySession.");
        }
        
    	if (!session.isSystemAdministrator())
    	{
    		// Non-administrators get a BaseTeamsException with a message key instead of the
    		// IllegalArgumentException used for missing arguments.
    		throw new BaseTeamsException("message.error.search.not.system.admin","this method restricted to system administrators");
    	}

        if (_fieldId == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search configurations by field with a null fieldId.");
        }
    }
    
	@Override
	protected TaskResult<List<SearchConfiguration>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        // retrieve the field 
        RetrieveFieldsTask retrieveFieldsTask = new RetrieveFieldsTask(_fieldId.asTeamsIdArray());
        // The raw TaskResult from the nested task's execute is cast to a MetadataField array only
        // when it reports success.
        TaskResult result = retrieveFieldsTask.execute(request, session);
        
        boolean isValidFieldId = false;
        if (result.isResultSuccessful()) {
        	MetadataField[] fields = (MetadataField[])result.getResultObject();
        	if (fields != null && fields.length != 0) {
        		isValidFieldId = true;
        	}
        }
        // A failed lookup, a null array or an empty array all end here, so the storage manager is
        // never asked about an unknown field.
        if (!isValidFieldId) {
        	throw new BaseTeamsException("message.error.search.field.not.found", "specified field does not exist");
        }
        
        // Retrieve the search configurations
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        
        // The list is returned as the storage manager built it, with no further filtering.
        List<SearchConfiguration> searchConfigurationList = 
        	storageManager.retrieveSearchConfigurationList(_getCriteriaFlag, _fieldId, session, context);
        
        // Build the response
        TaskResult<List<SearchConfiguration>> taskResult = new TaskResult<List<SearchConfiguration>>();
        taskResult.setResultObject(searchConfigurationList);

        log.trace("<<executeTask()");

        return taskResult;
	}
}
