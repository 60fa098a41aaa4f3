package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataField;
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
 * Removes one scalar field from the work-in-progress configuration, together with every category
 * mapping that names it.
 */
public class DeleteScalarFieldByIdWIPTask extends MetadataWorkInProgressTask
{
    /** The logger. */
	private static final Log log = LogFactory.getLog(DeleteScalarFieldByIdWIPTask.class);
    
    /** The metadata Field id to delete. */
    private TeamsIdentifier _fieldId = null;
    
    /**
     * DeleteScalarFieldByIdWIPTask constructor.
     * 
     * @param fieldId the metadata field id to delete.
     */
    public DeleteScalarFieldByIdWIPTask(TeamsIdentifier fieldId)
    {
        super();
        this._fieldId = fieldId;
    }

    /**
     * Delete the scalar field from the METADATA_CONFIGURATION properties table temp copy.
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        // A null id makes the task a no-op: nothing is read or saved.
        if (_fieldId != null)
        {
        	// get the metadata configuration
	        MetadataAdminServices mas = MetadataAdminServices.getInstance();
	        MetadataConfiguration mc = mas.retrieveMetadataConfiguration(session, false, false);
	
	        // remove field from all scalar fields list and save 
	        MetadataField[] allFields = mc.getAllScalarMetadataFields();
	        MetadataField[] newFields = null;
	        if (allFields != null && allFields.length > 0)
	        {
	            // The new array holds every field whose id does not match; it is trimmed after the copy.
	            // With fields A, B, C and id B, the result is A, C.
	            newFields = new MetadataField[allFields.length];
	            int j = 0;
	            for (int i = 0; i < allFields.length; i++)
	            {
	                if (! allFields[i].getId().asString().equals(_fieldId.asString()))
	                {
	                    newFields[j] = allFields[i];
	                    j++;
	                }
	            }
	            newFields = Arrays.copyOf(newFields, j);
	        }
	
	        // When the list was null or empty this stores null.
	        mc.setAllScalarMetadataFields(newFields);
	        
	        // delete assoc. field id refs from MetadataCategoryFieldMap coll. and save
	        MetadataCategoryFieldMap[] categoryFieldMap = mc.getMetadataCategoryFieldMap();
	        ArrayList<MetadataCategoryFieldMap> newCategoryFieldMapList = null;
	        if (categoryFieldMap != null && categoryFieldMap.length > 0)
	        {
	        	newCategoryFieldMapList = new ArrayList<MetadataCategoryFieldMap>();
	            for (int i = 0; i < categoryFieldMap.length; i++)
	            {
	                // Every mapping for this field is dropped, across all categories.
	                if (! categoryFieldMap[i].getFieldId().equals(_fieldId.asString()))
	                {
	                    newCategoryFieldMapList.add(categoryFieldMap[i]);
	                }
	            }
	        }
	        // The map is replaced only if it held entries; a null or empty map is left as it was.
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
    
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
        throws BaseTeamsException
    {
        // Do nothing must be implemented
    }

}
