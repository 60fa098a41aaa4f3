/*
 * Searches stored mime types by a caller-supplied string and returns the matching MimeType objects
 * as a list. validateRequestAndParameters rejects a null search string through the base-class
 * assertion. executeTask passes the string with the request's storage context to the
 * ContentStorageManager singleton and places the returned list, untouched, in a TaskResult.
 */
package com.eldanex.server.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.MimeType;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchMimeTypeTask extends TeamsTask<List<MimeType>> {

	private static final Log log = LogFactory.getLog(SearchMimeTypeTask.class);

	/**
	 * Fixed at construction time; there is no setter, so one task instance always searches for the
	 * same string.
	 */
	private String mimeTypeSearchString = null;

	public SearchMimeTypeTask(String mimeTypeSearString) {
		this.mimeTypeSearchString = mimeTypeSearString;
	}


	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only a null string is rejected; an empty string is not checked here and goes straight to
		// the search.
		super.assertParameterNotNull("mimeTypeSearchString", mimeTypeSearchString);

	}

	@Override
	protected TaskResult<List<MimeType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.debug(">>executeTask()");

		TaskResult<List<MimeType>> taskResult = new TaskResult<List<MimeType>>();

		// Whatever list the manager returns becomes the result object directly; no filtering or
		// copying happens in the task.
		List<MimeType> searchMimeTypeResult = ContentStorageManager.getInstance().searchMimeType(mimeTypeSearchString, request.getStorageContext());

		taskResult.setResultObject(searchMimeTypeResult);

		log.debug("<<executeTask()");

		return taskResult;

	}
}
