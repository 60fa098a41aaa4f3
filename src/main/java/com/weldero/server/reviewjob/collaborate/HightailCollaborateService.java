/*
 * Uploads the master content of a review job's assets to a Hightail space in resumable chunks, and
 * downloads Hightail file versions into a local staging directory. deliverAssets reads job
 * parameters from the data map, loads the user's OAuth tokens and the review job, and opens a
 * local session. For each asset it retrieves the content and passes it to
 * uploadFileToHightailSpace, which wraps uploadFileToHightailSpaceImpl in a retry loop driven by
 * system settings. Tracked file records are written back in one batch, after which the session is
 * logged out and the storage context is closed. getContent retries getContentImpl in the same way;
 * getContentImpl fetches each listed file version with a bearer token and writes it under the
 * staging area.
 */
package com.weldero.server.reviewjob.collaborate;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetIdentifierArray;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.hightail.FileUploadStatus;
import com.eldanex.hightail.HightailFile;
import com.eldanex.hightail.HightailFileData;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobHightailFile;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.hightail.HightailOauthTokens;
import com.eldanex.server.hightail.entity.HightailStorageManager;
import com.eldanex.server.hightail.utils.HightailUtils;
import com.eldanex.server.reviewjob.entity.ReviewJobHightailFileEntity;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;
import com.weldero.asset.delivery.DeliveryAssetsService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.config.CookieSpecs;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Keeps no per-call state beyond the logger; every call builds its own TaskRequest, session and
 * HTTP clients.
 */
public class HightailCollaborateService implements DeliveryAssetsService {

    private Log log = LogFactory.getLog(HightailCollaborateService.class);

    /**
     * Setting keys read from the HIGHTAIL/CONFIG group: the number of retries after the first
     * attempt (default 3) and the pause between attempts in seconds (default 5).
     */
    private static final String HIGHTAIL_RETRY_COUNT = "HIGHTAIL_RETRY_COUNT";
    private static final String HIGHTAIL_RETRY_INTERVAL = "HIGHTAIL_RETRY_INTERVAL";

    /**
     * Expects OTMM_USER_ID, OTMM_LOGIN_ID and REVIEW_JOB_ID as strings, and ASSET_IDS as a
     * JAXB-serialized AssetIdentifierArray. Any exception escaping the main block, including the
     * token-not-found and job-not-found ones thrown below, is replaced by a single delivery-failed
     * BaseTeamsException. The finally block still persists statuses and releases the session and
     * storage context.
     */
    @Override
    public void deliverAssets(Map<String, Object> data) throws BaseTeamsException {
        log.trace(">>deliverAssets()");
        // Supplies the storage context used by every storage manager call here; that context is
        // closed at the very end of the finally block.
        TaskRequest taskRequest = new TaskRequest();
        SecuritySession securitySession = null;
        // Filled with every requested id before the upload loop, and each id is removed once its
        // upload call returns; whatever remains in finally gets marked FAILED.
        List<AssetIdentifier> failedAssetIds = new ArrayList<>();
        // Holds only records whose status is IN_PROGRESS or FAILED, keyed by asset id; assets
        // without such a record are still uploaded but their outcome is never persisted.
        Map<AssetIdentifier, ReviewJobHightailFileEntity> assetIdToHightailFileEntityMap = new HashMap<>();
        // Collects records changed by the loop or by the failure marking, so storage is updated in
        // one call in finally rather than once per asset.
        List<ReviewJobHightailFileEntity> updateHightailFileEntities = new ArrayList<>();
        CloseableHttpClient closeableHttpClient = null;

        try {
            log.info("Started uploading files to Hightail");
            String userId = (String) data.get("OTMM_USER_ID");
            String loginId = (String) data.get("OTMM_LOGIN_ID");
            String reviewJobId = (String) data.get("REVIEW_JOB_ID");
            String assetIdStr = (String) data.get("ASSET_IDS");
            AssetIdentifierArray assetIdentifierArray = (AssetIdentifierArray) JaxbSerializationUtil.deserializeObjectFromString(assetIdStr, AssetIdentifierArray.class);
            AssetIdentifier[] assetIds = assetIdentifierArray.getAssetIdentifiers();

            HightailOauthTokens tokens = HightailStorageManager.getInstance().retrieveTokensById(new UserIdentifier(userId), taskRequest.getStorageContext());
            if (tokens == null) {
                log.error("Unable to retrieve access token to upload the assets");
                throw new BaseTeamsException("message.error.hightail.tokens.not-found", "Hightail access token not found.");
            }

            ReviewJob reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(new TeamsIdentifier(reviewJobId), taskRequest.getStorageContext());
            if (reviewJob == null) {
                log.error("Review job is not found. Review Job Id - " +reviewJobId);
                throw new BaseTeamsException("message.error.reviewjob.not-found", "Review job not found.");
            }

            // A null or empty asset list only logs below, yet the finally block still runs the
            // cleanup.
            if(assetIds != null && assetIds.length > 0) {

                List<ReviewJobHightailFileEntity> reviewJobHightailFileEntities = ReviewJobStorageManager.getInstance().getReviewJobHightailFiles(reviewJob.getId(), taskRequest.getStorageContext());
                if(reviewJobHightailFileEntities != null && reviewJobHightailFileEntities.size() > 0) {
                    for(ReviewJobHightailFileEntity reviewJobHightailFileEntity : reviewJobHightailFileEntities) {
                        if(reviewJobHightailFileEntity.getReviewJobHightailFile() != null && (reviewJobHightailFileEntity.getReviewJobHightailFile().getFileUploadStatus() == FileUploadStatus.IN_PROGRESS
                                || reviewJobHightailFileEntity.getReviewJobHightailFile().getFileUploadStatus() == FileUploadStatus.FAILED)) {
                            // If two qualifying records share an asset id, HashMap.put keeps the
                            // one that comes later in the list.
                            assetIdToHightailFileEntityMap.put(reviewJobHightailFileEntity.getReviewJobHightailFile().getAssetId(), reviewJobHightailFileEntity);
                        }
                    }
                }

                // Each asset is presumed failed until its upload call returns, so a
                // content-retrieval error leaves it in this list.
                failedAssetIds.addAll(Arrays.asList(assetIds));
                // RetrieveAssetContentTask needs a session for the login id; it is logged out in
                // finally only if this call succeeded.
                securitySession = new CreateLocalSessionTask(loginId).execute(taskRequest, null).getResultObject();
                AssetContentLoadRequest assetContentLoadRequest = new AssetContentLoadRequest();
                assetContentLoadRequest.setLoadMasterContent(true);
                assetContentLoadRequest.setRequestedFormat(ContentData.ContentDataSource.INPUTSTREAM);

                // The space id is appended to the resumable upload path; for a space id "abc" the
                // URL ends in "api/v1/upload/resumable/abc".
                String uploadUrl = HightailUtils.constructUrl(HightailUtils.getHightailUploadAPIBaseUrl(), "api/v1/upload/resumable/") + reviewJob.getHightailSpace().getId();
                log.debug("Hightail upload URL - " + uploadUrl);
                // Shared by every asset's upload requests and closed in finally, even when the
                // loop exits early.
                closeableHttpClient = HttpClients.createDefault();

                for(AssetIdentifier assetId : assetIds) {
                    try {
                        RetrieveAssetContentTask retrieveAssetContentTask = new RetrieveAssetContentTask(assetId, assetContentLoadRequest, new ContentDataRequest());
                        AssetContentInfo contentInfo = (AssetContentInfo) retrieveAssetContentTask.execute(taskRequest, securitySession).getResultObject();
                        // hightailFile stays null for untracked assets; for tracked ones the
                        // upload fills in its file id, version id and status.
                        ReviewJobHightailFileEntity reviewJobHightailFileEntity = assetIdToHightailFileEntityMap.get(assetId);
                        HightailFile hightailFile = null;
                        if(reviewJobHightailFileEntity != null && reviewJobHightailFileEntity.getReviewJobHightailFile() != null) {
                            hightailFile = reviewJobHightailFileEntity.getReviewJobHightailFile().retrieveHightailFile();
                        }
                        // Upload failures that outlast the retries are not thrown here; they
                        // surface only as a FAILED status on hightailFile, which is copied into
                        // the record below, and the asset is still removed from failedAssetIds.
                        uploadFileToHightailSpace(closeableHttpClient, contentInfo.getMasterContent(), uploadUrl, tokens, hightailFile);
                        if(reviewJobHightailFileEntity != null && reviewJobHightailFileEntity.getReviewJobHightailFile() != null) {
                            ReviewJobHightailFile reviewJobHightailFile = reviewJobHightailFileEntity.getReviewJobHightailFile();
                            if(reviewJobHightailFile != null) {
                                reviewJobHightailFile.setFileId(hightailFile.getFileId());
                                reviewJobHightailFile.setVersionId(hightailFile.getVersionId());
                                reviewJobHightailFile.setFileUploadStatus(hightailFile.getFileUploadStatus());
                            }
                            updateHightailFileEntities.add(reviewJobHightailFileEntity);
                        }

                        failedAssetIds.remove(assetId);
                    }catch (BaseTeamsException e) {
                        log.error("An error occurred while getting the asset content." +e);
                    }
                }
            }else {
                log.info("No assets found to upload into Hightail");
            }
        } catch (Exception e) {
            throw new BaseTeamsException("message.error.delivery.assets.failed", "Unable to deliver assets to Hightail");
        } finally {
            if(closeableHttpClient != null) {
                try {
                    closeableHttpClient.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            // Only tracked assets can be marked; untracked failures are just absent from storage.
            if(failedAssetIds != null && failedAssetIds.size() > 0) {
                for(AssetIdentifier assetId : failedAssetIds) {
                    ReviewJobHightailFileEntity reviewJobHightailFileEntity = assetIdToHightailFileEntityMap.get(assetId);
                    if(reviewJobHightailFileEntity != null && reviewJobHightailFileEntity.getReviewJobHightailFile() != null) {
                        reviewJobHightailFileEntity.getReviewJobHightailFile().setFileUploadStatus(FileUploadStatus.FAILED);
                        updateHightailFileEntities.add(reviewJobHightailFileEntity);
                    }
                }
            }
            if(updateHightailFileEntities.size() > 0) {
                log.debug("Updating review job Hightail files");
                // Runs before the storage context is closed further down, because the update uses
                // that same context.
                ReviewJobStorageManager.getInstance().updateReviewJobHightailFiles(updateHightailFileEntities, taskRequest.getStorageContext());
            }
            if(securitySession != null) {
                // Logs out using the session's own id and user id as returned by
                // CreateLocalSessionTask.
                new LogoutCleanupTask(securitySession.getId(), securitySession.getUserId().toString()).execute(taskRequest,  securitySession);
            }
            if(taskRequest != null && taskRequest.getStorageContext() != null) {
                taskRequest.getStorageContext().close();
            }
        }
        log.trace("<<deliverAssets");
    }

    /**
     * Makes up to retryCount + 1 attempts; with the defaults 3 and 5 that is four attempts
     * separated by 5-second pauses, 15 seconds of waiting at most. After the last failure it logs
     * and returns normally rather than throwing.
     */
    private void uploadFileToHightailSpace(HttpClient httpClient, ContentInfo contentInfo, String uploadUrl, HightailOauthTokens tokens, HightailFile hightailFile) throws Exception {
        log.trace(">>uploadFileToHightailSpace()");
        int retryCount = SystemSettingTaskHelper.getIntSystemSetting("HIGHTAIL","CONFIG",HIGHTAIL_RETRY_COUNT, 3);
        int retryInterval = SystemSettingTaskHelper.getIntSystemSetting("HIGHTAIL","CONFIG",HIGHTAIL_RETRY_INTERVAL, 5);
        // One initial attempt plus up to retryCount retries
        for(int i=0; ; i++) {
            try {
                uploadFileToHightailSpaceImpl(httpClient, contentInfo, uploadUrl, tokens, hightailFile);
                break;
            }catch (Exception e) {
                if(i < retryCount) {
                    log.info("Retrying upload file to Hightail. Iteration - " + i);
                    try {
                        // The interval is in seconds, so it is scaled to milliseconds; an
                        // interrupt during the pause is only logged and the next attempt still
                        // runs.
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                }else {
                    log.error("An error occurred while uploading file to Hightail" + e);
                }
                // Marked FAILED after every failed attempt; a later successful attempt overwrites
                // this, because the implementation sets the final status from the last response.
                if(hightailFile != null) {
                    hightailFile.setFileUploadStatus(FileUploadStatus.FAILED);
                }
                // Stops once the retry budget is spent; i counts from 0, so i equal to retryCount
                // means the last allowed attempt has failed.
                if(i >= retryCount) {
                    break;
                }
            }
        }
        log.trace("<<uploadFileToHightailSpace()");
    }

    /**
     * Splits the file into chunkSize-byte pieces and POSTs each one as a multipart resumable chunk
     * through the httpClient that is passed in. Only the last response is parsed into
     * hightailFile. Any exception is rethrown to the retry wrapper.
     */
    private void uploadFileToHightailSpaceImpl(HttpClient httpClient, ContentInfo contentInfo, String uploadUrl, HightailOauthTokens tokens, HightailFile hightailFile) throws Exception {
        log.trace(">>uploadFileToHightailSpaceImpl");
        CloseableHttpClient closeableHttpClient = null;
        int chunkSize = HightailUtils.getChunkSize();

        log.debug("Chuck size to upload the file content - " +  chunkSize);
        // Integer division gives the count of full chunks, and the remainder becomes an extra,
        // shorter last chunk. For a size of 2500 and a chunk size of 1000: 2 full chunks, 2500 >
        // 2000, so lastChunkSize is 500 and there are 3 chunks in total. For a size of 3000 there
        // are 3 chunks, lastChunkSize stays 0 and every chunk is full. For a size of 0 no chunk is
        // sent at all.
        Long totalNoOfChunks = contentInfo.getContentSize() / chunkSize;
        int i;
        Long lastChunkSize = 0L;
        if(contentInfo.getContentSize() > totalNoOfChunks * chunkSize) {
            lastChunkSize = contentInfo.getContentSize() - (totalNoOfChunks * chunkSize);
            totalNoOfChunks++;
        }
        log.debug("Total no of chunks - " + totalNoOfChunks);
        BufferedInputStream stream = null;
        try {
            RequestConfig config = RequestConfig.custom().setCookieSpec(CookieSpecs.STANDARD).build();
            closeableHttpClient = HttpClientBuilder.create().setDefaultRequestConfig(config).build();
            String fileSize = Long.toString(contentInfo.getContentSize());
            String responseString = null;
            // A fresh identifier is generated per attempt, so a retry starts a new resumable
            // upload from chunk 1 instead of continuing the earlier one.
            String identifier = UUID.randomUUID().toString();
            // Content is read from the content's file on disk, chunk by chunk, rather than loaded
            // whole into memory.
            stream = new BufferedInputStream(new FileInputStream(contentInfo.getFile()));
            for(i=1; i <= totalNoOfChunks; i++) {
                HttpPost postRequest = new HttpPost(uploadUrl);
                int bufferSize = chunkSize;
                // Only the final chunk is shortened, and only when the size was not an exact
                // multiple; in the 2500/1000 example, chunk 3 uses a 500-byte buffer.
                if(i == totalNoOfChunks && lastChunkSize != 0) {
                    bufferSize = lastChunkSize.intValue();
                }
                byte[] buffer = new byte[bufferSize];
                // A -1 result means the file ended before the expected chunk count was reached, so
                // no further chunks are sent.
                if(stream.read(buffer) == -1) {
                    break;
                }
                ByteArrayInputStream arrayStream = new ByteArrayInputStream(buffer);

                MultipartEntityBuilder builder = MultipartEntityBuilder.create();
                builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
                // Chunk numbers are 1-based. resumableChunkSize is always the nominal size, while
                // resumableCurrentChunkSize is the actual buffer size; for the last chunk of the
                // 2500/1000 example these fields are 3, 1000, 500, 2500 total bytes and 3 total
                // chunks.
                builder.addBinaryBody("file", arrayStream, ContentType.APPLICATION_OCTET_STREAM, contentInfo.getName());
                builder.addTextBody("resumableFilename", contentInfo.getName(), ContentType.create("text/plain", Charset.forName("UTF-8")));
                builder.addTextBody("resumableChunkNumber", i+"", ContentType.DEFAULT_TEXT);
                builder.addTextBody("resumableChunkSize", chunkSize+"", ContentType.DEFAULT_TEXT);
                builder.addTextBody("resumableCurrentChunkSize", bufferSize+"", ContentType.DEFAULT_TEXT);
                builder.addTextBody("resumableTotalSize", fileSize.toString(), ContentType.DEFAULT_TEXT);
                builder.addTextBody("resumableTotalChunks", totalNoOfChunks+"", ContentType.DEFAULT_TEXT);
                builder.addTextBody("resumableIdentifier", identifier, ContentType.DEFAULT_TEXT);
                if(contentInfo.getMimeType() != null) {
                    builder.addTextBody("resumableType", contentInfo.getMimeType(), ContentType.DEFAULT_TEXT);
                }
                HttpEntity entity = builder.build();
                postRequest.setEntity(entity);
                // Every chunk carries the bearer value built from the user's OAuth tokens, plus
                // any proxy settings applied on the next line.
                postRequest.addHeader("Authorization", HightailUtils.getBearerAuthenticationValue(tokens));
                HightailUtils.setHttpProxyConfiguration(postRequest);

                // Accepts 200 or 201 and returns the body, or null when there is none. Any other
                // status logs the error body and throws HttpResponseException, which aborts the
                // remaining chunks and propagates to the retry loop.
                ResponseHandler<String> myHandler = new ResponseHandler<String>() {
                    @Override
                    public String handleResponse(HttpResponse response) throws IOException {
                        int statusCode = response.getStatusLine().getStatusCode();
                        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                            String errorResponseString = null;
                            if(response.getEntity() != null) {
                                errorResponseString = EntityUtils.toString(response.getEntity());
                            }
                            log.error("Unable to upload file through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                            throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
                        }
                        if (response.getEntity() == null) {
                            return null;
                        }
                        return EntityUtils.toString(response.getEntity());
                    }
                };
                // Overwritten on each chunk, so only the response to the final chunk is kept for
                // parsing below.
                responseString = httpClient.execute(postRequest, myHandler);
            }

            if(log.isDebugEnabled()) {
                log.debug("Uploaded file [" + contentInfo.getName() + "] successfully to Hightail. Response returned is [" + responseString + "]");
            }
            if(hightailFile != null) {
                // Fills hightailFile from the final response; the returned flag alone decides
                // between the UPLOADED and FAILED status.
                boolean status = HightailUtils.parseHightailUploadJson(responseString, hightailFile);
                if(status) {
                    hightailFile.setFileUploadStatus(FileUploadStatus.UPLOADED);
                }else {
                    hightailFile.setFileUploadStatus(FileUploadStatus.FAILED);
                }
            }
            closeableHttpClient.close();
        } catch (Exception e) {
            // Rethrown unchanged so that uploadFileToHightailSpace sees the failure and can retry.
            throw e;
        }finally {
            // Closes the file stream on both success and failure, so each retry reopens the file
            // from its start.
            if(stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if(closeableHttpClient != null) {
                try {
                    closeableHttpClient.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        log.trace("<<uploadFileToHightailSpaceImpl()");
    }

    /**
     *  API to get the contents from Hightail
     * @param id
     * @param token
     * @param stageArea
     * @throws BaseTeamsException
     */
    public void getContent(String id, String token, String stageArea, List<HightailFileData> hightailFileDataList) throws BaseTeamsException {
        log.trace(">>getContent()");
        // Uses the same retry settings as uploads, but after the last failed attempt it throws a
        // get-content-failed exception wrapping the cause instead of returning.
        int retryCount = SystemSettingTaskHelper.getIntSystemSetting("HIGHTAIL","CONFIG",HIGHTAIL_RETRY_COUNT, 3);
        int retryInterval = SystemSettingTaskHelper.getIntSystemSetting("HIGHTAIL","CONFIG",HIGHTAIL_RETRY_INTERVAL, 5);
        // One initial attempt plus up to retryCount retries
        for(int i=0; ; i++) {
            try {
                getContentImpl(id, token, stageArea, hightailFileDataList);
                break;
            }catch (Exception e) {
                // With the defaults, a call makes up to four attempts with 5-second pauses; an
                // interrupted pause is only logged and the next attempt goes ahead.
                if(i < retryCount) {
                    log.info("Retrying download file to Hightail. Iteration - " + i);
                    try {
                        Thread.sleep(retryInterval * 1000);
                    } catch (InterruptedException ie) {
                        log.error(ie);
                    }
                }else {
                    throw new BaseTeamsException("message.error.hightail.get-content.failed", "Failed to download the content from the Hightail", e);
                }
            }
        }
        log.trace("<<getContent()");
    }

    /**
     * Downloads each listed file version into stageArea, doing nothing for a null or empty list.
     * Files that already exist are skipped, so a retry after a partial run fetches only the
     * missing ones.
     */
    private void getContentImpl(String id, String token, String stageArea, List<HightailFileData> hightailFileDataList) throws BaseTeamsException {
        log.trace(">>getContentImpl()");
        CloseableHttpClient closeableHttpClient = null;
        InputStream inputStream = null;
        try {
            if(hightailFileDataList != null && hightailFileDataList.size() > 0) {
                // Downloads address the item by the given id, then by each file's id and version
                // id: base + "api/v1/download/" + id + "/" + fileId + "/" + versionId.
                String baseUrl = HightailUtils.constructUrl(HightailUtils.getHightailDownloadAPIBaseUrl(), "api/v1/download/") + id;
                Path stagePath = Paths.get(stageArea + "/").toAbsolutePath().normalize();
                for(HightailFileData hightailFileData : hightailFileDataList) {
                    String filePath = stageArea + "/" + hightailFileData.getFileName();
                    Path targetPath = Paths.get(filePath).toAbsolutePath().normalize();
                    // Both paths are made absolute and normalized, so ".." segments are resolved
                    // before the prefix check. With stageArea "/stage", the name "../etc/x"
                    // resolves to "/etc/x" and is rejected, and "a/.." resolves to "/stage"
                    // itself, which is rejected too. This exception is not an IOException, so it
                    // bypasses the catch below and reaches getContent, which retries it.
                    if(!targetPath.startsWith(stagePath) || targetPath.equals(stagePath)) {
                        log.error("File name resolves outside of the staging area. File name - " + hightailFileData.getFileName());
                        throw new BaseTeamsException("message.error.hightail.get-content.failed", "Failed to download the content from the Hightail");
                    }
                    log.debug("Downloading content to staging area. Path - " + filePath);
                    File file = new File(filePath);
                    // Skipping existing files also keeps Files.copy from failing: without copy
                    // options it refuses to overwrite an existing target.
                    if(!file.exists()) {
                        String downloadUrl = baseUrl + "/" +hightailFileData.getFileId() + "/" + hightailFileData.getVersionId();
                        log.debug("Hightail download url - " + downloadUrl);
                        HttpGet httpGet = new HttpGet(downloadUrl);
                        httpGet.addHeader("Authorization", "Bearer " + token);
                        HightailUtils.setHttpProxyConfiguration(httpGet);
                        // A new client is created for each file and closed after that file is
                        // written; the finally block closes whichever client was created last.
                        closeableHttpClient = HttpClients.createDefault();
                        CloseableHttpResponse closeableHttpResponse = closeableHttpClient.execute(httpGet);
                        int statusCode = closeableHttpResponse.getStatusLine().getStatusCode();

                        // Any status other than 200 or 201 becomes an HttpResponseException, which
                        // is an IOException, so the catch below wraps it into a get-content-failed
                        // BaseTeamsException.
                        if (statusCode != HttpStatus.SC_OK && statusCode != HttpStatus.SC_CREATED) {
                            String errorResponseString = null;
                            if(closeableHttpResponse.getEntity() != null) {
                                errorResponseString = EntityUtils.toString(closeableHttpResponse.getEntity());
                            }
                            log.error("Unable to download file through Hightail API, status code [" + statusCode + "], message body [" + errorResponseString + "]");
                            throw new HttpResponseException(closeableHttpResponse.getStatusLine().getStatusCode(), closeableHttpResponse.getStatusLine().getReasonPhrase());
                        }

                        HttpEntity entity = closeableHttpResponse.getEntity();
                        if(entity != null) {
                            inputStream = entity.getContent();
                            // Streams the response body straight to the target file; when the
                            // response has no entity, no file is created.
                            Files.copy(inputStream, Paths.get(filePath));
                            inputStream.close();
                        }
                        closeableHttpClient.close();
                    }
                }
            }
        } catch (IOException e) {
            // Wrapping keeps this method's checked exception type at BaseTeamsException, which
            // getContent catches and retries.
            throw new BaseTeamsException("message.error.hightail.get-content.failed","Failed to download the content from the Hightail", e);
        }finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
            if(closeableHttpClient != null) {
                try {
                    closeableHttpClient.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }
        }
        log.trace("<<getContentImpl()");
    }
}
