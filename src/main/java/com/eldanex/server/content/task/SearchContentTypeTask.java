/*
 * Searches stored asset content types by a caller-supplied string and returns the matches as a
 * list. validateRequestAndParameters rejects a null search string through the base-class
 * assertion. executeTask passes the string and the request's storage context to the
 * ContentStorageManager singleton and wraps the returned list, as is, in a TaskResult.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.AssetContentType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchContentTypeTask extends TeamsTask<List<AssetContentType>> {

	private static final Log log = LogFactory.getLog(SearchContentTypeTask.class);

	/**
	 * Set only through the constructor; there is no setter or no-argument constructor, so the
	 * value cannot change after the task is built.
	 */
	private String searchString = null;

	public SearchContentTypeTask(String searchString) {
		this.searchString = searchString;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only null is checked; an empty string is allowed through and reaches the search
		// unchanged.
		super.assertParameterNotNull("searchString", searchString);

	}

	@Override
	protected TaskResult<List<AssetContentType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.trace(">>executeTask()");
		TaskResult<List<AssetContentType>> taskResult = new TaskResult<List<AssetContentType>>();


		// The manager's list goes into the result without filtering or copying, so the task adds
		// no matching rules of its own.
		List<AssetContentType> result = ContentStorageManager.getInstance().searchContentType(searchString, request.getStorageContext());

		taskResult.setResultObject(result);

		log.trace("<<executeTask()");
		return taskResult;
	}
}
