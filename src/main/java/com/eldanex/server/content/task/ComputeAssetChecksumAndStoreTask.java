package com.eldanex.server.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ChecksumUtil;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.UpdateAssetContentInfoTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Task to compute of the checksum for the specified assets and store it in the asset master content of each asset
 */
public class ComputeAssetChecksumAndStoreTask extends TeamsTask {
    /**
     * Constructor
     *
     * @param assetIds the assetIds of the assets for which the checksum will be computed
     */
    public ComputeAssetChecksumAndStoreTask(AssetIdentifier[] assetIds) {
        // Holds the caller's array as given; the constructor runs no checks, which
        // validateRequestAndParameters does later.
        _assetIds = assetIds;
    }

    private AssetIdentifier[] _assetIds = null;
    private static final Log log = LogFactory.getLog(ComputeAssetChecksumAndStoreTask.class);

    /**
     * Rejects a null array, an empty array and any null element, so executeTask can index every
     * entry without null checks.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        assertParameterNotNull("Asset Id Array", _assetIds);
        assertParameter("Asset Id Array", (_assetIds.length > 0), "Asset Id array must be non-zero length.");


        for (int i = 0; i < _assetIds.length; i++) {
            AssetIdentifier assetId = _assetIds[i];
            assertParameterNotNull("Asset Id (index=" + i + ")", assetId);
        }
    }

    /**
     * Task execution logic for getting asset checksums from the asset master content and storing it in the database
      * @param request
     * @param session
     * @return TaskResult
     * @throws BaseTeamsException
     */
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // process each asset; failures are recorded in the result map and skipped

        if(log.isDebugEnabled()){
            log.debug(">>>ExecuteTask");
        }

        // Keyed by asset id, each value is either "PASS" or the skip message for that asset; a
        // duplicate id in the input overwrites its earlier entry.
        HashMap resultMap = new HashMap();
        for (int i = 0; i < _assetIds.length; i++) {
            AssetIdentifier assetId = _assetIds[i];

            // get the assetContentInfo for this asset ID.
            if (log.isInfoEnabled()){
                StringBuilder builder = new StringBuilder();
                builder.append("Working on checksum for asset [").append(assetId).append("].");
                log.info(builder.toString());
            }
            // Each failed precondition below logs a warning, records the message for that asset
            // and moves on, so one bad asset never stops the batch.
            AssetContentInfo assetContentInfo = getAssetContentInfo(assetId, request, session);
            if (assetContentInfo == null) {
                log.warn(noAssetContentMsg(assetId));
                resultMap.put(assetId, noAssetContentMsg(assetId));
                continue;
            }

            ContentInfo masterContentInfo = assetContentInfo.getMasterContent();
            if (masterContentInfo == null) {
                log.warn(noMasterContentMsg(assetId));
                resultMap.put(assetId, noMasterContentMsg(assetId));
                continue;
            }

            // Null here covers both a content-retrieval exception and a stream that was never
            // produced.
            InputStream inStream = getContentStream(assetId, masterContentInfo, request, session);
            if (inStream == null) {
                log.warn(noNoInputStreamMsg(assetId));
                resultMap.put(assetId, noNoInputStreamMsg(assetId));
                continue;
            }

            // compute checksum
            String md5 = computeChecksum(inStream, assetId);
            if (md5 == null) {
                log.warn(noChecksumMsg(assetId));
                resultMap.put(assetId, noChecksumMsg(assetId));
                continue;
            }

            // update content info and assetContentInfo with valid checksum.
            // The checksum is set on the master content object from the retrieve step, and
            // saveChecksum sends that same object back for update.
            masterContentInfo.setContentChecksum(md5);
            boolean checksumSaved = saveChecksum(assetId, masterContentInfo, request, session);
            resultMap.put(assetId, checksumSaved ? "PASS" : noSaveMsg(assetId));
        }

        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(resultMap);


        if(log.isDebugEnabled()){
            log.debug("<<<ExecuteTask");
        }


        return taskResult;
    }

    /**
     * Retrieve AssetContentInfo for given assetId
      * @param assetId
     * @param request
     * @param session
     * @return AssetContentInfo
     * @throws BaseTeamsException
     */
    private AssetContentInfo getAssetContentInfo(AssetIdentifier assetId, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        if(log.isDebugEnabled()){
            log.debug(">>>GetAssetContentInfo");
        }


        // Retrieval runs one asset at a time, wrapping the id in a one-element array, and the
        // result is looked up again by the same id.
        AssetIdentifier[] assetIds = new AssetIdentifier[1];
        assetIds[0] = assetId;
        TeamsTask task = new RetrieveAssetContentInfoTask(assetIds);
        // Sub-tasks get a fresh request that shares only the storage context of the outer request.
        TaskRequest loadRequest = new TaskRequest(request.getStorageContext());
        TaskResult result = task.execute(loadRequest, session);
        AssetIdMap idMap = (AssetIdMap) result.getResultObject();


        if(log.isDebugEnabled()){
            log.debug("<<<GetAssetContentInfo");
        }


        // Null when the map has no entry for this asset; executeTask treats that as "no asset
        // content".
        return (AssetContentInfo) idMap.getAssociatedObjectForAssetId(assetId);
    }

    /**
     * Method to retrieve the the inputSteam for the @contentInfo in order to compute the checksum
     * @param assetId
     * @param contentInfo
     * @param request
     * @param session
     * @return InputStream
     */
    private InputStream getContentStream(AssetIdentifier assetId, ContentInfo contentInfo, TaskRequest request, SecuritySession session) {

        if(log.isDebugEnabled()){
            log.debug(">>>getContentStream");
        }


        InputStream inStream;
        // Any exception, including a null result object, becomes a warning and a null return
        // instead of stopping the batch.
        try {
            ContentData cd = new RetrieveContentTask(
                    contentInfo.getId(),
                    ContentData.ContentDataSource.INPUTSTREAM,
                    null, null).execute(request, session).getResultObject();

            inStream = cd.getInputStream();
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("Unable to get input stream for asset [").append(assetId);
            builder.append("]. Exception message is [");
            builder.append(e.getClass().getName()).append(": ").append(e.getMessage()).append("]. Skipping.");
            log.warn(builder.toString());
            inStream = null;
        }

        if(log.isDebugEnabled()){
            log.debug("<<<getContentStream");
        }

        return inStream;
    }

    /**
     * Method to compute the checksum of a given inputStream.  The MD5Checksum utility is used
     * @param inStream
     * @param assetId
     * @return MD5Checksum as a String
     */
    private String computeChecksum(InputStream inStream, AssetIdentifier assetId) {

        if(log.isDebugEnabled()){
            log.debug(">>>ComputeChecksum");
        }


        String md5;
        try {
            // Any exception while reading the stream gives a null checksum, which the caller
            // records as a skip.
            md5 = ChecksumUtil.getMD5ChecksumAsString(inStream);
        } catch (Exception e) {
            StringBuilder builder = new StringBuilder();
            builder.append("ComputeAssetChecksumAndStore: ");
            builder.append("Unable to compute checksum for asset [").append(assetId).append("]. Skipping.");
            log.warn(builder.toString(), e);
            md5 = null;
        } finally {
            try {
                inStream.close();
            } catch (IOException e) {
                log.warn("Unable to close input stream for asset [" + assetId + "].", e);
            }
        }

        if(log.isDebugEnabled()){
            log.debug("<<<ComputeChecksum");
        }


        return md5;
    }

    /**
     * Method to save the generated Checksum to the database
     * @param assetId
     * @param masterContentInfo
     * @param request
     * @param session
     * @return true when the checksum was stored
     */
    private boolean saveChecksum(AssetIdentifier assetId, ContentInfo masterContentInfo, TaskRequest request, SecuritySession session) {

        if(log.isDebugEnabled()){
            log.debug(">>>SaveChecksum");
        }


        // Only the master content is set on the new AssetContentInfo, so the update carries just
        // the changed checksum.
        boolean checksumSaved = false;
        AssetContentInfo assetContentInfo = new AssetContentInfo();
        assetContentInfo.setMasterContent(masterContentInfo);
        AssetIdMap idToAssetContentInfoMap = new AssetIdMap();
        idToAssetContentInfoMap.putAssetIdAndAssociatedObject(assetId, assetContentInfo);
        UpdateAssetContentInfoTask task = new UpdateAssetContentInfoTask(idToAssetContentInfoMap);
        TaskRequest saveRequest = new TaskRequest(request.getStorageContext());
        try {

            // lock asset for edit
            boolean isLocked = lockAsset(assetId, request, session);
            if (!isLocked) {
                StringBuilder builder = new StringBuilder();
                builder.append("ComputeAssetChecksumAndStore: ");
                builder.append("Failed to get asset lock for asset [").append(assetId).append("].");
                log.error(builder.toString());
                if(log.isDebugEnabled()){
                    log.debug("<<<SaveChecksum");
                }
                return false;
            }

            // store checksum
            TaskResult result = task.execute(saveRequest, session);
            // An unsuccessful result that throws nothing is not logged.
            if (result.isResultSuccessful()) {
                StringBuilder builder = new StringBuilder();
                builder.append("ComputeAssetChecksumAndStore: ");
                builder.append("Succeeded in storing checksum for asset [").append(assetId).append("].");
                checksumSaved = true;
                log.info(builder.toString());
            }
        } catch (BaseTeamsException e) {
            StringBuilder builder = new StringBuilder();
            builder.append("ComputeAssetChecksumAndStore: ");
            builder.append("Unable to store checksum for asset [").append(assetId).append("].");
            log.warn(builder.toString(), e);
        }
        finally{
            unLockAsset(assetId, request, session);
        }



        if(log.isDebugEnabled()){
            log.debug("<<<SaveChecksum");
        }
        return checksumSaved;
    }


    /**
     * Method to lock given asset.
     * @param assetId
     * @param request
     * @param session
     * @return boolean indicating of the lock was successful
     * @throws BaseTeamsException
     */
    private boolean lockAsset(AssetIdentifier assetId, TaskRequest request, SecuritySession session)
                    throws BaseTeamsException {

        if(log.isDebugEnabled()){
            log.debug(">>>LockAsset");
        }


        LockAssetsTask task = new LockAssetsTask(assetId);
        TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
        TaskResult result = task.execute(lockRequest, session);

        if(log.isDebugEnabled()){
            log.debug("<<<LockAsset");
        }


        // False means the lock was not granted; exceptions from the lock task pass through to
        // saveChecksum's catch.
        return result.isResultSuccessful();
    }

    /**
     * Method to unlock given asset.
     * @param assetId
     * @param request
     * @param session
     * @return boolean indicating of the lock was successfully released
     */
    private boolean unLockAsset(AssetIdentifier assetId, TaskRequest request, SecuritySession session){

        if(log.isDebugEnabled()){
            log.debug(">>>UnlockAsset");
        }

        UnlockAssetsTask task = new UnlockAssetsTask(assetId);
        TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
        TaskResult result = null;
        try {
            // Unlock errors are logged and reported as false, so they never hide an exception from
            // the store step or stop the batch; the return value is ignored by saveChecksum.
            result = task.execute(lockRequest, session);
        } catch (BaseTeamsException e) {
            log.error("Exception unlocking asset.", e);
        }

        if(log.isDebugEnabled()){
            log.debug("<<<UnlockAsset");
        }

        return result != null && result.isResultSuccessful();
    }


    /**
     * Utility methods which build the appropriate  error message to be logged
     * @param assetId
     * @return String error message
     */
    private String noAssetContentMsg(AssetIdentifier assetId) {
        StringBuilder builder = new StringBuilder();
        builder.append("Asset [").append(assetId).append("] checksum issue. There is no asset content. Skipping.");
        return builder.toString();
    }

    private String noMasterContentMsg(AssetIdentifier assetId) {
        StringBuilder builder = new StringBuilder();
        builder.append("Asset [").append(assetId).append("] checksum issue. There is no master asset content. Skipping.");
        return builder.toString();
    }

    private String noNoInputStreamMsg(AssetIdentifier assetId) {
        StringBuilder builder = new StringBuilder();
        builder.append("Asset [").append(assetId).append("] checksum issue. ");
        builder.append("Could not get input stream to read asset content. Skipping.");
        return builder.toString();
    }

    private String noSaveMsg(AssetIdentifier assetId) {
        StringBuilder builder = new StringBuilder();
        builder.append("Asset [").append(assetId).append("] checksum issue. Could not store checksum.");
        return builder.toString();
    }

    private String noChecksumMsg(AssetIdentifier assetId) {

        StringBuilder builder = new StringBuilder();
        builder.append("ComputeAssetChecksumAndStore: ");
        builder.append("Asset [").append(assetId).append("]checksum issue. Could not compute checksum. Skipping.");
        return builder.toString();
    }

}
