/*
 * Lists import templates for the session as ImportTemplate objects. System administrators get
 * every template through a named query; other users get only what
 * retrievePermissibleImportTemplates returns. The data load request is applied to all returned
 * entities in one helper call, and each entity's asset is then converted in the order returned.
 * The result is an empty list, never null, when nothing is found.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.imprt.ImportTemplate;
import com.eldanex.asset.imprt.services.ImportTemplateDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Task that retrieves all permissible Import Templates for creating assets
 * 
 */
public final class RetrieveImportTemplatesTask extends TeamsTask<List<ImportTemplate>>
{
    private static final Log log = LogFactory
            .getLog(RetrieveImportTemplatesTask.class);

    /** The data loading preferences */
    private ImportTemplateDataLoadRequest _dataLoadRequest;

    private TaskRequest _request;
    
    private SecuritySession _session;

    /**
     * Creates a new asset retrieval task that will retrieve all permissible
     * Import Templates
     * 
     * @param dataLoadRequest
     *            The data loading preferences.
     */
    public RetrieveImportTemplatesTask(
            ImportTemplateDataLoadRequest dataLoadRequest)
    {
        // validateRequestAndParameters checks nothing, so a null load request reaches
        // enforceDataLoadRequest unchanged.
        _dataLoadRequest = dataLoadRequest;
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
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server
     * .common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<List<ImportTemplate>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
    	
    	log.trace(">>>RetreiveAllImportTemplatesTask");
    	
    	this._request = request;
    	this._session = session;
        
        // Execute query
        AssetEntity[] assetEntities = null;
        List<ImportTemplate> list = new ArrayList<ImportTemplate>();
        
        // The administrator branch skips permission filtering and reads all templates.
        if ( session.isSystemAdministrator() )
        {
        		// This overload takes no query arguments, unlike the import job query that passes
        		// the job id.
        		assetEntities = AssetEntityStorageManager.getInstance().retrieveAssetsByExecutingNamedQuery(
                        "com.eldanex.server.asset.entity.AssetEntityStorageManager.RETRIEVE_ALL_IMPORT_TEMPLATES_QUERY",
                        request.getStorageContext(), session);
        }
        else
        {
        	
        		assetEntities = AssetEntityStorageManager.getInstance().retrievePermissibleImportTemplates( request.getStorageContext(), session );
        		
        }

        // Transform result and check for null
        if (assetEntities != null && assetEntities.length > 0)
        {
        	// Applied once to the whole array before conversion, so every asset read below already
        	// reflects the request.
        	ImportTemplateTaskHelper.enforceDataLoadRequest(_dataLoadRequest, assetEntities, request, session);
        	// Conversion keeps the storage order; one template is added per entity.
        	for(int i = 0; i < assetEntities.length; i++ )
        	{
        		AssetEntity assetEntity = assetEntities[i];
        		Asset asset = assetEntity.getAsset();
        		ImportTemplate importTemplate = ImportTemplateTaskHelper.createImportTemplate( asset );
        		list.add( importTemplate );
        	}
        }
        else
        {
        	// Also reached by administrators when no templates exist at all.
        	log.debug("User doesn't have permissible list of Import Templates");
        }
        
        TaskResult<List<ImportTemplate>> result = new TaskResult<List<ImportTemplate>>();
        // An empty list, not null, signals that nothing was found.
        result.setResultObject(list);

        log.trace("<<<RetreiveAllImportTemplatesTask");

        return result;
    }

}
