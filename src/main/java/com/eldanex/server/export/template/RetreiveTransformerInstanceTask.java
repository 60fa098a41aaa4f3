/*
 * Loads one transformer instance by identifier through TransformerInstanceStorageManager. It
 * returns the instance after handing its attribute values, with the request and session, to
 * TransformerInstanceUtils.replaceTokensInDefaultValues. The steps match
 * RetreiveDeliveryTemplateTask apart from the storage manager used.
 */
package com.eldanex.server.export.template;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.transformer.entity.TransformerInstanceStorageManager;
import com.eldanex.transformer.TransformerInstance;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetreiveTransformerInstanceTask extends TeamsTask<TransformerInstance> {

	private static final Log log = LogFactory.getLog(RetreiveTransformerInstanceTask.class);
    /**
     * The manager is obtained from getInstance rather than constructed per task, unlike the
     * managers in the delivery template tasks.
     */
    private TransformerInstanceStorageManager transformerInstanceStorageManager = TransformerInstanceStorageManager.getInstance();
    private TeamsIdentifier _transformerInstanceId;
    
    public RetreiveTransformerInstanceTask(TeamsIdentifier transformerInstanceid) {
        _transformerInstanceId = transformerInstanceid;
    }

    @Override
    protected TaskResult<TransformerInstance> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
    	
    	StorageContext storageContext = request.getStorageContext();
        
    	// The result is used without a null check, so the identifier must match a stored instance
    	// before the next line reads its values.
    	TransformerInstance transformerInstance = transformerInstanceStorageManager.retrieveTransformerInstance(_transformerInstanceId, session, storageContext);
        
        TransformerInstanceUtils.replaceTokensInDefaultValues(request, session, transformerInstance.getAttributeValues());
        transformerInstance.getAttributeValues();

        TaskResult<TransformerInstance> result = new TaskResult<TransformerInstance>();
        result.setResultObject(transformerInstance);
        return result;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
       // Only null is rejected, and an unknown identifier is left for storage to handle.
       super.assertParameterNotNull("Delivery Template Id", _transformerInstanceId);
    }
}
