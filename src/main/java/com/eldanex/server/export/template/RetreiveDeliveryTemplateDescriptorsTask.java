/*
 * Lists the stored delivery templates as descriptors and takes no parameters. Execution passes the
 * session and the request's storage context to a DeliveryTemplateStorageManager and wraps the
 * returned list in a TaskResult.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.export.templates.DeliveryTemplateDescriptor;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.entity.DeliveryTemplateStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

public class RetreiveDeliveryTemplateDescriptorsTask extends TeamsTask<List<DeliveryTemplateDescriptor>> {

    /**
     * The manager is created per task instance, as in AddDeliveryTemplateTask.
     */
    private DeliveryTemplateStorageManager deliveryTemplateStorageManager = new DeliveryTemplateStorageManager();

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
 
    	StorageContext storageContext = request.getStorageContext();

        
        // The list is returned as the manager gives it, with no filtering or sorting here.
        List<DeliveryTemplateDescriptor> deliveryTemplates = deliveryTemplateStorageManager.retrieveDeliveryTemplateDescriptors(session, storageContext);

        TaskResult<List<DeliveryTemplateDescriptor>> result = new TaskResult<List<DeliveryTemplateDescriptor>>();
        result.setResultObject(deliveryTemplates);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       //Nothing to assert
    }
}
