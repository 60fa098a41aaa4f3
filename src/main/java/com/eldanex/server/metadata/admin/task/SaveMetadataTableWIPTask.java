package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Adds or replaces one metadata table; on update the old table's fields in the category field map
 * are swapped for the new table's fields.
 */
public class SaveMetadataTableWIPTask extends MetadataWorkInProgressTask
{
    private static final Log log = LogFactory.getLog(SaveMetadataTableWIPTask.class);

    //table to be updated
    private MetadataTable _table = null;
    private boolean _isNew;

    public SaveMetadataTableWIPTask(MetadataTable table, boolean isNew)
    {
        _table = table;
        _isNew = isNew;
    }


    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
     throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if(_table != null)
        {
           _table.getId();

           //get the metadata configuration
           MetadataConfiguration config = MetadataAdminServices.getInstance().retrieveMetadataConfiguration(session, false, false);

           MetadataTable[] allTables = config.getAllMetadataTables();
           ArrayList<MetadataTable> newTables = null;

            // On update, allTables must not be null, as it is not checked here.
            if (!_isNew)
            {
                ArrayList<MetadataElement> oldTableFields = null;

                //since the table id does not change in an update, we can
                //just find the old table and update it with the new one
                for(int i=0; i<allTables.length; i++)
                {
                    // The old field list is copied before the table is replaced, since the
                    // replacement would otherwise lose it.
                    if(allTables[i].getId().equals(_table.getId()))
                    {
                        //first, we have to add/delete category field maps for the old fields

                        //get the old table fields to delete from the category field map
                        if(allTables[i].getMetadataElementList() != null)
                            oldTableFields = new ArrayList(allTables[i].getMetadataElementList());

                        allTables[i] = _table;
                        break;
                    }
                }


                //first go through the category field map and delete the old fields
                MetadataCategoryFieldMap[] map = config.getMetadataCategoryFieldMap();
                List<MetadataCategoryFieldMap> mapList = null;
                int i = 0;
                int j = 0;

                // With no category field map at all, the update only replaces the table.
                if(map != null)
                {

                    mapList = new ArrayList(Arrays.asList(map));
                    List<String> categoryIds = new ArrayList<String>();


                    if(oldTableFields != null)
                    {
                        for(i=0; i<oldTableFields.size(); i++)
                        {
                            String oldFieldId = oldTableFields.get(i).getId().asString();

                            for(j=0; j<mapList.size(); j++)
                            {
                                // Each category that referenced any old field is recorded once, so
                                // the new fields go into exactly those categories.
                                if(mapList.get(j).getFieldId().equals(oldFieldId))
                                {
                                    //get category ids to add the new fields to
                                    if(!categoryIds.contains(mapList.get(j).getCategoryId()))
                                        categoryIds.add(mapList.get(j).getCategoryId());
                                    mapList.remove(j);
                                    // Steps back after removal so the shifted element is not
                                    // skipped.
                                    j--;
                                }
                            }
                        }
                    }

                    //copy the new table fields, if there are any
                    ArrayList<MetadataElement> newTableFields = null;
                    if(_table.getMetadataElementList() != null)
                        newTableFields = new ArrayList(_table.getMetadataElementList());

                    //now go through the category field map and add the new fields
                    if(newTableFields != null)
                    {
                        // Every affected category gets all new fields; if no old field was mapped,
                        // nothing is added.
                        for(i=0; i<categoryIds.size(); i++)
                        {
                            String categoryId = categoryIds.get(i);

                            for(j=0; j<newTableFields.size(); j++)
                            {
                                String fieldId = newTableFields.get(j).getId().asString();
                                // Order comes from the field position in the new table, restarting
                                // at 0.0 per category, for example fields a, b give 0.0 and 1.0 in
                                // each category.
                                mapList.add(new MetadataCategoryFieldMap(categoryId, fieldId, new Float(j)));
                            }
                        }
                    }

                    //save everything back to the configuration
                    MetadataCategoryFieldMap[] newMap = new MetadataCategoryFieldMap[mapList.size()];
                    config.setMetadataCategoryFieldMap(mapList.toArray(newMap));
                }
            }
            else
            {
                 if (allTables != null)
                     newTables = new ArrayList<MetadataTable>(Arrays.asList(allTables));
                else
                     newTables = new ArrayList<MetadataTable>();

                newTables.add(_table);

                // A new table adds no category field map entries.
                config.setAllMetadataTables(newTables.toArray(new MetadataTable[newTables.size()]));
            }


           //get metadata configuration as XML string and save as the current WIP
           String str = JaxbSerializationUtil.serializeObjectToString(config);
           MetadataAdminServices.getInstance().saveMetadataWorkInProgress(str, session);

        }

       log.trace("<<executeTask()");

        return new TaskResult();
    }

}
