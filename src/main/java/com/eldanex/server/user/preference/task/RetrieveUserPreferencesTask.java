/*
 * Loads every stored preference value for a user and, while the session user has no validated
 * flag, runs those values through ValidateUserPreferencesTask. After validating, it stores true in
 * the cache under "USER_PREFERENCE_DATA" for the session user. The other retrieval tasks read that
 * flag to skip their own validation.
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

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is responsible to retrieve the preferences for the
 * specified userId.
 * @see UserPreferenceStorageManager
 *
 */
public class RetrieveUserPreferencesTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RetrieveUserPreferencesTask.class);

    private UserIdentifier _userId;

    /**
     * Constructor.
     * 
     * @param userId
     *            the user id.
     */
    public RetrieveUserPreferencesTask(UserIdentifier userId) {
        _userId = userId;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("userId", _userId);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        assertParameterNotNull("User Id ", _userId);

        Map<TeamsIdentifier, UserPreferenceValue> userPreference = UserPreferenceStorageManager
                .getInstance().retrieveUserPreferences(_userId, request.getStorageContext());

        TaskResult result = new TaskResult();

        result.setResultObject(userPreference);

        // The flag is keyed by the session's user id, not by _userId, so validating any user's
        // preferences marks the session user as validated.
        Boolean isAlreadyValidated = (Boolean) CacheManager.getInstance().getCachedObject("USER_PREFERENCE_DATA",
                session.getUserId().asString());
        if (isAlreadyValidated == null || isAlreadyValidated == false) {
            log.trace("Skipping preference values validation for the user:" + session.getUserId().asString() );
            ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(
                    userPreference, _userId);
            // Replaces the whole result with the validator's, so callers get its result object
            // rather than the raw map.
            result = userPreferencesTask.executeTask(request, session);
            // Set only after validation returns; if validation throws, the flag stays unset and
            // the next call validates again.
            CacheManager.getInstance().setCachedObject("USER_PREFERENCE_DATA", session.getUserId().asString(), true);
        }

        log.trace("<<executeTask()");
        return result;
    }

}
