package com.eldanex.server.localization.task;

import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.MessageConstants;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Tasks which make changes to state effecting the localization files can
 * extend this class to add helper functions. 
 *
 */
public abstract class BaseLocalizationStateChangeTask<ResultType> extends TeamsTask<ResultType> {
    
    public static final String SYNC_LOCALIZATION_MESSAGE_TYPE = "Sync Localization files on all Nodes";
    
    /**
     * Defaults to true, and only the accessors below read or change it; the notify method here
     * never checks it.
     */
    protected boolean isSendMessage = true;
    
    private static final Log log = LogFactory.getLog(BaseLocalizationStateChangeTask.class);
    
    /**
     * Broadcasts a JMS message asking all nodes to synchronize their localization files.
     * @param securitySession the session whose login name is passed along with the message
     * @throws BaseTeamsException if the JMS messaging fails for any reason.
     */
    protected void notifyNodesToSyncLocalizationFiles(SecuritySession securitySession) throws BaseTeamsException {

        // The map carries the sync request itself: the inner destination, message type, requesting
        // login name and the sync task kind, all wrapped in one broadcast message.
        Map<String, Object> messageData = new HashMap<String, Object>();
        messageData.put("DESTINATION_NAME", JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/TEAMS/SyncNodesTasks");
        messageData.put("MESSAGE_TYPE", SYNC_LOCALIZATION_MESSAGE_TYPE);
        messageData.put("PARAMETER__LOGIN_NAME", securitySession.getLoginName());
        messageData.put("WebAdminSyncNodeTask", MessageConstants.WebAdminSyncNodeTaskEnum.SYNC_LOCALIZATIONS.toString());
        
        // The message is sent to the broadcast destination, not straight to the sync queue, so
        // that every node receives it; the inner DESTINATION_NAME routes it on from there.
        String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX  + "/jms/opentext/message-broadcast";
        
        log.debug("Sending JMS message to stage branding files...");
        
        // The XA connection factory is used, and an exception from sending is passed on to the
        // caller unchanged.
        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, 
                destinationName, 
                "MESSAGE_BROADCAST", 
                JmsUtil.buildMessageListForOneMessageMap(messageData),
                true);
    }

    protected boolean isSendMessage() {
        return isSendMessage;
    }

    protected void setIsSendMessage(boolean isSendMessage) {
        this.isSendMessage = isSendMessage;
    }
    
}
