/*
 * Adds a category to the metadata configuration or swaps in its new version, saves the
 * configuration as the work-in-progress copy, then records the category's field order through the
 * category field map service. The category's fields are read first and then its element list is
 * cleared, so the stored category carries no fields and the field links live only in the separate
 * map. The map is built after the first save and passed to saveCategoryFieldMapWIP with the same
 * isNew flag.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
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

public class SaveCategoryWIPTask extends MetadataWorkInProgressTask
{
    private static final Log log = LogFactory.getLog(SaveCategoryWIPTask.class);

    //category object to be updated
    private MetadataCategory _category = null;
    /**
     * True appends the category; false replaces the entry with the same id and leaves the array as
     * is when none matches.
     */
    private boolean _isNew;

    public SaveCategoryWIPTask(MetadataCategory category, boolean isNew)
    {
        _category = category;
        _isNew = isNew;
    }


    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
     throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if(_category != null)
        {
           String categoryId = _category.getId().asString();

           //get the metadata configuration
           MetadataConfiguration config = MetadataAdminServices.getInstance().retrieveMetadataConfiguration(session, false, false);

           MetadataCategory[] allCategories = config.getAllCategories();
           ArrayList<MetadataCategory> newCategories = null;

           // The fields must be captured before the next line clears them, since they are needed
           // afterwards to build the field map.
           MetadataField[] categoryFields = _category.getAllMetadataFields();
           //set category element BO to null, resave them in the category field map
           _category.setMetadataElements(null);



                    if (_isNew)
                    {
                         if (allCategories != null)
                             newCategories = new ArrayList<MetadataCategory>(Arrays.asList(allCategories));
                        else
                             newCategories = new ArrayList<MetadataCategory>();

                        newCategories.add(_category);

                        // The copied list is written back as a new array, so the configuration
                        // receives the appended category.
                        config.setAllCategories(newCategories.toArray(new MetadataCategory[newCategories.size()]));
                    }
                    else
                    {
                        //since the category id does not change in an update, we can
                        //just find the old category and update it with the new one
                        if(allCategories != null)
                        {
                            for(int i=0; i<allCategories.length; i++)
                            {
                                if(allCategories[i].getId().equals(_category.getId()))
                                {
                                    // The array element is replaced in place; no setter is called
                                    // on the configuration in this branch.
                                    allCategories[i] = _category;
                                    break;
                                }
                            }
                        }
                    }


           //get metadata configuration as XML string and save as the current WIP
           String str = JaxbSerializationUtil.serializeObjectToString(config);
           MetadataAdminServices.getInstance().saveMetadataWorkInProgress(str, session);

           //now save the category field map for this category
           MetadataCategoryFieldMap[] map = new MetadataCategoryFieldMap[categoryFields.length];
            for(int i=0; i < categoryFields.length; i++)
            {
                // Each field's position becomes its sort value, so fields [f1, f2, f3] map to 0.0,
                // 1.0 and 2.0 under this category's id.
                map[i] = new MetadataCategoryFieldMap(_category.getId().asString(), categoryFields[i].getId().asString(), new Float(i));
            }
            MetadataConfigurationServices.getInstance().saveCategoryFieldMapWIP(session, categoryId, map, _isNew);
        }

       log.trace("<<executeTask()");

        return new TaskResult();
    }

}
