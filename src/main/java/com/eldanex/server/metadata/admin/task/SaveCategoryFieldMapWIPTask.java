/*
 * Rewrites the category-to-field mapping entries of one category in the metadata configuration and
 * saves the configuration as the work-in-progress copy. executeTask loads the configuration,
 * copies its mapping array into a list, drops that category's old entries on an update, appends
 * the supplied entries, then sets the array back and serializes the whole configuration to XML for
 * saving.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategoryFieldMap;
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

public class SaveCategoryFieldMapWIPTask extends MetadataWorkInProgressTask
{
    private static final Log log = LogFactory.getLog(SaveCategoryFieldMapWIPTask.class);

    private String _categoryId = null;
    /**
     * Entries to append; null adds nothing, so an update with null only removes the category's old
     * entries.
     */
    private MetadataCategoryFieldMap[] _categoryFieldMap = null;
    /**
     * False removes entries whose category id matches before appending; true appends next to any
     * existing ones.
     */
    private boolean _isNew;

    public SaveCategoryFieldMapWIPTask(String categoryId, MetadataCategoryFieldMap[] categoryFieldMap, boolean isNew)
    {
        _categoryId = categoryId;
        _categoryFieldMap = categoryFieldMap;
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

       MetadataCategoryFieldMap[] allCategoryFieldMaps = config.getMetadataCategoryFieldMap();
       ArrayList<MetadataCategoryFieldMap> allMapsList = null;
       // A missing mapping array becomes an empty list, so the steps below need no null checks.
       if(allCategoryFieldMaps != null)
           allMapsList = new ArrayList<MetadataCategoryFieldMap>(Arrays.asList(allCategoryFieldMaps));
       else
           allMapsList = new ArrayList<MetadataCategoryFieldMap>();

       if(!_isNew)
       {
           //when updating a category field map, simply remove all the old fields for
           //the category, then add the new ones
           for(int i=0; i<allMapsList.size(); i++)
           {
               if(allMapsList.get(i).getCategoryId().equals(_categoryId))
               {
                   allMapsList.remove(i);
                   // Stepping back keeps the entry that shifted into slot i from being skipped:
                   // with ids [c1, c1, c2] and c1 targeted, both c1 entries go and c2 stays.
                   i--;
               }
           }
       }

       //add the new map to the list
       if(_categoryFieldMap != null)
       {
           allMapsList.addAll(Arrays.asList(_categoryFieldMap));
       }
       
       //save everything back to the configuration
       MetadataCategoryFieldMap[] newMap = new MetadataCategoryFieldMap[allMapsList.size()];
       config.setMetadataCategoryFieldMap(allMapsList.toArray(newMap));

       //get metadata configuration as XML string and save as the current WIP
       String str = JaxbSerializationUtil.serializeObjectToString(config);
       MetadataAdminServices.getInstance().saveMetadataWorkInProgress(str, session);

       log.trace("<<executeTask()");

        return new TaskResult();
    }

}
