/*
 * Task that fetches a single file-handling template by its descriptor id. The id is fixed at
 * construction, and validation does nothing. When the task runs, it obtains a service from
 * FileHandlingTemplateServiceFactory, passes it the id along with the request and session, and
 * wraps whatever template comes back in a new TaskResult.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.FileHandlingTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

public class RetrieveFileHandlingTemplateTask extends TeamsTask<FileHandlingTemplate> {
	
	/**
	 * Package-private and assigned only by the constructor.
	 */
	TeamsIdentifier fileHandlingTemplateDescriptorId = null;
	
	 	public RetrieveFileHandlingTemplateTask(TeamsIdentifier fileHandlingTemplateDescriptorId){
	 		this.fileHandlingTemplateDescriptorId = fileHandlingTemplateDescriptorId;
	 	}
	    
	    /**
	     * There are no checks here, so a null id is handed straight to the service.
	     */
	    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	        // nothing to do here
	    }
	
	    protected TaskResult<FileHandlingTemplate> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	    	
	    	FileHandlingTemplateService fileHandlingTemplateService = FileHandlingTemplateServiceFactory.getService();
	    	
	    	// The task's own request and session are passed on as well, so the service sees the
	    	// same caller context.
	    	FileHandlingTemplate fileHandlingTemplate = fileHandlingTemplateService.retrieveFileHandlingTemplate(this.fileHandlingTemplateDescriptorId, request, session);
	    	    	    	    
	    	TaskResult<FileHandlingTemplate> result = new TaskResult<FileHandlingTemplate>();
	        result.setResultObject(fileHandlingTemplate);
	        
	        return result;
	    }

}
