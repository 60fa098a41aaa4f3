/*
 * Searches transformer infos with a free-text string and a list of sort options, passing both with
 * the request's storage context to TransformerStorageManager and returning its list unchanged. The
 * constructor ensures the sort list is never null or empty by substituting a single default
 * TransformerInfoSortOptions, while a null search string is rejected at validation.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;
import com.eldanex.transformer.TransformerInfo;
import com.eldanex.transformer.TransformerInfoSortOptions;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Search for TransformerInfo elements based on a search criteria String
 */
public class SearchTransformerInfoTask extends TeamsTask<List<TransformerInfo>>{

	private Log log = LogFactory.getLog(SearchTransformerInfoTask.class);
	private String searchString = null;
	private List<TransformerInfoSortOptions> sortOptions = null;

	public SearchTransformerInfoTask(String searchString, List<TransformerInfoSortOptions> sortOptions) {
		this.searchString = searchString;
		// Null and empty are treated alike; a non-empty caller list is kept by reference, not
		// copied.
		if (sortOptions == null || sortOptions.size() == 0) {
			/* no sort options specified, so use the default sort options */
			TransformerInfoSortOptions sortOption = new TransformerInfoSortOptions();
			this.sortOptions = new ArrayList<TransformerInfoSortOptions>();
			this.sortOptions.add(sortOption);
		} else {
			this.sortOptions = sortOptions;
		}
	}


	/**
	 * Params required:
	 * search string
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// Only null is rejected; an empty search string is passed on to the search.
		super.assertParameterNotNull("searchString", searchString);
	}

	@Override
	protected TaskResult<List<TransformerInfo>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");

		List<TransformerInfo> listOfTransformerInfo = TransformerStorageManager.getInstance().
			searchTransformerInfo(this.searchString, this.sortOptions, request.getStorageContext());

		TaskResult<List<TransformerInfo>> result = new TaskResult<List<TransformerInfo>>();
		result.setResultObject(listOfTransformerInfo);

		log.trace("<<executeTask()");

		return result;
	}

}
