package com.eldanex.server.video.bean;

import com.eldanex.asset.AssetIdentifier;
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
import com.eldanex.server.video.task.DeleteProxyContentForVideoAssetTask;
import com.eldanex.server.video.task.GetProxyContentForVideoAssetTask;
import com.eldanex.server.video.task.GetVideoAssetsFromProxyQueueTask;
import com.eldanex.server.video.task.PurgeKeyframeTask;
import com.eldanex.server.video.task.RegisterEncodedProxyTask;
import com.eldanex.server.video.task.RetrieveKeyFramesByIdsTask;
import com.eldanex.server.video.task.RetrieveKeyframeCountTask;
import com.eldanex.server.video.task.RetrieveKeyframesTask;
import com.eldanex.server.video.task.RetrieveVideoClipsTask;
import com.eldanex.server.video.task.RunAssetSearchForClipsTask;
import com.eldanex.server.video.task.SavePrimaryKeyframeTask;
import com.eldanex.server.video.task.SaveVideoKeyframesTask;
import com.eldanex.server.video.task.SaveVideoMetadataTask;
import com.eldanex.server.video.task.SaveVideoTimecodeTask;
import com.eldanex.server.video.task.SetVideoProxyAsDefaultTask;
import com.eldanex.server.video.task.SubmitVideoImportJobTask;
import com.eldanex.video.VideoAssetImportResult;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoClipList;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoImportJob;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTextTrack;
import com.eldanex.video.interfaces.VideoService;
import com.eldanex.video.interfaces.VideoServiceLocal;
import com.eldanex.video.transcode.helper.VideoContent;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * The Session Bean that handles all business functionality for Video
 * 
 */
@Stateless
@Local (VideoServiceLocal.class)
@Remote (VideoService.class)
@Resources( {
		@Resource(type=DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb"),
		@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", mappedName="java:/JmsXA"),
		@Resource(type=Destination.class, name="jms/eldanex/EventDest", mappedName="TEAMS/events")
		} )
@Clustered
public class VideoBean extends TeamsSessionBean  {
	
	/** initialize logger */
	private static final Log log = LogFactory.getLog(VideoBean.class);
	

	
	/**
	 * registerEncodedProxy registers an encoded proxy to the given video asset.
	 * 
	 * @param videoAssetId
	 * @param videoData
	 * @param baseURL not used
	 * @param deleteOriginal boolean true if original video file data should be deleted.
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void registerEncodedProxy(AssetIdentifier videoAssetId, VideoData videoData, String baseURL,	boolean deleteOriginal,
			SecuritySession securitySession) 
			throws BaseTeamsException {
		log.trace(">>registerEncodedProxy()");
		
		// Every task needs a session, so a null one is rejected before any task is built.
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new RegisterEncodedProxyTask(videoAssetId,videoData,deleteOriginal);
		super.executeTask(task, securitySession);
		
		log.trace("<<registerEncodedProxy()");
		
		// --nothing to return.
		return;
	}
	
	/**
	 * submitVideoImportJob will start a mass import job for videos.
	 * 
	 * @return the video asset import result details.
	 * @throws BaseTeamsException
	 */
	public VideoAssetImportResult submitVideoImportJob(VideoImportJob videoImportJob,
			SecuritySession securitySession)
	throws BaseTeamsException {
		 log.trace(">>submitVideoImportJob()");
		 
		 if ( securitySession == null ) {
				throw new IllegalArgumentException("security session argument cannot be null");
		}
			
		// create task and execute
		TeamsTask task = new SubmitVideoImportJobTask(videoImportJob);
		TaskResult result = super.executeTask(task, securitySession);
			
		log.trace("<<submitVideoImportJob()");
		 
		// The task result object must be a VideoAssetImportResult or this cast fails.
		return (VideoAssetImportResult)result.getResultObject();
	}
	
	/**
	 * saveVideoMetadata saves video metadata on asset.
	 * 
	 * @param videoAssetId
	 * @param videoData
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void saveVideoMetadata( AssetIdentifier videoAssetId,
			VideoData videoData, SecuritySession securitySession)
	throws BaseTeamsException {
		log.trace(">>saveVideoMetadata()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new SaveVideoMetadataTask(videoAssetId,videoData);
		super.executeTask(task, securitySession);
															
		log.trace("<<saveVideoMetadata()");
	}
	
	/**
	 * Does nothing apart from tracing entry and exit.
	 * 
	 * @param videoAssetId
	 * @param masterFileLocationOnServer
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void attachVideoContent( AssetIdentifier videoAssetId, String masterFileLocationOnServer, SecuritySession securitySession ) 
			throws BaseTeamsException {
		// No task runs; the asset and file location are ignored.
		log.trace(">>attachVideoContent()");
		
		log.trace("<<attachVideoContent()");
	}
	
	/**
	 * This method is allow the user to save the frames to their respective file object in the TSP 
	 * @param videoAssetId video asset id
	 * @param videoKeyframes list of VideoKeyframe.  VideoKeyframe is passed in as there is
	 * the file type augmented to the object. no videoAssetData is created / returned here
	 * @param primaryKeyframeId 
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void saveVideoKeyframes( AssetIdentifier videoAssetId, 
									List<VideoKeyframe> videoKeyframes, int primaryKeyframeId,
									SecuritySession securitySession)
	throws BaseTeamsException {
		log.trace(">>saveVideoKeyframes()");
		

		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
	
		// create task and execute
		TeamsTask task = new SaveVideoKeyframesTask(videoAssetId, videoKeyframes, primaryKeyframeId);
		super.executeTask(task, securitySession);
		 
		log.trace("<<saveVideoKeyframes()");

	}
	
	/**
	 * addVideoToProxyQueue method saves proxy queue info to video data .
	 * 
	 * @param videoAssetId
	 * @param String proxyQueueStatus
	 * @param priority
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void addVideoToProxyQueue(AssetIdentifier videoAssetId, String proxyQueueStatus, 
			Integer priority,	SecuritySession securitySession) 
			throws BaseTeamsException {
		
		log.trace(">>addVideoToProxyQueue()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new AddVideoProxyQueueTask(videoAssetId,proxyQueueStatus,priority);
		super.executeTask(task, securitySession);
		
		log.trace("<<addVideoToProxyQueue()");
		
		// --nothing to return.
		return;
	}
	
	
	/**
	 * updateProxyQueueInfo method allows update of proxy queue entry.
	 * 
	 * @param videoAssetId
	 * @param String proxyQueueStatus
	 * @param priority
	 * @param startTime
	 * @param endTime
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void updateProxyQueueInfo(AssetIdentifier videoAssetId, String proxyQueueStatus,
			Integer priority,	Date startTime, Date endTime, SecuritySession securitySession) 
			throws BaseTeamsException {
		
		log.trace(">>updateProxyQueueInfo()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new AddVideoProxyQueueTask(videoAssetId,proxyQueueStatus,priority,startTime,endTime);
		super.executeTask(task, securitySession);
		
		log.trace("<<updateProxyQueueInfo()");
		
		// --nothing to return.
		return;
	}
	
	/**
	 * getVideoAssetsFromProxyQueue method returns videoAssetList.
	 * 
	 * @param proxyQueueStatus
	 * @param priority
	 * @param securitySession
	 * @return List<AssetIdentifier> videoAssetIds
	 * @throws BaseTeamsException
	 */
	public List<AssetIdentifier> getVideoAssetsFromProxyQueue(String proxyQueueStatus, Integer priority,
			SecuritySession securitySession) 
			throws BaseTeamsException {
		
		log.trace(">>getVideoAssetsFromProxyQueue()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
				
		// create task and execute
		TeamsTask task = new GetVideoAssetsFromProxyQueueTask(proxyQueueStatus,priority);
		TaskResult taskResult = super.executeTask(task, securitySession);
		
		log.trace("<<getVideoAssetsFromProxyQueue()");
		
		// The task result must be an ArrayList of identifiers; any other list type fails this cast
		// with ClassCastException.
		return (ArrayList<AssetIdentifier>) taskResult.getResultObject();
		
	}
	
	/** 
	 * setVideoProxyAsDefault sets default video preview
	 * 
	 * @param videoAssetId
	 * @param proxyObjectId
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void setVideoToProxyAsDefault(AssetIdentifier videoAssetId, TeamsIdentifier proxyObjectId,
			SecuritySession securitySession) 
			throws BaseTeamsException {
		
		log.trace(">>setVideoToProxyAsDefault()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new SetVideoProxyAsDefaultTask(videoAssetId, proxyObjectId);
		super.executeTask(task, securitySession);
		
		log.trace("<<setVideoToProxyAsDefault()");
		
		// --nothing to return.
		return;
	}
	
	/**
	 * createClip will create a video clip asset.
	 * @param videoClip
	 * @param securityPolicies
	 * @param securitySession
	 * @return AssetIdentifier - clip asset created.
	 * @throws BaseTeamsException
	 */
	public AssetIdentifier createClip(VideoClip videoClip,	List<SecurityPolicy> securityPolicies, SecuritySession securitySession) 
	throws BaseTeamsException  {
		
		log.trace(">>createClip()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new CreateClipTask(videoClip,securityPolicies);
		// The returned object is the identifier of the new clip asset created by the task.
		TaskResult result = (TaskResult) super.executeTask(task, securitySession);
		

		log.trace("<<createClip()");
		
		return (AssetIdentifier)result.getResultObject();
	}
	
	/**
	 * Returns the keyframes/thumbnails of the given asset for the given frame positions
	 * @param assetId
	 * @param keyframePositionIn in frame
	 * @param keyframePositionOut in frame
	 * @param requestFormatType :ContentDataSource.DataBaseObjectSystemManaged, 
	 *const ContentDataSource.ExternalFileSystemURI.
	 * @param securitySession
	 * @return sdk VideoKeyframe array whose entries contain their VideoTextTrack arrays
	 * @throws BaseTeamsException
	 */
    public VideoKeyframe[] retrieveKeyframes(AssetIdentifier assetId, Integer keyframePositionIn, 
    									Integer keyframePositionOut, ContentData.ContentDataSource requestFormatType, 
    									SecuritySession securitySession)
    throws BaseTeamsException {
    	
    	log.trace(">>retrieveKeyframes()");
    	
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		VideoKeyframe[] videoKeyframeArray = null;
		
		// create task and execute
		RetrieveKeyframesTask  task = new RetrieveKeyframesTask(
				assetId, keyframePositionIn.intValue(), keyframePositionOut.intValue(), requestFormatType);
		TaskResult taskResult = super.executeTask(task, securitySession);
		// This result is read through getResultDetails(), unlike the proxy and clip methods, which
		// read getResultObject() directly.
		List videoKeyframeEntityList = (List) taskResult.getResultDetails().getResultObject();
		videoKeyframeArray = buildVideoKeyframeReturnArray(videoKeyframeEntityList);

		log.trace("<<retrieveKeyframes()");
    	
		return videoKeyframeArray;
    }
    
	/**
	 * retrieveKeyframeCount returns int count of keyframes per assetId
	 * @param assetId
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public Integer retrieveKeyframeCount(AssetIdentifier assetId, SecuritySession securitySession)
	throws BaseTeamsException {
	
		log.trace(">>retrieveKeyframeCount()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		RetrieveKeyframeCountTask task = new RetrieveKeyframeCountTask(assetId);
		TaskResult taskResult = super.executeTask(task, securitySession);
		// The count comes back boxed and may be null if the task sets no result object.
		Integer keyframeCount = (Integer) taskResult.getResultDetails().getResultObject();

		
		// return task result
		log.trace("<<retrieveKeyframeCount()");
		return keyframeCount;
	
	}
	
	/**
	 * runAssetSearchForClips
	 * @param assetId
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public SearchResultSummary runAssetSearchForClips(AssetIdentifier assetId, SecuritySession securitySession)
	throws BaseTeamsException {
	
		log.trace(">>runAssetSearchForClips()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		RunAssetSearchForClipsTask task = new RunAssetSearchForClipsTask(assetId);
		TaskResult taskResult = super.executeTask(task, securitySession);
		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();

		
		// return task result
		log.trace("<<runAssetSearchForClips()");
		return searchResultSummary;
	
	}
    
	/**
	 * @param assetIdList List<AssetIdentifier>
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void purgeKeyframes(List<AssetIdentifier> assetIdList, SecuritySession securitySession)
	throws BaseTeamsException {
		// There is no null check on the security session here, unlike the other public methods;
		// the session goes straight to executeTask.
		log.trace(">>>PurgeKeyframes");
		// create task and execute
		PurgeKeyframeTask task = new PurgeKeyframeTask(assetIdList);
		super.executeTask(task, securitySession);
		
		log.trace("<<<PurgeKeyframes");
		
	
	}
	
    /**
     * Helper method to build return VideoKeyframe Array
     * @param videoKeyframeEntityList list of VideoKeyframeEntity
     * @return VideoKeyframe []
     * @throws BaseTeamsException
     */
    private VideoKeyframe[] buildVideoKeyframeReturnArray(List videoKeyframeEntityList)
    throws BaseTeamsException {
    	
    	int listSize = videoKeyframeEntityList.size();
    	VideoKeyframe[] videoKeyframeArray = new VideoKeyframe[listSize];
    	VideoTextTrack[] videoTextTrackArray = null;
    	VideoKeyframeEntity entity = null;
    	
    	for (int i = 0; i < listSize; i++) {
    		entity = (VideoKeyframeEntity) videoKeyframeEntityList.get(i);
    		// Each keyframe entity must return a non-null text track list, since its size is read
    		// without a check.
    		videoTextTrackArray = buildVideoTextTrackReturnArray(entity.getVideoTrackEntities());
    		// The SDK keyframe object comes from the entity and has its text tracks set on it, so
    		// the returned array shares those objects with the entity list.
    		videoKeyframeArray[i] = entity.getVideoKeyframe();
    		videoKeyframeArray[i].setVideoTextTracks(videoTextTrackArray);
    	}
    	
    	// The array is always created above, so this check never fires; an empty entity list
    	// yields an empty array rather than an exception.
    	if (videoKeyframeArray == null) {
    		throw new BaseTeamsException("message.error.video.retrieving.keyframes", "task returned null list of keyframes");
    	}
    	
    	return videoKeyframeArray;
    }
    
    // Converts text track entities to SDK tracks, keeping list order; an empty list gives an empty
    // array.
    private VideoTextTrack[] buildVideoTextTrackReturnArray(List videoTextTrackEntityList) {
		int numTracks = videoTextTrackEntityList.size();
		VideoTextTrack[] videoTexTrackArray = new VideoTextTrack[numTracks];
		VideoTextTrackEntity videoTextTrackEntity = null;
		
		for (int i = 0; i < numTracks; i++) {
			videoTextTrackEntity = (VideoTextTrackEntity) videoTextTrackEntityList.get(i);
			videoTexTrackArray[i] = videoTextTrackEntity.getVideoTextTrack();
		}
		
		return videoTexTrackArray;
    }
    
    /**
     * the asset builds the list of keyframes for the given identifiers.
     * 
     * @param videoKeyFrameIdList the list of keyframe ids.
     * @param includeBytes boolean, if true then the actual content for a keyframe is included in the result.
     * @param includeContentInfo
     * @param securitySession
     * @return the list of video keyframes.
     * @throws BaseTeamsException
     */
	public List<VideoKeyframe> retrieveKeyframesByIds(List<TeamsIdentifier> videoKeyFrameIdList,
			boolean includeBytes, boolean includeContentInfo,
			SecuritySession securitySession)
	throws BaseTeamsException {
		
		log.trace(">>retrieveKeyframesByIds()");
		 
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		 
		// create task and execute
		RetrieveKeyFramesByIdsTask task = new RetrieveKeyFramesByIdsTask(
				videoKeyFrameIdList, includeBytes, includeContentInfo);
		TaskResult taskResult = super.executeTask(task, securitySession);
		 
		// return task result
		List<VideoKeyframe> videoKeyframeList = (List<VideoKeyframe>) taskResult.getResultDetails().getResultObject();

		log.trace("<<retrieveKeyframesByIds()");
		 
		return videoKeyframeList;
	}
	
	// Returns the proxy content of the video asset, all proxies when getAllProxies is true; the
	// result is null only if the task returns no object.
	public ContentInfo getVideoProxyContent(AssetIdentifier videoAssetId,  
			 boolean getAllProxies, SecuritySession securitySession) throws BaseTeamsException {
		ContentInfo videoProxy = null;
		
		  if ( securitySession == null ) {
				throw new IllegalArgumentException("security session argument cannot be null");
			}
			
			 
			// create task and execute
			TeamsTask task = new GetProxyContentForVideoAssetTask(videoAssetId,getAllProxies);
			TaskResult taskResult = super.executeTask(task, securitySession);
			
			videoProxy = (ContentInfo)  taskResult.getResultObject();
		
		
		
		
		return videoProxy;
	}
		
	// Deletes proxy content of the video asset, every proxy when deleteAllProxies is true.
	public void deleteProxyContent(AssetIdentifier videoAssetId,  
			boolean deleteAllProxies, SecuritySession securitySession) throws BaseTeamsException {
		
		log.trace(">>deleteProxyContent()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
			
		// create task and execute
		TeamsTask task = new DeleteProxyContentForVideoAssetTask(videoAssetId,deleteAllProxies);
		super.executeTask(task, securitySession);
		
		log.trace("<<deleteProxyContent()");
		
		// --nothing to return.
		return;
		}
		
	/**
	 * Saves the video metadata, timecodes, keyframes and the first proxy 
	 * held by the given VideoContent on its video asset.
	 * 
	 * @param videoContent the VideoContent which has the data to save.
	 * @param securitySession
	 */
    public void updateVideoData(VideoContent videoContent, SecuritySession securitySession) throws BaseTeamsException {
    	 
    	log.trace(">>updateVideoData()");
		 
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}

		// All four values are read up front; metadata, timecodes, keyframes and proxy are then
		// saved as separate tasks in that order, so a failure part way leaves the earlier saves in
		// place.
		AssetIdentifier videoAssetId = new AssetIdentifier(videoContent.getAssetId());
    	VideoData videoMetaData = videoContent.getAssetMetadata();	
		List<VideoData> videoProxyData = videoContent.getVideoProxyData();
    	List<VideoKeyframe> videoKeyFrames = videoContent.getKeyFrames();


    	try {
   		
    		// Without metadata, no timecode is saved either, since the timecodes are read from the
    		// metadata object.
    		if ( videoMetaData != null) {
    			
    			saveVideoMetadata(videoAssetId,
    					videoMetaData, securitySession);
    			
    			// if the start and end smpte are set, save the time code
				if( videoMetaData.getStartSmpte() != null && videoMetaData.getEndSmpte() !=null) {
					saveAllVideoTimecodes(videoAssetId,
							videoMetaData.getStartSmpte(),
							videoMetaData.getEndSmpte(), 
							videoMetaData.
							getDurationSmpte(), 
							videoMetaData.getFrameRate(),
							securitySession ); 
					
				}
    		}
    
    		
        	// A null keyframe list skips the keyframe save entirely, while an empty list is still
        	// handed to the task.
        	if (videoKeyFrames != null) {
        		saveVideoKeyframes(videoAssetId, videoKeyFrames,videoContent.getPrimaryKeyFrameIndex(), securitySession);
        	}

        	// videoProxyData is dereferenced without a null check, so VideoContent must return a
        	// list, possibly empty; only the first proxy is registered and the original video
        	// content is kept (deleteOriginal false).
        	if(videoProxyData.size()>0) {
        		// registerEncodeProxy runs the same task as registerEncodedProxy without the
        		// unused baseURL argument.
        		registerEncodeProxy(videoAssetId, videoProxyData.get(0),false,securitySession);
        	}
        	
    	} catch (BaseTeamsException bte) {
    		throw bte;
    	}
    	 
    	log.trace("<<updateVideoData()");
    }
    
	/**
	 * This method is to attempt to save timecode
	 * 
	 * @param AssetIdentifier videoAssetId
	 * @param String startSmpte - smte timecode string for start of asset, will not validate this to be correct 
	 * @param String endSmpte -smte timecode string for end of asset
	 * @param float frameRate - frameRate of the video
	 * @param SecuritySession securitySession
	 * @throws BaseTeamsException
	 */
	public void saveVideoTimecode(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode, float frameRate, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>saveVideoTimecode()");
		
		// No duration is passed, so only start, end and frame rate are saved.
		saveVideoTimehelper (videoAssetId, startSmpteTimecode, endSmpteTimecode, null, frameRate, securitySession);
		
		log.trace("<<saveVideoTimecode()");
	}
	
	/**
	 * This method is to attempt to save timecode
	 * 
	 * @param AssetIdentifier videoAssetId
	 * @param String startSmpte - smte timecode string for start of asset, will not validate this to be correct 
	 * @param String endSmpte -smte timecode string for end of asset
	 * @param String duration
	 * @param float frameRate - frameRate of the video
	 * @param SecuritySession securitySession
	 * @throws BaseTeamsException
	 */
	public void saveAllVideoTimecodes(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode, String durationTimecode,
			float frameRate, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>saveAllVideoTimecodes()");
		
		// Shares the helper with saveVideoTimecode; durationTimecode may be null.
		saveVideoTimehelper (videoAssetId, startSmpteTimecode, endSmpteTimecode, durationTimecode, frameRate, securitySession);
		
		log.trace("<<saveAllVideoTimecodes()");
	}
	
	private void saveVideoTimehelper(AssetIdentifier videoAssetId, String startSmpteTimecode, String endSmpteTimecode, String durationTimecode,
			float frameRate, SecuritySession securitySession) throws BaseTeamsException {
		log.trace(">>saveVideoTimehelper()");
		
		// Both public timecode methods rely on this check for the session.
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new SaveVideoTimecodeTask(videoAssetId, startSmpteTimecode, endSmpteTimecode, durationTimecode, frameRate);
		super.executeTask(task, securitySession);
		
		log.trace("<<saveVideoTimehelper()");
	}
	
	/**
	 * Sets the thumbnail of a Video asset based on the given keyframe.
	 * 
	 * @param keyFrame the keyframe to set as the thumbnail.   
	 * @return always true.
	 */
	public boolean setKeyFrameAsThumbnail(AssetIdentifier videoAssetEntity, AssetIdentifier keyFrame, SecuritySession securitySession) throws BaseTeamsException  {
		log.trace(">>setKeyFrameAsThumbnail()");
		
		
		// The keyframe identifier is an AssetIdentifier placed in a TeamsIdentifier list, so the
		// lookup is by keyframe id through the same path as retrieveKeyframesByIds.
		List<TeamsIdentifier> videoKeyFrameIdList = new ArrayList<TeamsIdentifier>();
		videoKeyFrameIdList.add(keyFrame);
		List<VideoKeyframe> sdkVideoKeyframeList = retrieveKeyframesByIds(videoKeyFrameIdList, true, true, securitySession);

		// execute the sub-tasks under one lock / unlock semantics.
		if (sdkVideoKeyframeList != null && !sdkVideoKeyframeList.isEmpty()){
			
			// Lock, save and unlock run as three tasks in sequence; the unlock task runs even if
			// the save throws.
			LockAssetsTask lockTask = new LockAssetsTask(videoAssetEntity);
			super.executeTask(lockTask, securitySession);	
			try {
			// Only the first keyframe returned is used; the lookup asked for bytes (includeBytes
			// true) so the thumbnail data is populated.
			byte[] keyFrameByte = sdkVideoKeyframeList.get(0).getThumbnail();
			SavePrimaryKeyframeTask task = new SavePrimaryKeyframeTask(videoAssetEntity, keyFrameByte);
			super.executeTask(task, securitySession);
			} finally {
				UnlockAssetsTask unlockTask = new UnlockAssetsTask(videoAssetEntity);
				super.executeTask(unlockTask, securitySession);
			}
		}

			
		log.trace("<<setKeyFrameAsThumbnail()");
		return true;
	}    	

	
	/**
	 * Registers an encoded proxy to the given video asset.
	 * @param videoAssetId
	 * @param videoData
	 * @param deleteOriginal
	 * @param securitySession
	 */
	public void registerEncodeProxy(AssetIdentifier videoAssetId, VideoData videoData, boolean deleteOriginal,
			SecuritySession securitySession)
	throws BaseTeamsException {
		log.trace(">>registerEncodeProxy()");
		
		if ( securitySession == null ) {
			throw new IllegalArgumentException("security session argument cannot be null");
		}
		
		// create task and execute
		TeamsTask task = new RegisterEncodedProxyTask(videoAssetId,videoData, deleteOriginal);
		super.executeTask(task, securitySession);
		
		log.trace("<<registerEncodeProxy()");
	}
	
	/**
	 * Retrieve the Video Clips of a video.
	 * 
	 * @param assetId    The asset specified by this identifer is the basis for the clips
	 * being returned.  i.e. Get the clips for this video.
	 * @param dataRequest    the clip data to load.
	 * @param startIndex    the starting position within the clip list.  0 indicates
	 * the fist clip.
	 * @param count    The number of clips that will be returned.
	 * @param securitySession  The users security token.
	 * 
	 * @return the clips of the specified video according
	 * to the startIndex and count arguments.
	 */
	public VideoClipList retrieveClips( AssetIdentifier assetId, AssetDataLoadRequest dataRequest, int startIndex, int count, SecuritySession securitySession) 
	throws BaseTeamsException {
		
		// No null check on the security session is made here; startIndex is zero based and count
		// limits how many clips come back.
		RetrieveVideoClipsTask task = new RetrieveVideoClipsTask( assetId, dataRequest, startIndex, count);
		// The raw TaskResult cast gives an unchecked assignment; the result object must be a
		// VideoClipList.
		TaskResult<VideoClipList> result = (TaskResult)super.executeTask( task, securitySession);
		
		return (VideoClipList)result.getResultObject();
		
	}
}
