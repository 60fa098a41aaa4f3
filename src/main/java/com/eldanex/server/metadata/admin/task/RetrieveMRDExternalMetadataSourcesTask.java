package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * RetrieveMRDExternalMetadataSourcesTask was designed to retrieve all external metadata
 * sources
 */
public class RetrieveMRDExternalMetadataSourcesTask extends TeamsTask<ExtMetaDatasource[]> {
	private static final Log log = LogFactory.getLog( RetrieveMRDExternalMetadataSourcesTask.class );

	/**
	 *  Executes the task of retrieving the external metadata sources
	 */
	@Override
	protected TaskResult<ExtMetaDatasource[]> executeTask(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
		 log.trace( ">>executeTask()" );

		 TaskResult<ExtMetaDatasource[]> result = new TaskResult<ExtMetaDatasource[]>();
		 //get the list of external metadata datasources
		 List<ExtMetaDatasource> datasources = MetadataAdminStorageManager.getInstance().retrieveExternalMetadataDatasources(aRequest.getStorageContext().getJDBCConnection());

		 // A null or empty list leaves the result object unset; callers must treat null as no
		 // datasources.
		 if(!(datasources == null || datasources.size()<=0)){
			 //if the datasources aren't null and are greater than zero, do the following
			 //convert from a list to an array
			 ExtMetaDatasource[]  datasourceArray = new ExtMetaDatasource[datasources.size()];
			 // Because the array already has the list size, toArray fills and returns this same
			 // array.
			 datasourceArray = datasources.toArray(datasourceArray);
			 //set the datasource array into the task result
			 result.setResultObject(datasourceArray);
		 }

		 log.trace( "<<executeTask()" );
		 return result;
	}

	/**
	 * no parameters at this time so do nothing for validate request method
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest aRequest,
			SecuritySession aSession) throws BaseTeamsException {
	}
}
