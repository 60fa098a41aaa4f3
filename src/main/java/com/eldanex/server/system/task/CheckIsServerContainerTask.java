/*
 * Reports, as a Boolean task result, whether a .dockerenv file exists at the file system root,
 * with the check done by FileUtils.verifyPath.
 */
package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.FileUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckIsServerContainerTask extends TeamsTask<Boolean> {

	private static final Log log = LogFactory
			.getLog(CheckIsServerContainerTask.class);

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

		log.trace(">>>ExecuteTask");
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.setResultObject(dockerenvFileExists());
		log.trace("<<<executeTask");
		return taskResult;
	}

	private boolean dockerenvFileExists() {

		log.trace(">>>dockerenvFileExists");
		// The path is the platform separator followed by .dockerenv, giving "/.dockerenv" where
		// the separator is "/".
		String filePath = new StringBuilder(30).append(File.separator).append(".dockerenv").toString();
		boolean fileExists = FileUtils.verifyPath(filePath);
		if (log.isDebugEnabled()) {
			log.debug(new StringBuilder("Container .dockerenv file location [").append(filePath).append("].").toString());
		}
		log.trace("<<<dockerenvFileExists");
		return fileExists;
	}

	/**
	 * The task takes no constructor arguments, so validation has nothing to check.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
	
}
