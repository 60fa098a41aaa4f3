/*
 * A server task that updates a stored saved search and then announces the change. Validation
 * requires a search with an id and a non-blank name, and trims the name in place. During
 * execution, system administrators skip the restricted-field and ownership checks, while any other
 * user must be the search's creator. The task stamps the update date and user, refuses a name
 * already taken through the inherited checkSearchNameExists, stores the search through
 * SearchEntityStorageManager and sends an update event before returning the stored search.
 */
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

public final class UpdateSavedSearchTask extends SavedSearchTask {
    /** Logger from common logging */
    private static final Log log = LogFactory.getLog(UpdateSavedSearchTask.class);

    private Search search;

    public UpdateSavedSearchTask(Search search) {
        setSavedSearch(search);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        if (search == null) {
            throw new IllegalArgumentException("Could not update null search");
        }
        if (search.getId() == null) {
            throw new IllegalArgumentException("Can's update search with null ID");
        }
        if (search.getName() == null) {
            throw new IllegalArgumentException("Search has no name");
        }
        // The trim is written back to the search, so "  Weekly " is both checked for duplicates
        // and stored as "Weekly"; an all-blank name becomes empty and is rejected.
        search.setName(search.getName().trim());
        if (search.getName().length() == 0) {
            throw new IllegalArgumentException("Search has empty name");
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult<Search> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");
        SearchEntityStorageManager storageManager = SearchEntityStorageManager.getInstance();
        StorageContext context = request.getStorageContext();

        // Administrators skip both checks below, so they may update searches created by others and
        // use restricted fields.
        if (!session.isSystemAdministrator()) {
            // check all restricted fields before processing
            SearchUtil.checkForRestrictedFields(search, request, session);

            // check if this user is the search owner
            UserIdentifier userId = session.getUserId();
            // Ownership is judged from the create user id carried by the submitted search object,
            // compared with the session's user.
            if (!search.getCreateUserId().equalsId(userId)) {
                throw new BaseTeamsException("message.error.search.not.search.owner", "not saved search owner");
            }
        }

        // The stamps are set before the name check and the store call, so the stored record
        // carries this call's time and user.
        search.setUpdateDate(new Date());
        search.setUpdateUserId(new UserIdentifier(session.getUserId().asString()));

        // check for valid name
        boolean searchExists = checkSearchNameExists(search, context, session, storageManager);
        if (searchExists) {
            throw new BaseTeamsException("message.error.search.duplicate.name", "search name already exists");
        }

        Search returnSearch = storageManager.updateSearch(search, context, session);
        // A null from the storage manager is reported as the search not being found.
        if (returnSearch == null) {
            throw new BaseTeamsException("message.error.search.name.not.found", "search name not found");
        }

        // return this task result
        TaskResult<Search> taskResult = new TaskResult<Search>();
        taskResult.getResultDetails().setResultObject(returnSearch);

        // fire off event
        SearchEventSender eventSender = new SearchEventSender(search);
        eventSender.sendUpdateSavedSearchEvent(session);

        log.trace("<<executeTask()");
        return taskResult;
    }

    // Setter methods
    public void setSavedSearch(Search search) {
        this.search = search;
    }

}
