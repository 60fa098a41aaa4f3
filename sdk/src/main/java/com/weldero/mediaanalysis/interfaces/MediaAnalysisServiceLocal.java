/*
 * Declares the in-process view of the media analysis bean, with the same nineteen signatures as
 * MediaAnalysisService. A caller can switch between the two interfaces without changing any
 * argument or return type. Each method ends with a SecuritySession parameter and declares
 * BaseTeamsException. Any signature changed here needs the matching change in the remote interface
 * to keep the two in step.
 */
package com.weldero.mediaanalysis.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.weldero.mediaanalysis.MediaAnalysisConfidenceThreshold;
import com.weldero.mediaanalysis.MediaAnalysisDetails;
import com.weldero.mediaanalysis.MediaAnalysisJobRetrievalRequest;
import com.weldero.mediaanalysis.MediaAnalysisQueue;
import com.weldero.mediaanalysis.MediaAnalysisQueueStatus;
import com.weldero.mediaanalysis.video.SRTContentInfo;
import com.weldero.mediaanalysis.video.VideoInsightRequest;
import com.weldero.mediaanalysis.video.VideoInsights;
import com.weldero.mediaanalysis.video.VideoSpeechText;
import java.util.List;
import java.util.Map;

/**
 * Local business methods of MediaAnalysisBean, as the bean declares them.
 */
public interface MediaAnalysisServiceLocal {

	/**
	 * One allowReAnalysis value covers every identifier in the list; to treat assets differently,
	 * call addAssettoQueue once per asset.
	 */
	void addAssetstoQueue(List<AssetIdentifier> assetIdList, boolean allowReAnalysis, SecuritySession session) throws BaseTeamsException;

	void addAssettoQueue(AssetIdentifier assetId, boolean allowReAnalysis, SecuritySession session) throws BaseTeamsException;

	/**
	 * Update methods work on MediaAnalysisQueue objects, while the add methods need only
	 * AssetIdentifier values.
	 */
	void updateAssetsinQueue(List<MediaAnalysisQueue> mAQueueList, SecuritySession session) throws BaseTeamsException;

	void updateAssetinQueue(MediaAnalysisQueue queue, SecuritySession session) throws BaseTeamsException;

	List<MediaAnalysisQueue> retrieveAssetsfromQueue(SecuritySession session) throws BaseTeamsException;

	MediaAnalysisQueue retrieveAssetbyJobId(String jobId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Single-entry lookup by AssetIdentifier; retrieveAssetbyJobId is the alternative when only
	 * the String job id is known.
	 */
	MediaAnalysisQueue retrieveAssetbyAssetId(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	void addorUpdateJobDetails(MediaAnalysisDetails jobDetails, SecuritySession session) throws BaseTeamsException;

	void updateVideoSpeechText(AssetIdentifier assetId, List<VideoSpeechText> videoSpeechTextList, SecuritySession session) throws BaseTeamsException;

	void deleteVideoSpeechText(AssetIdentifier assetId, List<VideoSpeechText> videoSpeechTextList, SecuritySession session) throws BaseTeamsException;

	/**
	 * Thresholds go in as a map from String to Float but come back from
	 * retrieveAllConfidenceThresholds as a list of MediaAnalysisConfidenceThreshold.
	 */
	void updateAllConfidenceThresholds(Map<String, Float> thresholdMap, SecuritySession session) throws BaseTeamsException;

	List<MediaAnalysisConfidenceThreshold> retrieveAllConfidenceThresholds(SecuritySession session) throws BaseTeamsException;

	/**
	 * startIndex and count are plain ints passed beside the request; retrieveJobsCountByStatus
	 * takes the same request without them.
	 */
	List<MediaAnalysisQueue> retrieveJobsByStatus(MediaAnalysisJobRetrievalRequest request, int startIndex, int count, SecuritySession securitySession) throws BaseTeamsException;

	Integer retrieveJobsCountByStatus(MediaAnalysisJobRetrievalRequest request, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Needs both the asset and a TeamsIdentifier for the content manager, and returns a
	 * ContentInfo.
	 */
	ContentInfo uploadProxyAssetstoContentManager(AssetIdentifier assetId, TeamsIdentifier contentManagerId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * VideoInsightRequest holds seven boolean flags, one for each part of VideoInsights, plus
	 * loadAllInsights.
	 */
	VideoInsights retrieveVideoInsights(AssetIdentifier assetId, VideoInsightRequest insightRequest, SecuritySession session) throws BaseTeamsException;

	List<VideoSpeechText> searchSpeechText(AssetIdentifier assetId, String searchText, SecuritySession session) throws BaseTeamsException;

	/**
	 * Returns the SRT content as an InputStream inside SRTContentInfo, together with its file
	 * name.
	 */
	SRTContentInfo retrieveSpeechSrtContent(AssetIdentifier assetId, SecuritySession session) throws BaseTeamsException;

	/**
	 * Identifies entries by TeamsNumberIdentifier rather than by AssetIdentifier, and returns a
	 * BulkAssetResult.
	 */
	BulkAssetResult deleteAssetsFromQueue(List<TeamsNumberIdentifier> queueIdentifierList, MediaAnalysisQueueStatus status, SecuritySession session) throws BaseTeamsException;
}
