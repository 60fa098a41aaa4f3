package com.eldanex.server.video.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.imprt.AssetImportResult;
import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.imprt.task.CreateImportJobTask;
import com.eldanex.server.asset.imprt.task.ProcessImportJobTask;
import com.eldanex.server.asset.imprt.task.RetrieveAssetsFromImportJobTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveMetadataTask;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.task.RetrieveContentTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.util.VideoMetafileHelper;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoTimecodeRange;
import com.eldanex.video.VideoTimecodeUtil;

import java.io.File;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateClipTask extends AssetTask
{

	private VideoClip _videoClip;
	private List<SecurityPolicy> _securityPolicies;
	/**
	 * These three names look up a preference holding a pipe-delimited list of master mime types
	 * whose clips should point at the low-res proxy instead of the master.
	 */
	private static final String USE_PROXY_FOR_CLIP_COMPONENT = "IMPORT";
	private static final String USE_PROXY_FOR_CLIP_KEY = "SERVER";
	private static final String USE_PROXY_FOR_CLIP_VALUE = "USE_PROXY_FOR_CLIP";
	private static final Log log = LogFactory.getLog(CreateClipTask.class);
	/**
	 * Set by executeTask and read later by updateClipAssetInfo and retrieveFirstKeyframeBlob, so
	 * those helpers must only run after the parent id and frame rate have been resolved.
	 */
	AssetIdentifier _videoAssetId = null;	
	Float frameRate;

	public CreateClipTask(VideoClip videoClip, List<SecurityPolicy> securityPolicies)
	{
		_videoClip = videoClip;
		_securityPolicies = securityPolicies;
	}

	/**
	 * Verify the arguments being passed in by the application.
	 *
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 *             if there are any invalid parameters
	 */
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// Both constructor arguments must be non-null before executeTask runs, because executeTask
		// uses them without further checks.
		assertParameterNotNull("Video Clip", _videoClip);
		assertParameterNotNull("Security Policies", _securityPolicies);
	}

	/**
	 * Creates a clip asset from the parent video, using the clip's in and out
	 * timecodes, and returns the asset id of the new clip.
	 */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>createClipTask");

		// A clip id passed in is resolved to its parent video, so clipping a clip always reads
		// media, frame rate and start offset from the original video, and its timecodes are taken
		// against that video.
		_videoAssetId = getParentAssetId(_videoClip.getParentVideoId(),request,session);

		RetrieveAssetContentInfoTask retrieveAssetContentInfoTask = new RetrieveAssetContentInfoTask( _videoAssetId );
		TaskResult taskResult = retrieveAssetContentInfoTask.execute( request, session );
		if ( !taskResult.isResultSuccessful() )
		{
			throw new BaseTeamsException("message.error.default", "Unable to retrieve content for assets" );
		}
		
		AssetIdMap assetMap = (AssetIdMap)taskResult.getResultObject();
		AssetContentInfo assetContentInfo = (AssetContentInfo)assetMap.getAssociatedObjectForAssetId( _videoAssetId);
		//Lets get the content info for master content
		ContentInfo masterContentInfo = assetContentInfo.getMasterContent();
		// A parent whose master content has no mime type cannot be clipped; the else branch
		// throws.
		if (masterContentInfo.getMimeType() != null)
		{
			String mimeType = masterContentInfo.getMimeType();
			//lets fetch the framerate, reference, low res file location, hi res file location,
			// start msec and low res mime type from the video metadata
			TeamsIdentifier[] metadataFieldIds = {MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE,
					MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE,
					MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_LOC,
					MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_HI_RES_LOC,
					MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_MSEC,
					MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE};
			RetrieveMetadataTask task =
					new RetrieveMetadataTask(_videoAssetId.asAssetIdArray(),metadataFieldIds);
			TaskResult result = task.execute(request, session);
			AssetIdMap map = (AssetIdMap) result.getResultObject();
			MetadataCollection metadataCollection =  (MetadataCollection) map.getAssociatedObjectForAssetId(_videoAssetId);
			
			
			//get framerate
			MetadataField field = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);
			// A frame rate is required: it converts the SMPTE in and out points to milliseconds
			// and is stored on the clip.
			if (field.getValue() == null)
			{
				log.error("Frame rate has not been set on asset with ID: "+ _videoAssetId);
				throw new BaseTeamsException("message.error.video.not.video.asset","Frame rate has not been set on asset with ID: "+ _videoAssetId);
			}
			else
			{
				frameRate = field.getValue().getFloatValue();
				log.debug("FrameRate " + frameRate);
			}
			ContentInfo[] supportingContent = assetContentInfo.getSupportingContent();
			ContentInfo supportingContentInfo = new ContentInfo();
			for(ContentInfo contentInfo : supportingContent)
			{
				// If several entries have kind SUPPORTING, the last one wins. If none match, the
				// empty ContentInfo created above is passed to buildRepositoryRelativePath.
				if(contentInfo.getContentKind().equals("SUPPORTING"))
				{
					supportingContentInfo = contentInfo;	
				}
			}
			String repositoryRelativePath = buildRepositoryRelativePath(supportingContentInfo);
			if (repositoryRelativePath == null)
			{
				log.error("Repository Relative Path has not been set on asset with ID: "+ _videoAssetId);
				throw new BaseTeamsException("message.error.video.not.video.asset","Repository Relative Path has not been set on asset");
			}
			log.debug("repositoryRelativePath " + repositoryRelativePath);

			String masterRepositoryRelativePath = buildRepositoryRelativePath(masterContentInfo);
			if (masterRepositoryRelativePath == null)
			{
				log.error("Master Repository RelativePath has not been set on asset with ID: "+ _videoAssetId);
				throw new BaseTeamsException("message.error.video.not.video.asset","Master Repository RelativePath has not been set on asset");
			}	
			log.debug("masterRepositoryRelativePath " + masterRepositoryRelativePath);

			//get start msec of the parent video
			MetadataField masterStartMsec = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_MSEC);			
			if (masterStartMsec.getValue() == null)
			{
				log.error("Start msec has not been set on video asset with ID: "+ _videoAssetId);
				throw new BaseTeamsException("message.error.video.not.video.asset","Start msec has not been set on asset");
			}
			 long startMsecVideo = masterStartMsec.getValue().getLongValue();
			 log.debug("startMsecVideo " + startMsecVideo);

			 	// use timecode util to get in and out points
			 long startMsec = VideoTimecodeUtil.convertSmpteToMsec(_videoClip.getSmpteIn(), frameRate);
			 long endMsec = VideoTimecodeUtil.convertSmpteToMsec(_videoClip.getSmpteOut(), frameRate);

			//get low res mime type from metadata and check prefs
			String useProxyForClip = Preferences.getPreference(USE_PROXY_FOR_CLIP_COMPONENT,USE_PROXY_FOR_CLIP_KEY,USE_PROXY_FOR_CLIP_VALUE);
			// go through prefs for pipe delimited list and find master mime type
			if(useProxyForClip != null && !useProxyForClip.equals(""))
			{
				// For a preference of "video/a|video/b" and a master of type "video/b", the clip's
				// mime type becomes the parent's low-res mime type. StringTokenizer skips empty
				// tokens, so "video/a||video/b" behaves the same way.
				StringTokenizer st = new StringTokenizer(useProxyForClip,"|");
				int index = 0;
				while(st.hasMoreTokens())
				{
					// Matching continues over the remaining tokens after a swap, and later tokens
					// are compared against the new mime type.
					if(st.nextToken().equals(mimeType))
					{
						//use lowres mime type for clip
						MetadataField proxyMimeType = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);
						if (proxyMimeType.getValue() == null)
						{
							log.error("Proxy mime type is null. for video asset with ID : "+ _videoAssetId);
							continue;
						}
						mimeType = proxyMimeType.getValue().getStringValue();
					}
				}
			}
			//else use master mime type for clip
			
			// create an importasset to use in ProcessImportJobTask
			ImportAsset importAsset = new ImportAsset("newclip",_videoClip);
			// Security policies, links and name are set on the clip before it is wrapped for
			// import, so the imported asset is created with them.
			_videoClip.setSecurityPolicyList(_securityPolicies);
			// Both links use the same "cliplinks" identifier on the clip side. One runs from the
			// clip to the parent (belongs to video) and the other from the parent to the clip (has
			// video clips), so the relation can be followed in either direction.
			LinkCollection linkCollection = new LinkCollection(new TeamsIdentifier("cliplinks"));
			linkCollection.addLink(new Link(new LinkIdentifier(new TeamsIdentifier("cliplinks"),_videoAssetId,LinkTypeConstants.BELONGS_TO_VIDEO_LINK_TYPE_ID)));
			linkCollection.addLink(new Link(new LinkIdentifier(_videoAssetId,new TeamsIdentifier("cliplinks"),LinkTypeConstants.HAS_VIDEO_CLIPS_LINK_TYPE_ID)));
			_videoClip.setLinks(linkCollection);
			_videoClip.setName(_videoClip.getVideoClipName());
			 // The root content directory is where we will create the metafile.
			ImportJob importJob = new ImportJob();
			// Only the job id and root content directory are copied from the created job. The
			// metafile is written into that directory, so the import job can find it as the clip's
			// master content.
			ImportJob createdImportJob  = createImportJob(request,session);

			importJob.setImportJobId(createdImportJob.getImportJobId());
			importJob.setRootContentDirectory(createdImportJob.getRootContentDirectory());
			String tmpMetaFilePath = importJob.getRootContentDirectory();
			
			// create a Videotimecode range
			VideoTimecodeRange videoTimecodeRange = new VideoTimecodeRange(startMsec,endMsec,0L,frameRate,startMsecVideo);	

			//for title
			String fileName = _videoClip.getVideoClipName();
			if(StringUtils.isBlank(fileName))
			{
				log.error("Unable to create the clip");
				throw new BaseTeamsException("message.error.default", "Clip name cannot be empty");
			}
			
			// The metafile points at the parent's supporting-content path rather than copying
			// media. It carries the chosen mime type, which may be the master's type or the
			// proxy's type.
			VideoMetafileHelper metafileHelper = new VideoMetafileHelper(repositoryRelativePath, videoTimecodeRange, mimeType, tmpMetaFilePath, fileName);
			File metafile = metafileHelper.writeMetafile();
			ContentInfo info = new ContentInfo(metafile);
			info.setMimeType(mimeType);
			// The metafile is imported as the clip's MASTER content, labelled with the same mime
			// type written into it.
			info.setContentKind("MASTER");
			
			importAsset.getAsset().setMasterContentInfo(info);
			
			importJob.addImportAsset(importAsset);

			ProcessImportJobTask importJobTask = new ProcessImportJobTask(importJob);

			TaskResult importTaskResult = importJobTask.execute(request, session);
			AssetImportResult importResult = (AssetImportResult)importTaskResult.getResultObject();

			RetrieveAssetsFromImportJobTask jobTask = new RetrieveAssetsFromImportJobTask(importResult.getImportJobId(), new AssetDataLoadRequest());

			TaskResult retrieveAssetResult = jobTask.execute(request, session);
			List<AssetEntity> clipAssetEntityList = (List<AssetEntity>)retrieveAssetResult.getResultObject();
			// Exactly one ImportAsset was added to the job, so the first asset returned is taken
			// as the new clip.
			AssetEntity clipAssetEntity = clipAssetEntityList.get(0);

			AssetIdentifier clipAssetId = clipAssetEntity.getAsset().getAssetId();
			
			// The finally block unlocks the clip whether the metadata, timecode and keyframe steps
			// succeed or throw.
			try
			{
				
				//lock clip asset 
				result = lockAsset(clipAssetEntity, request, session);
				if (!result.isResultSuccessful())
				{
					StringBuilder builder = new StringBuilder("Failed to get asset lock for video asset [");
					builder.append(clipAssetId).append("].");
					log.error(builder.toString());
					log.trace("<<<executeTask");
				}
				
				
				//update metadata for clip asset
				updateClipAssetInfo(clipAssetEntity,repositoryRelativePath,masterRepositoryRelativePath,request,session);
				// save timecode
				log.info("Saving Clip Timecodes");
				SaveVideoTimecodeTask timecodeTask = new SaveVideoTimecodeTask(clipAssetEntity, _videoClip.getSmpteIn(), _videoClip.getSmpteOut(), frameRate);
				result = timecodeTask.execute(request, session);
				if (!result.isResultSuccessful())
				{
					log.info("Save timecode failed");
					throw new BaseTeamsException("message.error.save.video.timecode", "Unable to save video timecode for clip");
				}
				
				//then save the first keyframe of the clip as its primary keyframe
				byte[] keyframe = retrieveFirstKeyframeBlob(startMsec, request, session);
				SavePrimaryKeyframeTask primaryKeyframeTask = new SavePrimaryKeyframeTask(clipAssetEntity, keyframe);
				primaryKeyframeTask.execute(request, session);

				
			}
			catch (BaseTeamsException e)
			{
				log.error("Failed to update clip asset", e);
				throw e;
			} finally {
				// Unlock Asset
				result = unlockAsset(clipAssetEntity, request, session);
				if (!result.isResultSuccessful())
				{
					StringBuilder builder = new StringBuilder("Failed to unlock video asset [");
					builder.append(clipAssetId).append("].");
					log.error(builder.toString());
				}
				else
				{
					log.info("Create clip successful.");
				}
			}
			
			// Callers receive the new clip's asset id as the result object.
			result.setResultObject(clipAssetId);
			log.trace("<<<createClipTask");
			return result;
		}
		else
		{
			log.error("Cannot create clip. Mimetype of parent video asset not defined");
			throw new BaseTeamsException("message.error.content.unknown_type", "Mime type of parent video is not defined");
		}
	}

	/**
	 * Method to resolve the Asset ID of the source video asset. This method
	 * handles the case where the asset id passed in is the ID of a clip asset.
	 * If the asset id you passed in is the asset id of a clip asset, this
	 * method will get the metadata of the clip asset and return the asset id of
	 * the parent video asset.
	 *
	 * @param parentAssetId
	 *            the asset id of the video or clip asset to clip
	 * @param request
	 *            the task request
	 * @param session
	 *            the security session
	 * @return the asset id of the source video
	 * @throws BaseTeamsException
	 *             if anything happens that prevents this method from resolving
	 *             the correct video asset ID
	 */
	private AssetIdentifier getParentAssetId(AssetIdentifier parentAssetId, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		TeamsIdentifier[] metadataFieldIds = { MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE,
				com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_PARENT_UOI_ID };
		
		// setup the main asset id
		AssetIdentifier videoAssetId = parentAssetId;
		
		try
		{
			RetrieveMetadataTask task = new RetrieveMetadataTask(videoAssetId.asAssetIdArray(), metadataFieldIds);
			TaskResult result = task.execute(request, session);
			AssetIdMap map = (AssetIdMap) result.getResultObject();
			MetadataCollection metadataCollection = (MetadataCollection) map.getAssociatedObjectForAssetId(videoAssetId);
			MetadataField field = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);
			if (field.getValue() == null)
			{
				log.error("Cannot retrieve content subtype for : " +videoAssetId);
				throw new BaseTeamsException("message.error.video.not.video.asset",new StringBuilder("Content Subtype has not been set on asset with ID: ").append(videoAssetId).toString());
			}
			String contentSubtype = field.getValue().getStringValue();
			// Only the exact subtype "CLIP" is followed, and only one level up. Any other subtype
			// leaves the passed id in use.
			if (contentSubtype.equals("CLIP"))
			{
				// Get the primary ID of the parent uoi
				MetadataField parentUoiField = (MetadataField) metadataCollection.findElementById(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_PARENT_UOI_ID);
				if (parentUoiField.getValue() == null)
				{
					log.error("Cannot retrieve parent uoi id for clip : "+parentAssetId);
					throw new BaseTeamsException("message.error.video.not.video.asset",
							new StringBuilder("Could not retrieve parent uoi id for clip with ID: ").append(parentAssetId).toString());
				}
				videoAssetId = new AssetIdentifier(parentUoiField.getValue().getStringValue());
			}
		}	
		catch ( BaseTeamsException teamsException )
		{
			// Any BaseTeamsException raised in the lookup, including the two above, reaches the
			// caller as this single retrieval error without the original cause attached.
			throw new BaseTeamsException("message.error.video.retrieving.metadata","Couldnt retrieve parent video metadata for clip");
		}
		return videoAssetId;
	}

	/**
	 * Updates the metadata for the clip asset that is passed in.
	 * @param clipAssetEntity the clip asset entity to update
	 * @param proxyUrl the low res location of the clip
	 * @param masterVideoURL the master location of the clip
	 * @throws BaseTeamsException 
	 */
	private void updateClipAssetInfo(AssetEntity clipAssetEntity, String proxyUrl, String masterVideoURL, TaskRequest request, SecuritySession session) throws BaseTeamsException
	{

		//build the clip metadata and save it.
		MetadataCollection metadataCollection = new MetadataCollection();
		MetadataField contentSubtype = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__INTERNAL_CONTENT_SUBTYPE);
		contentSubtype.setValue(new MetadataValue("CLIP")); 
		metadataCollection.addMetadataElement(contentSubtype);

		MetadataField parentUoiId = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_PARENT_UOI_ID);
		// The parent id is stored as a string, which getParentAssetId turns back into an
		// AssetIdentifier.
		parentUoiId.setValue(new MetadataValue(_videoAssetId.asString())); 
		metadataCollection.addMetadataElement(parentUoiId);

		MetadataField reference = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_VIDEO_REFERENCE);
		// The clip's video reference is stored as an Integer value.
		reference.setValue(new MetadataValue(Integer.valueOf(_videoClip.getVideoReference()))); 
		metadataCollection.addMetadataElement(reference);

		MetadataField contentSource = new MetadataField(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SOURCE);
		contentSource.setValue(new MetadataValue("External")); 
		metadataCollection.addMetadataElement(contentSource);

		// The clip frame rate field is addressed by its literal identifier, and the value is
		// copied from the parent's frame rate.
		MetadataField clipFrameRate = new MetadataField(new TeamsIdentifier("ELDANEX.FIELD.VIDEO.CLIP.FRAMERATE"));
		clipFrameRate.setValue(new MetadataValue(frameRate)); 
		metadataCollection.addMetadataElement(clipFrameRate);

		MetadataField hiResLocation = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_MASTER_LOCATION);
		hiResLocation.setValue(new MetadataValue(masterVideoURL)); 
		metadataCollection.addMetadataElement(hiResLocation);

		MetadataField loResLocation = new MetadataField(com.eldanex.video.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
		loResLocation.setValue(new MetadataValue(proxyUrl)); 
		metadataCollection.addMetadataElement(loResLocation);

		try
		{
			// Any unsuccessful save is turned into an exception, so the caller's finally block
			// still unlocks the clip.
			SaveMetadataTask saveMetadataTask = new SaveMetadataTask(clipAssetEntity.asArray(), metadataCollection);
			TaskResult result = saveMetadataTask.execute(request, session);
			log.info("Save complete.");
			if (!result.isResultSuccessful())
			{
				log.info("Save failed.");
				throw new BaseTeamsException("message.error.video.save.metadata", "Unable to save metadata for clip asset ");
			}
			log.debug("Asset updated");
		}
		catch (BaseTeamsException e)
		{
			log.error("Failed to update clip asset", e);
			throw e;
		}
	}
	
    /**
     * Fetches the content of the first keyframe of the parent video at or
     * after the given start msec.
     * 
     * @param startmsec
     * @param request
     * @param session
     * @return the keyframe bytes, or an empty array if no keyframe was found
     * @throws BaseTeamsException
     */
    private byte[] retrieveFirstKeyframeBlob(long startmsec, TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	 log.trace(">>>RetrieveFirstKeyframeBlob");
    	 StorageContext context = request.getStorageContext();
    	int id =  VideoKeyframeEntityStorageManager.getInstance().retrieveFirstKeyframeIdForClip(_videoAssetId, startmsec, context);
    	log.debug("Retrieved keyframe Id [" + id +"] startmsec=" + startmsec +" _videoAssetId ="+ _videoAssetId );
    	
    	// A keyframe id of 0 means no keyframe was found for that position, and an empty array is
    	// returned instead of failing.
    	if(id == 0)
    	{
    		return new byte[0];
    	}
    	else
    	{
    		VideoKeyframeEntity entity = VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframeEntityById(id, context);
    		if (entity == null)
    		{
    			return new byte[0];
    		}
    		else
    		{
    			TeamsIdentifier contentId = entity.getVideoKeyframe().getObjectId();
    			log.debug("Retrieved Object (content) Id [" + contentId + "] assocated with keyframe.");
    			log.debug("Fetching keyframe content from content framework ...");
    			// The keyframe content is requested as a byte array, so no destination file or
    			// data request is needed.
    			ContentData.ContentDataSource contentDataSource = ContentData.ContentDataSource.BYTE_ARRAY;
    			File destinationFile = null;
    			ContentDataRequest dataRequest = null;
    			RetrieveContentTask fetchContentTask = new RetrieveContentTask(contentId, contentDataSource, destinationFile, dataRequest);
    			TaskResult taskResult = fetchContentTask.execute(request, session);
    			ContentData contentData = (ContentData)taskResult.getResultObject();
    			byte[] thumbnail = contentData.getContentBytes();
    			log.debug("Keyframe content successfully fetched from content framework.");
    	        log.trace("<<<RetrieveFirstKeyframeBlob");
    	        return thumbnail;
    		}    		
    	}
	}
    
    /**
     * Creates a new import job.
     *
     * @param request
     * @param session
     * @return the created import job
     * @throws BaseTeamsException
     */
    private ImportJob createImportJob(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
    	log.debug("Creating import job...");
    	CreateImportJobTask createTask = new CreateImportJobTask();
    	TaskResult res = createTask.execute( request, session );
    	if (!res.isResultSuccessful())
    	{
    		throw new BaseTeamsException("message.error.import.create-job-failed", "Could not create import job");
    	}
    	ImportJob createdJob = (ImportJob)res.getResultObject();
    	log.debug("Created Import Job [" + createdJob.getImportJobId() +"].");
    	return createdJob;
    }

	/**
	 * Locks the given asset using a new task request on the same storage context.
	 *
	 * @param assetEntity
	 * @param request
	 * @param session
	 * @return the result of the lock task
	 * @throws BaseTeamsException
	 */
	private TaskResult lockAsset(AssetEntity assetEntity, TaskRequest request, SecuritySession session ) throws BaseTeamsException
	{
		log.trace(">>>LockAsset");
		LockAssetsTask task = new LockAssetsTask( assetEntity.asArray() );
		// Lock and unlock run on a fresh TaskRequest that shares the caller's storage context, not
		// on the caller's request object.
		TaskRequest lockRequest = new TaskRequest( request.getStorageContext() );
		TaskResult result = task.execute( lockRequest, session );
		log.trace("<<<LockAsset");
		return result;
	}

	/**
	 * Unlocks the given asset using a new task request on the same storage context.
	 *
	 * @param assetEntity
	 * @param request
	 * @param session
	 * @return the result of the unlock task
	 * @throws BaseTeamsException
	 */
	private TaskResult unlockAsset(AssetEntity assetEntity, TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.trace(">>>UnlockAsset");
		UnlockAssetsTask task = new UnlockAssetsTask(assetEntity.asArray());
		TaskRequest lockRequest = new TaskRequest(request.getStorageContext());
		TaskResult result = task.execute(lockRequest, session);
		log.trace("<<<UnlockAsset");
		return result;
	}
	
	/**
	 * Backslashes are turned into forward slashes so stored paths use one separator. For example,
	 * "media\\v1\\proxy.mp4" becomes "media/v1/proxy.mp4".
	 */
	private String buildRepositoryRelativePath(ContentInfo _contentInfo)
	{
		String contentPath = _contentInfo.getContentPath();
		StringBuffer pathBuffer = new StringBuffer(contentPath);
		for (int i = 0; i < pathBuffer.length(); i++)
		{
			if (pathBuffer.charAt(i) == '\\')
			{
				pathBuffer.setCharAt(i, '/');
			}
		}	
		return pathBuffer.toString();
	}	

	
	
}
