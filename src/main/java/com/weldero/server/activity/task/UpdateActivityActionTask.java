/*
 * Updates a registered activity action after proving that its implementation class can be loaded
 * and instantiated as a BaseActivityAction subtype. executeTask loads the class by name without
 * initializing it and rejects classes outside that hierarchy. It then creates one instance to
 * confirm a usable no-argument constructor, and only after that stores the action through the
 * storage manager.
 */
package com.weldero.server.activity.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.activity.ActivityAction;
import com.weldero.server.activity.BaseActivityAction;
import com.weldero.server.activity.entity.ActivityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateActivityActionTask extends TeamsTask<Void> {

    private static final Log log = LogFactory.getLog(RegisterActivityActionTask.class);
    private ActivityAction activityAction;

    public UpdateActivityActionTask(ActivityAction activityAction) {

        this.activityAction = activityAction;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        super.assertParameterNotNull("activityAction", activityAction);
    }

    @Override
    protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>executeTask()");

        log.debug("Updating an activity action. Activity action id - " + activityAction.getActionId());

        // Execute here to see if the Implementation Class is available.
        Object obj = null;
        try {
            // Loading with initialize set to false through this class's loader means static
            // initializers have not run yet when the type check is made.
            Class<?> actionClass = Class.forName(activityAction.getImplementationClass(), false, UpdateActivityActionTask.class.getClassLoader());
            if (!BaseActivityAction.class.isAssignableFrom(actionClass)) {
                throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_ACTION_CLASS_IS_INVALID,
                        "The implementation class is invalid.");
            }
            // newInstance needs an accessible no-argument constructor. The instance is used only
            // for the check below and is then discarded.
            obj = actionClass.newInstance();
        } catch (BaseTeamsException e) {
            // The invalid-class error is rethrown unchanged so the generic handler does not
            // relabel it as an instantiation failure. Any other problem, such as an unknown or
            // null class name, becomes ACTIVITY_ACTION_CLASS_INSTANTIATION_FAILED.
            throw e;
        } catch (Exception e) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_ACTION_CLASS_INSTANTIATION_FAILED,
                    "Activity action class does not exists.", e);
        }

        if (obj != null && !(obj instanceof BaseActivityAction)) {
            throw new BaseTeamsException(ErrorCode.ACTIVITIES.ACTIVITY_ACTION_CLASS_IS_INVALID,
                    "The implementation class is invalid.");
        }

        ActivityStorageManager.getInstance().updateActivityAction(activityAction, request.getStorageContext());

        log.trace("<<executeTask()");

        return new TaskResult<>();
    }
}
