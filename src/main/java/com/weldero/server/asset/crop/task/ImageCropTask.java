/*
 * Queues an asynchronous crop of one asset's preview image. The task locks the asset, then sends a
 * map message with the asset id and the caller's login name to the asset crop queue.
 * ImageCropProcessingMessageBean reads that message, runs the crop and unlocks the asset.
 */
package com.weldero.server.asset.crop.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Locks the given asset and sends a message to the asset crop queue
 * to start the image crop processing for it.
 */
public class ImageCropTask extends TeamsTask<Void>{


    private AssetIdentifier assetId;

    private static final Log log = LogFactory.getLog(ImageCropTask.class);

    public ImageCropTask(final AssetIdentifier assetId) {
        super();
       this.assetId = assetId;
    }

    @Override
    protected void validateRequestAndParameters(final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException {
        // A null asset id is rejected here, before executeTask would dereference it.
        super.assertParameterNotNull("assetId", assetId);
    }

    @Override
    protected TaskResult<Void> executeTask(final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>executeTask().. ImageCropTask");

        TaskResult<Void> result = new TaskResult<Void>();

        // construct the message
        Map<String, Object> messageMap = new HashMap<String, Object>();
        // These keys must match the ones ImageCropProcessingMessageBean reads; it rebuilds a local
        // session from loginName.
        messageMap.put("assetId", assetId.toString());
        messageMap.put("loginName", session.getLoginName());

        // The lock is taken before the message is sent, so the asset is already locked when the
        // bean starts; the bean releases it.
        LockAssetsTask lockAssetsTask = new LockAssetsTask(assetId);
        lockAssetsTask.execute(request, session);

        String destinationName = JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX
                + "/jms/opentext/asset-crop";

        JmsUtil.sendMessages(JmsUtil.XA_CONNECTION_FACTORY_JNDI_NAME, destinationName, "",
                JmsUtil.buildMessageListForOneMessageMap(messageMap), true, false);

        log.trace(">>executeTask().. ImageCropTask");

        // The result carries no value.
        return result;
    }

}
