package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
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
 * Removes one metadata table from the work-in-progress configuration, and drops category mappings
 * for the fields of that table.
 */
public class DeleteMetadataTableByIdWIPTask extends MetadataWorkInProgressTask
{
    /** The logger. */
	private static final Log log = LogFactory.getLog(DeleteMetadataTableByIdWIPTask.class);
    
    /** The metadata table id to delete. */
    private TeamsIdentifier _tableId = null;
    
    /**
     * DeleteMetadataTableByIdWIPTask constructor.
     * 
     * @param tableId the table id to delete.
     */
    public DeleteMetadataTableByIdWIPTask(TeamsIdentifier tableId)
    {
        super();
        this._tableId = tableId;
    }

    /**
     * Delete the table from the METADATA_CONFIGURATION properties table temp copy.
     * 
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     *      com.eldanex.security.SecuritySession)
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>executeTask()");

        if (_tableId != null)
        {
        	// get the metadata configuration
	        MetadataAdminServices mas = MetadataAdminServices.getInstance();
	        MetadataConfiguration mc = mas.retrieveMetadataConfiguration(session, false, false);
	
	        // remove table from all tables list and save 
	        MetadataTable[] allTables = mc.getAllMetadataTables();
	        MetadataTable[] newTables = null;
	        // Holds the removed table so that its fields can be looked up after the table is gone
	        // from the list.
	        MetadataTable tableToDelete = null;
	        if (allTables != null && allTables.length > 0)
	        {
	            // The new array is trimmed to the tables kept, so an id matching no table keeps them all.
	            // With tables A, B, C and id B, the result is A, C.
	            newTables = new MetadataTable[allTables.length];
	            int j = 0;
	            for (int i = 0; i < allTables.length; i++)
	            {
	                if (! allTables[i].getId().asString().equals(_tableId.asString()))
	                {
	                    newTables[j] = allTables[i];
	                    j++;
	                }
	                else
	                {
	                	tableToDelete = allTables[i]; 
	                }
	            }
	            newTables = Arrays.copyOf(newTables, j);
	        }
	
	        mc.setAllMetadataTables(newTables);
	        
	        // remove the deleted table's fields from the category field map list
	        MetadataCategoryFieldMap[] map = mc.getMetadataCategoryFieldMap();
	        List<MetadataCategoryFieldMap> mapList = null;
	        if (map != null)
	        {
	        	// Copies into a modifiable list, because a list from Arrays.asList cannot have
	        	// entries removed.
	        	mapList = new ArrayList<MetadataCategoryFieldMap>(Arrays.asList(map));
	        	ArrayList<MetadataElement> tableFields = null;
	        	// If no table matched, or the table has no elements, the map is written back
	        	// unchanged.
	        	if (tableToDelete != null && tableToDelete.getMetadataElementList()  != null)
	        	{
	        		tableFields = new ArrayList<MetadataElement>(tableToDelete.getMetadataElementList());
	        	}
	        	if (tableFields != null)
	        	{
		        	for (int i = 0; i < tableFields.size(); i++)
		        	{
		        		String fieldId = tableFields.get(i).getId().asString();
		        		for (int j = 0; j < mapList.size(); j++)
		        		{
		        			if (mapList.get(j).getFieldId().equals(fieldId))
		        			{
		        				// Steps back after a removal so the entry that shifted into slot j
		        				// is checked too; without this, two adjacent mappings for the same
		        				// field would leave the second one in place.
		        				mapList.remove(j);
		        				j--;
		        			}
		        		}
		        	}
	        	}	
	        	// Unlike the other maps, this one is written back even when it is empty, but left
	        	// alone when it is null.
	        	MetadataCategoryFieldMap[] newMap = new MetadataCategoryFieldMap[mapList.size()];
	        	mc.setMetadataCategoryFieldMap(mapList.toArray(newMap));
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
