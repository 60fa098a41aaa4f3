/*
 * Loads a batch of asset entities, either from explicit ids, from a range or list of positions in
 * a saved result set, or from entities the caller already holds, and then adds to each found asset
 * the extra data that the AssetDataLoadRequest asks for. executeTask runs the whole sequence. It
 * calls retrieveAssets, optionally blanks out deleted assets, and then runs a fixed chain of
 * loaders (security, content info, metadata, links, renditions, vocabulary, review data, paths,
 * inherited metadata, subscriptions, full text, child counts, video data), each writing onto the
 * shared Asset objects. The request and session given to executeTask are cached in fields, so the
 * private loaders only work after executeTask has stored them. Fetching goes through three
 * delegate interfaces whose default implementations are created on first use and call other tasks
 * or storage managers.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetFilterRequest;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.metadata.services.MetadataBasedOnAssetPropertyRequest;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.InheritedMetadataLoadRequest;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.util.TeamsExceptionUtils;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerChildCounts;
import com.eldanex.container.ContainerConstants;
import com.eldanex.container.ContainerPath;
import com.eldanex.container.ContainerType;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentManagerInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.creativereview.CreativeReviewInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.links.Link;
import com.eldanex.links.LinkCollection;
import com.eldanex.metadata.MetadataCategory;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataTableSortRequest;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.metadata.inherited.InheritedMetadataCollection;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.LoadCreativeReviewInfoTask;
import com.eldanex.server.asset.content.task.LoadRenditionContentBytesTask;
import com.eldanex.server.asset.content.task.LoadRenditionEntitiesTask;
import com.eldanex.server.asset.content.task.LoadReviewJobApprovalSummaryTask;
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
import com.eldanex.server.container.task.GetPathWithChildrenTask;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.RetrieveContentManagerInfoMapTask;
import com.eldanex.server.links.entity.LinkEntity;
import com.eldanex.server.metadata.entity.MetadataCategoryEntity;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.inherited.task.GetInheritedMetadataCollectionTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.video.StreamingUrlGenerator;
import com.eldanex.server.video.util.VideoMetadataUtil;
import com.eldanex.server.vocabulary.entity.TermEntity;
import com.eldanex.server.vocabulary.task.PopulatePathIdsForTermTask;
import com.eldanex.video.Generator.StreamingURLGenerator;
import com.eldanex.video.MetadataFieldConstants;
import com.eldanex.vocabulary.Term;
import com.eldanex.vocabulary.TermDataRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * Task to retrieve assets and related data based on options supplied by an
 * AssetDataLoadRequest.
 *
 */
public final class RetrieveAssetsAndDataTask extends TeamsTask<AssetEntity[]> {
    
    /**
     * Static Logger.
     */
    private static final Log log = LogFactory.getLog(RetrieveAssetsAndDataTask.class);

    /** result set id to read assets from. (optional--not used if IDs supplied) */
    private int _resultSetId;
    /** 
     * Start position in result set to retrieve.
     * <br>
     * Used if more than one position must be retrieved.
     */
    private int _resultSetStartPos;
    /** 
     * End position in result set to retrieve.
     * <br>
     * Used if more than one position must be retrieved.
     */
    private int _resultSetEndPos;
    /** 
     * Positions in result set to retrieve.
     *<br>
     * Used if multiple non sequential positions must be retrieved.
     */
    private int[] _resultSetPositions;
    /** 
     * Flags whether the positions from result-set or explicit positions
     * are to be loaded.   By default, sequential loading is used.
     */
    private boolean _useExplicitPositions;    
    /** list of asset ids in order desired.  (optional--not used or supplied) */
    private AssetIdentifier[] _assetIds;
    /** cached task request */
    private TaskRequest _request;
    /**
     * Session cached by executeTask together with _request. It is read by retrieveAssets, by the
     * private loaders and by the streaming URL generator in buildUrls, so it stays null until
     * executeTask has run.
     */
    private SecuritySession _session;
    
    /** configuration for which assets to return and how much data to return for any given asset. */
    private AssetDataLoadRequest _retrievalRequest;
    /** filter for the assets returned (e.g. leave out deleted assets); optional */
    private AssetFilterRequest _filterRequest;
    
    /** List of preloaded assets to process as specified by caller. */
    private AssetEntity[] _preloadedAssets;
    
    // delegates, replaceable through the protected setters
    private RetrieveMetadataDelegateInterface _retrieveMetadataDelegateInterface;
    /**
     * Read only through getRetrieveAssetEntityDelegateInterface, which installs a
     * DefaultRetrieveAssetEntityDelegate on first use when no other delegate was set. Only
     * retrieveAssets calls it, to turn ids, a position range or a position list into entities.
     */
    private RetrieveAssetEntityDelegateInterface _retrieveAssetEntityDelegateInterface;
    /**
     * Read through getRetrieveAssetInfoDelegateInterface, which creates a
     * DefaultRetrieveAssetInfoDelegate on first use. The content info, rendition, preview bytes,
     * link, vocabulary, creative review, review job and subscription loaders each make one call
     * through it and check the success of the returned TaskResult.
     */
    private RetrieveAssetInfoDelegateInterface _retrieveAssetInfoDelegateInterface;
    
    /**
     * Number of bytes in one megabyte (2 to the 20th). getMaxContentLimit multiplies the full-text
     * size setting, which is given in megabytes, by this value.
     */
    private static final int MEGA_BYTE = 1048576;
    /**
     * Class name that buildUrls instantiates by reflection when the VIDEO / TRANSCODE /
     * STREAMING_URL_GENERATOR system setting supplies no other name.
     */
    private static final String DEFAULT_URL_GENERATOR_IMPL = "com.eldanex.server.video.DefaultStreamingUrlGenerator";

    /**
     * Creates instance for retrieving data for an explicit set of assets.
     * <br>
     * Requested assets will be returned in same order as requested.
     * <br>
     * <b>Note</b>: some restrictions may exist on the maximum size 
     * of the asset list. 
     * @param assetIds
     * @param assetRetrievalRequest
     */
    public RetrieveAssetsAndDataTask(AssetIdentifier[] assetIds, AssetDataLoadRequest assetRetrievalRequest) {    
        // setAssetIds clears any preloaded entities and the result set id before storing the ids,
        // so this instance loads by id. The array is stored as given and later reused unchanged
        // for the path and full-text lookups in executeTask.
        setAssetIds(assetIds);
        setRetrievalRequest(assetRetrievalRequest);
    }
    
    /**
     * Creates instance for retrieving data for a range of assets from a 
     * previously saved result set.
     * */
    public RetrieveAssetsAndDataTask(int resultSetId, int startPos, int endPos,
                                     AssetDataLoadRequest assetRetrievalRequest) {
        // Sequential result set mode: _assetIds stays null and _useExplicitPositions is false, so
        // retrieveAssets reads the range from startPos to endPos. How the bounds are interpreted
        // is left to the storage manager.
        setResultSetInfo(resultSetId, startPos, endPos);
        setRetrievalRequest(assetRetrievalRequest);
    }

    /**
     * Creates instance for retrieving data for a specific positions in result set. 
     * System will retrieve specified assets from result set in requested order. 
     * <br>
     * <b>Note</b>: some restrictions may exist on the maximum size 
     * of the asset list. 
     */
    public RetrieveAssetsAndDataTask(int resultSetId, int[] positions,
                                     AssetDataLoadRequest assetRetrievalRequest) {
        // Explicit position mode: _useExplicitPositions is set to true, so retrieveAssets passes
        // the positions array to the result set lookup in the order given.
        setResultSetInfo(resultSetId, positions);
        setRetrievalRequest(assetRetrievalRequest);
    }
    
    /**
     * Preloaded entities skip storage access entirely, because retrieveAssets returns this same
     * array. The deleted-asset filter in executeTask therefore writes its nulls into the caller's
     * array. _assetIds stays null here, so executeTask later builds the ids from the non-null
     * entities.
     */
    public RetrieveAssetsAndDataTask(AssetEntity[] assets, AssetDataLoadRequest assetRetrievalRequest) {
        _preloadedAssets = assets;
        setRetrievalRequest(assetRetrievalRequest);
    }

    /**
     * Sets the filter (e.g. leave out deleted assets) applied to the retrieved assets.
     */
    public void setAssetFilterRequest(AssetFilterRequest filterRequest) {
        // Only isExcludeDeletedAssets is consulted, and only by executeTask, so the filter must be
        // set before the task runs. Leaving it null keeps every retrieved asset.
        _filterRequest = filterRequest;
    }
    
    /**
     * Runs the whole load. It first fetches the entities, then enriches only the non-null ones in
     * a fixed order, and returns the full array, null slots included. Several steps rely on
     * earlier ones. Full text needs content info, video data merges into metadata loaded earlier,
     * and inherited metadata reuses the container paths. Any loader that throws aborts the task
     * with no result.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult<AssetEntity[]> executeTask(TaskRequest request, SecuritySession session)
    throws BaseTeamsException {
        log.debug(">>executeTask()");

        // These fields must be set before retrieveAssets, which reads _request.getStorageContext()
        // and _session. The private loaders also take the request and session from here rather
        // than from parameters.
        _request = request;
        _session = session;

        // Positions in this array match the returned result. Entries can be null, and the same
        // array is what the caller receives at the end.
        AssetEntity[] allAssets = retrieveAssets();
        // Assets that the filter excludes become null slots, like ids that were not found.
        if (_filterRequest != null && _filterRequest.isExcludeDeletedAssets()) {
            // Only the exact, case-sensitive content states "DELETED" and "SEL_DEL" are removed.
            // An asset with any other state, or a null state, stays in the batch.
            for (int i = 0; i < allAssets.length; i++) {
                if (allAssets[i] != null && ("DELETED".equals(allAssets[i].getContentState())
                        || "SEL_DEL".equals(allAssets[i].getContentState()))) {
                    allAssets[i] = null;
                }
            }
        }
        // Compacted copy holding only the non-null entries, in their original order; for example
        // [A, null, B] becomes [A, B]. The loaders change the AssetEntity objects themselves, so
        // their work also shows through the allAssets array that is returned.
        AssetEntity[] nonNullAssets = AssetEntityUtil.buildArrayWithoutNulls(allAssets);
        // With no non-null asset left, every loader and the viewed event are skipped, and
        // allAssets is still returned, possibly holding only nulls.
        if (nonNullAssets.length > 0) {

            // build assets id array if not already present
            if (_assetIds == null) {
                // Ids are built here only for result set and preloaded loads, so that the path and
                // full-text lookups have ids. Ids the caller supplied are kept as they were,
                // including ids whose assets were missing or filtered out.
                _assetIds = AssetEntityUtil.getIdsFromAssetEntityArray(nonNullAssets);
            }

            // resolve missing container thumbnails and previews from the container's
            // object ids or its container type
            if (_retrievalRequest.isResolveThumbnailsForContainers()) {
                // Only ContainerEntity instances that lack a thumbnail or preview content id are
                // handled. Other assets and fully populated containers are left as they are.
                for (AssetEntity assetEntity : nonNullAssets) {
                    if (assetEntity instanceof ContainerEntity) {
                        if (assetEntity.getThumbnailContentId() == null
                            || assetEntity.getPreviewContentId() == null) {
                            ContainerEntity containerEntity 
                                                        = (ContainerEntity) assetEntity;
                            // Default thumbnail and preview ids of the container's type, used
                            // below as the last fallback. The chain of getters is read without
                            // null checks.
                            ContainerType containerType 
                                = containerEntity.getContainerTableEntity()
                                                 .getContainerType().getContainerType();
                            // Once the block is entered, an object id replaces the content id
                            // whenever one is present, even if that content id was already set.
                            // For example, a container with a preview missing but with a thumbnail
                            // object id X ends up with X as its thumbnail content id.
                            if (containerEntity.getThumbnailObjectId() != null) {
                                containerEntity.setThumbnailContentId(
                                    containerEntity.getThumbnailObjectId());
                            }
                            // Falls back to the container type's default thumbnail only when
                            // neither the existing content id nor the object id gave a value.
                            if (containerEntity.getThumbnailContentId() == null) {
                                
                                containerEntity.setThumbnailContentId(
                                     containerType.getThumbNailId());                                                                    
                            }
                            
                            // Same precedence as for thumbnails: a non-null preview object id
                            // overrides, and the container type's preview id fills in only if the
                            // value is still null.
                            if (containerEntity.getPreviewObjectId() != null) {
                                containerEntity.setPreviewContentId(
                                       containerEntity.getPreviewObjectId());
                            }
                            
                            if (containerEntity.getPreviewContentId() == null) {
                                containerEntity.setPreviewContentId(containerType.getPreviewId());                                                                    
                            }
                        }  
                    }
                }
            }
            
            // load the security policies that apply to the assets
            if (_retrievalRequest.shouldLoadSecurityPolicies()) {               
                // A failure here throws, which aborts the whole task. Assets with no policies
                // receive an empty array rather than null.
                loadSecurityPolicies(nonNullAssets);             
            }


            // load asset content info for all assets previously found with
            // permissions.
            if (_retrievalRequest.shouldLoadAssetContentInfo() 
                 || _retrievalRequest.shouldLoadAssetContentWithText() ) {            
                // Either flag triggers this load. The full-text step later in this method attaches
                // text only to assets whose content info has master content, so it depends on this
                // load having run first.
                loadContentInfo(nonNullAssets, _retrievalRequest.getContentDataRequest());                              
            }
            
            // load metadata for passed assets if requested
            if (_retrievalRequest.shouldLoadMetadata()) {
                // Runs before populateVideoData. That step merges video fields into
                // asset.getMetadata(), so whether metadata was loaded here decides whether video
                // fields are merged into it or become the asset's whole metadata.
                loadMetadata(nonNullAssets);
            }
            
            if (_retrievalRequest.shouldLoadDestinationLinks()) {
                // Loads only destination links, for the link types in the request. Every asset in
                // the batch ends up with a non-null LinkCollection.
                loadLinks(nonNullAssets);
            }
            
            // load renditions and, if requested, their preview content.
            if (_retrievalRequest.shouldLoadThumbnailAndKeywordInfo()
                 || _retrievalRequest.shouldLoadPreviewAndSynopsisInfo() 
                    || _retrievalRequest.getLoadPdfPreviewInfo() || _retrievalRequest.getLoadMacResourceInfo()) {                
                // Rendition entities load first. loadPDFPreviewInfo then works on whatever
                // rendition content the assets hold afterwards, and creates one for PDF assets
                // that have none.
                loadRenditions(nonNullAssets);
                loadPDFPreviewInfo(nonNullAssets);
                
                // Bytes are loaded only when both the info flag and the bytes flag are set. For
                // example, shouldLoadThumbnailAndKeywordInfo true with shouldLoadThumbnailBytes
                // false gives loadThumb false.
                boolean loadThumb = _retrievalRequest.shouldLoadThumbnailAndKeywordInfo()
                                && _retrievalRequest.shouldLoadThumbnailBytes();
                boolean loadPreview = _retrievalRequest.shouldLoadPreviewAndSynopsisInfo()
                           &&  _retrievalRequest.shouldLoadPreviewBytes();
                // The byte load is skipped when neither thumbnail nor preview bytes are wanted.
                // Rendition entities were still loaded above.
                if (loadThumb || loadPreview) {
                    log.debug("Loading previews...");
                    loadPreviewContent(nonNullAssets, loadThumb, loadPreview);   
                }
                
                // sync entity data with the asset.
                for (int i = 0; i < nonNullAssets.length; i++) {
                    // Synchronization with the asset happens only inside this rendition branch.
                    // Requests without rendition flags skip it.
                    nonNullAssets[i].synchronizeEntityDataWithAsset();
                }
           }
            
            if (_retrievalRequest.shouldLoadVocabularyTerms()) {
                // Fills each asset's vocabulary terms, sharing one Term instance per term id
                // across the batch.
                loadVocabulary(nonNullAssets);
            }  
            if (_retrievalRequest.isLoadCreativeReviewInfo()) {
                // Only the success of the delegate call is checked. No result object is applied to
                // the assets in this class.
                loadCreativeReviewInfo(nonNullAssets, _retrievalRequest.getCreativeReviewId());       
            }
            if (_retrievalRequest.isLoadReviewJobApprovalSummary()) {
                // Uses the review job id from the request. A failed result throws and aborts the
                // task.
                loadReviewJobApprovalSummary(nonNullAssets,
                                     _retrievalRequest.getReviewJobId()); 
            }
            // Stays null unless path loading is requested. It is passed on to
            // loadInheritedMetadata in either case.
            Map<TeamsIdentifier, List<ContainerPath>> containerPaths = null;
            if (_retrievalRequest.isLoadPath() || 
                _retrievalRequest.isLoadPathWithChildren()) {

                GetPathTask task = null;
                GetPathWithChildrenTask ctask = null;

                // Paths are looked up for _assetIds, which may hold supplied ids whose assets were
                // missing. Results are then matched to the non-null assets by entity id.
                NestedTreeUtils.UoiList list =
                        new NestedTreeUtils.UoiList(Arrays.asList(_assetIds));
                // When both path flags are set, the with-children variant wins.
                if (!_retrievalRequest.isLoadPathWithChildren()) {
                    // The indexer rules option reaches this task only for system administrators,
                    // because validateRequestAndParameters rejects it for other sessions.
                    task = new GetPathTask(list,
                            _retrievalRequest.isUseIndexerRules());
                    containerPaths = task.execute(request, session).getResultObject();

                    for (AssetEntity assetEntity : nonNullAssets) {
                        // An asset absent from the returned map receives a null path list.
                        assetEntity.getAsset().setPathList(containerPaths.get(assetEntity.getEntityId()));
                    }
                } else {
                    Map<TeamsIdentifier, List<ContainerPath>> mapOfIdToPath = null;
                    // The with-children task receives a null id-to-path map.
                    ctask = new GetPathWithChildrenTask(list, mapOfIdToPath);
                    containerPaths = ctask.execute(request, session).getResultObject();

                    for (AssetEntity assetEntity : nonNullAssets) {
                        assetEntity.getAsset().setPathList(containerPaths.get(assetEntity.getEntityId()));
                    }
                }

            }

            if (_retrievalRequest.isLoadInheritedMetadata()) {
                // Placed after the path step so the container paths computed above, or null, can
                // be reused.
                loadInheritedMetadata(nonNullAssets, containerPaths);
            }

            if (_retrievalRequest.isLoadIsSubscribed()) {
                // Marks each asset as subscribed or not, based on one set of subscribed ids.
                loadIsSubscribedInfo(nonNullAssets);   
            }

            if (_retrievalRequest.shouldLoadAssetContentWithText()) {
                // Text is fetched for all _assetIds at once, with a per-load byte ceiling from
                // getMaxContentLimit. Assets missing from the returned map receive null text.
                Map<AssetIdentifier, String> assetIdMap =
                        ContentInfoEntityStorageManager.getInstance()
                                .getFullTextContent(_assetIds, getMaxContentLimit(), request.getStorageContext());
                for (AssetEntity assetEntity : nonNullAssets) {
                    // Text is attached only where content info and master content exist. Content
                    // info comes from the earlier loadContentInfo step, so text is only attached
                    // when that step ran.
                    if ((assetEntity.getAsset().getAssetContentInfo() != null) &&
                            (assetEntity.getAsset().getAssetContentInfo().getMasterContent() != null)) {
                        assetEntity.getAsset().getAssetContentInfo().getMasterContent()
                                .setTextContent(assetIdMap.get(assetEntity.getAsset().getAssetId()));
                    }
                }
            }
            
            if (_retrievalRequest.geContainerChildCountType() != null) {
                // Runs only when the request names a child count type. That type is passed
                // straight to the counting task.
                loadContainersChildCounts(nonNullAssets, request, session);
            }

            // Runs on every load with at least one asset. populateVideoData itself picks out the
            // VIDEO and AUDIO assets, so other batches pass through unchanged.
            populateVideoData(nonNullAssets, request, session);

            //send the viewed event
            if ((!request.isEventSendingSuppressed()) && (nonNullAssets.length == 1)) {
                // A viewed event needs a single-asset load that is not suppressed, has metadata
                // loaded together with preview/synopsis or PDF preview info, and has no metadata
                // preference id. Containers send a folder event; shortcuts and participant-model
                // assets send none.
                if ((_retrievalRequest.isLoadMetadata())
                    && ((_retrievalRequest.isLoadPreviewAndSynopsisInfo())
                        || (_retrievalRequest.getLoadPdfPreviewInfo()))) {
                    // getMetadataRequest() is dereferenced here without a null check.
                    if (_retrievalRequest.getMetadataRequest().getPreferenceId() == null) {
                        Asset asset = nonNullAssets[0].getAsset();
                        if (asset instanceof Container) {
                            sendViewedEvent(nonNullAssets[0].getAsset(), true, session);
                        } else if ((!("SHORTCUT".equalsIgnoreCase(asset.getContentType())))
                                   && (!(MetadataConstants.PARTICIPANT_MODEL_ID.equals(asset.getMetadataModelId())))) {
                            sendViewedEvent(nonNullAssets[0].getAsset(), false, session);
                        }
                    }
                }
            }
        } else {
            log.info("No assets found.");
        } //end if assets returned
        
        TaskResult<AssetEntity[]> result = new TaskResult<AssetEntity[]>();
        // The result holds allAssets, not the compacted array, so callers see null slots where
        // assets were missing or filtered.
        result.setResultObject(allAssets);

        log.debug("<<executeTask()");
        return result;
    }

    /**
     * Computes the byte ceiling for full-text retrieval from the COMMON / SERVER /
     * TEXT_CONTENT_RETRIEVAL_MAX setting, in megabytes, defaulting to 10. Negative values become
     * 0. With the default, the result is 10 * 1048576 = 10485760 bytes.
     */
    private int getMaxContentLimit() {

        String component = "COMMON";
        String key = "SERVER";
        String name = "TEXT_CONTENT_RETRIEVAL_MAX";

        int sizeInMb = SystemSettingTaskHelper.getIntSystemSetting(component,
                key, name, 10);
        if (sizeInMb < 0) {
            sizeInMb = 0;
        }
        // Guards against int overflow: Integer.MAX_VALUE / 1048576 is 2047. A setting of 2047
        // gives 2146435072 bytes, while 2048 or more returns Integer.MAX_VALUE.
        if (Integer.MAX_VALUE / MEGA_BYTE < sizeInMb)
            return Integer.MAX_VALUE;
        else
            return sizeInMb * MEGA_BYTE;

    }

    @SuppressWarnings("unchecked")
    private void populateVideoData(AssetEntity[] nonNullAssets, TaskRequest request,
                                	   SecuritySession session) throws BaseTeamsException {
        // Loads the video technical fields for the VIDEO and AUDIO assets in one bulk call,
        // enriches clips from their parent, builds streaming URLs, and merges the visible fields
        // into each asset's metadata. Internal location and proxy fields are used only for URL
        // building and are stripped before the merge.
        log.debug(">>populateVideoData()");
    	// Content types are matched case-insensitively. Entities whose Asset is null are skipped.
    	List<AssetEntity> assetEntityList = new ArrayList<AssetEntity>();
        for (AssetEntity assetEntity : nonNullAssets) {
            Asset asset = assetEntity.getAsset();
            if (asset != null
                    && ("VIDEO".equalsIgnoreCase(asset.getContentType())
                        || "AUDIO".equalsIgnoreCase(asset.getContentType()))) {
                assetEntityList.add(assetEntity);
            }
        }
    	
    	// The list is never null, so only the size check matters. With no media assets, neither
    	// the content manager lookup nor the metadata load runs.
    	if (assetEntityList != null && assetEntityList.size() > 0)
        {
            RetrieveContentManagerInfoMapTask contentManagerInfoTask = new RetrieveContentManagerInfoMapTask();
            // Fetched once and shared by every buildUrls call in the loop below.
            Map<TeamsIdentifier, ContentManagerInfo> contentManagersMap = (Map) contentManagerInfoTask
                    .execute(request, session).getResultObject();
            // The full set of video fields requested in a single metadata call for all media
            // assets. Later steps shrink per-asset copies of this list.
            List<TeamsIdentifier> metadataFieldIds = new ArrayList<TeamsIdentifier>();
            metadataFieldIds
                    .add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_WIDTH);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_HEIGHT);
            metadataFieldIds
                    .add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_MSEC);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_MSEC);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DURATION_MSEC);
            metadataFieldIds
                    .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_DURATION_SMPTE);
            metadataFieldIds
            		.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
            metadataFieldIds
                    .add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
            
            // Uses the short retrieveMetadataTask overload, with multilingual values off. The map
            // is keyed by asset id.
            AssetIdMap<MetadataCollection> assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface()
                    .retrieveMetadataTask(assetEntityList.toArray(new AssetEntity[0]),
                            metadataFieldIds.toArray(new TeamsIdentifier[0]), false, request, session);

            // Snapshot of the full field list. Each loop pass starts from a fresh copy of it, so
            // removals made for one asset do not affect the next.
            List<TeamsIdentifier> allVideoFieldIds = new ArrayList<TeamsIdentifier>(metadataFieldIds);
            for (AssetEntity assetEntity : assetEntityList){
                metadataFieldIds = new ArrayList<TeamsIdentifier>(allVideoFieldIds);
                Asset asset = assetEntity.getAsset();
                // The collection is used below without a null check, so every media asset is
                // expected to have an entry in the map.
                MetadataCollection metadataCollection = assetIdToMetadataCollectionMap
                        .getAssociatedObjectForAssetId(assetEntity.getAsset()
                                .getAssetId());

                log.debug("Asset[" + asset.getName() + "] content type is -> "
                        + asset.getContentType());
                log.debug("Asset[" + asset.getName()
                                        + "] content sub type is ->"
                        + asset.getContentSubType());
                // Clip detection compares the content subtype with "CLIP", ignoring case.
                boolean isClip = "CLIP".equalsIgnoreCase(asset.getContentSubType());
                
                if (isClip) {
                    // The parent asset id is read from the clip's own parent-id field. The
                    // parent's frame rate, size, aspect, mime type and proxy fields are then
                    // fetched and merged into the clip's collection.
                    MetadataValue metadataValue = metadataCollection
                            .getValueForField(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PARENT_ID);
                    AssetIdentifier parentAssetId = new AssetIdentifier(
                            metadataValue.getStringValue());
                    List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
                    fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_FRAMERATE);
                    fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_WIDTH);
                    fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID_VIDEO_FRAME_HEIGHT);
                    fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_ASPECT_RATIO);
                    fieldIds.add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);
                    fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
                    fieldIds.add(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
                    try {
                        MetadataCollection mc = VideoMetadataUtil.retrieveClipMetadataFromParent(parentAssetId, fieldIds, request, session);
                        if (mc != null) {
                            MetadataUtils.mergeMetadataCollections(metadataCollection, mc, true);
                        }
                    } catch (BaseTeamsException bte) {
                    	log.error("An error occurred while retrieving the metadata of the video asset:"
                        + parentAssetId);
                    }
                }
                
                MetadataElement proxyObject = null;
                MetadataElement defProxyObject = null;
                // The asset's own metadata as loaded earlier. When it is null, the proxy fields
                // are placed in a new collection below, and that collection stays on the asset.
                MetadataCollection assetMetadata = asset.getMetadata();
                
                MetadataElement videoProxyObject = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
                MetadataElement videoDefProxyObject = metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
                
                // Both proxy fields must be present for the asset to receive them. Only the ones
                // the asset lacked are added, so buildUrls and the generator can read them from
                // the asset.
                if (videoProxyObject != null && videoDefProxyObject != null) {
                	if (assetMetadata != null) {
                		proxyObject = assetMetadata.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID);
                		defProxyObject = assetMetadata.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY);
                		if (proxyObject == null) {
                			assetMetadata.addMetadataElement(videoProxyObject);
                		}
                		if (defProxyObject == null) {
                			assetMetadata.addMetadataElement(videoDefProxyObject);
                		}
                	} else {
                		// The asset had no metadata, so this two-field collection becomes its
                		// metadata. The later merge step then finds it non-null and merges the
                		// video fields into it.
                		MetadataCollection internalMDCollection = new MetadataCollection();
                		internalMDCollection.addMetadataElement(videoDefProxyObject);
                		internalMDCollection.addMetadataElement(videoProxyObject);
                		asset.setMetadata(internalMDCollection);
                	}
                }

                // Must run after the proxy fields are placed on the asset and before the internal
                // location field is stripped below, because URL building reads that field.
                this.buildUrls(asset, metadataCollection, contentManagersMap);
                
                // Takes out only the proxy fields that were added above, which are the same
                // element instances found in metadataCollection. Fields the asset already had stay
                // untouched.
                if (assetMetadata != null) {
                	if (proxyObject == null) {
                		assetMetadata.removeMetadataElement(metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID));
                	}
                
                	if (defProxyObject == null) {
                		assetMetadata.removeMetadataElement(metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY));
                	}
                }
                
                // The internal low-resolution location field is needed only for URL building, so
                // it is removed before the collection is merged into visible metadata.
                metadataCollection
                        .removeMetadataElement(metadataCollection
                                .findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION));
                // metadataFieldIds is a per-asset copy, so this removal and the edits below
                // shrink the field list for the current asset only.
                metadataFieldIds.remove(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
                // The proxy fields are removed from the collection but stay in metadataFieldIds.
                // Later lookups for them return null, so they are skipped when categories are
                // built.
                metadataCollection
                .removeMetadataElement(metadataCollection
                        .findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_PROXY_INTERNAL_PROXY_OBJECT_ID));
                metadataCollection
                .removeMetadataElement(metadataCollection
                        .findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_SET_DEFAULT_PROXY));
                // Audio assets expose only the low-resolution mime type. Both the collection and
                // the field list are cut down to that single field.
                if ("AUDIO".equalsIgnoreCase(asset.getContentType())) {
                    MetadataElement mimeTypeMetadataElement = metadataCollection
                            .findElementById(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);
                    metadataCollection = new MetadataCollection();
                    metadataCollection
                            .addMetadataElement(mimeTypeMetadataElement);
                    metadataFieldIds.clear();
                    metadataFieldIds
                            .add(com.eldanex.common.MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_LOW_RES_MIME_TYPE);
                }
                
                MetadataCollection assetMetadataCollection = asset.getMetadata();
                if (assetMetadataCollection != null) {
                    // A video field counts as a duplicate when the asset already has a field with
                    // the same id, or with the same table name and column name. For example, a
                    // field on another id but the same table and column still counts.
                    List<TeamsIdentifier> duplicateField = new ArrayList<TeamsIdentifier>();
                    for (MetadataField videoField : metadataCollection.getAllMetadataFields()) {

                        for (MetadataField field : assetMetadataCollection.getAllMetadataFields()) {
                            if ((field.getId().equals(videoField.getId()) ||
                                (field.getTableName().equals(videoField.getTableName()) &&
                                 field.getColumnName().equals(videoField.getColumnName())))) {
                                duplicateField.add(videoField.getId());
                                break;
                            }
                        }
                        
                    }
                    
                    // Metadata models get the video fields placed into their categories. A plain
                    // collection instead gets one merge, with the flag false.
                    if (assetMetadataCollection instanceof MetadataModel) {
                        // Maps the remaining field ids to the categories that contain them. Ids
                        // found in no category come back unmapped and fall through to the fallback
                        // category below.
                        Map<MetadataCategory, List<TeamsIdentifier>> metadataCategoryToFieldsMap = retrieveCategoriesForFields(
                                metadataFieldIds, request);
                        if (metadataCategoryToFieldsMap != null && metadataCategoryToFieldsMap.size() > 0) {
                            for (MetadataCategory metadataCategory : metadataCategoryToFieldsMap.keySet()) {
                                TeamsIdentifier categoryId = metadataCategory.getId();
                                MetadataCategory newMetadataCategory = new MetadataCategory();                                
                                newMetadataCategory.setName(metadataCategory.getName());
                                newMetadataCategory.setId(categoryId);
                                newMetadataCategory.setLegacyId(metadataCategory.getLegacyId());
                                List<TeamsIdentifier> fieldIds = metadataCategoryToFieldsMap.get(metadataCategory);
                                for (TeamsIdentifier fieldId : fieldIds) {
                                    // Fields that are not duplicates and are present in the
                                    // collection go into the new category, and are removed from
                                    // the remaining list so they are not placed twice.
                                    if (!duplicateField.contains(fieldId)) {
                                        if (metadataCollection.findElementById(fieldId) != null) {
                                            newMetadataCategory.addMetadataElement(metadataCollection
                                                    .findElementById(fieldId));
                                            metadataFieldIds.remove(fieldId);
                                        }
                                    } else {
                                        // Duplicates are added only for clips, and only once per
                                        // category, so parent-derived clip values can sit next to
                                        // the asset's existing fields.
                                        if (isClip && newMetadataCategory.findElementById(fieldId) == null) {
                                            newMetadataCategory.addMetadataElement(metadataCollection.findElementById(fieldId));
                                            metadataFieldIds.remove(fieldId);
                                        }
                                    }
                                    
                                }
                                // A category the model lacks is added whole. An existing category
                                // receives the new fields only for clips, through a merge.
                                MetadataElement metadataElement = assetMetadataCollection.findElementById(categoryId);
                                if (metadataElement == null) {
                                    assetMetadataCollection.addMetadataElement(newMetadataCategory);
                                } else {
                                    if ("CLIP".equalsIgnoreCase(asset.getContentSubType()) && metadataElement != null &&
                                        metadataElement instanceof MetadataCategory) {
                                        MetadataUtils.mergeMetadataCollections((MetadataCategory)metadataElement, newMetadataCategory, true);
                                    }
                                }
                            }
                        }
                        // Any field still unplaced goes into a fallback category with the fixed id
                        // shown. That category is attached only when at least one non-duplicate
                        // field was actually found.
                        if (metadataFieldIds != null && metadataFieldIds.size() > 0) {
                            MetadataCategory newMetadataCategory = new MetadataCategory();
                            newMetadataCategory.setName("System Video Attributes");
                            newMetadataCategory.setId(new TeamsIdentifier("ELDANEX.CATEGORY.X VIDEO ATTRIBUTES"));
                            boolean isAtleastOneFieldAdded = false;
                            for (TeamsIdentifier metadataFieldId : metadataFieldIds) {
                                MetadataElement metadataElement = metadataCollection.findElementById(metadataFieldId);
                                if (metadataElement != null && !duplicateField.contains(metadataFieldId)) {
                                    newMetadataCategory.addMetadataElement(metadataElement);
                                    isAtleastOneFieldAdded = true;
                                }
                            }
                            if (isAtleastOneFieldAdded) {
                                assetMetadataCollection.addMetadataElement(newMetadataCategory);                              
                            }
                        }
                    } else {
                        // Plain collections get every video field merged in one call, with the
                        // flag false.
                        MetadataUtils.mergeMetadataCollections(assetMetadataCollection, metadataCollection, false);
                    }
                    
                } else {
                    // An asset without metadata simply takes the video collection, which has
                    // already been stripped of internal fields.
                    asset.setMetadata(metadataCollection);
                }  
            }            
        }
        log.debug("<<populateVideoData()");
    }    

	/**
	 * Maps each metadata category to the given fields it contains.
	 * @param metadataFieldIds
	 * @param request 
	 * @throws BaseTeamsException 
	 */
	 private Map<MetadataCategory, List<TeamsIdentifier>> retrieveCategoriesForFields(
			List<TeamsIdentifier> metadataFieldIds, TaskRequest request) 
	 	throws BaseTeamsException {		
		 // Builds a map from category to the given field ids it contains. The video attributes
		 // category, looked up by id, gets first claim. The remaining ids then go to the first
		 // other category, in retrieveAllCategories order, that contains them. Example: for F1, F2
		 // and F3, where video attributes holds F1 and category C holds F2, the result is {VA:
		 // [F1], C: [F2]}, and F3 is left out.
		 log.debug(">>retrieveCategoriesForFields()");	
		// Keyed by MetadataCategory objects, so grouping relies on that class's equals and
		// hashCode.
		Map<MetadataCategory, List<TeamsIdentifier>>  metadataCategoryToFieldsMap = new HashMap<MetadataCategory, List<TeamsIdentifier>>();		
		// Copy that tracks the ids not yet assigned, so the caller's list is never changed here.
		List<TeamsIdentifier> idsToProcess = new ArrayList<TeamsIdentifier>(metadataFieldIds);		
		
		//check if the field belongs to VIDEO ATTRIBUTES category
		TeamsIdentifier videoAttributesIdentifier = new TeamsIdentifier("ELDANEX.CATEGORY.VIDEO ATTRIBUTES");
		MetadataCategoryEntity videoMetadataCategoryEntity = null;
		// Lookup of all category entities by id, used only to find the video attributes category.
		// A null map just skips the preferred pass.
		Map categoryIdToMetadateCategoryEntityMap = MetadataEntityStorageManager.getInstance().
			retrieveCategoryIdToMetadataCategoryEntityMap(request.getStorageContext());
		if (categoryIdToMetadateCategoryEntityMap != null) {
			videoMetadataCategoryEntity = (MetadataCategoryEntity)categoryIdToMetadateCategoryEntityMap.
							get(videoAttributesIdentifier);
		}
		if (videoMetadataCategoryEntity != null) {
			MetadataCategory videoAttributesCategory = videoMetadataCategoryEntity.getCategory();
			// First pass: each field found in the video attributes category is assigned there and
			// dropped from the remaining ids.
			for (TeamsIdentifier metadataFieldId : metadataFieldIds) {
				if (videoAttributesCategory.findElementById(metadataFieldId) != null) {
					List<TeamsIdentifier> fieldIdList = metadataCategoryToFieldsMap.get(videoAttributesCategory);
					if (fieldIdList == null) {
						fieldIdList = new ArrayList<TeamsIdentifier>();
						metadataCategoryToFieldsMap.put(videoAttributesCategory, fieldIdList);
					}
					fieldIdList.add(metadataFieldId);
					idsToProcess.remove(metadataFieldId);
				}
			}
		}
		// The second pass runs only while ids remain, and scans every other category from storage.
		if (idsToProcess != null && idsToProcess.size() > 0) {
			//check among other categories
			MetadataCategoryEntity[] categories = MetadataEntityStorageManager
					.getInstance().retrieveAllCategories(
							request.getStorageContext());
			if (categories != null) {
				for (MetadataCategoryEntity metadataCategoryEntity : categories) {
					MetadataCategory metadataCategory = metadataCategoryEntity.getCategory();
					// The video attributes category is skipped here because its fields were
					// already handled in the first pass.
					if (!(videoAttributesIdentifier.equals(metadataCategory.getId()))) {
						 List<TeamsIdentifier> fieldIdList = null;
						for (TeamsIdentifier metadataFieldId : idsToProcess) {
							if (metadataCategory.findElementById(metadataFieldId) != null) {
								fieldIdList = metadataCategoryToFieldsMap.get(metadataCategory);
								if (fieldIdList == null) {
									fieldIdList = new ArrayList<TeamsIdentifier>();
									metadataCategoryToFieldsMap.put(metadataCategory, fieldIdList);
								}
								fieldIdList.add(metadataFieldId);						
							}
						}
						// All matches for this category are removed together after the scan, so
						// each id goes to the first category containing it. The loop stops early
						// once nothing is left.
						if (fieldIdList != null) {
							idsToProcess.removeAll(fieldIdList);
							if (idsToProcess == null || idsToProcess.size() == 0) {
								break;
							}
						}
					}															
				}
			} 		
		}		
		log.debug("<<retrieveCategoriesForFields()");
		return metadataCategoryToFieldsMap;	
	}

	/**
	 * Instantiates the configured streaming URL generator by reflection on every call, and
	 * dispatches by the interface it implements. Any exception, including a class name that cannot
	 * be loaded, is logged and swallowed, so URL problems never fail the task.
	 */
	private void buildUrls(Asset asset, MetadataCollection metadataCollection,
			Map<TeamsIdentifier, ContentManagerInfo> contentManagersMap)
	{
        log.debug(">>buildUrls()");
		if (asset != null) 
        {
        	String urlGenerator = SystemSettingTaskHelper.
				getSystemSetting("VIDEO", "TRANSCODE", "STREAMING_URL_GENERATOR", 
						DEFAULT_URL_GENERATOR_IMPL);
			
			Object streamingUrlGenerator = null;
			try 
			{
				// Uses a no-argument constructor. An instance that implements neither generator
				// interface produces no URL and no log entry.
				streamingUrlGenerator = Class.forName(urlGenerator).newInstance();
				if (streamingUrlGenerator instanceof StreamingUrlGenerator) 
				{
                    // The current generator interface runs only when at least one content manager
                    // is known. It receives the whole asset and the cached session.
                    if (contentManagersMap != null && !contentManagersMap.isEmpty()) 
                    {
                        StreamingUrlGenerator generator = (StreamingUrlGenerator)streamingUrlGenerator;
                        generator.generateUrl(asset, contentManagersMap, _session);
                    }
                } 
				else if (streamingUrlGenerator instanceof StreamingURLGenerator) 
				{
					log.warn("Default streaming url generator is implementing deprecated interface...");
					// Generators of the older interface go through the overload below, which works
					// from the low-resolution location field.
					this.buildUrls(asset, metadataCollection, (StreamingURLGenerator)streamingUrlGenerator);					
				}
			} 
			catch (Exception e) 
			{
				log.error("Unable to generate Streaming url:", e);
			}
        }
        log.debug("<<buildUrls()");
	}
	
	/**
	 * Builds streaming and progressive download URLs from the low-resolution location field.
	 * Nothing is set on the asset when the collection, the field or its string value is missing.
	 */
	private void buildUrls(Asset asset, MetadataCollection metadataCollection, StreamingURLGenerator streamingURLGenerator)
	{
		/*
		 * Both urls are built from the value of the
		 * MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION field.
		 */

        log.debug(">>buildUrls()");

        if( metadataCollection != null )
        {
        	// The element found by id is cast to MetadataField.
        	MetadataField metadataField = (MetadataField)metadataCollection.
				findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_INTERNAL_LO_RES_LOCATION);
        
	        if( metadataField != null )
	        {
	            String streamingUrl = null;
	            String progressiveDownloadUrl = null;
	            MetadataValue value = metadataField.getValue();
	            // Single-element list passed to the generator. The streaming URL is read back from
	            // this same field after buildURL has run.
	            List<MetadataField> metadataFieldList = new ArrayList<MetadataField>();
	            metadataFieldList.add(metadataField);
	            if( value != null && value.getStringValue() != null )
	            {
	                if("VIDEO".equalsIgnoreCase(asset.getContentType()))
	                {
	                	String videoProgressiveDownloadURL = SystemSettingTaskHelper
		                			.getSystemSetting("VIDEO", "TRANSCODE", "VIDEO_PROGRESSIVE_DOWNLOAD_URL");

	                	// The progressive URL is the setting plus "/" plus the location value; for
	                	// example, base "b" with location "v/1.mp4" gives "b/v/1.mp4". It stays
	                	// null when the setting is empty.
	                	if(!StringUtils.isEmpty(videoProgressiveDownloadURL))
	                    {
	                        progressiveDownloadUrl = videoProgressiveDownloadURL + "/" + value.getStringValue();
	                    }
	                    
	                	// The generator is expected to rewrite the field's value in the list,
	                	// because the next read of it is taken as the streaming URL.
	                	streamingURLGenerator.buildURL(metadataFieldList, "VIDEO");
	                } 
	                else if ("AUDIO".equalsIgnoreCase(asset.getContentType())) 
	                {   
	                    String audioProgressiveDownloadURL = SystemSettingTaskHelper
	                				.getSystemSetting("VIDEO", "TRANSCODE", "AUDIO_PROGRESSIVE_DOWNLOAD_URL");
	                    
	                    if(!StringUtils.isEmpty(audioProgressiveDownloadURL))
	                    {
	                        progressiveDownloadUrl = audioProgressiveDownloadURL + "/" + value.getStringValue();
	                    }                     
	                    streamingURLGenerator.buildURL(metadataFieldList, "AUDIO");
					}                 
	                // For a content type that is neither VIDEO nor AUDIO, buildURL is not called,
	                // so the raw location value becomes the streaming URL.
	                streamingUrl = metadataFieldList.get(0).getValue().getStringValue();    
	                log.debug("Streaming URL: " + streamingUrl);
	                log.debug("Progressive Download URL: " + progressiveDownloadUrl);
	                asset.setStreamingUrl(streamingUrl);
	                asset.setProgressiveDownloadUrl(progressiveDownloadUrl);
	            } 
	        }
	        
        }
        log.debug("<<buildUrls()");
	}

    /**
     * Collects container ids, counts their children with a view-permission filter in one task
     * call, and stores the counts on each container. Containers without counts in the result are
     * left unchanged.
     */
    private void loadContainersChildCounts(AssetEntity[] nonNullAssets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>loadContainersChildCounts()");

        List<TeamsIdentifier> containerIds = new ArrayList<TeamsIdentifier>();
        for (AssetEntity assetEntity : nonNullAssets) {
            Asset asset = assetEntity.getAsset();
            if (asset instanceof Container) {
                containerIds.add(asset.getAssetId());
            }
        }

        // The count type comes from the request. The task runs even when the batch holds no
        // container.
        GetMapOfChildCountTask getMapOfChildCountTask =
                new GetMapOfChildCountTask(containerIds, ContainerConstants.ChildFilter.PERMISSION_VIEW, _retrievalRequest.geContainerChildCountType(), false);
        TaskResult<Map<String, Map<String, Long>>> taskResult = getMapOfChildCountTask.execute(request, session);
        Map<String, Map<String, Long>> containerMapForChildCounts = taskResult.getResultObject();


        for (AssetEntity assetEntity : nonNullAssets) {

            Asset asset = assetEntity.getAsset();
            if (asset instanceof Container) {
                Container container = (Container)asset;

                // Result maps are keyed by the id's string form. Inner keys are the names of the
                // ChildTypeCounts enum values.
                Map<String, Long> childCounts = containerMapForChildCounts.get(container.getAssetId().asString());
                if ((childCounts != null) && (childCounts.size() > 0)) {
                    ContainerChildCounts containerChildCounts= new ContainerChildCounts();
                    // Each count is read by its enum name and may be null if the inner map lacks
                    // that key.
                    containerChildCounts.setAssetCount(childCounts.get(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS.name()));
                    containerChildCounts.setContainerCount(childCounts.get(ContainerConstants.ChildTypeCounts.CHILD_CONTAINERS.name()));
                    containerChildCounts.setTotalChildCount(childCounts.get(ContainerConstants.ChildTypeCounts.CHILDS_ASSETS_AND_CONTAINERS.name()));
                    container.setContainerChildCounts(containerChildCounts);
                }
            }
        }

        log.debug("<<loadContainersChildCounts()");

    }

    /**
     * Fetches inherited metadata for the non-null assets in one call. When the request gives no
     * inherited-metadata settings, it uses a null model-to-fields map and does not ignore private
     * containers. A failed result throws.
     */
    private void loadInheritedMetadata(AssetEntity[] nonNullAssets, Map<TeamsIdentifier, List<ContainerPath>> containerPaths) throws BaseTeamsException {
        InheritedMetadataLoadRequest inheritedMetadataLoadRequest = _retrievalRequest.getInheritedMetadataRequest();
        Map<TeamsIdentifier, List<TeamsIdentifier>> modelToFieldsMap = null;
        //Default
        boolean ignoreInheritedMetadataForPrivateContainers = false;

        if (inheritedMetadataLoadRequest != null) {
            modelToFieldsMap = inheritedMetadataLoadRequest.getModelToFieldsMap();
            ignoreInheritedMetadataForPrivateContainers = inheritedMetadataLoadRequest.isIgnorePrivateInheritedMetadata();
        }

        // Ids come from nonNullAssets rather than _assetIds. containerPaths is null unless path
        // loading ran earlier.
        GetInheritedMetadataCollectionTask getInheritedMetadataCollectionTask = new GetInheritedMetadataCollectionTask(modelToFieldsMap, AssetEntityUtil.getIdsFromAssetEntityArray(nonNullAssets), containerPaths, ignoreInheritedMetadataForPrivateContainers);
        TaskResult<Map<TeamsIdentifier, List<InheritedMetadataCollection>>> taskResult = getInheritedMetadataCollectionTask.execute(_request, _session );

        if (!taskResult.isResultSuccessful()) {
            log.warn("Inherited metadata retrieval failed.");
            // The exception is built from the bulk result details, so callers see the per-item
            // failures.
            throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load inherited metadata ", taskResult.getResultDetails());
        }

        for (AssetEntity assetEntity: nonNullAssets) {
            List<InheritedMetadataCollection> inheritedCollections
                    = taskResult.getResultObject().get(assetEntity.getEntityId());
            // Assets absent from the result keep whatever inherited collections they already had.
            if (inheritedCollections != null) {
                assetEntity.getAsset().setInheritedMetadataCollections(inheritedCollections);
            }
        }
    }

    /**
     * Loads preview content for specified assets.
     * @param assets
     * @param loadThumb
     * @param loadPrev
     * @throws BaseTeamsException
     */
    private void loadPreviewContent(AssetEntity[] assets, boolean loadThumb, boolean loadPrev )
     throws BaseTeamsException {
        // Loads thumbnail and/or preview bytes. A failure is only logged under the
        // CONTINUE_AND_PROCESS_REMAINING or DEFAULT_HANDLING bulk actions; any other action turns
        // it into an exception.
        log.debug(">>loadPreviewContent()");
                
        
        
        ContentDataRequest contentDataRequest = _retrievalRequest.getContentDataRequest();


        TaskResult result = getRetrieveAssetInfoDelegateInterface().loadRenditionContentBytes(_request,
                                                                                              assets,
                                                                                              loadThumb,
                                                                                              loadPrev,
                                                                                              contentDataRequest,
                                                                                              _session );
        if (!result.isResultSuccessful() ) {
            
            // The same tolerance rule is used in loadRenditions, so both rendition steps react
            // alike to the request's bulk error setting.
            if ((_request.getBulkErrorHandlingAction() 
                            == BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                        || (_request.getBulkErrorHandlingAction() 
                             == BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING)) {
                log.warn("One or more assets failed preview content retrieval.");
            } else {                
                throw new BaseTeamsException("message.error.default", "Unable to load preview content");                
            }                       
        }              
        
        log.debug("<<loadPreviewContent()");
    }
  
    /**
     * Picks one of four metadata loads, attaches each returned collection to its asset, and then
     * trims the participant user-group data for non-admin sessions. Assets with no returned
     * collection keep their previous metadata and produce a warning.
     */
    private void loadMetadata(AssetEntity[] assets) throws BaseTeamsException {
        log.debug(">>loadMetadata()");
        TeamsTask metaTask = null;         
        
        TeamsIdentifier[] metadataFields = _retrievalRequest.getMetadataFieldsToRetrieve();
        MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest = _retrievalRequest.getMetadataRetrievalRequest();
        MetadataTableSortRequest metadataTableSortRequest  = _retrievalRequest.getTableSortRequest();
        MetadataModel[] metadataModelsToReturn = _retrievalRequest.getMetadataRequest().getMetadataModelsToReturn();
        boolean loadMultilingualMetadata = _retrievalRequest.isLoadMultilingualFieldValues();
        
        TaskRequest request = _request;        
        SecuritySession session = _session;
        TaskResult result = null;
        boolean warn = log.isWarnEnabled();
        AssetIdMap assetIdToMetadataCollectionMap = null;
        
        // Selection order. Without explicit fields or a preference id, a property request wins,
        // then loading by model, with either the supplied models or all models. Otherwise the
        // method returns without changing anything. With fields or a preference id, the
        // field-based load runs.
        if ((_retrievalRequest.getMetadataFieldsToRetrieve() == null) && (_retrievalRequest.getMetadataRequest().getPreferenceId() == null )) {
            if (_retrievalRequest.getMetadataRetrievalRequest() != null) {
                assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadataBaseOnPropertyTask(assets,
                                                                                                  metadataBasedOnAssetPropertyRequest,  
                                                                                                  metadataTableSortRequest,
                                                                                                  loadMultilingualMetadata,
                                                                                                  request,
                                                                                                  session);
 
            } else if (_retrievalRequest.shouldLoadMetadataByModel()) {
                if(_retrievalRequest.getMetadataRequest().getMetadataModelsToReturn() == null){
                    assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadatabaseOnModel(assets,
                                                                                                metadataTableSortRequest,
                                                   loadMultilingualMetadata, request, session );
                } else {
                    assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadataBasedOnSuppliedModels(assets,
                                                                                                metadataTableSortRequest, 
                                                                                                metadataModelsToReturn,
                                                                                                loadMultilingualMetadata,
                                                                                                request, 
                                                                                                session);
                }
            } else {                
                // The early return leaves every asset's metadata as it was, and skips the
                // participant trimming as well.
                log.info("AssetRetrievalRequest specified loading metadata but no metadata criteria was supplied.");                
                return;
            }
        } else {            
            assetIdToMetadataCollectionMap = getRetrieveMetadataDelegateInterface().retrieveMetadataTask(assets,
                                                                                       metadataFields,
                                                                                       _retrievalRequest.getMetadataRequest().getPreferenceId(),
                                                                                       _retrievalRequest.getMetadataRequest().isFilterFieldsByModel(),
                                                                                       metadataTableSortRequest,  
                                                                                       loadMultilingualMetadata,
                                                                                       request, 
                                                                                       session );
        }                
              
        // Insertion-ordered list of asset ids whose participant data must be rechecked against a
        // freshly fetched user id in the second pass below.
        Map<AssetIdentifier,MetadataCollection> assetIdToCollectionMap = new LinkedHashMap<AssetIdentifier, MetadataCollection>();
        //add metadata to associated assets.
        for (int i = 0; i < assets.length; i++) {
            MetadataCollection mc = (MetadataCollection)assetIdToMetadataCollectionMap.getAssociatedObjectForAssetId(assets[i].getAsset().getAssetId());
            
            // Participant trimming applies only to sessions that are not system administrators,
            // and only to assets whose model id equals the participant model id.
            if (mc != null) {
                
                //filter users group table for non-participant models or users, don't return
                // table/field value
                if ((!session.isSystemAdministrator()) && (assets[i].getAsset().getMetadataModelId() != null) 
                                && (assets[i].getAsset().getMetadataModelId().equalsId(new TeamsIdentifier("ELDANEX.MODEL.PARTICIPANT")))) {
                    
                    String sessionUserId = null;
                    if (session.getUserId() != null) {
                         sessionUserId = session.getUserId().asString();
                    }
                    
                    MetadataCategory metadataCategory = (MetadataCategory)mc.findElementById(new TeamsIdentifier("ELDANEX.CATEGORY.PARTICIPANT INFO"));
                    // Inside the participant info category, the user-group table is removed whole
                    // unless the category's user id equals the session user. A null user id counts
                    // as a mismatch.
                    if (metadataCategory != null) {
                        MetadataTable metadataTable = (MetadataTable)metadataCategory.findElementById(new TeamsIdentifier("ELDANEX.TABLE.PARTICIPANT USER GROUPS"));                    
                        MetadataField userIdField = (MetadataField)metadataCategory.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.TEAMS USER ID"));
                        
                        String userId = null;
                        if (userIdField != null && userIdField.getValue() != null && userIdField.getValue().getValue() != null) {
                            userId = userIdField.getValue().getStringValue();
                        }
                        // When the category has no table, the three user-group tabular fields are
                        // removed one by one under the same rule. For example, session user U and
                        // stored user V removes all three.
                        if (metadataTable == null) {
                            
                            // remove User group fields assigned to participant model

                            if (userIdField != null && userIdField.getValue() != null && userIdField.getValue().getValue() != null) {
                                userId = userIdField.getValue().getStringValue();
                            }
                            MetadataTableField metadataTableField = (MetadataTableField)metadataCategory.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP ID"));
                            if (metadataTableField != null) {
                                if (userId == null || !(userId.equals(sessionUserId))) {
                                    log.debug("Removing participant user group id tabular field.");
                                    metadataCategory.removeMetadataElement(metadataTableField);
                                }
                            }
                            
                            metadataTableField = (MetadataTableField)metadataCategory.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP NAME"));
                            if (metadataTableField != null) {
                                if (userId == null || !(userId.equals(sessionUserId))) {
                                    log.debug("Removing participant user group name tabular field.");
                                    metadataCategory.removeMetadataElement(metadataTableField);
                                }
                            }
                            
                            metadataTableField = (MetadataTableField)metadataCategory.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP PATH"));
                            if (metadataTableField != null) {
                                if (userId == null || !(userId.equals(sessionUserId))) {
                                    log.debug("Removing participant user group path tabular field.");
                                    metadataCategory.removeMetadataElement(metadataTableField);
                                }
                            }  
                        } else {
                            if (userId == null || (!userId.equals(sessionUserId))) {
                                log.debug("Removing participant user group table.");
                                metadataCategory.removeMetadataElement(metadataTable);
                            }
                        }
                    } else {
                        
                        // Without the category, the fields sit directly in the collection. Here a
                        // field is removed only for a known, different user id; a null user id
                        // keeps it and queues the asset for the second pass.
                        MetadataField userIdField = (MetadataField)mc.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.TEAMS USER ID"));
                        String userId = null;
                        if (userIdField != null && userIdField.getValue() != null && userIdField.getValue().getValue() != null) {
                            userId = userIdField.getValue().getStringValue();                       
                        }
                        
                        MetadataTableField metadataTableField = (MetadataTableField)mc.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP ID"));
                        if (metadataTableField != null) {
                            if (userId != null && !(userId.equals(sessionUserId))) {
                                log.debug("Removing participant user group id tabular field.");
                                mc.removeMetadataElement(metadataTableField);
                            } else {
                                 assetIdToCollectionMap.put(assets[i].getAsset().getAssetId(), mc);
                            }
                        }
                        
                        metadataTableField = (MetadataTableField)mc.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP NAME"));
                        if (metadataTableField != null) {
                            if (userId != null && !(userId.equals(sessionUserId))) {
                                log.debug("Removing participant user group name tabular field.");
                                mc.removeMetadataElement(metadataTableField);                            
                            } else {
                                 assetIdToCollectionMap.put(assets[i].getAsset().getAssetId(), mc);
                            }
                        }
                        
                        metadataTableField = (MetadataTableField)mc.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP PATH"));
                        if (metadataTableField != null) {
                            if (userId != null && !(userId.equals(sessionUserId))) {
                                log.debug("Removing participant user group path tabular field.");
                                mc.removeMetadataElement(metadataTableField);
                            } else {
                                assetIdToCollectionMap.put(assets[i].getAsset().getAssetId(), mc);
                            }
                        }
                        MetadataTable metadataTable = (MetadataTable)mc.findElementById(new TeamsIdentifier("ELDANEX.TABLE.PARTICIPANT USER GROUPS"));
                        if (metadataTable != null) {
                            // The table check compares the raw value object with the session user
                            // string. A missing user id keeps the table and queues the asset.
                            if (!(userIdField == null || userIdField.getValue() == null || userIdField.getValue().getValue() == null) && !(userIdField.getValue().getValue().equals(sessionUserId))) {
                                log.debug("Removing participant user group table.");
                                mc.removeMetadataElement(metadataTable);
                            } else {
                                assetIdToCollectionMap.put(assets[i].getAsset().getAssetId(), mc);
                            }
                        }
                    }
                }
                // The collection is attached even when entries were removed from it, so trimming
                // has to happen before this point.
                assets[i].getAsset().setMetadata(mc);
            } else if (warn) {
                log.warn("No metadata returned for asset " + assets[i].getEntityId());
            }            
        }
        
        if (!assetIdToCollectionMap.isEmpty()) {
            // Second pass: only the participant user id field is re-read for the queued assets, so
            // the decision rests on a stored value rather than on what the first load returned.
            RetrieveMetadataTask retrieveMetadataTask = new RetrieveMetadataTask(assetIdToCollectionMap.keySet().toArray(new AssetIdentifier[0]),
                                                                                  new TeamsIdentifier[]{new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.TEAMS USER ID")});
            TaskResult<AssetIdMap<MetadataCollection>> taskResult = retrieveMetadataTask.execute(request, session);
            AssetIdMap<MetadataCollection> assetIdMap = taskResult.getResultObject();
            if (assetIdMap == null) {
                assetIdMap = new AssetIdMap<MetadataCollection>();
            }            
                        
            String sessionUserId = null;
            if (session.getUserId() != null) {
                 sessionUserId = session.getUserId().asString();
            }
            
            // Removals happen only when the lookup returned at least one entry. Each queued
            // asset's table and tabular fields are then dropped unless the fetched user id equals
            // the session user.
            if (assetIdMap.size() > 0) {            
                for (AssetIdentifier assetIdentifier : assetIdToCollectionMap.keySet()) {
                    MetadataCollection mc = assetIdToCollectionMap.get(assetIdentifier);
                    String userId = null;
                    MetadataCollection userIdCollection = assetIdMap.getAssociatedObjectForAssetId(assetIdentifier);
                    if (userIdCollection != null) {
                        MetadataField userIdField = (MetadataField)userIdCollection.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.TEAMS USER ID"));                
                        if (userIdField != null && userIdField.getValue() != null && userIdField.getValue().getValue() != null) {
                            userId = userIdField.getValue().getStringValue();
                        }
                    }
                    
                    
                    
                    
                    MetadataTable metadataTable = (MetadataTable)mc.findElementById(new TeamsIdentifier("ELDANEX.TABLE.PARTICIPANT USER GROUPS"));
                    if (metadataTable != null) {
                        if (userId == null || (!userId.equals(sessionUserId))) {
                            log.debug("Clearing participant user groups table values.");
                            mc.removeMetadataElement(metadataTable);
                        }
                    }
                    
                    MetadataTableField metadataTableField = (MetadataTableField)mc.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP ID"));
                    if (metadataTableField != null) {
                        if (userId == null || !(userId.equals(sessionUserId))) {
                            log.debug("Removing participant user group id tabular field.");
                            mc.removeMetadataElement(metadataTableField);
                        } 
                    }
                    
                    metadataTableField = (MetadataTableField)mc.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP NAME"));
                    if (metadataTableField != null) {
                        if (userId == null || !(userId.equals(sessionUserId))) {
                            log.debug("Removing participant user group name tabular field.");
                            mc.removeMetadataElement(metadataTableField);
                        }
                    }
                    
                    metadataTableField = (MetadataTableField)mc.findElementById(new TeamsIdentifier("ELDANEX.FIELD.PARTICIPANT.USER GROUP PATH"));
                    if (metadataTableField != null) {
                        if (userId == null || !(userId.equals(sessionUserId))) {
                            log.debug("Removing participant user group path tabular field.");
                            mc.removeMetadataElement(metadataTableField);
                        }
                    }  
                }
            }
        }
        
        log.debug("<<loadMetadata()");
    }
     
    /**
     * Loads outgoing links in +linkTypeIds+ for each asset in +assets+.
     * @param assets
     * @throws BaseTeamsException
     */
    private void loadLinks(AssetEntity[] assets) throws BaseTeamsException {
        // Attaches destination links to their source assets. Every asset in the batch ends with a
        // non-null LinkCollection, empty when it has no links.
        log.trace(">>loadLinks()");
        
        TeamsIdentifier[] linkIds =_retrievalRequest.getLinkTypeIds();
        TaskRequest request = _request;        
        SecuritySession session = _session;
        
        TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveLinks(assets, linkIds, request, session);
        // A failed retrieval throws and aborts the task, unlike the tolerant rendition steps.
        if ( !result.isResultSuccessful() ) {
            log.warn("Unable to load links");
            throw new BaseTeamsException("messsage.error.asset.cant-load-links", "Unable to load links");
        }
        
       
        LinkEntity[] links = (LinkEntity[])result.getResultObject();
        if (links != null && links.length > 0) {
            boolean debug = log.isDebugEnabled();
            // Source ids are resolved against this batch only. A link whose source is not in the
            // batch is logged and dropped.
            Map assetMap = AssetEntityUtil.buildAssetIdToAssetMap(assets);
            
            for (int i  = 0; i < links.length; i++) {
                Link link = links[i].getLink();
                Asset srcAsset = (Asset)assetMap.get(link.getLinkSourceId());
               
                if (srcAsset == null) {
                    log.warn("A link with id "+ link.getLinkId() + " was found but no source asset could be found." );
                } else {
                    // The collection is created on the first link for an asset and then reused for
                    // the later ones.
                    if (srcAsset.getLinks() == null) {
                        srcAsset.setLinks(new LinkCollection(srcAsset.getAssetId()));
                    }
                    srcAsset.getLinks().addLink(link);
                    if (debug) {
                        log.debug("Added link " + link);
                    }
                }
            }
            
        } else {
            log.debug("No links found");
        }
        
        // Guarantees a collection for assets that had no links, so callers never see null links
        // after this load.
        for (int i = 0; i < assets.length; i++) {
            Asset asset = assets[i].getAsset();
            if (asset.getLinks() == null) {
                asset.setLinks(new LinkCollection(asset.getAssetId()));
            }
        }
        log.trace("<<loadLinks()");
    }
    
    /**
     * Loads all security policies which govern assets +assets+.
     * @param assets
     * @throws BaseTeamsException
     */
    private void loadSecurityPolicies(AssetEntity[] assets) throws BaseTeamsException {
        // Runs one policy task for the batch and sets each asset's policies. A failure throws; an
        // asset missing from the result gets an empty array.
        log.trace(">>loadSecurityPolicies()");
        
        RetrieveSecurityPoliciesForAssetsTask policyTask 
                    = new RetrieveSecurityPoliciesForAssetsTask(assets);
        TaskResult result = policyTask.execute(_request, _session );
        
        if (!result.isResultSuccessful() ) {
            log.warn("Unable to load security policies");
            throw new BaseTeamsException("messsage.error.asset.cant-load-security-data", "Unable to load security policies");
        }
        
        AssetIdMap map = (AssetIdMap)result.getResultObject();
        for (int i = 0; i < assets.length; i++) {
            SecurityPolicy[] policies = (SecurityPolicy[])map.getAssociatedObjectForAssetId(assets[i].getAsset().getAssetId());
            if (policies == null) {
                policies = new SecurityPolicy[0];
            }
            assets[i].getAsset().setSecurityPolicies(policies);
        }
                                
        log.trace("<<loadSecurityPolicies()");
    }
    
    /**
     * Loads content info for all assets based on the +contentDataRequest+ supplied
     * @param assets
     * @throws BaseTeamsException
     */
    private void loadContentInfo(AssetEntity[] assets, ContentDataRequest contentDataRequest) throws BaseTeamsException {
        // Sets content info on every asset. An asset missing from the result gets an empty
        // AssetContentInfo, so the later full-text step finds no master content on it and skips
        // it.
        log.trace(">>loadContentInfo()");
        
        TaskRequest request = _request;        
        SecuritySession session = _session;
        TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveAssetContentInfo(assets, contentDataRequest, request, session);
        
        if (!result.isResultSuccessful() ) {
            log.warn("Unable to load content info");
            throw new BaseTeamsException("messsage.error.asset.cant-load-content-info", "Unable to load content info");
        }
       
        AssetIdMap assetMap = (AssetIdMap)result.getResultObject();
        for (int i = 0; i < assets.length; i++) {
            Asset asset = assets[i].getAsset();
            AssetContentInfo info = (AssetContentInfo)assetMap.getAssociatedObjectForAssetId(asset.getAssetId());
            if (info == null) {
                info = new AssetContentInfo();        
            }
            asset.setAssetContentInfo(info);;
        }
        
        log.trace("<<loadContentInfo()");
    }
    
   
    /**
     * Loads rendition entities using the thumbnail, preview, PDF and Mac resource flags from the
     * request. Failures are tolerated or thrown according to the same bulk error rule as
     * loadPreviewContent.
     */
    private void loadRenditions(AssetEntity[] assets) throws BaseTeamsException {
        log.debug(">>loadRenditions()");
        
        TaskRequest request = _request;        
        SecuritySession session = _session;        
        TaskResult result = getRetrieveAssetInfoDelegateInterface().loadRenditionEntities(assets, request, session);
        
        if (!result.isResultSuccessful() ) {
            if ((_request.getBulkErrorHandlingAction() 
                            == BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                        || (_request.getBulkErrorHandlingAction() 
                             == BulkProcessingConstants.ErrorHandlingActions.DEFAULT_HANDLING)) {
                log.warn("Previews were not loaded successfully.");
            } else {                
                throw new BaseTeamsException("ComponentMsg131142", "Unable to load preview content");                
            } 
        }
         
        log.debug("<<loadRenditions()");
    }

    /**
     * Runs only when PDF preview info is requested. For ACROBAT assets, matched ignoring case, it
     * reuses the master content info as the PDF preview.
     */
    private void loadPDFPreviewInfo(AssetEntity[] assets) throws BaseTeamsException{
        if (this._retrievalRequest.getLoadPdfPreviewInfo()) {
            for (AssetEntity assetEntity : assets) {
                Asset asset = assetEntity.getAsset();
                if ("ACROBAT".equalsIgnoreCase(asset.getContentType())) {
                    RenditionContentInfo renditionContentInfo = asset.getRenditionContent();
                    // A rendition holder is created first, so even assets that lack the
                    // permissions end up with non-null rendition content.
                    if (renditionContentInfo == null) {
                        renditionContentInfo = new RenditionContentInfo();
                        asset.setRenditionContent(renditionContentInfo);
                    }
                    // The master content is copied only when no PDF preview is set yet and the
                    // access descriptor grants both permission names shown.
                    if ((renditionContentInfo.getPdfPreviewContent() == null) && (asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.ExportPermission")) && (asset.getAccessControlDescriptor().hasPermission("text.securityPolicy.permission.PreviewViewPermission"))) {
                        renditionContentInfo.setPdfPreviewContent(asset.getMasterContentInfo());
                    }
                }
            }
        }

    }

    /**
     * Checks only that the creative review load succeeded; the result object is not read here. A
     * failure throws with the creative review message key.
     */
    private void loadCreativeReviewInfo(AssetEntity[] assets, TeamsIdentifier contextualReviewId) throws BaseTeamsException {
        log.debug(">>loadCreativeReviewInfo()");
        
        TaskRequest request = _request;        
        SecuritySession session = _session;        
        TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveCreativeReviewInfo(assets, contextualReviewId, request, session);
         
        if (!result.isResultSuccessful() ) {
            log.warn("Unable to load creative review info");
            throw new BaseTeamsException("messsage.error.asset.cant-load-creativereview", "Unable to load creative review info");
        }
        
        log.debug("<<loadCreativeReviewInfo()");
    }
    
    /**
     * Checks only that the approval summary load succeeded. Failure throws, reusing the creative
     * review message key with its own text.
     */
    private void loadReviewJobApprovalSummary(AssetEntity[] assets, TeamsIdentifier reviewJobId) throws BaseTeamsException {
        log.debug(">>loadReviewJobApprovalSummary()");
        
        TaskRequest request = _request;        
        SecuritySession session = _session;       
        TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveReviewJobAssetApprovalSummary(assets, reviewJobId, request, session);
         
        
        if (!result.isResultSuccessful() ) {
            log.warn("Unable to load review job asset approval summary");
            throw new BaseTeamsException("messsage.error.asset.cant-load-creativereview", "Unable to load review job asset approval summary");
        }
        
        log.debug("<<loadReviewJobApprovalSummary()");
    }


    /**
     * Sets an explicit true or false subscription flag on each asset from one set of subscribed
     * ids. A null set leaves every asset false.
     */
    private void loadIsSubscribedInfo(AssetEntity[] assets) throws BaseTeamsException {
        log.debug(">>loadIsSubscribedInfo()");

        TaskRequest request = _request;        
        SecuritySession session = _session; 
        TaskResult<Set<AssetIdentifier>>  result = getRetrieveAssetInfoDelegateInterface().retrieveIsSubscribedInfo(assets, request, session);

        if (!result.isResultSuccessful() ) {
            throw new BaseTeamsException("messsage.error.asset.cant-load-is-subscribed", "Unable to load is subscribed info");
        }

        Set<AssetIdentifier>  subscribedAssetIdsSet = result.getResultObject();

        for (AssetEntity asset : assets) {
            // Null entities or assets are skipped, even though nonNullAssets already excludes null
            // entities.
            if ((asset != null) && (asset.getAsset() != null)) {
                if ((subscribedAssetIdsSet != null) && subscribedAssetIdsSet.contains(asset.getAsset().getAssetId())) {
                    asset.getAsset().setSubscribedTo(true);
                } else {
                    asset.getAsset().setSubscribedTo(false); 
                }
            }
        }

        log.debug("<<loadIsSubscribedInfo()");

    }
    
    /**
     * Loads terms for the specified assets, with the path ids list
     * populated in each term.
     *   
     * @param assets assets to load terms for
     * @throws BaseTeamsException if errors occur
     */
    private void loadVocabulary(AssetEntity[] assets) throws BaseTeamsException {
        // Converts each asset's term entities into Terms with path ids filled in. An asset without
        // terms gets an empty array rather than null.
        log.trace(">>loadVocabulary()");
        
        TaskRequest request = _request;       
        SecuritySession session = _session;             
        TaskResult result = getRetrieveAssetInfoDelegateInterface().retrieveTermAssignements(assets, request, session);
        
        
        if ( !result.isResultSuccessful() ) {
            log.warn("Unable to load vocab terms");
            throw new BaseTeamsException("messsage.error.asset.cant-load-terms", "Unable to load vocab terms");
        }
        
       
        AssetIdMap assetMap = (AssetIdMap)result.getResultObject();
        // terms with populated path ids, keyed by term id
        Map<Long , Term> termMap = new HashMap<Long, Term>();

        // termMap lives across all assets. If assets A and B both carry term 42, its path ids are
        // loaded once and both arrays hold the same Term instance.
        for (int assetIdx = 0; assetIdx < assets.length; assetIdx++) {
            Asset asset = assets[assetIdx].getAsset();
            List termEntityList = (List)assetMap.getAssociatedObjectForAssetId(asset.getAssetId());
            //convert term entities to terms
            Term[] terms;

            if (termEntityList == null) {
                terms = new Term[0];
            } else {
                // The list is copied into a typed array, so the elements must be TermEntity
                // instances.
                TermEntity[] termEntities = (TermEntity[])termEntityList.toArray(new TermEntity[termEntityList.size()]);
                terms = new Term[termEntities.length];
                for(int termIdx = 0; termIdx < termEntities.length; termIdx++) {
                    Term term =  termEntities[termIdx].getTerm();
                    //check if the retrieved term has already a Key in the map in which case get the entry and
                    // store it in place of the associated term
                    if(termMap.containsKey(term.getTermId().asLong())){
                        terms[termIdx] = termMap.get(term.getTermId().asLong());
                    }else{
                        /*
                         * If the map does not contain the key(newTerm) call the setChildrenIdsList method
                         * and store the term with the key(Term objects TermId) in map
                         */
                        terms[termIdx] = setChildrenIdsList(term, session);
                        // Caches the term under its numeric id after its path ids are populated,
                        // so later assets reuse it.
                        termMap.put(term.getTermId().asLong(), terms[termIdx]);
                    }
                }
            }
            
            
            asset.setVocabTerms(terms);
        }
        
        log.trace("<<loadVocabulary()");
    }
    /**
     * Populates the PathIdsList in the Term and returns the Term.
     * The TermDataRequest is created with LoadChildren, LoadAssetCount, LoadSynonyms
     * and LoadRelatedTerms set to false.
     * If an error occurs while executing the task, it is logged and
     * the term is returned without its path ids.
     *  
     * @param term (Term)
     * @param session (SecuritySession)
     * @return
     */
    private Term setChildrenIdsList(Term term, SecuritySession session){
        // NPE Check
        if(term!=null){
            // Everything but path ids is switched off, which keeps each per-term task limited to
            // filling in path information.
            boolean loadChildren = false;
            boolean loadAssetCount=false;
            boolean loadSynonyms = false;
            boolean loadRelatedTerms = false;
            TermDataRequest dataRequest = new TermDataRequest(loadChildren, loadAssetCount, loadSynonyms, loadRelatedTerms);

            // One task runs for each term not yet cached. On failure the error is logged and the
            // term is returned without path ids instead of failing the load; a null term is
            // returned as null.
            try{
                PopulatePathIdsForTermTask task = new PopulatePathIdsForTermTask(term,dataRequest); 
                TaskResult result = task.execute(_request, session);
                Term termWithPathIds = (Term)result.getResultObject();
                // Only the path id list is copied onto the original term, so the Term instance
                // held by the caller stays the one returned.
                term.setPathIdsList(termWithPathIds.getPathIdsList());
                
           }catch(BaseTeamsException e){
               log.error("Error while loading terms path ids list for TermId " 
                       + term.getTermId() + " PATH= " + term.getPath());
           }
        }   
        
        return term;
    }
    
    /**
     * Chooses the source in this order: preloaded entities, then explicit ids, then explicit
     * result set positions, then the position range. Only the first that applies is used.
     */
    private AssetEntity[] retrieveAssets() throws BaseTeamsException {
        log.debug(">>retrieveAssets()");
        
        AssetEntity[] assets = null;
        //load assets from id or from resultset if IDs not passsed
        AssetIdentifier[] assetIds = _assetIds;
        SecuritySession securitySession = _session;
        StorageContext storageContext = _request.getStorageContext();
        // Preloaded entities are returned as the same array, without any storage or security
        // lookup here.
        if (_preloadedAssets != null) {
            assets = _preloadedAssets;
        } else {
            if ((_assetIds != null)) {
                assets = getRetrieveAssetEntityDelegateInterface().retrieveAssetById(assetIds, securitySession, storageContext);
                 
            } else {
                //read assets from result set
                int[] resultSetPositions = _resultSetPositions;
                int resultStartPostion = _resultSetStartPos;
                int resultEndPosition = _resultSetEndPos;
                int resultSetId = _resultSetId;
                
                log.debug("Loading from result set");
                // Only _useExplicitPositions decides between the two result set modes. Stale range
                // or position fields left from an earlier setter are ignored by whichever mode is
                // active.
                if (_useExplicitPositions) {
                    assets = getRetrieveAssetEntityDelegateInterface().retrieveAssetsForPositionInResultSet(resultSetId, resultSetPositions, storageContext, securitySession);
                } else {
                    assets = getRetrieveAssetEntityDelegateInterface().retreiveAssetsByPositionInResultSet(resultSetId, resultStartPostion, resultEndPosition, storageContext, securitySession);
                }
            }
            
        }
        log.debug("<<retrieveAssets()");
        return assets;
    }

    /**
     * Nulls all user element related to asset retrieval.
     */
    private void clearUserAssetParams() {
        // Only the ids, the preloaded entities and the result set id are reset. Range bounds,
        // positions and the mode flag stay, and retrieveAssets ignores them whenever ids or
        // preloaded entities are present.
        _assetIds = null;
        _preloadedAssets = null;
        _resultSetId = 0;       
    }

    /**
     * Sets asset identifers (clears all previous configuraiton of result set
     * info).
     *
     * @param identifiers asset ids to load.
     */
    public void setAssetIds(AssetIdentifier[] identifiers) {
        // Clearing first drops any preloaded entities, so ids set through this method take
        // precedence in retrieveAssets.
        clearUserAssetParams();
        _assetIds = identifiers;
    }
    
    /**
     * Sets up to load a range of assets from a
     * result set  (clears all previous configuraiton)
     */
    public void setResultSetInfo(int resultSetId, int startPos, int endPos) {
        clearUserAssetParams();
        _resultSetId = resultSetId;
        _resultSetStartPos = startPos;
        _resultSetEndPos = endPos;
        // Positions are nulled and the mode flag is reset, so only the range is consulted.
        _resultSetPositions = null;
        _useExplicitPositions = false;
    }

    /**
     * Switches to explicit positions. The range fields are left untouched, but they are ignored
     * because the flag is set to true.
     */
    public void setResultSetInfo(int resultSetId, int[] positions) {
        clearUserAssetParams();
        _resultSetId = resultSetId;
        _assetIds = null;
        _resultSetPositions = positions;
        _useExplicitPositions = true;
    }
    
    /**
     * Sets configuration for which data to return for each asset.
     * <br>
     * <b>Note:</b> Cannot be null.
     * @param request
     */
    public void setRetrievalRequest(AssetDataLoadRequest request) {
        // A null request is accepted here but rejected later by validateRequestAndParameters.
        _retrievalRequest = request; 
    }
    
    /**
     * @see TeamsTask#validateRequestAndParameters(TaskRequest, SecuritySession)
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // The retrieval request must be non-null, and the indexer rules option is accepted only
        // when the session is a system administrator.
        super.assertParameterNotNull("assetRetrievalRequest",_retrievalRequest);
        super.assertParameter("assetRetrievalRequest", (!_retrievalRequest.isUseIndexerRules() || (session.isSystemAdministrator())), "useIndexerRules option only valid for System Administrators");
    }	
    
    /**
     * Lazily creates the default metadata delegate on first use. The protected setter can install
     * another one before the task runs.
     */
    private RetrieveMetadataDelegateInterface getRetrieveMetadataDelegateInterface(){
        if(_retrieveMetadataDelegateInterface==null){
            _retrieveMetadataDelegateInterface = new DefaultRetrieveMetadataDelegateInterface();
        }
        return _retrieveMetadataDelegateInterface;
    }
    
    protected void setRetrieveMetadataDelegateInterface(RetrieveMetadataDelegateInterface retrieveMetadataDelegateInterface){
        _retrieveMetadataDelegateInterface = retrieveMetadataDelegateInterface;
    }
    
    /**
     * Strategy for the metadata loads. The four-way choice in loadMetadata uses the first four
     * methods. The short retrieveMetadataTask overload is used by populateVideoData for the fixed
     * video field list.
     */
    public static interface RetrieveMetadataDelegateInterface{
        
        /**
         * Returns model-shaped metadata limited to the models the request supplies.
         */
        public AssetIdMap<MetadataModel> retrieveMetadataBasedOnSuppliedModels(AssetEntity[] assets,
                 MetadataTableSortRequest metadataTableSortRequest,
                 MetadataModel[] metadataModelsToReturn,
                 boolean  loadMultilingualMetadata,
                 TaskRequest request, 
                 SecuritySession session ) throws BaseTeamsException;
        
        /**
         * Returns model-shaped metadata for each asset's own model.
         */
        public AssetIdMap<MetadataModel> retrieveMetadatabaseOnModel(AssetEntity[] assets,
                                                    MetadataTableSortRequest metadataTableSortRequest,
                                                    boolean loadMultilingualMetadata,
                                                    TaskRequest request,
                                                    SecuritySession session )throws BaseTeamsException;
        
        /**
         * Loads metadata chosen by an asset-property request.
         */
        public AssetIdMap<MetadataCollection>  retrieveMetadataBaseOnPropertyTask(AssetEntity[] assets,
                                                    MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest,
                                                    MetadataTableSortRequest metadataTableSortRequest,
                                                    boolean  loadMultilingualMetadata,
                                                    TaskRequest request,
                                                    SecuritySession session) throws BaseTeamsException;
        
        /**
         * Field-list or preference-based load, optionally filtered by model, with table sorting
         * and multilingual options.
         */
        public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets,
                                                   TeamsIdentifier[] metadataFields,
                                                   TeamsIdentifier preferenceId,
                                                   boolean filterFieldsByModel,
                                                   MetadataTableSortRequest metadataTableSortRequest,
                                                   boolean  loadMultilingualMetadata,
                                                   TaskRequest request,
                                                   SecuritySession session) throws BaseTeamsException;
        
        /**
         * Field-list load with no preference, model filter or sort, as used for the video fields.
         */
        public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets,
                TeamsIdentifier[] metadataFields,
                boolean  loadMultilingualMetadata,
                TaskRequest request, 
                SecuritySession session) throws BaseTeamsException;
        
    }
    
    
    /**
     * Wraps each call in the matching metadata task, runs it and checks the result. A failure
     * becomes an exception carrying the bulk result details.
     */
    private class DefaultRetrieveMetadataDelegateInterface implements RetrieveMetadataDelegateInterface {
        
        /**
         * Runs the supplied-models task and checks it through checkAndCastResultModel.
         */
        @Override
        public AssetIdMap<MetadataModel> retrieveMetadataBasedOnSuppliedModels(AssetEntity[] assets, MetadataTableSortRequest metadataTableSortRequest, MetadataModel[] metadataModelsToReturn, 
                                                                                      boolean loadMultilingualMetadata,
                                                                                      TaskRequest request, 
                                                                                      SecuritySession session)
                throws BaseTeamsException {
            
            RetrieveAssetsAndDataTask.log.debug("Loading supplied model metadata...");
            TeamsTask metaTask = new RetrieveMetadataBasedOnSuppliedModelsTask(assets, metadataModelsToReturn, metadataTableSortRequest, loadMultilingualMetadata );
            return checkAndCastResultModel(request, session, metaTask);
        }
        
        @Override
        public AssetIdMap<MetadataModel> retrieveMetadatabaseOnModel(AssetEntity[] assets,
                                            MetadataTableSortRequest metadataTableSortRequest, 
                                            boolean loadMultilingualMetadata, 
                                            TaskRequest request, 
                                            SecuritySession session) throws BaseTeamsException{
            
            RetrieveAssetsAndDataTask.log.debug("Loading model metadata...");
            // Task for each asset's own model, checked through the model-typed helper.
            TeamsTask metaTask = new RetrieveMetadataBasedOnModelTask(assets, metadataTableSortRequest, loadMultilingualMetadata);
            return checkAndCastResultModel(request, session, metaTask);
            
        }
        
        @Override
        public AssetIdMap<MetadataCollection> retrieveMetadataBaseOnPropertyTask(AssetEntity[] assets,
                                                MetadataBasedOnAssetPropertyRequest metadataBasedOnAssetPropertyRequest,
                                                MetadataTableSortRequest metadataTableSortRequest,
                                                boolean loadMultilingualMetadata,
                                                TaskRequest request, SecuritySession session) throws BaseTeamsException {
            RetrieveAssetsAndDataTask.log.debug("Loading metadata from metadata request...");
            // Property-based task, checked through the collection-typed helper.
            TeamsTask metaTask = new RetrieveMetadataBasedOnPropertyTask(assets, 
                                                                         metadataBasedOnAssetPropertyRequest, 
                                                                         metadataTableSortRequest, 
                                                                         loadMultilingualMetadata);
            return checkAndCastResult(request, session, metaTask);
        }
        
        @Override
        public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets,TeamsIdentifier[] metadataFields,
                                               TeamsIdentifier preferenceId, 
                                               boolean filterFieldsByModel,
                                               MetadataTableSortRequest metadataTableSortRequest,
                                               boolean loadMultilingualMetadata,
                                               TaskRequest request, SecuritySession session) throws BaseTeamsException{
            RetrieveAssetsAndDataTask.log.debug("Loading metadata from fields...");
            // Field-based task carrying the preference id, the model filter flag, the sort request
            // and the multilingual flag.
            TeamsTask metaTask = new RetrieveMetadataTask(assets, metadataFields, preferenceId, filterFieldsByModel, metadataTableSortRequest, loadMultilingualMetadata); 
            return checkAndCastResult(request, session, metaTask);
        }

        @Override
        public AssetIdMap<MetadataCollection> retrieveMetadataTask(AssetEntity[] assets,TeamsIdentifier[] metadataFields,
                                               boolean  loadMultilingualMetadata,TaskRequest request,  
                                               SecuritySession session) throws BaseTeamsException{
            RetrieveAssetsAndDataTask.log.debug("Loading metadata from fields...");
            // Short field-based constructor, with only the assets, the fields and the multilingual
            // flag.
            TeamsTask metaTask = new RetrieveMetadataTask(assets, metadataFields, loadMultilingualMetadata); 
            return checkAndCastResult(request, session, metaTask);
        }
        
        
        /**
         * Executes the task and throws with message key ComponentMsg131114 and the bulk details
         * when the result reports failure. Otherwise it casts the result object unchecked to a
         * collection map.
         */
        private AssetIdMap<MetadataCollection> checkAndCastResult(TaskRequest request, SecuritySession session,
                                                             TeamsTask metaTask) throws BaseTeamsException{
            
            TaskResult taskResult = metaTask.execute(request, session);
            if ((taskResult != null) && (!taskResult.isResultSuccessful())) {
                RetrieveAssetsAndDataTask.log.warn("Metadata retrieval failed.");
                throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
            }
            return (AssetIdMap<MetadataCollection>)taskResult.getResultObject();
        }
        
        /**
         * Same check as checkAndCastResult, but the result is cast to a map of MetadataModel
         * values.
         */
        private AssetIdMap<MetadataModel> checkAndCastResultModel(TaskRequest request, SecuritySession session,
                                                             TeamsTask metaTask) throws BaseTeamsException{
            
            TaskResult taskResult = metaTask.execute(request, session);
            if ((taskResult != null) && (!taskResult.isResultSuccessful())) {
                RetrieveAssetsAndDataTask.log.warn("Metadata retrieval failed.");
                throw TeamsExceptionUtils.buildExceptionFromBulkResult("ComponentMsg131114", "Unable to load metadata ", taskResult.getResultDetails());
            }
            return (AssetIdMap<MetadataModel>)taskResult.getResultObject();
        }
    }
    
    /**
     * Protected and lazy: it returns a DefaultRetrieveAssetEntityDelegate unless a replacement was
     * set before retrieveAssets ran.
     */
    protected RetrieveAssetEntityDelegateInterface getRetrieveAssetEntityDelegateInterface(){
        if(_retrieveAssetEntityDelegateInterface== null){
            _retrieveAssetEntityDelegateInterface = new DefaultRetrieveAssetEntityDelegate();
        }
        return _retrieveAssetEntityDelegateInterface;
    }
    
    protected void setRetrieveAssetEntityDelegateInterface(RetrieveAssetEntityDelegateInterface retrieveAssetDelegateInterface){
        _retrieveAssetEntityDelegateInterface = retrieveAssetDelegateInterface;
    }
        
    /**
     * Package-private strategy with one method per loading mode used by retrieveAssets: range,
     * explicit positions and ids.
     */
    static interface RetrieveAssetEntityDelegateInterface {
        
        
        public AssetEntity[] retreiveAssetsByPositionInResultSet(int resultSetId, int resultStartPostion,
                                                int resultEndPosition, StorageContext storageContext, 
                                                SecuritySession securitySession ) throws BaseTeamsException;
        
        public AssetEntity[] retrieveAssetsForPositionInResultSet(int resultSetId, int[] resultSetPositions, 
                                                 StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException;
        
        public AssetEntity[] retrieveAssetById(AssetIdentifier[] assetIds, SecuritySession securitySession,
                                    StorageContext storageContext) throws BaseTeamsException;
        
    }
    
    /**
     * Forwards each mode straight to the AssetEntityStorageManager singleton. Note that the id
     * lookup there takes the storage context as its first argument.
     */
    private class DefaultRetrieveAssetEntityDelegate implements RetrieveAssetEntityDelegateInterface {
        
        @Override
        public AssetEntity[] retreiveAssetsByPositionInResultSet(int resultSetId, int resultStartPostion,
                                                int resultEndPosition, StorageContext storageContext, 
                                                SecuritySession securitySession ) throws BaseTeamsException{
            return AssetEntityStorageManager.getInstance().retrieveAssetsByPositionInResultSet(resultSetId,
                    resultStartPostion, resultEndPosition, storageContext, securitySession);
        }
        
        @Override
        public AssetEntity[] retrieveAssetsForPositionInResultSet(int resultSetId, int[] resultSetPositions, 
                                                 StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException{
            return AssetEntityStorageManager.getInstance().retrieveAssetsForPositionsInResultSet(
                    resultSetId, resultSetPositions, storageContext, securitySession);
        }
        
        @Override
        public AssetEntity[] retrieveAssetById(AssetIdentifier[] assetIds, SecuritySession securitySession,
                                    StorageContext storageContext) throws BaseTeamsException{
            RetrieveAssetsAndDataTask.log.debug("Loading by id");
            return AssetEntityStorageManager.getInstance().retrieveAssetsById(storageContext, assetIds, securitySession);
        }
        
    }
    
    /**
     * Lazily creates the default asset info delegate, which the protected setter can replace
     * beforehand.
     */
    private RetrieveAssetInfoDelegateInterface getRetrieveAssetInfoDelegateInterface(){
        if(_retrieveAssetInfoDelegateInterface == null){
            _retrieveAssetInfoDelegateInterface = new DefaultRetrieveAssetInfoDelegate();
        }
        return _retrieveAssetInfoDelegateInterface;
    }
    
    protected void setRetrieveAssetInfoDelegateInterface(RetrieveAssetInfoDelegateInterface retrieveContentDelegateInterface){
        _retrieveAssetInfoDelegateInterface = retrieveContentDelegateInterface;
    }
       
   /**
    * Strategy for the per-batch info loads. Every method returns a TaskResult whose success flag
    * the calling loader checks before using it.
    */
   interface  RetrieveAssetInfoDelegateInterface {
       
       /**
        * Loads thumbnail and/or preview bytes under the given content data request.
        */
       public TaskResult loadRenditionContentBytes(TaskRequest request, AssetEntity[] assets,
                     boolean loadThumb, boolean loadPrev, ContentDataRequest contentDataRequest, 
                     SecuritySession session)throws BaseTeamsException;
       
       @SuppressWarnings("unchecked")
       public TaskResult retrieveAssetContentInfo(AssetEntity[] assets, ContentDataRequest contentDataRequest,
                                               TaskRequest request, SecuritySession session) throws BaseTeamsException;
       
       /**
        * Loads rendition entities. The default implementation takes its flags from the enclosing
        * task's retrieval request rather than from parameters.
        */
       public TaskResult loadRenditionEntities(AssetEntity[] assets, TaskRequest request, SecuritySession session)
                                                      throws BaseTeamsException;
       @SuppressWarnings("unchecked")
       public TaskResult retrieveLinks(AssetEntity[] assets, TeamsIdentifier[] linkIds,
                                                TaskRequest request, SecuritySession session) throws BaseTeamsException;
       
       @SuppressWarnings("unchecked")
       public TaskResult retrieveTermAssignements(AssetEntity[] assets, TaskRequest request, 
                                            SecuritySession session) throws BaseTeamsException;
       @SuppressWarnings("unchecked")
       public TaskResult<CreativeReviewInfo> retrieveCreativeReviewInfo(AssetEntity[] assets, TeamsIdentifier contextualReviewId,
                                            TaskRequest request, SecuritySession session) throws BaseTeamsException;
       @SuppressWarnings("unchecked")
       public TaskResult retrieveReviewJobAssetApprovalSummary(AssetEntity[] assets, TeamsIdentifier reviewJobId, 
                                                               TaskRequest request, SecuritySession session) throws BaseTeamsException;

       /**
        * Returns the set of asset ids the session is subscribed to. loadIsSubscribedInfo treats a
        * null set as no subscriptions.
        */
       public TaskResult<Set<AssetIdentifier>> retrieveIsSubscribedInfo(AssetEntity[] assets, TaskRequest request,
            SecuritySession session) throws BaseTeamsException;

        
   }

   
   /**
    * Inner class, so each method can reach the enclosing task's retrieval request. Each method
    * builds one task and returns that task's result unchanged.
    */
   private class DefaultRetrieveAssetInfoDelegate implements RetrieveAssetInfoDelegateInterface {
       
       @Override
       public TaskResult loadRenditionContentBytes(TaskRequest request, AssetEntity[] assets, boolean loadThumb,
               boolean loadPrev, ContentDataRequest contentDataRequest, SecuritySession session) throws BaseTeamsException{
           
           LoadRenditionContentBytesTask task = new LoadRenditionContentBytesTask(assets, loadThumb, loadPrev, contentDataRequest);
           return task.execute(request, session);
       }
       
       @SuppressWarnings("unchecked")
       @Override
       public TaskResult retrieveAssetContentInfo(AssetEntity[] assets, ContentDataRequest contentDataRequest,
                                               TaskRequest request, SecuritySession session) throws BaseTeamsException {
           
           RetrieveAssetContentInfoTask contentTask = new RetrieveAssetContentInfoTask(assets,contentDataRequest);
           return contentTask.execute(request, session);
       }
       
       @Override
       public TaskResult loadRenditionEntities(AssetEntity[] assets, TaskRequest request, 
                                    SecuritySession session) throws BaseTeamsException{
           
           // Passes the thumbnail/keyword flag in both the second and the last argument position,
           // along with the preview, PDF and Mac resource flags.
           LoadRenditionEntitiesTask task = new LoadRenditionEntitiesTask(assets,
                                      _retrievalRequest.shouldLoadThumbnailAndKeywordInfo(),
                                      _retrievalRequest.shouldLoadPreviewAndSynopsisInfo(),
                                      _retrievalRequest.getLoadPdfPreviewInfo(), _retrievalRequest.getLoadMacResourceInfo(), 
                                      _retrievalRequest.shouldLoadThumbnailAndKeywordInfo());
           return task.execute(request, session);
       }
       
       @SuppressWarnings("unchecked")
       @Override
       public TaskResult retrieveLinks(AssetEntity[] assets, TeamsIdentifier[] linkIds,
                                                TaskRequest request, SecuritySession session) throws BaseTeamsException {
           
           // Uses the destination mode of the links task, which is why loadLinks attaches links to
           // their source assets.
           RetrieveLinksTask linksTask = new RetrieveLinksTask(assets,linkIds, RetrieveLinksTask.RETRIEVE_LINK_DESTINATIONS);
           return linksTask.execute(request, session);
       }
       
       @SuppressWarnings("unchecked")
       @Override
       public TaskResult retrieveTermAssignements(AssetEntity[] assets, TaskRequest request, 
                                            SecuritySession session) throws BaseTeamsException{
           
           RetrieveTermAssignmentsTask termsTask = new RetrieveTermAssignmentsTask(assets);
           return termsTask.execute(request, session);
       }
       
       @SuppressWarnings("unchecked")
       @Override
       public TaskResult<CreativeReviewInfo> retrieveCreativeReviewInfo(AssetEntity[] assets, TeamsIdentifier contextualReviewId,
                                                     TaskRequest request, SecuritySession session) throws BaseTeamsException{
           LoadCreativeReviewInfoTask task = new LoadCreativeReviewInfoTask(assets, contextualReviewId);
           TaskResult result = task.execute(request, session);
           return result;
       }
       
       @SuppressWarnings("unchecked")
       @Override
       public TaskResult retrieveReviewJobAssetApprovalSummary(AssetEntity[] assets, TeamsIdentifier reviewJobId, 
                                                     TaskRequest request, SecuritySession session) throws BaseTeamsException{
           LoadReviewJobApprovalSummaryTask task = new LoadReviewJobApprovalSummaryTask(assets, reviewJobId);
           return task.execute(request, session);
       }

       @SuppressWarnings("unchecked")
       @Override
       public TaskResult<Set<AssetIdentifier>> retrieveIsSubscribedInfo(AssetEntity[] assets, TaskRequest request,
                                      SecuritySession session) throws BaseTeamsException {

           RetrievedSubscribedAssetIdsSetTask subscribedAssetIdsTask = new RetrievedSubscribedAssetIdsSetTask(assets);
           return subscribedAssetIdsTask.execute(request, session);

       }

    }

    /**
     * Publishes one workflow event for the single viewed asset: a folder-viewed id for containers,
     * otherwise an asset-viewed id. Its object type is "ASSET" in both cases, and its object name
     * and id come from the asset.
     */
    private void sendViewedEvent(Asset asset, boolean isFolder, SecuritySession session)
    throws BaseTeamsException
    {
        log.trace(">>sendAssetViewedEvent()");
        //
        //send out the viewed event for the asset

        Event[] events = new Event[1];
        TeamsIdentifier eventId = null;

        if (isFolder) {
          eventId = WorkflowEvents.FOLDER_VIEWED_WF;
        } else {
          eventId = WorkflowEvents.ASSET_VIEWED_WF;
        }

        // Workflow context event carrying the chosen event id and the literal 13 as its second
        // argument.
        Event event = new Event(EventConstants.EventContextType.WORKFLOW,
                13,
                eventId);

        event.setObjectType("ASSET");
        event.setObjectName(asset.getName());
        event.setObjectId(asset.getAssetId().asString());
        
        events[0] = event;
        
        // The single-element array is sent with the caller's session; a BaseTeamsException thrown
        // here leaves executeTask.
        EventPublisher.sendTeamsEvents(events, true, session);
        log.trace("<<sendAssetViewedEvent()");
    }
}
