package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataTableEntity;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task will find a metadata table by its unique id, from the work in progress file
 * or from the database
 *
 */
public class RetrieveMetadataTableByIdTask extends TeamsTask<MetadataTable> {

    /**
     * The error log
     */
    private static final Log log = LogFactory.getLog(RetrieveMetadataTableByIdTask.class);
    	
	private TeamsIdentifier _tableId = null; 
	
	private boolean _forceLoadFromDB = false; 

	public RetrieveMetadataTableByIdTask(TeamsIdentifier tableId, boolean forceLoadFromDB) {
		_tableId = tableId;
		_forceLoadFromDB = forceLoadFromDB; 
	}

	public RetrieveMetadataTableByIdTask(TeamsIdentifier tableId) {
		_tableId = tableId;
	}

	@Override
	protected TaskResult<MetadataTable> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()"); 

	    TaskResult<MetadataTable> result = new TaskResult<MetadataTable>(); 

		boolean loadedWip = false; 
		MetadataTable table = null;
		// if force load was set to true then read directly from the database
        if(!_forceLoadFromDB) {
	        // When the file is missing or unreadable, the WIP task returns null and the database
	        // path is used instead. A non-null result is kept even if no table matched.
	        RetrieveMetadataTableByIdWIPTask wipTask = new RetrieveMetadataTableByIdWIPTask(_tableId); 
	        TaskResult<MetadataTable> wipTaskResult = wipTask.execute(request, session); 
	        if(wipTaskResult != null) { 
	            result = wipTaskResult; 
	            loadedWip = true; 
	        }
        }

        log.debug("RetrieveMetadataTableByIdTask..._tableId " + _tableId + " _forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip); 

        // The database is read on a forced load, or when the WIP lookup returned nothing.
        if(!loadedWip) { 
			// call the sotrage layer to retrieve a map of table and field lists
			Map allTables = MetadataEntityStorageManager.getInstance().retrieveAllMetadataTableAndFieldEntitiesMap(request.getStorageContext());
	
			// retrieve the given table
			MetadataTableEntity tableEntity = (MetadataTableEntity) allTables.get(_tableId);
			// A missing table leaves the result object unset.
			if(tableEntity != null) {
				table = tableEntity.getTable();
	
			// clone the entity
				MetadataTable clone = MetadataUtils.createDeepClone(table);
				result.setResultObject(clone); 
			}
			
        }
        
        log.trace("<<executeTask()"); 

	    // return the result
	    return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// no parameters to validate
	}


}
