/*
 * Submits one asset for asynchronous video analysis on its own thread. run opens an internal
 * session and has the remote media-analysis service upload the asset's proxy content to the
 * configured content manager. It then builds a streaming URL for the uploaded file and POSTs it,
 * with a callback URL, to the analysis endpoint, retrying when an exception is thrown. The outcome
 * is collected on a MediaAnalysisQueue object and pushed to the remote service in a finally block,
 * after which the session is logged out over JMS. The setters must supply the asset, queue id,
 * content manager, endpoint and callback URL before run; jobName and otmmJobId are optional.
 */
package com.weldero.mediamanager.server.scheduler.jobs;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.interfaces.MediaInternalService;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;

import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Each instance holds the settings for one submission; run writes securitySession and loginName,
 * so those fields keep whatever the last run left in them.
 */
public class AsyncVideoAnalysisRequestSubmitter implements Runnable {

	private static final Log log = LogFactory.getLog(AsyncVideoAnalysisRequestSubmitter.class);

	/**
	 * Number of retries after the first failed attempt; with 2, the request is tried at most three
	 * times in sendRequestToVideoAnalysis.
	 */
	private static int MAX_RETRY_COUNT = 2;
	private String mediaAnalysisURL = null;
	private String callBackURL = null;
	private AssetIdentifier assetId = null;
	private String loginName = null;
	private SecuritySession securitySession = null;
	/**
	 * Identifier of the queue entry; it is copied onto the result object that
	 * updateStatusMediaAnalysisJob sends.
	 */
	private TeamsNumberIdentifier id = null;
	private ContentManagerInfo contentManagerInfo = null;
	private String language = null;
	/**
	 * Optional; when both otmmJobId and jobName are set, they become query parameters of the
	 * callback URL, and jobName alone renames the thread.
	 */
	private Long otmmJobId;
	private String jobName;

	/**
	 * Exceptions from the upload and the request are recorded on mediaAnalysisJob instead of being
	 * thrown; the finally block reports that status, removes the session and restores the thread
	 * name on every path.
	 */
	public void run() {
		log.debug(">>Processing Async Media Analysis job for Image Analysis: " + assetId.toString());

		// Local result object; status, error details, job id and end time are filled in as the
		// steps run and are sent once in the finally block.
		MediaAnalysisQueue mediaAnalysisJob = new MediaAnalysisQueue();
		mediaAnalysisJob.setId(id);
		mediaAnalysisJob.setAssetId(assetId);

		// Initiate system session for processing
		String sessionIdStr = null;
		// A failure here is only logged, leaving securitySession and sessionIdStr null; processing
		// continues, and the session logging below is skipped.
		try {
			securitySession = createInternalSession(loginName);
			sessionIdStr = String.valueOf(securitySession.getId());
			// Replaces the configured login name with the one the session reports, which is then
			// used for the session log data.
			loginName = securitySession.getLoginName();
		}
		catch (Exception e) {
			log.error(e);
		}
		if (StringUtils.isNotBlank(loginName) && StringUtils.isNotBlank(sessionIdStr)
				&& LogUtils.IS_SESSION_LOGGING_ENABLED) {
			LogUtils.setSessionLogData(securitySession.getId(), loginName, "ASYNC-SERVER");
		}

		try {
			if (jobName != null) {
				// The thread name becomes jobName, "_", otmmJobId, e.g. "Analyze_42";
				// revertTheadName in the finally block undoes it.
				LogUtils.renameThread(jobName + "_" + otmmJobId, Thread.currentThread());
			}
			// Upload the proxy content to the Azure content manager
			String contentURL = uploadPrxoyContentToContentManager(assetId);

			// Send HTTP Request for Video Analysis
			sendRequestToVideoAnalysis(mediaAnalysisJob, contentURL);

			log.debug("<<Processing Async Media Analysis job for Video Analysis: " + assetId.toString());
		}
		catch (BaseTeamsException e) {
			// BaseTeamsException is caught separately so that its debug message, rather than the
			// plain message, becomes the error details.
			log.error("Errored for Media Analysis Processing: " + assetId);
			log.error(ExceptionUtils.getFullStackTrace(e));

			// Status
			mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.ERROR);
			mediaAnalysisJob.setErrorDetails(e.getDebugMessage());
		}
		catch (Exception e) {
			log.error("Errored for Media Analysis Processing: " + assetId);
			log.error(ExceptionUtils.getFullStackTrace(e));

			// Status
			mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.ERROR);
			mediaAnalysisJob.setErrorDetails(e.getMessage());
		}
		finally {
			log.debug("Updating transcode job with result details:" + assetId);

			// End date
			mediaAnalysisJob.setEndTime(new Date(System.currentTimeMillis()));

			// A failed status update is logged without rethrowing, so session removal and the
			// thread-name restore still happen.
			try {
				updateStatusMediaAnalysisJob(mediaAnalysisJob, securitySession);
			}
			catch (Exception e) {
				log.error("Error while updating status of Media Analysis Job:" + assetId);
			}

			// Remove Session
			if (LogUtils.IS_SESSION_LOGGING_ENABLED)
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			// Runs after the status update because that update uses the same session.
			removeInternalSession(securitySession);

			LogUtils.revertTheadName(Thread.currentThread());
		}

	}

	/**
	 * Returns null when the service returns no content info; sendRequestToVideoAnalysis then fails
	 * with "Proxy content not available".
	 */
	private String uploadPrxoyContentToContentManager(AssetIdentifier assetId) throws BaseTeamsException {
		ContentInfo contentInfo = null;

		String contentURL = null;
		try {
			// Check that an Azure content manager is configured
			if (contentManagerInfo == null) {
				throw new BaseTeamsException("Content Manager not configured", "Invalid Content Manager id");
			}
			// Only a content manager whose class name contains AzureBlobStorageContentManager is
			// accepted, because the URL is built from its video_base_url, access_policy and sas
			// attributes.
			if (contentManagerInfo.getClassName().indexOf("AzureBlobStorageContentManager") == -1) {
				throw new BaseTeamsException("Invalid Content Manager configured",
				    "Invalid Content Manager configured, Only Azure Content manager is supported");
			}

			MediaAnalysisService service = new MediaAnalysisUtil().getMediaAnalysisRemoteService();

			contentInfo = service.uploadProxyAssetstoContentManager(assetId, contentManagerInfo.getId(),
			    securitySession);
			if (contentInfo != null) {
				String baseUrl = contentManagerInfo.getAttributeMap().get("video_base_url");
				// A blank base URL, or the literal CONFIGUREME in any case, counts as not
				// configured and fails the job.
				if (StringUtils.isBlank(baseUrl) || baseUrl.equalsIgnoreCase("CONFIGUREME")) {
					throw new BaseTeamsException("message.error.content.azure.blob.config.error",
					    "Azure Properties not configured");
				}
				contentURL = constrcutStreamingUrlForAnalysis(baseUrl, contentManagerInfo, contentInfo);
			}
		}
		catch (Exception e) {
			// Every exception in the block, including the BaseTeamsExceptions thrown above, is
			// rewrapped here, so callers get a new BaseTeamsException carrying the original
			// message and cause.
			throw new BaseTeamsException(e.getMessage(), e.getLocalizedMessage(), e);
		}

		return contentURL;
	}

	/**
	 * This method constructs the streaming URL used for analysis
	 */
	private String constrcutStreamingUrlForAnalysis(String baseURL, ContentManagerInfo contentManagerInfo,
	    ContentInfo contentInfo) throws BaseTeamsException {
		// The result is null when the content info, its content path or the content manager is
		// missing, or when the base URL is blank. Example: base "host/videos" and file name
		// "clip.mp4" give "host/videos/clip.mp4"; a base that already ends in "/" gets no extra
		// slash.
		StringBuffer streamingUrl = null;

		// IF content is valid and local storage location present then construct
		// URL
		if (contentInfo != null && StringUtils.isNotBlank(contentInfo.getContentPath()) && contentManagerInfo != null) {
			if (StringUtils.isNotBlank(baseURL)) {
				streamingUrl = new StringBuffer(baseURL.endsWith("/") ? baseURL : baseURL + "/");
				streamingUrl.append(contentInfo.getContentFileName());
			}

			// Check container type is private
			String azureContainerAccessPolicy = contentManagerInfo.getAttributeMap().get("access_policy");
			// For a container whose access policy is PRIVATE (any case), the sas attribute is
			// appended directly after the file name with no separator added; a blank value is
			// rejected.
			if (StringUtils.isNotBlank(azureContainerAccessPolicy)
			    && azureContainerAccessPolicy.equalsIgnoreCase("PRIVATE")) {
				String azureSAS = contentManagerInfo.getAttributeMap().get("sas");

				if (!StringUtils.isNotBlank(azureSAS)) {
					throw new BaseTeamsException("message.error.content.azure.blob.config.error",
					    "Private Access Key not configured");
				}

				streamingUrl.append(azureSAS);
			}
		}

		return (streamingUrl != null ? streamingUrl.toString() : null);
	}

	/**
	 * A response other than 200 or 201 is recorded as ERROR and ends the loop without a retry;
	 * only thrown exceptions, such as connection or parse failures, cause another attempt.
	 */
	private void sendRequestToVideoAnalysis(MediaAnalysisQueue mediaAnalysisJob, String contentURL)
	    throws BaseTeamsException {
		// Send HTTP Request for Video Analysis
		if (contentURL == null) {
			log.error("Content not available for assetId: " + mediaAnalysisJob.getAssetId());

			// Proxy Content not present
			throw new BaseTeamsException("Proxy content not available", "Proxy content not available");
		}

		// If attempts 1 and 2 throw, each is logged, waits 10 seconds and marks the job ERROR
		// before looping; a failure on attempt 3 exceeds MAX_RETRY_COUNT and throws. A later
		// success overwrites the ERROR status.
		for (int retryCount = 1;; retryCount++) {
			try {

				// A new client is built for each attempt.
				HttpClient httpClient = HttpClientBuilder.create().build();

				HttpPost postRequest = new HttpPost(mediaAnalysisURL);
				JSONObject requestJson = new JSONObject();
				requestJson.put("video_url", contentURL);

				JSONObject settingsJson = new JSONObject();
				// Example: callBackURL "cb", otmmJobId 42 and jobName "My Job" give
				// "cb?job_id=42&job_name=My+Job"; the name is URL-encoded, the id is not.
				if (jobName != null && otmmJobId != null) {
					settingsJson.put("callback_url",
					    callBackURL + "?job_id=" + otmmJobId + "&job_name=" + URLEncoder.encode(jobName, "UTF-8"));
				}
				else {
					settingsJson.put("callback_url", callBackURL);
				}
				settingsJson.put("language", this.language);

				requestJson.put("job_settings", settingsJson);

				// The body has the shape {"video_url": ..., "job_settings": {"callback_url": ...,
				// "language": ...}}; a null language is written as JSON null.
				String bodyMessage = requestJson.toJSONString();
				StringEntity entity = new StringEntity(bodyMessage, "UTF-8");
				entity.setContentType(ContentType.APPLICATION_JSON.getMimeType());

				// JSON request body
				postRequest.setEntity(entity);

				HttpResponse response = httpClient.execute(postRequest);

				// verify the valid error code first
				if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 201) {
					log.warn("Request was not successful. Status returned:" + response.getStatusLine().getStatusCode());
					log.warn(response.getStatusLine().getReasonPhrase());

					// Update status
					mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.ERROR);
					mediaAnalysisJob.setErrorDetails(response.getStatusLine().getReasonPhrase());
				}
				else {
					// In progress status
					JSONParser parser = new JSONParser();
					// The success body must be a JSON object with a string job_id and a status
					// object holding message; any other shape throws here, and the attempt is
					// retried.
					Object obj = parser.parse(new InputStreamReader(response.getEntity().getContent()));

					JSONObject jsonObject = (JSONObject) obj;

					// Job Id & Status is present
					String job_id = (String) jsonObject.get("job_id");
					mediaAnalysisJob.setJobId(job_id);

					JSONObject jsonStatusObject = (JSONObject) jsonObject.get("status");

					// INPROGRESS marks the job as handed off; the service's message is kept in the
					// error-details field even though the request succeeded.
					mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.INPROGRESS);
					String message = (String) jsonStatusObject.get("message");
					mediaAnalysisJob.setErrorDetails(message);
					if (jobName != null && otmmJobId != null) {
						log.info("SENT A REQUEST TO MEDIA ANALYSIS SERVICE. ANALYSIS JOB ID - [" + job_id
						    + "], JOB ID - [" + otmmJobId + "] AND JOB NAME - [" + jobName + "]");
					}
					else {
						log.info("SENT A REQUEST TO MEDIA ANALYSIS SERVICE. ANALYSIS JOB ID - [" + job_id + "]");
					}
				}
				break;
			}
			catch (Exception e) {
				if (retryCount <= MAX_RETRY_COUNT) {
					log.error("Unable to send request to Media Analysis:" + e);

					try {
						Thread.sleep(10000);
					}
					catch (InterruptedException ie) {
						// An interrupt only ends the wait early; it is logged, and the loop goes
						// on to the next attempt.
						log.error(ie);
					}
				}
				else {
					// Retries exhausted, throw exception
					if (e instanceof UnknownHostException) {
						// An UnknownHostException gets a message naming the host problem; any
						// other exception keeps its own messages and cause.
						String errMsg = "Unable to send request to Media Analysis due to unknown host: "
						    + e.getLocalizedMessage();
						throw new BaseTeamsException(errMsg, errMsg, e);
					}
					else {
						throw new BaseTeamsException(e.getLocalizedMessage(), e.getMessage(), e);
					}
				}

				mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.ERROR);
				mediaAnalysisJob
				    .setErrorDetails("Unable to send request to Media Analysis due to error  : " + e);
			}
		}
	}

	/**
	 * Logout is asynchronous: a map with sessionId, userId and ignoreError=true is sent as one
	 * message to the TEAMS logout JMS destination. A null session, as left by a failed session
	 * creation, is skipped.
	 */
	private void removeInternalSession(SecuritySession internalSession) {
		if (internalSession != null) {
			try {
				HashMap map = new HashMap();
				map.put("sessionId", internalSession.getId());
				map.put("userId", internalSession.getUserId().asString());
				map.put("ignoreError", true);
				// send logout message
				if (log.isDebugEnabled()) {
					log.debug("sending asynchronous message to logout cleanup sessionId "
					    + internalSession.getId());
				}
				JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME,
				    JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/TEAMS/logout",
				    "logout", JmsUtil.buildMessageListForOneMessageMap(map), true);
			}
			catch (BaseTeamsException e) {
				// Send failures are only logged, so run's finally block can go on to restore the
				// thread name.
				log.warn("An error occurred while logging out");
				LogUtils.logException(e, null, false);
			}
		}
	}

	/**
	 * @param loginName
	 * @return session
	 * @throws BaseTeamsException
	 */
	private SecuritySession createInternalSession(String loginName) throws BaseTeamsException {
		log.trace(">>createInternalSession()");
		SecuritySession securitySession = null;

		// Any Throwable from the service lookup or from session creation is logged and leaves the
		// session null, which then raises the BaseTeamsException below.
		try {
			// Create internal session
			MediaInternalService service = new MediaAnalysisUtil().getInternalService();
			securitySession = service.createLocalSession(loginName);
		}
		catch (java.lang.Throwable t) {
			log.error("Unable to start processing Media Analysis job:", t);
		}
		if (securitySession == null) {
			throw new BaseTeamsException("Unable to create local session to process Media Analysis",
			    "Unable to create local session to process Media Analysis");
		}
		log.trace("<<createInternalSession()");

		return securitySession;
	}

	/**
	 * Sends a new queue object instead of the job itself, copying only the fields set here;
	 * jobName and otmmJobId come from this instance.
	 */
	private void updateStatusMediaAnalysisJob(MediaAnalysisQueue job, SecuritySession session) throws Exception {
		MediaAnalysisQueue queue = new MediaAnalysisQueue();

		// Job status
		queue.setStatus(job.getStatus());
		queue.setErrorDetails(job.getErrorDetails());
		queue.setAssetId(job.getAssetId());
		queue.setId(job.getId());
		queue.setJobName(jobName);
		queue.setOtmmJobId(otmmJobId);
		// An INPROGRESS entry carries the remote analysis job id and no end time; any other status
		// carries the end time set in run. The job's status must be non-null here, or equals
		// throws, and run's catch only logs that.
		if (job.getStatus().equals(MediaAnalysisQueueStatus.INPROGRESS)) {
			queue.setJobId(job.getJobId());
		}
		else {
			queue.setEndTime(job.getEndTime());
		}

		MediaAnalysisService service = new MediaAnalysisUtil().getMediaAnalysisRemoteService();
		service.updateAssetinQueue(queue, session);
	}

	/**
	 * @return the assetId
	 */
	public AssetIdentifier getAssetId() {
		return assetId;
	}

	/**
	 * @param assetId
	 *          the assetId to set
	 */
	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	/**
	 * @return mediaAnalysisURL
	 */
	public String getMediaAnalysisURL() {
		return mediaAnalysisURL;
	}

	/**
	 * @param mediaAnalysisURL
	 */
	public void setMediaAnalysisURL(String mediaAnalysisURL) {
		this.mediaAnalysisURL = mediaAnalysisURL;
	}

	/**
	 * @return callBackURL
	 */
	public String getCallBackURL() {
		return callBackURL;
	}

	/**
	 * @param callBackURL
	 */
	public void setCallBackURL(String callBackURL) {
		this.callBackURL = callBackURL;
	}

	/**
	 * @return the id
	 */
	public TeamsNumberIdentifier getId() {
		return id;
	}

	/**
	 * @param id
	 *          the id to set
	 */
	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	/**
	 * @return the contentManagerInfo
	 */
	public ContentManagerInfo getContentManagerInfo() {
		return contentManagerInfo;
	}

	/**
	 * @param contentManagerInfo
	 *          the contentManagerInfo to set
	 */
	public void setContentManagerInfo(ContentManagerInfo contentManagerInfo) {
		this.contentManagerInfo = contentManagerInfo;
	}

	/**
	 * @return the loginName
	 */
	public String getLoginName() {
		return loginName;
	}

	/**
	 * @param loginName
	 *          the loginName to set
	 */
	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language
	 *          the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}

	/**
	 * @synopsis gets otmmJobId.
	 */
	public Long getOtmmJobId() {
		return otmmJobId;
	}

	/**
	 * @synopsis sets otmmJobId.
	 */
	public void setOtmmJobId(Long otmmJobId) {
		this.otmmJobId = otmmJobId;
	}

	/**
	 * @synopsis gets jobName.
	 */
	public String getJobName() {
		return jobName;
	}

	/**
	 * @synopsis sets jobName.
	 */
	public void setJobName(String jobName) {
		// jobName is used both for the thread name and, encoded, in the callback URL; leaving it
		// null drops both job query parameters.
		this.jobName = jobName;
	}
}
