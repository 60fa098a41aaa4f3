/*
 * Finds the thumbnail content info for the asset that a review job names as its thumbnail
 * original. The task can be built from a job id, a loaded ReviewJob or a ReviewJobTask.
 * executeTask first resolves the original asset id and the job id, either from the task or from
 * the job (loading it by id if needed). It then picks a proxy session for the job and loads the
 * asset's versions. It requests a URL-form thumbnail rendition of the first version in that list
 * that is not DELETED. The result object is that thumbnail ContentInfo, or null when any step
 * finds nothing.
 */
package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.BatchRetrieveAssetVersionsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * @file: RetrieveReviewJobThumbnailTask.java
 *
 * Description: Task retrieves the ContentInfo of the first highest version of the
 * Asset item attached to the ReviewJob.  The ContentInfo is used to retrieve
 * the thumbnail of the Asset.
 *
 *
 */
public class RetrieveReviewJobThumbnailTask extends TeamsTask<ContentInfo> {
	private static final Log log = LogFactory
			.getLog(RetrieveReviewJobThumbnailTask.class);
	
	/**
	 * Set by one constructor, or filled in during execution from the task or the loaded job; the
	 * proxy-session lookup relies on it.
	 */
	private TeamsIdentifier _reviewJobId = null;
	/**
	 * Each constructor sets only one of these three fields; validation requires at least one of
	 * them to be non-null.
	 */
	private ReviewJob _reviewJob = null;
	private ReviewJobTask _reviewTask = null;
	

	public RetrieveReviewJobThumbnailTask(TeamsIdentifier reviewJobId) {
		_reviewJobId = reviewJobId;
	}

	public RetrieveReviewJobThumbnailTask(ReviewJob reviewJob) {
		_reviewJob = reviewJob;
	}
	
	public RetrieveReviewJobThumbnailTask(ReviewJobTask reviewTask) {
		_reviewTask = reviewTask;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<ContentInfo> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ExecuteTask. RetrieveReviewThumbnailTask");
		TaskResult<ContentInfo> taskResult = new TaskResult<ContentInfo>();
		ContentInfo thumbnailContentInfo = null;
		TeamsIdentifier thumbnailOriginalAssetId = null;
		
		// The task branch reads the thumbnail id and job id straight from the task, so no job is
		// loaded from storage.
		if (_reviewTask == null){
			thumbnailOriginalAssetId = prv_getThumbnailOriginalIdFromJob(request);
		}else{
			thumbnailOriginalAssetId = _reviewTask.getThumbnailOriginalId();
			_reviewJobId = _reviewTask.getReviewJobId();
		}
		
		// This covers both a job that could not be loaded and a job with no thumbnail original;
		// either way the result is null rather than an error.
		if (thumbnailOriginalAssetId == null) {
			taskResult.setResultObject(null);
			return taskResult;
		}
		

		SecuritySession activeSession = session;
		// When a proxy session is returned, it replaces the caller's session for both the version
		// lookup and the rendition retrieval below.
		SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(_reviewJobId, request, session);
		if(proxySession != null) {
			activeSession = proxySession;
		}

		List<TeamsIdentifier> originalIdList = new ArrayList<TeamsIdentifier>();
		originalIdList.add(thumbnailOriginalAssetId);
		BatchRetrieveAssetVersionsTask retrieveVersionsTask = new BatchRetrieveAssetVersionsTask(
				originalIdList);
		TaskResult<Map<TeamsIdentifier, List<AssetEntity>>> retrieveVersionsTaskResult = retrieveVersionsTask
				.execute(request, activeSession);

		Map<TeamsIdentifier, List<AssetEntity>> versionMap = retrieveVersionsTaskResult
				.getResultObject();
		// The map is keyed by original id, so a missing key leaves the result null.
		List<AssetEntity> versionList = versionMap.get(thumbnailOriginalAssetId);
		if (versionList != null) {			
			// Get the top-most, non-deleted version and get the thumbnail
			Asset highestVersion = null;
			for (AssetEntity entity : versionList) {
				String contentState = entity.getContentState();
				// A null content state counts as not deleted, and the loop stops at the first
				// match, so list order decides the version: for versions in states DELETED, null
				// and ACTIVE, the second one is chosen.
				if (contentState == null || !"DELETED".equals(contentState)) {
					highestVersion = entity.getAsset();
					break;
				}
			}
			if (highestVersion != null) {
				// perform this task all in one shot!
				RenditionLoadRequest req = new RenditionLoadRequest();
				// Only the thumbnail is requested, in URL form, with no preview, in a single
				// rendition call.
				req.setRequestedFormat(ContentData.ContentDataSource.URL);
				req.setLoadThumbnail(true);
				req.setLoadPreview(false);
				try {
					TaskResult renditionResult = new RetrieveRenditionContentTask(
							highestVersion.getAssetId(), req, null).execute(
							request, activeSession);

					RenditionContentInfo rendInfo = (RenditionContentInfo) renditionResult
							.getResultObject();
					if (rendInfo != null) {
						thumbnailContentInfo = rendInfo.getThumbnailContent();
					}
				} catch (BaseTeamsException bte) {
					// we're going to ignore these
					log.warn("Caught BaseTeamsException: " + bte);
					// Rendition failures are logged and turn into a null result. Exceptions from
					// the earlier version retrieval are not caught here and propagate.
					thumbnailContentInfo = null;
				}
			}
		}

		log.trace("<<executeTask()");
		taskResult.setResultObject(thumbnailContentInfo);		
		return taskResult;
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		if (_reviewTask == null && _reviewJobId == null && _reviewJob==null) {
			throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
					"Invalid request: review job object or review job id must be non null");
		}		
	}
	
	
	/**
	 * Loads the job by id only when no ReviewJob object was supplied. It stores the job and its id
	 * back into the fields, so _reviewJobId is set for the proxy lookup even when the task was
	 * built from a ReviewJob. It returns null if the job is not found.
	 */
	private TeamsIdentifier prv_getThumbnailOriginalIdFromJob(TaskRequest request) throws BaseTeamsException{
		
		TeamsIdentifier originalId = null;
		
		if (_reviewJob == null){
			_reviewJob = ReviewJobStorageManager.getInstance().retrieveReviewJobById(
					_reviewJobId, request.getStorageContext());
		}
		if (_reviewJob == null){
			return originalId;
		}
		
		_reviewJobId = _reviewJob.getId();
		originalId = _reviewJob.getThumbnailOriginalId();		
		
		return originalId;
	}
	
	

}
