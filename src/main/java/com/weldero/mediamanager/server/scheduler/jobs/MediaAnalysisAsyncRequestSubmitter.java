/*
 * Runs one media analysis request for a single asset on a worker thread. It opens an internal
 * security session for the configured login name and loads the asset's preview, or its thumbnail
 * when the preview is too large. It posts the image bytes as a multipart request to
 * mediaAnalysisURL, with JSON job settings that carry the callback URL and language. It records
 * the outcome in a MediaAnalysisQueue record, sends that record through the analysis service, and
 * logs the session out. The setters must be called before run(), and securitySession is written by
 * run() and read by the content lookups.
 */
package com.weldero.mediamanager.server.scheduler.jobs;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.interfaces.AssetContentService;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.ejb.JNDIConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.InvalidSecuritySessionException;
import com.eldanex.common.interfaces.MediaInternalService;
import com.eldanex.common.message.util.JmsUtil;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.content.ContentData;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.util.ContentUtils;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class MediaAnalysisAsyncRequestSubmitter implements Runnable {

	private static final Log log = LogFactory.getLog(MediaAnalysisAsyncRequestSubmitter.class);

	/**
	 * With retryCount starting at 1, a limit of 2 allows three send attempts and two 10-second
	 * waits in sendRequestToMediaServices.
	 */
	private static int MAX_RETRY_COUNT = 2;

	private String mediaAnalysisURL = null;
	private String callBackURL = null;
	private AssetIdentifier assetId = null;
	private String loginName = null;
	/**
	 * Assigned in run() and read by getRenditionContentInfo, so every content lookup uses the
	 * session that run() created. It stays null if session creation failed.
	 */
	private SecuritySession securitySession;
	private TeamsNumberIdentifier id = null;
	/**
	 * Equal to 4,194,304 bytes and compared against the reported rendition size. A rendition whose
	 * size is null passes the check.
	 */
	private long ALLOWED_CONTENT_SIZE = 4 * 1024 * 1024; // 4MB
	private String language = null;
	/**
	 * Only when both otmmJobId and jobName are non-null are they added to the callback URL.
	 * jobName alone is enough to rename the thread.
	 */
	private Long otmmJobId;
	private String jobName;

	@Override
	public void run() {
		// assetId must be set before run(), because this first line already calls toString on it.
		log.debug(">>Processing Async Media Analysis job for Image Analysis: " + assetId.toString());

		// The record starts with only id and assetId. Its status is filled in by
		// sendRequestToMediaServices or by the catch blocks below.
		MediaAnalysisQueue mediaAnalysisJob = new MediaAnalysisQueue();
		mediaAnalysisJob.setId(id);
		mediaAnalysisJob.setAssetId(assetId);

		String sessionIdStr = null;
		// A failed session creation is only logged, so processing continues with a null session.
		// sessionIdStr then stays null and session logging is skipped.
		try {
			securitySession = createInternalSession(loginName);
			sessionIdStr = String.valueOf(securitySession.getId());
			// Overwrites the configured field with the session's own login name, so getLoginName()
			// returns that value after run().
			loginName = securitySession.getLoginName();
		} catch (Exception e) {
			log.error(e);
		}

		// Log session information
		if (StringUtils.isNotBlank(loginName) && StringUtils.isNotBlank(sessionIdStr) && LogUtils.IS_SESSION_LOGGING_ENABLED) {
			LogUtils.setSessionLogData(securitySession.getId(), loginName, "ASYNC-SERVER");
		}

		

		InputStream assetPreviewStream = null;
		try {
			if (jobName != null) {
				// The thread name becomes jobName, an underscore and otmmJobId, for example
				// "Scan_42". The finally block reverts it.
				LogUtils.renameThread(jobName + "_" + otmmJobId, Thread.currentThread());
			}
			
			// Retrieve preview of the asset
			assetPreviewStream = retrieveContent(assetId);

			// Send the request to Media Analysis service
			sendRequestToMediaServices(mediaAnalysisJob, assetPreviewStream);

			log.debug("<<Processing Async Media Analysis job for Image Analysis: " + assetId.toString());
		} catch (BaseTeamsException e) {
			log.error("Errored for Media Analysis Processing: " + assetId);
			log.error(ExceptionUtils.getFullStackTrace(e));
			mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.ERROR);
			mediaAnalysisJob.setErrorDetails(e.getDebugMessage());
		} catch (Exception e) {
			log.error("Errored for Media Analysis Processing: " + assetId);
			log.error(ExceptionUtils.getFullStackTrace(e));
			mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.ERROR);
			mediaAnalysisJob.setErrorDetails(e.getMessage());
		} finally {
			log.debug("Updating transcode job with result details:" + assetId);
			// The end time is set on every outcome, but updateStatusMediaAnalysisJob forwards it
			// only when the status is not INPROGRESS.
			mediaAnalysisJob.setEndTime(new Date(System.currentTimeMillis()));

			try {
				if (assetPreviewStream != null) {
					assetPreviewStream.close();
				}
			} catch (IOException e) {
				log.error("Error in closing the input stream");
			}

			// A failed update is only logged, so the session-log cleanup, logout and thread-name
			// revert below still run.
			try {
				updateStatusMediaAnalysisJob(mediaAnalysisJob, securitySession);
			} catch (Exception e) {
				log.error("Error while updating status of Media Analysis Job:" + assetId);
			}

			if (LogUtils.IS_SESSION_LOGGING_ENABLED) {
				LogUtils.clearSessionLogData("ASYNC-SERVER");
			}
			// Safe to call with a null session, because removeInternalSession skips it.
			removeInternalSession(securitySession);
			LogUtils.revertTheadName(Thread.currentThread());

		}
	}

	private InputStream retrieveContent(AssetIdentifier assetId) throws BaseTeamsException {
		// Starts the session-retry counter at zero.
		return retrieveContent(assetId, 0);
	}

	/**
	 * Returns the preview stream, or the thumbnail stream when the preview is over the limit. It
	 * returns null when no preview or no thumbnail is present, and sendRequestToMediaServices
	 * reports that null as an unavailable preview. An InvalidSecuritySessionException causes a
	 * recursive retry after one second with the counter raised by one. Counters 0 to 4 retry and 5
	 * throws, so the lookup runs at most six times.
	 */
	private InputStream retrieveContent(AssetIdentifier assetId, int retryAttempts) throws BaseTeamsException {
		log.trace(">>retrieveContent()");
		RenditionLoadRequest renditionRequest = new RenditionLoadRequest();
		renditionRequest.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);
		renditionRequest.setLoadPreview(true);
		InputStream contentStream = null;
		
		boolean retryAttempt = false;
		
		// Each call, including each recursive retry, has its own TaskRequest. Its storage context
		// is closed in the finally block.
		TaskRequest taskRequest = new TaskRequest();
		try {

			log.debug("Getting preview content. Asset Id - " + assetId.asString());
			RenditionContentInfo rendInfo = getRenditionContentInfo(renditionRequest, taskRequest);

			if (rendInfo != null && rendInfo.getPreviewContent() != null) {
				// For example, a preview of 5,000,000 bytes exceeds 4,194,304, so a fresh request
				// for the thumbnail alone is made.
				if (rendInfo.getPreviewContent().getContentSize() != null && rendInfo.getPreviewContent().getContentSize() > ALLOWED_CONTENT_SIZE) {
					// If the preview content is more than 4MB, then we try to
					// retrieve thumbnail content.
					log.info("Getting thumbnail content. Asset Id - " + assetId.asString());
					renditionRequest = new RenditionLoadRequest();
					renditionRequest.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);
					renditionRequest.setLoadThumbnail(true);
					rendInfo = getRenditionContentInfo(renditionRequest, taskRequest);

					// If no thumbnail comes back, contentStream stays null.
					if (rendInfo != null && rendInfo.getThumbnailContent() != null) {
						if (rendInfo.getThumbnailContent().getContentSize() != null && rendInfo.getThumbnailContent().getContentSize() > ALLOWED_CONTENT_SIZE) {
							// Both renditions are over the limit, so the job is failed rather than
							// sending an oversized image.
							throw new BaseTeamsException("Unable to send request to Media Analysis", "Failing Media Analysis request due to content size of the preview/thumbnail is more than 4 MB");
						} else {
							contentStream = ContentUtils.extractInputStream(rendInfo.getThumbnailContent().getContentData());
						}
					}

				} else {
					contentStream = ContentUtils.extractInputStream(rendInfo.getPreviewContent().getContentData());
				}
			}
		} catch (InvalidSecuritySessionException iex) {
			if (retryAttempts >= 5) {
				log.error("Retried max number of attempts for security session..." + iex);

				throw new BaseTeamsException(iex.getMessage(), iex.getLocalizedMessage(), iex);
			}

			if (!retryAttempt) {

				// retry in next 1 second to get a new security session
				try {
					log.debug("Security session not available, retrying..." + (retryAttempts + 1));
					Thread.sleep(1000);

					retryAttempts++;
				} catch (InterruptedException e) {
					log.error(e);
				}

				contentStream = retrieveContent(assetId, retryAttempts);
			}
		} catch (Exception e) {
			throw new BaseTeamsException(e.getMessage(), e.getLocalizedMessage(), e);
		} finally {
			if (taskRequest != null) {
				taskRequest.getStorageContext().close();
			}
		}
		log.trace("<<retrieveContent()");
		return contentStream;
	}

	/**
	 * Looks up the remote content service on every call. It loads the rendition for the assetId
	 * field with the shared securitySession rather than taking them as parameters.
	 */
	private RenditionContentInfo getRenditionContentInfo(RenditionLoadRequest renditionLoadRequest, TaskRequest taskRequest) throws Exception {
		RenditionContentInfo rendInfo = null;
		AssetContentService contentService = new MediaAnalysisUtil().getAssetContentRemoteService();
		rendInfo = contentService.retrieveRenditionContent(assetId, renditionLoadRequest, null, securitySession);
		return rendInfo;
	}

	/**
	 * A null stream is rejected before any HTTP call. A non-200/201 reply sets ERROR on the record
	 * and returns without a retry. Only exceptions, such as connection errors or an unparsable
	 * body, lead to another attempt.
	 */
	private void sendRequestToMediaServices(MediaAnalysisQueue mediaAnalysisJob, InputStream previewfileStream) throws BaseTeamsException {

		if (previewfileStream == null) {
			log.error("Preview not available for assetId: " + mediaAnalysisJob.getAssetId());
			throw new BaseTeamsException("Preview Image not available", "Preview Image not available");
		}

		byte[] previewBytes;
		try {
			// Reads the whole image into memory once, so every retry can resend the same bytes
			// from the array.
			previewBytes = EntityUtils.toByteArray(new InputStreamEntity(previewfileStream));
		} catch (IOException e) {
			throw new BaseTeamsException(e.getLocalizedMessage(), e.getMessage(), e);
		}

		int retryCount = 1;
		while (true) {
			try {
				// A new client and request are built for each attempt.
				HttpClient httpClient = HttpClientBuilder.create().build();
				HttpPost postRequest = new HttpPost(mediaAnalysisURL);

				MultipartEntityBuilder builder = MultipartEntityBuilder.create();

				// Add File
				builder.addBinaryBody("file", previewBytes, ContentType.MULTIPART_FORM_DATA, null);

				JSONObject settingsJson = new JSONObject();
				if (jobName != null && otmmJobId != null) {
					// For example, callBackURL "CB" with otmmJobId 42 and jobName "My Job" gives
					// "CB?job_id=42&job_name=My+Job", because URLEncoder turns the space into a
					// plus sign.
					settingsJson.put("callback_url", callBackURL + "?job_id=" + otmmJobId + "&job_name=" + URLEncoder.encode(jobName, "UTF-8"));
				} else {
					settingsJson.put("callback_url", callBackURL);
				}

				settingsJson.put("language", language);

				builder.addTextBody("job_settings", settingsJson.toJSONString(), ContentType.APPLICATION_JSON);

				HttpEntity entity = builder.build();

				postRequest.setEntity(entity);

				HttpResponse response = httpClient.execute(postRequest);

				// Only 200 and 201 count as success. Any other status still leaves the loop
				// through the break below, with the reason phrase stored as the error details.
				if (response.getStatusLine().getStatusCode() != 200 && response.getStatusLine().getStatusCode() != 201) {
					log.warn("MEDIA ANALYSIS REQUEST WAS NOT SUCCESSFUL. STATUS RETURNED - " + response.getStatusLine().getStatusCode());
					log.warn(response.getStatusLine().getReasonPhrase());

					mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.ERROR);
					mediaAnalysisJob.setErrorDetails(response.getStatusLine().getReasonPhrase());
				} else {

					JSONParser parser = new JSONParser();
					Object obj;

					// The body must be a JSON object with a string "job_id" and a "status" object.
					// A parse error or a cast error is caught below and counts as a failed
					// attempt.
					obj = parser.parse(new InputStreamReader(response.getEntity().getContent()));

					JSONObject jsonObject = (JSONObject) obj;

					String job_id = (String) jsonObject.get("job_id");

					mediaAnalysisJob.setJobId(job_id);

					JSONObject jsonStatusObject = (JSONObject) jsonObject.get("status");

					mediaAnalysisJob.setStatus(MediaAnalysisQueueStatus.INPROGRESS);
					String message = (String) jsonStatusObject.get("message");
					// The service's status message is stored in the error-details field even on
					// success, and it is sent with the INPROGRESS status.
					mediaAnalysisJob.setErrorDetails(message);
					
					if (jobName != null && otmmJobId != null) {
						log.info("SENT A REQUEST TO MEDIA ANALYSIS SERVICE. ANALYSIS JOB ID - [" + job_id + "], JOB ID - [" + otmmJobId + "] AND JOB NAME - [" + jobName + "]");
					} else {
						log.info("SENT A REQUEST TO MEDIA ANALYSIS SERVICE. ANALYSIS JOB ID - [" + job_id + "]");
					}

				}
				// Reached after any HTTP response, whether successful or not, so only exceptions
				// loop again.
				break;
			} catch (Exception e) {
				// Trace: attempt 1 fails and 1 > 2 is false, so it waits; attempt 2 fails and 2 >
				// 2 is false, so it waits; attempt 3 fails and 3 > 2 is true, so it throws. An
				// unknown host is given its own message.
				if (retryCount > MAX_RETRY_COUNT) {
					if (e instanceof UnknownHostException) {
						String errMsg = "Unable to send request to Media Analysis due to unknown host: " + e.getLocalizedMessage();
						throw new BaseTeamsException(errMsg, errMsg, e);
					} else {
						throw new BaseTeamsException(e.getLocalizedMessage(), e.getMessage(), e);
					}
				} else {
					log.error("Unable to send request to Media Analysis:" + e);
					
					// Wait for 10 seconds before trying again.
					try {
						Thread.sleep(10000);
					} catch (InterruptedException ie) {
						log.error(ie);
					}
				}
			}
			// After a failed attempt this post-increment moves retryCount from 1 to 2 and then
			// from 2 to 3. The throw above ends the loop before this check can succeed.
			if (retryCount++ > MAX_RETRY_COUNT) {
				break;
			}
		}
	}

	/**
	 * Sends a fresh record with copied fields, plus the jobName and otmmJobId of this submitter.
	 * The analysis job id goes only with INPROGRESS, and the end time only with any other status.
	 * job.getStatus() must be non-null.
	 */
	private void updateStatusMediaAnalysisJob(MediaAnalysisQueue job, SecuritySession session) throws Exception {
		MediaAnalysisQueue queue = new MediaAnalysisQueue();
		queue.setStatus(job.getStatus());
		queue.setErrorDetails(job.getErrorDetails());
		queue.setAssetId(job.getAssetId());
		queue.setId(job.getId());
		queue.setJobName(jobName);
		queue.setOtmmJobId(otmmJobId);

		if (job.getStatus().equals(MediaAnalysisQueueStatus.INPROGRESS)) {
			queue.setJobId(job.getJobId());
		} else {
			queue.setEndTime(job.getEndTime());
		}

		MediaAnalysisService service = new MediaAnalysisUtil().getMediaAnalysisRemoteService();
		service.updateAssetinQueue(queue, session);
	}

	private void removeInternalSession(SecuritySession internalSession) {
		// If there was an error creating the security session then
		// internalSession will be null and there is nothing to log out.
		if (internalSession != null) {
			// Log out the session asynchronously; the message carries the
			// session id and the user id of the session.
			try {
				HashMap map = new HashMap();
				map.put("sessionId", internalSession.getId());
				map.put("userId", internalSession.getUserId().asString());
				map.put("ignoreError", true);

				if (log.isDebugEnabled()) {
					log.debug("sending asynchronous message to logout cleanup sessionId " + internalSession.getId());
				}

				// Sends one map message to the local logout destination. A BaseTeamsException from
				// sending is logged as a warning and not rethrown, so run() still finishes its
				// cleanup.
				JmsUtil.sendMessages(JmsUtil.CONNECTION_FACTORY_JNDI_NAME, JNDIConstants.MESSAGING_DESTINATION_JNDI_LOCAL_PREFIX + "/jms/TEAMS/logout", "logout",
						JmsUtil.buildMessageListForOneMessageMap(map), true);

			} catch (BaseTeamsException be) {

				log.warn("An error occurred while logging out");

				LogUtils.logException(be, null, false);
			}
		}
	}

	/**
	 * Creates an internal session for the given login name.
	 * 
	 * @param loginName
	 *            - user name
	 * @return the security session for interal user
	 * @throws BaseTeamsException
	 */
	private SecuritySession createInternalSession(String loginName) throws BaseTeamsException {
		log.trace(">>createInternalSession()");
		SecuritySession securitySession = null;
		try {
			// Every Throwable from the lookup or from session creation is logged and leaves the
			// session null. That null is turned into the single exception below.
			MediaInternalService service = new MediaAnalysisUtil().getInternalService();
			securitySession = service.createLocalSession(loginName);
		} catch (Throwable t) {

			log.error("Unable to start processing Media Analysis job:", t);
		}

		if (securitySession == null) {
			throw new BaseTeamsException("Unable to create local session to process Media Analysis", "Unable to create local session to process Media Analysis");
		}
		log.trace("<<createInternalSession()");
		return securitySession;
	}

	/**
	 * Plain accessors. The setters configure the job and must all be called before the submitter
	 * is handed to a thread.
	 */
	public AssetIdentifier getAssetId() {
		return assetId;
	}

	public void setAssetId(AssetIdentifier assetId) {
		this.assetId = assetId;
	}

	public String getMediaAnalysisURL() {
		return mediaAnalysisURL;
	}

	public void setMediaAnalysisURL(String mediaAnalysisURL) {
		this.mediaAnalysisURL = mediaAnalysisURL;
	}

	public String getCallBackURL() {
		return callBackURL;
	}

	public void setCallBackURL(String callBackURL) {
		this.callBackURL = callBackURL;
	}

	public TeamsNumberIdentifier getId() {
		return id;
	}

	public void setId(TeamsNumberIdentifier id) {
		this.id = id;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public Long getOtmmJobId() {
		return otmmJobId;
	}

	public void setOtmmJobId(Long otmmJobId) {
		this.otmmJobId = otmmJobId;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

}
