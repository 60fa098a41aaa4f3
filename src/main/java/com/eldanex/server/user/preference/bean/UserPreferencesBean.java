/*
 * Exposes user preference and preference template operations as a stateless EJB with both local
 * and remote views. Each public method wraps its arguments in one task object, runs it through
 * executeTask inherited from TeamsSessionBean with the caller's SecuritySession, and returns the
 * task's result object cast to the declared type. Most methods check isResultSuccessful first and
 * turn a failed result into a BaseTeamsException carrying a message key and an English text.
 * getAllUserPreferenceTemplates, removeUserPreferenceTemplate, getUserPreferenceTemplateById and
 * getUserPreferenceDateRanges skip that check and return whatever result object the task left. The
 * class declares no field other than a static logger, so calls do not depend on which pooled
 * instance serves them.
 */
package com.eldanex.server.user.preference.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.preference.task.CopyUserPreferencesToNewTemplateTask;
import com.eldanex.server.user.preference.task.GetAllUserPreferenceTemplateDataTask;
import com.eldanex.server.user.preference.task.GetAllUserPreferenceTemplateNamesTask;
import com.eldanex.server.user.preference.task.GetAllUserPreferenceTemplatesTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceDateRangesTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceDetailsByIdTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceDetailsTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceGroupDetailsByIdTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceGroupDetailsTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByIdTask;
import com.eldanex.server.user.preference.task.GetUserPreferenceTemplateByNameTask;
import com.eldanex.server.user.preference.task.RemoveUserPreferenceTemplateTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferenceDataTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesByIdTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesGroupTask;
import com.eldanex.server.user.preference.task.RetrieveUserPreferencesTask;
import com.eldanex.server.user.preference.task.SetUserPreferenceDataTask;
import com.eldanex.server.user.preference.task.SetUserPreferencesTask;
import com.eldanex.server.user.preference.task.UpdatePreferenceTemplateTask;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.preference.UserPreference;
import com.eldanex.user.preference.UserPreferenceData;
import com.eldanex.user.preference.UserPreferenceDateRange;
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
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * TEAMS SessionBean for UserPreferencesService.
 */
@Stateless
@Local(UserPreferencesServiceLocal.class)
@Remote(UserPreferencesService.class)
@Resources({
    // Each entry maps a component-environment name (name) to a server lookup name (lookup): a JDBC
    // data source, a JMS connection factory and a JMS destination. No method in this class reads
    // these names itself, so a lookup made by the left-hand name through this bean's environment
    // resolves to the right-hand server resource.
    @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
    @Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events")
})
public class UserPreferencesBean extends TeamsSessionBean
{

    // Shared by every instance because it is static. It writes only trace-level ">>" entry and
    // "<<" exit markers, so nothing is logged unless trace is enabled for this class.
    private static final Log log = LogFactory.getLog(UserPreferencesBean.class);

    /**
     * Method to retreive User Preferences for the user.
     *
     * @param userId
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferences(UserIdentifier userId, SecuritySession session) throws BaseTeamsException
    {
        // The matching "<<" trace is written only after the success check, so a ">>" with no "<<"
        // in the log means the call threw.
        log.trace(">>retrieveUserPreferences");
        // The task holds the user id; the declared type is TeamsTask because this method never
        // needs task-specific methods.
        TeamsTask task = new RetrieveUserPreferencesTask(userId);
        TaskResult result = executeTask(task, session);

        // A failed result becomes an exception here, so callers never receive a partial map from a
        // failed retrieval.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve User Preferences ");
        }
        log.trace("<<retrieveUserPreferences");

        // TaskResult is raw here, so the cast checks only that the object is a Map; key and value
        // types are unchecked until entries are read. A null result object passes the cast and is
        // returned as null.
        return (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
    }

    /**
     * Method to retreive User Preferences for the user.
     *
     * @param userId
     * @param preferenceGroupId
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesGroup(UserIdentifier userId, TeamsIdentifier preferenceGroupId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveUserPreferencesGroup");
        // Same flow as retrieveUserPreferences, but the group id is also passed so the task can
        // limit the values to one preference group.
        TeamsTask task = new RetrieveUserPreferencesGroupTask(userId, preferenceGroupId);
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            // Uses the same message key as the other retrieve methods; only the English text names
            // the group variant.
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve User Preferences in a Group");
        }
        log.trace("<<retrieveUserPreferencesGroup");

        return (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
    }

    /**
     * Method to retreive User Preferences for the user by ids.
     *
     * @param userId
     * @param preferenceIdList
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, UserPreferenceValue> retrieveUserPreferencesById(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>retrieveUserPreferencesById");
        // The id list goes to the task unchanged; this method does not check it for null,
        // emptiness or duplicates.
        TeamsTask task = new RetrieveUserPreferencesByIdTask(userId, preferenceIdList);
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve User Preferences by Id");
        }
        log.trace("<<retrieveUserPreferencesById");

        return (Map<TeamsIdentifier, UserPreferenceValue>) result.getResultObject();
    }

    /**
     * Method to set User Preferences.
     *
     * @param userId
     * @param preferences
     * @param session
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void setUserPreferences(UserIdentifier userId, Map<TeamsIdentifier, UserPreferenceValue> preferences, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>setUserPreferences");
        // The map of values is handed to the task as given; keys are preference ids, as in the
        // maps the retrieve methods return.
        TeamsTask task = new SetUserPreferencesTask(userId, preferences);
        TaskResult result = executeTask(task, session);

        // The method returns nothing, so this check is the caller's only sign that the write
        // failed: it either returns normally or throws.
        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-set-preference", "Unable to Set User Preferences ");
        }
        log.trace("<<setUserPreferences");
    }

    /**
     * Method to get list of User Preference Details.
     *
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, UserPreference> getUserPreferenceDetails(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getUserPreferenceDetails");
        // Apart from the session, the task takes no arguments, so unlike the retrieve methods no
        // user id picks which details come back.
        TeamsTask task = new GetUserPreferenceDetailsTask();
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-details", "Unable to retrieve User Preferences Details");
        }
        log.trace("<<getUserPreferenceDetails");

        // Values are UserPreference objects rather than the UserPreferenceValue entries returned
        // by the retrieve methods.
        return (Map<TeamsIdentifier, UserPreference>) result.getResultObject();
    }

    /**
     * Method to get list of User Preference Group Details.
     *
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, UserPreferenceGroup> getUserPreferenceGroupDetails(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getUserPreferenceGroupDetails");
        // Group details come back keyed by group id, the same kind of id that
        // retrieveUserPreferencesGroup accepts.
        TeamsTask task = new GetUserPreferenceGroupDetailsTask();
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            // getUserPreferenceGroupDetailsById uses this same message key, so only the English
            // text tells the two failures apart.
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-group-details", "Unable to retrieve User Preference group Details");
        }
        log.trace("<<getUserPreferenceGroupDetails");

        return (Map<TeamsIdentifier, UserPreferenceGroup>) result.getResultObject();
    }

    /**
     * Method to get list of User Preference Details by ids.
     *
     * @param preferenceIdList
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, UserPreference> getUserPreferenceDetailsById(List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getUserPreferenceDetailsById");
        // By-id counterpart of getUserPreferenceDetails; the list is passed through as given.
        TeamsTask task = new GetUserPreferenceDetailsByIdTask(preferenceIdList);
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-details", "Unable to retrieve User Preferences Details By Id");
        }
        log.trace("<<getUserPreferenceDetailsById");

        return (Map<TeamsIdentifier, UserPreference>) result.getResultObject();
    }

    /**
     * Method to get list of User Preference Group Details based on ids.
     *
     * @param preferenceGroupIdList
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, UserPreferenceGroup> getUserPreferenceGroupDetailsById(List<TeamsIdentifier> preferenceGroupIdList, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getUserPreferenceGroupDetailsById");
        // By-id counterpart of getUserPreferenceGroupDetails, with the same cast and failure
        // handling.
        TeamsTask task = new GetUserPreferenceGroupDetailsByIdTask(preferenceGroupIdList);
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-get-preference-group-details", "Unable to retrieve User Preference groups Details by Id");
        }
        log.trace("<<getUserPreferenceGroupDetailsById");

        return (Map<TeamsIdentifier, UserPreferenceGroup>) result.getResultObject();
    }

    /**
     * Method to copy user preferences to new User Preference Template.
     *
     * @param newTemplateName
     * @param newtemplateDescr
     * @param userLoginName
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Boolean copyUserPreferencesToNewTemplate(String newTemplateName, String newtemplateDescr, String userLoginName, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>copyUserPreferencesToNewTemplate");
        // The source user is given here as a login name string, not as the UserIdentifier the
        // retrieve and set methods take.
        TeamsTask task = new CopyUserPreferencesToNewTemplateTask(newTemplateName, newtemplateDescr, userLoginName);
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-create-template", "Unable to copy user preferences to new template");
        }
        log.trace("<<copyUserPreferencesToNewTemplate");

        // The success flag is already checked, so the Boolean is whatever the task stored; if it
        // stored none, null is returned.
        return (Boolean) result.getResultObject();
    }

    /**
     * Method to get user preference template details based on name.
     *
     * @param templateName
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public UserPreferenceTemplate getUserPreferenceTemplateByName(String templateName, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>GetUserPreferenceTemplateByName");
        // Declared with the concrete task class, though it is used only as an argument to
        // executeTask.
        GetUserPreferenceTemplateByNameTask task = new GetUserPreferenceTemplateByNameTask(templateName);
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-template", "Unable to retrieve user preferences template");
        }
        log.trace("<<GetUserPreferenceTemplateByName");

        // A null result object is returned as null after a successful run, so callers must handle
        // that case themselves.
        return (UserPreferenceTemplate) result.getResultObject();
    }

    /**
     * Method to get all user preference template names.
     *
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public List<String> getAllUserPreferenceTemplateNames(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>GetAllUserPreferenceTemplateNamesTask");
        GetAllUserPreferenceTemplateNamesTask task = new GetAllUserPreferenceTemplateNamesTask();

        // Same flow as the other checked methods, but returns only names;
        // getAllUserPreferenceTemplates returns full template objects.
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            // Shares this message key and text with getAllUserPreferenceTemplateData.
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-template", "Unable to retrieve user preferences templates");
        }
        log.trace("<<GetAllUserPreferenceTemplateNamesTask");

        return (List<String>) result.getResultObject();
    }

    /**
     * Method to get all user preference template details.
     *
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public List<UserPreferenceTemplate> getAllUserPreferenceTemplates(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getAllUserPreferenceTemplates");

        GetAllUserPreferenceTemplatesTask task = new GetAllUserPreferenceTemplatesTask();

        // The typed TaskResult makes a cast unnecessary. isResultSuccessful is not consulted, so
        // an unsuccessful result is returned as it stands rather than raised; only an exception
        // thrown by executeTask itself reaches the caller.
        TaskResult<List<UserPreferenceTemplate>> result = executeTask(task, session);

        log.trace("<<getAllUserPreferenceTemplates");

        // Returns the task's list directly, so it may be null whenever the task set no result
        // object.
        return result.getResultObject();
    }

    /**
     * Method to remove user preference template details based on id.
     *
     * @param userPreferenceTemplateId
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public boolean removeUserPreferenceTemplate(TeamsNumberIdentifier userPreferenceTemplateId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>removeUserPreferenceTemplate");

        // The template is identified by a TeamsNumberIdentifier, the same id type
        // getUserPreferenceTemplateById takes.
        RemoveUserPreferenceTemplateTask task = new RemoveUserPreferenceTemplateTask(userPreferenceTemplateId);
        // No success check follows, so the outcome is reported only through the returned value or
        // an exception from executeTask.
        TaskResult<Boolean> result = executeTask(task, session);
        log.trace("<<removeUserPreferenceTemplate");
        // The Boolean is unboxed into the primitive return type; a null result object would throw
        // NullPointerException here.
        return result.getResultObject();
    }

    /**
     * Method to get all user preference template data.
     *
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<Long, String> getAllUserPreferenceTemplateData(SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>GetAllUserPreferenceTemplateDataTask");
        GetAllUserPreferenceTemplateDataTask task = new GetAllUserPreferenceTemplateDataTask();
        // Same task pattern, returning template data as a Map<Long, String> instead of the
        // template objects.
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-template", "Unable to retrieve user preferences templates");
        }
        log.trace("<<GetAllUserPreferenceTemplateDataTask");

        // The raw cast checks only that a Map came back; Long keys and String values are assumed,
        // not verified.
        return (Map<Long, String>) result.getResultObject();
    }

    /**
     * Method to retrieve user preference data based on user.
     *
     * @param userId
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, List<UserPreferenceData>> retrieveUserPreferenceData(UserIdentifier userId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>" + "retrieveUserPreferenceData");

        // The constructor taking only a user id is used; retrieveUserPreferenceDataByIds builds
        // the same task class with an id list added.
        RetrieveUserPreferenceDataTask task = new RetrieveUserPreferenceDataTask(userId);
        // Typed TaskResult, so the return needs no cast, but success is still checked before the
        // value is used.
        TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve user preferences");
        }

        // String concatenation of constants, written the same as the other traces in this method
        // group.
        log.trace("<<" + "retrieveUserPreferenceData");
        return result.getResultObject();
    }

    /**
     * Method to retrieve user preference data by ids based on user.
     *
     * @param userId
     * @param preferenceIdList
     * @param session
     * @return
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public Map<TeamsIdentifier, List<UserPreferenceData>> retrieveUserPreferenceDataByIds(UserIdentifier userId, List<TeamsIdentifier> preferenceIdList, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>" + "retrieveUserPreferenceDataByIds");

        // Same task class as retrieveUserPreferenceData, built with the second constructor so the
        // id list can narrow the returned entries.
        RetrieveUserPreferenceDataTask task = new RetrieveUserPreferenceDataTask(userId, preferenceIdList);
        TaskResult<Map<TeamsIdentifier, List<UserPreferenceData>>> result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            // Same key and text as retrieveUserPreferenceData, so failures of the two methods look
            // alike to callers.
            throw new BaseTeamsException("message.error.userpreference.unable-to-retrieve-preference", "Unable to retrieve user preferences");
        }

        log.trace("<<" + "retrieveUserPreferenceDataByIds");
        return result.getResultObject();
    }

    /**
     * Method to set user preference data based on user.
     *
     * @param userId
     * @param preferenceDataMap
     * @param session
     * @throws com.eldanex.common.exception.BaseTeamsException
     */
    public void setUserPreferenceData(UserIdentifier userId, Map<TeamsIdentifier, List<UserPreferenceData>> preferenceDataMap, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>" + "setUserPreferenceData");

        // Each preference id maps to a list of UserPreferenceData, the same shape the two data
        // retrieve methods return.
        SetUserPreferenceDataTask task = new SetUserPreferenceDataTask(userId, preferenceDataMap);
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            // Shares its message key and text with setUserPreferences.
            throw new BaseTeamsException("message.error.userpreference.unable-to-set-preference", "Unable to Set User Preferences ");
        }

        log.trace("<<" + "setUserPreferenceData");
    }

    // Updates a preference template by passing its name and description to an update task; like
    // the set methods, it returns nothing and reports failure only by throwing.
    public void updateUserPreferenceTemplate(String preferenceTemplateName,String preferenceTemplateDescription, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>updateUserPreferenceTemplate");
        
        // The template is identified only by its name string here, unlike removal and lookup by
        // id, which use TeamsNumberIdentifier.
        UpdatePreferenceTemplateTask task = new UpdatePreferenceTemplateTask(preferenceTemplateName, preferenceTemplateDescription);

        // A result that is unsuccessful is reported to the caller as a BaseTeamsException.
        TaskResult result = executeTask(task, session);

        if (!result.isResultSuccessful())
        {
            // Reuses the create-template message key, so an update failure and a copy failure
            // share the same key and differ only in text.
            throw new BaseTeamsException("message.error.userpreference.unable-to-create-template", "Unable to update user preferences template");
        }
        log.trace("<<updateUserPreferenceTemplate");
    }

    // Returns the template for a numeric id without checking the task's success flag, so a failed
    // lookup yields whatever result object the task stored, possibly null.
    public UserPreferenceTemplate getUserPreferenceTemplateById(TeamsNumberIdentifier userPreferenceTemplateId, SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>getUserPreferenceTemplateById");

        // The null start value is always overwritten below; it does not act as a fallback.
        UserPreferenceTemplate userPreferenceTemplate = null;
        GetUserPreferenceTemplateByIdTask task = new GetUserPreferenceTemplateByIdTask(userPreferenceTemplateId);
        // super.executeTask calls the same inherited method the other methods call unqualified,
        // since this class does not override it.
        TaskResult<UserPreferenceTemplate> result = super.executeTask(task, session);

        userPreferenceTemplate = result.getResultObject();

        log.trace("<<getUserPreferenceTemplateById");

        return userPreferenceTemplate;

    }
    
    // Returns the date ranges from the task. As in getAllUserPreferenceTemplates, the success flag
    // is not checked, so only an exception from executeTask signals failure.
    public List<UserPreferenceDateRange> getUserPreferenceDateRanges(SecuritySession session) throws BaseTeamsException{
        log.trace(">>getUserPreferenceDateRanges");
        GetUserPreferenceDateRangesTask task = new GetUserPreferenceDateRangesTask();
        TaskResult<List<UserPreferenceDateRange>> result = executeTask(task, session);

        log.trace("<<getUserPreferenceDateRanges");

        // Returned as the task set it: null if no list was stored, otherwise the task's own list.
        return result.getResultObject();
    }
}
