/*
 * Loads all preference values of one preference group for a user through the storage manager and
 * returns them as the result object. When the cached "USER_PREFERENCE_DATA" flag for the session
 * user is missing or false, the whole TaskResult is replaced by the one
 * ValidateUserPreferencesTask returns. The flag is only read here and never set.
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
 * This class is responsible to retrieve the preferences for the specified userId and the preference group.
 * @see UserPreferenceStorageManager
 *
 */
public class RetrieveUserPreferencesGroupTask extends TeamsTask {

    private static final Log log = LogFactory.getLog(RetrieveUserPreferencesTask.class);

    private UserIdentifier _userId;

    /**
     * Required; it is checked for null in validateRequestAndParameters and again in executeTask.
     */
    private TeamsIdentifier _preferenceGroupId;

    /**
     * Constructor.
     * 
     * @param userId
     *            the user id.
     */
    public RetrieveUserPreferencesGroupTask(UserIdentifier userId, TeamsIdentifier preferenceGroupId) {
        _userId = userId;
        _preferenceGroupId = preferenceGroupId;
    }
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        super.assertParameterNotNull("userId", _userId);
        super.assertParameterNotNull("preferenceGroupId", _preferenceGroupId);
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");
        assertParameterNotNull("User Id ", _userId);
        assertParameterNotNull("User Preference Group Id ", _preferenceGroupId);

        Map<TeamsIdentifier, UserPreferenceValue> userPreference = UserPreferenceStorageManager
                .getInstance().retrieveUserPreferencesGroup(_userId, _preferenceGroupId,
                        request.getStorageContext());

        // This result is returned as is only when the session user is already marked validated;
        // otherwise it is discarded below.
        TaskResult result = new TaskResult();

        result.setResultObject(userPreference);

        Boolean isAlreadyValidated = (Boolean) CacheManager.getInstance().getCachedObject("USER_PREFERENCE_DATA",
                session.getUserId().asString());
        if (isAlreadyValidated == null || isAlreadyValidated == false) {
            ValidateUserPreferencesTask userPreferencesTask = new ValidateUserPreferencesTask(
                    userPreference, _userId);
            // The validator's own TaskResult is returned, so its result object, not the map
            // fetched above, is what callers receive.
            result = userPreferencesTask.executeTask(request, session);
        }

        log.trace("<<executeTask()");
        return result;
    }


}
