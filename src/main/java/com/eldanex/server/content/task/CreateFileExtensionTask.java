/*
 * Task that stores a list of file extensions, given at construction, through the
 * ContentStorageManager singleton using the storage context of the request. It then returns a
 * result with code 0. An exception from storage propagates and no result is returned.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.FileExtension;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateFileExtensionTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(CreateFileExtensionTask.class);

    /**
     * The caller's list itself, set by the constructor and passed unchanged to the storage
     * manager.
     */
    private  List<FileExtension> _fileExtList;

    public CreateFileExtensionTask(List<FileExtension> fileExtList)
    {
    	_fileExtList = fileExtList;
    }

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {}

	@Override
	protected TaskResult<TeamsIdentifier> executeTask(TaskRequest taskRequest, SecuritySession securitySession) throws BaseTeamsException {

		log.debug(">>>CreateFileExtensionTask");
		ContentStorageManager.getInstance().createFileExtension(_fileExtList,taskRequest.getStorageContext());
		// The result is typed for a TeamsIdentifier, but no result object is set, so callers get
		// only the code 0.
		TaskResult<TeamsIdentifier> taskResult = new TaskResult<TeamsIdentifier>();
		taskResult.getResultDetails().setResultCode(0);
		log.debug("<<<CreateFileExtensionTask");
		return taskResult;
	}

}
