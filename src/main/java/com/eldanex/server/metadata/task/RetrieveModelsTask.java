package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataModelEntity;
import com.eldanex.server.metadata.util.MetadataTaskUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve metadata models: all of them, or by name, object type or id.
 */
public final class RetrieveModelsTask extends TeamsTask
{

    private static final Log log = LogFactory.getLog(RetrieveModelsTask.class);
    private String _modelName;
    private TeamsIdentifier _modelId;
    private boolean _loadAllModels;
    private static MetadataTaskUtils metadataTaskUtils = MetadataTaskUtils.getInstance();
    private String _objectType;
    
    /**
     * Ctor.
     */
    public RetrieveModelsTask()
    {
    }

    /**
     * @param loadAllModels Flag to indicate all models should be loaded.
     */
    public RetrieveModelsTask(boolean loadAllModels)
    {
        // Passing false is refused; a task built this way always loads every model.
        if (!loadAllModels)
        {
            throw new IllegalArgumentException("Use another constructor to specify specific models");
        }
        _loadAllModels = true;
    }

    public RetrieveModelsTask(String modelName)
    {
        _modelName = modelName;
        if (_modelName == null)
        {
            throw new IllegalArgumentException("Model name cannot be null");
        }
    }

    public RetrieveModelsTask(TeamsIdentifier modelId)
    {
        _modelId = modelId;
        if (_modelId == null)
        {
            throw new IllegalArgumentException("Model id cannot be null");
        }
    }
    // (non-Javadoc)
    // @see
    // com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
    // com.eldanex.security.SecuritySession)
    @Override
    public TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");
        TaskResult result = new TaskResult();
        // Branches are checked in order: all models, name, object type, then id; with none of
        // these set, the id lookup runs with a null id.
        if (_loadAllModels)
        {
            log.debug("Loading all models...");
            result.setResultObject(MetadataEntityStorageManager.getInstance().retrieveAllMetadataModelEntities(request.getStorageContext()));

            //filters out fields from models which have not passed security
            if (result.getResultObject() != null)
            {
                MetadataModelEntity[] modelEntities = (MetadataModelEntity[]) result.getResultObject();
                result.setResultObject(metadataTaskUtils.filterFieldsFromModels(modelEntities, request, session));
            }
        }
        else if (_modelName != null)
        {
            log.debug("Loading models by name...");
            result.setResultObject(MetadataEntityStorageManager.getInstance().retrieveMetadataModelEntityByName(_modelName, request.getStorageContext()));

            //filters out fields from model which has not passed security
            if (result.getResultObject() != null)
            {
                MetadataModelEntity modelEntity = (MetadataModelEntity) result.getResultObject();
                result.setResultObject(metadataTaskUtils.filterFieldsFromModel(modelEntity, request, session));
            }

        }
        else if(_objectType != null)
        {
            log.debug("Loading models for object type provided : "+_objectType);
            
            //validate the object type
            if(!MetadataEntityStorageManager.getInstance().checkValidObjectTypeForModel(_objectType, request.getStorageContext().getJDBCConnection()))
            {
                BaseTeamsException bte = new BaseTeamsException("ComponentMsg655479", ("Provided model type "+_objectType+" is invalid..."));
                bte.setErrorCode(ErrorCode.METADATA.INVALID_METADATA_MODEL_OBJECT_TYPE);
                throw bte;
            }
            
            MetadataModelEntity[] modelEntities = MetadataEntityStorageManager.getInstance().retrieveMetadataModelsEntitiesForObjectType(_objectType,request.getStorageContext());

            //for folders, the default model is left out
            if (_objectType.equals(MetadataModel.MODEL_OBJECT_TYPES.FOLDER.name()))
            {
					List<MetadataModelEntity> modelEntitiesFiltered = new ArrayList<MetadataModelEntity>();
					for (MetadataModelEntity modelEntity : modelEntities)
					{
						//eliminate models which are not related to Folder creation
						final String EXCLUDE_MODELS = "ELDANEX.MODEL.DEFAULT";
						if (EXCLUDE_MODELS.equals(modelEntity.getModel().getId().asString()))
						{
							log.debug("Excluding model "+modelEntity.getModel().getId().asString()+" because it is not related to Folder creation...");
							continue;
						}
						modelEntitiesFiltered.add(modelEntity);
					}
					modelEntities = modelEntitiesFiltered.toArray(new MetadataModelEntity[modelEntitiesFiltered.size()]);
            }
            
            //filters out fields from models which have not passed security
            if (modelEntities != null)
            {
                result.setResultObject(metadataTaskUtils.filterFieldsFromModels(modelEntities, request, session));
            }
        }
        else
        {
            log.debug("Loading models by id...");
            result.setResultObject(MetadataEntityStorageManager.getInstance().retrieveMetadataModelEntityById(request.getStorageContext(), _modelId));

            //filters out fields from model which has not passed security
            if (result.getResultObject() != null)
            {
                MetadataModelEntity modelEntity = (MetadataModelEntity) result.getResultObject();
                result.setResultObject(metadataTaskUtils.filterFieldsFromModel(modelEntity, request, session));
            }

        }
        
        
        //if the customer has chosen to maintain required setting of metadata fields at model level,
        //lets replace the required setting indicated at field level with the one set at model level
        if(MetadataUtils.isRequiredFieldsByModelConfigured()&&result.getResultObject()!=null)
        {
            // Name and id lookups return one entity and the others an array; both shapes are
            // handled as an array here.
            Object object = result.getResultObject();
            MetadataModelEntity[] modelEntities = null;
            if(object instanceof MetadataModelEntity[])
                modelEntities = (MetadataModelEntity[])object;
            else
            {
                modelEntities = new MetadataModelEntity[1];
                modelEntities[0] = (MetadataModelEntity)object;
            }

            for(MetadataModelEntity metadataModelEntity : modelEntities)
            {
                //get list of required metadata field ids for this model from specific configuration
                List<TeamsIdentifier> requiredMetadataFieldIds = MetadataUtils.retrieveRequiredMetadataFieldIdsByModel(metadataModelEntity.getModel().getId());
                
                //If no field ids are marked as required by model, the model shall not be set for required fields
                if(requiredMetadataFieldIds!=null&&requiredMetadataFieldIds.size()>0)
                {
                    // The model is deep cloned before fields are marked required, so the shared
                    // model object stays unchanged; the entity then holds the clone.
                    MetadataModel clone = MetadataUtils.createDeepClone(metadataModelEntity.getModel());
                    
                    //set field as required based on the specific configuration
                    for(TeamsIdentifier fieldId : requiredMetadataFieldIds)
                    {
                        for(MetadataField metadataField : clone.getAllMetadataFields())
                        {
                            // Only the first field with a matching id is marked required; field
                            // ids not in the model are ignored, and fields are never made optional
                            // here.
                            if(fieldId.equalsId(metadataField.getId()))
                            {
                                metadataField.setRequired(true);
                                break;
                            }
                        }
                    }
                    metadataModelEntity.setModel(clone);
                }
            }
        }
        
        
        log.trace("<<executeTask()");
        return result;
    }

    // (non-Javadoc)
    // @see
    // com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest,
    // com.eldanex.security.SecuritySession)
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {

    }

    /**
     * @return the _objectType
     */
    public String getObjectType()
    {
        return _objectType;
    }

    /**
     * @param objectType the _objectType to set
     */
    public void setObjectType(String objectType)
    {
        this._objectType = objectType;
    }

}
