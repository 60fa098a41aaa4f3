/*
 * Exposes user-preference reads and writes, preference and group metadata lookups, and preference
 * templates as a stateless session bean, with each method being a thin wrapper over one task
 * object. Every method follows the same sequence: build a task from its arguments, pass it with
 * the caller's SecuritySession to the inherited executeTask, turn an unsuccessful TaskResult into
 * a BaseTeamsException carrying a message key and text, and otherwise return the task's result
 * object. The bean keeps no per-call state; the only field is the shared logger, so any call order
 * is allowed and the tasks do all the real work.
 */
package com.eldanex.server.user.preference.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.task.CopyUserPreferencesToNewTemplateTask;
import com.eldanex.server.user.preference.task.GetAllUserPreferenceTemplateDataTask;
import com.eldanex.server.user.preference.task.GetAllUserPreferenceTemplateNamesTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceDetailsByIdTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceDetailsTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceGroupDetailsByIdTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceGroupDetailsTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesByIdTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesGroupTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesTask;
import com.eldanex.server.user.preference.task.SetUserPreferenceDataTask;
import com.eldanex.server.user.preference.task.SetUserPreferencesTask;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreference;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceGroup;
import com.eldanex.user.preference.UserPreferenceTemplate;
import com.eldanex.user.preference.UserPreferenceValue;
import com.eldanex.user.preference.interfaces.UserPreferencesService;
import com.eldanex.user.preference.interfaces.UserPreferencesServiceLocal;

import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local(UserPreferencesServiceLocal.class)
@Remote(UserPreferencesService.class)
@Resources({
        // The names jdbc/teamsdb, jms/eldanex/XAConnectionFactory and jms/eldanex/EventDest are
        // declared on the bean's own naming context. Renaming or removing one changes what can be
        // looked up from this bean.
        @Resource(type = javax.sql.DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
        @Resource(type = javax.jms.ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
        @Resource(type = javax.jms.Destination.class, name = "jms/eldanex/EventDest", mappedName = "TEAMS/events")
})

@Clustered
public class UserPreferencesBean extends TeamsSessionBean {

    // Used only at trace level to mark method entry and exit; on failure the exception is thrown
    // before the exit marker, so a missing "<<" line in the trace points to a failed task.
    private static final Log log = LogFactory.getLog(UserPreferencesBean.class);

    // Returns every stored preference value for one user, keyed by preference id, as produced by
    // RetrieveUserPreferencesTask.
    public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferences(UserIdentifier userId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveUserPreferences");
        TeamsTask task = new RetrieveUserPreferencesTask(userId);
        TaskResult result = executeTask(task, session);
        // A failed task is reported only through this exception, and this key is also used by the
        // group, by-id and preference-data reads, so the key alone does not show which read
        // failed.
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve User Preferences ");
        log.trace("<<retrieveUserPreferences");
        // The cast checks only that the object is a Map; the key and value types are erased, so a
        // task returning other element types fails only when the caller reads an entry.
        return (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
    }

    // Same as retrieveUserPreferences but limited to one preference group; the group id goes to
    // the task unchanged.
    public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesGroup(UserIdentifier userId, TeamsIdentifier preferenceGroupId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveUserPreferencesGroup");
        TeamsTask task = new RetrieveUserPreferencesGroupTask(userId,preferenceGroupId);
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve User Preferences in a Group");
        log.trace("<<retrieveUserPreferencesGroup");
        return (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
    }


    // Restricts the read to the listed preference ids; how an empty or unknown id is handled is
    // left to RetrieveUserPreferencesByIdTask.
    public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesById(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveUserPreferencesById");
        TeamsTask task = new RetrieveUserPreferencesByIdTask(userId,preferenceIdList);
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve User Preferences by Id");
        log.trace("<<retrieveUserPreferencesById");
        return (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
    }

    // Writes the given id-to-value map for the user; no value is returned, so the only failure
    // signal is the exception below.
    public void setUserPreferences(UserIdentifier userId, Map<TeamsIdentifier, UserPreferenceValue> preferences, SecuritySession session) throws BaseTeamsException {
        log.trace(">>setUserPreferences");
        TeamsTask task = new SetUserPreferencesTask(userId, preferences);
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-set-preference", "Unable to Set User Preferences ");
        log.trace("<<setUserPreferences");
    }

    // Reads the definitions of all preferences, not one user's values, so no user id is taken; the
    // session is still passed for task execution.
    public Map<TeamsIdentifier, UserPreference> getUserPreferenceDetails(SecuritySession session) throws BaseTeamsException {
        log.trace(">>getUserPreferenceDetails");
        TeamsTask task = new GetUserPreferenceDetailsTask();
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-details", "Unable to retrieve User Preferences Details");
        log.trace("<<getUserPreferenceDetails");
        return (Map<TeamsIdentifier, UserPreference>) result.getResultObject();
    }

    // Group counterpart of getUserPreferenceDetails, returning every preference group definition
    // keyed by group id.
    public Map<TeamsIdentifier, UserPreferenceGroup> getUserPreferenceGroupDetails(SecuritySession session) throws BaseTeamsException {
        log.trace(">>getUserPreferenceGroupDetails");
        TeamsTask task = new GetUserPreferenceGroupDetailsTask();
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-group-details", "Unable to retrieve User Preference group Details");
        log.trace("<<getUserPreferenceGroupDetails");
        return (Map<TeamsIdentifier, UserPreferenceGroup>) result.getResultObject();
    }

    // Filtered form of getUserPreferenceDetails; it shares that method's message key, with only
    // the text telling the two failures apart.
    public Map<TeamsIdentifier, UserPreference> getUserPreferenceDetailsById( List<TeamsIdentifier> preferenceIdList,SecuritySession session) throws BaseTeamsException {
        log.trace(">>getUserPreferenceDetailsById");
        TeamsTask task = new GetUserPreferenceDetailsByIdTask(preferenceIdList);
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-details", "Unable to retrieve User Preferences Details By Id");
        log.trace("<<getUserPreferenceDetailsById");
        return (Map<TeamsIdentifier, UserPreference>) result.getResultObject();
    }

    // Filtered form of getUserPreferenceGroupDetails, keyed by the group ids in the list.
    public Map<TeamsIdentifier, UserPreferenceGroup> getUserPreferenceGroupDetailsById(List<TeamsIdentifier> preferenceGroupIdList, SecuritySession session) throws BaseTeamsException {
        log.trace(">>getUserPreferenceGroupDetailsById");
        TeamsTask task = new GetUserPreferenceGroupDetailsByIdTask(preferenceGroupIdList);
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-group-details", "Unable to retrieve User Preference groups Details by Id");
        log.trace("<<getUserPreferenceGroupDetailsById");
        return (Map<TeamsIdentifier, UserPreferenceGroup>) result.getResultObject();
    }

    // Builds a new template from the preferences of the user named by login name rather than by
    // UserIdentifier; the template name and description go to the task unchanged.
    public Boolean copyUserPreferencesToNewTemplate(String newTemplateName, String newtemplateDescr, String userLoginName, SecuritySession session) throws BaseTeamsException {
        log.trace(">>copyUserPreferencesToNewTemplate");
        TeamsTask task = new CopyUserPreferencesToNewTemplateTask(newTemplateName, newtemplateDescr, userLoginName);
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-create-template", "Unable to copy user preferences to new template");
        log.trace("<<copyUserPreferencesToNewTemplate");
        // The result is returned as a Boolean object without unboxing, so whatever the task
        // stored, null included, reaches the caller as is.
        return (Boolean) result.getResultObject();
    }

    // The local variable is typed as the concrete task class, unlike the TeamsTask variables
    // above; executeTask is called the same way.
    public UserPreferenceTemplate getUserPreferenceTemplateByName(String templateName, SecuritySession session) throws BaseTeamsException {
        // Trace markers here and in the next two methods carry a capitalised or task-style name
        // instead of the method name, which matters when searching logs.
        log.trace(">>GetUserPreferenceTemplateByName");
        GetUserPreferenceTemplateByNameTask task = new GetUserPreferenceTemplateByNameTask(templateName);
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-template", "Unable to retrieve user preferences template");
        log.trace("<<GetUserPreferenceTemplateByName");
        return (UserPreferenceTemplate) result.getResultObject();
    }

    // Lists template names only; getAllUserPreferenceTemplateData gives a Long-keyed map of
    // strings from a separate task.
    public List<String> getAllUserPreferenceTemplateNames(SecuritySession session) throws BaseTeamsException {
        log.trace(">>GetAllUserPreferenceTemplateNamesTask");
        GetAllUserPreferenceTemplateNamesTask task = new GetAllUserPreferenceTemplateNamesTask();
        TaskResult result = executeTask(task, session);
        // This key is shared by all three template reads, so the text is the only part that tells
        // them apart.
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-template", "Unable to retrieve user preferences templates");
        log.trace("<<GetAllUserPreferenceTemplateNamesTask");
        return (List<String>) result.getResultObject();
    }

    // Returns the map exactly as GetAllUserPreferenceTemplateDataTask built it, with the same
    // erased-generics cast as the other map results.
    public Map<Long, String> getAllUserPreferenceTemplateData(SecuritySession session) throws BaseTeamsException {
        log.trace(">>GetAllUserPreferenceTemplateDataTask");
        GetAllUserPreferenceTemplateDataTask task = new GetAllUserPreferenceTemplateDataTask();
        TaskResult result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-template", "Unable to retrieve user preferences templates");
        log.trace("<<GetAllUserPreferenceTemplateDataTask");
        return (Map<Long, String>) result.getResultObject();
    }

    /**
     * Retrieves the preference data for a user.
     *
     * @param userId  - the id of the user.
     * @param session - the session the user is currently logged in with.
     * @return - a map of preferences.
     * @throws BaseTeamsException if the preferences cannot be retrieved.
     */
    public Map<TeamsIdentifier, List<UserPreferenceData>> retrieveUserPreferenceData(UserIdentifier userId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveUserPreferenceData");
        RetrieveUserPreferenceDataTask task = new RetrieveUserPreferenceDataTask(userId);
        // TaskResult is typed here, so getResultObject needs no cast, unlike the raw TaskResult
        // results of the older methods.
        TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve user preferences");
        log.trace("<<retrieveUserPreferenceData");
        // Returned without a null or empty check, so the caller sees whatever map the task
        // produced.
        return result.getResultObject();
    }


    /**
     * Retrieves the preference data for certain preference ids.
     *
     * @param userId           - the id of the user.
     * @param preferenceIdList - a list of preference ids to retrieve.
     * @param session          - the session the user is currently logged in with.
     * @return - a map of preferences.
     * @throws BaseTeamsException if the preferences cannot be retrieved.
     */
    public Map<TeamsIdentifier, List<UserPreferenceData>> retrieveUserPreferenceDataByIds(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException {
        log.trace(">>retrieveUserPreferenceDataByIds");
        // Uses the same task class as retrieveUserPreferenceData but the two-argument constructor,
        // so the id list is what sets this read apart from the full read.
        RetrieveUserPreferenceDataTask task = new RetrieveUserPreferenceDataTask(userId, preferenceIdList);
        TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> result = executeTask(task, session);
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve user preferences");
        log.trace("<<retrieveUserPreferenceDataByIds");
        return result.getResultObject();
    }

    // Write counterpart of retrieveUserPreferenceData, taking the same map shape of preference id
    // to a list of UserPreferenceData.
    public void setUserPreferenceData(UserIdentifier userId, Map<TeamsIdentifier, List<UserPreferenceData>> preferenceDataMap, SecuritySession session) throws BaseTeamsException {
        log.trace(">>setUserPreferenceData");
        SetUserPreferenceDataTask task = new SetUserPreferenceDataTask(userId, preferenceDataMap);
        TaskResult result = executeTask(task, session);
        // Shares both the key and the text with setUserPreferences, so the exception does not show
        // which write path failed.
        if (!result.isResultSuccessful())
            throw new BaseTeamsException("message.error.userpreference.unable-to-set-preference", "Unable to Set User Preferences ");
        log.trace("<<setUserPreferenceData");
    }
}
