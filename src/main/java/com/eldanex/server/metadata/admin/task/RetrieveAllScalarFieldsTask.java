/*
 * Returns the scalar metadata fields, trying a work-in-progress copy first and falling back to the
 * database. Unless forceLoadFromDB is set, executeTask runs RetrieveAllScalarFieldsWIPTask first
 * and returns any non-null TaskResult it gives as is. RetrieveAllScalarFieldsFromDBTask runs only
 * when that task is skipped or gives null.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllScalarFieldsTask extends TeamsTask<MetadataField[]> {

	private static final Log log = LogFactory.getLog(RetrieveAllScalarFieldsTask.class);	
	/**
	 * When true, the work-in-progress lookup is skipped and the database task always runs.
	 */
	private boolean _forceLoadFromDB = false;
	
	public RetrieveAllScalarFieldsTask(boolean forceLoadFromDB) {
		_forceLoadFromDB = forceLoadFromDB;
	}

	@Override
	protected TaskResult<MetadataField[]> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		TaskResult<MetadataField[]> result= null;
		
		boolean loadedWip = false;
		if (!_forceLoadFromDB)
		{
			RetrieveAllScalarFieldsWIPTask wipTask = new RetrieveAllScalarFieldsWIPTask();
			TaskResult<MetadataField[]> wipTaskResult = wipTask.execute(request, session);
			// Only a null result counts as a miss; a non-null one is used even if the object it
			// holds is null.
			if (wipTaskResult != null)
			{
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		
		log.debug("RetrieveAllScalarFieldsTask..." + "_forceLoadFromDB " + _forceLoadFromDB  + " loadedWip " + loadedWip);

		if (!loadedWip)
		{
			RetrieveAllScalarFieldsFromDBTask dbTask = new RetrieveAllScalarFieldsFromDBTask();
			result = dbTask.execute(request, session);
		}
		
		log.trace("<<executeTask()");
		return result;		
	}

	/**
	 * No checks are made on the request or the session.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}
