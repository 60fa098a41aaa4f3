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
 * RetrieveMRDLookupDomainTablesTask was designed to retrieve the lookup domains from database
 * and return them as an array of DatabaseTables
 */
public class RetrieveMRDLookupDomainTablesTask extends TeamsTask<DatabaseTable[]> {
	private static final Log log = LogFactory.getLog( RetrieveMRDLookupDomainTablesTask.class );

	/**
	 * Executes the above retrieval of lookup domains and
	 * returns them as DatabaseTable array
	 */
	@Override
	protected TaskResult<DatabaseTable[]> executeTask(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
		log.trace( ">>executeTask()" );

		TaskResult<DatabaseTable[]> result = new TaskResult<DatabaseTable[]>();
		//use a retrieve lookup domain tables task to read the tables from the database
		TaskResult lookupDomainsResult = new RetrieveLookupDomainTablesTask().execute(aRequest, aSession);
		// The unparameterized TaskResult forces an unchecked cast; any other result type fails
		// here at runtime.
		List<DatabaseTable> lookupDomainTables = (List<DatabaseTable>)lookupDomainsResult.getResultObject();
		// Only null is skipped; an empty list still produces a zero length array, unlike the
		// permission tasks that leave null.
		if(lookupDomainTables != null){
			//if there are some lookup domain tables, convert them to an array and set the
			//results into the task result object and return it
			result.setResultObject(lookupDomainTables.toArray(new DatabaseTable[lookupDomainTables.size()]));
		}

		log.trace( "<<executeTask()" );
		return result;
	}

	/**
	 * do nothing in this case
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
