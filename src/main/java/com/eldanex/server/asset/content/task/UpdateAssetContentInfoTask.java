/*
 * Applies caller-supplied content info updates to the content info entities stored for each asset.
 * The constructor takes a map from asset id to AssetContentInfo. validateRequestAndParameters
 * rejects an empty map or null entries. assetsLoaded retrieves each loaded asset's content info
 * entities into a second map. For each asset, processAsset matches the supplied master and
 * supporting content to those entities by content id, copies the new values onto the matches and
 * stores them through UpdateContentInfoTask. processAsset relies on assetsLoaded having run first,
 * because the entity map is only assigned there.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.AssetContentInfo;
import com.eldanex.asset.AssetIdMap;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdMap;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.AssetResult;
import com.eldanex.server.asset.task.UpdateAssetsTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.UpdateContentInfoTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class UpdateAssetContentInfoTask extends UpdateAssetsTask {

    private static final Log log = LogFactory.getLog(UpdateAssetContentInfoTask.class);

    /**
     * Caller's update data, keyed by asset id, one AssetContentInfo per asset.
     */
    private AssetIdMap _idToAssetContentInfoMap;
    /**
     * Asset id to the list of stored ContentInfoEntity objects; null until assetsLoaded assigns
     * it.
     */
    private AssetIdMap _idToContentInfoEntityListMap;

    public UpdateAssetContentInfoTask(AssetIdMap idToAssetContentInfoMap) {
        // The base task is given exactly the asset ids present in the update map.
        super(idToAssetContentInfoMap.getAssetIds());
        _idToAssetContentInfoMap = idToAssetContentInfoMap;
    }

    @Override
    protected AssetResult processAsset(AssetEntity asset, TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>processAsset()");
        AssetContentInfo updateInfo =
                (AssetContentInfo) _idToAssetContentInfoMap.getAssociatedObjectForAssetId(asset.getAsset().getAssetId());
        List<ContentInfoEntity> contentInfoEntityList =
                (List<ContentInfoEntity>) _idToContentInfoEntityListMap.getAssociatedObjectForAssetId(asset.getAsset()
                        .getAssetId());
        // An asset with no stored content counts as a failure, not a no-op: the exception carries
        // that asset's id as the failed unit.
        if (contentInfoEntityList == null || contentInfoEntityList.isEmpty()) {
            log.debug("Asset has no content to update.");
            BaseTeamsException bte = new BaseTeamsException("ComponentMsg65546", "No content found to update for asset "
                    + asset.getAsset().getAssetId());
            bte.setIdsOfFailedUnits(asset.getAsset().getAssetId().asAssetIdArray());
            throw bte;
        }
        // Entities with no matching supplied info are dropped here, so this list can be empty even
        // though the asset has content.
        List<ContentInfoEntity> infoEntitiesToUpdate = getUpdateableInfoEntities(contentInfoEntityList, updateInfo);
        log.debug("Updating content...");
        new UpdateContentInfoTask(infoEntitiesToUpdate).execute(request, session);
        log.debug("Content updated.");
        log.trace("<<processAsset()");
        return AssetResult.SUCCESSFUL_RESULT;
    }

    /**
     * Matches the supplied content info objects to the content info entities by id, copies the update data
     * onto the matching entities and returns the list of entities to be updated.
     *
     * @param contentInfoEntityList the content info entities to be updated
     * @param updateInfo the objects containing update data
     * @return the list of entities to be updated in storage
     */
    private List<ContentInfoEntity> getUpdateableInfoEntities(List<ContentInfoEntity> contentInfoEntityList,
            AssetContentInfo updateInfo) {
        log.trace(">>updateAndValidateInfo()");
        // Master and supporting content share one map keyed by content id. A later put replaces an
        // earlier one, so if a supporting entry has the same id as the master, the supporting
        // entry's values are applied.
        HashMap<TeamsIdentifier, ContentInfo> infoMap =
                new HashMap<TeamsIdentifier, ContentInfo>(contentInfoEntityList.size(), 1.0F);
        // Either part of the update may be absent; only the parts present can match entities.
        if (updateInfo.getMasterContent() != null)
            infoMap.put(updateInfo.getMasterContent().getId(), updateInfo.getMasterContent());
        if (updateInfo.getSupportingContent() != null) {
            ContentInfo[] supporting = updateInfo.getSupportingContent();
            for (int i = 0; i < supporting.length; i++)
                infoMap.put(supporting[i].getId(), supporting[i]);
        }
        ArrayList<ContentInfoEntity> updateEntityList = new ArrayList<ContentInfoEntity>(contentInfoEntityList.size());
        ContentInfoEntity entity;
        ContentInfo info;
        boolean debug = log.isDebugEnabled();
        // The walk goes over the stored entities, not the supplied infos. Supplied infos whose id
        // matches no entity are silently ignored.
        Iterator<ContentInfoEntity> entityIterator = contentInfoEntityList.iterator();
        while (entityIterator.hasNext()) {
            entity = entityIterator.next();
            if (debug)
                log.debug("Processing content info " + entity.getContentInfo().getId());
            info = infoMap.get(entity.getContentInfo().getId());
            // The entity keeps its current values and is left out of the returned list.
            if (info == null) {
                if (log.isInfoEnabled())
                    log.info("No content info object supplied for object " + entity.getContentInfo().getId()
                            + " ignoring update of this object");
                continue;
            }
            if (debug) {
                log.debug("Updating status from " + entity.getContentInfo().getStatus() + " to " + info.getStatus());
                log.debug("Updating storage attributes from " + entity.getContentInfo().getStorageAttributesMap()
                        + " to " + info.getStorageAttributesMap());
                log.debug("Updating name from " + entity.getContentInfo().getName() + " to " + info.getName());
            }
            // Status, storage attributes, name and checksum are overwritten wholesale, including
            // with null if the supplied info has null there.
            entity.getContentInfo().setStatus(info.getStatus());
            entity.getContentInfo().setStorageAttributesMap(info.getStorageAttributesMap());
            entity.getContentInfo().setName(info.getName());
            entity.getContentInfo().setContentChecksum(info.getContentChecksum());
            // Storage attributes are set both on the nested content info and on the entity itself,
            // keeping the two in step.
            entity.setStorageAttributesMap(info.getStorageAttributesMap());
            updateEntityList.add(entity);
        }
        log.trace("<<updateAndValidateInfo()");
        return updateEntityList;
    }

    @Override
    protected void assetsLoaded(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>assetsLoaded()");
        // The base loading runs first so that getNonNullAssetIds reflects the assets it loaded.
        super.assetsLoaded(request, session);
        log.debug("Loading asset content...");
        TeamsIdMap contentMap =
                ContentInfoEntityStorageManager.getInstance().retrieveContentInfoAssignedToEntities(
                        super.getNonNullAssetIds(), true, request.getStorageContext());
        // Re-keyed as an AssetIdMap so processAsset can look up each asset's entity list by its
        // asset id.
        _idToContentInfoEntityListMap = new AssetIdMap(contentMap);
        log.trace("<<assetsLoaded()");
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>validateRequestAndParameters()");
        if (_idToAssetContentInfoMap == null || _idToAssetContentInfoMap.isEmpty())
            throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
                    "Invalid request: content map cannot be null or empty");
        Iterator iterator = _idToAssetContentInfoMap.getAssociatedObjects().iterator();
        // Null values are rejected up front because processAsset dereferences each
        // AssetContentInfo without a null check.
        while (iterator.hasNext())
            if (iterator.next() == null)
                throw new BaseTeamsException("message.error.common.request-parameter-not-valid",
                        "Invalid request: content map cannot contain null AssetContentInfo objects");
        // Base validation runs only after this map has passed its own checks.
        super.validateRequestAndParameters(request, session);
        log.trace("<<validateRequestAndParameters()");
    }

}
