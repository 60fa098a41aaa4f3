package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveMRDCascadingGroupTablesTask is a task that retrieves all of the cascading domain group tables
 * and returns them in a DatabaseTable array as a task result object
 */
public class RetrieveMRDCascadingGroupTablesTask extends TeamsTask<DatabaseTable[]>{
	private static final Log log = LogFactory.getLog( RetrieveMRDCascadingGroupTablesTask.class );

	/**
	 * execute the task of retrieving the cascading group tables
	 */
	@Override
	protected TaskResult<DatabaseTable[]> executeTask(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
		log.trace( ">>executeTask()" );

		TaskResult<DatabaseTable[]> result = new TaskResult<DatabaseTable[]>();
		//use a retrieve cascading domain tables task to retrieve all database tables needed
		TaskResult task = new RetrieveCascadingDomainTablesTask().execute(aRequest, aSession);
		//get the list of database tables from that task
		List<DatabaseTable> cascadingTables = (List<DatabaseTable>)task.getResultObject();
		// A null list leaves the result object unset, while an empty list yields an empty array,
		// so callers must handle both null and zero length.
		if(cascadingTables != null){
			//if tables exists, convert it from a list to an array
			result.setResultObject(cascadingTables.toArray(new DatabaseTable[cascadingTables.size()]));
		}

		log.trace( "<<executeTask()" );
		return result;
	}

	/**
	 * validate request is a no-op
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
