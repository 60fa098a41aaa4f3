/*
 * Queues asynchronous staging of video content for a set of assets. The constructor captures the
 * assets, the target managed directory and the proxy flag, and validation requires all three.
 * Execution serializes them, together with the caller's user id, into one JMS map message and
 * sends it to the stage-video destination. StageAsyncVideoContentMessageBean reads that message
 * back using the same four keys. The task returns TRUE as soon as the send returns and does not
 * wait for the staging itself.
 */
package com.eldanex.server.manageddirectory.task;

import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RaiseAsyncStageVideoMessageTask extends TeamsTask<Boolean>{
	
	 private static final Log log = LogFactory.getLog(RaiseAsyncStageVideoMessageTask.class);
	
	 private AssetIdentifierArray assetIdentifierArray; 
	 private TeamsIdentifier managedDirectoryId;
	 private boolean isProxy;

	 public RaiseAsyncStageVideoMessageTask(final AssetIdentifierArray assetIdentifierArray, final TeamsIdentifier managedDirectoryId, boolean isProxy) {
		this.assetIdentifierArray = assetIdentifierArray;
		this.managedDirectoryId = managedDirectoryId;
		this.isProxy = isProxy;
	    }

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("AssetIdentifer array", assetIdentifierArray);
		super.assertParameterNotNull("Managed Directory Id", managedDirectoryId);
		super.assertParameterNotNull("Is Proxy Content", isProxy);
	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>RaiseAsyncStageVideoMessageTask()");
		
		try{
			
			// The key names and value forms must match what StageAsyncVideoContentMessageBean
			// reads: serialized bytes (read with getBytes) for the first three, and a plain string
			// (read with getString) for userId. Renaming a key on only one side breaks decoding in
			// the listener.
			Map<String,Object> messageMap = new HashMap<String, Object>();
			
			//construct the jms message
			log.debug("Constructing the map message");
			messageMap.put("AssetIdentifierArray",ObjectSerializationUtils.serializeObject(assetIdentifierArray));
		    messageMap.put("ManagedDirectoryId", ObjectSerializationUtils.serializeObject(managedDirectoryId));
		    messageMap.put("isProxy", ObjectSerializationUtils.serializeObject(isProxy));
            // The listener has no caller session, so the user id travels as a string and is used
            // there to create an impersonated session for the same user.
            messageMap.put("userId", session.getUserId().asString());
		    
	
		    // The name is built from the local JNDI prefix plus a fixed path; the listener's
		    // activation annotation uses the same path under java:global.
		    String destinationName 
		    = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
		    + "/jms/eldanex/Async-stagevideo-content";
	
		    // The message list built here holds exactly the one map assembled above.
		    JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, 
		    		destinationName, 
			                         "StageVideo", 
			                         JmsUtil.buildMessageListForOneMessageMap(messageMap), 
			                         true);
		    
		    log.debug("jms Messages sent successfully");
		}catch(Throwable e){
			log.error("Unable to stage video transcode content to managed directory asynchronously"+e);
			BaseTeamsException bte;
			if (e instanceof BaseTeamsException) {
				bte = (BaseTeamsException) e;
        } else {
				bte = new BaseTeamsException("message.error.common.internal-processing-error", "Async video Content staging failed", e);
            }
            throw bte;
        }
        log.debug("<<RaiseAsyncStageVideoMessageTask()");
		
		// TRUE only means the message was handed off; a failed send throws instead of returning
		// FALSE.
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        taskResult.setResultObject(Boolean.TRUE);
        
		return taskResult;
	}

}
