/*
 * Checks and stores a new search configuration in a task that only system administrators may run.
 * validateRequestAndParameters runs three checks in order: the required fields, the inherited
 * validateParameters, and then the forbidden fields. executeTask then fills in the embedded Search
 * with the session user, the current dates and the configuration's id, name and description. It
 * rejects a name that already exists, saves through the shared SearchEntityStorageManager instance
 * and returns the stored configuration. Both phases work on the same _searchConfiguration, and
 * executeTask relies on validation having trimmed the name and confirmed a non-null Search.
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
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create a search configuration
 */
public final class CreateSearchConfigurationTask extends SearchConfigurationTask {

    private static final Log log = LogFactory
            .getLog(CreateSearchConfigurationTask.class);

    /**
     * Configuration being created; validation trims its name in place and executeTask changes its
     * Search in place, so the caller's object is altered.
     */
    private SearchConfiguration _searchConfiguration;

    /**
     * Filled by validateRequiredFields from getAllUserGroupIds for this request and session, then
     * used to check each requested user group id.
     */
    private List<TeamsIdentifier> _allUserGroupIds;

    /**
     * Constructer for the task to create a new search configuration
     * 
     * @param searchConfiguration
     *            The new search configuration
     */
    public CreateSearchConfigurationTask(
            SearchConfiguration searchConfiguration) {
        setSearchConfiguration(searchConfiguration);
    }

    /**
     * Validation of required fields
     * 
     * @param request
     *            The task request
     * @param session
     *            The security session
     * @throws BaseTeamsException
     *             Session is not a system administrator
     */
    private void validateRequiredFields(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {
        // The null check must come first, because every later check dereferences the
        // configuration.
        if (_searchConfiguration == null) {
            throw new IllegalArgumentException(
                    "Cannot save a null search configuration.");
        }
        if (_searchConfiguration.getName() == null) {
            throw new IllegalArgumentException(
                    "Search configuration has no name");
        }

        // The trimmed name is written back before the emptiness check, so "  " becomes "" and is
        // rejected. The duplicate check and the save then see the trimmed name, e.g. " Sales " is
        // stored as "Sales".
        _searchConfiguration.setName(_searchConfiguration.getName().trim());
        if (_searchConfiguration.getName().length() == 0) {
            throw new IllegalArgumentException(
                    "Search configuration has empty name");
        }

        // The name checks run before this one, so a missing name is reported even when the session
        // is also null.
        if (session == null) {
            throw new IllegalArgumentException(
                    "Cannot retrieve search configurations with a null SecuritySession.");
        }

        // A non-administrator gets a BaseTeamsException with a message key, not an
        // IllegalArgumentException like the other failures.
        if (!session.isSystemAdministrator()) {
            throw new BaseTeamsException(
                    "message.error.search.not.system.admin",
                    "this method restricted to system administrators");
        }

        Search _search = _searchConfiguration.getSearch();
        if (_search == null) {
            throw new IllegalArgumentException(
                    "Cannot save a search configuration with a null search.");
        }
        // check if there is any candidate field list
        List<SearchElementReference> candidateFieldList = _searchConfiguration
                .getSearch().getCandidateFieldList();
        // A null list and an empty list are both rejected, so at least one candidate field is
        // required.
        if (candidateFieldList == null || candidateFieldList.isEmpty()) {
            throw new IllegalArgumentException(
                    "Search configuration has no candidate fields");
        }
        // check if there is any user group id list
        List<TeamsNumberIdentifier> userGroupIdList = _searchConfiguration
                .getUserGroupIdList();
        if (userGroupIdList == null || userGroupIdList.isEmpty()) {
            throw new IllegalArgumentException(
                    "Search configuration has no user group id list");
        }
        // retrieve all the user groups that system can return
        _allUserGroupIds = getAllUserGroupIds(request,
                session);

        // check if each requested user group id is a valid user group
        for (TeamsNumberIdentifier userGroupId: userGroupIdList) {
            // Uses List.contains, so each requested id must be equal to one of the returned ids;
            // the first unknown id ends validation with an exception.
            if(!_allUserGroupIds.contains(userGroupId)){
                throw new IllegalArgumentException(
                        "Unknown user group id: " + userGroupId.asString());            
            }
        }

        // check if plugin id is valid
        if (_searchConfiguration.getSearch().getPluginId() == null
                || _searchConfiguration.getSearch().getPluginId().toString()
                        .length() == 0) {
            // A missing plugin id and one whose string form is empty are both reported as "no
            // plugin id", before the value is compared.
            throw new IllegalArgumentException(
                    "Search configuration has no plugin id");
        }

        // Only the Solr search plugin id passes; any other id is rejected and shown in the
        // message.
        if (!_searchConfiguration.getSearch().getPluginId()
                .equalsId(SearchConstants.SOLR_SEARCH_PLUGIN_ID)) {
            throw new IllegalArgumentException(
                    "Search configuration has invalid plugin id: "
                            + _searchConfiguration.getSearch().getPluginId()
                                    .asString());
        }
    }

    /**
     * Validation of forbidden fields
     * 
     * @throws IllegalArgumentException
     *             Forbidden fields are filled in
     */
    private void validateForbiddenFields() {

        // Not null here, because validateRequestAndParameters runs validateRequiredFields first.
        Search search = _searchConfiguration.getSearch();

        // A create must not carry an id; executeTask later copies this null id onto the Search.
        if (_searchConfiguration.getId() != null) {
            throw new IllegalArgumentException(
                    "Cannot set search configuration id on create");
        }

        // check if there is any user supplied condition
        if (search.hasConditions()) {
            // Conditions, a container filter or a non-empty sort list each reject the
            // configuration; a null or empty sort list passes.
            throw new IllegalArgumentException(
                    "Search configuration has user supplied search conditions");
        }
        if (search.getContainerFilter() != null) {
            throw new IllegalArgumentException(
                    "Search configuration has container filter");
        }
        List<SearchSortField> sortFieldList = search.getSortFieldList();
        if (sortFieldList != null && !sortFieldList.isEmpty()) {
            throw new IllegalArgumentException(
                    "Search configuration has sort fields");
        }

    }

    /**
     * Method called by execute to validate input parameters which are not
     * possible in the constructor.
     */
    @Override
    public void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        // Runs first so that the configuration and its Search are known to be non-null before the
        // next two calls use them.
        validateRequiredFields(request, session);

        validateParameters(_searchConfiguration, request, session);

        validateForbiddenFields();

    }

    /**
     * Implementation of
     * {@link TeamsTask#executeTask(TaskRequest, SecuritySession)}
     */
    @Override
    protected TaskResult<SearchConfiguration> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        // The storage manager is a shared singleton, and the storage context comes from the
        // request.
        SearchEntityStorageManager storageManager = SearchEntityStorageManager
                .getInstance();
        StorageContext context = request.getStorageContext();

        // The Search is changed in place before the duplicate-name check, so even a rejected
        // duplicate leaves these stamps on the caller's object.
        Search search = _searchConfiguration.getSearch();
        // set the id as the owner of the search
        search.setCreateUserId(new UserIdentifier(session.getUserId()
                .asString()));
        // new Date() is called once for each field, so the create date and update date can differ
        // by a few milliseconds.
        search.setCreateDate(new Date());
        search.setUpdateDate(new Date());
        search.setUpdateUserId(new UserIdentifier(session.getUserId()
                .asString()));
        // Copies the configuration's id, which validation has required to be null, along with its
        // name and description, so the Search matches its configuration.
        search.setId(_searchConfiguration.getId());
        search.setName(_searchConfiguration.getName());
        search.setDescription(_searchConfiguration.getDescription());
        search.setCreationType(SearchConstants.SEARCH_CREATION_TYPE_ADVANCED);

        // The duplicate check runs after the stamping and before the save; an existing name stops
        // the task with a BaseTeamsException.
        boolean configExists = this.checkSearchConfigurationNameExists(
                _searchConfiguration, context, session, storageManager);
        if (configExists) {
            throw new BaseTeamsException(
                    "message.error.searchconfig.duplicate.name",
                    "search configuration name already exists");
        }

        // A null return from saveConfig is treated as a failure and raised as "not found".
        SearchConfiguration newConfiguration = storageManager.saveConfig(
                _searchConfiguration, context, session);
        if (newConfiguration == null) {
            throw new BaseTeamsException(
                    "message.error.search.name.not.found",
                    "search configuration not found");
        }

        // set the new search configuration into the TaskResult's details
        TaskResult<SearchConfiguration> taskResult = new TaskResult<SearchConfiguration>();
        // The result holds the object returned by saveConfig, not the configuration that was
        // passed in.
        taskResult.getResultDetails().setResultObject(newConfiguration);

        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * Setter for modified search configuration
     * 
     * @param searchConfiguration
     *            The modified searchConfiguration
     */
    public void setSearchConfiguration(SearchConfiguration searchConfiguration) {
        // Replaces the configuration without checking it; checks happen only in
        // validateRequestAndParameters.
        this._searchConfiguration = searchConfiguration;
    }

}
