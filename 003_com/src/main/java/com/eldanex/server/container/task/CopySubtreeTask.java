/*
 * Duplicates single assets, or containers with their descendants, and returns the ids of the new
 * top-level copies in source order. executeTask validates the request, resolves sources from a
 * selection context when no ids were given, and locks them. Per source it then calls copyAsset (no
 * new parent; containers refused) or copySubtree (insert under newTopId, then walk the descendants
 * with the nested CopySubtree). Each copy is built by copyUoiObject and persisted by
 * saveAssetsAndData, and video or audio copies also get proxies, keyframes, text tracks and clips.
 * Validation fills the policy map and link types those helpers read, so it runs first, and links
 * touching the originals are rebuilt last.
 */
package com.eldanex.server.container.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.AssetContentLoadRequest;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.selection.FolderSelectionContext;
import com.eldanex.asset.selection.SelectionConstants;
import com.eldanex.asset.selection.SelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.asset.services.RetrieveAssetsCriteria;
import com.eldanex.asset.util.AssetUtil;
import com.eldanex.common.MetadataFieldConstants;
import com.eldanex.common.config.ConfigurationUtil;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.common.util.FilePathBuilder;
import com.eldanex.common.utils.FilenameConflictUtils;
import com.eldanex.container.Container;
import com.eldanex.container.ContainerConstants.AssetCopyOption;
import com.eldanex.container.ContainerConstants.ChildFilter;
import com.eldanex.container.ContainerConstants.LinkCopyOption;
import com.eldanex.container.ContainerConstants.MenuAction;
import com.eldanex.container.ContainerConstants.PolicyCopyOption;
import com.eldanex.container.ContainerConstants.SubtreeTrim;
import com.eldanex.container.ContainerPosition;
import com.eldanex.container.LinkMatrix;
import com.eldanex.container.ListOperationResult;
import com.eldanex.container.NestedIntervalData;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.NestedTreeUtils.OriginalUoiList;
import com.eldanex.container.NestedTreeUtils.UoiList;
import com.eldanex.container.RootIdentifier;
import com.eldanex.container.SubtreeCopyRequest;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentData.ContentDataSource;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.links.Link;
import com.eldanex.links.LinkIdentifier;
import com.eldanex.links.LinkType;
import com.eldanex.links.LinkTypeConstants;
import com.eldanex.metadata.MetadataCollection;
import com.eldanex.metadata.MetadataElement;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataUtils;
import com.eldanex.metadata.MetadataValue;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.admin.task.RetrieveDeletedAssetsTask;
import com.eldanex.server.asset.content.task.RetrieveAssetContentTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.content.task.SaveAssetContentInfoTask;
import com.eldanex.server.asset.content.task.SaveRenditionContentInfoTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.links.task.RetrieveLinksFromSourceAssetsTask;
import com.eldanex.server.asset.links.task.RetrieveLinksToDestinationAssetsTask;
import com.eldanex.server.asset.metadata.task.RetrieveMetadataTask;
import com.eldanex.server.asset.metadata.task.SaveIndividualAssetMetadataTask;
import com.eldanex.server.asset.security.task.AssignSecurityPolicesToNewAssetsTask;
import com.eldanex.server.asset.selection.task.SelectionContextTask;
import com.eldanex.server.asset.task.LockAssetsTask;
import com.eldanex.server.asset.task.RetrieveAssetIdsFromResultSetTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataFromCriteriaTask;
import com.eldanex.server.asset.task.RetrieveAssetsAndDataTask;
import com.eldanex.server.asset.task.SaveNewAssetsTask;
import com.eldanex.server.asset.task.UnlockAssetsTask;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.asset.vocabulary.task.AssignTermsToAssetsTask;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.entity.ContainerEntity;
import com.eldanex.server.container.entity.ContainerTableEntity;
import com.eldanex.server.container.entity.LinkMatrixEntity;
import com.eldanex.server.container.entity.LinkMatrixStorageManager;
import com.eldanex.server.container.entity.LinkMatrixSubtreeStorageManager;
import com.eldanex.server.container.util.ContainerEventUtil;
import com.eldanex.server.content.task.RetrieveContentTask;
import com.eldanex.server.links.entity.LinkEntityStorageManager;
import com.eldanex.server.links.task.RetrieveLinkTypesTask;
import com.eldanex.server.security.task.RetrieveMemberEditableSecurityPoliciesTask;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.video.entity.VideoAssetStorageManager;
import com.eldanex.server.video.entity.VideoKeyframeEntity;
import com.eldanex.server.video.entity.VideoKeyframeEntityStorageManager;
import com.eldanex.server.video.task.CreateClipTask;
import com.eldanex.server.video.task.RegisterEncodedProxyTask;
import com.eldanex.server.video.task.RunAssetSearchForClipsTask;
import com.eldanex.server.video.task.SaveVideoKeyframesTask;
import com.eldanex.server.video.task.SaveVideoMetadataTask;
import com.eldanex.server.video.task.SaveVideoTimecodeTask;
import com.eldanex.server.video.util.VideoKeyFrameUtil;
import com.eldanex.server.video.util.VideoMetadataUtil;
import com.eldanex.video.VideoClip;
import com.eldanex.video.VideoData;
import com.eldanex.video.VideoKeyframe;
import com.eldanex.video.VideoTextTrack;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * The result is a list of AssetIdentifier with one entry per source, in copyContainers order, each
 * naming the new top-level copy made from that source.
 */
public class CopySubtreeTask extends TeamsTask<List<AssetIdentifier>> {

    /** For logging purposes */
    private static final Log log = LogFactory.getLog(CopySubtreeTask.class);
    /**
     * Read once at class load from preferences, with a default of 1000. It caps only sources
     * resolved from a selection context; an explicit id list is never counted against it.
     */
    private static final int BULK_OPERATION_LIMIT = Preferences.getIntPreference(
            "COMMON", "CLIENT", "BULK_OPERATIONS_ASSET_LIMIT", 1000);

    /**
     * Target parent for the copies. Null selects copyAsset, which refuses containers. In
     * copySubtree a RootIdentifier supplies the target tree id directly, and any other id is
     * looked up to find its tree.
     */
    private TeamsIdentifier newTopId;
    /**
     * Sources to duplicate. The list constructors set it; otherwise executeTask fills it from the
     * selection context before validateUoiStatus and the lock read it.
     */
    private List<TeamsIdentifier> copyContainers;
    private SelectionContext context;
    private ContainerPosition position;
    /**
     * Handed to CopySubtree as its copy depth, where it enters the level trim arithmetic of
     * isSkipNode; copyAsset does not use it.
     */
    private int depth;
    private SubtreeCopyRequest copyRequest;

    /**
     * Both link types stay null unless validateDerivative finds them in the database, and
     * handleDerivedLinks creates a link only for a type that is not null.
     */
    private LinkType derivativeLinkType = null;
    private LinkType derivativeOfLinkType = null;
    /**
     * Ids of every copy made so far in this run, across all sources. isSkipNode consults it so the
     * descendant walk does not treat a fresh copy, now sitting in the tree, as another node to
     * duplicate.
     */
    private Set<TeamsIdentifier> newIdList = new HashSet<TeamsIdentifier>();
    /**
     * Policies whose membership the user may edit, keyed by policy id and filled by
     * validatePolicies. copyUoiObject keeps only the source policies found here, and default
     * policy ids are turned into policy objects through it.
     */
    private Map<TeamsNumberIdentifier, SecurityPolicy> assignablePolicies = new HashMap<TeamsNumberIdentifier, SecurityPolicy>();

    /**
     * Root for temporary content files. It is the CONTENT/STORAGE/TEMP_DIR preference with
     * configuration variables expanded, or a temp folder under the user's home when that
     * preference is unset.
     */
    private static final File TEMP_CONTENT_DIR =
            new File(ConfigurationUtil.expandConfigVariables(
                    Preferences.getPreference("CONTENT", "STORAGE", "TEMP_DIR",
                    System.getProperty("user.home") + "/temp")));
    /**
     * Per-source scratch directory TEMP_CONTENT_DIR/copy/<id>, reassigned for each source in
     * executeTask. copyContent, copyRendition and copyVideoProxy write below it, and it is deleted
     * after each source whether the copy succeeded or not.
     */
    private File tempDir;

    /**
     * Single-source form; wraps the id in a one-element list and delegates to the list
     * constructor.
     */
    public CopySubtreeTask(TeamsIdentifier newTopId, TeamsIdentifier copyContainer,
            ContainerPosition position, int depth, SubtreeCopyRequest copyRequest) {
        this(newTopId, copyContainer.asTeamsIdList(), position, depth, copyRequest);
    }

    public CopySubtreeTask(TeamsIdentifier newTopId, List<TeamsIdentifier> copyContainers,
            ContainerPosition position, int depth, SubtreeCopyRequest copyRequest) {

        // With an explicit list the selection context stays null, so validateSelectionContext does
        // nothing and the bulk limit is not applied.
        this.newTopId = newTopId;
        this.copyContainers = copyContainers;
        this.copyRequest = copyRequest;
        this.depth = depth;
        this.position = position;
    }

    public CopySubtreeTask(TeamsIdentifier newTopId, SelectionContext context,
            ContainerPosition position, int depth, SubtreeCopyRequest copyRequest) {

        // copyContainers stays null here and is resolved from this context in executeTask, where
        // the bulk limit is checked.
        this.newTopId = newTopId;
        this.context = context;
        this.copyRequest = copyRequest;
        this.depth = depth;
        this.position = position;
    }

    /**
     * Only presence is checked at this stage: one of context or id list, plus copyRequest. The
     * descendant setting of the selection context is checked later, inside executeTask.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        super.assertParameter("Selection Context or AssetIds must be provided",
                (context != null || copyContainers != null),
                "Selection Context or AssetIds must be provided");
        super.assertParameterNotNull("copyRequest", copyRequest);

    }

    /**
     * A folder selection context must select immediate children only, and any other context must
     * include no descendants; deeper structure is copied through depth and the subtree walk
     * instead. A null context passes, as when ids were supplied.
     */
    private void validateSelectionContext(SelectionContext context) throws BaseTeamsException {
        if (context != null) {
            if ((Object) context instanceof FolderSelectionContext) {
                if (!SelectionConstants.Descendants.IMMEDIATE.equals(context.getIncludeDescendants())) {
                    throw new BaseTeamsException("message.error.container.invalid-selection-context",
                            "Invalid 'include descendants' value set for selection context. To duplicate a folder hierarchy the depth parameter has to be used."
                            );
                }
            } else if (!SelectionConstants.Descendants.NONE.equals(context.getIncludeDescendants())) {
                throw new BaseTeamsException("message.error.container.invalid-selection-context",
                        "Invalid 'include descendants' value set for selection context. To duplicate a folder hierarchy the depth parameter has to be used."
                        );
            }
        }
    }

    @Override
    protected TaskResult<List<AssetIdentifier>> executeTask(
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>>executeTask");

        // Order matters. validateDerivative and validatePolicies fill derivativeLinkType,
        // derivativeOfLinkType and assignablePolicies, which copyUoiObject, copyVideoClips and
        // handleDerivedLinks read later. validatePolicies also throws before any lock or write
        // when a default policy is not assignable.
        validateDerivative(request, session);
        validatePolicies(request, session);
        validateSelectionContext(context);
        // Resolves the context into concrete ids, and the bulk limit is tested on the resolved
        // count. With the default limit of 1000, a context matching 1001 items fails here.
        if (copyContainers == null) {
            SelectionContextTask selectionContextTask = new SelectionContextTask(context);
            copyContainers = (List<TeamsIdentifier>) selectionContextTask.execute(request, session).
                    getResultDetails().getResultObject();
            if (copyContainers.size() > BULK_OPERATION_LIMIT) {
                BaseTeamsException e = new BaseTeamsException(ErrorCode.ASSET.BULK_OPERATION_LIMIT_EXCEEDED,
                        "The number of assets to be duplicated " + copyContainers.size()
                        + " exceeded the bulk operation limit of " + BULK_OPERATION_LIMIT);
                throw e;
            }
        }

        // Runs after resolution because it iterates copyContainers. A source that matches a
        // deleted asset stops the task before anything is locked.
        validateUoiStatus(request, session);

        List<AssetIdentifier> results = new ArrayList<AssetIdentifier>();
        // Collects every copy made of each original id, across all sources. handleOriginalLinks
        // reads it once at the end to remap link endpoints.
        Map<TeamsIdentifier, List<TeamsIdentifier>> oldIdToNewId = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();

        // The same array locks the sources here and unlocks them in the outer finally. The sources
        // therefore stay locked for the whole run, link handling included.
        AssetIdentifier[] aIds = new AssetIdentifier[copyContainers.size()];
        for (int i = 0; i < aIds.length; i++) {
            aIds[i] = new AssetIdentifier(copyContainers.get(i).asString());
        }
        new LockAssetsTask(aIds).execute(request, session);

        try {
            for (TeamsIdentifier copyContainer : copyContainers) {
                try {
                    // create a temp directory to copy the content to
                    FilePathBuilder builder = new FilePathBuilder(TEMP_CONTENT_DIR.getAbsolutePath());
                    // The scratch path is TEMP_CONTENT_DIR/copy/<teamsId>, one directory per
                    // source, so each source's staged files can be removed as soon as that source
                    // is done.
                    builder.append("copy");
                    builder.append(copyContainer.getTeamsId());
                    tempDir = new File(builder.toString());
                    log.info("duplicating the asset " + copyContainer);
                    Map<TeamsIdentifier, TeamsIdentifier> res;
                    // Without a new parent only a single non-container asset can be copied,
                    // through copyAsset. With one, copySubtree copies the source and its
                    // descendants under newTopId. Both return a map from each copied original id
                    // to its copy, with the source itself among the keys.
                    if (newTopId == null) {
                        res = copyAsset(copyContainer, request, session);
                    } else {
                        res = copySubtree(copyContainer, request, session);
                    }
                    // Note: assets may have more than one copy when copied under more than
                    // one parent
                    for (Entry<TeamsIdentifier, TeamsIdentifier> entry : res.entrySet()) {
                        List<TeamsIdentifier> list = oldIdToNewId.get(entry.getKey());
                        if (list == null) {
                            list = new ArrayList<TeamsIdentifier>();
                            oldIdToNewId.put(entry.getKey(), list);
                        }
                        list.add(entry.getValue());
                        // Every new id also enters newIdList, so subtree walks for later sources
                        // skip copies already made for earlier ones.
                        newIdList.add(entry.getValue());
                    }
                    // The source's own entry names the top-level copy that is returned to the
                    // caller.
                    TeamsIdentifier newId = res.get(copyContainer);
                    results.add(new AssetIdentifier(newId.getTeamsId()));
                } catch (Exception e) {
                    log.error("An error occurred while copying content to temp area for the asset '" +
                            copyContainer.asString());
                    results.add(null);
                    throw new BaseTeamsException("An Error occured while copying the asset, cannot copy the asset",
                            "An Error occured while copying the asset, cannot copy the asset", e);
                } finally {
                    // delete the contents of the temp directory
                    try {
                        // Deletes recursively. An IOException is only logged, so a cleanup failure
                        // does not fail the copy.
                        FileUtils.deleteDirectory(tempDir);
                    } catch (IOException e) {
                        log.warn("Unable to delete mac system file dir " + tempDir.getAbsolutePath() + ": " + e, e);
                    }
                }
            }
            // Runs once after every source, so a link between two sources copied in separate
            // iterations can have both of its ends mapped to copies.
            if (oldIdToNewId != null && oldIdToNewId.size() > 0) {
                handleOriginalLinks(oldIdToNewId, request, session);
            }
        } finally {
            new UnlockAssetsTask(aIds).execute(request, session);
        }
        TaskResult<List<AssetIdentifier>> createTaskResult = ContainerUtils.createTaskResult(results);
        log.debug("<<<executeTask");
        return createTaskResult;
    }

    /**
     * Copies one non-container asset when there is no new parent. It loads the source with
     * buildLoadRequest, builds the copy with copyUoiObject, persists it through saveAssetsAndData
     * and registers video data for a VIDEO or AUDIO copy. It returns a one-entry map from the
     * source entity id to the new asset id.
     */
    private Map<TeamsIdentifier, TeamsIdentifier> copyAsset(
            TeamsIdentifier copyContainer, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>>copyAsset");

        AssetDataLoadRequest dataRequest = buildLoadRequest();

        // 1. Get the asset from the DB
        AssetIdentifier[] assetIdArray = new AssetIdentifier(copyContainer.asString()).
                asAssetIdArray();
        RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(assetIdArray, dataRequest);
        TaskResult retrAssetResult = retrTask.execute(request, session);
        // A failed load, an empty result and a container source all raise the same error code,
        // with the source listed as the failed unit.
        if (!retrAssetResult.isResultSuccessful()) {
            BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                    "Unable to load one or more assets specified for check-in");
            bte.setIdsOfFailedUnits(assetIdArray);
            throw bte;
        }
        AssetEntity[] assets = (AssetEntity[]) retrAssetResult.getResultObject();
        if (assets.length < 1) {
            BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                    "Unable to load one or more assets specified for check-in");
            bte.setIdsOfFailedUnits(assetIdArray);
            throw bte;
        }
        // Containers need a target tree and a parent, and only copySubtree provides them.
        if (assets[0] instanceof ContainerEntity) {
            BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                    "Can not copy containers without new parent parameter");
            bte.setIdsOfFailedUnits(assetIdArray);
            throw bte;
        }
        // build asset
        AssetEntity copyAsset = copyUoiObject(null, request, assets[0], session);
        // The copy was built with a null tree id because a plain asset has no container table row.
        Asset newAsset = copyAsset.getAsset();

        List<AssetEntity> saveAssets = new ArrayList<AssetEntity>();
        List<AssetEntity> assetsWithMetadata = new ArrayList<AssetEntity>();
        // all copied containers and their sub trees we map by their original ids
        Map<TeamsIdentifier, Asset> oldIdToNewAssetMap = new HashMap<TeamsIdentifier, Asset>(assets.length);
        oldIdToNewAssetMap.put(assets[0].getEntityId(), newAsset);
        // Only copies that carry metadata go to the metadata save, but every copy is saved as an
        // asset.
        if (newAsset.getMetadata() != null && !newAsset.getMetadata().isEmpty()) {
            assetsWithMetadata.add(copyAsset);
        }
        saveAssets.add(copyAsset);
        AssetEntity[] newAssets = saveAssetsAndData(request, session, saveAssets, assetsWithMetadata,
                oldIdToNewAssetMap);

        // newAssets keeps the order of saveAssets, so index i pairs a saved copy with its source.
        // Here saveAssets holds exactly one copy.
        if (newAssets != null && newAssets.length > 0) {
            // Need to register newly inserted asset entities as video assets, if applicable
            // assets are being checked-in.
            for (int i = 0; i < newAssets.length; i++) {
                String contentType = newAssets[i].getAsset().getContentType();
                if (contentType != null && (contentType.equals("VIDEO")
                        || contentType.equals("AUDIO"))) {
                    log.debug("Registering video metadata of an asset "
                            + newAssets[i].getAsset().getAssetId() + ".");
                    registerVideoAsset(newAssets[i], assets[i], request, session);
                }
            }
        }

        Map<TeamsIdentifier, TeamsIdentifier> map = new HashMap<TeamsIdentifier, TeamsIdentifier>();
        map.put(assets[0].getEntityId(), newAsset.getAssetId());
        if (!request.isEventSendingSuppressed()) {

            // generate MM catalog event for new asset folder
            ContainerEventUtil.sendAssetCopiedEvent(newAsset, copyContainer.asString(), session);
        }

        log.debug("<<<copyAsset");
        return map;
    }

    /**
     * Persists copies built by copyUoiObject in a fixed order: save the rows, lock them, assign
     * policies, save metadata, assign terms, save content and renditions when content is copied,
     * create derivative links, then unlock. Permission checking is off while the rows are created
     * and is set back to the caller's value at the end. Returns the saved entities in saveAssets
     * order.
     */
    private AssetEntity[] saveAssetsAndData(TaskRequest request, SecuritySession session,
            List<AssetEntity> saveAssets, List<AssetEntity> assetsWithMetadata,
            Map<TeamsIdentifier, Asset> oldIdToNewAssetMap) throws BaseTeamsException {

        log.debug(">>>saveAssetsAndData");

        // save newly created assets...
        boolean permissionsCheckingSuppressed = request.isPermissionsCheckingSuppressed();
        // Suppress permission checking as we're creating these assets
        request.setPermissionsCheckingSuppressed(true);
        // The new rows are created first; the lock, policy, metadata, term, content and link steps
        // below all refer to these copies.
        new SaveNewAssetsTask(saveAssets).execute(request, session);


        // toArray into an array of exactly the right size fills and returns that same array.
        // newAssets is therefore the saved list in order, and it is reused both to unlock and as
        // the return value.
        AssetEntity[] newAssets = new AssetEntity[saveAssets.size()];
        new LockAssetsTask(saveAssets.toArray(newAssets)).execute(request, session);

        // handle security policies...
        handleSecurityPolicies(saveAssets, request, session);

        // handle metadata...
        if (!assetsWithMetadata.isEmpty()) {
            // Only execute if there is metadata
            SaveIndividualAssetMetadataTask metaTask = new SaveIndividualAssetMetadataTask(
                    assetsWithMetadata);
            metaTask.setUpdateAssetEntities(false);
            metaTask.execute(request, session);
        }

        // Add terms if any
        AssignTermsToAssetsTask taskHandler = new AssignTermsToAssetsTask(saveAssets);
        taskHandler.execute(request, session);

        // save content (master, renditions and supporting)...
        if (copyRequest.isCopyContent()) {
            // A copy goes to the content save when it has master content (hasContent) and to the
            // rendition save when any of the four rendition parts is present. One asset can be in
            // both lists.
            List<AssetEntity> assetsWithContent = new ArrayList<AssetEntity>();
            List<AssetEntity> assetsWithRenditions = new ArrayList<AssetEntity>();
            for (AssetEntity a : saveAssets) {
                if (hasContent(a.getAsset())) {
                    // master and supporting content
                    assetsWithContent.add(a);
                }
                if (hasRendition(a.getAsset())) {
                    assetsWithRenditions.add(a);
                }
            }
            if (assetsWithContent.size() > 0) {
                SaveAssetContentInfoTask saveAssetContentInfoTask = new SaveAssetContentInfoTask(assetsWithContent);
                saveAssetContentInfoTask.execute(request, session);
            }
            if (assetsWithRenditions.size() > 0) {
                SaveRenditionContentInfoTask saveRenditionContentInfoTask =
                        new SaveRenditionContentInfoTask(assetsWithRenditions);
                saveRenditionContentInfoTask.execute(request, session);
            }
        }

        // handle derived links...
        handleDerivedLinks(oldIdToNewAssetMap, request, session);

        // The derivative links above are built from the map of original id to new asset, which
        // pairs each source with its copy. Only after that are the copies unlocked.
        new UnlockAssetsTask(newAssets).execute(request, session);
        // Restores the flag captured before the save, so the caller's permission setting applies
        // again to later steps.
        request.setPermissionsCheckingSuppressed(permissionsCheckingSuppressed);

        log.debug("<<<saveAssetsAndData");
        return newAssets;
    }

    /**
     * True only when rendition info exists and at least one of Mac resource, PDF preview, preview
     * or thumbnail is set. Keywords or synopsis alone do not count, so such an asset gets no
     * rendition copy at all.
     */
    private boolean hasRendition(Asset a) {
        RenditionContentInfo renditionContent = a.getRenditionContent();
        boolean b = renditionContent != null
                && (renditionContent.getMacResourceContent() != null
                || renditionContent.getPdfPreviewContent() != null
                || renditionContent.getPreviewContent() != null
                || renditionContent.getThumbnailContent() != null);
        return b;
    }

    /**
     * Copies a container and its descendants under newTopId. It resolves source and target to
     * original ids, finds the target tree, copies the source container alone and inserts that copy
     * at position under newTopId. It then walks the source's descendants with CopySubtree to copy
     * them and recreate their link rows in the new tree. Returns original-to-new ids for the
     * source and for everything the walk copied.
     */
    private Map<TeamsIdentifier, TeamsIdentifier> copySubtree(TeamsIdentifier copyContainer,
            TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>>copySubTree");

        // tree Id of the new subtree
        TeamsIdentifier treeId;

        // load nodes to be moved
        // here we use OriginalUoiList because we need to retrieive deleted items too
        // but in ContainerUtils.getLinksForIds all not deleted items are filtered
        // if we have uoi request deleted items are just ignored
        UoiList idList = new UoiList();
        // Source and target are translated in one call with view permission filtering. The
        // source's original id drives the container copy, and the target's original id is used to
        // find its tree.
        idList.add(copyContainer);
        idList.add(newTopId);
        OriginalUoiList oUoiList = (OriginalUoiList) new TranslateUoisTask.UoiToOriginal(idList,
                ChildFilter.PERMISSION_VIEW)
                .execute(request, session).getResultObject();
        TeamsIdentifier copyOriginalId = oUoiList.getOriginalId(copyContainer.asString());

        StorageContext context = request.getStorageContext();
        LinkMatrixStorageManager instance = LinkMatrixStorageManager.getInstance();

        // A root target names its tree directly, and any other target's tree comes from its
        // container table row, looked up by original id. treeId is assigned exactly once on each
        // branch because the anonymous task below captures it.
        if (newTopId instanceof RootIdentifier) {
            treeId = new TeamsIdentifier(((RootIdentifier) newTopId).getTreeId());
        } else {
            OriginalUoiList newChildrenList = new OriginalUoiList(1);
            newChildrenList.add(oUoiList.getOriginalId(newTopId.asString()));
            List<ContainerTableEntity> newParentContainer = instance.
                    getContainerTableObjects(context, newChildrenList);
            treeId = newParentContainer.get(0).getTreeId();
        }

        // Copy containers only - to be added under the same parent as content
        Map<TeamsIdentifier, Asset> mp = copyEntities(new HashSet<TeamsIdentifier>(copyOriginalId.asTeamsIdList()),
                treeId, request, session);
        // copyEntities received only the source's original id, so mp maps the source entity id to
        // its copy. The copy is recorded in newIdList at once so the descendant walk skips it.
        TeamsIdentifier newId = mp.get(copyContainer).getAssetId();
        newIdList.add(newId);

        // move to the position
        InsertChildrenTask insertChildrenTask = new InsertChildrenTask(
                new UoiList(newId.asTeamsIdList()), newTopId, position, MenuAction.DUPLICATE) {
            // The anonymous subclass hands the target tree id to the insert task through
            // getIgnoreTree. The insert uses the DUPLICATE action to place the new container at
            // position under newTopId.
            @Override
            public TeamsIdentifier getIgnoreTree() {
                return treeId;
            }
        };
        ListOperationResult result = (ListOperationResult) insertChildrenTask.execute(request, session).getResultObject();

        // An ERROR result aborts this source; executeTask then wraps the exception and unlocks the
        // sources.
        if (result.getResult().equals(ListOperationResult.SUCCESS.ERROR)) {
            throw new BaseTeamsException("message.error.container.default", "Entity can not be copied");
        }
        //Now we have old empty folder and two links for it
        int copyDepth = depth;

        // Create link matrix children for old folder tree
        // recursively go through all children (of all children full tree branch) of one of the links and
        // create entries
        OriginalUoiList children = new OriginalUoiList(2);
        // The new copy's original id is added first and the source's original id second. The code
        // then takes containersLinks.get(0) as the new parent link and get(1) as the old top,
        // matching this order.
        children.add(result.getValidChildren().get(0).getOriginalId());
        children.add(copyOriginalId);
        Map<TeamsIdentifier, TeamsIdentifier> res = new HashMap<TeamsIdentifier, TeamsIdentifier>();
        res.put(copyContainer, newId);

        //Now need to copy whole subtree
        List<LinkMatrixEntity> containersLinks = LinkMatrixSubtreeStorageManager.getInstance().
                getFirstLinkContainersLinks(children, context);
        // When no links are found only the top container is copied, and res holds just its own
        // entry.
        if (!containersLinks.isEmpty()) {
            CopySubtree handler = new CopySubtree(containersLinks.get(0), containersLinks.get(1),
                    copyDepth, session, request);
            // System administrators walk the subtree unfiltered; everyone else sees only the
            // descendants that pass the copy permission filter.
            final ChildFilter filter = session.isSystemAdministrator()
                    ? ChildFilter.NONE : ChildFilter.PERMISSION_COPY;
            handler.handleAllDescendants(request.getStorageContext().getHibernateSession(), session,
                    filter);

            // Adds every old-to-new pair the walk recorded, including the pair for the two top
            // nodes seeded in its constructor.
            res.putAll(handler.getOldToNewId());
        }

        log.debug("<<<copySubTree");

        return res;
    }

    /**
     * Walker over the source's descendants. For each node that isSkipNode does not skip,
     * processEntity queues the asset to copy and a new link row. processBatch copies the queued
     * assets into the target tree, remaps the queued rows to the copies and saves them.
     */
    private class CopySubtree extends HierarchyBatchableProccessor<Boolean> {

        /**
         * Link rows of the source top and of its new copy. Their interval data relocates each
         * descendant's interval, and newParent also supplies the tree descriptor and the tree id.
         */
        private LinkMatrix oldTopParent;
        private LinkMatrix newParent;
        private TaskRequest taskRequest;
        private SecuritySession secSession;
        /**
         * Maps each old id to its copy for everything copied so far, seeded with the top pair.
         * processBatch adds to it and uses it to remap the queued rows.
         */
        private Map<TeamsIdentifier, TeamsIdentifier> oldToNewId = new HashMap<TeamsIdentifier, TeamsIdentifier>();
        /**
         * Original ids queued for copying in the current batch. It is a set, so an asset reached
         * twice within one batch is queued only once.
         */
        private Set<TeamsIdentifier> createNewAssets = new HashSet<TeamsIdentifier>();
        /**
         * Link rows queued in the current batch. They still carry the old child and parent ids
         * until processBatch rewrites them.
         */
        private List<LinkMatrix> createNewLinks = new ArrayList<LinkMatrix>();

        public CopySubtree(LinkMatrixEntity newParent, LinkMatrixEntity oldTopParent,
                int copyDepth, SecuritySession secSession,
                TaskRequest taskRequest) {
            // The insert and update batch size, the copy depth and the source top are handed to
            // the base walker.
            super(DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES, copyDepth, oldTopParent);

            this.newParent = newParent.getNode();
            this.oldTopParent = oldTopParent.getNode();
            this.secSession = secSession;
            this.taskRequest = taskRequest;
            // Seeding the top pair lets the children of the source top, whose parent id is the old
            // top, be reattached to the new copy in processBatch.
            oldToNewId.put(oldTopParent.getNode().getChildId(), newParent.getNode().getChildId());
        }

        @Override
        protected long getBatchSize() {
            // Reports queued link rows, not queued assets, because a LINK_EXISTING asset adds a
            // row without adding a copy.
            return createNewLinks.size();
        }

        @Override
        protected boolean isSkipNode(LinkMatrixEntity node) {
            boolean skip = false;
            // A node that is itself one of this run's copies is marked for skipping.
            if (newIdList.contains(node.getNode().getChildId())) {
                // firts copy process new asset currently duplicated, and child of it in the list also
                skip = true;
            }
            // For an asset node the result is set by the copy option alone, and the node is
            // skipped only under DONT_COPY. LINK_EXISTING and COPY both keep the node and differ
            // later, in processEntity.
            if (node.getNode().isAsset()) {
                skip = copyRequest.getCopyAssets() == AssetCopyOption.DONT_COPY;
            } else if (copyRequest.getTrimOption() != SubtreeTrim.NONE) {
                // Trims containers by level. With getTopLevel() 2 and getCopyDepth() 1, a
                // container at level 3 gives 3 - 1 = 2 > 1 and is skipped, while one at level 2
                // gives 1 > 1, which is false, so it is kept. A top level of 0 disables this
                // check.
                if (this.getTopLevel() > 0
                        && node.getNode().getData().getLevel() - this.getCopyDepth() > this.getTopLevel() - 1) {
                    skip = true;
                } else if (copyRequest.getTrimOption() == SubtreeTrim.EMPTY_CONTAINERS) {
                    // Under EMPTY_CONTAINERS a container with no child rows in the link matrix is
                    // skipped. If the count fails, the error is logged and the earlier skip value
                    // stands.
                    try {
                        long count = LinkMatrixStorageManager.getInstance().
                                getMatrixCountByParentId(node.getNode().getChildId(), taskRequest.getStorageContext());
                        skip = (count == 0);
                    } catch (Exception e) {
                        log.error("Error getting child count for container", e);
                    }
                }
            }
            return skip;
        }

        @Override
        protected void processBatch() throws BaseTeamsException {
            // Copies all queued assets at once into the target tree and records their new ids,
            // keyed by source entity id.
            Map<TeamsIdentifier, Asset> newAssets = copyEntities(createNewAssets,
                    newParent.getTreeDescriptor().getTreeId(), taskRequest, secSession);
            for (TeamsIdentifier key : newAssets.keySet()) {
                oldToNewId.put(key, newAssets.get(key).getAssetId());
            }
            //update links
            for (LinkMatrix n : createNewLinks) {
                // Each queued row's child id is translated from its original form before the map
                // lookup, with one translation call per row.
                OriginalUoiList originalUoiList = new OriginalUoiList();
                originalUoiList.add(n.getChildId());
                UoiList uoiList = (UoiList) new TranslateUoisTask.OriginalToUoi(
                        originalUoiList, ChildFilter.NONE)
                        .execute(taskRequest, secSession).getResultObject();
                TeamsIdentifier childUoiID = uoiList.get(0);
                TeamsIdentifier childId = oldToNewId.get(childUoiID);
                // A child with no recorded copy keeps its old id, which is how LINK_EXISTING
                // assets end up linked, not duplicated, in the new tree.
                if (childId != null) {
                    n.setChildId(childId);
                }
                // Parent ids are looked up as stored. A parent copied earlier, or the old top
                // seeded in the constructor, maps to its copy.
                TeamsIdentifier parentId = oldToNewId.get(n.getParentId());
                if (parentId != null) {
                    n.setParentId(parentId);
                }
            }
            //create nodes
            LinkMatrixStorageManager.getInstance().
                    saveChildAttachment(createNewLinks, taskRequest.getStorageContext());
            // Both queues are cleared after the save, so the next batch starts empty and
            // getBatchSize drops back to zero.
            createNewLinks.clear();
            createNewAssets.clear();

        }

        /**
         * Queues one node. Its asset is queued for copying unless it is an asset under
         * LINK_EXISTING or was already copied, and a new link row is always built.
         * getNewAdjastedChild recomputes the row's interval from the old top, the new parent and
         * the node's own interval, placing it under the new copy. The tree descriptor comes from
         * the new parent; the sequence number, asset flag and containment type come from the node.
         */
        @Override
        protected void processEntity(LinkMatrixEntity node, LinkMatrixEntity parentEntity) {
            //create node
            if (!(node.getNode().isAsset() && copyRequest.getCopyAssets() == AssetCopyOption.LINK_EXISTING)) {

                // The containsKey check prevents a second copy of a node that was already copied
                // in an earlier batch.
                if (!oldToNewId.containsKey(node.getNode().getChildId())) {
                    createNewAssets.add(node.getNode().getChildId());
                }
            }

            LinkMatrix lm = new LinkMatrix();
            NestedIntervalData data = NestedTreeUtils.getNewAdjastedChild(oldTopParent.getData(),
                    newParent.getData(), node.getNode().getData());
            lm.setAsset(node.getNode().isAsset());
            lm.setTreeDescriptor(newParent.getTreeDescriptor());
            lm.setData(data);
            lm.setSequenceNumber(node.getNode().getSequenceNumber());
            lm.setChildId(node.getNode().getChildId());
            lm.setParentId(node.getNode().getParentId());
            lm.setContainmentLinkTypeId(node.getNode().getContainmentLinkTypeId());
            createNewLinks.add(lm);

        }

        @Override
        protected Boolean getResult() {
            return true;
        }

        /**
         * Deleted descendants are walked only when the request copies deleted items; the same true
         * flag is passed on both branches.
         */
        @Override
        protected ScrollableResults getScrollableResults(Session session) {
            ScrollableResults allDescendants;
            if (copyRequest.isCopyDeleted()) {
                allDescendants = LinkMatrixSubtreeStorageManager.getInstance().
                        getAllDescendants(oldTopParent, true, session);
            } else {
                // copy but not deleted even if containing deleted asset
                allDescendants = LinkMatrixSubtreeStorageManager.getInstance().
                        getAllNotDeletedDescendants(oldTopParent, true, session);
            }

            return allDescendants;
        }

        public Map<TeamsIdentifier, TeamsIdentifier> getOldToNewId() {
            return oldToNewId;
        }
    }

    /** 
     * Used to copy subtrees
     * 
     */
    private Map<TeamsIdentifier, Asset> copyEntities(Set<TeamsIdentifier> createNewAssets,
            TeamsIdentifier treeId, TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Copies a set of original ids in one pass. It translates them without filtering, loads
        // them with buildLoadRequest, builds copies in the given tree with copyUoiObject and sends
        // a copied event for each. It then persists them together through saveAssetsAndData and
        // registers video data. Returns source entity id to new Asset; a deleted source skipped by
        // the request gets no entry.
        log.debug(">>>copyEntities");

        // convert to SDK items...
        UoiList list = (UoiList) new TranslateUoisTask.OriginalToUoi(new OriginalUoiList(createNewAssets),
                ChildFilter.NONE)
                .execute(request, session).getResultObject();

        AssetDataLoadRequest dataRequest = buildLoadRequest();
        // 1. Get the asset from the DB
        RetrieveAssetsAndDataTask retrTask = new RetrieveAssetsAndDataTask(list.getAssetIds(), dataRequest);
        TaskResult retrAssetResult = retrTask.execute(request, session);
        // One failed load fails the whole set, and every requested id is listed as failed.
        if (!retrAssetResult.isResultSuccessful()) {
            BaseTeamsException bte = new BaseTeamsException("message.error.import.invalid-checkin-request",
                    "Unable to load one or more assets specified for check-in");
            bte.setIdsOfFailedUnits(list.getAssetIds());
            throw bte;
        }
        AssetEntity[] assets = (AssetEntity[]) retrAssetResult.getResultObject();
        // Stays null when every loaded entity was skipped, a case the length check below handles.
        AssetEntity[] newAssets = null;
        List<AssetEntity> saveAssets = new ArrayList<AssetEntity>();
        List<AssetEntity> assetsWithMetadata = new ArrayList<AssetEntity>();
        // all copied containers and their sub trees we map by their original ids
        Map<TeamsIdentifier, Asset> oldIdToNewAssetMap = new HashMap<TeamsIdentifier, Asset>(assets.length);
        for (AssetEntity entity : assets) {
            // Deleted sources are copied only when the request asks for deleted items.
            if (copyRequest.isCopyDeleted() || !entity.getAsset().isDeleted()) // build asset
            {
                AssetEntity ae = copyUoiObject(treeId, request, entity, session);
                Asset newAsset = ae.getAsset();
                oldIdToNewAssetMap.put(entity.getEntityId(), newAsset);
                if (newAsset.getMetadata() != null && !newAsset.getMetadata().isEmpty()) {
                    assetsWithMetadata.add(ae);
                }
                saveAssets.add(ae);

                // generate MM catalog event for new asset folder
                ContainerEventUtil.sendAssetCopiedEvent(newAsset, entity.getAsset().getAssetId().getId(), session);
            }
        }
        if (!saveAssets.isEmpty()) {
            newAssets = saveAssetsAndData(request, session, saveAssets, assetsWithMetadata,
                    oldIdToNewAssetMap);
        }
        // Each VIDEO or AUDIO copy gets its proxies and video metadata, and for video also
        // keyframes, text tracks and clips, through registerVideoAsset.
        if (newAssets != null && newAssets.length > 0) {
            // Need to register newly inserted asset entities as video assets, if applicable
            // assets are being checked-in.
            for (int i = 0; i < newAssets.length; i++) {
                String contentType = newAssets[i].getAsset().getContentType();
                if (contentType != null && (contentType.equals("VIDEO")
                        || contentType.equals("AUDIO"))) {
                    log.debug("Registering video metadata of an asset "
                            + newAssets[i].getAsset().getAssetId() + ".");
                    registerVideoAsset(newAssets[i], assets[i], request, session);
                }
            }
        }
        log.debug("<<<copyEntities");
        return oldIdToNewAssetMap;
    }

    /**
     * Gathers everything video-specific from the source, then writes it for the copy while the
     * copy is locked. Proxies and master video metadata are copied for both video and audio.
     */
    private void registerVideoAsset(AssetEntity newAssetEntity, AssetEntity asset,
            TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>registerVideoAsset");

        // Get all video related metadata from asset entity
        MetadataCollection metadataCollection =
                VideoMetadataUtil.retrieveVideoMetadata(asset, request, session);

        // Copy video proxy and its metadata
        List<VideoData> proxyAndProxyMetadata =
                copyVideoProxy(metadataCollection, asset, request, session);

        // Copy master video metadata
        VideoData masterVideoMetadata = copyMasterVideoMetadata(metadataCollection, asset);

        // Copy keyframes
        List<VideoKeyframe> videoKeyframeList = null;
        VideoTextTrack[] textTracks = null;
        List<VideoClip> videoClips = null;
        // Only non-audio copies get keyframes, text tracks and clips. For AUDIO all three stay
        // null, and registerVideoData checks each of them before use.
        if (!newAssetEntity.getAsset().getContentType().equals("AUDIO")) {
            videoKeyframeList =
                    copyKeyframes(masterVideoMetadata, request, asset, session);

            // Copy VideoTextTrack data
            textTracks =
                    copyVideoTextTracks(videoKeyframeList, asset);

            videoClips =
                    copyVideoClips(request, asset, session, newAssetEntity);

        }

        // Video is registered here
        try {
            // The copy is locked only for registration and unlocked in the finally, even when
            // registration fails.
            new LockAssetsTask(newAssetEntity.getAsset().getAssetId()).execute(request, session);
            registerVideoData(videoClips,
                    proxyAndProxyMetadata,
                    videoKeyframeList,
                    textTracks,
                    masterVideoMetadata,
                    newAssetEntity,
                    session, request);
        } finally {
            new UnlockAssetsTask(newAssetEntity.getAsset().getAssetId()).execute(request, session);
        }
        log.trace("<<<registerVideoAsset");
    }

    /**
     * Load settings shared by every source load in this task and by copyVideoClips. Content,
     * preview/synopsis and thumbnail/keyword info load only when content is copied. Security
     * policies load unless the option is OVERRIDE, which ignores source policies anyway. Terms and
     * metadata always load, and destination links never do, since handleOriginalLinks rebuilds
     * links separately.
     */
    private AssetDataLoadRequest buildLoadRequest() {
        AssetDataLoadRequest dataRequest = new AssetDataLoadRequest();
        dataRequest.setLoadAssetContentInfo(copyRequest.isCopyContent());
        dataRequest.setLoadPreviewAndSynopsisInfo(copyRequest.isCopyContent());
        dataRequest.setLoadThumbnailAndKeywordInfo(copyRequest.isCopyContent());
        if (copyRequest.getCopySecurityPolicies() != PolicyCopyOption.OVERRIDE) {
            dataRequest.setLoadSecurityPolicies(true);
        }
        dataRequest.setLoadVocabularyTerms(true);
        dataRequest.setLoadDestinationLinks(false);
        dataRequest.setLoadMetadata(true);
        dataRequest.setLoadMetadataByModel(true);
        return dataRequest;
    }

    /**
     * Builds an unsaved copy of one source. The new id is generated on the request's JDBC
     * connection. A container copy keeps its container type and gets the target tree id, and a
     * plain asset starts at version 1. Name, metadata model and asset data are copied, content and
     * renditions are staged through tempDir when requested, policies are chosen, and the state is
     * set to NORMAL.
     */
    private AssetEntity copyUoiObject(TeamsIdentifier treeId,
            TaskRequest request, AssetEntity entity, SecuritySession session)
            throws BaseTeamsException {
        log.debug(">>>copyUoiObject");

        Asset oldAsset = entity.getAsset();
        AssetIdentifier assetId = AssetEntityUtil.
                generateAssetId(request.getStorageContext().getJDBCConnection());

        Asset asset;
        AssetEntity ae;
        if (entity instanceof ContainerEntity) {
            ContainerEntity oldContainer = (ContainerEntity) entity;
            Container container = new Container();
            container.setContainerTypeId(oldContainer.getContainer().getContainerTypeId());
            container.setAssetId(assetId);
            // The original id equals the new id, so the copy is recorded as its own original and
            // not as a version of the source.
            container.setOriginalAssetId(assetId);
            asset = container;
            ae = new ContainerEntity(container);
            ((ContainerEntity) ae).getContainerTableEntity().setTreeId(treeId);
        } else {
            asset = new Asset();
            asset.setAssetId(assetId);
            asset.setOriginalAssetId(assetId);
            asset.setVersion(1);
            ae = new AssetEntity(asset);
        }

        asset.setName(oldAsset.getName());
        asset.setMetadataModelId(oldAsset.getMetadataModelId());
        AssetUtil.copyAssetData(oldAsset, asset);
        AssetUtil.removeCoreAssetMetadataFields(asset.getMetadata());

        // copy content data...
        if (copyRequest.isCopyContent() && hasContent(oldAsset)) {
            // The content type is kept only when master content is actually copied; otherwise the
            // copy is marked NONE. A source with supporting content but no master therefore gets
            // no content copied.
            asset.setContentType(oldAsset.getContentType());
            asset.setContentState("NORMAL");
            copyContent(request, entity, session, asset);
        } else {
            asset.setContentType("NONE");
            asset.setContentState("NORMAL");
        }

        // copy rendition data...
        if (copyRequest.isCopyContent() && hasRendition(oldAsset)) {
            // Rendition files go under the per-source tempDir field, which is passed in
            // explicitly.
            copyRendition(request, entity, session, asset, tempDir);
        }

        // handle policies...
        List<SecurityPolicy> policies = new ArrayList<SecurityPolicy>();
        // Let K be the editable source policies and D the defaults. Under OVERRIDE, K is skipped
        // and the copy gets D. Under EXISTING_OR_DEFAULT it gets K when K is non-empty, else D.
        // Under any other option it gets K followed by D. For example, a source with editable P1
        // and non-editable P2 keeps [P1] under EXISTING_OR_DEFAULT. A null D adds nothing.
        if (copyRequest.getCopySecurityPolicies() != PolicyCopyOption.OVERRIDE) {
            SecurityPolicy[] secPolicies = asset.getSecurityPolicies();
            for (SecurityPolicy policy : secPolicies) {
                if (assignablePolicies.containsKey(policy.getId())) {
                    policies.add(policy);
                }
            }
        }

        if ((policies.isEmpty()
                || copyRequest.getCopySecurityPolicies() != PolicyCopyOption.EXISTING_OR_DEFAULT)
                && copyRequest.getDefaultPolicies() != null) {
            for (TeamsNumberIdentifier pId : copyRequest.getDefaultPolicies()) {
                policies.add(assignablePolicies.get(pId));
            }
        }
        asset.setSecurityPolicyList(policies);

        asset.setAssetState("NORMAL");

        log.debug("<<<copyUoiObject");
        return ae;
    }

    /**
     * Writes the gathered video data for the copy in order: master metadata, keyframes with their
     * thumbnails, the timecode record, each proxy, text tracks, then clips. Null or empty
     * keyframes, tracks and clips are skipped, but the master metadata and the proxy list must be
     * present, since both are used without a check.
     */
    private void registerVideoData(List<VideoClip> clips,
            List<VideoData> videoProxyMetadata,
            List<VideoKeyframe> keyframeList,
            VideoTextTrack[] tracks,
            VideoData videoMasterMetadata,
            AssetEntity newAssetEntity,
            SecuritySession session, TaskRequest request) throws BaseTeamsException {

        log.debug(">>> registerVideoData");

        // Save video metadata
        AssetIdentifier videoAssetId = newAssetEntity.getAsset().getAssetId();

        SaveVideoMetadataTask saveVideoMetadata =
                new SaveVideoMetadataTask(videoAssetId, videoMasterMetadata);
        saveVideoMetadata.execute(request, session);

        // Save video keyframes.
        if (keyframeList != null) {
            // The keyframe data should always come back as a byte array
            // (i.e. the SDK-standard way to return binary content).
            // The system can be changed to return this binary content
            // as a file, in the future, in which case you would need to
            // save the keyframe bytes to the temp area and set the path
            // to the keyframe entity, similar to how master content and rendition
            // is handled (by deep copying the FileArray ContentInfo object).
            // Since that diverts from the standard way that SDKs return data,
            // we are not doing it this way but rather leaveing the keyframe content
            // in byte array form.
            ContentDataSource contentDataSource = ContentDataSource.BYTE_ARRAY;
            // With byte-array retrieval no destination file and no content request are given, so
            // both stay null for every keyframe.
            File destinationFile = null;
            ContentDataRequest dataRequest = null;

            // Since keyframe content is in bytes, loop through each one and get the
            // keyframe content and save the keyframe content to the appropriate entity
            // in memory (and then later attach all to the new asset entity).
            for (VideoKeyframe keyframe : keyframeList) {
                if (log.isDebugEnabled()) {
                    log.debug("Fetching keyframe content for assetId ["
                            + keyframe.getAssetId() + "] and objectId ["
                            + keyframe.getObjectId() + "] ...");
                }

                RetrieveContentTask fetchContentTask =
                        new RetrieveContentTask(keyframe.getObjectId(),
                        contentDataSource,
                        destinationFile,
                        dataRequest);
                // Each keyframe's image is fetched separately by its object id, and the bytes are
                // stored back on the keyframe object as its thumbnail.
                ContentData data = (ContentData) fetchContentTask.execute(request, session).getResultObject();

                // Set the raw content data onto the keyframe entity/object.
                keyframe.setThumbnail(data.getContentBytes());

                if (log.isDebugEnabled()) {
                    log.debug("Succeeded in fetching keyframe content for assetId ["
                            + keyframe.getAssetId() + "] and objectId ["
                            + keyframe.getObjectId() + "].");
                }
            }

            // The primary keyframe id comes from the VIDEO/TRANSCODE/PRIMARY_KEYFRAME preference,
            // default 3, and is passed through unchanged to the keyframe save.
            int keyframeId =
                    Preferences.getIntPreference("VIDEO",
                    "TRANSCODE",
                    "PRIMARY_KEYFRAME",
                    3);

            SaveVideoKeyframesTask saveVideoKeyframes =
                    new SaveVideoKeyframesTask(videoAssetId, keyframeList, keyframeId);

            saveVideoKeyframes.execute(request, session);

        }

        // Create new video timecode record.
        String startTimeCode = videoMasterMetadata.getStartSmpte();
        String endTimeCode = videoMasterMetadata.getEndSmpte();
        float frameRate = videoMasterMetadata.getFrameRate();
        // A timecode record is written only when both the start and end SMPTE values exist; the
        // frame rate comes from the same master metadata.
        if (startTimeCode != null && endTimeCode != null) {
            SaveVideoTimecodeTask saveVideoTimeCode =
                    new SaveVideoTimecodeTask(videoAssetId, startTimeCode, endTimeCode, frameRate);
            saveVideoTimeCode.execute(request, session);
        }

        // Save proxy and its metadata
        for (VideoData proxyData : videoProxyMetadata) {
            // One registration per proxy file staged by copyVideoProxy; an empty list registers
            // nothing.
            RegisterEncodedProxyTask registerProxy =
                    new RegisterEncodedProxyTask(videoAssetId, proxyData, false);
            registerProxy.execute(request, session);
        }

        // Text tracks are saved against the copy's id, and the empty array that
        // copyVideoTextTracks returns when there are none saves nothing.
        if (tracks != null && tracks.length > 0) {
            VideoKeyFrameUtil.saveVideoTextTracks(newAssetEntity.getAsset().getAssetId(),
                    tracks, request, session);
        }

        if (clips != null) {
            for (VideoClip clip : clips) {
                // Create new Clips and store record with current session and metadata.
                if (log.isDebugEnabled()) {
                    log.debug("Started duplicating VideoClip : "
                            + clip.getName() + "Clip Id is :" + clip.getAssetId());
                }

                // The clip's policy list is passed to CreateClipTask along with the clip, which
                // already points at the new parent video.
                List<SecurityPolicy> securityPolicyIds = clip.getSecurityPolicyList();
                CreateClipTask createClip = new CreateClipTask(clip, securityPolicyIds);
                createClip.execute(request, session);

                if (log.isDebugEnabled()) {
                    log.debug("End of duplicating Video Clip : "
                            + clip.getName() + "Clip Id is :" + clip.getAssetId());
                }

            }
        }
        log.debug("<<< registerVideoData");
    }

    /**
     * Stages master and all supporting content as files under tempDir/<entity id>/master and
     * builds a fresh AssetContentInfo from them. For VIDEO and AUDIO sources, supporting items
     * whose id matches a proxy id are left out. copyVideoProxy stages those separately, and
     * registerVideoData registers them as proxies. Every kept item goes through adjustContent.
     */
    private void copyContent(TaskRequest request, AssetEntity entity,
            SecuritySession session, Asset asset) throws BaseTeamsException {
        log.debug(">>> copyContent");

        AssetContentLoadRequest loadRequest = new AssetContentLoadRequest();
        loadRequest.setLoadMasterContent(true);
        loadRequest.setLoadAllSupportingContent(true);
        // FILE format is required here, because adjustContent takes each item's path from the file
        // of its content data.
        loadRequest.setRequestedFormat(ContentDataSource.FILE);
        // The local tempDir shadows the field and names the master subfolder of the per-source
        // directory.
        FilePathBuilder path = new FilePathBuilder(this.tempDir.getAbsolutePath());
        path.append(entity.getId());
        path.append("master");
        File tempDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path.toString()));
        loadRequest.setDestinationDirectory(tempDir);
        RetrieveAssetContentTask rtvAssetContent = new RetrieveAssetContentTask(entity,
                loadRequest, new ContentDataRequest());
        AssetContentInfo assetContentInfo = (AssetContentInfo) rtvAssetContent.
                execute(request, session).getResultObject();
        AssetContentInfo newContentInfo = new AssetContentInfo();
        ContentInfo masterContent = assetContentInfo.getMasterContent();
        newContentInfo.setMasterContent(adjustContent(masterContent));
        ContentInfo[] supportingContent = assetContentInfo.getSupportingContent();

        List<TeamsIdentifier> proxyIds = null;

        // Retrieve proxy/ies of a video if copyRequest is copy content.
        if (entity.getAsset().getContentType().equals("VIDEO")
                || entity.getAsset().getContentType().equals("AUDIO")) {
            proxyIds = retrieveProxyIds(entity, request);
        }
        // Filter proxies and include supporting content
        if (supportingContent != null) {
            for (ContentInfo contentInfo : supportingContent) {
                boolean isProxy = false;
                // proxyIds stays null for other content types, so every supporting item of such an
                // asset is kept.
                if (proxyIds != null) {
                    for (TeamsIdentifier proxyId : proxyIds) {
                        if (contentInfo.getId().equals(proxyId)) {
                            isProxy = true;
                            break;
                        }
                    }
                }
                if (!isProxy) {
                    newContentInfo.addSupportingContent(adjustContent(contentInfo));
                }
            }
        }
        asset.setAssetContentInfo(newContentInfo);
        log.debug("<<< copyContent");
    }

    /**
     * Proxy content ids for the source asset, read directly from video storage; copyContent and
     * copyVideoProxy compare supporting item ids against this list.
     */
    private List<TeamsIdentifier> retrieveProxyIds(AssetEntity assetEntity, TaskRequest request)
            throws BaseTeamsException {
        log.debug(">>> retrieveProxyIds");
        List<TeamsIdentifier> proxyIds =
                VideoAssetStorageManager.getInstance().
                getProxyIdsForVideoAsset(assetEntity.getAsset().getAssetId(), true, request.
                getStorageContext());
        log.debug("<<< retrieveProxyIds");
        return proxyIds;
    }

    /**
     * Stages thumbnail, preview, Mac resource and PDF preview as files under tempDir/<entity
     * id>/rendition, then builds a new RenditionContentInfo from them. Parts that are absent stay
     * null through adjustContent, and keywords and synopsis are copied as plain values.
     */
    private void copyRendition(TaskRequest request, AssetEntity entity,
            SecuritySession session, Asset asset, File tempDir) throws BaseTeamsException {
        log.debug(">>> copyRendition");
        RenditionLoadRequest rendRequest = new RenditionLoadRequest();
        rendRequest.setLoadPreview(true);
        rendRequest.setLoadMacResource(true);
        rendRequest.setLoadPdfPreview(true);
        rendRequest.setLoadThumbnail(true);
        rendRequest.setRequestedFormat(ContentDataSource.FILE);
        FilePathBuilder path = new FilePathBuilder(tempDir.getAbsolutePath());
        path.append(entity.getId());
        path.append("rendition");
        File rendTempDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path.toString()));
        rendRequest.setDestinationDirectory(rendTempDir);
        // Permission checking is suppressed only around the rendition retrieval and is restored
        // straight after it.
        boolean premisisonCheckingSuppressed = request.isPermissionsCheckingSuppressed();
        request.setPermissionsCheckingSuppressed(true);
        RetrieveRenditionContentTask rtvRendition = new RetrieveRenditionContentTask(entity,
                rendRequest, new ContentDataRequest());
        RenditionContentInfo rendition = (RenditionContentInfo) rtvRendition.
                execute(request, session).getResultObject();
        request.setPermissionsCheckingSuppressed(premisisonCheckingSuppressed);
        RenditionContentInfo newRendition = new RenditionContentInfo();
        newRendition.setThumbnailContent(adjustContent(rendition.getThumbnailContent()));
        newRendition.setPreviewContent(adjustContent(rendition.getPreviewContent()));
        newRendition.setMacResourceContent(adjustContent(rendition.getMacResourceContent()));
        newRendition.setPdfPreviewContent(adjustContent(rendition.getPdfPreviewContent()));
        newRendition.setKeywords(rendition.getKeywords());
        newRendition.setSynopsis(rendition.getSynopsis());
        asset.setRenditionContent(newRendition);
        log.debug("<<< copyRendition");
    }

    private VideoData copyMasterVideoMetadata(MetadataCollection mc, AssetEntity entity)
            throws BaseTeamsException {

        log.debug(">>> copyMasterVideoMetadata");
        // The master video data is derived entirely from the source's video metadata collection.
        VideoData masterVideoData =
                VideoMetadataUtil.copyMasterMetadata(mc);

        log.debug("<<< copyMasterVideoMetadata");
        return masterVideoData;
    }

    /**
     * Retrieves encoded video proxy from repository and packages them into a list.
     */
    private List<VideoData> copyVideoProxy(MetadataCollection mc,
            AssetEntity entity, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>> copyProxyAndProxyMetadata");

        // Loads supporting content only, as input streams, and writes every item whose id is a
        // proxy id to tempDir/<entity id>/proxy/<item name>. Each such item yields a VideoData
        // built from the source's video metadata, pointing at that file's directory and name and
        // carrying the item's MIME type. Items that are not proxies are ignored.
        List<VideoData> videoProxies = new ArrayList<VideoData>();
        AssetContentLoadRequest loadRequest = new AssetContentLoadRequest();
        loadRequest.setLoadMasterContent(false);
        loadRequest.setLoadAllSupportingContent(true);
        loadRequest.setDestinationDirectory(tempDir);
        loadRequest.setRequestedFormat(ContentDataSource.INPUTSTREAM);

        RetrieveAssetContentTask rtvAssetContent =
                new RetrieveAssetContentTask(entity, loadRequest, new ContentDataRequest());
        AssetContentInfo assetContentInfo =
                (AssetContentInfo) rtvAssetContent.execute(request, session).
                getResultObject();
        ContentInfo[] supportingContent = assetContentInfo.getSupportingContent();
        List<TeamsIdentifier> proxyIds = retrieveProxyIds(entity, request);

        if (supportingContent != null) {
            for (ContentInfo info : supportingContent) {
                for (TeamsIdentifier proxyId : proxyIds) {
                    if (info.getId().equals(proxyId)) {
                        VideoData proxyData =
                                VideoMetadataUtil.createProxyVideoDataFromMetadataCollection(mc);
                        InputStream is = info.getContentData().getInputStream();
                        FilePathBuilder path = new FilePathBuilder(tempDir.getAbsolutePath());
                        path.append(entity.getId());
                        path.append("proxy");
                        File proxyTempDir = new File(FilenameConflictUtils.verifyFilePathForDataTraversal(path.toString()));
                        File proxyFile = new File(
                                FilenameConflictUtils.verifyFilePathForDataTraversal(proxyTempDir),
                                FilenameConflictUtils.validateFilenameForPathTraversal(info.getName()));
                        // The directory is created when missing, parents included. An exception
                        // is thrown only when it cannot be created.
                        if (proxyTempDir.isDirectory() || proxyTempDir.mkdirs()) {
                            BufferedOutputStream bos = null;
                            try {
                                bos = new
                                        BufferedOutputStream(new FileOutputStream(proxyFile));
                                // IOUtils.copy drains the whole stream into the buffered file
                                // stream. Both streams are closed in the finally, with close
                                // errors ignored.
                                IOUtils.copy(is, bos);
                            } catch (IOException ie) {
                                log.error("Unable to copy proxy file from repository to temp location.");
                                // A write failure aborts the copy of this source and carries the
                                // IO message.
                                throw new BaseTeamsException("", ie.getMessage());
                            } finally {
                                try {
                                    bos.close();
                                    is.close();
                                } catch (IOException ie) {
                                    // ignore
                                }
                            }
                            // Rename proxy file to that of original file
                            File tempProxyFile =
                                    new File(
                                    FilenameConflictUtils.verifyFilePathForDataTraversal(proxyTempDir.getAbsolutePath()),
                                    FilenameConflictUtils.validateFilenameForPathTraversal(proxyFile.getName()));
                            File renameProxyFileToOriginal = new
                                    File(
                                    FilenameConflictUtils.verifyFilePathForDataTraversal(proxyTempDir.getAbsolutePath()),
                                    FilenameConflictUtils.validateFilenameForPathTraversal(info.getName()));
                            tempProxyFile.renameTo(renameProxyFileToOriginal);
                            // The proxy location is the file's directory and the proxy name is the
                            // file name, both read back from the File object.
                            proxyData.setDigitalEssenceLocation(renameProxyFileToOriginal.getParent());
                            proxyData.setDigitalEssenceName(renameProxyFileToOriginal.getName());
                            proxyData.setMimeType(info.getMimeType());
                            videoProxies.add(proxyData);
                        } else {
                            // Reached only when the proxy directory neither exists nor can be
                            // created.
                            throw new BaseTeamsException("",
                                    "Unable to create temp directory to copy video proxy.");
                        }
                    }
                }
            }
        }

        log.debug("<<< copyProxyAndProxyMetadata");

        return videoProxies;
    }

    /**
     * Counts the source's keyframes between its start and end SMPTE codes and, when there are any,
     * fetches positions 1 through that count; with 12 keyframes the range is 1 to 12. Entities
     * without a keyframe object are dropped. It returns an empty list, never null, which
     * copyVideoTextTracks relies on when it iterates.
     */
    private List<VideoKeyframe> copyKeyframes(VideoData videoMasterMetadata,
            TaskRequest request, AssetEntity entity, SecuritySession session)
            throws BaseTeamsException {

        log.debug(">>> copyKeyframes");
        int keyframePositionIn = 1;
        String startTimeCode = videoMasterMetadata.getStartSmpte();
        String endTimeCode = videoMasterMetadata.getEndSmpte();

        int keyframePositionOut = VideoKeyframeEntityStorageManager.getInstance().
                retrieveKeyframeCount(entity.getAsset().getAssetId(),
                startTimeCode,
                endTimeCode,
                request.getStorageContext());
        List<VideoKeyframeEntity> videoKeyFrameEntities = null;
        if (keyframePositionOut != 0) {
            videoKeyFrameEntities =
                    VideoKeyframeEntityStorageManager.getInstance().retrieveKeyframes(entity.
                    getAsset().getAssetId(),
                    startTimeCode,
                    endTimeCode,
                    keyframePositionIn,
                    keyframePositionOut,
                    request.getStorageContext());
        }
        List<VideoKeyframe> videoKeyframes = new ArrayList<VideoKeyframe>();
        if (videoKeyFrameEntities != null) {
            for (VideoKeyframeEntity videoKeyFrameEntity : videoKeyFrameEntities) {
                if (videoKeyFrameEntity.getVideoKeyframe() != null) {
                    videoKeyframes.add(videoKeyFrameEntity.getVideoKeyframe());
                }
            }
        }
        log.debug("<<< copyKeyframes");
        return videoKeyframes;
    }

    /**
     * Flattens the text tracks of every keyframe into one array, skipping keyframes that have
     * none; the result is an empty array when no keyframe has tracks.
     */
    private VideoTextTrack[] copyVideoTextTracks(List<VideoKeyframe> videoKeyframes, AssetEntity entity) {

        log.debug(">>> copyVideoTextTracks");

        List<VideoTextTrack> tracks = new ArrayList<VideoTextTrack>();
        for (VideoKeyframe videoKeyframe : videoKeyframes) {
            if (log.isDebugEnabled()) {
                log.debug("copying video text track from keyframe " + videoKeyframe.getId());
            }
            VideoTextTrack[] textTracks = videoKeyframe.getVideoTextTracks();
            if (textTracks != null) {
                for (VideoTextTrack track : textTracks) {
                    tracks.add(track);
                }
            }
        }
        log.debug("<<< copyVideoTextTracks");
        return (tracks.toArray(new VideoTextTrack[0]));
    }

    /**
     * Rebuilds the source video's clips for the copy. It searches for the source's clips, reads
     * the ids of all hits and loads those assets. For each one it builds a VideoClip pointing at
     * the new parent video, holding its metadata without identity and security entries, a chosen
     * policy set, and subtype, SMPTE in and out, name and video reference taken from five specific
     * fields.
     */
    private List<VideoClip> copyVideoClips(TaskRequest request, AssetEntity entity, SecuritySession session,
            AssetEntity newAssetEntity) throws BaseTeamsException {

        log.debug(">>>copyVideoClips");

        RunAssetSearchForClipsTask retrieveClips =
                new RunAssetSearchForClipsTask(entity.getAsset().getAssetId());
        SearchResultSummary searchResults = (SearchResultSummary) retrieveClips.execute(request, session).
                getResultObject();
        // The long hit count is turned into an int through its decimal string, so a count beyond
        // the int range makes parseInt throw NumberFormatException. Ids are then read for
        // positions 1 to endPos of the search's result set.
        int endPos = Integer.parseInt(Long.toString((searchResults.getHitCount())));
        RetrieveAssetIdsFromResultSetTask retrieveAssetIds =
                new RetrieveAssetIdsFromResultSetTask(new Integer(searchResults.getId().
                getTeamsNumberId().intValue()).intValue(), 1, endPos);
        AssetIdentifier[] sdkAssetIds = (AssetIdentifier[]) retrieveAssetIds.execute(request, session).
                getResultObject();

        // The five fields read for each clip below, used to fill subtype, timecodes, name and
        // video reference.
        TeamsIdentifier[] metadataFieldIds = {
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE,
            MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE,
            MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE,
            MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME
        };
        List<VideoClip> clips = new ArrayList<VideoClip>();
        RetrieveAssetsCriteria criteria = new RetrieveAssetsCriteria(sdkAssetIds);
        AssetDataLoadRequest dataRequest = buildLoadRequest();
        RetrieveAssetsAndDataFromCriteriaTask retrieveAssetsAndDataFromCriteria = new
                RetrieveAssetsAndDataFromCriteriaTask(criteria, dataRequest);
        Asset[] assets =
                (Asset[]) retrieveAssetsAndDataFromCriteria.execute(request, session).getResultObject();

        List<SecurityPolicy> policy = new ArrayList<SecurityPolicy>();
        // With defaults given, every clip that does not keep its own policies gets the defaults.
        if (copyRequest.getDefaultPolicies() != null) {
            policy = new ArrayList<SecurityPolicy>(copyRequest.getDefaultPolicies().size());
            for (TeamsNumberIdentifier pId : copyRequest.getDefaultPolicies()) {
                policy.add(assignablePolicies.get(pId));
            }
        }

        for (int i = 0; i < assets.length; i++) {
            VideoClip clip = new VideoClip();
            MetadataCollection mc = assets[i].getMetadata();
            // Null-valued fields and the id, original id and security entries are removed, so the
            // new clip does not carry over the source clip's identity or security category.
            MetadataUtils.removeFieldsWithNullValuesFromCollection(mc);
            removeMetadataElement(mc, MetadataFieldConstants.METADATA_FIELD_ID__ASSET_ID);
            removeMetadataElement(mc, new TeamsIdentifier("ELDANEX.FIELD.ORIGINAL ASSET ID"));
            removeMetadataElement(mc, new TeamsIdentifier("ELDANEX.CATEGORY.SECURITY"));

            SecurityPolicy[] securityPolicies = assets[i].getSecurityPolicies();
            // A clip keeps its own policies only when it has some and the option is
            // EXISTING_OR_DEFAULT. Otherwise it gets the defaults, or an empty array when none
            // were given.
            if (securityPolicies == null
                    || copyRequest.getCopySecurityPolicies()
                    != PolicyCopyOption.EXISTING_OR_DEFAULT) {
                securityPolicies = policy.toArray(new SecurityPolicy[policy.size()]);
            }

            clip.setMetadata(mc);
            clip.setMetadataModelId(assets[i].getMetadataModelId());
            clip.setParentVideoId(newAssetEntity.getAsset().getAssetId());
            clip.setSecurityPolicies(securityPolicies);
            // Reads the five fields for every clip id, then picks this clip's collection by
            // sdkAssetIds[i], pairing it with assets[i] by index.
            RetrieveMetadataTask task =
                    new RetrieveMetadataTask(sdkAssetIds, metadataFieldIds);
            AssetIdMap<MetadataCollection> assetIdMap =
                    (AssetIdMap<MetadataCollection>) task.execute(request, session).
                    getResultObject();
            MetadataCollection metadataCollection = assetIdMap.getAssociatedObjectForAssetId(sdkAssetIds[i]);
            MetadataElement contentSubType =
                    metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__CONTENT_SUBTYPE);
            // instanceof is false for null, so a value is copied only from a MetadataField that
            // holds a non-null value. The same rule holds for the three fields after this one.
            if (contentSubType != null && contentSubType instanceof MetadataField) {
                MetadataValue metadataValue = ((MetadataField) contentSubType).getValue();
                if (metadataValue != null && metadataValue.getValue() != null) {
                    clip.setContentSubType(metadataValue.getStringValue());
                }
            }
            MetadataElement startSmpte =
                    metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_START_SMPTE);
            if (startSmpte != null && startSmpte instanceof MetadataField) {
                MetadataValue metadataValue = ((MetadataField) startSmpte).getValue();
                if (metadataValue != null && metadataValue.getValue() != null) {
                    clip.setSmpteIn(metadataValue.getStringValue());
                }
            }
            MetadataElement endSmpte =
                    metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_END_SMPTE);
            if (endSmpte != null && endSmpte instanceof MetadataField) {
                MetadataValue metadataValue = ((MetadataField) endSmpte).getValue();
                if (metadataValue != null && metadataValue.getValue() != null) {
                    clip.setSmpteOut(metadataValue.getStringValue());
                }
            }
            MetadataElement clipName =
                    metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__ASSET_NAME);
            if (clipName != null && clipName instanceof MetadataField) {
                MetadataValue metadataValue = ((MetadataField) clipName).getValue();
                if (metadataValue != null && metadataValue.getValue() != null) {
                    clip.setVideoClipName(metadataValue.getStringValue());
                }
            }

            MetadataElement videoReference =
                    metadataCollection.findElementById(MetadataFieldConstants.METADATA_FIELD_ID__VIDEO_REFERENCE);

            // A missing video reference field gives 0, while a present one that is not a field or
            // has no value leaves the clip's reference unset.
            if (videoReference != null) {
                if (videoReference instanceof MetadataField) {
                    MetadataValue metadataValue = ((MetadataField) videoReference).getValue();
                    if (metadataValue != null && metadataValue.getValue() != null) {
                        clip.setVideoReference(metadataValue.getIntValue());
                    }
                }
            } else {
                clip.setVideoReference(0);
            }
           
            clips.add(clip);
        }
        log.debug("<<<copyVideoClips");
        return clips;
    }

    /**
     * Does nothing when the field is absent from the collection.
     */
    private void removeMetadataElement(MetadataCollection metadataCollection,
            TeamsIdentifier teasmIdentifier) {
        MetadataElement metadataElement = metadataCollection.findElementById(teasmIdentifier);
        if (metadataElement != null) {
            metadataCollection.removeMetadataElement(metadataElement, true);
        }
    }

    /**
     * Only master content counts. An asset with supporting content but no master is treated as
     * having no content by both copyUoiObject and saveAssetsAndData.
     */
    private boolean hasContent(Asset oldAsset) {
        boolean result = oldAsset.getMasterContentInfo() != null;
        return result;
    }

    /**
     * Prepares staged content to be saved on the copy, and null passes through as null. The deep
     * copy has its id cleared and its path set to the file the retrieval staged, so the content
     * must have been loaded in FILE format. The original content data object is reused and flagged
     * as a temporary file.
     */
    private ContentInfo adjustContent(ContentInfo content) throws BaseTeamsException {
        ContentInfo result = null;
        if (content != null) {
            result = content.deepCopy();
            result.setId(null);
            result.setContentPath(content.getContentData().getFile().getAbsolutePath());
            result.setContentData(content.getContentData());
            result.getContentData().setTempFile(true);
        }
        return result;
    }

    // security policies, links to/from
    private void handleSecurityPolicies(List<AssetEntity> assets, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        // Assigns the policy lists that copyUoiObject set on the saved copies, all in one task.
        AssignSecurityPolicesToNewAssetsTask task = new AssignSecurityPolicesToNewAssetsTask(assets);
        task.execute(request, session);
    }

    /**
     * For each non-container copy, creates a derivative link from source to copy and a
     * derivative-of link from copy to source, each only when its type was found. Each link takes
     * its follow-latest-version flag from its type. With two assets copied and both types present,
     * four links are saved in one call; with neither type, nothing is saved.
     */
    private void handleDerivedLinks(Map<TeamsIdentifier, Asset> oldIdToAsset, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        List<Link> links = new ArrayList<Link>();
        if (derivativeLinkType != null || derivativeOfLinkType != null) {
            for (Entry<TeamsIdentifier, Asset> entry : oldIdToAsset.entrySet()) {
                if (entry.getValue() instanceof Container) {
                    continue;
                }
                if (derivativeLinkType != null) {
                    Link link = new Link(entry.getKey(), entry.getValue().getTeamsId(),
                            derivativeLinkType.getId());
                    link.setFollowLatestVersionOfDestination(derivativeLinkType.isFollowLatestVersionOfDestination());
                    links.add(link);
                }
                if (derivativeOfLinkType != null) {
                    Link link = new Link(entry.getValue().getTeamsId(), entry.getKey(),
                            derivativeOfLinkType.getId());
                    link.setFollowLatestVersionOfDestination(derivativeOfLinkType.isFollowLatestVersionOfDestination());
                    links.add(link);
                }
            }
        }
        if (!links.isEmpty()) {
            LinkEntityStorageManager.getInstance().createNewLinks(
                    links.toArray(new Link[links.size()]),
                    request.getStorageContext());
        }

    }

    /**
     * Recreates the originals' links for their copies, and only when intra links are copied or the
     * link option is not DONT_COPY. Outgoing links are kept with outside ends under COPY_ALL or
     * COPY_SRC_LINK, incoming links under COPY_ALL or COPY_DEST_LINK. linkIds drops any link whose
     * id was already collected, as a link between two originals comes back from both queries.
     * Has-video-clips links are dropped from the outgoing pass and belongs-to-video links from the
     * incoming pass.
     */
    private void handleOriginalLinks(Map<TeamsIdentifier, List<TeamsIdentifier>> oldIdToNewId,
            TaskRequest request, SecuritySession session) throws BaseTeamsException {

        LinkCopyOption linkOption = copyRequest.getLinkOption();
        ArrayList<Link> links = new ArrayList<Link>();
        Set<LinkIdentifier> linkIds = new HashSet<LinkIdentifier>();

        if (copyRequest.isCopyIntraLinks() || linkOption != LinkCopyOption.DONT_COPY) {

            // The keys are the original ids, and each becomes an AssetIdentifier used by both link
            // queries.
            AssetIdentifier[] ids = new AssetIdentifier[oldIdToNewId.size()];
            int i = 0;
            for (TeamsIdentifier a : oldIdToNewId.keySet()) {
                ids[i++] = new AssetIdentifier(a.getTeamsId());
            }
            // read links from source assets
            Link[] srcLinks = (Link[]) new RetrieveLinksFromSourceAssetsTask(ids).execute(request, session).
                    getResultObject();
            links.ensureCapacity(srcLinks.length);
            boolean keepOutsideSrcLinks = linkOption == LinkCopyOption.COPY_ALL
                    || linkOption == LinkCopyOption.COPY_SRC_LINK;

            for (Link l : srcLinks) {
                // This loop's body is the single if below, so each link that createLink returns is
                // tested and kept at most once.
                for (Link next : createLink(oldIdToNewId, l, keepOutsideSrcLinks, copyRequest.isCopyIntraLinks()))
                if (!linkIds.contains(next.getLinkId())
                        && !next.getLinkId().getLinkTypeId().equalsId(
                        LinkTypeConstants.HAS_VIDEO_CLIPS_LINK_TYPE_ID)) {
                    linkIds.add(next.getLinkId());
                    links.add(next);
                }
            }

            // read links to destination assets
            Link[] destLinks = (Link[]) new RetrieveLinksToDestinationAssetsTask(ids).execute(request, session).
                    getResultObject();
            links.ensureCapacity(links.size() + destLinks.length);
            boolean keepOutsideDestLinks = linkOption == LinkCopyOption.COPY_ALL
                    || linkOption == LinkCopyOption.COPY_DEST_LINK;
            for (Link l : destLinks) {
                for (Link next : createLink(oldIdToNewId, l, keepOutsideDestLinks, copyRequest.isCopyIntraLinks()))
                if (!linkIds.contains(next.getLinkId())
                        && !next.getLinkId().getLinkTypeId().equalsId(
                        LinkTypeConstants.BELONGS_TO_VIDEO_LINK_TYPE_ID)) {
                    linkIds.add(next.getLinkId());
                    links.add(next);
                }
            }
        }
        if (!links.isEmpty()) {
            LinkEntityStorageManager.getInstance().createNewLinks(
                    links.toArray(new Link[links.size()]),
                    request.getStorageContext());
        }

    }

    /**
     * Maps one old link onto copies. When both ends were copied and copyIntraLinks is set, every
     * copy of the source links to every copy of the destination; without copyIntraLinks nothing is
     * built. When one end was copied and keepOutsideLinks is set, the uncopied end keeps its
     * original id and pairs with each copy of the other end. Otherwise the list is empty. For
     * example, A copied to A1 and A2 with link A to X, where X was not copied, gives A1 to X and
     * A2 to X.
     */
    private List<Link> createLink(Map<TeamsIdentifier, List<TeamsIdentifier>> oldIdToNewId,
            Link oldLink, boolean keepOutsideLinks, boolean copyIntraLinks) {

        List<TeamsIdentifier> src = oldIdToNewId.get(oldLink.getLinkSourceId());
        List<TeamsIdentifier> dest = oldIdToNewId.get(oldLink.getLinkDestinationId());
        List<Link> result = new ArrayList<Link>();

        if (src != null && dest != null) {
            // intra link
            if (!copyIntraLinks) {
                src = null;
                dest = null;
            }
        } else if (keepOutsideLinks && (src != null || dest != null)) {
            if (src == null) {
                src = new ArrayList<TeamsIdentifier>(1);
                src.add(oldLink.getLinkSourceId());
            } else if (dest == null) {
                dest = new ArrayList<TeamsIdentifier>(1);
                dest.add(oldLink.getLinkDestinationId());
            }
            // guard from creating dublications
            // in case when links are from selected to copied new and it already exists it is
            // possible that we will try to create the same link twice
            outer:
            for (TeamsIdentifier srcId : src) {
                for (TeamsIdentifier destId : dest) {
                    // For example, a link from original A to its own copy A1, such as a derivative
                    // link, maps to A1 to A1, and this check drops the whole mapping.
                    if (srcId.equalsId(destId)) {
                        src = null;
                        dest = null;
                        break outer;
                    }
                }
            }
        }
        // One link is built and returned per source and destination pair.
        if (src != null && dest != null) {
            for (TeamsIdentifier srcId : src) {
                for (TeamsIdentifier destId : dest) {
                    Link link = new Link(srcId, destId,
                            oldLink.getLinkTypeId());
                    link.setContainmentLinkTypeId(oldLink.getContainmentLinkTypeId());
                    link.setFollowLatestVersionOfDestination(oldLink.getFollowLatestVersionOfDestination());
                    result.add(link);
                }
            }
        }
        return result;
    }

    // validation routines
    private void validateDerivative(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {

        // Link types are looked up only when derived links are requested. A request that does not
        // copy assets just logs a warning, and the lookup still runs.
        if (copyRequest.isCreateDerivedLink()) {
            if (copyRequest.getCopyAssets() != AssetCopyOption.COPY) {
                log.warn("Create derivative links option is set, but no assets will be copied per request");
            }
            LinkType[] linkTypes = (LinkType[]) new RetrieveLinkTypesTask().execute(request, session).
                    getResultObject();
            // Scans all link types for the derivative and derivative-of ids and stops once both
            // are found. A missing type only logs a warning and leaves its field null, so
            // handleDerivedLinks skips that direction.
            for (LinkType l : linkTypes) {
                if (LinkTypeConstants.DERIVATIVE_LINK_TYPE_ID.equals(l.getId())) {
                    derivativeLinkType = l;
                }
                if (LinkTypeConstants.DERIVATIVE_OF_LINK_TYPE_ID.equals(l.getId())) {
                    derivativeOfLinkType = l;
                }
                if (derivativeLinkType != null && derivativeOfLinkType != null) {
                    break;
                }
            }
            if (derivativeLinkType == null) {
                log.warn("\"derivative\" link will not be created since type is undefined in database");
            }
            if (derivativeOfLinkType == null) {
                log.warn("\"is-derivative-of\" link will not be created since type is undefined in database");
            }
        }
    }

    /*
     * validates if policies requested for copy are editable by current user
     */
    private void validatePolicies(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Fills assignablePolicies with the policies whose membership the user can edit, then
        // checks the defaults: each default id must be among them. Without defaults, only
        // EXISTING_OR_DEFAULT is accepted, so OVERRIDE with no defaults throws, since the copies
        // would then get no policy at all.
        RetrieveMemberEditableSecurityPoliciesTask task =
                new RetrieveMemberEditableSecurityPoliciesTask();
        TaskResult p = task.execute(request, session);
        // A missing result leaves the map empty, and any default id then fails the check below.
        if (p != null && p.getResultObject() != null) {
            SecurityPolicy[] policies = (SecurityPolicy[]) p.getResultObject();
            for (SecurityPolicy policy : policies) {
                assignablePolicies.put(policy.getId(), policy);
            }
        }
        List<TeamsNumberIdentifier> defaultPolicies = copyRequest.getDefaultPolicies();
        if (defaultPolicies != null && !defaultPolicies.isEmpty()) {
            for (TeamsNumberIdentifier id : defaultPolicies) {
                if (!assignablePolicies.containsKey(id)) {
                    throw new BaseTeamsException("You do not have EDIT MEMBERSHIP permission for policy id "
                            + id.toString(),
                            "You do not have EDIT MEMBERSHIP permission for policy id "
                            + id.toString());
                }
            }
        } else if (copyRequest.getCopySecurityPolicies() != PolicyCopyOption.EXISTING_OR_DEFAULT) {
            throw new BaseTeamsException("Security policies are not provided",
                    "Security policies are not provided");
        }
    }

    /**
     * Validate if it is a deleted asset
     *
     * @param request
     * @param session
     * @throws BaseTeamsException
     */
    private void validateUoiStatus(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        // Loads every deleted asset and fails if any source id matches a deleted asset's original
        // id, comparing both as strings with case ignored. A single match stops the whole task
        // before anything is locked.
        RetrieveDeletedAssetsTask task = new RetrieveDeletedAssetsTask();
        AssetEntity[] deletedAssets = (AssetEntity[]) task.execute(request, session).getResultObject();
        for (TeamsIdentifier uoiObject : copyContainers) {
            for (AssetEntity assetEntity : deletedAssets) {
                if (assetEntity.getOriginalUoiId().asString().equalsIgnoreCase(uoiObject.asString())) {
                    throw new BaseTeamsException("Cannot perform copy on  deleted asset",
                            "Cannot perform copy on a deleted asset");
                }
            }

        }

    }
}
