package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves the entire MetadataConfiguration object, either from
 * the work in progress or from the database.
 */
public class  RetrieveMetadataConfigurationTask extends TeamsTask<MetadataConfiguration> {
	
	private static final Log log = LogFactory.getLog(RetrieveMetadataConfigurationTask.class);
	
	/**
	 * Whether to always load metadata configuration from database, 
	 * even this node has a metadata service (work in progress) responsible.
	 */
	private boolean _forceLoadFromDB = false;
	
	private boolean _loadDomainValues = true;


	/**
	 * Domain values are loaded unless the two-argument constructor turns them off.
	 */
	public RetrieveMetadataConfigurationTask(boolean forceLoadFromDB) {
		_forceLoadFromDB = forceLoadFromDB;
	}
	
	public RetrieveMetadataConfigurationTask(boolean forceLoadFromDB, boolean loadDomainValues) {
		_forceLoadFromDB = forceLoadFromDB;
		
		_loadDomainValues = loadDomainValues;
	}

	/**
	 * do nothing here.
	 */
	@Override
  protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	
	}

	/**
	 * Delegate the execution to either:
	 * 	<li>
	 * 		RetrieveMetadataConfigurationWorkInProgressTask unless loading from the database is forced.
	 * 	</li>
	 * 	<li>
	 * 		RetrieveMetadataConfigurationFromDBTask if loading from the database is forced
	 * 		or no work in progress configuration was found.
	 * </li>
	 */
	@Override
  protected TaskResult<MetadataConfiguration> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	
		log.trace(">>executeTask()");
		
		TaskResult<MetadataConfiguration> result = null;
		boolean loadedWip = false;
		// The work-in-progress configuration is preferred and flagged as such, so callers can tell
		// it from the stored one.
		if (!_forceLoadFromDB) {
			RetrieveMetadataConfigurationWorkInProgressTask wipTask = new RetrieveMetadataConfigurationWorkInProgressTask();
			TaskResult<MetadataConfiguration> wipTaskResult = wipTask.execute(request, session);
			// A null work-in-progress result falls through to the database load below.
			if(wipTaskResult.getResultObject() != null) {
				MetadataConfiguration mc = wipTaskResult.getResultObject();
				mc.setFromWorkInProgress(true);
				result = wipTaskResult;
				loadedWip = true;
			}
		}
		
		log.debug("RetrieveMetadataConfigurationTask..._forceLoadFromDB " + _forceLoadFromDB 
				+ " loadedWip " + loadedWip + " _loadDomainValues " + _loadDomainValues);
		
		// The domain-values flag applies only to the database load; a work-in-progress result is
		// returned as it came.
		if (!loadedWip) {
			RetrieveMetadataConfigurationFromDBTask dbTask = new RetrieveMetadataConfigurationFromDBTask(_loadDomainValues);
			result = dbTask.execute(request, session);
		} 
		
		log.trace("<<executeTask()");
		return result;
	}
}
