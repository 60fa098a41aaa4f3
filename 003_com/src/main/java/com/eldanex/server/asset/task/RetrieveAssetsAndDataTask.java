/*
 * Loads a batch of asset entities and then attaches whatever extra data the AssetDataLoadRequest
 * asks for. The entities come from one of four sources: entities handed in ready-made, explicit
 * ids, a range of positions in a stored result set, or a list of explicit positions in one.
 * executeTask stores the request and session in fields that every private loader reads, retrieves
 * the entities and drops nulls. It then runs the loaders in a fixed order; the path step must come
 * before inherited metadata, and renditions before their bytes. Loading goes through three
 * delegate interfaces, each created lazily with a default implementation that runs another task or
 * a storage manager, and each can be replaced through a setter. Audio and video assets also get
 * streaming and download URLs plus extra technical metadata, and the task returns the unfiltered
 * array.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.InheritedMetadataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerChildCounts;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerType;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.creativereview.CreativeReviewInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.LoadCreativeReviewInfoTask;
import com.eldanex.server.asset.content.task.LoadRenditionContentBytesTask;
import com.eldanex.server.asset.content.task.LoadRenditionEntitiesTask;
import com.eldanex.server.asset.content.task.RetrieveAssetContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.links.task.RetrieveLinksTask;
import com.eldanex.server.asset.links.task.RetrievedSubscribedAssetIdsSetTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnModelTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnPropertyTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataBasedOnSuppliedModelsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.security.task.RetrieveSecurityPoliciesForAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.vocabulary.task.RetrieveTermAssignmentsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.task.GetMapOfChildCountTask;
import com.eldanex.server.container.task.GetPathTask;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.inherited.task.GetInheritedMetadataCollectionTask;
import com.eldanex.server.metadata.inherited.task.GetInheritedMetadataTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.vocabulary.entity.TermEntity;
import com.eldanex.server.vocabulary.task.PopulatePathIdsForTermTask;
import com.eldanex.video.MetadataFieldConstants;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves a set of assets that are specified either by a set of
 * AssetIdentifers or a resultset info. Additionally, it synchronizes and
 * retrieves all additional data associated with the asset (a metadata set,
 * content etc) that the user has requested. What is retrieved is determined by
 * the AssetDataLoadRequest that is passed in
 * 
 * 
 */
public final class RetrieveAssetsAndDataTask extends TeamsTask<AssetEntity[]> {

	/******************************************************************************
	 *  Static Fields
	 ******************************************************************************/
	private static final Log log = LogFactory.getLog(RetrieveAssetsAndDataTask.class);
	/******************************************************************************
	 *  Request Member Fields
	 ******************************************************************************/
	private int _resultSetId;
	/**
	 * Start and end of a result-set range. They are used only when _useExplicitPositions is false
	 * and are passed to storage exactly as given.
	 */
	private int _resultSetStartPos;
	private int _resultSetEndPos;
	/**
	 * Explicit result-set positions. They are read only when _useExplicitPositions is true.
	 */
	private int[] _resultSetPositions;
	/**
	 * Chooses which result-set call retrieveAssets makes. Each setResultSetInfo overload sets this
	 * flag explicitly.
	 */
	private boolean _useExplicitPositions;	
	/**
	 * When this is null at the start of executeTask, it is filled from the loaded entities. The
	 * path and full-text steps read it, so they always have ids whichever source was used.
	 */
	private AssetIdentifier[] _assetIds;
	/**
	 * Set at the start of executeTask and read by the private loaders, so those loaders must not
	 * run before executeTask has stored the request and session.
	 */
	private TaskRequest _request;
	private SecuritySession _session;	
	/**
	 * Drives every optional loading step. validateRequestAndParameters rejects a null value.
	 */
	private AssetDataLoadRequest _retrievalRequest;
	/**
	 * When this is non-null, retrieveAssets uses it ahead of ids and result-set info.
	 */
	private AssetEntity[] _preloadedAssets;

	// Delegates that perform the actual loading
	private RetrieveMetadataDelegateInterface _retrieveMetadataDelegateInterface;
	/**
	 * Like the other two delegates, this one stays null until its getter first needs it, so a
	 * delegate set earlier replaces the default.
	 */
	private RetrieveAssetEntityDelegateInterface _retrieveAssetEntityDelegateInterface;
	/**
	 * Serves content info, renditions, links, vocabulary, creative review and subscription
	 * lookups.
	 */
	private RetrieveAssetInfoDelegateInterface _retrieveAssetInfoDelegateInterface;

	/**
	 * Bytes per megabyte (1048576), used to turn the text-content preference into a byte limit.
	 */
	private static final int MEGA_BYTE = 1024 * 1024;
	
	/**
	 * Read once when the class loads. A null or empty value means video assets get no streaming
	 * URL.
	 */
	private static String VIDEO_BASE_URL = Preferences.getPreference("VIDEO", "TRANSCODE", "VIDEO_BASE_URL");
	
	/**
	 * Base for audio streaming URLs. A null or empty value leaves the audio streaming URL null.
	 */
	private static String AUDIO_BASE_URL = Preferences.getPreference("VIDEO", "TRANSCODE", "AUDIO_BASE_URL");
	
	/**
	 * Base for video progressive-download URLs. A null or empty value leaves that URL null.
	 */
	private static String VIDEO_PROGRESSIVE_DOWNLOAD_URL = Preferences.getPreference("VIDEO", "TRANSCODE", "VIDEO_PROGRESSIVE_DOWNLOAD_URL");
	
	/**
	 * Base for audio progressive-download URLs, read once like the other three.
	 */
	private static String AUDIO_PROGRESSIVE_DOWNLOAD_URL = Preferences.getPreference("VIDEO", "TRANSCODE", "AUDIO_PROGRESSIVE_DOWNLOAD_URL");
	/******************************************************************************
	 *  Constructors
	 ******************************************************************************/
	/**
	 * Constructor.
	 * 
	 * @param assetIds
	 *            The ids of the assets to load
	 */
	public RetrieveAssetsAndDataTask(AssetIdentifier[] assetIds, AssetDataLoadRequest request) {
		// setAssetIds clears the preloaded and result-set sources before it stores the ids, so the
		// id path is the one retrieveAssets takes.
		this.setAssetIds(assetIds);
		this.setRetrievalRequest(request);
	}

	/**
	 * Constructor that loads the assets of a range of positions in a result set.
	 */
	public RetrieveAssetsAndDataTask(int resultSetId, int startPos, int endPos, AssetDataLoadRequest request) {
		// The range form turns the explicit-position flag off, so retrieveAssets uses start and
		// end.
		this.setResultSetInfo(resultSetId, startPos, endPos);
		this.setRetrievalRequest(request);
	}

	/**
	 * Constructor that loads the assets of explicit positions in a result set.
	 */
	public RetrieveAssetsAndDataTask(int resultSetId, int[] positions, AssetDataLoadRequest request) {
		// The positions form turns the explicit-position flag on, so the range bounds are ignored.
		this.setResultSetInfo(resultSetId, positions);
		this.setRetrievalRequest(request);
	}	
	
	/**
	 * Constructor that loads data for already loaded assets.
	 */
	public RetrieveAssetsAndDataTask(AssetEntity[] assets, AssetDataLoadRequest request) {
		// Assigned directly, without clearing any other source; retrieveAssets checks this field
		// first, so it wins anyway.
		_preloadedAssets = assets;
		this.setRetrievalRequest(request);
	}	
	/******************************************************************************
	 *  Public Methods
	 ******************************************************************************/
	@SuppressWarnings( { "unchecked", "deprecation" })
	@Override
	protected TaskResult<AssetEntity[]> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// Captured once, so the debug check in the rendition branch does not repeat the logger
		// lookup.
		boolean debug = log.isDebugEnabled();
		
  if(log.isDebugEnabled()) log.debug(">>executeTask()");
		// These must be stored before retrieveAssets, which reads the storage context from
		// _request.
		_request = request;
		_session = session;
		
		
		// The array may contain null entries. Loaders only get the non-null entities, but the task
		// returns allAssets, so the caller sees the same length and order that retrieval produced.
		AssetEntity[] allAssets = this.retrieveAssets();
		// With preloaded or result-set input, _assetIds is still null at this point. It is then
		// derived from these entities, which is needed because the path and full-text steps read
		// _assetIds.
		AssetEntity[] nonNullAssets = AssetEntityUtil.buildArrayWithoutNulls(allAssets);
		
		// load additional data if we have any assets to load data for
		if( nonNullAssets.length > 0 ) {
	
			// now load the rest of the data for the retrieved assets
			if( _assetIds == null ) {

				// we only need to do this if we did not already have
				// asset ids to begin with
				_assetIds = AssetEntityUtil.getIdsFromAssetEntityArray(nonNullAssets);
			}
			
			// For containers missing a thumbnail or preview content id, explicit object ids take
			// priority and the container type's defaults fill whatever is still null.
			if( _retrievalRequest.isResolveThumbnailsForContainers() ) {
				for( AssetEntity a : nonNullAssets ) {
					// Only containers missing at least one of the two content ids are touched;
					// containers that already have both keep them.
					if( a instanceof ContainerEntity && ( a.getThumbnailContentId() == null || 
							a.getPreviewContentId() == null ) ) {
						ContainerEntity c = (ContainerEntity) a;
						ContainerType containerType = c.getContainerTableEntity().getContainerType().getContainerType();
						// A set thumbnail object id replaces the thumbnail content id even when
						// one already exists. That can happen when only the preview was missing,
						// for example thumbnail content A, object B, preview null: the thumbnail
						// becomes B.
						if( c.getThumbnailObjectId() != null ) {
							c.setThumbnailContentId(c.getThumbnailObjectId());
						}
						
						// Reached with a null thumbnail only when neither a content id nor an
						// object id existed; the type default is then used.
						if( c.getThumbnailContentId() == null ) {
							c.setThumbnailContentId(containerType.getThumbNailId());
						}
						
						if( c.getPreviewObjectId() != null ) {
							c.setPreviewContentId(c.getPreviewObjectId());
						}
						
						// The same fallback for previews: object id first, then the container
						// type's preview id.
						if( c.getPreviewContentId() == null ) {
							c.setPreviewContentId(containerType.getPreviewId());
						}
					}
				}
			}


			// Metadata is loaded before the video step at the end. populateVideoData merges into
			// whatever metadata object this step leaves on the asset.
			if( _retrievalRequest.shouldLoadMetadata() ) {
				loadMetadata(nonNullAssets);
			}
	
			// Any load failure here throws, which aborts the whole task.
			if( _retrievalRequest.shouldLoadSecurityPolicies() ) {
				loadSecurityPolicies(nonNullAssets);
			}
	
			// Content info is also loaded when full text is wanted. The text step near the end
			// only writes into an existing master content entry.
			if( _retrievalRequest.shouldLoadAssetContentInfo() || _retrievalRequest.shouldLoadAssetContentWithText() ) {
				loadContentInfo(nonNullAssets, _retrievalRequest.getContentDataRequest());
			}
	
			if( _retrievalRequest.shouldLoadDestinationLinks() ) {
				loadLinks(nonNullAssets);
			}
	
			// Rendition entities are loaded when any of the four rendition kinds is requested,
			// even if no bytes are wanted.
			if( _retrievalRequest.shouldLoadThumbnailAndKeywordInfo() || _retrievalRequest.shouldLoadPreviewAndSynopsisInfo() || _retrievalRequest.getLoadPdfPreviewInfo() || _retrievalRequest.getLoadMacResourceInfo() ) {
				loadRenditions(nonNullAssets);
				
				// Bytes are fetched only when both the info flag and the matching bytes flag are
				// set.
				boolean loadThumb = _retrievalRequest.shouldLoadThumbnailAndKeywordInfo() && _retrievalRequest.shouldLoadThumbnailBytes();
				boolean loadPreview = _retrievalRequest.shouldLoadPreviewAndSynopsisInfo() && _retrievalRequest.shouldLoadPreviewBytes();
				
				if( loadThumb || loadPreview ) {
					if(debug) log.debug("Loading previews...");
					// Runs after loadRenditions, which loads the rendition entities first.
					loadPreviewContent(nonNullAssets, loadThumb, loadPreview);
				}
				
				// ensure thumb/preview data is synchronized with asset
				// in data object
				for( int i = 0; i < nonNullAssets.length; i++ ) {
					// Done after renditions and bytes so that each entity's rendition data is
					// copied onto its Asset before returning.
					nonNullAssets[i].synchronizeEntityDataWithAsset(); 
				}
			}

			if( _retrievalRequest.shouldLoadVocabularyTerms() ) {
				loadVocabulary(nonNullAssets);
			}
	
			if( _retrievalRequest.isLoadCreativeReviewInfo() ) {
				loadCreativeReviewInfo(nonNullAssets, _retrievalRequest.getCreativeReviewId());
			}
			
	
			// Stays null unless the path is requested; loadInheritedMetadata receives it either
			// way.
			Map<TeamsIdentifier, List<ContainerPath>> containerPaths = null;
			if( _retrievalRequest.isLoadPath() ){
				// Built from _assetIds, which in the id-based case may include ids whose entities
				// came back null.
				NestedTreeUtils.UoiList list = new NestedTreeUtils.UoiList(Arrays.asList(_assetIds));
				GetPathTask pathTask = new GetPathTask(list);
				containerPaths = pathTask.execute(request, session).getResultObject();
				for(AssetEntity assetEntity:nonNullAssets){
					// Keyed by entity id. An asset with no entry gets a null path list.
					assetEntity.getAsset().setPathList(containerPaths.get(assetEntity.getEntityId()));
				}
			}		

			// Runs after the path step so the paths just computed can be reused here.
			if( _retrievalRequest.isLoadInheritedMetadata() ) {
				loadInheritedMetadata(nonNullAssets, containerPaths);
			}
			
			if( _retrievalRequest.isLoadIsSubscribed() ) {
				loadIsSubscribedInfo(nonNullAssets);
				
			}
			
			if( _retrievalRequest.shouldLoadAssetContentWithText() ) {
				// One bulk lookup of text, capped at getMaxContentLimit bytes. An asset whose id
				// has no entry gets null text.
				Map<AssetIdentifier, String> assetIdMap = ContentInfoEntityStorageManager.getInstance().getFullTextContent(_assetIds, getMaxContentLimit(), request.getStorageContext());
				for( AssetEntity assetEntity : nonNullAssets) {
					// Only assets whose content info and master content were loaded receive text;
					// others are skipped.
					if( assetEntity.getAsset().getAssetContentInfo() != null && assetEntity.getAsset().getAssetContentInfo().getMasterContent() != null ) {
						assetEntity.getAsset().getAssetContentInfo().getMasterContent().setTextContent(assetIdMap.get(assetEntity.getAsset().getAssetId()));
					}
				}
			}
			
			// Child counts are loaded only when the request names a count type, and only
			// containers are affected.
			if( _retrievalRequest.geContainerChildCountType() != null ) {
				//containers child counts
				loadContainersChildCounts(nonNullAssets, request, session);
			}
			// Runs for every non-empty batch regardless of request flags. It does nothing unless
			// some asset's content type is VIDEO or AUDIO.
			this.populateVideoData(nonNullAssets, request, session);
			
		}  else {
			// Logged only when no entity came back non-null; the result still carries the original
			// array.
			log.info("No assets found.");
		}

		TaskResult<AssetEntity[]> result = new TaskResult<AssetEntity[]>();
		// Returns the unfiltered array, with nulls in the same positions that retrieval gave.
		result.setResultObject(allAssets);
  if(log.isDebugEnabled()) log.debug("<<executeTask()");
		return result;
	}


	/**
	 * @return the maximum number of bytes of text content to retrieve
	 */
	private int getMaxContentLimit() {
		String component = "COMMON";
		String key = "SERVER";
		String name = "TEXT_CONTENT_RETRIEVAL_MAX";
		// The value is in megabytes, with a default of 10, which gives 10485760 bytes.
		int sizeInMb = Preferences.getIntPreference(component, key, name, 10);

		// negative values are treated as zero
		if( sizeInMb < 0 ) {
			// A negative value becomes 0, so a misconfigured setting yields a zero-byte limit
			// instead of a negative one.
			sizeInMb = 0;
		}

		// overflow check: if conversion to bytes would go above the int
		// limit, then just return max int
		if( ( Integer.MAX_VALUE / MEGA_BYTE ) < sizeInMb ) {
			return Integer.MAX_VALUE;
		} else { 
			return sizeInMb * MEGA_BYTE;
		}
	}


	/**
	 * 
	 * Method will load the streaming url, progressive download url for video and audio assets.
	 * Additional metadata needs to be retrieved, which includes 
	 * <ul>
			<li>Frame rate -METADATA_FIELD_ID__VIDEO_FRAMERATE</li>
			<li>Frame width -METADATA_FIELD_ID_VIDEO_FRAME_WIDTH</li>
			<li>Frame height -METADATA_FIELD_ID_VIDEO_FRAME_HEIGHT</li>
			<li>Aspect ratio -METADATA_FIELD_ID__VIDEO_ASPECT_RATIO</li>
	</ul>
	 * 
	 * @param nonNullAssets
	 * @param request
	 * @param session
	 * @throws BaseTeamsException
	 */
	@SuppressWarnings( { "unchecked", "deprecation" })
	private void populateVideoData(AssetEntity[] nonNullAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if( log.isDebugEnabled() ) {
			log.debug(">>populateVideoData()");
		}

		// Collects the audio and video assets; the type test is case-insensitive and entities with
		// a null Asset are skipped.
		List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>();

		//create the asset entity array of audio or video assets
		for( AssetEntity assetEntity : nonNullAssets ) {
			Asset asset = assetEntity.getAsset();
			if( asset != null && ( "VIDEO".equalsIgnoreCase(asset.getContentType()) || "AUDIO".equalsIgnoreCase(asset.getContentType()) ) ) {
				assetEntityList.add(assetEntity);
			}
		}

		if( assetEntityList != null && assetEntityList.size() > 0 ) { //video/audio assets exists

			// Eleven fields fetched in a single bulk call for all audio and video assets. The
			// internal low-res location is only used to build URLs and is removed again
			// afterwards.
			List<TeamsIdentifier> metadataFieldIds = new ArrayList<TeamsIdentifier>();
			metadataFieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_WIDTH);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_HEIGHT);
			metadataFieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_MSEC);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_MSEC);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);
			metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);

			// Fetched through the metadata delegate, so a delegate installed through the setter
			// also serves this lookup.
			AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadataTask(assetEntityList.toArray(new AssetEntity[0]), metadataFieldIds.toArray(new TeamsIdentifier[0]), request, session);
			// Template of the requested ids. metadataFieldIds is reset from it at the top of each
			// loop pass, so removals for one asset don't carry over to the next.
			List<TeamsIdentifier> requestedFieldIds = new ArrayList<TeamsIdentifier>(metadataFieldIds);

			for( AssetEntity assetEntity : assetEntityList ) {
				Asset asset = assetEntity.getAsset();
				// This asset's collection from the bulk result; later steps on this asset use it
				// as their working collection.
				MetadataCollection metadataCollection = (MetadataCollection) assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId( assetEntity.getAsset().getAssetId());
				metadataFieldIds.clear();
				metadataFieldIds.addAll(requestedFieldIds);

				if( log.isDebugEnabled() ) {
					log.debug("Asset[" + asset.getName() + "] content type is -> " + asset.getContentType());
					log.debug("Asset[" + asset.getName() + "] content sub type is ->" + asset.getContentSubType());
				}

				// URLs must be built before the next line removes the location element, because
				// buildUrls reads that field.
				buildUrls(asset, metadataCollection);

				// The internal location is removed so it is never merged into the asset's visible
				// metadata.
				metadataCollection.removeMetadataElement(metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION));

				// metadataFieldIds is reset for each asset, so removals here and below apply only
				// to the current asset.
				metadataFieldIds.remove(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);

				// Audio keeps only the low-res MIME type, both in the working collection and in
				// the field list, so frame and timing fields are dropped for audio.
				if( "AUDIO".equalsIgnoreCase(asset.getContentType()) ) {
					MetadataElement mimeTypeMetadataElement = (MetadataElement) metadataCollection.findElementById(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);
					metadataCollection = new MetadataCollection();
					metadataCollection.addMetadataElement(mimeTypeMetadataElement);
					metadataFieldIds.clear();
					metadataFieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);
				}
				// For a clip, the parent's id is read from the bulk result. The parent's frame,
				// aspect and MIME fields are then merged into the clip's working collection.
				if( "CLIP".equalsIgnoreCase( asset.getContentSubType() ) ) { //clip
					//get the parent id of the clip

					MetadataValue metadataValue = (MetadataValue) ((MetadataCollection) assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(asset.getAssetId())).getValueForField(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);

					//get the asset id of the parent
					AssetIdentifier parentAssetId = new AssetIdentifier(metadataValue.getStringValue());

					//now get more info from the parent and merge with clip's metadata
					//we need only remaining few and not all metadata fields as clip itself contains most required fields
					List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
					fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);
					fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_WIDTH);
					fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_HEIGHT);
					fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO);
					fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);

					try {
						// A separate task run for each clip, outside the delegate, fetching only
						// five fields of the parent.
						RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(parentAssetId.asAssetIdArray(), fieldIds.toArray(new TeamsIdentifier[0]));
						TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataTask.execute(request, session);
						AssetIdMap<MetadataCollection> metadataCollectionMap = taskResult.getResultObject();

						MetadataCollection mc = (MetadataCollection) metadataCollectionMap.getAssociatedObjectForAssetId(parentAssetId);
						// A parent without metadata leaves the clip's collection unchanged.
						if( mc != null ) {
							MetadataUtils.mergeMetadataCollections(metadataCollection, mc, true);
						}
					} catch (BaseTeamsException bte) {
						// A failed parent lookup is only logged; the clip keeps its own values and
						// processing continues.
						log.error("An error occur while retrieving the metedata of the video asset");
					}
				}

				// There are three cases: a MetadataModel gets the fields grouped by category, a
				// plain collection has them merged in, and null metadata is simply replaced.
				MetadataCollection assetMetadataCollection = asset.getMetadata();
				if( assetMetadataCollection != null ) {
					if( assetMetadataCollection instanceof MetadataModel ) {
						// Maps each category to the still-listed fields it contains, with the
						// video attributes category taking priority; see
						// retrieveCategoriesForFields.
						Map<MetadataCategory, List<TeamsIdentifier>> metadataCategoryToFieldsMap = retrieveCategoriesForFields(metadataFieldIds, request);
						if( metadataCategoryToFieldsMap != null && metadataCategoryToFieldsMap.size() > 0 ) {
							for( MetadataCategory metadataCategory : metadataCategoryToFieldsMap.keySet() ) {
								TeamsIdentifier categoryId = metadataCategory.getId();
								// A fresh category with the stored category's name, id and legacy
								// id, holding this asset's elements for the fields mapped to it.
								MetadataCategory newMetadataCategory = new MetadataCategory();
								newMetadataCategory.setName(metadataCategory.getName());
								newMetadataCategory.setId(categoryId);
								newMetadataCategory.setLegacyId(metadataCategory.getLegacyId());
								List<TeamsIdentifier> fieldIds = metadataCategoryToFieldsMap.get(metadataCategory);
								for( TeamsIdentifier fieldId : fieldIds ) {
									newMetadataCategory.addMetadataElement(metadataCollection.findElementById(fieldId));
									// Removing each placed field stops the fallback category below
									// from adding it a second time.
									metadataFieldIds.remove(fieldId);
								}

								MetadataElement metadataElement = assetMetadataCollection.findElementById(categoryId);
								// The new category is added only if the model lacks that category
								// id. If it already exists, only clips merge into it; for other
								// assets the existing category is left as it is.
								if( metadataElement == null ) {
									assetMetadataCollection.addMetadataElement(newMetadataCategory);
								} else if( "CLIP".equalsIgnoreCase(asset.getContentSubType()) && metadataElement != null && metadataElement instanceof MetadataCategory ) {
									MetadataUtils.mergeMetadataCollections((MetadataCategory) metadataElement, newMetadataCategory, true);
								}
							}
						}

						// Fields not found in any stored category go into a synthetic
						// video-attributes category; elements missing from this asset's collection
						// are skipped.
						if( metadataFieldIds != null && metadataFieldIds.size() > 0 ) {
							MetadataCategory newMetadataCategory = new MetadataCategory();							
							newMetadataCategory.setName("System Video Attributes");							
							newMetadataCategory.setId(new TeamsIdentifier("ELDANEX.CATEGORY.X VIDEO ATTRIBUTES"));

							for( TeamsIdentifier metadataFieldId : metadataFieldIds ) {
								MetadataElement metadataElement = metadataCollection.findElementById(metadataFieldId);
								if( metadataElement != null ) {
									newMetadataCategory.addMetadataElement(metadataElement);
								}
							}

							assetMetadataCollection.addMetadataElement(newMetadataCategory);
						}
					} else { //if asset's metadata is of metadata collection type
						// A plain collection gets the video fields merged in, passing false where
						// the clip merge passes true.
						MetadataUtils.mergeMetadataCollections(assetMetadataCollection, metadataCollection, false);
					}
				} else { //meaning asset's metadata is null
					// No metadata was loaded, so the working collection (trimmed as above) becomes
					// the asset's metadata.
					asset.setMetadata(metadataCollection);
				}
			}
		}
		if( log.isDebugEnabled() ) {
			log.debug("<<populateVideoData()");
		}
	}


	@SuppressWarnings( { "deprecation", "unchecked" })
	private Map<MetadataCategory, List<TeamsIdentifier>> retrieveCategoriesForFields(List<TeamsIdentifier> metadataFieldIds, TaskRequest request) throws BaseTeamsException {
		if( log.isDebugEnabled() ) {
			log.debug(">>retrieveCategoriesForFields()");
		}

		// The result maps each category to the field ids it will hold. Fields that belong to no
		// category are left out, and the caller handles them.
		Map<MetadataCategory, List<TeamsIdentifier>> metadataCategoryToFieldsMap = new HashMap<MetadataCategory, List<TeamsIdentifier>>();
		// Working list of ids not yet assigned; the caller's list is not modified.
		List<TeamsIdentifier> idsToProcess = new ArrayList<TeamsIdentifier>(metadataFieldIds);

		// The video attributes category is checked first, so a field that it shares with other
		// categories goes there.
		TeamsIdentifier videoAttributesIdentifier = new TeamsIdentifier("ELDANEX.CATEGORY.VIDEO ATTRIBUTES");
		MetadataCategoryEntity videoMetadataCategoryEntity = null;

		// A raw map from category id to entity, used only to find the video attributes category.
		Map categoryIdToMetadateCategoryEntityMap = MetadataEntityStorageManager.getInstance().retrieveCategoryIdToMetadataCategoryEntityMap(request.getStorageContext());
		if( categoryIdToMetadateCategoryEntityMap != null ) {
			videoMetadataCategoryEntity = (MetadataCategoryEntity) categoryIdToMetadateCategoryEntityMap.get(videoAttributesIdentifier);
		}

		if( videoMetadataCategoryEntity != null ) {
			MetadataCategory videoAttributesCategory = videoMetadataCategoryEntity.getCategory();
			// Every listed field present in the video attributes category is assigned to it and
			// removed from the pending ids.
			for( TeamsIdentifier metadataFieldId : metadataFieldIds ) {
				if( videoAttributesCategory.findElementById(metadataFieldId) != null ) {
					List<TeamsIdentifier> fieldIdList = metadataCategoryToFieldsMap.get(videoAttributesCategory);
					if( fieldIdList == null ) {
						fieldIdList = new ArrayList<TeamsIdentifier>();
						metadataCategoryToFieldsMap.put(videoAttributesCategory, fieldIdList);
					}

					fieldIdList.add(metadataFieldId);
					idsToProcess.remove(metadataFieldId);
				}
			}

		}

		// The remaining ids are scanned against every other category, and a field goes to the
		// first category that contains it. For example, with A and B pending, where category 1 has
		// A and category 2 has A and B, A goes to 1 and only B goes to 2.
		if( idsToProcess != null && idsToProcess.size() > 0 ) {
			MetadataCategoryEntity[] categories = MetadataEntityStorageManager.getInstance().retrieveAllCategories(request.getStorageContext());

			if( categories != null ) {
				for( MetadataCategoryEntity metadataCategoryEntity : categories ) {
					MetadataCategory metadataCategory = metadataCategoryEntity.getCategory();
					// iterate the categories to find the ones that contain the remaining fields
					if( !videoAttributesIdentifier.equals(metadataCategory.getId()) ) { //means its not video attributes
						// Stays null when this category contains none of the pending ids, so
						// nothing is removed.
						List<TeamsIdentifier> fieldIdList = null;
						for( TeamsIdentifier metadataFieldId : idsToProcess ) {
							if( metadataCategory.findElementById(metadataFieldId) != null ) {
								fieldIdList = metadataCategoryToFieldsMap.get(metadataCategory);
								if( fieldIdList == null ) {
									fieldIdList = new ArrayList<TeamsIdentifier>();
									metadataCategoryToFieldsMap.put(metadataCategory, fieldIdList);
								}

								fieldIdList.add(metadataFieldId);
							}
						}

						if( fieldIdList != null ) {
							// Ids claimed by this category are removed before the next category is
							// checked; this is what makes the first match win.
							idsToProcess.removeAll(fieldIdList);

							if( idsToProcess == null || idsToProcess.size() == 0 ) {
								// Stops scanning categories once every field has been placed.
								break;
							}
						}
					}
				}
			}
		}

		if(log.isDebugEnabled()) log.debug("<<retrieveCategoriesForFields()");
		return metadataCategoryToFieldsMap;
	}


	/**
	 * Build the streaming and progressive download urls from the asset and metadata
	 * 
	 * @param asset
	 * @param metadataCollection
	 */
	private void buildUrls(Asset asset, MetadataCollection metadataCollection) {
		if( log.isDebugEnabled() ) {
			log.debug(">>buildUrls()");
		}

		// Nothing changes unless the collection, the location field and its string value are all
		// present; the asset's URLs then stay as they were.
		if( metadataCollection != null ) {
			MetadataField metadataField = (MetadataField) metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
			if( metadataField != null ) {

				String streamingUrl = null;
				String progressiveDownloadUrl = null;
				MetadataValue value = (MetadataValue) metadataField.getValue();
				if( value != null && value.getStringValue() != null ) {
					// Each URL is the base plus "/" plus the stored location. A base of B and a
					// location of v1 give B/v1.
					if( "VIDEO".equalsIgnoreCase( asset.getContentType() ) ) { //video asset
						// An empty or unset base leaves that URL null, even when the location is
						// known.
						if( !StringUtils.isEmpty(VIDEO_BASE_URL) ) {
							streamingUrl = ( VIDEO_BASE_URL + "/" + value.getStringValue() );
						}

						if( !StringUtils.isEmpty(VIDEO_PROGRESSIVE_DOWNLOAD_URL) ) {
							progressiveDownloadUrl = ( VIDEO_PROGRESSIVE_DOWNLOAD_URL + "/" + value.getStringValue() );
						}
					} else if( "AUDIO".equalsIgnoreCase( asset.getContentType() ) ) { //audio content

						if( !StringUtils.isEmpty(AUDIO_BASE_URL) ) {
							streamingUrl = ( AUDIO_BASE_URL + "/" + value.getStringValue() );
						}

						if( !StringUtils.isEmpty(AUDIO_PROGRESSIVE_DOWNLOAD_URL) ) {
							progressiveDownloadUrl = ( AUDIO_PROGRESSIVE_DOWNLOAD_URL + "/" + value.getStringValue() );
						}
					}	
					
					if(log.isDebugEnabled()) {
						log.debug("Streaming URL: " + streamingUrl);
						log.debug("Progressive Download URL: " + progressiveDownloadUrl);
					}

					// Both setters always run here, so a URL whose base is unset is overwritten
					// with null.
					asset.setStreamingUrl(streamingUrl);
					asset.setProgressiveDownloadUrl(progressiveDownloadUrl);
				}

			}
		}

		if( log.isDebugEnabled() ) {
			log.debug("<<buildUrls()");
		}
	}

	
	/**
	 * This method get container child counts for selected permission.
	 * 
	 * 
	 * @param nonNullAssets - collection of assets to load data for.
	 * @param request - task request
	 * @param session - session information.
	 * 
	 * @throws BaseTeamsException - exception.
	 */
	@SuppressWarnings( {"deprecation", "unchecked"})
	private void loadContainersChildCounts(AssetEntity[] nonNullAssets, TaskRequest request, SecuritySession session) throws BaseTeamsException {

		if( log.isDebugEnabled() ) {
			log.debug(">>loadContainersChildCounts()");
		}
		
		// Only assets whose Asset is a Container take part; the other entities in the batch are
		// ignored.
		List<TeamsIdentifier> containerIds = new ArrayList<TeamsIdentifier>();
		//collect only container ids
		for( AssetEntity assetEntity : nonNullAssets ) {
			Asset asset = assetEntity.getAsset();
			if( asset instanceof Container ) { //means its a container
				containerIds.add(asset.getAssetId());
			}
		}

		// Counts are restricted to children visible under the view permission, using the count
		// type from the request.
		GetMapOfChildCountTask getMapOfChildCountTask = new GetMapOfChildCountTask(containerIds, ContainerConstants.ChildFilter.PERMISSION_VIEW, _retrievalRequest.geContainerChildCountType(), false);
		// Runs even when the batch contains no containers, in which case the id list is empty.
		TaskResult<Map<String, Map<String, Long>>> taskResult = getMapOfChildCountTask.execute(request, session);
		Map<String, Map<String, Long>> containerMapForChildCounts = taskResult.getResultObject();

		for( AssetEntity assetEntity : nonNullAssets ) {
			Asset asset = assetEntity.getAsset();
			if( asset instanceof Container ) { //means its a container, so set its child counts
				Container container = (Container) asset;
				
				// The result map is keyed by the container id as a string, not by the identifier
				// object.
				Map<String, Long> childCounts = containerMapForChildCounts.get(container.getAssetId().asString());
				
				// A container with no entry, or an empty one, keeps whatever child counts it
				// already had.
				if(childCounts != null && childCounts.size() > 0) {
					ContainerChildCounts containerChildCounts = new ContainerChildCounts();
					// The asset, container and total counts are read from the three named entries
					// of the inner map.
					containerChildCounts.setAssetCount(childCounts.get(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS.name()).longValue());
					containerChildCounts.setContainerCount(childCounts.get(ContainerConstants.ChildTypeCounts.CHILD_CONTAINERS.name()).longValue());
					containerChildCounts.setTotalChildCount(childCounts.get(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS_AND_CONTAINERS.name()).longValue());
					container.setContainerChildCounts(containerChildCounts);
					
				}
			}
		}
		if( log.isDebugEnabled() ) {
			log.debug("<<loadContainersChildCounts()");
		}
	}

	/******************************************************************************
	* Private Methods
	 ******************************************************************************/
	private void loadInheritedMetadata(AssetEntity[] nonNullAssets, Map<TeamsIdentifier, List<ContainerPath>> containerPaths) throws BaseTeamsException {
		// The inherited-metadata request is optional. Without it, no model-to-fields map is passed
		// and private containers are not ignored.
		InheritedMetadataLoadRequest inheritedMetadataLoadRequest = _retrievalRequest.getInheritedMetadataRequest();
		Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFieldsMap = null;
		boolean ignoreInheritedMetadataForPrivateContainers = false;
		
		// if passed, get the model to fields map to determine which metadata to load for
		if( inheritedMetadataLoadRequest != null ) {
			modelToFieldsMap = inheritedMetadataLoadRequest.getModelToFieldsMap();
			ignoreInheritedMetadataForPrivateContainers = inheritedMetadataLoadRequest.isIgnorePrivateInheritedMetadata();
		}
		
		// The first pass yields one inherited MetadataCollection per asset, keyed by entity id.
		GetInheritedMetadataTask task = new GetInheritedMetadataTask(modelToFieldsMap, AssetEntityUtil.getIdsFromAssetEntityArray(nonNullAssets),ignoreInheritedMetadataForPrivateContainers);
		TaskResult<Map<TeamsIdentifier, MetadataCollection>> result = task.execute(_request, _session);
		
		// if something went wrong, throw an error
		if( !result.isResultSuccessful() ) {
			log.warn("Inherited metadata retrieval failed.");
			throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load inherited metadata ", result.getResultDetails());
		}
	
		// set the metadata collection into the correct asset
		for( AssetEntity a : nonNullAssets ) {
			MetadataCollection c = result.getResultObject().get(a.getEntityId());
			if( c != null ) {
				// Assets without an entry keep their previous inherited collection.
				a.getAsset().setInheritedMetadataCollection(c);
			}
		}
	
		//setting the metadata collection for multiple nodes and terms
	
		GetInheritedMetadataCollectionTask getInheritedMetadataCollectionTask = new GetInheritedMetadataCollectionTask(modelToFieldsMap, AssetEntityUtil
				.getIdsFromAssetEntityArray(nonNullAssets), containerPaths ,ignoreInheritedMetadataForPrivateContainers);
		// The second pass yields a list of inherited collections per asset and uses the container
		// paths from the path step; these are null when the path was not requested.
		TaskResult<Map<TeamsIdentifier, List<InheritedMetadataCollection>>> taskResult = getInheritedMetadataCollectionTask.execute(_request, _session);
		
		// if something went wrong, throw an error
		if( !taskResult.isResultSuccessful() ) {
			log.warn("Inherited metadata retrieval failed.");

			throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load inherited metadata ", taskResult.getResultDetails());
		}
		// set the metadata collection into the correct asset
		for( AssetEntity a : nonNullAssets ) {
			// Looked up by entity id, just like the first pass; assets without an entry are left
			// unchanged.
			List<InheritedMetadataCollection> c = taskResult.getResultObject().get(a.getEntityId());
			if( c != null ) {
				a.getAsset().setInheritedMetadataCollections(c);
			}
		}
		
	}


	private void loadPreviewContent(AssetEntity[] assets, boolean loadThumb, boolean loadPrev) throws BaseTeamsException {
  if(log.isDebugEnabled()) log.debug(">>loadPreviewContent()");
		// The same content request used for content info, forwarded to the byte loader.
		ContentDataRequest contentDataRequest = _retrievalRequest.getContentDataRequest();
		TaskResult res = getRetrieveAssetInfoDelegateInterface().loadRenditionContentBytes(_request, assets, loadThumb, loadPrev, contentDataRequest, _session);

		if( !res.isResultSuccessful() ) {
			// A failure is tolerated, with a warning, only when the bulk action is
			// CONTINUE_AND_PROCESS_REMAINING or DEFAULT_HANDLING; any other action throws.
			if( _request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING && _request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING ) {

				throw new BaseTeamsException("message.error.default", "Unable to load preview content");
			}

			log.warn("One or more assets failed preview content retrieval.");
		}
  if(log.isDebugEnabled()) log.debug("<<loadPreviewContent()");
	}


	@SuppressWarnings( { "deprecation", "unused" })
	private void loadMetadata(AssetEntity[] assets) throws BaseTeamsException {
		if(log.isDebugEnabled()) log.debug(">>loadMetadata()");
	
		TeamsTask metaTask = null;
		// These inputs are read up front. getMetadataRequest() is dereferenced, so it must be
		// non-null whenever metadata is requested.
		TeamsIdentifier[] metadataFields = _retrievalRequest.getMetadataFieldsToRetrieve();
		MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest = _retrievalRequest.getMetadataRetrievalRequest();
		MetadataTableSortRequest metadataTableSortRequest = _retrievalRequest.getTableSortRequest();
		MetadataModel[] metadataModelsToReturn = _retrievalRequest.getMetadataRequest().getMetadataModelsToReturn();

		
		TaskRequest request = _request;
		SecuritySession session = _session;
		TaskResult result = null;
		boolean warn = log.isWarnEnabled();
		AssetIdMap assetIdToMetadataCollectionMap = null;
	
		// Without explicit fields or a preference id, the order is: a property-based request
		// first, then model-based loading, otherwise nothing. Either of those two values switches
		// to the field/preference retrieval.
		if( _retrievalRequest.getMetadataFieldsToRetrieve() == null && _retrievalRequest.getMetadataRequest().getPreferenceId() == null ) {
			if( _retrievalRequest.getMetadataRetrievalRequest() != null ) {
				assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadataBaseOnPropertyTask(assets, metadataBasedOnAssetPropertyRequest, metadataTableSortRequest, request, session);
	
			} else if( _retrievalRequest.shouldLoadMetadataByModel() ) {
	
				// Model-based loading uses the assets' own models unless explicit models to return
				// were supplied.
				if( _retrievalRequest.getMetadataRequest().getMetadataModelsToReturn() == null ) {
	
					assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadatabaseOnModel(assets, metadataTableSortRequest, request, session);
	
				} else {
	
					assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadataBasedOnSuppliedModels(assets, metadataTableSortRequest, metadataModelsToReturn, request, session);
				}
	
			} else {
				log.info("AssetRetrievalRequest specified loading metadata but no metadata criteria was supplied.");
				// Returns early, so assets keep whatever metadata they already had.
				return;
			}
		} else {
	
			// Passes both the explicit fields and the preference id, either of which may be null,
			// plus whether to filter the fields by model.
			assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadataTask(assets, metadataFields, _retrievalRequest.getMetadataRequest().getPreferenceId(), _retrievalRequest.getMetadataRequest()
					.isFilterFieldsByModel(), metadataTableSortRequest, request, session);
	
		}
	
		// populate all assets with associated object
		for( int i = 0; i < assets.length; i++ ) {
	
			// Looked up by asset id. An asset missing from the map keeps its existing metadata,
			// and a warning is logged.
			MetadataCollection mc = (MetadataCollection) assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(assets[i].getAsset().getAssetId());
	
			if( mc != null ) {
	
				assets[i].getAsset().setMetadata(mc);
	
			} else {
	
				if( warn ) {
					log.warn("No metadata returned for asset " + assets[i].getEntityId());
				}
			}
		}
	
		if(log.isDebugEnabled()) log.debug("<<loadMetadata()");
	}

	private void loadLinks(AssetEntity[] assets) throws BaseTeamsException {
		if(log.isTraceEnabled()) log.trace(">>loadLinks()");
		// The link type ids come straight from the request.
		TeamsIdentifier[] linkIds = _retrievalRequest.getLinkTypeIds();
		
		TaskRequest request = _request;
		SecuritySession session = _session;
		TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveLinks(assets, linkIds, request, session);
	
		// Failure throws, aborting the task, unlike the rendition steps, which can tolerate
		// errors.
		if( !result.isResultSuccessful() ) {
			log.warn("Unable to load links");
			throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to load links");
		}
	
		LinkEntity[] links = (LinkEntity[]) result.getResultObject();
	
		// add links to their respective assets
		if( links != null && links.length > 0 ) {
			boolean debug = log.isDebugEnabled();
			Asset srcAsset;
			Link link;
			// Maps asset id to Asset so each link can be matched to its source in the batch.
			Map assetMap = AssetEntityUtil.buildAssetIdToAssetMap(assets);
			
			for( int i = 0; i < links.length; i++ ) {
	
				// get the asset that is the link source
				link = ( links[i] ).getLink();
	
				srcAsset = (Asset) assetMap.get(link.getLinkSourceId());
	
				// Links whose source is not in this batch are skipped with a warning.
				if( srcAsset == null ) {
					log.warn("A link with id " + link.getLinkId() + " was found but no source asset could be found.");
					continue;
				}
	
				// initialize link collection
				if( srcAsset.getLinks() == null ) {
					// The collection is created on the first link for that asset.
					srcAsset.setLinks(new LinkCollection(srcAsset.getAssetId()));
				}
	
				// add the link to the source asset's link collection
				srcAsset.getLinks().addLink(link);
	
				if( debug ) {
					log.debug("Added link " + link);
				}
	
			}
		} else {
			log.debug("No links found");
		}
	
		// all assets get a link collection, regardless of whether or not they
		// have links
		Asset asset;
		// Every asset ends up with a non-null LinkCollection, which is empty when no links were
		// found.
		for( int i = 0; i < assets.length; i++ ) {

			asset = assets[i].getAsset();
			if( asset.getLinks() == null ) {
				asset.setLinks(new LinkCollection(asset.getAssetId()));
			}
		}
	
		if(log.isTraceEnabled()) log.trace("<<loadLinks()");
	}
	
	private void loadSecurityPolicies(AssetEntity[] assets) throws BaseTeamsException {
		if(log.isTraceEnabled()) log.trace(">>loadSecurityPolicies()");
		
		// Runs the policy task directly, not through a delegate, so replacing delegates does not
		// affect this step.
		RetrieveSecurityPoliciesForAssetsTask policyTask = new RetrieveSecurityPoliciesForAssetsTask(assets);
		TaskResult result = policyTask.execute(_request, _session);
	
		if( !result.isResultSuccessful() ) {
			log.warn("Unable to load security policies");
			throw new BaseTeamsException("messsage.error.asset.cant-load-security-data", "Unable to load security policies");
		}
	
		AssetIdMap map = (AssetIdMap) result.getResultObject();
	
		for( int i = 0; i < assets.length; i++ ) {
	
			SecurityPolicy[] policies = (SecurityPolicy[]) map.getAssociatedObjectForAssetId(assets[i].getAsset().getAssetId());
			// An asset with no policies gets an empty array, so callers never see null after this
			// step.
			if( policies == null ) {
				policies = new SecurityPolicy[0];
			}
			assets[i].getAsset().setSecurityPolicies(policies);
		}
	
		if(log.isTraceEnabled()) log.trace("<<loadSecurityPolicies()");
	}
	
	private void loadContentInfo(AssetEntity[] assets, ContentDataRequest contentDataRequest) throws BaseTeamsException {
		if(log.isTraceEnabled()) log.trace(">>loadContentInfo()");
		
		TaskRequest request = _request;
		SecuritySession session = _session;
		// Called with the same content request that the preview-bytes step later reuses.
		TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveAssetContentInfo(assets, contentDataRequest, request, session);
	
		if( !result.isResultSuccessful() ) {
			log.warn("Unable to load content info");
			throw new BaseTeamsException("messsage.error.asset.cant-load-content-info", "Unable to load content info");
		}
	
		AssetIdMap assetMap = (AssetIdMap) result.getResultObject();
	
		for( int i = 0; i < assets.length; i++ ) {
			Asset asset = assets[i].getAsset();
			AssetContentInfo info = (AssetContentInfo) assetMap.getAssociatedObjectForAssetId(asset.getAssetId());
	
			// Assets without an entry get an empty AssetContentInfo instead of null.
			if( info == null ) {
				info = new AssetContentInfo();
			}
	
			asset.setAssetContentInfo(info);
		}
	
		if(log.isTraceEnabled()) log.trace("<<loadContentInfo()");
	}
	
	private void loadRenditions(AssetEntity[] assets) throws BaseTeamsException {
		if(log.isDebugEnabled()) log.debug(">>loadRenditions()");
		
		TaskRequest request = _request;
		SecuritySession session = _session;
		// The default delegate reads its rendition flags from _retrievalRequest, not from
		// parameters.
		TaskResult result = getRetrieveAssetInfoDelegateInterface().loadRenditionEntities(assets, request, session);
		
		if( !result.isResultSuccessful() ) {
			// The same tolerance rule as loadPreviewContent: only the two lenient bulk actions
			// avoid an exception.
			if( _request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING && _request.getBulkErrorHandlingAction() != BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING ) {
				throw new BaseTeamsException("ComponentMsg131142", "Unable to load preview content");
			}
			log.warn("Previews were not loaded successfully.");
		}
		if(log.isDebugEnabled()) log.debug("<<loadRenditions()");
	}
	
	private void loadCreativeReviewInfo(AssetEntity[] assets, TeamsIdentifier contextualReviewId) throws BaseTeamsException {
		if(log.isDebugEnabled()) log.debug(">>loadCreativeReviewInfo()");
		
		TaskRequest request = _request;
		SecuritySession session = _session;
		// Only the success flag is checked; the result object is not read here.
		TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveCreativeReviewInfo(assets, contextualReviewId, request, session);
	
		if( !result.isResultSuccessful() ) {
			log.warn("Unable to load creative review info");
			throw new BaseTeamsException("messsage.error.asset.cant-load-creativereview", "Unable to load creative review info");
		}
		
		if(log.isDebugEnabled()) log.debug("<<loadCreativeReviewInfo()");
	}
	
	/**
	 * Assets will have the subscription flag set on them based on user's settings.
	 * 
	 * @param assets
	 * @throws BaseTeamsException
	 */
	private void loadIsSubscribedInfo(AssetEntity[] assets) throws BaseTeamsException {
		if(log.isDebugEnabled()) log.debug(">>loadIsSubscribedInfo()");
		
		TaskRequest request = _request;
		SecuritySession session = _session;

		// The result is the set of subscribed asset ids within this batch.
		TaskResult<Set<AssetIdentifier>>result = getRetrieveAssetInfoDelegateInterface().retrieveIsSubscribedInfo(assets, request, session);
	
		if( !result.isResultSuccessful() ) {
			throw new BaseTeamsException("messsage.error.asset.cant-load-is-subscribed", "Unable to load is subscribed info");
		}
		
		Set<AssetIdentifier> subscribedAssetIdsSet = result.getResultObject();
		for(AssetEntity asset : assets){
			if(asset != null && asset.getAsset() != null){
				// True only when the asset's id is in the set; a null set marks every asset as not
				// subscribed.
				if(subscribedAssetIdsSet != null && subscribedAssetIdsSet.contains(asset.getAsset().getAssetId())){
					//set true if asset is subscribed
					asset.getAsset().setSubscribedTo(true);
				} else {
					//set false if asset is not subscribed to
					asset.getAsset().setSubscribedTo(false);
				}
			}
		}
		
		if(log.isDebugEnabled()) log.debug("<<loadIsSubscribedInfo()");
	}
	
	private void loadVocabulary(AssetEntity[] assets) throws BaseTeamsException {
		if(log.isTraceEnabled()) log.trace(">>loadVocabulary()");
		
		TaskRequest request = _request;
		SecuritySession session = _session;
		TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveTermAssignements(assets, request, session);
	
		if( !result.isResultSuccessful() ) {
			log.warn("Unable to load vocab terms");
			throw new BaseTeamsException("messsage.error.asset.cant-load-terms", "Unable to load vocab terms");
		}
	
		AssetIdMap assetMap = (AssetIdMap) result.getResultObject();
	
		Term term;
		List termEntityList;
		TermEntity[] termEntities;
		Term[] terms;
	
		// Cache keyed by term id across the whole batch. Each distinct term's path ids are loaded
		// once, and assets sharing a term share the same Term instance.
		Map<Long, Term> termMap = new HashMap<Long, Term>();
		
		for( int assetIdx = 0; assetIdx < assets.length; assetIdx++ ) {
			Asset asset = assets[assetIdx].getAsset();
	
			termEntityList = (List) assetMap.getAssociatedObjectForAssetId(asset.getAssetId());

			// No assignments means an empty array, so every processed asset gets a non-null term
			// array.
			if( termEntityList == null ) {
				terms = new Term[0];
	
			} else {
	
				// The map value is a raw list, copied to an array of TermEntity.
				termEntities = (TermEntity[]) termEntityList.toArray(new TermEntity[termEntityList.size()]);
				terms = new Term[termEntities.length];
	
				for( int termIdx = 0; termIdx < termEntities.length; termIdx++ ) {
	
					term = ( termEntities[termIdx] ).getTerm();
					// A term already seen for an earlier asset reuses the cached instance instead
					// of running another path-ids task.
					if( termMap.containsKey(term.getTermId().asLong()) ) {
						terms[termIdx] = (Term) termMap.get(term.getTermId().asLong());
					} else {
						// The first time a term is seen, a task runs to load its path ids, and the
						// result is then cached.
						terms[termIdx] = setChildrenIdsList(term, session);
						termMap.put(term.getTermId().asLong(), terms[termIdx]);
					}
					
				}
			}
	
			asset.setVocabTerms(terms);
		}
	
		if(log.isTraceEnabled()) log.trace("<<loadVocabulary()");
	}
	
	 /**
	  * Populates the path ids list of the passed in term
     * @param term
     * @param session
     * @return the passed in term
     */
    private Term setChildrenIdsList(Term term, SecuritySession session) {
        if(term != null) {
            //do not load children
            boolean loadChildren = false;
            //do not load asset count
            boolean loadAssetCount = false;
            //do not load synonyms
            boolean loadSynonyms = false;
            //do not load related terms
            boolean loadRelatedTerms = false;

            // All four optional loads are off because only the term's path ids are needed.
            TermDataRequest dataRequest = new TermDataRequest(loadChildren, loadAssetCount, loadSynonyms, loadRelatedTerms);

            //load the path ids for this term
            PopulatePathIdsForTermTask task;
            try {

                task = new PopulatePathIdsForTermTask(term, dataRequest);

                // Uses the stored task request together with the session passed in.
                TaskResult result = task.execute(_request, session);
                Term termWithPathIds = (Term) result.getResultObject();
                // Copies the path ids onto the original term, which is what gets returned and
                // cached, not the task's result object.
                term.setPathIdsList(termWithPathIds.getPathIdsList());
            }
            catch(BaseTeamsException e) {
                // On failure the term is returned without path ids and the error is only logged.
                log.error("Error while loading terms path ids list for TermId " + term.getTermId() + " PATH= " + term.getPath());
            }
        }
        
        return term;
    }
	
	private AssetEntity[] retrieveAssets() throws BaseTeamsException {
		if(log.isDebugEnabled()) log.debug(">>retrieveAssets()");
		AssetEntity[] assets = null;
		AssetIdentifier[] assetIds = _assetIds;
		SecuritySession securitySession = _session;
		StorageContext storageContext = _request.getStorageContext();
	
		// Sources are checked in priority order: preloaded entities, then ids, then the result
		// set.
		if( _preloadedAssets != null ) {
			
			assets = _preloadedAssets;
		
		} else if( _assetIds != null ) {
		
			assets = getRetrieveAssetEntityDelegateInterface().retrieveAssetById(assetIds, securitySession, storageContext);
	
		} else {
		
			int[] resultSetPositions = _resultSetPositions;
			int resultStartPostion = _resultSetStartPos;
			int resultEndPosition = _resultSetEndPos;
			int resultSetId = _resultSetId;
	
			log.debug("Loading from result set");
			// The explicit-position flag chooses between the positions list and the start/end
			// range of the same result set.
			if(_useExplicitPositions){
				assets = getRetrieveAssetEntityDelegateInterface().retrieveAssetsForPositionInResultSet(resultSetId, resultSetPositions, storageContext, securitySession);	
			} else {
				assets = getRetrieveAssetEntityDelegateInterface().retreiveAssetsByPositionInResultSet(resultSetId, resultStartPostion, resultEndPosition, storageContext, securitySession);
			}
			

		}
		
		if(log.isDebugEnabled()) log.debug("<<retrieveAssets()");
		return assets;
	}

	/**
	 * Clears out fields related to user asset parameters
	 */
	private void clearUserAssetParams() {
		// Resets the preloaded and id sources and the result-set id; the range bounds, positions
		// and flag are set by setResultSetInfo.
		_assetIds = null;
		_preloadedAssets = null;
		_resultSetId = 0;
		
	}

	/******************************************************************************
	* Property Accessors
	 *****************************************************************************/
	public void setAssetIds(AssetIdentifier[] identifiers) {
		// Clearing first ensures the ids are the only source left for retrieveAssets.
		clearUserAssetParams();
		_assetIds = identifiers;
	}

	public void setResultSetInfo(int resultSetId, int startPos, int endPos) {
		clearUserAssetParams();
		_resultSetId = resultSetId;
		_resultSetStartPos = startPos;
		_resultSetEndPos = endPos;
		// Clears any earlier positions and sets the flag so retrieveAssets uses the range call.
		_resultSetPositions = null;
		_useExplicitPositions = false;
	}

	public void setResultSetInfo(int resultSetId, int[] positions) {
		clearUserAssetParams();
		_resultSetId = resultSetId;
		_assetIds = null;
		// The flag makes retrieveAssets ignore the range bounds and pass these positions.
		_resultSetPositions = positions;
		_useExplicitPositions = true;
	}
	
	public void setRetrievalRequest(AssetDataLoadRequest request) {
		_retrievalRequest = request;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		// Only the load request is validated; whether an asset source was set is not checked here.
		super.assertParameterNotNull("assetRetrievalRequest", _retrievalRequest);
	}

/******************************************************************************
 * Delegate Management
******************************************************************************/	

	private RetrieveMetadataDelegateInterface getRetrieveMetadataDelegateInterface() {
		// Created on first use. A delegate set through the setter before then replaces the default
		// for both the metadata and video steps.
		if( _retrieveMetadataDelegateInterface == null ) {
			_retrieveMetadataDelegateInterface = new DefaultRetrieveMetadataDelegateInterface();
		}
		return _retrieveMetadataDelegateInterface;
	}
	/**
	 * Sets the delegate for retrieving metadata;
	 */
	protected void setRetrieveMetadataDelegateInterface(RetrieveMetadataDelegateInterface retrieveMetadataDelegateInterface){
		// Package-visible and replaceable at any time; later calls use the new delegate.
		_retrieveMetadataDelegateInterface = retrieveMetadataDelegateInterface;
	}
	
	/**
	 * Delegate interface to model different types of ways of loading metadata
	 * 
	 */
	public interface RetrieveMetadataDelegateInterface {
		/**
		 * The two model-based variants return maps of MetadataModel; loadMetadata reads all of
		 * them through a raw AssetIdMap.
		 */
		public AssetIdMap<MetadataModel> retrieveMetadataBasedOnSuppliedModels( AssetEntity[] assets, MetadataTableSortRequest metadataTableSortRequest, MetadataModel[] metadataModelsToReturn, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		public AssetIdMap<MetadataModel> retrieveMetadatabaseOnModel(AssetEntity[] assets, MetadataTableSortRequest metadataTableSortRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		public AssetIdMap<MetadataCollection> retrieveMetadataBaseOnPropertyTask(AssetEntity[] assets, MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest, MetadataTableSortRequest metadataTableSortRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] metadataFields, TeamsIdentifier preferenceId, boolean filterFieldsByModel, MetadataTableSortRequest metadataTableSortRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		/**
		 * This field-only overload, with no preference or sort, serves populateVideoData.
		 */
		public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] metadataFields, TaskRequest request, SecuritySession session) throws BaseTeamsException;		
	}
	
	/**
	 * Supports action required to retrieve metadata from the system
	 * 
	 * 
	 */
	private class DefaultRetrieveMetadataDelegateInterface implements RetrieveMetadataDelegateInterface{

		@SuppressWarnings("deprecation")
		@Override
		public AssetIdMap<MetadataModel> retrieveMetadataBasedOnSuppliedModels(AssetEntity[] assets, MetadataTableSortRequest metadataTableSortRequest, MetadataModel[] metadataModelsToReturn, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			// load the supplied metadata models for the identified assets
			log.debug("Loading supplied model metadata...");
			// Returns the models the caller supplied, filled for each asset, in sort order.
			TeamsTask metaTask = new RetrieveMetadataBasedOnSuppliedModelsTask(assets, metadataModelsToReturn, metadataTableSortRequest);
			return checkAndCastResultModel(request, session, metaTask);	
		}

		@SuppressWarnings("deprecation")
		@Override
		public AssetIdMap<MetadataModel> retrieveMetadatabaseOnModel(AssetEntity[] assets, MetadataTableSortRequest metadataTableSortRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			log.debug("Loading model metadata...");
			// Loads each asset's own model, with the table sort request applied.
			TeamsTask metaTask = new RetrieveMetadataBasedOnModelTask(assets, metadataTableSortRequest);
			return checkAndCastResultModel(request, session, metaTask);
		}

		@SuppressWarnings("deprecation")
		@Override
		public AssetIdMap<MetadataCollection> retrieveMetadataBaseOnPropertyTask(AssetEntity[] assets, MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest, MetadataTableSortRequest metadataTableSortRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			log.debug("Loading metadata from metadata request...");
			// Selects fields according to the property-based request.
			TeamsTask metaTask = new RetrieveMetadataBasedOnPropertyTask(assets, metadataBasedOnAssetPropertyRequest, metadataTableSortRequest);
			return checkAndCastResult(request, session, metaTask);
		}

		@SuppressWarnings("deprecation")
		@Override
		public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] metadataFields, TeamsIdentifier preferenceId, boolean filterFieldsByModel, MetadataTableSortRequest metadataTableSortRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			log.debug("Loading metadata from fields...");
			// Forwards the explicit fields, preference id, model filtering flag and sort request
			// unchanged.
			TeamsTask metaTask = new RetrieveMetadataTask(assets, metadataFields, preferenceId, filterFieldsByModel,metadataTableSortRequest);
			return checkAndCastResult(request, session, metaTask);
		}
		
		@Override
		@SuppressWarnings("deprecation")
		public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets, TeamsIdentifier[] metadataFields, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			log.debug("Loading metadata from fields...");
			// The plain form: only assets and field ids.
			TeamsTask metaTask = new RetrieveMetadataTask(assets, metadataFields);
			return checkAndCastResult(request, session, metaTask);
		}


		private AssetIdMap<MetadataCollection> checkAndCastResult(TaskRequest request, SecuritySession session, TeamsTask metaTask) throws BaseTeamsException {
			// A failed result throws an exception built from the bulk details; otherwise the
			// result object is cast without a check.
			TaskResult taskResult = metaTask.execute(request, session);
		
			if( taskResult != null && !taskResult.isResultSuccessful() ) {
				log.warn("Metadata retrieval failed.");
	
				throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
			}
		
			return (AssetIdMap<MetadataCollection>) taskResult.getResultObject();
		}

		private AssetIdMap<MetadataModel> checkAndCastResultModel(TaskRequest request, SecuritySession session, TeamsTask metaTask) throws BaseTeamsException {
			// Identical to checkAndCastResult except that the cast targets MetadataModel maps.
			TaskResult taskResult = metaTask.execute(request, session);
		
			if( taskResult != null && !taskResult.isResultSuccessful() ) {
				log.warn("Metadata retrieval failed.");
	
				throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
			}
		
			return (AssetIdMap<MetadataModel>) taskResult.getResultObject();
		}			
		
	}

/******************************************************************************
 * Asset Entity Retrieval Delegate Management
******************************************************************************/	

	/**
	 * Gets the Asset Entity delegate
	 */
	protected RetrieveAssetEntityDelegateInterface getRetrieveAssetEntityDelegateInterface() {
		// Lazily creates the storage-backed default, which serves all three asset sources.
		if( _retrieveAssetEntityDelegateInterface == null ) {
			_retrieveAssetEntityDelegateInterface = new DefaultRetrieveAssetEntityDelegate();
		}
		return _retrieveAssetEntityDelegateInterface;
	}
	/**
	 * Sets the delegate for managing the loading of Asset Entity data objects.
	 */
	protected void setRetrieveAssetEntityDelegateInterface(RetrieveAssetEntityDelegateInterface retrieveAssetDelegateInterface){
		// Replaces the entity loader, so retrieval can run without AssetEntityStorageManager.
		_retrieveAssetEntityDelegateInterface = retrieveAssetDelegateInterface;
	}	
		
	/**
	 * Delegate interface for loading asset data objects
	 * 
	 */
	interface RetrieveAssetEntityDelegateInterface{
		/**
		 * One method per source: a range of positions, explicit positions, or ids.
		 */
		AssetEntity[] retreiveAssetsByPositionInResultSet(int resultSetId, int resultStartPostion, int resultEndPosition, StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException;
		public AssetEntity[] retrieveAssetsForPositionInResultSet(int resultSetId, int[] resultSetPositions, StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException;
		AssetEntity[] retrieveAssetById(AssetIdentifier[] assetIds, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException;		
	}

	/**
	 * Default interface implementation - delegates to the AssetEntityStorageManager
	 * 
	 * 
	 */
	private class DefaultRetrieveAssetEntityDelegate implements RetrieveAssetEntityDelegateInterface{

		/**
		 * Forwards the range to the storage manager unchanged.
		 */
		public AssetEntity[] retreiveAssetsByPositionInResultSet(int resultSetId, int resultStartPostion, int resultEndPosition, StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException{
			AssetEntity[] 
			assets = AssetEntityStorageManager.getInstance().retrieveAssetsByPositionInResultSet(resultSetId, resultStartPostion, resultEndPosition, storageContext, securitySession);
			return assets;
		}
		
		/**
		 * Forwards the explicit positions to the storage manager.
		 */
		public AssetEntity[] retrieveAssetsForPositionInResultSet(int resultSetId, int[] resultSetPositions, StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException{
			AssetEntity[] 
			assets = AssetEntityStorageManager.getInstance().retrieveAssetsForPositionsInResultSet(resultSetId, resultSetPositions, storageContext, securitySession);
			return assets;
		}		
		
		
		/**
		 * The storage manager takes the storage context first, unlike this interface's order.
		 */
		public AssetEntity[] retrieveAssetById(AssetIdentifier[] assetIds, SecuritySession securitySession, StorageContext storageContext) throws BaseTeamsException{
			log.debug("Loading by id");
			AssetEntity[] assets = AssetEntityStorageManager.getInstance().retrieveAssetsById( storageContext, assetIds, securitySession);
		
			return assets;
		}
	}


/******************************************************************************
 * Asset Info Retrieval Delegate Management
******************************************************************************/	


	/**
	 * Gets the Asset Info delegate
	 */
	private RetrieveAssetInfoDelegateInterface getRetrieveAssetInfoDelegateInterface() {
		// Lazily creates the default, which starts a dedicated task for each kind of data.
		if( _retrieveAssetInfoDelegateInterface == null ) {
			_retrieveAssetInfoDelegateInterface = new DefaultRetrieveAssetInfoDelegate();
		}
		return _retrieveAssetInfoDelegateInterface;
	}
	/**
	 * Sets the delegate for managing the retrieval of data related to assets
	 */
	protected void setRetrieveAssetInfoDelegateInterface(RetrieveAssetInfoDelegateInterface retrieveContentDelegateInterface){
		// Replaces the loader for content, renditions, links, terms, reviews and subscriptions.
		_retrieveAssetInfoDelegateInterface = retrieveContentDelegateInterface;
	}		
	
	/**
	 * Interface that supports retrieving asset appendages
	 * 
	 * 
	 */
	interface RetrieveAssetInfoDelegateInterface{

		/**
		 * Each method returns the task's raw TaskResult; the caller checks success and unpacks the
		 * result object.
		 */
		public TaskResult loadRenditionContentBytes(TaskRequest request, AssetEntity[] assets, boolean loadThumb, boolean loadPrev, ContentDataRequest contentDataRequest, SecuritySession session) throws BaseTeamsException;
		public TaskResult retrieveAssetContentInfo(AssetEntity[] assets, ContentDataRequest contentDataRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		public TaskResult loadRenditionEntities(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		public TaskResult retrieveLinks(AssetEntity[] assets, TeamsIdentifier[] linkIds, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		public TaskResult retrieveTermAssignements(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		public TaskResult<CreativeReviewInfo> retrieveCreativeReviewInfo(AssetEntity[] assets, TeamsIdentifier contextualReviewId, TaskRequest request, SecuritySession session) throws BaseTeamsException;
		
		/**
		 * Returns all subscribed to assets.
		 * 
		 * @param assets
		 * @param request
		 * @param session
		 * @return
		 * @throws BaseTeamsException
		 */
		public TaskResult<Set<AssetIdentifier>> retrieveIsSubscribedInfo(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException;
	}
	
	/**
	 * Default delegate implementation for loading data related to assets
	 * 
	 * 
	 */
	private class DefaultRetrieveAssetInfoDelegate implements RetrieveAssetInfoDelegateInterface{
		public TaskResult loadRenditionContentBytes(TaskRequest request, AssetEntity[] assets, boolean loadThumb, boolean loadPrev, ContentDataRequest contentDataRequest, SecuritySession session) throws BaseTeamsException {
			// Runs the byte-loading task with the thumbnail and preview flags computed in
			// executeTask.
			LoadRenditionContentBytesTask task = new LoadRenditionContentBytesTask(assets, loadThumb, loadPrev, contentDataRequest);
			TaskResult res = task.execute(request, session);
			return res;
	}
		
		public TaskResult retrieveAssetContentInfo(AssetEntity[] assets, ContentDataRequest contentDataRequest, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			
			// Runs the content-info task with the content request.
			RetrieveAssetContentInfoTask contentTask = new RetrieveAssetContentInfoTask(assets, contentDataRequest);
			TaskResult result = contentTask.execute(request, session);
			return result;
		}

		public TaskResult loadRenditionEntities(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			// The flags come from the outer task's _retrievalRequest, not from parameters, so this
			// default depends on the enclosing task's state.
			LoadRenditionEntitiesTask task = new LoadRenditionEntitiesTask(assets, _retrievalRequest.shouldLoadThumbnailAndKeywordInfo(), _retrievalRequest
					.shouldLoadPreviewAndSynopsisInfo(), _retrievalRequest.getLoadPdfPreviewInfo(), _retrievalRequest.getLoadMacResourceInfo(), _retrievalRequest.shouldLoadThumbnailAndKeywordInfo());
			TaskResult result = task.execute(request, session);
			return result;
		}

		public TaskResult retrieveLinks(AssetEntity[] assets, TeamsIdentifier[] linkIds, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			// Runs the links task for the requested link types.
			RetrieveLinksTask linksTask = new RetrieveLinksTask(assets, linkIds, 0);
			TaskResult result = linksTask.execute(request, session);
			return result;
		}

		public TaskResult retrieveTermAssignements(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException {
			// Runs the term-assignment task for all assets in the batch.
			RetrieveTermAssignmentsTask termsTask = new RetrieveTermAssignmentsTask(assets);
			TaskResult result = termsTask.execute(request, session);
			return result;
		}		
		/**
		 * Retrieves {@link CreativeReviewInfo}.
		 * 
		 */
		@Override
		public TaskResult retrieveCreativeReviewInfo(AssetEntity[] assets, TeamsIdentifier contextualReviewId, 
				TaskRequest request, SecuritySession session) throws BaseTeamsException {

			// Runs the review task for the batch, scoped to the given review id.
			LoadCreativeReviewInfoTask task = new LoadCreativeReviewInfoTask(assets, contextualReviewId);
			TaskResult result = task.execute(request, session);
			return result;
		}	
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public TaskResult<Set<AssetIdentifier>> retrieveIsSubscribedInfo(AssetEntity[] assets, TaskRequest request, SecuritySession session) throws BaseTeamsException{
			// Returns the ids of the subscribed assets in the batch as a set.
			RetrievedSubscribedAssetIdsSetTask subscribedAssetIdsTask = new RetrievedSubscribedAssetIdsSetTask(assets);
			TaskResult<Set<AssetIdentifier>> result = subscribedAssetIdsTask.execute(request, session);
			return result;
		}

	}
}
