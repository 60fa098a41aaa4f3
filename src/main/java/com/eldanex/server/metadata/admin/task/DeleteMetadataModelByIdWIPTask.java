package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Removes one metadata model from the work-in-progress configuration, together with every
 * model-to-category mapping that names it.
 */
public class DeleteMetadataModelByIdWIPTask extends MetadataWorkInProgressTask
{
    /** The logger. */
	private static final Log log = LogFactory.getLog(DeleteMetadataModelByIdWIPTask.class);
    
    /** The metadata model id to delete. */
    private TeamsIdentifier _modelId = null;
    
    /**
     * DeleteMetadataModelByIdWIPTask constructor.
     * 
     * @param modelId the metadata model id to delete.
     */
    public DeleteMetadataModelByIdWIPTask(TeamsIdentifier modelId)
    {
        super();
        this._modelId = modelId;
    }

    /**
     * Delete the model from the METADATA_CONFIGURATION properties table temp copy.
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // A null id makes the task a no-op: nothing is read or saved.
        if (_modelId != null)
        {
	        MetadataAdminServices mas = MetadataAdminServices.getInstance();
	        MetadataConfiguration mc = mas.retrieveMetadataConfiguration(session, false, false);
	
	        // delete model from all models list and save 
	        MetadataModel[] allModels = mc.getModels();
	        MetadataModel[] newModels = null;
	        if (allModels != null && allModels.length > 0)
	        {
	            // The new array keeps every model whose id does not match, trimmed to that count.
	            // With models A, B, C and id B, the result is A, C.
	            newModels = new MetadataModel[allModels.length];
	            int j = 0;
	            for (int i = 0; i < allModels.length; i++)
	            {
	                if (! allModels[i].getId().asString().equals(_modelId.asString()))
	                {
	                    newModels[j] = allModels[i];
	                    j++;
	                }
	            }
	            newModels = Arrays.copyOf(newModels, j);
	        }
	        // When the list was null or empty this stores null.
	        mc.setModels(newModels);
	
	        // delete assoc. model id refs from MetadataModelCategoryMap coll. and save
	        MetadataModelCategoryMap[] modelCategoryMap = mc.getMetadataModelCategoryMap();
	        ArrayList<MetadataModelCategoryMap> newModelCategoryMapList = null;
	        if (modelCategoryMap != null && modelCategoryMap.length > 0)
	        {
	        	newModelCategoryMapList = new ArrayList<MetadataModelCategoryMap>();
	            for (int i = 0; i < modelCategoryMap.length; i++)
	            {
	                // Every mapping for this model is dropped; the categories themselves stay in
	                // the configuration.
	                if (! modelCategoryMap[i].getModelId().equals(_modelId.asString()))
	                {
	                    newModelCategoryMapList.add(modelCategoryMap[i]);
	                }
	            }
	        }
	        // The map is replaced only if it held entries; a null or empty map is left as it was.
	        if (newModelCategoryMapList != null)
	        {
	            MetadataModelCategoryMap[] newModelCategoryMap = new MetadataModelCategoryMap[newModelCategoryMapList.size()];
	            newModelCategoryMap = newModelCategoryMapList.toArray(newModelCategoryMap);
	            mc.setMetadataModelCategoryMap(newModelCategoryMap);
	        }
	
	        // save the xml to the DB
	        String str = JaxbSerializationUtil.serializeObjectToString(mc);
	        mas.saveMetadataWorkInProgress(str, session);
        }
        
        log.trace("<<executeTask()");
        return new TaskResult();
    }
    
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Do nothing must be implemented
    }

}
