package com.weldero.server.asset.crop.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.staging.ImportHelper;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.CreateImportJobTask;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.weldero.server.asset.crop.util.ImageCropUtil;

import java.io.File;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.jms.ConnectionFactory;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This bean implements the process of cropping the image by reading the message
 * from the asset crop JMS queue and running the SmartCrop CLI tool.
 * @see  {@link javax.jms.MessageListener#onMessage(Message)}
 */
@MessageDriven(activationConfig = {
                @ActivationConfigProperty(propertyName = "destination", propertyValue = "java:global/jms/opentext/asset-crop"),
                @ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Queue") })
                @Resources({
                    // The bean is bound to the crop queue and looks up the teams database and the
                    // XA connection factory under these names.
                    @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
                    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA") })



public class ImageCropProcessingMessageBean implements MessageListener {

    private static final Log log = LogFactory.getLog(ImageCropProcessingMessageBean.class);

    @Override
    public void onMessage(Message message) {
        log.debug(">>Start processing Image Crop using SmartCrop CLI");

        TaskRequest request = new TaskRequest();
        AssetIdentifier assetId = null;
        SecuritySession session = null;

        /*
         * Get the asset ID and user login name from the incoming message. Using the asset ID, retrieve the asset from the
         * repository and stage its preview. Run SmartCrop on the preview and, using the result, set the crop
         * metadata fields on the asset. Finally save the metadata and unlock the asset.
         */
        try {
            MapMessage mapMessage = (MapMessage) message;
            boolean isIntelligentCropFieldGroupPresent = false;
            assetId = new AssetIdentifier((String) mapMessage.getObject("assetId"));
            String loginName = (String) mapMessage.getObject("loginName");

            // Tasks run as the user who sent the request, so the new session carries that user's
            // permissions rather than the server's.
            session = getInternalSecuritySession(request, loginName);

            // Retrieve the asset.
            Asset asset = retrieveAsset(request, assetId, session);
            // A null asset from retrieveAsset fails here with a NullPointerException, which the
            // catch below logs before unlocking the asset.
            isIntelligentCropFieldGroupPresent = ImageCropUtil.isIntelligentCropFieldGroupPresent(asset.getMetadataModelId().toString(), request);

            // Without the crop field group the asset is only unlocked here, releasing the lock taken by
            // ImageCropTask.
            if (isIntelligentCropFieldGroupPresent == false) {
                log.warn("Intelligent crop field group is not part of the asset model, hence ignoring the request.");
                UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(assetId);
                unlockAssetsTask.execute(request, session);
            }
            else {

                // Set up a staging directory for downloading the preview.
                File previewStagingDirectory = getPreviewStagingDirectory(request, session);

                // Stage the preview from the repository.
                RenditionContentInfo previewContentInfo = stagePreviewFromRepository(request,
                        previewStagingDirectory,
                        assetId,
                        session);

                // A missing preview skips SmartCrop, but metadata is still saved and the asset
                // unlocked below, so the request always releases the lock.
                if (previewContentInfo != null && previewContentInfo.getPreviewContent() != null) {
                    // Execute SmartCrop on the preview file.
                    String smartCropResult = ImageCropUtil.executeSmartCrop(previewContentInfo.getPreviewContent()
                            .getFile()
                            .getAbsolutePath());

                    // Update the asset metadata accordingly.
                    if (asset.getMetadata() == null) {
                        // A fresh collection lets setCropMetadata add its fields to the asset
                        // itself, so the save below writes them.
                        MetadataCollection metadataCollection = new MetadataCollection();
                        asset.setMetadata(metadataCollection);
                    }

                    // smartCropResult is null when the CLI printed nothing, and the crop field is
                    // then set to null.
                    ImageCropUtil.setCropMetadata(asset.getMetadata(), smartCropResult);
                }
                else {
                    log.error("Preview content not available for asset with Id " + assetId + " . Hence ignoring the SmartCrop execution");
                }
                // Saving and unlocking run in this order so the asset stays locked until the crop
                // metadata is stored; after a failed save the catch below unlocks it.
                AssetIdentifier[] assetIds = new AssetIdentifier[1];
                assetIds[0] = assetId;
                // Save processed metadata.
                SaveMetadataTask saveMetadata = new SaveMetadataTask(assetIds, asset.getMetadata());
                saveMetadata.execute(request, session);
                UnlockAssetsTask unlockAssetsTask = new UnlockAssetsTask(assetId);
                unlockAssetsTask.execute(request, session);

            }
        }
        catch (Exception e) {
            // catch any exception and log the error
            log.error("An error occured while processing the image using smart crop " + e);
            if (assetId != null && session != null) {
                try {
                    new UnlockAssetsTask(assetId).execute(request, session);
                }
                catch (Exception ue) {
                    log.error("An error occured while unlocking the asset " + ue);
                }
            }
        }
        finally {
            // The storage context is closed on every path, including exceptions, so each message
            // releases its resources.
            if (request != null) {
                try {
                    request.getStorageContext().close();
                }
                catch (BaseTeamsException e) {
                    log.error("error occured when closing the task request");
                }
            }
            // Clears the per-thread session log data set in getInternalSecuritySession, so a later
            // message on this thread does not inherit it.
            if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
                LogUtils.clearSessionLogData("ASYNC-SERVER");
            }
        }

        log.debug("<<Start processing Image Crop using SmartCrop CLI");
    }

    // Returns null when the task yields no entities; only the first entity is used.
    private Asset retrieveAsset(final TaskRequest request,
                                final AssetIdentifier assetId,
                                final SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>retrieveAsset.. ImageCropProcessing");

        Asset asset = null;

        // Retrieve the asset details using task.
        AssetIdentifier[] assetIds = new AssetIdentifier[1];
        assetIds[0] = assetId;

        RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIds, new AssetDataLoadRequest());

        TaskResult<?> result = task.execute(request, session);
        AssetEntity[] assetEntity = (AssetEntity[]) result.getResultObject();

        if ((assetEntity != null) && (assetEntity.length > 0)) {
            asset = assetEntity[0].getAsset();
        }

        log.debug("<<retrieveAsset.. ImageCropProcessing");

        return asset;
    }

    // The import job exists only to obtain a server staging directory with a content folder for
    // the preview file.
    private File getPreviewStagingDirectory(final TaskRequest request, final SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>getPreviewStagingDirectory.. ImageCropProcessing");

        CreateImportJobTask importJobTask = new CreateImportJobTask();
        TaskResult<ImportJob> taskResult = importJobTask.execute(request, session);
        ImportJob importJob = taskResult.getResultObject();

        File previewStagingDirectory = ImportHelper.setupAssetContentStagingDirectory(importJob,
                "content");

        log.debug("<<getPreviewStagingDirectory.. ImageCropProcessing");

        // Return the File object representing the server directory where content files are staged.
        return previewStagingDirectory;
    }

    // Asks for the preview rendition as a file written into the staging directory, so SmartCrop
    // can read it from disk by path.
    private RenditionContentInfo stagePreviewFromRepository(final TaskRequest request,
        final File previewStagingDirectory,
        final AssetIdentifier assetId,
        final SecuritySession session)
        throws BaseTeamsException {
        log.debug(">>stagePreviewFromRepository.. ImageCropProcessing");

        RenditionLoadRequest renditionLoadRequest = new RenditionLoadRequest();
        renditionLoadRequest.setLoadPreview(true);
        ContentData.ContentDataSource contentDataSource = ContentData.ContentDataSource.FILE;
        renditionLoadRequest.setRequestedFormat(contentDataSource);
        renditionLoadRequest.setDestinationDirectory(previewStagingDirectory);

        RetrieveRenditionContentTask retrieveRenditionContentTask = new RetrieveRenditionContentTask(assetId,
            renditionLoadRequest,
            new ContentDataRequest());

        TaskResult<?> result = retrieveRenditionContentTask.execute(request, session);
        RenditionContentInfo renditionContentInfo = (RenditionContentInfo) result.getResultObject();
        log.debug("<<stagePreviewFromRepository.. ImageCropProcessing");
        return renditionContentInfo;
    }

    private SecuritySession getInternalSecuritySession(final TaskRequest request, final String loginName)
            throws BaseTeamsException {
        log.debug(">>getInternalSecuritySession.. ImageCropProcessing");
        // Create an internal security session using the incoming user name.
        CreateLocalSessionTask createLocalSessionTask = new CreateLocalSessionTask(loginName);
        // Passes a null session because this call is what creates the session.
        TaskResult<SecuritySession> taskResult = createLocalSessionTask.execute(request, null);
        SecuritySession internalSession = taskResult.getResultObject();
        if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
            LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
        }
        log.debug("<<getInternalSecuritySession.. ImageCropProcessing");

        return internalSession;
    }


}
