package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveLookupDomainTableByNameTask was designed to retrieve the lookup domain table by name
 */
public class RetrieveLookupDomainTableByNameTask extends TeamsTask<LookupTable> {
	private static final Log log = LogFactory.getLog( RetrieveLookupDomainTableByNameTask.class );

	//the name of the table the task should retrieve
	private String _tableName = null;
	//flag that allows you to know if the table is in a custom format or not
	private boolean _isCustomFormat = false;

	/**
	 * Constructor
	 *
	 * @param tableName
	 * @param isCustomFormat
	 */
	public RetrieveLookupDomainTableByNameTask(String tableName,
			boolean isCustomFormat) {
		_tableName = tableName;
		_isCustomFormat = isCustomFormat;
	}

	/**
	 * Constructor- for tables that aren't of custom format but are standard eldanex lookup domain
	 * tables
	 * @param tableName
	 */
	public RetrieveLookupDomainTableByNameTask(String tableName) {
		// This constructor leaves _isCustomFormat false, so the generic lookup table path is used.
		_tableName = tableName;
	}

	/**
	 * Executes the task of retrieving the lookup table by name and returns that lookup table as
	 * a task result object
	 */
	@Override
	protected TaskResult<LookupTable> executeTask(TaskRequest aRequest,
			                                      SecuritySession aSession)
			throws BaseTeamsException {
		log.trace( ">>>ExecuteTask" );
		log.debug("RetrieveLookupDomainTableByNameTask..._tableName "+_tableName);

		LookupTable table;
		//if the table is in a custom format, then it has an associated domain
		//that must be retrieved first
		if(_isCustomFormat){		
			
			LookupDomain domain = 
			       MetadataAdminStorageManager.getInstance().retrieveLookupDomainForTable(_tableName,
			       aRequest.getStorageContext().getJDBCConnection());
			//now retrieve the table with domain information
			table = MetadataAdminStorageManager.getInstance().getCustomLookupTableByName(_tableName,
					aRequest.getStorageContext(), domain);
		}
		else{
			//retrieve a generic lookup table by name
			table = MetadataAdminStorageManager.getInstance().getLookupTableByName(_tableName,
					aRequest.getStorageContext());
		}
		//set the table in the task result object
		TaskResult<LookupTable> result = new TaskResult<LookupTable>();
		result.setResultObject(table);
		log.trace( "<<<ExecuteTask" );

		return result;
	}

	/**
	 * validate request is a do nothing method
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			                                    SecuritySession aSession)
	                                       throws BaseTeamsException {
	}
}
