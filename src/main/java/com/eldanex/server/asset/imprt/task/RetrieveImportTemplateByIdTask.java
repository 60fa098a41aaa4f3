/*
 * Fetches one import template by id, limited to what the session may access, and converts it into
 * an ImportTemplate. AssetEntityStorageManager returns the permitted entity or null. A found
 * entity is wrapped in a one-element array so that ImportTemplateTaskHelper.enforceDataLoadRequest
 * can apply the data load request. The helper then builds the template from the entity's asset.
 * When nothing is returned, the result object is null.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.imprt.ImportTemplate;
import com.eldanex.asset.imprt.services.ImportTemplateDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task that retrieves a permissible Import Template by its id
 * 
 */
public final class RetrieveImportTemplateByIdTask extends TeamsTask<ImportTemplate>
{
    private static final Log log = LogFactory
            .getLog(RetrieveImportTemplateByIdTask.class);

    /**
     * Passed unchanged to enforceDataLoadRequest; it is not checked for null in this task.
     */
    private final ImportTemplateDataLoadRequest _dataLoadRequest;
    
    private final TeamsIdentifier _importTemplateIdentifier;

    private TaskRequest _request;
    
    private SecuritySession _session;

    /** 
     * Creates a new task that will retrieve the import template with the given id 
     * @param importTemplateIdentifier the id of the import template
     * @param dataLoadRequest The data loading preferences.
     */
    public RetrieveImportTemplateByIdTask(TeamsIdentifier importTemplateIdentifier, 
            ImportTemplateDataLoadRequest dataLoadRequest)
    {
        _dataLoadRequest = dataLoadRequest;
        _importTemplateIdentifier = importTemplateIdentifier;
    }


    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters
     * (com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	// The parameter name reported on failure is the field name, including its leading
    	// underscore.
    	super.assertParameterNotNull("_importTemplateIdentifier", _importTemplateIdentifier);
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<ImportTemplate> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	
    	log.trace(">>>RetreiveAllImportTemplatesTask");
    	
    	this._request = request;
    	this._session = session;
        
        // Execute query
        AssetEntity[] assetEntities = null;
        AssetEntity assetEntity = null;
        ImportTemplate importTemplate = null;
        
        		assetEntity = AssetEntityStorageManager.getInstance().retrievePermissibleImportTemplateById( _importTemplateIdentifier, request.getStorageContext(), session );
        		
        		// Adapts the single entity to the helper's array-based signature; the array stays
        		// null when no permitted template is returned.
        		if(assetEntity != null) assetEntities = new AssetEntity[] {assetEntity};
        		

        // Transform result and check for null
        if (assetEntities != null && assetEntities.length > 0)
        {
        	// The data load request is applied to the entity before its asset is read for
        	// conversion on the next line.
        	ImportTemplateTaskHelper.enforceDataLoadRequest(_dataLoadRequest, assetEntities, request, session);
        	importTemplate = ImportTemplateTaskHelper.createImportTemplate( assetEntity.getAsset() );
        }
        else
        {
        	// Logged whenever the storage call returns null; the template then stays null.
        	log.debug("User doesn't have permissible list of Import Templates");
        }
        
        TaskResult<ImportTemplate> result = new TaskResult<ImportTemplate>();
        // Callers receive null rather than an exception when the id yields no permitted template.
        result.setResultObject(importTemplate);

        log.trace("<<<RetreiveAllImportTemplatesTask");

        return result;
    }

}
