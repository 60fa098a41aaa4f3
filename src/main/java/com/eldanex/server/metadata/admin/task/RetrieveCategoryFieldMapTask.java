package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
*  RetrieveCategoryFieldMapTask was designed to retrieve the metadata category field maps that
* were set up on a metadata domain
*/
public class RetrieveCategoryFieldMapTask extends TeamsTask<MetadataCategoryFieldMap[]>{
	private static final Log log = LogFactory.getLog( RetrieveCategoryFieldMapTask.class );
	private boolean _forceLoadFromDB = false;

	/**
	 * Constructor
	 *
	 * @param forceLoadFromDB, boolean flag that allows you to force the retrieval of the
	 * category field maps only from the database, ignoring any that are in process
	 * in an xml file
	 */
	public RetrieveCategoryFieldMapTask(boolean forceLoadFromDB){
		_forceLoadFromDB = forceLoadFromDB;
	}

	/**
	 * Execute- performs the retrieval of the category field maps
	 * and returns the results as a task result
	 */
	@Override
	protected TaskResult<MetadataCategoryFieldMap[]> executeTask(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
		log.trace( ">>executeTask()" );

	    TaskResult<MetadataCategoryFieldMap[]> result = null;

	    // loadedWip is set only when the WIP task returns a non-null result, so a missing or
	    // unreadable work in progress file falls through to the database load below.
	    boolean loadedWip = false;
	    //get the category field map from work in progress file if available and _forceLoadFromDB is false
	    if(!_forceLoadFromDB){
	    	RetrieveCategoryFieldMapWIPTask wipTask = new RetrieveCategoryFieldMapWIPTask();
	    	TaskResult<MetadataCategoryFieldMap[]> wipTaskResult = wipTask.execute(aRequest, aSession);
	    	// A non-null result counts as loaded even if its category field map array is null; the
	    	// database is not consulted in that case.
	    	if(wipTaskResult != null){
	    		result = wipTaskResult;
	    		loadedWip = true;
	    	}
	    }
	    log.debug("RetrieveCategoryFieldMapTask..._forceLoadFromDB "+_forceLoadFromDB + " loadedWip "+loadedWip);
	    // When _forceLoadFromDB is true the WIP task is never run and this branch always executes,
	    // so the result comes only from the database task.
	    if(!loadedWip){
	    	RetrieveCategoryFieldMapFromDBTask dbTask = new RetrieveCategoryFieldMapFromDBTask();
	    	result = dbTask.execute(aRequest, aSession);
	    }

	    log.trace( "<<executeTask()" );
	    return result;
	}

	/**
	 * Validates the request and parameters- no parameters were needed for this task.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
