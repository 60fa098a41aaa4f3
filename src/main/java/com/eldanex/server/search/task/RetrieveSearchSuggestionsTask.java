package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.util.SearchPluginUtil;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves a set of search suggestions that match the char input string.
 */
public final class RetrieveSearchSuggestionsTask extends TeamsTask<SearchSuggestionResult> {
	
	private static final Log log = LogFactory.getLog(RetrieveSearchSuggestionsTask.class);
	
	private SearchSuggestionRequest _suggestionRequest;
	private Integer _maxSuggestions;
	
	/**
	 * Constructor.
	 * @param suggestionRequest the input to the request
	 * @param maxSuggestions the max number of suggestions to return
	 */
	public RetrieveSearchSuggestionsTask(SearchSuggestionRequest suggestionRequest, 
						                  Integer maxSuggestions) {	
		setSuggestionRequest(suggestionRequest);
		setMaxSuggestions(maxSuggestions);
	}
	
	/**
	 * Overrides to validate request and parameters.
	 * @param taskRequest taskRequest
	 * @param session security session
	 * @throws BaseTeamsException if input is empty or null
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		
		assertParameterNotNull("suggestionRequest", _suggestionRequest);
		// Whitespace-only input counts as empty and is rejected along with null.
		assertParameter("input", 
				(_suggestionRequest.getInput()!=null && !_suggestionRequest.getInput().trim().isEmpty()), 
				"suggestionRequest must have input");
	}


	@Override
	protected TaskResult<SearchSuggestionResult> executeTask(TaskRequest taskRequest, SecuritySession session) throws BaseTeamsException {
		log.trace(">>executeTask()");
		
		// first check if disabled
		String check = SystemSettingTaskHelper.getSystemSetting("SEARCH", "SERVER", "DISABLE_SEARCH_SUGGESTIONS");
	    // The setting is compared case-insensitively, so "true" or "True" also disables
	    // suggestions; any other value or none keeps them enabled.
	    if ("TRUE".equalsIgnoreCase(check)) {
	    	throw new BaseTeamsException("message.error.search.suggestions.disabled", "search suggestions feature has been disabled");
	    }

		SearchPluginInterface searchPlugin = null;
		SearchPluginUtil searchPluginUtil = new SearchPluginUtil();
		// The plugin is chosen by the request's plugin id, so suggestions come from whichever
		// search plugin that id names.
		searchPlugin = searchPluginUtil.retrievePlugin(_suggestionRequest.getPluginId(), taskRequest.getStorageContext());
		SearchSuggestionResult searchSuggestionResult = searchPlugin.retrieveSearchSuggestions(_suggestionRequest, 
							new ServerPluginResources(taskRequest.getStorageContext(),session), 
							_maxSuggestions);
		TaskResult<SearchSuggestionResult> taskResult = new TaskResult<SearchSuggestionResult>();
		taskResult.getResultDetails().setResultObject(searchSuggestionResult);
		// Result code 0 is set together with the result object in the result details.
		taskResult.getResultDetails().setResultCode(0);
				
		return taskResult;
	}

	/**
	 * Sets the search suggestion request.
	 * @param suggestionRequest the suggestion request
	 */
	public void setSuggestionRequest(SearchSuggestionRequest suggestionRequest) {
		_suggestionRequest = suggestionRequest;
	}

	/**
	 * Sets the max number of suggestions to return.
	 * @param maxSuggestions the max number
	 */
	public void setMaxSuggestions(Integer maxSuggestions) {
		// Null means "use the system default": DEFAULT_MAX_SUGGESTIONS, or 5 when that setting is
		// absent. A caller's value, including zero or negative, is kept as given.
		if (maxSuggestions == null) {
			_maxSuggestions = SystemSettingTaskHelper.getIntSystemSetting("SEARCH", "SERVER", "DEFAULT_MAX_SUGGESTIONS", 5);
		} else {
			_maxSuggestions = maxSuggestions;
		}
	}

}
