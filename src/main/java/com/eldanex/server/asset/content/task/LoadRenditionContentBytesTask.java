/*
 * Loads the stored bytes of each asset's thumbnail and/or preview rendition and writes them onto
 * the rendition's ContentInfo, so callers read the bytes from the entities they passed in, not
 * from the task result. executeTask first runs the optional permission checks and records which
 * assets may not see each rendition. It then walks the assets in array order, calling loadBytes
 * once per allowed, present rendition. Each asset's id goes into a success or failure list, which
 * fillTaskResult turns into result details. Assets whose preview was loaded are collected and
 * announced through sendPreviewEvents before the task returns.
 */
package com.eldanex.server.asset.content.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.bulk.BulkProcessingConstants;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentManagerEntity;
import com.eldanex.server.content.entity.ContentManagerEntityStorageManager;
import com.eldanex.server.content.util.ContentUtils;
import com.eldanex.server.storage.StorageContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/** 
 * Loads rendition content as bytes.
 */

 
public final class LoadRenditionContentBytesTask extends TeamsTask<AssetIdentifier>
{

    private static final Log log = LogFactory.getLog(LoadRenditionContentBytesTask.class);
  
    /**
     * Never null, because the constructor goes through setAssetEntities, which rejects null; the
     * same array drives the permission checks, the load loop and allAssetIds.
     */
    private AssetEntity[] _assetEntities;
    private boolean _loadThumbnail;
    private boolean _loadPreview;
    
    /**
     * Passed unchanged to every readContent call, so all thumbnails and previews in one run are
     * read with the same request settings.
     */
    private ContentDataRequest _contentDataRequest;
    
    
    /**
     * Assigns through the setters, so a null asset array fails here with IllegalArgumentException
     * rather than later inside executeTask.
     */
    public LoadRenditionContentBytesTask(AssetEntity[] assets,
                                         boolean loadThumbnail,
                                         boolean loadPreview,
                                         ContentDataRequest contentRequest)
    {
        setAssetEntities(assets);
        setLoadThumbnail(loadThumbnail);
        setLoadPreview(loadPreview);
        setContentDataRequest(contentRequest);
    }
    
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
    {
        // no validation needed  
    }
    
    
    /**
     * Per-asset failures never throw out of this method: they are caught, logged and reported
     * through the result details. Only sendPreviewEvents or code outside the per-asset try block
     * can throw.
     */
    protected TaskResult<AssetIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        if (log.isTraceEnabled()) log.trace(">>executeTask()");
        List previewPermfailedIds = null;
        List thumbPermfailedIds = null;
        // A failed permission check does not fail the task. The ids it reports are collected here,
        // and only those assets have that rendition skipped later. A check that fails without
        // reporting ids has that rendition skipped for every asset.
        if (!request.isPermissionsCheckingSuppressed())
        {
            try
            {
                // With previews not requested, nothing is checked and previewPermfailedIds stays
                // null, so no asset is excluded from preview loading.
                if (_loadPreview)
                {
                    if (log.isDebugEnabled()) log.debug("Previews requested - checking preview permission...");
                    AssetEntityUtil.validateAssetsHavePermission(_assetEntities, 
                        "text.securityPolicy.permission.PreviewViewPermission");
                }
                
            } catch (BaseTeamsException e)
            {
                if (e.getIdsOfFailedUnits() != null) {
                    // Only the reported ids are excluded; the other assets still get their preview
                    // loaded.
                    previewPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
                } else {
                    previewPermfailedIds = allAssetIds();
                }
            }
            try {
                if (_loadThumbnail)
                {
                    if (log.isDebugEnabled()) log.debug("Thumbnails requested - checking summary permission...");
                    AssetEntityUtil.validateAssetsHavePermission(_assetEntities, 
                        "text.securityPolicy.permission.SummaryViewPermission");
                }
            } catch (BaseTeamsException e)
            {
                if (e.getIdsOfFailedUnits() != null) {
                    thumbPermfailedIds = Arrays.asList(e.getIdsOfFailedUnits());
                } else {
                    thumbPermfailedIds = allAssetIds();
                }
            }
        } else {
            if (log.isDebugEnabled()) log.debug("Suppressing permissions check");
        }
        
        // On a run with no failures this result is returned without fillTaskResult ever touching
        // its details.
        TaskResult<AssetIdentifier> result = new TaskResult<AssetIdentifier>();
        
        StorageContext context = request.getStorageContext();

        // Sized for the best case where every asset succeeds; the failure list, exception map and
        // event list are created lazily, so they stay null when nothing needs them.
        ArrayList<AssetIdentifier> successList = new ArrayList<AssetIdentifier>(_assetEntities.length);
        
        ArrayList assetListForEvents = null;
        ArrayList<AssetIdentifier> failList = null;
        HashMap idToExceptionMap = null;

        // Create this here so that it is not created for every item
        ServerPluginResources resources = new ServerPluginResources(context, session);
        // Read once so the per-asset debug check in the loop does not query the logger each time.
        boolean debug = log.isDebugEnabled();
        for (int i = 0; i < _assetEntities.length; i++)
        {
            
            AssetIdentifier id = _assetEntities[i].getAsset().getAssetId();
            
            try
            {
                
                if (debug) log.debug("Processing asset " + id);
                
                // Thumbnail runs before preview. If the preview step then throws, the asset lands
                // in the failure list even though its thumbnail bytes were already written.
                if (_loadThumbnail)
                {
                    if (thumbPermfailedIds != null
                     && thumbPermfailedIds.contains(_assetEntities[i].getAsset().getAssetId())) {
                        if (log.isDebugEnabled()) log.debug("No Permission to view the thumbnail of content, ignore to load");
                    } else {
                        // A missing thumbnail entity is not an error; the asset can still count as
                        // a success.
                        if (_assetEntities[i].getThumbnailEntity() != null) {
                            ContentInfo lowRes = _assetEntities[i].getThumbnailEntity().getContentInfo();
                            loadBytes(lowRes, context, resources);
                        } else {
                            if (log.isDebugEnabled()) log.debug("No thumbnail content found. Ignoring...");
                        }
                    }
                    
                }
    
                if (_loadPreview)
                {
                    if (previewPermfailedIds != null
                     && previewPermfailedIds.contains(_assetEntities[i].getAsset().getAssetId())) {
                        if (log.isDebugEnabled()) log.debug("No Permission to view the Preview of content, ignore to load");
                    } else {
                        if (_assetEntities[i].getPreviewEntity() != null) {
                            ContentInfo medRes = _assetEntities[i].getPreviewEntity().getContentInfo();
                            loadBytes(medRes, context, resources);
                            // Only assets whose preview bytes were actually loaded get a preview
                            // event; skipped or missing previews produce none.
                            if (assetListForEvents == null) {
                                assetListForEvents = new ArrayList();
                            }
                            assetListForEvents.add(_assetEntities[i].getAsset());
                        } else {
                            if (log.isDebugEnabled()) log.debug("No preview content found. Ignoring...");
                        }
                    }
                }
                // Reached only when neither rendition step threw, so each id ends up in exactly
                // one of the two lists.
                successList.add(id);
            } catch (Exception e)
            {
                
                String msg = new StringBuffer("Exception:").append(e).toString();
                log.error(msg, e);
                
                // The catch covers any Exception, including the IOException from loadBytes, so one
                // bad asset does not abort the loop by itself.
                if (failList == null)
                {
                    failList = new ArrayList<AssetIdentifier>();  
                }
                failList.add(id);
                
                if (idToExceptionMap == null)
                {
                    idToExceptionMap = new HashMap();
                }
                idToExceptionMap.put(id, e);
                
                // error action is stop here & populate exception. 
                if (request.getBulkErrorHandlingAction() !=
                    BulkProcessingConstants.ErrorHandlingActions.CONTINUE_AND_PROCESS_REMAINING)
                {
                    fillTaskResult(result, successList, failList, idToExceptionMap);
                    // Previews loaded before the failure still get their events on this early
                    // return.
                    sendPreviewEvents(assetListForEvents, session);
                    return result;
                }
                
            }
        }
        
       
        
        // The result details are filled only when something failed; an all-success run returns the
        // bare result.
        if (failList != null && failList.size() > 0)
        {
            fillTaskResult(result, successList, failList, idToExceptionMap);
        }
        
        sendPreviewEvents(assetListForEvents, session);
        
        if (log.isTraceEnabled()) log.trace("<<executeTask()");
        return result;
    }
    
    /**
     * Builds one WORKFLOW event per asset with object type "ASSET", the asset id as a string, an
     * empty name and a single contentType name/value. All events go out in a single
     * sendTeamsEvents call. A null or empty list sends nothing.
     */
    private void sendPreviewEvents(List assetList, SecuritySession session) throws BaseTeamsException
    {
        if (log.isTraceEnabled()) log.trace(">>sendPreviewEvents()");
        
        if (assetList != null && !assetList.isEmpty()) {
            Event events[] = new Event[assetList.size()];
            int count = 0;
            for (Iterator assets = assetList.iterator(); assets.hasNext();) {
                Asset asset = (Asset) assets.next();
                events[count] = new Event(EventConstants.EventContextType.WORKFLOW, 6, WorkflowEvents.PREVIEW_ASSET_WF);
                events[count].setObjectType("ASSET");
                events[count].setObjectId(asset.getAssetId().asString());
                events[count].setObjectName("");
            
                NameValue nameValues[] = new NameValue[1];
                nameValues[0] = new NameValue("contentType", asset.getContentType());
                events[count].setData(nameValues);
                count++;
            }
            EventPublisher.sendTeamsEvents(events, true, session);
        
        }
        if (log.isTraceEnabled()) log.trace("<<sendPreviewEvents()");
    }
    
    
    /**
     * Code 1 means some succeeded and some failed; code 2 means every processed asset failed, and
     * in that case no successful objects are set. Example: if the first asset fails and processing
     * stops, successList is empty, so code 2 is set with failure [first].
     */
    private void fillTaskResult(TaskResult<AssetIdentifier> result, 
                                List<AssetIdentifier> successList, 
                                List<AssetIdentifier> failList, 
                                Map idToExceptionMap)
    {
        if (failList != null && failList.size() > 0)
        {
            result.getResultDetails().setFailedObjects(failList);
            if (successList.size() > 0)
            {
                result.getResultDetails().setResultCode(1);
                result.getResultDetails().setSuccessfulObjects(successList);
            } else
            {
                result.getResultDetails().setResultCode(2);
            }
        }else
        {
            result.getResultDetails().setResultCode(0);
        }
        
        // Set on every path, so the map reaches the result even when it is null.
        result.getResultDetails().setFailedObjectToExceptionMap(idToExceptionMap);
        
    }
    
    /**
     * Looks up the content manager entity by the ContentInfo's manager id, then asks its content
     * manager to read the content as a byte array. The bytes are stored back onto the same
     * ContentInfo object, which is how loaded data reaches the caller.
     */
    private void loadBytes(ContentInfo info, StorageContext context, ServerPluginResources resources) throws BaseTeamsException, IOException
    {
        if (log.isTraceEnabled()) log.trace(">>loadBytes()");

        ContentManagerEntity cm = ContentManagerEntityStorageManager
                .getInstance().retrieveContentManagerEntityWithId(
                        info.getContentManagerId(), context);
        ContentData data = cm.getEldanexContentManager()
                .readContent(info, _contentDataRequest,
                        ContentData.ContentDataSource.BYTE_ARRAY, resources);
        byte[] bytes = null;
        // A null read is only logged, not treated as a failure, so the asset still counts as a
        // success.
        if (data == null)
        {
            log.warn("Null data returned from readContent call for content " + info.getId());
        } else
        {
            bytes = ContentUtils.extractByteArray(data);
        }

        // Always assigned, so a null read overwrites any bytes the ContentInfo held before.
        info.setContentBytes(bytes);
        
        if (log.isTraceEnabled()) log.trace("<<loadBytes()");
    }

    /**
     * Returns every asset id in array order. It is used when a permission check fails without
     * reporting ids, which excludes that rendition for all assets.
     */
    private List allAssetIds()
    {
        List ids = new ArrayList(_assetEntities.length);
        for (int i = 0; i < _assetEntities.length; i++)
        {
            ids.add(_assetEntities[i].getAsset().getAssetId());
        }
        return ids;
    }

    /**
     * @param assetEntities The assetEntities to set.
     */
    public void setAssetEntities(AssetEntity[] assetEntities)
    {
        // Rejecting null here keeps the length and index accesses in executeTask and allAssetIds
        // from hitting a null array.
        if (assetEntities == null)
        {
            throw new IllegalArgumentException(
                    "AssetEntities parameter cannot be null");
        }
        this._assetEntities = assetEntities;
    }

    /**
     * @param loadImageLowRes The loadImageLowRes to set.
     */
    public void setLoadThumbnail(boolean loadImageLowRes)
    {
        // Controls both the summary permission check and the thumbnail load step in executeTask.
        this._loadThumbnail = loadImageLowRes;
    }

    /**
     * @param loadImageMedRes The loadImageMedRes to set.
     */
    public void setLoadPreview(boolean loadImageMedRes)
    {
        // Controls the preview permission check, the preview load step and whether any preview
        // events are sent.
        this._loadPreview = loadImageMedRes;
    }

    /**
     * @param contentDataRequest The contentDataRequest to set.
     */
    public void setContentDataRequest(ContentDataRequest contentDataRequest)
    {
        // Not null-checked; whatever is set here goes as-is into every readContent call made by
        // loadBytes.
        this._contentDataRequest = contentDataRequest;
    }

}
