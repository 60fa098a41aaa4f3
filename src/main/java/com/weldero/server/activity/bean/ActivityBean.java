/*
 * Exposes activity administration as a stateless session bean: registering, updating and reading
 * activity actions, creating, publishing, validating, locking and deleting activity definitions,
 * and handling activity forms and placements. Every method follows the same path: it wraps its
 * arguments in one task object, passes the task and the caller's SecuritySession to the inherited
 * executeTask, and, where it has a return type, returns the TaskResult's result object. The bean
 * keeps no state between calls beyond a static logger. It enforces no call order, so pairs such as
 * lock and unlock or count and paged fetch are tied together only by the caller.
 */
package com.weldero.server.activity.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.activity.ActivityAction;
import com.weldero.activity.ActivityDefinition;
import com.weldero.activity.ActivityDefinitionCollection;
import com.weldero.activity.ActivityDefinitionCriteria;
import com.weldero.activity.ActivityForm;
import com.weldero.activity.ActivityFormCollection;
import com.weldero.activity.ActivityFormCriteria;
import com.weldero.activity.ActivityPlacement;
import com.weldero.activity.ActivityPlacementList;
import com.weldero.activity.ActivityUnlockCriteria;
import com.weldero.activity.LockedActivitiesCriteria;
import com.weldero.activity.interfaces.ActivityServiceLocal;
import com.weldero.server.activity.task.CreateActivityDefinitionTask;
import com.weldero.server.activity.task.CreateActivityFormTask;
import com.weldero.server.activity.task.DeleteActivityDefinitionTask;
import com.weldero.server.activity.task.DeleteActivityFormTask;
import com.weldero.server.activity.task.DeleteActivityPlacementTask;
import com.weldero.server.activity.task.LockActivityDefinitionTask;
import com.weldero.server.activity.task.PublishActivityDefinitionTask;
import com.weldero.server.activity.task.RegisterActivityActionTask;
import com.weldero.server.activity.task.ReleaseActivitiesLockTask;
import com.weldero.server.activity.task.RetrieveActivityActionTask;
import com.weldero.server.activity.task.RetrieveActivityActionsTask;
import com.weldero.server.activity.task.RetrieveActivityDefinitionTask;
import com.weldero.server.activity.task.RetrieveActivityDefinitionsTask;
import com.weldero.server.activity.task.RetrieveActivityFormTask;
import com.weldero.server.activity.task.RetrieveActivityFormsTask;
import com.weldero.server.activity.task.RetrieveActivityPlacementsTask;
import com.weldero.server.activity.task.RetrieveLockedActivitiesCountByCriteriaTask;
import com.weldero.server.activity.task.RetrievePagedLockedActivitiesByCriteriaTask;
import com.weldero.server.activity.task.SaveActivityPlacementTask;
import com.weldero.server.activity.task.UnLockActivityDefinitionTask;
import com.weldero.server.activity.task.UnregisterActivityActionTask;
import com.weldero.server.activity.task.UpdateActivityActionTask;
import com.weldero.server.activity.task.UpdateActivityDefinitionTask;
import com.weldero.server.activity.task.UpdateActivityFormTask;
import com.weldero.server.activity.task.ValidateActivityDefinitionTask;
import com.weldero.validation.ValidationMessage;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stateless, so the container may serve each call from any pooled instance; nothing may be stored
 * on the instance between calls.
 */
@Stateless
@Local({ActivityServiceLocal.class})
@Resources({
        // Each entry binds a name in this bean's component environment to the server's JNDI name,
        // so the database and the XA JMS connection factory can be looked up under the local
        // names.
        @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
        @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA")
})
public class ActivityBean extends TeamsSessionBean
{
    // Used only for the debug entry and exit markers in some of the methods below.
    private static final Log log = LogFactory.getLog(ActivityBean.class);

    // Returns nothing; success is signalled only by the absence of a BaseTeamsException.
    public void registerActivityAction(ActivityAction activityAction, SecuritySession securitySession)
            throws BaseTeamsException
    {
        RegisterActivityActionTask registerActivityActionTask = new RegisterActivityActionTask(activityAction);
        // Nothing in this class catches exceptions, so any BaseTeamsException from executeTask
        // reaches the caller unchanged and the debug exit markers in other methods are skipped on
        // failure.
        executeTask(registerActivityActionTask, securitySession);
    }

    // Same shape as registration, but builds an UpdateActivityActionTask from the whole action
    // object.
    public void updateActivityAction(ActivityAction activityAction, SecuritySession securitySession)
            throws BaseTeamsException
    {
        UpdateActivityActionTask updateActivityActionTask = new UpdateActivityActionTask(activityAction);
        executeTask(updateActivityActionTask, securitySession);
    }

    // Takes only the action's identifier, not the action itself.
    public void unregisterActivityAction(TeamsIdentifier actionId,
            SecuritySession securitySession) throws BaseTeamsException
    {
        UnregisterActivityActionTask unregisterActivityActionTask = new UnregisterActivityActionTask(actionId);
        executeTask(unregisterActivityActionTask, securitySession);
    }

    // The loadAllSteps flag is handed to the task unchanged; this method does not read it.
    public List<ActivityAction> retrieveActivityActions(SecuritySession securitySession, Boolean loadAllSteps) throws BaseTeamsException
    {
        RetrieveActivityActionsTask retrieveActivityActionsTask = new RetrieveActivityActionsTask(loadAllSteps);
        // The TaskResult's type parameter fixes the type that getResultObject returns, so no cast
        // is needed.
        TaskResult<List<ActivityAction>> taskResult = executeTask(retrieveActivityActionsTask, securitySession);
        return taskResult.getResultObject();
    }

    public ActivityAction retrieveActivityAction(TeamsIdentifier actionId, SecuritySession securitySession)
            throws BaseTeamsException
    {
        RetrieveActivityActionTask retrieveActivityActionTask = new RetrieveActivityActionTask(actionId);
        TaskResult<ActivityAction> taskResult = executeTask(retrieveActivityActionTask, securitySession);
        return taskResult.getResultObject();
    }

    // The criteria object is passed through unchanged; filtering is done entirely by the task.
    public ActivityDefinitionCollection retrieveActivityDefinitions(ActivityDefinitionCriteria activityDefinitionCriteria,
                                                                    SecuritySession securitySession) throws BaseTeamsException
    {
        RetrieveActivityDefinitionsTask retrieveActivityDefinitionsTask = new RetrieveActivityDefinitionsTask(activityDefinitionCriteria);
        TaskResult<ActivityDefinitionCollection> taskResult = executeTask(retrieveActivityDefinitionsTask, securitySession);
        return taskResult.getResultObject();
    }

    // Returns the task's result object, not the definition passed in, so callers read what the
    // task produced.
    public ActivityDefinition createActivityDefinition(ActivityDefinition activityDefinition,
                                                       SecuritySession securitySession) throws BaseTeamsException
    {
        CreateActivityDefinitionTask createActivityTask = new CreateActivityDefinitionTask(activityDefinition);
        TaskResult<ActivityDefinition> taskResult = executeTask(createActivityTask, securitySession);
        return taskResult.getResultObject();
    }

    // Unlike create, returns nothing, so a caller that needs the stored state must read the
    // definition again.
    public void updateActivityDefinition(ActivityDefinition activityDefinition,
                                                       SecuritySession securitySession) throws BaseTeamsException
    {
        UpdateActivityDefinitionTask updateActivityTask = new UpdateActivityDefinitionTask(activityDefinition);
        executeTask(updateActivityTask, securitySession);
    }

    // The updateSettings flag is forwarded to the task unchanged along with the definition id.
    public void publishActivityDefinition(TeamsIdentifier id, boolean updateSettings,
            SecuritySession securitySession) throws BaseTeamsException
    {
        PublishActivityDefinitionTask publishActivityDefinitionTask = new PublishActivityDefinitionTask(id, updateSettings);
        executeTask(publishActivityDefinitionTask, securitySession);
    }

    // Returns the task's list of validation messages for the definition with this id; this method
    // neither inspects nor filters them.
    public List<ValidationMessage> validateActivityDefinition(TeamsIdentifier id, SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.debug(">>>validateActivityDefinition");

        ValidateActivityDefinitionTask validateActivityDefinitionTask = new ValidateActivityDefinitionTask(id);
        TaskResult<List<ValidationMessage>> taskResult = executeTask(validateActivityDefinitionTask, securitySession);

        log.debug("<<<validateActivityDefinition");
        return taskResult.getResultObject();
    }

    // Looks the definition up by its identifier, using the same task class as the name-based
    // lookup below.
    public ActivityDefinition retrieveActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException
    {
        RetrieveActivityDefinitionTask retrieveActivityDefinitionTask = new RetrieveActivityDefinitionTask(id);
        TaskResult<ActivityDefinition> taskResult = executeTask(retrieveActivityDefinitionTask, securitySession);
        return taskResult.getResultObject();
    }

    // Uses the RetrieveActivityDefinitionTask constructor that takes a name and version instead of
    // an identifier, so both lookups share one task type.
    public ActivityDefinition retrieveActivityDefinitionByName(String name, Long version, SecuritySession securitySession)
            throws BaseTeamsException
    {
        RetrieveActivityDefinitionTask retrieveActivityDefinitionTask = new RetrieveActivityDefinitionTask(name, version);
        TaskResult<ActivityDefinition> taskResult = executeTask(retrieveActivityDefinitionTask, securitySession);
        return taskResult.getResultObject();
    }

    // Returns the task's result object rather than the argument, mirroring
    // createActivityDefinition.
    public ActivityForm createActivityForm(ActivityForm activityForm, SecuritySession securitySession)
            throws BaseTeamsException
    {
        CreateActivityFormTask createActivityFormTask = new CreateActivityFormTask(activityForm);
        TaskResult<ActivityForm> taskResult = executeTask(createActivityFormTask, securitySession);
        return taskResult.getResultObject();
    }

    public ActivityForm retrieveActivityForm(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException
    {
        RetrieveActivityFormTask retrieveActivityFormTask = new RetrieveActivityFormTask(id);
        TaskResult<ActivityForm> taskResult = executeTask(retrieveActivityFormTask, securitySession);
        return taskResult.getResultObject();
    }

    // The criteria object is passed through unchanged; the task builds the returned collection.
    public ActivityFormCollection retrieveActivityForms(ActivityFormCriteria activityFormCriteria, SecuritySession securitySession)
            throws BaseTeamsException
    {
        RetrieveActivityFormsTask retrieveActivityFormsTask = new RetrieveActivityFormsTask(activityFormCriteria);
        TaskResult<ActivityFormCollection> taskResult = executeTask(retrieveActivityFormsTask, securitySession);
        return taskResult.getResultObject();
    }

    // Returns nothing, like updateActivityDefinition.
    public void updateActivityForm(ActivityForm activityForm, SecuritySession securitySession)
            throws BaseTeamsException
    {
        UpdateActivityFormTask updaActivityFormTask = new UpdateActivityFormTask(activityForm);
        executeTask(updaActivityFormTask, securitySession);
    }

    // Placements are saved through one task; this class has no separate create or update call for
    // them.
    public void saveActivityPlacement(ActivityPlacement activityPlacement,
                                      SecuritySession securitySession) throws BaseTeamsException
    {
        SaveActivityPlacementTask saveActivityPlacementTask = new SaveActivityPlacementTask(activityPlacement);
        executeTask(saveActivityPlacementTask, securitySession);
    }

    // Deletion is keyed by the activity's identifier, not by a placement object.
    public void deleteActivityPlacement(TeamsIdentifier activityId, SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>deleteActivityPlacement");
        DeleteActivityPlacementTask deleteActivityPlacementTask = new DeleteActivityPlacementTask(activityId);
        executeTask(deleteActivityPlacementTask, securitySession);
        log.debug("<<<deleteActivityPlacement");
    }

    // Takes only the form identifier.
    public void deleteActivityForm(TeamsIdentifier formId, SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>deleteActivityForms");
        DeleteActivityFormTask deleteActivityFormTask = new DeleteActivityFormTask(formId);
        executeTask(deleteActivityFormTask, securitySession);
        log.debug("<<<deleteActivityForms");
    }

    // Runs a single delete task for the definition id; nothing here touches its forms or
    // placements.
    public void deleteActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>deleteActivityDefinition");
        DeleteActivityDefinitionTask deleteActivityDefinitionTask = new DeleteActivityDefinitionTask(id);
        executeTask(deleteActivityDefinitionTask, securitySession);
        log.debug("<<<deleteActivityDefinition");
    }

    // Locking and unlocking are separate tasks and separate calls; this bean does not remember
    // which definitions it has locked.
    public void lockActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>lockActivityDefinition");
        LockActivityDefinitionTask lockActivityDefinitionTask = new LockActivityDefinitionTask(id);
        executeTask(lockActivityDefinitionTask, securitySession);
        log.debug("<<<lockActivityDefinition");
    }

    // Builds an UnLockActivityDefinitionTask for the given definition id.
    public void unlockActivityDefinition(TeamsIdentifier id, SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>unlockActivityDefinition");
        UnLockActivityDefinitionTask unLockActivityDefinitionTask = new UnLockActivityDefinitionTask(id);
        executeTask(unLockActivityDefinitionTask, securitySession);
        log.debug("<<<unlockActivityDefinition");
    }

    // Takes no criteria; the task alone decides which placements make up the returned list.
    public ActivityPlacementList retrieveActivityPlacements(SecuritySession securitySession)
            throws BaseTeamsException
    {
        RetrieveActivityPlacementsTask retrieveActivityPlacementsTask = new RetrieveActivityPlacementsTask();
        TaskResult<ActivityPlacementList> taskResult = executeTask(retrieveActivityPlacementsTask, securitySession);
        return taskResult.getResultObject();
    }

    // Returns only a count for the criteria. Used with the paged call below with the same
    // criteria, it gives the number of pages: a count of 45 with pageSize 20 means three pages.
    public Integer retrieveLockedActivitiesCountByCriteria(LockedActivitiesCriteria lockedActivitiesCriteria,
                                                    SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>retrieveLockedActivitiesByCriteria");

        RetrieveLockedActivitiesCountByCriteriaTask retrieveLockedActivitiesCountByCriteriaTask = new RetrieveLockedActivitiesCountByCriteriaTask(lockedActivitiesCriteria);
        TaskResult<Integer> taskResult = executeTask(retrieveLockedActivitiesCountByCriteriaTask, securitySession);

        log.debug("<<<retrieveLockedActivitiesByCriteria");
        return taskResult.getResultObject();
    }

    // pageNumber and pageSize go to the task unchanged; whether numbering starts at zero or one is
    // decided there.
    public List<ActivityDefinition> retrievePagedLockedActivitiesByCriteria(LockedActivitiesCriteria lockedActivitiesCriteria,
                                                      int pageNumber, int pageSize,
                                                      SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>retrievePagedLockedActivitiesByCriteria");

        RetrievePagedLockedActivitiesByCriteriaTask retrievePagedLockedActivitiesByCriteriaTask = new RetrievePagedLockedActivitiesByCriteriaTask(lockedActivitiesCriteria, pageNumber, pageSize);
        TaskResult<List<ActivityDefinition>> taskResult = executeTask(retrievePagedLockedActivitiesByCriteriaTask, securitySession);

        log.debug("<<<retrievePagedLockedActivitiesByCriteria");
        return taskResult.getResultObject();
    }


    // Releases locks selected by criteria in one task, rather than one definition id at a time as
    // unlockActivityDefinition does.
    public void releaseActivityLocksByCriteria(ActivityUnlockCriteria activityUnlockCriteria,
                                                                 SecuritySession securitySession) throws BaseTeamsException
    {
        log.debug(">>>releaseActivityLocksByCriteria");

        ReleaseActivitiesLockTask releaseActivitiesLockTask = new ReleaseActivitiesLockTask(activityUnlockCriteria);
        executeTask(releaseActivitiesLockTask, securitySession);

        log.debug("<<<releaseActivityLocksByCriteria");
    }

}
