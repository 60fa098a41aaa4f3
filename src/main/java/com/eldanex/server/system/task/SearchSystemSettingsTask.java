package com.eldanex.server.system.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.entity.SystemStorageManager;
import com.eldanex.system.SystemSettingsSearchResponse;
import com.eldanex.system.SystemSettingsSearchResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a text search over system settings and turns each row into a SystemSettingsSearchResponse.
 */
public class SearchSystemSettingsTask extends TeamsTask<SystemSettingsSearchResult> {
	private static final Log log = LogFactory.getLog(SearchSystemSettingsTask.class);
	/**
	 * Required, and checked for null before the search runs. The search itself decides how an
	 * empty string matches.
	 */
	private String searchString;

	/**
	 * Construction with all parameters
	 * 
	 * @param searchString
	 * 
	 */
	public SearchSystemSettingsTask(String searchString) {
		this.searchString = searchString;
	}

	@Override
	protected TaskResult<SystemSettingsSearchResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>SearchSystemSettingsTask.executeTask");

		TaskResult<SystemSettingsSearchResult> taskResult = new TaskResult<SystemSettingsSearchResult>();

		// Perform search and get the results
		List<Object[]> resultList = SystemStorageManager.getInstance().searchSystemSettings(searchString, request.getStorageContext());
		// The response list is always created, so the result never holds a null list, even when
		// nothing matches.
		List<SystemSettingsSearchResponse> searchRespList = new ArrayList<SystemSettingsSearchResponse>();

		// In the list, we will get an object containing search result as an
		// array of attributes as
		// field0 - GroupId, field1 - GroupName, field2 - ComponentId, field3 -
		// ComponentName, field4 - KeyName,
		// field5 - Name, field6 - value, field7 - Description
		if (!resultList.isEmpty()) {
			// Each row is read by position, so the storage manager's column order is a contract.
			// Swapping columns there would silently swap fields here.
			for (Object[] searchResult : resultList) {
				// The search result object should have exactly 8 values.
				// These values should be set into search response
				SystemSettingsSearchResponse searchResponse = new SystemSettingsSearchResponse();

				// Columns 0 to 5 are dereferenced without a null check, so a null in any of them
				// throws NullPointerException.
				searchResponse.setGroupId(searchResult[0].toString());
				searchResponse.setGroupName(searchResult[1].toString());
				searchResponse.setComponentId(searchResult[2].toString());
				searchResponse.setComponentName(searchResult[3].toString());
				searchResponse.setKeyName(searchResult[4].toString());
				searchResponse.setName(searchResult[5].toString());
				// The value column may be null
				if (searchResult[6] != null) {
					searchResponse.setValue(searchResult[6].toString());
				} else {
					// A null value becomes an empty string, so callers cannot tell a null value
					// from an empty one.
					searchResponse.setValue("");
				}
				// The description column may be null
				if (searchResult[7] != null) {
					searchResponse.setDescription(searchResult[7].toString());
				} else {
					// A null description becomes an empty string, the same as the value column.
					searchResponse.setDescription("");
				}

				searchRespList.add(searchResponse);
			}
		}

		// A search with no matches still returns a result object, holding an empty list.
		SystemSettingsSearchResult searchResult = new SystemSettingsSearchResult();
		searchResult.setSystemSettingsSearchResponses(searchRespList);
		taskResult.setResultObject(searchResult);

		log.trace("<<<SearchSystemSettingsTask.executeTask");
		return taskResult;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("searchString", searchString);
	}
}
