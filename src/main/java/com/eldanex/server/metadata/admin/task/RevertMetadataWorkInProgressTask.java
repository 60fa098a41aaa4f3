package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Discard the work in progress and retrieve the metadata configuration
 * 
 */
public class RevertMetadataWorkInProgressTask extends MetadataWorkInProgressTask<MetadataConfiguration> 
{

	/** Logger instance */
    private static final Log log = LogFactory.getLog(RevertMetadataWorkInProgressTask.class );

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{

	}// end validate request

	/**
	 * Delete the work in progress file and retrieve the metadata configuration.
	 */
	@Override
	protected TaskResult<MetadataConfiguration> executeTask(TaskRequest request, 
													SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>ExecuteTask");

		// IF THE WORK IN PROGRESS FILE EXISTS
		// DELETE IT
		if(workInProgressFileExists())
		{
			deleteWorkInProgressFile();
		}
		
		// The configuration is read after the delete, so the returned result reflects the state
		// without the discarded work in progress.
		RetrieveMetadataConfigurationTask configTask = new RetrieveMetadataConfigurationTask(true);
        MetadataConfiguration config = configTask.execute(request, session).getResultObject();
        
        log.trace("<<<ExecuteTask");
        
        TaskResult<MetadataConfiguration> result = new TaskResult<MetadataConfiguration>();
        result.setResultObject(config);
        return result;
	}
	
	


}
