package com.eldanex.server.notifications.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.notifications.entity.OtmmNotificationStorageManager;

/**
 * Task class used to delete a OTMMNotificationTemplate by brandingId.
 */
public class DeleteNotificationTemplateByIdTask extends TeamsTask {

    // Instance Variables

    private TeamsIdentifier brandingId;

    /**
     * The ID is checked for null only in validation, not here.
     */
    public DeleteNotificationTemplateByIdTask(TeamsIdentifier brandingId) {
        this.brandingId = brandingId;
    } // end DeleteNotificationTemplateByIdTask

    /**
     * Function to validate the request and given parameters are valid.
     * 
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Null is the only check; an ID with no matching template is left to the storage manager.
        super.assertParameterNotNull("brandingId", brandingId);
    } // end validateRequestAndParameters

    /**
     * Delete a OTMMNotificationTemplate by brandingId.
     * 
     * @param request
     * @param session
     * @return an empty task result
     * @throws BaseTeamsException
     */
    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // The result carries no object, so callers learn of failure only through the exception.
        OtmmNotificationStorageManager.getInstance().deleteNotificationTemplateById(brandingId, request.getStorageContext());
        return new TaskResult();
    }
}
