/*
 * Fetches a database table definition by name through the MetadataAdminStorageManager singleton,
 * using the storage context carried by the request, and returns it wrapped in a new TaskResult.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveMetadataTableByNameTask extends TeamsTask<DatabaseTable> {
	
	private static final Log log = LogFactory.getLog(RetrieveMetadataTableByNameTask.class);

	/**
	 * Name fixed at construction and passed unchanged to the storage lookup; it is also echoed in
	 * the debug log.
	 */
	private String _tableName = null;

	public RetrieveMetadataTableByNameTask(String tableName) {
		_tableName = tableName;
		
	}

	@Override
	protected TaskResult<DatabaseTable> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		 
		log.trace(">>>ExecuteTask");
		log.debug("RetrieveMetadataTableByNameTask..._tableName " + _tableName);
		
		// Unlike the work-in-progress lookups, this reads only from storage and never looks at the
		// work-in-progress file.
		DatabaseTable table = MetadataAdminStorageManager.getInstance().getDatabaseTableByName(_tableName, request.getStorageContext());
		
		TaskResult<DatabaseTable> result = new TaskResult<DatabaseTable>();
		result.setResultObject(table); 
		 
		log.trace("<<<ExecuteTask");
		
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}

}
