/*
 * Exposes media analysis queue operations as a stateless session bean: each public method wraps
 * its arguments in a task object and runs it through the inherited executeTask with the caller's
 * security session, returning the task's result object where there is one. New queue entries built
 * here start as QUEUED with priority NONE, are stamped with the current time and carry the session
 * user's id as a string. The job type of a new entry comes from getAnalysisJobType, which matches
 * the asset's content type and model id against the models of three metadata field groups. The
 * methods share no state beyond the static logger.
 */
package com.weldero.server.mediaanalysis.bean;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.task.RetrieveMetadataModelsByFieldGroupTask;
import com.weldero.mediaanalysis.MediaAnalysisConfidenceThreshold;
import com.weldero.mediaanalysis.MediaAnalysisDetails;
import com.weldero.mediaanalysis.MediaAnalysisJobRetrievalRequest;
import com.weldero.mediaanalysis.MediaAnalysisJobType;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueuePriority;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisService;
import com.weldero.mediaanalysis.interfaces.MediaAnalysisServiceLocal;
import com.weldero.mediaanalysis.video.SRTContentInfo;
import com.weldero.mediaanalysis.video.VideoInsightRequest;
import com.weldero.mediaanalysis.video.VideoInsights;
import com.weldero.mediaanalysis.video.VideoSpeechText;
import com.weldero.server.mediaanalysis.task.AddAssetstoMediaAnalysisQueueTask;
import com.weldero.server.mediaanalysis.task.AddorUpdateMediaAnalysisDetailsTask;
import com.weldero.server.mediaanalysis.task.DeleteAssetsFromMediaAnalysisQueueTask;
import com.weldero.server.mediaanalysis.task.DeleteVideoSpeechTextTask;
import com.weldero.server.mediaanalysis.task.RetrieveAllAssetsfromMediaAnalysisQueueTask;
import com.weldero.server.mediaanalysis.task.RetrieveAllMediaAnalysisConfidenceThresholds;
import com.weldero.server.mediaanalysis.task.RetrieveMediaAnalysisJobByStatusTask;
import com.weldero.server.mediaanalysis.task.RetrieveMediaAnalysisJobCountByStatusTask;
import com.weldero.server.mediaanalysis.task.RetrieveMediaAnalysisQueuebyAssetIdTask;
import com.weldero.server.mediaanalysis.task.RetrieveMediaAnalysisQueuebyJobIdTask;
import com.weldero.server.mediaanalysis.task.RetrieveMediaAnalysisVideoInsightsTask;
import com.weldero.server.mediaanalysis.task.RetrieveVideoSpeechSRTContentTask;
import com.weldero.server.mediaanalysis.task.SearchMediaAnalysisVideoSpeechTextTask;
import com.weldero.server.mediaanalysis.task.UpdateAllMediaAnalysisConfidenceThresholds;
import com.weldero.server.mediaanalysis.task.UpdateAssetsinMediaAnalysisQueueTask;
import com.weldero.server.mediaanalysis.task.UpdateVideoSpeechTextTask;
import com.weldero.server.mediaanalysis.task.UploadProxyAssetstoContentManagerTask;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Registered as both the local and the remote implementation; the resource annotations bind the
 * data source, the XA JMS connection factory and the event destination names in this bean's
 * environment to the given container lookup names.
 */
@Stateless
@Local(value = MediaAnalysisServiceLocal.class)
@Remote(value = MediaAnalysisService.class)
@Resources(value = { @Resource(type = javax.sql.DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = javax.jms.ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = javax.jms.Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")})
public class MediaAnalysisBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(MediaAnalysisBean.class);

	// Builds one queue entry per asset id, in list order, and submits them all in a single task,
	// with allowReAnalysis passed through unchanged; an empty list still builds and runs the task
	// with an empty entry list.
	public void addAssetstoQueue(List<AssetIdentifier> assetIdList, boolean allowReAnalysis, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>addAssetstoQueue");

		List<MediaAnalysisQueue> queueList = assetIdList.stream().map(assetId -> {
			MediaAnalysisQueue q = new MediaAnalysisQueue();
			q.setAssetId(assetId);
			q.setStatus(MediaAnalysisQueueStatus.QUEUED);
			q.setPriority(MediaAnalysisQueuePriority.NONE);
			q.setQueuedTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
			q.setJobUserId(session.getUserId().toString());
			// The lambda cannot throw the checked exception, so a failed job type lookup is
			// printed and swallowed: that entry is still queued but setJobType is never called on
			// it, and the other entries are unaffected.
			try {
				q.setJobType(getAnalysisJobType(assetId, session));
			} catch (BaseTeamsException e) {
				e.printStackTrace();
			}
			return q;
		}).collect(Collectors.toList());

		AddAssetstoMediaAnalysisQueueTask task = new AddAssetstoMediaAnalysisQueueTask(queueList, allowReAnalysis);
		executeTask(task, session);
		log.debug("<<<addAssetstoQueue");
	}

	// Single-asset form of addAssetstoQueue with the same initial fields, except that a failure in
	// getAnalysisJobType propagates to the caller and nothing is queued.
	public void addAssettoQueue(AssetIdentifier assetId, boolean allowReAnalysis, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>addAssettoQueue");
		MediaAnalysisQueue queue = new MediaAnalysisQueue();
		queue.setAssetId(assetId);
		queue.setStatus(MediaAnalysisQueueStatus.QUEUED);
		queue.setPriority(MediaAnalysisQueuePriority.NONE);
		queue.setQueuedTime(new Timestamp(Calendar.getInstance().getTimeInMillis()));
		queue.setJobUserId(session.getUserId().toString());
		queue.setJobType(getAnalysisJobType(assetId, session));
		AddAssetstoMediaAnalysisQueueTask task = new AddAssetstoMediaAnalysisQueueTask(queue, allowReAnalysis);
		executeTask(task, session);
		log.debug("<<<addAssettoQueue");
	}

	// The caller's entries go to the update task as given; no field such as status, priority or
	// time is set or checked here.
	public void updateAssetsinQueue(List<MediaAnalysisQueue> mAQueueList, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>updateAssetsinQueue");
		UpdateAssetsinMediaAnalysisQueueTask task = new UpdateAssetsinMediaAnalysisQueueTask(mAQueueList);
		executeTask(task, session);
		log.debug("<<<updateAssetsinQueue");
	}

	// Same update task as updateAssetsinQueue, built from one entry instead of a list.
	public void updateAssetinQueue(MediaAnalysisQueue queue, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>updateAssetinQueue");
		UpdateAssetsinMediaAnalysisQueueTask task = new UpdateAssetsinMediaAnalysisQueueTask(queue);
		executeTask(task, session);
		log.debug("<<<updateAssetinQueue");
	}

	// The task's result object is returned directly, with no filtering or sorting here.
	public List<MediaAnalysisQueue> retrieveAssetsfromQueue(SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveAssetsfromQueue");
		RetrieveAllAssetsfromMediaAnalysisQueueTask task = new RetrieveAllAssetsfromMediaAnalysisQueueTask();
		TaskResult<List<MediaAnalysisQueue>> taskResult = executeTask(task, session);
		log.debug("<<<retrieveAssetsfromQueue");
		return taskResult.getResultObject();
	}

	public MediaAnalysisQueue retrieveAssetbyJobId(String jobId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveAssetbyJobId");
		RetrieveMediaAnalysisQueuebyJobIdTask task = new RetrieveMediaAnalysisQueuebyJobIdTask(jobId);
		TaskResult<MediaAnalysisQueue> taskResult = executeTask(task, session);
		log.debug("<<<retrieveAssetbyJobId");
		return taskResult.getResultObject();
	}

	public MediaAnalysisQueue retrieveAssetbyAssetId(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveAssetbyAssetId");
		RetrieveMediaAnalysisQueuebyAssetIdTask task = new RetrieveMediaAnalysisQueuebyAssetIdTask(assetId);
		TaskResult<MediaAnalysisQueue> taskResult = executeTask(task, session);
		log.debug("<<<retrieveAssetbyAssetId");
		return taskResult.getResultObject();
	}

	// The same call serves both insert and update; which one happens is left to the task, as only
	// the details object is passed.
	public void addorUpdateJobDetails(MediaAnalysisDetails jobDetails, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>addorUpdateJobDetails");
		AddorUpdateMediaAnalysisDetailsTask task = new AddorUpdateMediaAnalysisDetailsTask(jobDetails);
		executeTask(task, session);
		log.debug("<<<addorUpdateJobDetails");
	}

	// Speech text entries are tied to the given asset id, and the list is handed to the task
	// without any change here.
	public void updateVideoSpeechText(AssetIdentifier assetId, List<VideoSpeechText> videoSpeechTextList, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>updateVideoSpeechText");

		UpdateVideoSpeechTextTask task = new UpdateVideoSpeechTextTask(assetId, videoSpeechTextList);

		executeTask(task, session);

		log.debug("<<<updateVideoSpeechText");
	}

	// Mirrors updateVideoSpeechText with the delete task; same asset id and list arguments.
	public void deleteVideoSpeechText(AssetIdentifier assetId, List<VideoSpeechText> videoSpeechTextList, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>deleteVideoSpeechText");

		DeleteVideoSpeechTextTask task = new DeleteVideoSpeechTextTask(assetId, videoSpeechTextList);

		executeTask(task, session);

		log.debug("<<<deleteVideoSpeechText");
	}

	// The threshold map is handed to the task with no validation of keys or values here.
	public void updateAllConfidenceThresholds(Map<String, Float> thresholdMap, SecuritySession session) throws BaseTeamsException {
		log.debug(">>>updateAllConfidenceThresholds");

		UpdateAllMediaAnalysisConfidenceThresholds task = new UpdateAllMediaAnalysisConfidenceThresholds(thresholdMap);

		executeTask(task, session);

		log.debug("<<<updateAllConfidenceThresholds");
	}

	public List<MediaAnalysisConfidenceThreshold> retrieveAllConfidenceThresholds(SecuritySession session) throws BaseTeamsException {
		log.debug(">>>retrieveAllConfidenceThresholds");

		RetrieveAllMediaAnalysisConfidenceThresholds task = new RetrieveAllMediaAnalysisConfidenceThresholds();

		TaskResult<List<MediaAnalysisConfidenceThreshold>> taskResult = executeTask(task, session);

		log.debug("<<<retrieveAllConfidenceThresholds");

		return taskResult.getResultObject();
	}

	// The request, startIndex and count are forwarded together; retrieveJobsCountByStatus takes
	// the same request type, so the two can be paired for a list and its total. No debug logging
	// is done in this method.
	public List<MediaAnalysisQueue> retrieveJobsByStatus(MediaAnalysisJobRetrievalRequest request, int startIndex, int count, SecuritySession securitySession)
			throws BaseTeamsException {
		RetrieveMediaAnalysisJobByStatusTask task = new RetrieveMediaAnalysisJobByStatusTask(request, startIndex, count);

		TaskResult<List<MediaAnalysisQueue>> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}

	public Integer retrieveJobsCountByStatus(MediaAnalysisJobRetrievalRequest request, SecuritySession securitySession) throws BaseTeamsException {
		RetrieveMediaAnalysisJobCountByStatusTask task = new RetrieveMediaAnalysisJobCountByStatusTask(request);

		TaskResult<Integer> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}

	// Returns the ContentInfo produced by the upload task for this asset and content manager id,
	// unchanged.
	public ContentInfo uploadProxyAssetstoContentManager(AssetIdentifier assetId, TeamsIdentifier contentManagerId, SecuritySession securitySession)
			throws BaseTeamsException {

		UploadProxyAssetstoContentManagerTask task = new UploadProxyAssetstoContentManagerTask(assetId, contentManagerId);
		TaskResult<ContentInfo> result = super.executeTask(task, securitySession);
		return result.getResultObject();

	}

	public VideoInsights retrieveVideoInsights(AssetIdentifier assetId, VideoInsightRequest insightRequest, SecuritySession session)
			throws BaseTeamsException {
		RetrieveMediaAnalysisVideoInsightsTask task = new RetrieveMediaAnalysisVideoInsightsTask(assetId, insightRequest);
		TaskResult<VideoInsights> result = super.executeTask(task, session);
		return result.getResultObject();

	}

	// searchText is passed to the task as given, including null or empty values; no trimming
	// happens here.
	public List<VideoSpeechText> searchSpeechText(AssetIdentifier assetId, String searchText, SecuritySession session) throws BaseTeamsException {
		SearchMediaAnalysisVideoSpeechTextTask task = new SearchMediaAnalysisVideoSpeechTextTask(assetId, searchText);
		TaskResult<List<VideoSpeechText>> result = super.executeTask(task, session);
		return result.getResultObject();
	}

	public SRTContentInfo retrieveSpeechSrtContent(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException {
		log.debug(">>retrieveSpeechSrtFile()");
		RetrieveVideoSpeechSRTContentTask task = new RetrieveVideoSpeechSRTContentTask(assetId);
		TaskResult<SRTContentInfo> result = super.executeTask(task, session);
		log.debug("<<retrieveSpeechSrtFile()");
		return result.getResultObject();
	}

	// Logged at trace rather than debug; the status goes to the task alongside the queue ids and
	// the task's BulkAssetResult is returned as is.
	public BulkAssetResult deleteAssetsFromQueue(List<TeamsNumberIdentifier> queueIdentifierList, MediaAnalysisQueueStatus status, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>deleteAssetsFromQueue()");
		DeleteAssetsFromMediaAnalysisQueueTask task = new DeleteAssetsFromMediaAnalysisQueueTask(queueIdentifierList, status);
		TaskResult<BulkAssetResult> result = super.executeTask(task, session);
		log.trace("<<<deleteAssetsFromQueue()");
		return result.getResultObject();

	}

	// Returns IMAGE_ANALYSIS, INTELLIGENT_CROP or VIDEO_ANALYSIS by checking whether the asset's
	// model id is listed in the matching field group, falling back to IMAGE_ANALYSIS; for example,
	// a VIDEO asset whose model appears only in the image list still gets IMAGE_ANALYSIS through
	// the fallback.
	private MediaAnalysisJobType getAnalysisJobType(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException {
		// Decides how to analyze the asset
		boolean isImageModelsExists = false;
		boolean isVideoModelsExists = false;
		boolean isIntelligentCropModelExists = false;
		// One empty TaskRequest is shared by all four task executions below, and each task is run
		// through its own execute method rather than through executeTask.
		TaskRequest request = new TaskRequest();
		RetrieveMetadataModelsByFieldGroupTask fieldGroupToModelMapTask = null;
		List<Integer> imageFieldGroupToModelList = null;
		List<Integer> intelligentCropFieldGroupToModelList = null;
		List<Integer> videoFieldGroupToModelList = null;
		// All three lists start null, so each of the three lookups below runs on every call.
		if (imageFieldGroupToModelList == null) {
			// load models
			// Loading all image models
			// checking for "Media Analysis" group to determine if any image analysis models are configured
			fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.MEDIA ANALYSIS");
			imageFieldGroupToModelList = fieldGroupToModelMapTask.execute(request, session).getResultObject();
		}
		// A null or empty result counts as no image models; the crop and video checks below apply
		// the same rule.
		isImageModelsExists = imageFieldGroupToModelList != null && imageFieldGroupToModelList.size() > 0;

		if (intelligentCropFieldGroupToModelList == null) {
			// for Intelligent Crop
			fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.INTELLIGENTCROP DATA");
			intelligentCropFieldGroupToModelList = fieldGroupToModelMapTask.execute(request, session).getResultObject();
		}
		isIntelligentCropModelExists = intelligentCropFieldGroupToModelList != null && !intelligentCropFieldGroupToModelList.isEmpty();

		if (videoFieldGroupToModelList == null) {
			// checking for video analysis group if exists.
			fieldGroupToModelMapTask = new RetrieveMetadataModelsByFieldGroupTask("ELDANEX.CATEGORY.MEDIA ANALYSIS VIDEO");
			videoFieldGroupToModelList = fieldGroupToModelMapTask.execute(request, session).getResultObject();
		}
		isVideoModelsExists = videoFieldGroupToModelList != null && videoFieldGroupToModelList.size() > 0;

		// The asset is loaded only when at least one group has models; otherwise the fallback is
		// returned without reading the asset.
		if (isImageModelsExists || isVideoModelsExists || isIntelligentCropModelExists) {
			AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
			RetrieveAssetsAndDataTask task = new RetrieveAssetsAndDataTask(new AssetIdentifier[] { assetId }, dataRequest);
			AssetEntity[] assetEntityArr = task.execute(request, session).getResultObject();
			// Only the first entity is read because a single id was requested; a null or empty
			// array falls through to the fallback.
			if (assetEntityArr != null && assetEntityArr.length > 0) {
				Asset asset = assetEntityArr[0].getAsset();
				String contentType = asset.getContentType();
				int legacyModelId = asset.getLegacyModelId();
				// Image analysis is tested before intelligent crop, so a bitmap whose model id is
				// in both lists gets IMAGE_ANALYSIS. contains boxes the int, so a model id of 12
				// matches an Integer 12 in the list.
				if (StringUtils.equals(contentType, "BITMAP")) {
					if (isImageModelsExists) {
						// check the asset's model is one of the image analysis models
						if (imageFieldGroupToModelList.contains(legacyModelId)) {
							return MediaAnalysisJobType.IMAGE_ANALYSIS;
						}
					}
					if (isIntelligentCropModelExists) {
						if (intelligentCropFieldGroupToModelList.contains(legacyModelId)) {
							return MediaAnalysisJobType.INTELLIGENT_CROP;
						}
					}
				} else if (StringUtils.equals(contentType, "VIDEO") || StringUtils.equals(contentType, "AUDIO")) {
					if (isVideoModelsExists) {
						// check the asset's model is one of the video analysis models
						if (videoFieldGroupToModelList.contains(legacyModelId)) {
							return MediaAnalysisJobType.VIDEO_ANALYSIS;
						}
					}
				}
			}
		}
		// default
		return MediaAnalysisJobType.IMAGE_ANALYSIS;
	}
}
