/*
 * Rewrites the model-to-category mapping entries of one model in the metadata configuration and
 * saves the configuration as the work-in-progress copy. executeTask copies the current mapping
 * array into a list, removes that model's old entries on an update, appends the supplied entries,
 * sets the array back and serializes the configuration to XML for saving.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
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

public class SaveModelCategoryMapWIPTask extends MetadataWorkInProgressTask
{
    private static final Log log = LogFactory.getLog(SaveModelCategoryMapWIPTask.class);

    private String _modelId = null;
    /**
     * Entries to append; null adds nothing, so an update with null only clears the model's
     * existing entries.
     */
    private MetadataModelCategoryMap[] _modelCategoryMap = null;
    /**
     * False removes entries whose model id matches before appending; true appends alongside any
     * existing ones, even for the same model.
     */
    private boolean _isNew;

    public SaveModelCategoryMapWIPTask(String modelId, MetadataModelCategoryMap[] modelCategoryMap, boolean isNew)
    {
        _modelId = modelId;
        _modelCategoryMap = modelCategoryMap;
        _isNew = isNew;
    }


    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
     throws BaseTeamsException
    {
        log.trace(">>executeTask()");

       //get the metadata configuration
       MetadataConfiguration config = MetadataAdminServices.getInstance().retrieveMetadataConfiguration(session, false, false);

       MetadataModelCategoryMap[] allModelCategoryMaps = config.getMetadataModelCategoryMap();
       ArrayList<MetadataModelCategoryMap> allMapsList = null;
       // No mapping array yet gives null, handled as an empty list.
       if(allModelCategoryMaps != null)
           allMapsList = new ArrayList<MetadataModelCategoryMap>(Arrays.asList(allModelCategoryMaps));
       else
           allMapsList = new ArrayList<MetadataModelCategoryMap>();

       if(!_isNew)
       {
           //when updating a model category map, simply remove all the old categories for
           //the model, then add the new ones
           for(int i=0; i<allMapsList.size(); i++)
           {
               if(allMapsList.get(i).getModelId().equals(_modelId))
               {
                   allMapsList.remove(i);
                   // Stepping back re-examines the entry that shifted into slot i: for model ids
                   // [m1, m1, m2] with m1 targeted, both m1 entries go and m2 stays.
                   i--;
               }
           }
       }

       //add the new map to the list
       if(_modelCategoryMap != null)
       {
           allMapsList.addAll(Arrays.asList(_modelCategoryMap));
       }
       
       //save everything back to the configuration
       MetadataModelCategoryMap[] newMap = new MetadataModelCategoryMap[allMapsList.size()];
       // toArray fills the presized array, so its length equals the list size.
       config.setMetadataModelCategoryMap(allMapsList.toArray(newMap));

       //get metadata configuration as XML string and save as the current WIP
       String str = JaxbSerializationUtil.serializeObjectToString(config);
       MetadataAdminServices.getInstance().saveMetadataWorkInProgress(str, session);

       log.trace("<<executeTask()");

        return new TaskResult();
    }

}
