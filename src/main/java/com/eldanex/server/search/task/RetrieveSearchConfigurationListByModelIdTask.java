/*
 * Returns the search configurations whose fixed conditions restrict the metadata model field to
 * one given model, for system administrators only. Validation checks the session, administrator
 * rights and the model id. executeTask converts the model id to its legacy integer id and loads
 * all configurations tied to the model field. It then removes, in place, each configuration with
 * no fixed model condition whose trimmed value equals that id. Only fixed conditions are examined,
 * unlike the saved-search version, which can also check user conditions.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConfiguration;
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
 * Retrieves a list of SearchConfigurations that are restricted based on a model.
 */
public final class RetrieveSearchConfigurationListByModelIdTask extends TeamsTask<List<SearchConfiguration>>
{
    private static final Log log = LogFactory.getLog(RetrieveSearchConfigurationListByModelIdTask.class);

    /**
     * True reads the fixed conditions from each configuration's loaded Search; false fetches them
     * by configuration id. A null value throws NullPointerException when unboxed in executeTask.
     */
    private Boolean _getCriteriaFlag;
    private TeamsIdentifier _modelId;
    
    public RetrieveSearchConfigurationListByModelIdTask(TeamsIdentifier modelId, Boolean getCriteriaFlag)
    {
        _modelId = modelId;
        _getCriteriaFlag = getCriteriaFlag;
    }

    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) 
    	throws BaseTeamsException
    {
        if (session == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search configurations with a null SecuritySession.");
        }
        
    	if (!session.isSystemAdministrator())
    	{
    		throw new BaseTeamsException("message.error.search.not.system.admin","this method restricted to system administrators");
    	}
    	
        if (_modelId == null)
        {
            throw new IllegalArgumentException("Cannot retrieve search configurations by model with a null modelId.");
        }
    }
    
	@Override
	protected TaskResult<List<SearchConfiguration>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        
        // Convert the model id to a legacy id
        int legacyModelId = convertModelIdToLegacyId(request, session);
        log.trace("model id is: " + legacyModelId);
        
        // Retrieve the search configurations
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        
        // Queries by the model field constant, not by _modelId, so every configuration restricted
        // on any model comes back and the loop below narrows the list.
        List<SearchConfiguration> searchConfigurationList = 
        	storageManager.retrieveSearchConfigurationList(_getCriteriaFlag, MetadataFieldConstants.METADATA_FIELD_ID__MODEL, session, context);
        
        // Remove all searches that are not restricted by this model
        Iterator<SearchConfiguration> iter = searchConfigurationList.iterator();
        while (iter.hasNext())
        {
        	SearchConfiguration config = iter.next();
        	List<SearchCondition> fixedConditionList;
        	if (_getCriteriaFlag)
        	{
        		fixedConditionList = config.getSearch().getFixedConditionList();
        	} else {
            	// Costs one retrieveFieldedConditions call per configuration through the storage
            	// context's Hibernate session, keyed by the configuration's own id rather than its
            	// Search's id.
            	fixedConditionList = SearchEntityStorageManager.retrieveFieldedConditions(SearchEntityStorageManager.ConditionListType.FIXED, 
        			config.getId(), context.getHibernateSession());
        	}
        	boolean foundRestriction = false;
        	Iterator<SearchCondition> condition_iter = fixedConditionList.iterator();
        	// Stops at the first match. Non-metadata conditions, conditions on other fields and
        	// null values are skipped. For legacy id 7, " 7" matches after trimming but "07" does
        	// not.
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
                			if (value.trim().equals(String.valueOf(legacyModelId)))
                			{
                				foundRestriction = true;
                			}
        				}
        			}
        		}
        	}
        	// Removing through the iterator avoids ConcurrentModificationException but edits the
        	// storage manager's list itself, so that list must support Iterator.remove.
        	if (!foundRestriction)
        	{
        		// we didn't find a restriction to this model, so remove it from our list!
        		iter.remove();
        	}
        }
        
        // Build the response
        TaskResult<List<SearchConfiguration>> taskResult = new TaskResult<List<SearchConfiguration>>();
        taskResult.setResultObject(searchConfigurationList);

        log.trace("<<executeTask()");

        return taskResult;
	}
	
	/**
	 * Calls RetrieveModelsTask's executeTask directly with this request and session and casts its
	 * result object to MetadataModelEntity. It returns the wrapped model's legacy id.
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
