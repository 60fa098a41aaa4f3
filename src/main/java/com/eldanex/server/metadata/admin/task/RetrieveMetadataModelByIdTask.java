/*
 * Looks up one metadata model by identifier, trying the work-in-progress file first through
 * RetrieveMetadataModelByIdWIPTask and falling back to the database map from
 * MetadataEntityStorageManager. The WIP task returns null when there is no file or it cannot be
 * read, and this task uses that null as its signal to query the database. Setting forceLoadFromDB
 * skips the WIP step entirely. A model read from the database is returned as the value of
 * MetadataUtils.createDeepClone, not as the stored entity's own instance.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataModelByIdTask extends TeamsTask<MetadataModel> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMetadataModelByIdTask.class);
    
    /**
     * Used both to match a model in the WIP file and as the key into the database model map.
     */
    private TeamsIdentifier _modelId = null; 
    
    /**
     * Defaults to false, so unless a caller asks otherwise the WIP file is consulted before the
     * database.
     */
    private boolean _forceLoadFromDB = false; 

    public RetrieveMetadataModelByIdTask(TeamsIdentifier modelId, boolean forceLoadFromDB) {
        _modelId = modelId;
        _forceLoadFromDB = forceLoadFromDB; 
    }

    /**
     * Leaves _forceLoadFromDB at false, which means the WIP file is tried first.
     */
    public RetrieveMetadataModelByIdTask(TeamsIdentifier modelId) {
        _modelId = modelId;
    }

    @Override
    protected TaskResult<MetadataModel> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()"); 

        TaskResult<MetadataModel> result = new TaskResult<MetadataModel>();
        
        boolean loadedWip = false; 

        MetadataModel metadataModel = null;
        // if force load was set to true then read directly from the database
        if(!_forceLoadFromDB) {
            // Runs the nested task with the same request and session.
            RetrieveMetadataModelByIdWIPTask wipTask = new RetrieveMetadataModelByIdWIPTask(_modelId); 
            TaskResult<MetadataModel> wipTaskResult = wipTask.execute(request, session); 
            // A non-null result is adopted as it is, even when it holds no model because the file
            // had no match; in that case the database is not consulted.
            if(wipTaskResult != null) { 
                result = wipTaskResult; 
                loadedWip = true; 
            }
        }

        log.debug("RetrieveMetadataModelByIdTask..._modelId " + _modelId + " _forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip); 
        
        if(!loadedWip) {
            // call the sotrage layer to retrieve a map of Metadata models
            Map allModels = MetadataEntityStorageManager.getInstance().retrieveAllModelsWithoutCategories(request.getStorageContext());

            // retrieve the model
            MetadataModelEntity modelEntity = (MetadataModelEntity) allModels.get(_modelId);
            // An unknown id gives a null entity, and the result then holds no model.
            if (modelEntity != null) {
                metadataModel = modelEntity.getModel();
                
                // clone the entity
                MetadataModel clone = MetadataUtils.createDeepClone(metadataModel);
                // The database path returns a clone, but a WIP hit returns the WIP task's result
                // unchanged.
                result.setResultObject(clone);               
            }

        }

        log.trace("<<executeTask()"); 

        // return the result
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // no parameters to validate
    }


}
