package com.eldanex.server.search.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.search.Search;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.entity.SearchEntityStorageManager;
import com.eldanex.server.search.util.SearchEventSender;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to create a new saved search
 */

public final class CreateSavedSearchTask extends SavedSearchTask {

    private static final Log log = LogFactory.getLog(CreateSavedSearchTask.class);

    private Search search;

    /**
     * Constructor for the task to create a new saved search
     * 
     * @param search
     *            The new saved search
     */
    public CreateSavedSearchTask(Search search) {
        setSavedSearch(search);
    }

    /**
     * Validation of input parameters
     * 
     * @throws IllegalArgumentException
     *             Missing savedsearch
     */
    private void validateParameters() {
        if (search == null) {
            throw new IllegalArgumentException(
                    "Cannot save a null search.");
        }
    }

    /**
     * Validation of required fields
     * 
     * @throws IllegalArgumentException
     *             Required fields are not filled in
     */
    private void validateRequiredFields() {
        if (!SearchUtil.checkForSearchConditions(search)) {
            throw new IllegalArgumentException("Search has no conditions");
        }

        if (search.getName() == null) {
            throw new IllegalArgumentException("Search has no name");
        }

        search.setName(search.getName().trim());
        if (search.getName().length() == 0) {
            throw new IllegalArgumentException("Search has empty name");
        }

    }

    /**
     * Validation for forbidden fields
     * 
     * @throws IllegalArgumentException
     *             The search id is filled in
     */
    private void validateForbiddenFields() {

        if (search.getId() != null) {
            throw new IllegalArgumentException(
                    "Cannot set search id on create");
        }
    }

    /**
     * Method called by execute to validate input parameters which are not
     * possible in the constructor.
     */
    @Override
    public void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException {

        validateParameters();
        validateRequiredFields();
        validateForbiddenFields();

        boolean recordExists = SearchUtil.checkForNonSearchableFields(search,
                request, session, true);
        if (recordExists) {
            throw new IllegalArgumentException("Search has invalid conditions");
        }
    }

    /**
     * Implementation of
     * {@link TeamsTask#executeTask(TaskRequest, SecuritySession)}
     */
    @Override
    protected TaskResult<Search> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask()");

        SearchEntityStorageManager storageManager = SearchEntityStorageManager
                .getInstance();
        StorageContext context = request.getStorageContext();

        //check for restricted access. Can't save locked
        if (!session.isSystemAdministrator()) {
            SearchUtil.checkForRestrictedFields(search, request, session);
        }
        //set the id as the owner of the saved search
        search.setCreateUserId(new UserIdentifier(session.getUserId().asString()));
        search.setCreateDate(new Date());
        search.setUpdateDate(new Date());
        search.setUpdateUserId(new UserIdentifier(session.getUserId().asString()));

        // if the search name exists, do not allow the save
        boolean searchExists = this.checkSearchNameExists(search, context, session,
                storageManager);
        if (searchExists) {
            throw new BaseTeamsException(
                    "message.error.search.duplicate.name",
                    "search name already exists");
        }

        Search newSearch = storageManager.saveSearch(search, context, session);

        // set the new saved search into the TaskResult's details
        TaskResult<Search> taskResult = new TaskResult<Search>();
        taskResult.getResultDetails().setResultObject(newSearch);

        // send the saved search event
        SearchEventSender eventSender = new SearchEventSender(newSearch);
        eventSender.sendSaveSavedSearchEvent(session);

        log.trace("<<executeTask()");
        return taskResult;
    }

    /**
     * Setter for the saved search
     * 
     * @param search
     *            The modified saved search
     */
    public void setSavedSearch(Search search) {
        this.search = search;
    }
}
