package com.eldanex.server.branding.task;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends TeamsTask for common methods used across all Branding Configuration interfaces
 * 
 * @param <ResultType> ResultType
 */
public abstract class BaseBrandingConfigurationTask<ResultType> extends TeamsTask<ResultType>
{
	public static final String SYNC_BRANDING_MESSAGE_TYPE = "Sync Branding on all Nodes";
	
	/**
	 * Defaults to true, so subclasses notify the nodes unless they turn it off.
	 */
	protected boolean isSendMessage = true;
	
	private static final Log log = LogFactory.getLog(BaseBrandingConfigurationTask.class);
	
	/**
	 * Notify Nodes to sync brand files from EAR to local disk
	 
	 * @param securitySession security session
	 * @throws BaseTeamsException
	 */
	protected void notifyNodesToSyncBrandFiles(SecuritySession securitySession) throws BaseTeamsException
	{
		//send Jms message to all the nodes
		HashMap<String, Object> messageData = new HashMap<String, Object>();
		
		//add need information to the message
		messageData.put("DESTINATION_NAME", JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/TEAMS/SyncNodesTasks");
		// The message type and the WebAdminSyncNodeTask value tell the receiving node to run the
		// branding sync.
		messageData.put("MESSAGE_TYPE", SYNC_BRANDING_MESSAGE_TYPE);
		//add login name to the data,(login name needs to be passed to the message handler to initialize security session by login name.)
		messageData.put("PARAMETER__LOGIN_NAME", securitySession.getLoginName());
		messageData.put("WebAdminSyncNodeTask",MessageConstants.WebAdminSyncNodeTaskEnum.SYNC_BRANDING.toString());
		
		//use message broadcast topic to deliver the message to every node. 
		String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/opentext/message-broadcast";
		
		// The message goes to the broadcast topic, so every node copies the branding files, not
		// just one node.
		log.debug("Sending JMS message to stage branding files...");
		
		//send jms message
		JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "MESSAGE_BROADCAST", JmsUtil.buildMessageListForOneMessageMap (messageData), true);
		
	}

	/**
	 * Check if the message should be sent after branding configurations are saved
	 * @return boolean
	 */
	protected boolean isSendMessage() {
		return isSendMessage;
	}

	/**
	 * Set if the message should be sent after branding configurations are saved 
	 * @param isSendMessage boolean
	 */
	protected void setIsSendMessage(boolean isSendMessage) {
		this.isSendMessage = isSendMessage;
	}

}
