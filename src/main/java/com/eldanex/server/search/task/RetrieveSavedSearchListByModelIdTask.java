/*
 * Returns the saved searches whose conditions restrict the metadata model field to one given
 * model, for system administrators only. Validation mirrors the by-field task: session,
 * administrator rights, model id, then a condition type of "user" or "fixed". executeTask first
 * converts the model id to its legacy integer id and loads every search tied to the model field.
 * It then walks each search's conditions and removes, in place, each search with no model
 * condition whose trimmed value equals that legacy id.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.task.RetrieveModelsTask;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves a list of Saved Searches that are restricted based on a model.
 */
public final class RetrieveSavedSearchListByModelIdTask extends TeamsTask<List<Search>>
{
    private static final Log log = LogFactory.getLog(RetrieveSavedSearchListByModelIdTask.class);

    /**
     * Chooses where conditions come from: true reads them off each loaded Search, false fetches
     * them per search. Being a Boolean, a null value throws NullPointerException when unboxed in
     * executeTask.
     */
    private Boolean _getCriteriaFlag;
    private String _conditionType;
    private TeamsIdentifier _modelId;
    
    public RetrieveSavedSearchListByModelIdTask(TeamsIdentifier modelId, String conditionType, Boolean getCriteriaFlag)
    {
        _modelId = modelId;
        _conditionType = conditionType;
        _getCriteriaFlag = getCriteriaFlag;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
    	throws BaseTeamsException
    {
        if (session == null)
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by model with a null SecuritySession.");
        }
        
    	if (!session.isSystemAdministrator())
    	{
    		throw new BaseTeamsException("message.error.search.not.system.admin","this method restricted to system administrators");
    	}
    	
        if (_modelId == null)
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by model with a null modelId.");
        }
        
        if (_conditionType == null)
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by model with a null conditionType.");
        }
        if (!(_conditionType.equals("user") ||
            _conditionType.equals("fixed")))
        {
            throw new IllegalArgumentException("Cannot retrieve saved searches by model with an invalid conditionType.");
        }
    }
    
	@Override
	protected TaskResult<List<Search>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        // Convert the model id to a legacy id
        int legacyModelId = convertModelIdToLegacyId(request, session);
        log.trace("model id is: " + legacyModelId);
        
        // Retrieve the saved searches
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        
        // The field id is fixed to the model field constant, so this returns every search with a
        // condition on any model. The loop below narrows it to the one model.
        List<Search> searchList = 
        	storageManager.retrieveSearchListByFieldId(_getCriteriaFlag, _conditionType, MetadataFieldConstants.METADATA_FIELD_ID__MODEL, session, context);
        
        // Remove all searches that are not restricted by this model
        Iterator<Search> iter = searchList.iterator();
        while (iter.hasNext())
        {
        	Search search = iter.next();
        	List<SearchCondition> conditionList;
        	// Both branches pick the fixed list for "fixed" and the user list for "user". Without
        	// criteria, each search costs one retrieveFieldedConditions call through the storage
        	// context's Hibernate session, keyed by the search id.
        	if (_getCriteriaFlag)
        	{
	            if (_conditionType.equals("fixed"))
	            {
	            	conditionList = search.getFixedConditionList();
	            } else {
	            	conditionList = search.getConditionList();
	            }
        	} else {
	            if (_conditionType.equals("fixed"))
	            {
	            	conditionList = SearchEntityStorageManager.retrieveFieldedConditions(SearchEntityStorageManager.ConditionListType.FIXED, 
	            			search.getId(), context.getHibernateSession());
	            } else {
	            	conditionList = SearchEntityStorageManager.retrieveFieldedConditions(SearchEntityStorageManager.ConditionListType.USER, 
	            			search.getId(), context.getHibernateSession());
	            }
        	}
        	boolean foundRestriction = false;
        	Iterator<SearchCondition> condition_iter = conditionList.iterator();
        	// The scan stops at the first matching condition. Conditions of other types,
        	// conditions on other fields and conditions with null values are skipped.
        	while ((condition_iter.hasNext()) && (!foundRestriction))
        	{
        		SearchCondition condition = condition_iter.next();
        		if (condition instanceof SearchMetadataCondition)
        		{
        			SearchMetadataCondition metadataCondition = (SearchMetadataCondition)condition;
        			if (MetadataFieldConstants.METADATA_FIELD_ID__MODEL.equals(metadataCondition.getMetadataFieldId()))
        			{
        				String value = metadataCondition.getValue();
        				if (value != null)
        				{
                			// Matching is on text. With legacy id 42, a value of " 42 " matches
                			// after trimming, but "042" or "42.0" does not.
                			if (value.trim().equals(String.valueOf(legacyModelId)))
                			{
                				foundRestriction = true;
                			}
        				}
        			}
        		}
        	}
        	// Removal goes through the iterator, which avoids ConcurrentModificationException but
        	// edits the storage manager's list itself, so that list must support Iterator.remove.
        	if (!foundRestriction)
        	{
        		// we didn't find a restriction to this model, so remove it from our list!
        		iter.remove();
        	}
        }
        
        // Build the response
        TaskResult<List<Search>> taskResult = new TaskResult<List<Search>>();
        taskResult.setResultObject(searchList);

        log.trace("<<executeTask()");

        return taskResult;
	}
	
	/**
	 * Calls RetrieveModelsTask's executeTask directly with this request and session and casts its
	 * result object to MetadataModelEntity. It returns the legacy id of the model that entity
	 * wraps.
	 */
	private int convertModelIdToLegacyId(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
        RetrieveModelsTask retrieveModelsTask = new RetrieveModelsTask(_modelId);
        TaskResult result = retrieveModelsTask.executeTask(request, session);
        MetadataModelEntity modelEntity = (MetadataModelEntity)result.getResultObject();
        MetadataModel model = modelEntity.getModel();
        return model.getLegacyId();
	}

}
