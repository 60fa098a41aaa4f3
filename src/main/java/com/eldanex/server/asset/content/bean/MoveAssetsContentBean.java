/*
 * Consumes queued map messages that describe an asset content move job and starts that job for the
 * requesting user. The move request and the asset identifier array arrive as serialized bytes and
 * are deserialized, and the login name and job id arrive as plain strings. A local security
 * session is opened for that login name and passed, with the request and ids, to an asynchronous
 * move processor. No container transaction wraps this work. Every failure is logged and swallowed,
 * and per-session log data is cleared on the way out.
 */
package com.eldanex.server.asset.content.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentMoveRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.AsyncAssetContentMoveProcessor;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Resource;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@MessageDriven(activationConfig = {
        @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/move-asset-content"),
        @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue")
        })
@TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
public class MoveAssetsContentBean implements MessageListener {
    private static final Log        log          = LogFactory.getLog(MoveAssetsContentBean.class);
    
    // Injected by the container and only handed out through the getter below.
    @Resource
    private MessageDrivenContext    _context;
    
    // ~ Methods 
    // ================================================================

    protected MessageDrivenContext getMessageDrivenContext() {
        return _context;
    }
    

    // The message must be a MapMessage holding both serialized parameters and both string entries.
    // A wrong message type, a missing entry or a failed deserialization throws, and the catch
    // below logs it.
    public void onMessage(Message message) {
        log.debug(">>MoveAssetsContentsBean");
        String                      loginName               = null;
        SecuritySession             internalSession         = null;
        AssetContentMoveRequest     assetContentMoveRequest = null;
        AsyncAssetContentMoveProcessor jobProcessor         = null;
        String assetMoveJobId                               = null;
        MapMessage                  mapMessage              = null;
        List<AssetIdentifier>       assetIds                = null;
        AssetIdentifier[]           assetIdentifiers        = null;
        try {
            mapMessage = (MapMessage)message;
            assetContentMoveRequest = (AssetContentMoveRequest)ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("PARAMETER__ASSET_CONTENT_MOVE_REQUEST"));
            assetIdentifiers = (AssetIdentifier[])ObjectSerializationUtils.deserializeObject(mapMessage.getBytes("PARAMETER__ASSET_ID_LIST"));
            // A null array here throws from Arrays.asList and ends up in the catch below.
            // Otherwise the list is a fixed-size view over the deserialized array.
            assetIds = Arrays.asList(assetIdentifiers);
            loginName       = mapMessage.getString("MessageUserLoginName");
            assetMoveJobId       = mapMessage.getString("ASSET_CONTENT_MOVE_JOB_ID");
            
            // The session is created before the processor so the processor receives a session for
            // the user named in the message.
            internalSession = createLocalSecuritySession(loginName);
            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
            }
            log.info("Message received for processing content move for the job:" + assetMoveJobId);
            jobProcessor = new AsyncAssetContentMoveProcessor(assetMoveJobId, assetContentMoveRequest, assetIds, internalSession);
            jobProcessor.startProcessing();

        } catch(Throwable t){
            log.error("Unable to process move assets content request for the job:" + assetMoveJobId, t);
        } finally {
            // Runs whether processing succeeded or not, so the ASYNC-SERVER log data set above
            // does not stay attached to this pooled thread.
            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.clearSessionLogData("ASYNC-SERVER");
            }
        }
        log.debug("<<MoveAssetsContentsBean");
    }
    
    // Runs CreateLocalSessionTask under a fresh TaskRequest with no calling session and returns
    // the SecuritySession from its result. Task exceptions propagate to onMessage.
    private SecuritySession createLocalSecuritySession(String userId) throws BaseTeamsException  {
        TaskRequest taskRequest = null;
        SecuritySession internalSession = null;
        log.debug("creating new user session for user :" + userId );
        try {
            taskRequest = new TaskRequest();
            TaskResult<?> serverSessionResult = new CreateLocalSessionTask(userId).execute(taskRequest, null);
            internalSession = (SecuritySession) serverSessionResult.getResultObject();
            log.debug("created new session for the user :" + userId);
        } finally {
            // The storage context is closed even when the task throws. The returned session object
            // outlives the request it was created with.
            if (taskRequest != null) {
                taskRequest.getStorageContext().close();
            }
        }
        return internalSession;
    }
    
}
