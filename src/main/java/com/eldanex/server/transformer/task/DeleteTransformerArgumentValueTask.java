/*
 * Removes a single named value of one transformer argument, addressed by the transformer id, the
 * argument's number id and the value name. It then broadcasts a clear of the TRANSFORMER_INFO
 * cache category on the server cache topic. All three keys are fixed at construction and passed
 * together to TransformerStorageManager in the request's storage context. The broadcast runs only
 * after the delete returns.
 */
package com.eldanex.server.transformer.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.transformer.entity.TransformerStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteTransformerArgumentValueTask extends TeamsTask {
	
	private static final Log log = LogFactory.getLog(DeleteTransformerArgumentValueTask.class);
	private TeamsIdentifier transformerId = null;
	private TeamsNumberIdentifier transformerArgumentId = null;
	private String argumentValueName = null;
	
    /**
     * The parameters named transformerAttributeId and attributeValueName fill the
     * transformerArgumentId and argumentValueName fields.
     */
    public DeleteTransformerArgumentValueTask(TeamsIdentifier transformerId, TeamsNumberIdentifier transformerAttributeId,
			String attributeValueName) {
		
		this.transformerId = transformerId;
		this.transformerArgumentId = transformerAttributeId;
		this.argumentValueName = attributeValueName;
		
    }
	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {
		 // Only the two ids are checked; argumentValueName is never validated, so a null value
		 // name is passed through to the storage manager.
		 super.assertParameterNotNull("transformerId", this.transformerId);
		 super.assertParameterNotNull("transformerAttributeId", this.transformerArgumentId);
		 super.assertParameterNotNull("transformerAttributeId", this.transformerArgumentId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest taskRequest, SecuritySession securitySession)
			throws BaseTeamsException {

        log.trace(">>executeTask()");
        
        TaskResult taskResult = new TaskResult();
        
        //delete the transform argument value from the database
        TransformerStorageManager.getInstance().deleteTransformerArgumentValue(transformerId, transformerArgumentId, argumentValueName, 
        		taskRequest.getStorageContext());
        
        //broadcast the cache clear event to all servers.
        CacheManagerBroadcastHelper brodCastCacheHelper = new CacheManagerBroadcastHelper(
                CacheConstants.CACHE_TOPIC_SERVER, new String[] { "TRANSFORMER_INFO" });
        // Clears the category on remote servers after the value is deleted; if the delete throws,
        // no broadcast is sent.
        brodCastCacheHelper.clearRemoteCacheCategories();

        log.trace("<<executeTask()");
        
        return taskResult;
	}

}
