/*
 * Asks a search plugin for suggestions that match a partial input and returns them as the task
 * result. The request and a maximum count are fixed at construction, and a null maximum is
 * replaced by a server preference. Validation requires a non-blank input. Execution first checks a
 * server switch that can turn the feature off, then resolves the plugin named in the request. It
 * hands that plugin the request, server resources built from the storage context and session, and
 * the maximum.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.util.SearchPluginUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This task retrieves a list of search suggestions from the specified asset
 * index plugin.
 * 
 */
public final class RetrieveSearchSuggestionsTask extends TeamsTask<SearchSuggestionResult> {

    private static final Log log = LogFactory.getLog(RetrieveSearchSuggestionsTask.class);

	private SearchSuggestionRequest _suggestionRequest = null;
    /**
     * Resolved in the setter when the task is built, so a later change to the preference does not
     * affect an existing task unless the setter is called again.
     */
    private Integer                 _maxSuggestions = null;

	/**
	 * Constructor for the task.
	 * 
	 * @param suggestionRequest the necessary request parameters.
	 */
    public RetrieveSearchSuggestionsTask(SearchSuggestionRequest suggestionRequest, Integer maxSuggestions) {

        super();

        setSuggestionRequest(suggestionRequest);
        setMaxSuggestions(maxSuggestions);
	}

    /*
     * (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        assertParameterNotNull("suggestionRequest", _suggestionRequest);
        // Rejects input that is null, empty or only whitespace; for example, three spaces trim to
        // an empty string and fail. It must run after the null check above, because the getInput
        // calls depend on it.
        assertParameter("input",
            _suggestionRequest.getInput() != null && ! _suggestionRequest.getInput().trim().isEmpty(),
            "suggestionRequest must have input");
    }

    /*
     * (non-Javadoc)
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
     */
    @Override
    protected TaskResult<SearchSuggestionResult> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        String disabled = Preferences.getPreference("SEARCH", "SERVER", "DISABLE_SEARCH_SUGGESTIONS");
        // Only a value equal to TRUE, ignoring case, disables the feature. A missing preference
        // (null) or any other text leaves it enabled, because equalsIgnoreCase returns false for a
        // null argument.
        if("TRUE".equalsIgnoreCase(disabled))
        {
            throw new BaseTeamsException("message.error.search.suggestions.disabled", //$NON-NLS-1$
                    "search suggestions feature has been disabled"); //$NON-NLS-1$
        }

        SearchPluginUtil pluginHelper = new SearchPluginUtil();

        // The plugin is chosen by the id carried in the request, looked up against the request's
        // storage context.
        SearchPluginInterface plugin = pluginHelper
            .retrievePlugin(_suggestionRequest.getPluginId(), request.getStorageContext());

        SearchSuggestionResult searchSuggestionResult = plugin.retrieveSearchSuggestions(
                _suggestionRequest,
                new ServerPluginResources(request.getStorageContext(), session),
                _maxSuggestions);

        TaskResult<SearchSuggestionResult> taskResult = new TaskResult<SearchSuggestionResult>();
        taskResult.getResultDetails().setResultObject(searchSuggestionResult);
        taskResult.getResultDetails().setResultCode(0);

        return taskResult;
    }

    /**
     * @param suggestionRequest the _suggestionRequest to set
     */
    public void setSuggestionRequest(SearchSuggestionRequest suggestionRequest) {

        _suggestionRequest = suggestionRequest;
    }

    /**
     * @param maxSuggestions the _maxSuggestions to set
     */
    public void setMaxSuggestions(Integer maxSuggestions) {

        // A null maximum falls back to the DEFAULT_MAX_SUGGESTIONS server preference, with 5
        // passed as the default argument. A caller-supplied value, including zero, is kept as
        // given.
        if(maxSuggestions == null) {
            _maxSuggestions = Preferences.getIntPreference("SEARCH", "SERVER", "DEFAULT_MAX_SUGGESTIONS", 5);
        }
        else {
            _maxSuggestions = maxSuggestions;
        }
    }


}
