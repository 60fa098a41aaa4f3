/*
 * Declares the local view of VideoBean, with the same methods and signatures as VideoService, so
 * callers in the same server reach the same proxy, import, transcode, metadata, timecode,
 * keyframe, proxy-queue, clip and bulk-regeneration operations. Each method ends with a
 * SecuritySession parameter and declares BaseTeamsException.
 */
package com.eldanex.video.interfaces;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.BulkAssetResult;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.video.VideoAssetImportResult;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoClipList;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoImportJob;
import com.eldanex.video.VideoJobRetrievalRequest;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.eldanex.video.transcode.helper.VideoContent;
import com.eldanex.video.transcode.helper.VideoJobDetail;

import java.util.Date;
import java.util.List;

/**
 * The local business interface of VideoBean (com.eldanex.server.video.bean).
 */
public interface VideoServiceLocal
{
	/**
	 * Same as registerEncodeProxy apart from the added String baseURL parameter.
	 */
	public void registerEncodedProxy(AssetIdentifier videoAssetId, VideoData videoData, String baseURL, boolean deleteOriginal, SecuritySession securitySession) throws BaseTeamsException;

	public VideoAssetImportResult submitVideoImportJob(VideoImportJob videoImportJob, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The returned String has the type of the jobId that the status, fetch and delete calls below
	 * take.
	 */
	public String createOrUpdateVideoTranscodeJob(VideoTranscodeJob request, SecuritySession securitySession) throws BaseTeamsException;

	public TranscodeStatus getTranscodeStatus(String jobId, SecuritySession securitySession) throws BaseTeamsException;

	public VideoTranscodeJob getTranscodeJob(String jobId, SecuritySession securitySession) throws BaseTeamsException;

	public void deleteTranscodeJob(String jobId, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * One VideoTranscodeStatus value is set for every asset id in the given list at once.
	 */
	public void updateTranscodeJobStatus(List<AssetIdentifier> assetIdsList, VideoConstants.VideoTranscodeStatus status, SecuritySession securitySession) throws BaseTeamsException;

	public void saveVideoMetadata(AssetIdentifier videoAssetId, VideoData videoData, SecuritySession securitySession) throws BaseTeamsException;

	public void attachVideoContent(AssetIdentifier videoAssetId, String masterFileLocationOnServer, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The primary keyframe is passed as a separate int next to the keyframe list.
	 */
	public void saveVideoKeyframes(AssetIdentifier videoAssetId, List<VideoKeyframe> videoKeyframes, int primaryKeyframeId, SecuritySession securitySession) throws BaseTeamsException;

	public void addVideoToProxyQueue(AssetIdentifier videoAssetId, String proxyQueueStatus, Integer priority, SecuritySession securitySession) throws BaseTeamsException;

	public void updateProxyQueueInfo(AssetIdentifier videoAssetId, String proxyQueueStatus, Integer priority, Date startTime, Date endTime, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Queries by the same status string and Integer priority used when adding or updating queue
	 * entries, and returns asset ids.
	 */
	public List<AssetIdentifier> getVideoAssetsFromProxyQueue(String proxyQueueStatus, Integer priority, SecuritySession securitySession) throws BaseTeamsException;

	public void setVideoToProxyAsDefault(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId, SecuritySession securitySession) throws BaseTeamsException;

	public AssetIdentifier createClip(VideoClip videoClip, List<SecurityPolicy> securityPolicies, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Both position bounds are boxed, so the types allow null; requestFormatType is a
	 * ContentData.ContentDataSource.
	 */
	public VideoKeyframe[] retrieveKeyframes(final AssetIdentifier assetId, final Integer keyframePositionIn, final Integer keyframePositionOut, final ContentData.ContentDataSource requestFormatType, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Returns just a boxed Integer count for the asset, next to retrieveKeyframes which returns
	 * the frames.
	 */
	public Integer retrieveKeyframeCount(AssetIdentifier assetId, SecuritySession securitySession) throws BaseTeamsException;

	public SearchResultSummary runAssetSearchForClips(AssetIdentifier assetId, SecuritySession securitySession) throws BaseTeamsException;

	public void purgeKeyframes(final List<AssetIdentifier> assetIdList, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * The two booleans are independent and travel with the list of keyframe ids.
	 */
	public List<VideoKeyframe> retrieveKeyframesByIds(List<TeamsIdentifier> videoKeyFrameIdList, boolean includeBytes, boolean includeContentInfo, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * A single ContentInfo comes back for either value of getAllProxies.
	 */
	public ContentInfo getVideoProxyContent(AssetIdentifier videoAssetId, boolean getAllProxies, SecuritySession securitySession) throws BaseTeamsException;

	public void deleteProxyContent(AssetIdentifier videoAssetId, boolean deleteAllProxies, SecuritySession securitySession) throws BaseTeamsException;

	public void updateVideoData(VideoContent videoContent, SecuritySession securitySession) throws BaseTeamsException;

	public void saveVideoTimecode(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode, float frameRate, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Extends saveVideoTimecode by a durationTimecode string; the other arguments match.
	 */
	public void saveAllVideoTimecodes(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode, String durationTimecode, float frameRate, SecuritySession securitySession) throws BaseTeamsException;

	public boolean setKeyFrameAsThumbnail(AssetIdentifier videoAssetEntity, AssetIdentifier keyFrame, SecuritySession securitySession) throws BaseTeamsException;

	public void registerEncodeProxy(final AssetIdentifier videoAssetId, final VideoData videoData, final boolean deleteOriginal, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Paged through startIndex and count, with an AssetDataLoadRequest passed along.
	 */
	public VideoClipList retrieveClips(final AssetIdentifier assetId, final AssetDataLoadRequest dataRequest, int startIndex, int count, SecuritySession securitySession) throws BaseTeamsException;

	public BulkAssetResult regenerateVideoProxies(final List<AssetIdentifier> assetIds, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Picks assets by SelectionContext rather than by an id list as regenerateVideoProxies does;
	 * both return a BulkAssetResult.
	 */
	public BulkAssetResult regenerateVideoProxiesByContext(final SelectionContext context, SecuritySession securitySession) throws BaseTeamsException;

	public List<VideoJobDetail> retrieveVideoJobsByStatus(final VideoJobRetrievalRequest request, int startIndex, int count, SecuritySession securitySession) throws BaseTeamsException;

	/**
	 * Uses the same request as retrieveVideoJobsByStatus without startIndex and count, giving the
	 * total to page against.
	 */
	public Integer retrieveVideoJobsByStatusCount(final VideoJobRetrievalRequest request, SecuritySession securitySession) throws BaseTeamsException;
}
