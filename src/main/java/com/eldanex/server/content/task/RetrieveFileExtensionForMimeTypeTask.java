/*
 * Looks up the file extensions registered for one MIME type through ContentStorageManager and
 * returns them as the task result with result code 0. The MIME type comes from the constructor or
 * the setter, and validation requires it to be non-null.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.FileExtension;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveFileExtensionForMimeTypeTask extends
	TeamsTask<List<FileExtension>> {
	private static final Log log = LogFactory.getLog(RetrieveFileExtensionForMimeTypeTask.class);

	/**
	 * Changing this through setMimeType before execution changes which type is looked up.
	 */
	private String _mimeType;
	
	public RetrieveFileExtensionForMimeTypeTask(String mimeType){
		_mimeType = mimeType;
	}
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("mimeType", _mimeType);
	}

	@Override
	protected TaskResult<List<FileExtension>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>> Execute RetrieveFileExtensionForMimeTypeTask");
		// Uses the request's storage context, so the lookup runs against whatever storage the
		// request carries.
		List<FileExtension> fileExtensions = 
			ContentStorageManager.getInstance().retrieveFileExtensionListForMimeType(
				_mimeType, request.getStorageContext());
		TaskResult<List<FileExtension>> taskResult = new TaskResult<List<FileExtension>>();
		taskResult.setResultObject(fileExtensions);
		// Code 0 is set whenever the lookup returns without throwing, whatever list it returns;
		// errors surface only as BaseTeamsException.
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<Execute RetrieveFileExtensionForMimeTypeTask");
		return taskResult;
	}
	public String getMimeType() {
		return _mimeType;
	}
	public void setMimeType(String mimeType) {
		_mimeType = mimeType;
	}

	
}
