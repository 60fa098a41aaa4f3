/*
 * Returns one scalar metadata field by identifier, trying the work-in-progress file first unless a
 * database load is forced. The file path goes through RetrieveScalarFieldByIdWIPTask. The database
 * path looks the id up in the storage manager's map of all field entities and returns a deep clone
 * of the stored field. Because of the clone, callers can change the returned field without
 * altering the entity's own copy.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveScalarFieldByIdTask extends TeamsTask<MetadataField>{

	//////// static /////////
	
	private static final Log log = LogFactory.getLog(RetrieveScalarFieldByIdTask.class);
	
	//////// members ///////
	private TeamsIdentifier _fieldId = null;
	/**
	 * Defaults to false, so the one-argument constructor always tries the file first.
	 */
	private boolean _forceLoadFromDB = false;
	
	//////// methods /////////
	
	public RetrieveScalarFieldByIdTask(TeamsIdentifier fieldId, boolean forceLoadFromDB){
		_fieldId = fieldId;
		_forceLoadFromDB = forceLoadFromDB;
	}
	
	public RetrieveScalarFieldByIdTask(TeamsIdentifier fieldId){
		_fieldId = fieldId;
		
	}
	
	@Override
	protected TaskResult<MetadataField> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<MetadataField> result = new TaskResult<MetadataField>();
		
		boolean loadedWip = false;
		
		MetadataField field = null;
		
		if(!_forceLoadFromDB){
			RetrieveScalarFieldByIdWIPTask wipTask = new RetrieveScalarFieldByIdWIPTask(_fieldId);
			TaskResult<MetadataField> wipTaskResult = wipTask.execute(request, session);
			// A non-null file result is used even when the file has no field with this id; its
			// object is then null and the database is not queried.
			if(wipTaskResult != null) {
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		
		log.debug("RetrieveScalarFieldByIdTask..._fieldId " + _fieldId + " _forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip);
		
		if(!loadedWip){
			// The map is raw and keyed by field id, so the value is cast to MetadataFieldEntity.
			// The id must be present, since a missing key gives a null entity that is dereferenced
			// on the next line.
			Map fieldIdToEntityMap = MetadataEntityStorageManager.getInstance().retrieveAllFieldIdToEntityMap(request.getStorageContext());
			MetadataFieldEntity metadataFieldEntity  = (MetadataFieldEntity)fieldIdToEntityMap.get(_fieldId);
			field = metadataFieldEntity.getMetadataField();
			// A deep clone is returned rather than the entity's field, so edits to the result do
			// not reach the object held by the storage manager.
			MetadataField clone = MetadataUtils.createDeepClone(field);
			result.setResultObject(clone);
		}
	
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}
