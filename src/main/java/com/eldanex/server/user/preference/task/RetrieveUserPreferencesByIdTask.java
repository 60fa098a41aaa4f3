/*
 * Loads the values of a given list of preference ids for one user. Unless the session user is
 * already marked validated in the cache, it passes them through ValidateUserPreferencesTask before
 * returning the map. Unlike the full load in RetrieveUserPreferencesTask, it never writes the
 * validated flag, so a load by id does not let later calls skip validation.
 */
package com.eldanex.server.user.preference.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.entity.UserPreferenceStorageManager;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreferenceValue;

import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserPreferencesByIdTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RetrieveUserPreferencesTask.class);

    private UserIdentifier _userId;

    private List<TeamsIdentifier> _preferenceIdList;

    /**
     * Constructor.
     * 
     * @param userId
     *            the user id.
     * @param preferenceIdList
     *            the list of preference ids.
     */
    public RetrieveUserPreferencesByIdTask(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList) {
        _userId = userId;
        _preferenceIdList = preferenceIdList;

    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("userId", _userId);
        // An empty id list is rejected here; executeTask below only checks for null.
        super.assertListNotEmpty("preferenceIdList", _preferenceIdList);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        assertParameterNotNull("List of Preference Ids ", _preferenceIdList);
        assertParameterNotNull("User Id ", _userId);

        Map<TeamsIdentifier, UserPreferenceValue> userPreference = UserPreferenceStorageManager
                .getInstance().retrieveUserPreferencesById(_userId, _preferenceIdList,
                        request.getStorageContext());

        // The flag is read under "USER_PREFERENCE_DATA" with the session's user id, which need not
        // equal _userId; a missing or false entry means validate.
        Boolean isAlreadyValidated = (Boolean) CacheManager.getInstance().getCachedObject("USER_PREFERENCE_DATA",
                session.getUserId().asString());
        if (isAlreadyValidated == null || isAlreadyValidated == false) {
            ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(
                    userPreference, _userId);
            // The nested task's executeTask is called directly, and its result object replaces the
            // stored map, so callers receive the validated values.
            userPreference = (Map<TeamsIdentifier, UserPreferenceValue>) userPreferencesTask
                    .executeTask(request, session).getResultObject();
        }
        // A raw TaskResult that holds the map as an untyped result object.
        TaskResult result = new TaskResult();

        result.setResultObject(userPreference);

        log.trace("<<executeTask()");
        return result;
    }

}
