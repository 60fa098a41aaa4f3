package com.eldanex.server.video.bean;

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
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoTextTrackEntity;
import com.eldanex.server.video.task.AddVideoProxyQueueTask;
import com.eldanex.server.video.task.CreateClipTask;
import com.eldanex.server.video.task.CreateOrUpdateVideoTranscodeJobTask;
import com.eldanex.server.video.task.DeleteProxyContentForVideoAssetTask;
import com.eldanex.server.video.task.DeleteTranscodeJobTask;
import com.eldanex.server.video.task.GetProxyContentForVideoAssetTask;
import com.eldanex.server.video.task.GetVideoAssetsFromProxyQueueTask;
import com.eldanex.server.video.task.PurgeKeyframeTask;
import com.eldanex.server.video.task.ReSubmitVideoTranscodeTask;
import com.eldanex.server.video.task.RegisterEncodedProxyTask;
import com.eldanex.server.video.task.RetrieveKeyFramesByIdsTask;
import com.eldanex.server.video.task.RetrieveKeyframeCountTask;
import com.eldanex.server.video.task.RetrieveKeyframesTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobStatusTask;
import com.eldanex.server.video.task.RetrieveTranscodeJobTask;
import com.eldanex.server.video.task.RetrieveVideoClipsTask;
import com.eldanex.server.video.task.RetrieveVideoJobByStatusTask;
import com.eldanex.server.video.task.RetrieveVideoJobsByStatusCountTask;
import com.eldanex.server.video.task.RunAssetSearchForClipsTask;
import com.eldanex.server.video.task.SavePrimaryKeyframeTask;
import com.eldanex.server.video.task.SaveVideoKeyframesTask;
import com.eldanex.server.video.task.SaveVideoMetadataTask;
import com.eldanex.server.video.task.SaveVideoTimecodeTask;
import com.eldanex.server.video.task.SetVideoProxyAsDefaultTask;
import com.eldanex.server.video.task.SubmitVideoImportJobTask;
import com.eldanex.server.video.task.UpdateTranscodeJobStatusTask;
import com.eldanex.server.video.task.UpdateVideoDataTask;
import com.eldanex.video.VideoAssetImportResult;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoClipList;
import com.eldanex.video.VideoConstants;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoImportJob;
import com.eldanex.video.VideoJobRetrievalRequest;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTextTrack;
import com.eldanex.video.VideoTranscodeJob;
import com.eldanex.video.interfaces.VideoService;
import com.eldanex.video.interfaces.VideoServiceLocal;
import com.eldanex.video.transcode.helper.TranscodeStatus;
import com.eldanex.video.transcode.helper.VideoContent;
import com.eldanex.video.transcode.helper.VideoJobDetail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The VideoService is used to perform video related operations in TEAMS.
 * 
 */
@Stateless
@Local(VideoServiceLocal.class)
@Remote(VideoService.class)
@Resources({
		// These resources are bound under fixed names that map to the container's database, JMS
		// connection factory and event destination. They are declared on the bean so they are
		// available in its naming context.
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events") })
public class VideoBean extends TeamsSessionBean
{
	// The logger is shared by all instances of this stateless bean. Every public method logs entry
	// and exit at trace level only.
	private static final Log log = LogFactory.getLog(VideoBean.class);

	/**
	 * This method accepts the results received from converting a video proxy.
	 * 
	 * @param videoAssetId
	 *            The asset identifier of the video from which the proxy was
	 *            generated.
	 * @param videoData
	 *            An object containing the generated proxy and its metadata.
	 * @param baseURL
	 *            Not used.
	 * @param deleteOriginal
	 *            Indicates whether or not to delete the original proxy from a
	 *            staging location on the transcode server.
	 * 
	 * @throws BaseTeamsException
	 */
	public void registerEncodedProxy(AssetIdentifier videoAssetId, VideoData videoData, String baseURL,
	        boolean deleteOriginal, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>registerEncodedProxy()");
		// A null session is rejected before any task is built, so nothing is executed without a
		// session.
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");
		
		// The baseURL argument is not passed to the task. Only the asset identifier, the video
		// data and the deleteOriginal flag reach RegisterEncodedProxyTask.
		TeamsTask task = new RegisterEncodedProxyTask(videoAssetId, videoData, deleteOriginal);
		super.executeTask(task, securitySession);
		log.trace("<<registerEncodedProxy()");
		return;
	}

	/**
	 * This method allows an external client to submit a set of import jobs.
	 * 
	 * @param videoImportJob
	 *            A {@code VideoImportJob} object containing the metadata for
	 *            the job.
	 * @return A {@code VideoAssetImportResult} object containing the
	 *         settings used for the job.
	 * @throws BaseTeamsException
	 */
	public VideoAssetImportResult submitVideoImportJob(VideoImportJob videoImportJob, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>submitVideoImportJob()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		TeamsTask task = new SubmitVideoImportJobTask(videoImportJob);
		// The result object is cast to VideoAssetImportResult, so the task must return that type.
		TaskResult result = super.executeTask(task, securitySession);
		log.trace("<<submitVideoImportJob()");
		return (VideoAssetImportResult) result.getResultObject();
	}

	/**
	 * This method allows external clients to submit a set of transcode jobs
	 * and/or update existing jobs.
	 * 
	 * @param request
	 *            VideoTranscodeJob tells us what are the job parameters to be
	 *            created
	 * @return JobID of pending or updated job
	 * @throws BaseTeamsException
	 */
	public String createOrUpdateVideoTranscodeJob(VideoTranscodeJob request, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>createOrUpdateVideoTranscodeJob()");
		// Unlike most methods in this class, this one does not check the security session for null
		// before executing the task.
		TeamsTask<String> task = new CreateOrUpdateVideoTranscodeJobTask(request);
		TaskResult<String> result = super.executeTask(task, securitySession);
		log.trace("<<createOrUpdateVideoTranscodeJob()");
		return result.getResultObject();
	}

	/**
	 * This method allows an external client to get the status information for a
	 * video transcode job in progress or one that has already completed.
	 * 
	 * @param jobId
	 *            A {@code JobId} indicating which VideoTranscodeJob should be
	 *            looked up.
	 * @return A {@code TranscodeStatus} object which will detail the status of
	 *         the job.
	 * @throws BaseTeamsException
	 */
	public TranscodeStatus getTranscodeStatus(String jobId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>getTranscodeStatus()");
		TranscodeStatus status = null;
		// The session is not null-checked here either. It is passed straight to executeTask.
		TeamsTask<TranscodeStatus> task = new RetrieveTranscodeJobStatusTask(jobId);
		TaskResult<TranscodeStatus> result = super.executeTask(task, securitySession);
		status = result.getResultObject();
		log.trace("<<getTranscodeStatus()");
		return status;
	}

	/**
	 * This method allows an external client to get full information about a
	 * particular transcode job.
	 * 
	 * @param jobId
	 *            A {@code JobId} indicating which job should be looked up
	 * @return A {@code VideoTranscodeJob} object describing the job.
	 * 
	 * @throws BaseTeamsException
	 */
	public VideoTranscodeJob getTranscodeJob(String jobId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>getTranscodeJob()");
		VideoTranscodeJob job = null;
		TeamsTask<VideoTranscodeJob> task = new RetrieveTranscodeJobTask(jobId);
		TaskResult<VideoTranscodeJob> result = super.executeTask(task, securitySession);
		job = result.getResultObject();
		log.trace("<<getTranscodeJob()");
		return job;
	}

	/**
	 * This method allows external clients to delete a given transcode job.
	 * 
	 * @param jobId
	 *            {@code String} of JobId of job to delete.
	 * @throws BaseTeamsException
	 */
	public void deleteTranscodeJob(String jobId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>deleteTranscodeJob()");
		// The session is passed to executeTask without the null check that the other single-asset
		// methods make.
		TeamsTask task = new DeleteTranscodeJobTask(jobId);
		super.executeTask(task, securitySession);
		log.trace("<<deleteTranscodeJob()");
		return;
	}

	/**
	 * This method allows the videos in a list to have their ProxyQueueStatus
	 * updated to the passed in status
	 */
	public void updateTranscodeJobStatus(List<AssetIdentifier> assetIdsList, VideoConstants.VideoTranscodeStatus status,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		// The full list of asset identifiers and the new status are handed to one task, so all the
		// listed videos are updated in a single execution.
		TeamsTask task = new UpdateTranscodeJobStatusTask(assetIdsList, status);
		super.executeTask(task, securitySession);
		log.trace("<<deleteTranscodeJob()");
		return;
	}

	/**
	 * This method assigns the metadata to the identified video asset.
	 * 
	 * @param videoAssetId
	 *            The asset identifier of the video asset for which the metadata
	 *            is to be associated.
	 * @param videoData
	 *            The metadata that is to be associated with the video asset.
	 * 
	 * @throws BaseTeamsException
	 */
	public void saveVideoMetadata(AssetIdentifier videoAssetId, VideoData videoData, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>saveVideoMetadata()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The metadata and the asset identifier go to a single save task.
		TeamsTask task = new SaveVideoMetadataTask(videoAssetId, videoData);
		super.executeTask(task, securitySession);
		log.trace("<<saveVideoMetadata()");
		return;
	}

	/**
	 * Does nothing beyond trace logging.
	 * 
	 * @param videoAssetId
	 * @param masterFileLocationOnServer
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void attachVideoContent(AssetIdentifier videoAssetId, String masterFileLocationOnServer,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		// The arguments are accepted but not used. This method only writes trace log entries.
		log.trace(">>attachVideoContent()");
		log.trace("<<attachVideoContent()");
		return;
	}

	/**
	 * This method accepts the data to represent keyframes and saves it to the
	 * database.
	 * 
	 * @param videoKeyframes
	 *            A list containing keyframe data for the identified video
	 *            asset.
	 * @param videoAssetId
	 *            The asset identifier of the video for which the keyframes are
	 *            to be associated.
	 * 
	 * @throws BaseTeamsException
	 */
	public void saveVideoKeyframes(AssetIdentifier videoAssetId, List<VideoKeyframe> videoKeyframes,
	        int primaryKeyframeId, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>saveVideoKeyframes()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The primary keyframe identifier is passed along with the keyframe list, so the task
		// receives both in one call.
		TeamsTask task = new SaveVideoKeyframesTask(videoAssetId, videoKeyframes, primaryKeyframeId);
		super.executeTask(task, securitySession);
		log.trace("<<saveVideoKeyframes()");
		return;
	}

	/**
	 * This method adds the passed in video asset to the video proxy queue.
	 * 
	 * @param videoAssetId
	 * @param proxyQueueStatus
	 * @param priority
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void addVideoToProxyQueue(AssetIdentifier videoAssetId, String proxyQueueStatus, Integer priority,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>addVideoToProxyQueue()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// This uses the constructor without start or end times. For queue updates that include
		// timing, see updateProxyQueueInfo.
		TeamsTask task = new AddVideoProxyQueueTask(videoAssetId, proxyQueueStatus, priority);
		super.executeTask(task, securitySession);
		log.trace("<<addVideoToProxyQueue()");
		return;
	}

	/**
	 * This method updates the ProxyQueueInfo for the passed in video asset.
	 * 
	 * @param videoAssetId
	 * @param proxyQueueStatus
	 * @param priority
	 * @param startTime
	 * @param endTime
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void updateProxyQueueInfo(AssetIdentifier videoAssetId, String proxyQueueStatus, Integer priority,
	        Date startTime, Date endTime, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>updateProxyQueueInfo()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// Updating queue information uses the same task type as adding to the queue. The extra
		// start and end times select the constructor that carries the timing information.
		TeamsTask task = new AddVideoProxyQueueTask(videoAssetId, proxyQueueStatus, priority, startTime, endTime);
		super.executeTask(task, securitySession);
		log.trace("<<updateProxyQueueInfo()");
		return;
	}

	/**
	 * This method retrieves a list of assets waiting for encoding based on
	 * either a given encoding status or a priority given.
	 * 
	 * @param proxyQueueStatus
	 * @param priority
	 * @param securitySession
	 * @return the identifiers of the queued video assets
	 * @throws BaseTeamsException
	 */
	public List<AssetIdentifier> getVideoAssetsFromProxyQueue(String proxyQueueStatus, Integer priority,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>getVideoAssetsFromProxyQueue()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		TeamsTask task = new GetVideoAssetsFromProxyQueueTask(proxyQueueStatus, priority);
		TaskResult taskResult = super.executeTask(task, securitySession);
		log.trace("<<getVideoAssetsFromProxyQueue()");
		// The result object is cast to ArrayList, so the task must return an ArrayList of asset
		// identifiers. A different List implementation would fail here with a ClassCastException.
		return (ArrayList<AssetIdentifier>) taskResult.getResultObject();
	}

	/**
	 * This method updates an asset to mark it as the default proxy when web
	 * clients request the default proxy.
	 * 
	 * @param videoAssetId
	 *            The asset identifier of the video whose default proxy will be
	 *            set.
	 * @param proxyObjectId
	 *            The object identifier of the asset object representing the
	 *            proxy to be set as the default.
	 * @throws BaseTeamsException
	 */
	public void setVideoToProxyAsDefault(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>setVideoToProxyAsDefault()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The proxy identifier is the object identifier of the proxy asset object. It is passed
		// together with the video's asset identifier.
		TeamsTask task = new SetVideoProxyAsDefaultTask(videoAssetId, proxyObjectId);
		super.executeTask(task, securitySession);
		log.trace("<<setVideoToProxyAsDefault()");
		return;
	}

	/**
	 * This method creates a clip based on an asset.
	 * 
	 * @param videoClip
	 *            - A {@code VideoClip} describing the clip to create
	 * @param securityPolicies
	 * @param securitySession
	 */

	public AssetIdentifier createClip(VideoClip videoClip, List<SecurityPolicy> securityPolicies,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>createClip()");

		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The security policies are passed together with the clip description. The identifier of
		// the created clip is the task's result object.
		TeamsTask task = new CreateClipTask(videoClip, securityPolicies);
		TaskResult result = super.executeTask(task, securitySession);
		log.trace("<<createClip()");
		return (AssetIdentifier) result.getResultObject();
	}

	public VideoKeyframe[] retrieveKeyframes(final AssetIdentifier assetId, final Integer keyframePositionIn,
	        final Integer keyframePositionOut, final ContentData.ContentDataSource requestFormatType, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>retrieveKeyframes()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The in and out positions bound the range of keyframes that is retrieved. The request
		// format type is passed through to the task unchanged.
		RetrieveKeyframesTask task = new RetrieveKeyframesTask(assetId, keyframePositionIn, keyframePositionOut,
		        requestFormatType);
		TaskResult taskResult = super.executeTask(task, securitySession);

		// The keyframe entities are read from the result details rather than from the task result
		// itself. The entities are then converted to keyframe objects that carry their text tracks
		// before they are returned.
		List videoKeyframeEntityList = (List) taskResult.getResultDetails().getResultObject();
		VideoKeyframe[] videoKeyframeArray = buildVideoKeyframeReturnArray(videoKeyframeEntityList);
		log.trace("<<retrieveKeyframes()");
		return videoKeyframeArray;
	}

	public Integer retrieveKeyframeCount(AssetIdentifier assetId, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>retrieveKeyframeCount()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		RetrieveKeyframeCountTask task = new RetrieveKeyframeCountTask(assetId);
		TaskResult taskResult = super.executeTask(task, securitySession);
		// The count comes from the result details and is returned as the task produced it,
		// including null.
		Integer keyframeCount = (Integer) taskResult.getResultDetails().getResultObject();

		log.trace("<<retrieveKeyframeCount()");
		return keyframeCount;
	}

	public SearchResultSummary runAssetSearchForClips(AssetIdentifier assetId, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>runAssetSearchForClips()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		RunAssetSearchForClipsTask task = new RunAssetSearchForClipsTask(assetId);
		TaskResult taskResult = super.executeTask(task, securitySession);
		// The search summary is read from the result details, as the other keyframe and clip
		// lookups in this class also do.
		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();
		log.trace("<<runAssetSearchForClips()");
		return searchResultSummary;
	}

	public void purgeKeyframes(final List<AssetIdentifier> assetIdList, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>>PurgeKeyframes");
		// The whole list of asset identifiers is purged through one task execution.
		PurgeKeyframeTask task = new PurgeKeyframeTask(assetIdList);
		super.executeTask(task, securitySession);
		log.trace("<<<PurgeKeyframes");

	}

	private VideoKeyframe[] buildVideoKeyframeReturnArray(List videoKeyframeEntityList) throws BaseTeamsException
	{
		int listSize = videoKeyframeEntityList.size();
		VideoKeyframe[] videoKeyframeArray = new VideoKeyframe[listSize];
		VideoTextTrack[] videoTextTrackArray;
		VideoKeyframeEntity entity;

		// Each keyframe entity is paired with its own text tracks. The tracks are converted first
		// and then attached to the keyframe object that the entity returns, so element i of the
		// result corresponds to element i of the entity list. An empty entity list yields an empty
		// array, not null.
		for (int i = 0; i < listSize; i++)
		{
			// The list is raw, and every element is expected to be a VideoKeyframeEntity. Any
			// other element type fails here with a ClassCastException.
			entity = (VideoKeyframeEntity) videoKeyframeEntityList.get(i);
			// This expects getVideoTrackEntities() to return a list. An entity with no tracks
			// should give an empty list, which produces an empty track array.
			videoTextTrackArray = buildVideoTextTrackReturnArray(entity.getVideoTrackEntities());
			videoKeyframeArray[i] = entity.getVideoKeyframe();
			videoKeyframeArray[i].setVideoTextTracks(videoTextTrackArray);
		}
		if (videoKeyframeArray == null)
			throw new BaseTeamsException("message.error.video.retrieving.keyframes",
			        "task returned null list of keyframes");

		return videoKeyframeArray;
	}

	private VideoTextTrack[] buildVideoTextTrackReturnArray(List videoTextTrackEntityList)
	{
		int numTracks = videoTextTrackEntityList.size();
		VideoTextTrack[] videoTexTrackArray = new VideoTextTrack[numTracks];
		VideoTextTrackEntity videoTextTrackEntity;

		// Track order is kept: element i of the returned array comes from element i of the entity
		// list.
		for (int i = 0; i < numTracks; i++)
		{
			videoTextTrackEntity = (VideoTextTrackEntity) videoTextTrackEntityList.get(i);
			videoTexTrackArray[i] = videoTextTrackEntity.getVideoTextTrack();
		}
		return videoTexTrackArray;
	}

	/**
	 * Method returns a list of VideoKeyFrame objects
	 * 
	 * @param videoKeyFrameIdList
	 *            -> List of identifiers for the keyframe you need
	 * @param includeBytes
	 *            -> flag to include keyframe byte data
	 * @param includeContentInfo
	 *            -> flag to include keyframe ContentInfo
	 * @return List<VideoKeyframe>
	 * @throws BaseTeamsException
	 */
	public List<VideoKeyframe> retrieveKeyframesByIds(List<TeamsIdentifier> videoKeyFrameIdList, boolean includeBytes,
	        boolean includeContentInfo, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>retrieveKeyframesByIds()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		RetrieveKeyFramesByIdsTask task = new RetrieveKeyFramesByIdsTask(videoKeyFrameIdList, includeBytes, includeContentInfo);
		TaskResult taskResult = super.executeTask(task, securitySession);

		// The list returned by the task is returned directly, without any conversion step like the
		// one in retrieveKeyframes.
		List<VideoKeyframe> videoKeyframeList = (List<VideoKeyframe>) taskResult.getResultDetails().getResultObject();
		log.trace("<<retrieveKeyframesByIds()");
		return videoKeyframeList;
	}

	/**
	 * This method retrieves the proxy content for the designated video
	 * asset.
	 * 
	 * @param videoAssetId
	 *            - An {@code AssetIdentifier} identifier of the video asset for
	 *            which a proxy is desired.
	 * @return The {@code ContentInfo} of the proxy content object
	 * 
	 * @throws BaseTeamsException
	 */
	public ContentInfo getVideoProxyContent(AssetIdentifier videoAssetId, boolean getAllProxies,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		ContentInfo videoProxy = null;

		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The getAllProxies flag is passed to the task. The result is cast to a single ContentInfo
		// whichever flag is used.
		TeamsTask task = new GetProxyContentForVideoAssetTask(videoAssetId, getAllProxies);
		TaskResult taskResult = super.executeTask(task, securitySession);

		videoProxy = (ContentInfo) taskResult.getResultObject();
		return videoProxy;
	}

	/**
	 * This method removes the proxies associated with the video.
	 * 
	 * @param videoAssetId
	 *            The asset identifier of the video whose proxies are to be
	 *            removed.
	 * @throws BaseTeamsException
	 */
	public void deleteProxyContent(AssetIdentifier videoAssetId, boolean deleteAllProxies,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>deleteProxyContent()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The deleteAllProxies flag is passed through to the task, which decides which proxies are
		// removed.
		TeamsTask task = new DeleteProxyContentForVideoAssetTask(videoAssetId, deleteAllProxies);
		super.executeTask(task, securitySession);
		log.trace("<<deleteProxyContent()");
		return;
	}

	/**
	 * Updates the video data from the supplied video content.
	 * 
	 * @param videoContent
	 * @throws BaseTeamsException
	 */
	public void updateVideoData(VideoContent videoContent, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>updateVideoData()");
		// The session is used without a null check. All of the video content is handed to the
		// task.
		UpdateVideoDataTask updateVideoDataTask = new UpdateVideoDataTask(videoContent);
		super.executeTask(updateVideoDataTask, securitySession);
		log.trace("<<updateVideoData()");
	}

	/**
	 * Saves the In and Out timecodes on a given Video asset.
	 * 
	 * @param videoAssetId
	 * @param startSmpteTimecode
	 * @param endSmpteTimecode
	 * @param frameRate
	 * @throws BaseTeamsException
	 */
	public void saveVideoTimecode(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode,
	        float frameRate, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>saveVideoTimecode()");
		// Passing null for the duration means only the in and out timecodes are supplied to the
		// task. Use saveAllVideoTimecodes to supply a duration as well.
		saveVideoTimehelper(videoAssetId, startSmpteTimecode, endSmpteTimecode, null, frameRate, securitySession);
		log.trace("<<saveVideoTimecode()");
		return;
	}

	/**
	 * Saves all timecodes on a given video asset.
	 * 
	 * @param videoAssetId
	 * @param startSmpteTimecode
	 * @param endSmpteTimecode
	 * @param durationTimecode
	 * @param frameRate
	 * @throws BaseTeamsException
	 */
	public void saveAllVideoTimecodes(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode,
	        String durationTimecode, float frameRate, SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>saveAllVideoTimecodes()");
		// Same as saveVideoTimecode, except that the duration timecode is passed through as well.
		saveVideoTimehelper(videoAssetId, startSmpteTimecode, endSmpteTimecode, durationTimecode, frameRate, securitySession);
		log.trace("<<saveAllVideoTimecodes()");
		return;
	}

	/**
	 * Internal method handles the saving of video timecodes.
	 * 
	 * @param videoAssetId
	 * @param startSmpteTimecode
	 * @param endSmpteTimecode
	 * @param durationTimecode
	 * @param frameRate
	 * @throws BaseTeamsException
	 */
	private void saveVideoTimehelper(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode,
	        String durationTimecode, float frameRate, SecuritySession securitySession) throws BaseTeamsException
	{
		// Both public timecode methods go through this helper, so the security session check is
		// made here rather than in each of them.
		log.trace(">>saveVideoTimehelper()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// The timecodes are passed as strings together with the frame rate. Any interpretation of
		// those values is left to the task.
		TeamsTask task = new SaveVideoTimecodeTask(videoAssetId, startSmpteTimecode, endSmpteTimecode, durationTimecode,
		        frameRate);
		super.executeTask(task, securitySession);
		log.trace("<<saveVideoTimehelper()");
		return;
	}

	/**
	 * Sets the PRIMARY Keyframe on the asset
	 * 
	 * @param videoAssetEntity
	 * @param keyFrame
	 * @throws BaseTeamsException
	 */
	public boolean setKeyFrameAsThumbnail(AssetIdentifier videoAssetEntity, AssetIdentifier keyFrame,
	        SecuritySession securitySession) throws BaseTeamsException
	{
		log.trace(">>setKeyFrameAsThumbnail()");

		// The single keyframe identifier is wrapped in a one-element list so the bulk lookup by
		// identifiers can be reused. Both includeBytes and includeContentInfo are requested,
		// because the thumbnail bytes are needed below.
		List<TeamsIdentifier> videoKeyFrameIdList = new ArrayList<TeamsIdentifier>();
		videoKeyFrameIdList.add(keyFrame);
		List<VideoKeyframe> sdkVideoKeyframeList = retrieveKeyframesByIds(videoKeyFrameIdList, true, true, securitySession);

		// if the keyframe was found, save its thumbnail as the primary keyframe
		if (sdkVideoKeyframeList != null && !sdkVideoKeyframeList.isEmpty())
		{
			// The video asset is locked before the primary keyframe is saved and unlocked only
			// after the save task has run, so the thumbnail is written while this session holds
			// the asset's lock. The three tasks run in this order on the same security session.
			LockAssetsTask lockTask = new LockAssetsTask(videoAssetEntity);
			super.executeTask(lockTask, securitySession);

			try
			{
				// Only the first keyframe in the result is used. The list was requested with a single
				// identifier and with byte data included, so this element carries the thumbnail bytes.
				byte[] keyFrameByte = sdkVideoKeyframeList.get(0).getThumbnail();
				SavePrimaryKeyframeTask task = new SavePrimaryKeyframeTask(videoAssetEntity, keyFrameByte);
				super.executeTask(task, securitySession);
			}
			finally
			{
				UnlockAssetsTask unlockTask = new UnlockAssetsTask(videoAssetEntity);
				super.executeTask(unlockTask, securitySession);
			}
		}

		log.trace("<<setKeyFrameAsThumbnail()");
		return true;
	}

	public void registerEncodeProxy(final AssetIdentifier videoAssetId, final VideoData videoData, final boolean deleteOriginal, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		log.trace(">>registerEncodeProxy()");
		if (securitySession == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// This builds the same task as registerEncodedProxy, but its signature has no baseURL
		// argument.
		TeamsTask task = new RegisterEncodedProxyTask(videoAssetId, videoData, deleteOriginal);
		super.executeTask(task, securitySession);
		log.trace("<<registerEncodeProxy()");
		return;
	}

	public VideoClipList retrieveClips(final AssetIdentifier assetId, final AssetDataLoadRequest dataRequest, int startIndex, int count, SecuritySession securitySession)
	        throws BaseTeamsException
	{
		// The startIndex and count arguments page through the clips. They are passed to the task
		// unchanged.
		RetrieveVideoClipsTask task = new RetrieveVideoClipsTask(assetId, dataRequest, startIndex, count);
		TaskResult<VideoClipList> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}

	public BulkAssetResult regenerateVideoProxies(final List<AssetIdentifier> assetIds, SecuritySession securitySession) throws BaseTeamsException
	{
		// This constructor takes an explicit list of asset identifiers, while
		// regenerateVideoProxiesByContext selects the assets through a selection context. Both
		// report per-asset outcomes in a BulkAssetResult.
		ReSubmitVideoTranscodeTask task = new ReSubmitVideoTranscodeTask(assetIds);
		TaskResult<BulkAssetResult> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}

	public BulkAssetResult regenerateVideoProxiesByContext(final SelectionContext context, SecuritySession securitySession) throws BaseTeamsException
	{
		// Assets are chosen by the selection context instead of an explicit list of identifiers.
		ReSubmitVideoTranscodeTask task = new ReSubmitVideoTranscodeTask(context);
		TaskResult<BulkAssetResult> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}

	public List<VideoJobDetail> retrieveVideoJobsByStatus(final VideoJobRetrievalRequest request, int startIndex, int count, SecuritySession securitySession) throws BaseTeamsException
	{
		// The startIndex and count arguments page through the matching jobs. Use
		// retrieveVideoJobsByStatusCount with the same request to get the total.
		RetrieveVideoJobByStatusTask task = new RetrieveVideoJobByStatusTask(request, startIndex, count);
		TaskResult<List<VideoJobDetail>> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}
	
	public Integer retrieveVideoJobsByStatusCount(final VideoJobRetrievalRequest request, SecuritySession securitySession) throws BaseTeamsException
	{
		// This takes the same request object as retrieveVideoJobsByStatus, so the count matches
		// the list that the paged call pages through.
		RetrieveVideoJobsByStatusCountTask task = new RetrieveVideoJobsByStatusCountTask(request);
		TaskResult<Integer> result = super.executeTask(task, securitySession);
		return result.getResultObject();
	}
}
