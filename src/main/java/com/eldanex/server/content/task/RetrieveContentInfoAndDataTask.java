/*
 * Loads a content info record and checks permissions that depend on its content kind against the
 * asset that owns the content. It then fetches the bytes through RetrieveContentTask and attaches
 * them to the content info it returns. When a retrieval of MASTER content finishes, a workflow
 * export event is published. The skipPermissionCheck flag turns off the asset permission checks
 * for every content kind, but not the check on the deleted state. The request's
 * permission-suppression flag affects only the export check.
 */
package com.eldanex.server.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.NameValue;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConstants;
import com.eldanex.event.EventPublisher;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.asset.util.AssetEntityUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import evsara.common.common.WorkflowEvents;

/**
 * This is a convenience class for retrieving the content data along with the content info.
 * Based on the content kind set in the content info it checks the permissions for
 * thumbnail, preview, supporting, rendition or master content.
 * It then delegates request for retrieval of data to RetrieveContentTask and sets the data into the contentInfo object returned by it.
 *
 */
public class RetrieveContentInfoAndDataTask extends TeamsTask<ContentInfo>
{
    private static final Log log = LogFactory.getLog(RetrieveContentInfoTask.class);

    private TeamsIdentifier _contentId;
    private ContentData.ContentDataSource _contentDataSource;
    private File _file;
    private ContentDataRequest _contentDataRequest;

    /**
     * False unless the five-argument constructor sets it, so the four-argument form always runs
     * the kind-based permission checks.
     */
    private boolean skipPermissionCheck = false;
    
    public static final String REQUEST_PARAM_VALUE_ATTACHMENT = "attachment";

    public RetrieveContentInfoAndDataTask(TeamsIdentifier contentId, ContentData.ContentDataSource contentDataSource, File file, ContentDataRequest contentDataRequest)
    {
        _contentId = contentId;
        _contentDataSource = contentDataSource;
        _file = file;
        _contentDataRequest = contentDataRequest;
    }

    public RetrieveContentInfoAndDataTask(TeamsIdentifier contentId, 
    								ContentData.ContentDataSource contentDataSource, 
    								File file, 
    								ContentDataRequest contentDataRequest,
    								boolean skipPermissionCheck)
    {
        _contentId = contentId;
        _contentDataSource = contentDataSource;
        _file = file;
        _contentDataRequest = contentDataRequest;
        this.skipPermissionCheck = skipPermissionCheck;

    }

    protected TaskResult<ContentInfo> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Storage attributes are loaded only if the ContentDataRequest asks for them, so a null
        // data request fails here.
        ContentInfoEntity contentInfoEntity = loadContentInfo(_contentId, request.getStorageContext());
        ContentInfo contentInfo = contentInfoEntity.getContentInfo();
        AssetIdentifier assetId = null;
        
        AssetEntityStorageManager assetEsm = AssetEntityStorageManager.getInstance();
        // The owning asset is found from the content kind and the content id; a null entity or a
        // null asset means no owning asset, and the kind checks below are skipped.
        AssetEntity ae = assetEsm.retrieveAssetByObjectId(request.getStorageContext(), contentInfo.getContentKind(),
        											contentInfo.getId(), session);
        
        if(ae != null && ae.getAsset() != null)  {
        
        	assetId = ae.getAsset().getAssetId();
        	
        	// Kinds are compared ignoring case, so "thumbnail" and "THUMBNAIL" both need
        	// summary-view permission.
        	if(!skipPermissionCheck && contentInfo.getContentKind().equalsIgnoreCase("THUMBNAIL")) {
        	
        		AssetEntityUtil.validateAssetsHavePermission(ae.asArray(), 
    				"text.securityPolicy.permission.SummaryViewPermission");
        	}

        	// PREVIEW, SUPPORTING and RENDITION all share the preview-view permission. A kind that
        	// is not listed in any branch gets no permission check at all.
        	if(!skipPermissionCheck && ((contentInfo.getContentKind().equalsIgnoreCase("PREVIEW")) ||
        			(contentInfo.getContentKind().equalsIgnoreCase("SUPPORTING")) ||
        				(contentInfo.getContentKind().equalsIgnoreCase("RENDITION")))) {
        	
        		AssetEntityUtil.validateAssetsHavePermission(ae.asArray(), 
        					"text.securityPolicy.permission.PreviewViewPermission");
        	}
        	
        	  // MASTER content can need two permissions: export, unless the request suppresses
        	  // checks, and asset view. It is also refused when the asset's content state is a
        	  // deletion state, whatever the flags say.
        	  if(contentInfo.getContentKind().equalsIgnoreCase("MASTER")) {

        		  // The export check is skipped when the request suppresses permission checks, but
        		  // the asset view check below still applies to master content unless this task skips permission checks.
        		  if(!request.isPermissionsCheckingSuppressed() && !skipPermissionCheck)
                  AssetEntityUtil.validateAssetsHavePermission(ae.asArray(), 
                  		"text.securityPolicy.permission.ExportPermission");

        		  if(!skipPermissionCheck)
                  AssetEntityUtil.validateAssetsHavePermission(ae.asArray(), 
                          "text.securityPolicy.permission.AssetViewPermission");
                  
                  // a one click download of an asset that is being deleted or already deleted is refused
                    
                  String assetContentState = ae.getAsset().getContentState();
                    
                  // "SEL_DEL" is matched in any case, but "DELETED" must match exactly.
                  if("SEL_DEL".equalsIgnoreCase(assetContentState)
                  		|| "DELETED".equals(assetContentState))
                  {
                  	throw new BaseTeamsException(ErrorCode.EXPORT.CONTENT_DELETED_CANNOT_DOWNLOAD);
                  }

              }	
        }
        
        // MASTER, SUPPORTING and RENDITION content must have an owning asset. For example,
        // SUPPORTING content whose asset lookup returned null fails here. THUMBNAIL and PREVIEW
        // content without an asset goes on to retrieval unchecked.
        if(assetId == null && (contentInfo.getContentKind().equalsIgnoreCase("MASTER")
        					|| contentInfo.getContentKind().equalsIgnoreCase("SUPPORTING")
        					|| contentInfo.getContentKind().equalsIgnoreCase("RENDITION")))
        {
            throw new BaseTeamsException("message.error.content.invalid.content.info",
                    "No asset associated with "+ contentInfo.getContentKind() + " content with id " + _contentId);
        }

        // Data retrieval uses the id from the loaded content info together with the data source,
        // file and request given to this task.
        RetrieveContentTask retrieveContentTask = new RetrieveContentTask(contentInfo.getId(), _contentDataSource, _file, _contentDataRequest);
        
        // executeTask is called directly, not through any outer wrapper, and with the same request
        // and session. Any exception it throws leaves this task before the data is attached or an
        // event is sent.
        TaskResult<ContentData> tr = retrieveContentTask.executeTask(request, session);
        ContentData contentData = tr.getResultObject();
        contentInfo.setContentData(contentData);
        
        // The event is sent only after the data has been retrieved, so a failed retrieval never
        // reports an export.
        if(contentInfo.getContentKind().equalsIgnoreCase("MASTER")) {
        	
            log.info("Sending the asset export event for the one click download and action that involves with Content Kind as Master");

            
            Event event = new Event(EventConstants.EventContextType.WORKFLOW,
                    6, WorkflowEvents.ASSET_EXPORTED_EVENT_ID);
            // assetId cannot be null here, because MASTER content without an asset was already
            // refused above.
            event.setObjectData(assetId.asString(), contentInfo.getName(), "ASSET");
            NameValue[] nv = {new NameValue("1-Click Download", "true")};
            event.setData(nv);
            
            EventPublisher.sendTeamsEvent(event, true, session);
        }
        
        TaskResult<ContentInfo> result = new TaskResult<ContentInfo>();
        result.setResultObject(contentInfo);

        return result;
    }
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Only the content id is checked up front; the data source, file and data request may
        // still be null.
        super.assertParameterNotNull("objectID", _contentId);
    }


    /**
     * This method retrieves the content info along with the associated storage attributes.
     *
     * @param objectId
     * @param context
     * @return com.eldanex.server.content.entity.ContentInfoEntity
     * @throws BaseTeamsException
     */
    private ContentInfoEntity loadContentInfo(TeamsIdentifier objectId, StorageContext context) throws BaseTeamsException
    {
        ContentInfoEntityStorageManager storageManager = ContentInfoEntityStorageManager.getInstance();
        boolean includeStorageAttributes = _contentDataRequest.isLoadStorageAttributes();
        return storageManager.retrieveContentInfoEntity(objectId, includeStorageAttributes, context);
    }

}
