/*
 * A server task that lets a system administrator update an existing search configuration: a named
 * record that wraps a Search and lists the user groups it is meant for. Validation runs in three
 * stages. First come the required fields: name, session, administrator rights, embedded search,
 * id, candidate fields, user groups known to the system and plugin id. Then comes the inherited
 * validateParameters, and last the fields a configuration may not carry. Execution requires the
 * caller to hold the configuration's lock. It copies id, name and description onto the embedded
 * Search, forces the advanced creation type, refuses duplicate names and stores the update through
 * SearchEntityStorageManager.
 */
package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchElementReference;
import com.eldanex.search.SearchSortField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UpdateSearchConfigurationTask extends SearchConfigurationTask {
    /** Logger from common logging */
    private static final Log log = LogFactory.getLog(UpdateSearchConfigurationTask.class);

    private SearchConfiguration _searchConfiguration;
    /**
     * All user group ids in the system, filled during validateRequiredFields and used to reject
     * unknown group ids; it stays null until validation has run.
     */
    private List<TeamsIdentifier> _allUserGroupIds;

    public UpdateSearchConfigurationTask(SearchConfiguration searchConfiguration) {
        setSearchConfiguration(searchConfiguration);
    }

    private void validateRequiredFields(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        if (_searchConfiguration == null) {
            throw new IllegalArgumentException("Cannot update a null search configuration.");
        }
        if (_searchConfiguration.getName() == null) {
            throw new IllegalArgumentException("Search configuration has no name");
        }
        // The trimmed name is written back, so it is this value that executeTask later copies onto
        // the embedded search.
        _searchConfiguration.setName(_searchConfiguration.getName().trim());
        if (_searchConfiguration.getName().length() == 0) {
            throw new IllegalArgumentException("Search configuration has empty name");
        }
        // The session is checked only after the name, so a bad name is reported first; the
        // administrator test just below needs a non-null session.
        if (session == null) {
            throw new IllegalArgumentException("Cannot retrieve search configurations with a null SecuritySession.");
        }
        if (!session.isSystemAdministrator()) {
            throw new BaseTeamsException("message.error.search.not.system.admin",
                    "this method restricted to system administrators");
        }
        Search _search = _searchConfiguration.getSearch();
        if (_search == null) {
            throw new IllegalArgumentException("Cannot update a search configuration with a null search.");
        }
        if (_searchConfiguration.getId() == null) {
            throw new IllegalArgumentException("Cannot update search configuration with null id.");
        }
        List<SearchElementReference> candidateFieldList = _searchConfiguration.getSearch().getCandidateFieldList();
        // An empty candidate field list is rejected just like a missing one.
        if (candidateFieldList == null || candidateFieldList.isEmpty()) {
            throw new IllegalArgumentException("Search configuration has no candidate fields");
        }
        List<TeamsNumberIdentifier> userGroupIdList = _searchConfiguration.getUserGroupIdList();
        if (userGroupIdList == null || userGroupIdList.isEmpty()) {
            throw new IllegalArgumentException("Search configuration has no user group id list");
        }
        // retrieve list of all user groups
        _allUserGroupIds = getAllUserGroupIds(request, session);
        for (TeamsNumberIdentifier userGroupId : userGroupIdList) {
            if (!_allUserGroupIds.contains(userGroupId)) {
                throw new IllegalArgumentException("Unknown user group id: " + userGroupId.asString());
            }
        }
        // A plugin id whose string form is empty counts as missing.
        if (_searchConfiguration.getSearch().getPluginId() == null
                || _searchConfiguration.getSearch().getPluginId().toString().length() == 0) {
            throw new IllegalArgumentException("Search configuration has no plugin id");
        }
        // Only the plugin id held in SearchConstants.SOLR_SEARCH_PLUGIN_ID is accepted; any other
        // id fails and is named in the message.
        if (!_searchConfiguration.getSearch().getPluginId().equalsId(SearchConstants.SOLR_SEARCH_PLUGIN_ID)) {
            throw new IllegalArgumentException("Search configuration has invalid plugin id: "
                    + _searchConfiguration.getSearch().getPluginId().asString());
        }
    }

    /**
     * Runs after validateRequiredFields has ensured the configuration and its search are non-null,
     * so the search is used here without a null check.
     */
    private void validateForbiddenFields() {
        Search search = _searchConfiguration.getSearch();
        // Conditions, a container filter and sort fields are each rejected; a sort field list that
        // is null or empty passes.
        if (search.hasConditions()) {
            throw new IllegalArgumentException("Search configuration has user supplied search conditions");
        }
        if (search.getContainerFilter() != null) {
            throw new IllegalArgumentException("Search configuration has container filter");
        }
        List<SearchSortField> sortFieldList = search.getSortFieldList();
        if (sortFieldList != null && !sortFieldList.isEmpty()) {
            throw new IllegalArgumentException("Search configuration has sort fields");
        }
    }

    @Override
    public void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Order matters: the forbidden-field stage dereferences the search, so the required-field
        // stage must come first.
        validateRequiredFields(request, session);
        validateParameters(_searchConfiguration, request, session);
        validateForbiddenFields();
    }

    @Override
    @SuppressWarnings("unchecked")
    protected TaskResult<SearchConfiguration> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();
        String currentUserId = session.getUserId().asString();
        // The lock is looked up by the numeric form of the configuration id, which validation
        // ensured is non-null.
        String lockUserId = storageManager.getSearchLockUserId(context, _searchConfiguration.getId()
                .getTeamsNumberId());
        // A null lock holder means the configuration is not locked, so an update without first
        // taking the lock is refused.
        if (lockUserId == null) {
            throw new BaseTeamsException("message.error.search.is.not.locked",
                    "The Search Configuration is not locked.");
        }
        // Lock holder and caller are compared as strings; on a mismatch both ids go into the
        // exception's data map.
        if (!lockUserId.equals(currentUserId)) {
            Map data = new HashMap();
            data.put("Search Configuration Id", _searchConfiguration.getId());
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException("message.error.search.is.locked.by.another.user",
                    "The Search Configuration is locked by a different user.", data);
        }
        // The embedded Search is changed in place so that, when the configuration is stored, it
        // carries the configuration's id, trimmed name and description in place of whatever the
        // caller set on the search itself.
        Search search = _searchConfiguration.getSearch();
        search.setUpdateDate(new Date());
        search.setUpdateUserId(new UserIdentifier(session.getUserId().asString()));
        search.setId(_searchConfiguration.getId());
        search.setName(_searchConfiguration.getName());
        search.setDescription(_searchConfiguration.getDescription());
        // make sure the creation type is advanced
        search.setCreationType(SearchConstants.SEARCH_CREATION_TYPE_ADVANCED);
        // check for valid name
        boolean configExists = checkSearchConfigurationNameExists(_searchConfiguration, context, session,
                storageManager);
        // The name check runs after the search fields are overwritten, so it sees the
        // configuration's own name and id.
        if (configExists) {
            throw new BaseTeamsException("message.error.searchconfig.duplicate.name",
                    "search configuration name already exists");
        }
        SearchConfiguration newConfiguration = storageManager.updateSearchConfiguration(_searchConfiguration, context,
                session);
        // A null from the storage manager is reported as the configuration not being found.
        if (newConfiguration == null) {
            throw new BaseTeamsException("message.error.search.name.not.found", "search configuration not found");
        }
        // return this task result
        TaskResult<SearchConfiguration> taskResult = new TaskResult<SearchConfiguration>();
        taskResult.getResultDetails().setResultObject(newConfiguration);
        log.trace("<<executeTask()");
        return taskResult;
    }

    // Setter methods
    public void setSearchConfiguration(SearchConfiguration searchConfiguration) {
        this._searchConfiguration = searchConfiguration;
    }
}
