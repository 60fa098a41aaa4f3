/*
 * Attaches thumbnail, preview, PDF preview and Mac resource rendition entities to a batch of asset
 * entities by fetching their content info records in one storage call. executeTask checks view
 * permission once per requested kind, collects the content id of each allowed and requested
 * rendition, and records which assets refer to each id, since several assets may share one content
 * record. After the bulk retrieval it passes each returned entity to the matching setter on every
 * asset that refers to it, choosing by content kind and, for renditions, by MIME type. The asset
 * entities are changed in place and an empty result is returned. validateRequestAndParameters
 * requires assets and at least one load flag.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LoadRenditionEntitiesTask extends TeamsTask
{
    
    private static final Log log = LogFactory.getLog(LoadRenditionEntitiesTask.class);
    
  
    private AssetEntity[] _assets;
    private boolean _loadThumbnails;
    private boolean _loadPreviews;
    private boolean _loadTextRenditions; 
    /**
     * Both flags stay false when the four-argument constructor is used.
     */
    private boolean _loadPdfPreviewRendition;
    private boolean _loadMacResourceRendition;
    
    /**
     * Leaves the PDF preview and Mac resource flags at false.
     */
    public LoadRenditionEntitiesTask(AssetEntity[] assets,
                                     boolean loadThumbnails,
                                     boolean loadPreviews,
                                     boolean loadTextRenditions)
    {
        setAssets(assets);
        setLoadThumbnails(loadThumbnails);
        setLoadPreviews(loadPreviews);
        setLoadTextRenditions(loadTextRenditions);
    }
    
    public LoadRenditionEntitiesTask(AssetEntity[] assets,
                                     boolean loadThumbnails,
                                     boolean loadPreviews,
                                     boolean loadPdfPreviewRendition,
                                     boolean loadMacResourceRendition,
                                     boolean loadTextRenditions)
    {
        setAssets(assets);
        setLoadThumbnails(loadThumbnails);
        setLoadPreviews(loadPreviews);
        setLoadPdfPreviewRendition(loadPdfPreviewRendition);
        setLoadMacResourceRendition(loadMacResourceRendition);
        setLoadTextRenditions(loadTextRenditions);
    }
    
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isTraceEnabled()) log.trace(">>executeTask()");

        AssetEntity[] assets = _assets;
        // At most four content ids are collected per asset, one per rendition kind, so ten assets
        // presize the list and the map for forty entries.
        int size = assets.length * 4;
        ArrayList contentIdList = new ArrayList(size);
        // Maps each content id to every asset that references it. Two assets sharing one thumbnail
        // content id end up in a single list, so both receive the same entity.
        HashMap<TeamsIdentifier, List<AssetEntity>> idToAssetMap = new HashMap(size);
        
        List previewPermfailedIds = null;
        List thumbPermfailedIds = null;
        List pdfPreviewPermfailedIds = null;
        List macPreviewPermfailedIds = null;
        // A denied permission removes only that rendition kind for the assets named in the
        // exception; other kinds and other assets are still loaded. The PDF preview and Mac
        // resource checks repeat the preview permission check so that each kind gets its own list
        // of denied ids.
        if (!request.isPermissionsCheckingSuppressed())
        {
            try
            {
                if (_loadPreviews)
                {
                    if (log.isDebugEnabled()) log.debug("Previews requested - checking preview permission...");
                    AssetEntityUtil.validateAssetsHavePermission(assets, 
                        "text.securityPolicy.permission.PreviewViewPermission");
                }
                
            } catch (BaseTeamsException e)
            {
                if (e.getIdsOfFailedUnits() != null) {
                    // Arrays.asList wraps the failed ids so that contains can be called per asset
                    // below. A check that fails without ids leaves the list null and denies
                    // nothing.
                    previewPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
                }
            }
            try {
                if (_loadThumbnails)
                {
                    if (log.isDebugEnabled()) log.debug("Thumbnails requested - checking summary permission...");
                    AssetEntityUtil.validateAssetsHavePermission(assets, 
                        "text.securityPolicy.permission.SummaryViewPermission");
                }
            } catch (BaseTeamsException e)
            {
                if (e.getIdsOfFailedUnits() != null) {
                    thumbPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
                }
            }
            try {
                if (_loadPdfPreviewRendition)
                {
                    if (log.isDebugEnabled()) log.debug("pdf preview requested - checking preview permission...");
                    AssetEntityUtil.validateAssetsHavePermission(assets, 
                        "text.securityPolicy.permission.PreviewViewPermission");
                }
            } catch (BaseTeamsException e)
            {
                if (e.getIdsOfFailedUnits() != null) {
                    pdfPreviewPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
                }
            }
            try {
                if (_loadMacResourceRendition)
                {
                    if (log.isDebugEnabled()) log.debug("MacResource Rendition requested - checking preview permission...");
                    AssetEntityUtil.validateAssetsHavePermission(assets, 
                        "text.securityPolicy.permission.PreviewViewPermission");
                }
            } catch (BaseTeamsException e)
            {
                if (e.getIdsOfFailedUnits() != null) {
                    macPreviewPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
                }
            }
        } else {
            if (log.isDebugEnabled()) log.debug("Suppressing permissions check");
        }
        
        // Each of the four blocks skips denied assets first, then adds the content id only when
        // that kind was requested and the asset has an id for it.
        for (int i=0; i < assets.length; i++)
        {
            // The denied check comes before the flag test, but each denied list is filled only
            // when its flag is set, so a kind that was not requested always falls through to the
            // flag test.
            if (thumbPermfailedIds != null
                    && thumbPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
                if (log.isDebugEnabled()) log.debug("No Permission to view the thumbnail of content, ignore to load");
            } else if (_loadThumbnails && assets[i].getThumbnailContentId() != null)
            {
                // The id is appended even if another asset already added it, so the array sent to
                // storage may hold duplicates, while idToAssetMap keeps a single list per id.
                contentIdList.add(assets[i].getThumbnailContentId());
                List<AssetEntity> entityList = createAppendEntityList(
                        idToAssetMap.get(assets[i].getThumbnailContentId()), assets[i]);
                idToAssetMap.put(assets[i].getThumbnailContentId(), entityList);
            } 
            
            if (previewPermfailedIds != null
                    && previewPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
                if (log.isDebugEnabled()) log.debug("No Permission to view the Preview of content, ignore to load");
            } else if (_loadPreviews && assets[i].getPreviewContentId() != null)
            {
                contentIdList.add(assets[i].getPreviewContentId());
                List<AssetEntity> entityList = createAppendEntityList(
                        idToAssetMap.get(assets[i].getPreviewContentId()), assets[i]);
                idToAssetMap.put(assets[i].getPreviewContentId(), entityList);
            }
            
            if (pdfPreviewPermfailedIds != null
                    && pdfPreviewPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
                if (log.isDebugEnabled()) log.debug("No Permission to view the pdf preview, ignore to load");
            } else if (_loadPdfPreviewRendition && assets[i].getPdfPreviewContentId() != null)
            {
                contentIdList.add(assets[i].getPdfPreviewContentId());
                List<AssetEntity> entityList = createAppendEntityList(
                        idToAssetMap.get(assets[i].getPdfPreviewContentId()), assets[i]);
                idToAssetMap.put(assets[i].getPdfPreviewContentId(), entityList);
            }
            
            if (macPreviewPermfailedIds != null
                    && macPreviewPermfailedIds.contains(assets[i].getAsset().getAssetId())) {
                if (log.isDebugEnabled()) log.debug("No Permission to view the MacResource rendition, ignore to load");
            } else if (_loadMacResourceRendition && assets[i].getMacResourceContentId() != null)
            {
                contentIdList.add(assets[i].getMacResourceContentId());
                List<AssetEntity> entityList = createAppendEntityList(
                        idToAssetMap.get(assets[i].getMacResourceContentId()), assets[i]);
                idToAssetMap.put(assets[i].getMacResourceContentId(), entityList);
            }
            
        }
        
        // The storage call is skipped when nothing was collected, for example when every requested
        // kind was denied or absent.
        if (contentIdList.size() > 0)
        {
            TeamsIdentifier[] contentIds = (TeamsIdentifier[]) contentIdList.toArray(new TeamsIdentifier[contentIdList.size()]);
            
            // The returned map is keyed by content id, and each entity is matched back to its
            // assets through its own entity id.
            Map<TeamsIdentifier, ContentInfoEntity> map = ContentInfoEntityStorageManager.getInstance()
                    .retrieveContentInfoEntitiesById(contentIds, request.getStorageContext());
            if (map != null && !map.isEmpty())
            {
                for (ContentInfoEntity entity : map.values())
                {
                    List<AssetEntity> assetList = idToAssetMap.get(entity.getEntityId());
                    // The content kind decides the setter. THUMBNAIL and PREVIEW map directly. A
                    // RENDITION whose MIME type is application/applefile, in any letter case,
                    // becomes the Mac resource entity, and every other RENDITION becomes the PDF
                    // preview entity. Entities of any other kind are ignored.
                    if (entity.getContentInfo().getContentKind().equals("THUMBNAIL"))
                    {
                        for (AssetEntity asset : assetList)
                        {
                            asset.setThumbnailEntity(entity);
                        }
                    }
                    else if (entity.getContentInfo().getContentKind().equals("PREVIEW"))   
                    {
                        for (AssetEntity asset : assetList)
                        {
                            asset.setPreviewEntity(entity);
                        }
                    }
                    else if (entity.getContentInfo().getContentKind().equals("RENDITION"))   
                    { 
                        if (entity.getContentInfo().getMimeType().equalsIgnoreCase("application/applefile"))
                            {
                            for (AssetEntity asset : assetList)
                            {
                                asset.setMacResourceEntity(entity);
                            }
                            }
                        else    
                            {
                            for (AssetEntity asset : assetList)
                            {
                                asset.setPdfPreviewEntity(entity);
                            }
                            }
                    }   
                }
            }
        }
        
        if (log.isTraceEnabled()) log.trace("<<executeTask()");
        
        // The result carries no details; callers read the loaded entities from the asset entities
        // they passed in.
        return new TaskResult();
    }
    
    /**
     * Rejects a null asset array, and a task whose load flags are all false, counting the text
     * rendition flag.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isTraceEnabled()) log.trace(">>validateRequestAndParameters()");
        if (_assets == null)
        {
            throw new BaseTeamsException("message.error.default",
                    "Assets cannot be null.");
        }
        if (!_loadThumbnails && !_loadPreviews && !_loadTextRenditions && !_loadPdfPreviewRendition && !_loadMacResourceRendition
                    )
        {
            throw new BaseTeamsException("message.error.default",
                    "Nothing to load.");
        }
    } 
    // ================================
    // Parameters and getters/setters for them
    // ================================
    
    public void setAssets(AssetEntity[] entities)
    {
        // Unlike the content-bytes task, null is accepted here and caught only by
        // validateRequestAndParameters.
        _assets = entities;
    }
    
    public void setLoadPreviews(boolean loadPreviews)
    {
        _loadPreviews = loadPreviews;
    }
    
    
    public void setLoadTextRenditions(boolean loadTextRenditions)
    {
        _loadTextRenditions = loadTextRenditions;
    }
    
    public void setLoadThumbnails(boolean loadThumbnails)
    {
        _loadThumbnails = loadThumbnails;
    }
    
    
    public boolean getLoadPdfPreviewRendition()
    {
        return _loadPdfPreviewRendition;
    }

    public void setLoadPdfPreviewRendition(boolean _loadPdfPreviewRendition)
    {
        this._loadPdfPreviewRendition = _loadPdfPreviewRendition;
    }
    
    public boolean getLoadMacResourceRendition()
    {
        return _loadMacResourceRendition;
    }

    public void setLoadMacResourceRendition(boolean _loadMacResourceRendition)
    {
        this._loadMacResourceRendition = _loadMacResourceRendition;
    }
    
    /**
     * Returns currentList with currentEntity appended, creating the list the first time a content
     * id is seen. The caller puts the returned list back into the map, which matters only on that
     * first use.
     */
    private List<AssetEntity> createAppendEntityList(List<AssetEntity> currentList, AssetEntity currentEntity) 
    {
        if (currentList == null) 
        {
            currentList = new ArrayList<AssetEntity>();
        }
        currentList.add(currentEntity);
        return currentList;
    }
}
