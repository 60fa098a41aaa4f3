package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to delete the Metadata Work in progress file.  This will cause us to 
 * read all of the metadata from the database instead of the work in progress
 * file.
 */
public class RevertMetadataConfigurationsWIPTask extends MetadataWorkInProgressTask{

	//////// static /////////
	
	private static final Log log = LogFactory.getLog(RevertMetadataConfigurationsWIPTask.class);
	
	//////// methods /////////
	
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException{
		log.trace(">>>ExecuteTask");
		
		// Checked first so that reverting with no file present is a no-op rather than an error.
		if(workInProgressFileExists()){
			deleteWorkInProgressFile();
		}
		
		log.trace("<<executeTask()");
		
		return new TaskResult();
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}
}
