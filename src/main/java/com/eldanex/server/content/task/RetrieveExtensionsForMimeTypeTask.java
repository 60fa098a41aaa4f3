/*
 * Looks up, through the content storage manager, the file extensions associated with one MIME type
 * and returns them as the task result with result code 0. The MIME type comes from the constructor
 * or setter and must be non-null before execution.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveExtensionsForMimeTypeTask extends TeamsTask<List<String>>{

    private final static Log log = LogFactory.getLog(RetrieveAllFileExtensionsTask.class);
    
    private String _mimeType;
    
    
    public RetrieveExtensionsForMimeTypeTask(String mimeType){
        super();
        _mimeType = mimeType;
    }
    
    @Override
	protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
		// A null MIME type fails validation; an empty string is passed on to the storage manager.
		super.assertParameterNotNull("mimeType", _mimeType);
	}

    @Override
    protected TaskResult<List<String>> executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException 
    {
        log.debug(">>> Execute RetrieveExtensionsForMimeType");
        // The lookup runs in the request's storage context; the returned list is placed in the
        // result as is.
        List<String> fileExtensions = ContentStorageManager.getInstance().retrieveExtensionsForMimeType(_mimeType, request.getStorageContext());

        
        
        TaskResult<List<String>> taskResult = new TaskResult<List<String>>();
        taskResult.setResultObject(fileExtensions);
        // Zero is set explicitly as the success code once the lookup returns without throwing.
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<Execute RetrieveExtensionsForMimeType");
        return taskResult;
    }

	public String getMimeType() {
		return _mimeType;
	}

	/**
	 * Allows the MIME type to be replaced after construction; the null check applies to whatever
	 * value is set at validation time.
	 */
	public void setMimeType(String mimeType) {
		this._mimeType = mimeType;
	}

}
