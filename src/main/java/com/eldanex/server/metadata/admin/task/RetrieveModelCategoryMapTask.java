/*
 * Returns the model-category map, preferring the work-in-progress copy unless the caller forces a
 * database load. It runs RetrieveModelCategoryMapWIPTask first. When that returns null it falls
 * back to RetrieveModelCategoryMapFromDBTask, so a readable work-in-progress file always wins.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveModelCategoryMapTask extends TeamsTask<MetadataModelCategoryMap[]>{

	
	//////// static /////////
	
	private static final Log log = LogFactory.getLog(RetrieveModelCategoryMapTask.class);
	
	//////// members /////////
	
	private boolean _forceLoadFromDB = false;
	
	//////// methods /////////
	
	/**
	 * Constructor specifying if we should force the loading of the
	 * model view categories map from the database 
	 * @param forceLoadFromDB
	 */
	public RetrieveModelCategoryMapTask(boolean forceLoadFromDB){
		_forceLoadFromDB = forceLoadFromDB;
	}

	@Override
	protected TaskResult<MetadataModelCategoryMap[]> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<MetadataModelCategoryMap[]> result = null;
		
		boolean loadedWip = false;
		// When a database load is forced, the file step is skipped entirely and only the database
		// copy is returned.
		if(!_forceLoadFromDB){
			RetrieveModelCategoryMapWIPTask wipTask = 
				new RetrieveModelCategoryMapWIPTask();
			TaskResult<MetadataModelCategoryMap[]> wipTaskResult = 
				wipTask.execute(request, session);
			// Any non-null result counts as loaded, even one whose object is null because the file
			// holds no map; the database is then not queried.
			if(wipTaskResult != null){
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		
		log.debug("RetrieveModelCategoryMapTask..._forceLoadFromDB " + _forceLoadFromDB + " loadedWip " + loadedWip);
		
		if(!loadedWip){
			RetrieveModelCategoryMapFromDBTask dbTask = new RetrieveModelCategoryMapFromDBTask();
			// This path clears the storage managers' local caches when it finishes, while the file
			// path leaves them untouched.
			result = dbTask.execute(request, session);
		} 
			
		log.trace("<<executeTask()");
		
		return result;
	}



	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
}
