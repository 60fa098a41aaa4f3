/*
 * Adds a metadata model to the configuration or replaces the one with the same id, saves the
 * configuration as the work-in-progress copy, then records the model's category order through the
 * model category map service. The model's categories are read and then replaced by an empty array,
 * so the stored model holds no categories and the links live only in the separate map. The map is
 * built after the first save and passed to saveModelCategoryMapWIP with the same isNew flag.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.metadata.admin.services.MetadataConfigurationServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveMetadataModelWIPTask extends MetadataWorkInProgressTask
{
    private static final Log log = LogFactory.getLog(SaveMetadataModelWIPTask.class);

    private MetadataModel _model = null;
    /**
     * False replaces the model whose id matches; true appends the model to the list.
     */
    private boolean _isNew;

    public SaveMetadataModelWIPTask(MetadataModel model, boolean isNew)
    {
        _model = model;
        _isNew = isNew;
    }


    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
     throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if(_model != null)
        {
           String modelId = _model.getId().asString();

           //get the metadata configuration
           MetadataConfiguration config = MetadataAdminServices.getInstance().retrieveMetadataConfiguration(session, false, false);

           MetadataModel[] allModels = config.getModels();
           ArrayList<MetadataModel> newModels = null;

           // Captured before the next line empties them, since they are needed afterwards to build
           // the map.
           MetadataCategory[] modelCategories = _model.getCategories();
           //set model category BO to null, resave them in the model category map
           _model.setCategories(new MetadataCategory[0]);
                    

            if (!_isNew)
            {
                    //since the model id does not change in an update, we can
                //just find the old model and update it with the new one
                for(int i=0; i<allModels.length; i++)
                {
                    // Only the first model with an equal id is replaced, in the array the
                    // configuration returned; nothing is added if none matches.
                    if(allModels[i].getId().equals(_model.getId()))
                    {
                        allModels[i] = _model;
                        break;
                    }
                }
            }
                else
                {
                     // A configuration without models yields null, so the list starts empty.
                     if (allModels != null)
                         newModels = new ArrayList<MetadataModel>(Arrays.asList(allModels));
                    else
                         newModels = new ArrayList<MetadataModel>();

                    newModels.add(_model);

                    config.setModels(newModels.toArray(new MetadataModel[newModels.size()]));
                }

           //get metadata configuration as XML string and save as the current WIP
           String str = JaxbSerializationUtil.serializeObjectToString(config);
           MetadataAdminServices.getInstance().saveMetadataWorkInProgress(str, session);

           //now save the model category map for this model
           MetadataModelCategoryMap[] map = new MetadataModelCategoryMap[modelCategories.length];
            for(int i=0; i < modelCategories.length; i++)
            {
                // The argument order is category id first, then model id, with the category's
                // position as sort value, so categories [a, b] give 0.0 and 1.0.
                map[i] = new MetadataModelCategoryMap(modelCategories[i].getId().asString(), _model.getId().asString(), new Float(i));
            }
            MetadataConfigurationServices.getInstance().saveModelCategoryMapWIP(session, modelId, map, _isNew);
        }

       log.trace("<<executeTask()");

        return new TaskResult();
    }

}
