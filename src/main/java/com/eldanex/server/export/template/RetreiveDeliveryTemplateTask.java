/*
 * Loads one delivery template by identifier and returns it. Validation rejects a null identifier.
 * Execution reads the template through a DeliveryTemplateStorageManager using the session and the
 * request's storage context. It then hands the template's attribute value list, with the request
 * and session, to TransformerInstanceUtils.replaceTokensInDefaultValues before wrapping the
 * template in a TaskResult.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.templates.DeliveryTemplate;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.export.template.entity.DeliveryTemplateStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.transformer.TransformerInstanceValue;

import java.util.List;

public class RetreiveDeliveryTemplateTask extends TeamsTask<DeliveryTemplate> {

	
    private DeliveryTemplateStorageManager deliveryTemplateStorageManager = new DeliveryTemplateStorageManager();
    private TeamsIdentifier _deliveryTemplateId;
    
    public RetreiveDeliveryTemplateTask(TeamsIdentifier deliveryTemplateid) {
        _deliveryTemplateId = deliveryTemplateid;
    }

    @Override
    protected TaskResult<DeliveryTemplate> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	
    	StorageContext storageContext = request.getStorageContext();
        
        // The manager's result is used without a null check, so the identifier must match a stored
        // template before the next line reads its values.
        DeliveryTemplate deliveryTemplate = deliveryTemplateStorageManager.retrieveTransformerInstance(_deliveryTemplateId, session, storageContext);
        List<TransformerInstanceValue> transformeInstanceValues = deliveryTemplate.getAttributeValues();
        
        TransformerInstanceUtils.replaceTokensInDefaultValues(request, session, transformeInstanceValues);
        
        TaskResult<DeliveryTemplate> result = new TaskResult<DeliveryTemplate>();
        result.setResultObject(deliveryTemplate);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       // Only null is checked here, and whether the identifier exists is left to the storage
       // manager.
       super.assertParameterNotNull("Delivery Template Id", _deliveryTemplateId);
    }
}
