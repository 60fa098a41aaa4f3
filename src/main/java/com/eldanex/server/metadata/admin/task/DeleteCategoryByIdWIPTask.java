/*
 * Removes one category, chosen by id, from the work-in-progress copy of the metadata configuration
 * and from both maps that refer to it by category id, then stores the whole edited configuration
 * back. executeTask loads the configuration through MetadataAdminServices and filters three things
 * on the same in-memory object, in order: the category array, then the model-category map, then
 * the category-field map. Only then does it serialize the configuration to XML and save it, so
 * nothing is written until all three filters have run. A null id skips all of this and still
 * returns an empty TaskResult.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteCategoryByIdWIPTask extends MetadataWorkInProgressTask
{
    /** The logger. */
	private static final Log log = LogFactory.getLog(DeleteCategoryByIdWIPTask.class);
    
    /** The category id to delete. */
    private TeamsIdentifier _categoryId = null;
    
    /**
     * DeleteCategoryByIdWIPTask constructor.
     * 
     * @param categoryId the category id to delete.
     */
    public DeleteCategoryByIdWIPTask(TeamsIdentifier categoryId)
    {
        super();
        this._categoryId = categoryId;
    }

    /**
     * Delete the category from the METADATA_CONFIGURATION properties table temp copy.
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // A null id makes the task a no-op: nothing is read or saved, yet the caller still gets a
        // normal empty result.
        if (_categoryId != null)
        {
	        MetadataAdminServices mas = MetadataAdminServices.getInstance();
	        MetadataConfiguration mc = mas.retrieveMetadataConfiguration(session, false, false);
	
	        // delete category from all categories list and save 
	        MetadataCategory[] allCategories = mc.getAllCategories();
	        MetadataCategory[] newCategories = null;
	        // When the configuration holds no categories, newCategories stays null and
	        // setAllCategories receives null, so an empty array read in is written back as null.
	        if (allCategories != null && allCategories.length > 0)
	        {
	            // The new array holds every category whose id does not match.
	            // With categories A, B, C and id B, the result is A, C.
	            ArrayList<MetadataCategory> newCategoryList = new ArrayList<MetadataCategory>();
	            for (int i = 0; i < allCategories.length; i++)
	            {
	                // Ids are compared as strings, so every category with a matching id is
	                // dropped, duplicates included; an id that matches nothing leaves the array's
	                // content unchanged.
	                if (! allCategories[i].getId().asString().equals(_categoryId.asString()))
	                {
	                    newCategoryList.add(allCategories[i]);
	                }
	            }
	            newCategories = newCategoryList.toArray(new MetadataCategory[newCategoryList.size()]);
	        }
	        mc.setAllCategories(newCategories);
	
	        // delete associated category id refs from MetadataModelCategoryMap collection and save        
	        MetadataModelCategoryMap[] modelCategoryMap = mc.getMetadataModelCategoryMap();
	        ArrayList<MetadataModelCategoryMap> newModelCategoryMapList = null;
	        // Unlike the category array, a null or empty model-category map is left as it is: the
	        // list stays null and the setter below is skipped.
	        if (modelCategoryMap != null && modelCategoryMap.length > 0)
	        {
	        	newModelCategoryMapList = new ArrayList<MetadataModelCategoryMap>();
	            for (int i = 0; i < modelCategoryMap.length; i++)
	            {
	                // getCategoryId is compared directly with the id's string form, so a row is
	                // kept only when its category id text differs; with rows (M1,B), (M2,C) and id
	                // B, only (M2,C) remains.
	                if (! modelCategoryMap[i].getCategoryId().equals(_categoryId.asString()))
	                {
	                    newModelCategoryMapList.add(modelCategoryMap[i]);
	                }
	            }
	        }
	        if (newModelCategoryMapList != null)
	        {
	            MetadataModelCategoryMap[] newModelCategoryMap = new MetadataModelCategoryMap[newModelCategoryMapList.size()];
	            newModelCategoryMap = newModelCategoryMapList.toArray(newModelCategoryMap);
	            mc.setMetadataModelCategoryMap(newModelCategoryMap);
	        }
	
	        // delete assoc. category id refs from MetadataCategoryFieldMap coll. and save
	        MetadataCategoryFieldMap[] categoryFieldMap = mc.getMetadataCategoryFieldMap();
	        ArrayList<MetadataCategoryFieldMap> newCategoryFieldMapList = null;
	        // The category-field rows are filtered the same way as the model map, and a null or
	        // empty array is likewise not written back.
	        if (categoryFieldMap != null && categoryFieldMap.length > 0)
	        {
	        	newCategoryFieldMapList = new ArrayList<MetadataCategoryFieldMap>();
	            for (int i = 0; i < categoryFieldMap.length; i++)
	            {
	                if (! categoryFieldMap[i].getCategoryId().equals(_categoryId.asString()))
	                {
	                    newCategoryFieldMapList.add(categoryFieldMap[i]);
	                }
	            }
	        }
	        if (newCategoryFieldMapList != null)
	        {
	            MetadataCategoryFieldMap[] newCategoryFieldMap = new MetadataCategoryFieldMap[newCategoryFieldMapList.size()];
	            newCategoryFieldMap = newCategoryFieldMapList.toArray(newCategoryFieldMap);
	            mc.setMetadataCategoryFieldMap(newCategoryFieldMap);
	        }
	
	        // save the xml to the DB
	        String str = JaxbSerializationUtil.serializeObjectToString(mc);
	        mas.saveMetadataWorkInProgress(str, session);
        }
        
        log.trace("<<executeTask()");
        return new TaskResult();
    }
    
    /**
     * No checks are made, so a null id is handled only by the guard in executeTask.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Do nothing must be implemented
    }

}
