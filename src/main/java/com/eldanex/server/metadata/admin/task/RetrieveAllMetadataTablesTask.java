package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves an array of all metadata tables
 *
 */
public class RetrieveAllMetadataTablesTask extends TeamsTask<MetadataTable[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllMetadataTablesTask.class);
	
	// if false, attempts to load from WIP file
	// if true, always loads from database instead.
	private boolean _forceLoadFromDB = false;
	
	/**
	 * When true, the work in progress file is skipped entirely.
	 */
	public RetrieveAllMetadataTablesTask(boolean forceLoadFromDB) 
	{
		_forceLoadFromDB = forceLoadFromDB;
	}
	
	@Override
	protected TaskResult<MetadataTable[]> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		TaskResult<MetadataTable[]> result = null;
		
		boolean loadedWip = false;
		if (!_forceLoadFromDB)
		{
			// not forcing us to load from db
			RetrieveAllMetadataTablesWIPTask wipTask = new RetrieveAllMetadataTablesWIPTask();
			
			TaskResult<MetadataTable[]> wipTaskResult = wipTask.execute(request,session);
			// A null work in progress result means the file is absent or unreadable, so the
			// database is read instead.
			if (wipTaskResult != null)
			{
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		
		// Logs which source supplied the tables.
		log.debug("RetrieveAllMetadataTablesTask..._forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip);
			
		// if we didn't load the work in progress file, then we
		// load from the database.
		if (!loadedWip)
		{
			
			// The database task clears the storage managers' local caches when it finishes.
			RetrieveAllMetadataTablesFromDBTask dbTask = new RetrieveAllMetadataTablesFromDBTask();
			result = dbTask.execute(request, session);
		}
		
		log.trace("<<executeTask()");
		
		return result;		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException 
	{

	}

}
