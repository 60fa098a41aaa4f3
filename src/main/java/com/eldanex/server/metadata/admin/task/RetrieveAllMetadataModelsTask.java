package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieves an array of all metadata models
 *
 */
public class RetrieveAllMetadataModelsTask extends TeamsTask<MetadataModel[]>
{
	private static final Log log = LogFactory.getLog(RetrieveAllMetadataModelsTask.class);
	
	// if false, attempts to load from WIP file
	// if true, always loads from database instead.
	private boolean _forceLoadFromDB = false;
	
	private boolean _loadCategories = false;
		
	public RetrieveAllMetadataModelsTask(boolean forceLoadFromDB, boolean loadCategories) 
	{
		_forceLoadFromDB = forceLoadFromDB;
		_loadCategories = loadCategories;
	}
	
	/**
	 * Categories are not loaded with this constructor.
	 */
	public RetrieveAllMetadataModelsTask(boolean forceLoadFromDB) 
	{
		_forceLoadFromDB = forceLoadFromDB;
	}
		
	@Override
	protected TaskResult<MetadataModel[]> executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>executeTask()");
		
		TaskResult<MetadataModel[]> result = null;
		
		boolean loadedWip = false;
		if (!_forceLoadFromDB)
		{
			// not forcing us to load from db
			RetrieveAllMetadataModelsWIPTask wipTask = new RetrieveAllMetadataModelsWIPTask();
			TaskResult<MetadataModel[]> wipTaskResult = wipTask.execute(request,session);
			// A null result means the work in progress file was missing or unreadable, so the
			// database is used instead.
			if (wipTaskResult != null)
			{
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		
		// Logged on every call so the log shows which source supplied the models.
		log.debug("RetrieveAllMetadataModelsTask..._forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip + " _loadCategories " + _loadCategories);
			
		// if we didn't load the work in progress file, then we
		// load from the database.
		if (!loadedWip)
		{
			// The categories flag is passed on only to the database task; the work in progress
			// task is built without it.
			RetrieveAllMetadataModelsFromDBTask dbTask = new RetrieveAllMetadataModelsFromDBTask(_loadCategories);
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
