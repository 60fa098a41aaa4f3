/*
 * Cleans up media analysis data for the assets named in an event. It reads the analysis service
 * URL from system settings and opens a local session for the login name carried in the event. For
 * each job/asset pair that resolves to a video or audio asset, it deletes that asset's proxy
 * content and then sends an HTTP DELETE for the job to the service. One TaskRequest and one
 * session serve every task call for the event. Both are released in the finally block whether or
 * not a step fails. Without a configured URL only trace logging happens.
 */
package com.weldero.server.mediaanalysis.notification;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.notification.ExternalNotificationService;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.event.Event;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;
import com.eldanex.server.security.session.task.LogoutTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.server.mediaanalysis.task.DeleteProxyAssetsFromContentManagerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.HttpClientBuilder;

public class MediaAnalysisServiceNotifier implements ExternalNotificationService {
    private static final Log log = LogFactory.getLog(MediaAnalysisServiceNotifier.class);

    @Override
    public void notify(Event event) throws BaseTeamsException {
        log.trace(">>notify().MediaAnalysisServiceNotifier");
        String jobId = null;
        String assetId = null;
        NameValue[] data = event.getData();
        String mediaAnalysisURL = SystemSettingTaskHelper.getSystemSetting("MEDIAANALYSIS", "GENERAL", "MEDIAANALYSIS_ACCESS_URL");
        // A null or empty setting skips the whole event, including proxy deletion, not only the
        // HTTP call.
        if (mediaAnalysisURL == null || mediaAnalysisURL.length() <= 0) {
            log.trace("Media Analysis URL is not configured. Please check your settings.");
        } else {
            mediaAnalysisURL = mediaAnalysisURL + (mediaAnalysisURL.endsWith("/") ? "rest/videoanalytics/jobs" : "/rest/videoanalytics/jobs");
            SecuritySession internalSession = null;
            TaskRequest request = null;
            try {
                // With no event data neither a request nor a session is created, so the finally
                // block has nothing to release.
                if (data != null) {
                    request = new TaskRequest();
                    // Only the first USER_LOGIN_NAME entry is used; if none is present the session
                    // stays null and the later tasks run with a null session.
                    for (NameValue nameValue : data) {
                        if ("USER_LOGIN_NAME".equals(nameValue.getName())) {
                            String loginName = nameValue.getValue();
                            internalSession = this.createLocalSecuritySession(loginName, request);
                            break;
                        }
                    }
                    // A separate pass so the session exists before any job entry is handled,
                    // whatever order the entries arrive in.
                    for (NameValue nameValue : data) {
                        if ("MA_JOB_ID_TO_UOI_ID".equals(nameValue.getName())) {
                            // The value is read as "jobId,assetId", e.g. "j7,42" gives job "j7"
                            // and asset "42"; a value without a comma throws at value[1], which
                            // leaves the loop but still runs the cleanup in finally.
                            String[] value = nameValue.getValue().split(",");
                            jobId = value[0];
                            assetId = value[1];
                            AssetIdentifier[] assetIdentifiers = new AssetIdentifier[]{new AssetIdentifier(assetId)};
                            RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(assetIdentifiers, new AssetDataLoadRequest());
                            AssetEntity[] assetEntity = task.execute(request, internalSession).getResultObject();
                            for (AssetEntity asset : assetEntity) {
                                // Null entries and assets whose content type is neither VIDEO nor
                                // AUDIO get no proxy deletion and no DELETE call.
                                if (asset != null && (asset.getContentType().equals("VIDEO") || asset.getContentType().equals("AUDIO"))) {
                                    // A failure deleting the proxy content is only logged, so the
                                    // analysis service is still told to drop the job's data.
                                    try {
                                        DeleteProxyAssetsFromContentManagerTask deleteProxyAssetsFromContentManagerTask =
                                                new DeleteProxyAssetsFromContentManagerTask(new AssetIdentifier(assetId));
                                        deleteProxyAssetsFromContentManagerTask.execute(request, internalSession);
                                    } catch (Exception e) {
                                        log.error("An error occurred while deleting the video content from azure content manager " + e);
                                    }
                                    // The job id becomes the last path segment, e.g. job "j7"
                                    // gives ".../rest/videoanalytics/jobs/j7".
                                    String maURL = mediaAnalysisURL + "/" + jobId;
                                    this.notifyMediaAnalyisToDeleteVideoData(maURL);
                                }
                            }
                        }
                    }
                }
            } finally {
                if (internalSession != null) {
                    // A logout failure is caught and logged so the storage context below is still
                    // closed.
                    try {
                        LogoutTask logoutTask = new LogoutTask(false, internalSession.getUserId().toString(), internalSession.getLoginName(), new Integer(internalSession.getId()), true);
                        logoutTask.execute(request, internalSession);
                    } catch (Exception e) {
                        log.error("An error occured while cleaning up the internal session" + e);
                    }
                }
                // The storage context is closed last because the logout task also runs with this
                // request.
                if (request != null) {
                    request.getStorageContext().close();
                }
            }
        }
        log.trace("<<notify().MediaAnalysisServiceNotifier");
    }

    /**
     * Sends one DELETE to the given job URL with a newly built client; every outcome, including
     * exceptions, is only logged, so the caller never sees a failure.
     */
    private void notifyMediaAnalyisToDeleteVideoData(String mediaAnalysisURL) {
        log.trace(">>notifyMediaAnalyisToDeleteVideoData");
        HttpClient httpClient = HttpClientBuilder.create().build();
        try {
            URIBuilder uriBuilder = new URIBuilder(mediaAnalysisURL);
            HttpDelete httpDelete = new HttpDelete(uriBuilder.build());
            HttpResponse response = httpClient.execute(httpDelete);
            int statusCode = response.getStatusLine().getStatusCode();
            // 204 is logged as success, 404 is accepted without any log line, and any other status
            // is logged at info level.
            if (statusCode == 204) {
                log.info("RMA server successfully processed the delete request.");

            } else if (statusCode != 404) {
                log.info("There was issue in processing the delete request. Status code returned by RMA Server is " + statusCode);
            }
        } catch (Exception e) {
            log.error("An unknown error occured while notifying RMA to delete content from Azure");
        }
        log.trace(">>notifyMediaAnalyisToDeleteVideoData");
    }

    /**
     * Runs CreateLocalSessionTask with a null session because no session exists yet; the parameter
     * named userId receives the login name from the event.
     */
    private SecuritySession createLocalSecuritySession(String userId, TaskRequest taskRequest) throws BaseTeamsException {
        SecuritySession internalSession = null;
        log.debug("creating new user session for user :" + userId);
        internalSession = (new CreateLocalSessionTask(userId)).execute(taskRequest, null).getResultObject();
        log.debug("created new session for the user :" + userId);
        return internalSession;
    }
}
