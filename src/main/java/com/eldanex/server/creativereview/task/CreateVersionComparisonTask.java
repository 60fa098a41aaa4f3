/*
 * Loads the requested asset versions, requires that at least two are returned for the current
 * user, and wraps each in an AssetObject. For each asset it picks a preview or PDF-preview
 * rendition from comma-separated system settings, matched by mime type and then by content type,
 * and copies that rendition's content manager id and path onto the AssetObject. Every asset whose
 * rendition is missing is gathered, and one exception lists them all. The content paths are then
 * checked against a configured list of supported file extensions. Only after both checks pass is
 * the user's locale read and a CreativeReviewLaunchObject returned, or an error thrown if it has
 * no review URL.
 */
package com.eldanex.server.creativereview.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.AssetList;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.creativereview.CreativeReviewLaunchObject;
import com.eldanex.creativereview.Reviewer;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveAssetsForContextTask;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.creativereview.entity.CreativeReviewStorageManager;
import com.eldanex.server.system.task.RetrieveLocaleForUserTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.system.LocaleBundle;
import com.weldero.creativereview.viki.AssetObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task for launching a creative review session.
 */
public class CreateVersionComparisonTask extends TeamsTask<CreativeReviewLaunchObject> {
    private static final Log log = LogFactory.getLog(CreateVersionComparisonTask.class);

    /**
     * Identifiers of the versions to compare. They must be non-null, which
     * validateRequestAndParameters checks, but their count is only enforced after retrieval, when
     * at least two assets must come back.
     */
    private List<AssetIdentifier> _assetIds;

    /**
     * Creates a new instance of the CreateVersionComparisonTask class.
     * 
     * @param assetIds
     *        list of asset identifiers of the versions to compare
     */
    public CreateVersionComparisonTask(List<AssetIdentifier> assetIds) {
        _assetIds = assetIds;
    }

    /**
     * Launches a creative review session.
     * 
     * @param request
     *        the task request
     * @param session
     *        the security session
     * @return review come launch object containing meta-data necessary to
     *         launch the creative review session
     */
    @SuppressWarnings("unchecked")
	@Override
    protected TaskResult<CreativeReviewLaunchObject> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>>ExecuteTask. CreateVersionComparisonTask");

        CreativeReviewLaunchObject result = null;

        AssetIdsSelectionContext assetIdSelectionContext = new AssetIdsSelectionContext();
        // Copies the ids into a List<TeamsIdentifier> because that is the list type the selection
        // context takes; each AssetIdentifier is added directly as a TeamsIdentifier.
        List<TeamsIdentifier> temp = new ArrayList<TeamsIdentifier>();
        for (AssetIdentifier assetId : _assetIds) {
            temp.add(assetId);
        }
        assetIdSelectionContext.setAssetIds(temp);

        AssetDataLoadRequest assetDataLoadRequest = new AssetDataLoadRequest();
        assetDataLoadRequest.setLoadAssetContentInfo(true);

        // Offset 0 and a page size equal to the number of ids, so a single page can hold every
        // requested asset.
        RetrieveAssetsForContextTask retrieveAssetsTask = new RetrieveAssetsForContextTask(assetIdSelectionContext, null,
        		new Long(0), new Long(temp.size()), assetDataLoadRequest);

        TaskResult<AssetList> assetResult = retrieveAssetsTask.execute(request, session);

        AssetList assetArrayForCurUser = assetResult.getResultObject();
        
        // Counts only the assets returned for this user. For example, if three ids are passed but
        // only one asset comes back, the no-compare-versions exception below is thrown.
        if(assetArrayForCurUser != null && assetArrayForCurUser.getAssets() != null && assetArrayForCurUser.getAssets().size() >= 2){
        	
        	List<Asset> assetsListForCurUser = assetArrayForCurUser.getAssets();

        	// Initialize AssetObject array for viki asset properties.
        	AssetObject[] assetsObjectsToViki = new AssetObject[assetsListForCurUser.size()];
        	
            List<String> failedAssets = new ArrayList<String>();
        
        	int i = 0;
        	// This TaskResult will hold the paths of the assets that need to be set for internal usage.
        	TaskResult renditionResult;
        	
        	// Load system settings for viewer properties.
        	// Viewer properties are set as per mime type, falling back to content type.
        	List<String> mimeTypeListUsePreviewProxy = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW","VIKI", "USE_PREVIEW_PROXY_FOR_MIME_TYPE","").split(","));
        	List<String> mimeTypeListUseRenditionPDF = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW","VIKI", "USE_RENDITION_PDF_FOR_MIME_TYPE","").split(","));

        	for(Asset asset : assetsListForCurUser){
        		boolean usePreviewProxy = false;
        		boolean useRenditionPdfProxy = false;
        		assetsObjectsToViki[i] = new AssetObject(asset);
        		// Mime type is checked first, and the preview-proxy list wins over the PDF list.
        		// Only when the mime type is in neither list are the content-type lists consulted,
        		// and then both flags may be true.
        		if(mimeTypeListUsePreviewProxy.contains(asset.getMimeType())) {
        			usePreviewProxy = true;
        		} else if(mimeTypeListUseRenditionPDF.contains(asset.getMimeType())) {
        			useRenditionPdfProxy = true;
        		} else {
	        		// These content-type settings are read again for each asset that reaches this
	        		// branch.
	        		List<String> contentTypeListUseRenditionPDF = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW","VIKI", "USE_RENDITION_PDF_FOR_CONTENT_TYPE","").split(","));
	        		List<String> contentTypeListUsePreviewProxy = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW","VIKI", "USE_PREVIEW_PROXY_FOR_CONTENT_TYPE","").split(","));
	        		usePreviewProxy = contentTypeListUsePreviewProxy.contains(asset.getContentType());
	        		useRenditionPdfProxy = contentTypeListUseRenditionPDF.contains(asset.getContentType());
        		}
        		// An asset with neither flag gets no content manager id or path from this loop and
        		// goes straight on to the extension check.
        		if(usePreviewProxy || useRenditionPdfProxy) {
	        		RenditionLoadRequest req = new RenditionLoadRequest();
	        		req.setRequestedFormat(ContentData.ContentDataSource.BYTE_ARRAY);
	        		if (usePreviewProxy) {
	        			req.setLoadThumbnail(true);
	        			req.setLoadPreview(true);
	        			
	    	        	renditionResult = new RetrieveRenditionContentTask
	    						(asset.getAssetId(), req, null).execute(request, session);
	        			// The cast is needed because renditionResult is a raw TaskResult.
	        			RenditionContentInfo rendInfo = (RenditionContentInfo)renditionResult.getResultObject();
	        			ContentInfo contentInfo = rendInfo.getPreviewContent();
	        			// A missing preview records "name(v.version)" and the loop continues, so
	        			// every failing asset ends up in one message.
	        			if (contentInfo!= null) {
		        			assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
		        			assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
	        			} else {
	        				failedAssets.add(assetsObjectsToViki[i].getName() + "(v." + assetsObjectsToViki[i].getVersion() + ")");
	        			}
	        		}
	        		else if (useRenditionPdfProxy){
	        			req.setLoadPdfPreview(true);
	        			req.setLoadPreview(true);
	        			
		    	        	renditionResult = new RetrieveRenditionContentTask
		    						(asset.getAssetId(), req, null).execute(request, session);
	        			RenditionContentInfo rendInfo = (RenditionContentInfo)renditionResult.getResultObject();
	        			// The PDF preview is preferred. If it is absent, the plain preview is
	        			// used, and only when both are absent is the asset recorded as failed.
	        			ContentInfo contentInfo = rendInfo.getPdfPreviewContent();
	        			if (contentInfo!= null) {
		        			assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
		        			assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
		        		} else { // if the rendition for pdf is not available, use preview instead
		        			contentInfo = rendInfo.getPreviewContent();
		        			if (contentInfo!= null) {
			        			assetsObjectsToViki[i].setContentManagerId(contentInfo.getContentManagerId().getId());
			        			assetsObjectsToViki[i].setContentPath(contentInfo.getContentPath());
			        		} else {
			        			failedAssets.add(assetsObjectsToViki[i].getName() + "(v." + assetsObjectsToViki[i].getVersion() + ")");
			        		}
		        		}
	        		}	
	        	}
	        	// i keeps the array index in step with the list iteration, including for assets
	        	// that were skipped.
	        	i++;
        	}	
        	// Joins the failures with separators but no trailing separator. For example, two
        	// failures give "A(v.1);  B(v.2)".
        	if(failedAssets.size() > 0) {
        		StringBuilder failedFiles = new StringBuilder();
        		i = 0;
        		for (String failedAsset : failedAssets) {
        			failedFiles.append(failedAsset);
        			i++;
        			if(i < failedAssets.size())
        				failedFiles.append(";  ");
                }
        		
        		throw new BaseTeamsException("message.error.creative.review.no-renditions : ", 
        				"Failed to get the preview proxy or preview rendition for the following files : "
        						+ failedFiles.toString());
        	}
        	
        	// Validate the files to be compared for viki supported file format
        	validateFileFormat(assetsObjectsToViki);
        	
        	Reviewer user = new Reviewer();
            user.setUserId(session.getUserId());

            // retrieve locale string
            RetrieveLocaleForUserTask retriveLocalTask = new RetrieveLocaleForUserTask();
            
            LocaleBundle localeBundle = retriveLocalTask.execute(request, session).getResultObject();
            String languageCode = localeBundle.getLocaleString();
            log.trace("Creative Review "  + " Language Code: " + languageCode);
            
            CreativeReviewStorageManager.getInstance().getApprovalStateList(request.getStorageContext());
            CreativeReviewLaunchObject launchObj = new CreativeReviewLaunchObject();
            
            // The launch object is returned only when it carries a review URL; otherwise the
            // vproof-session error is thrown.
            if (launchObj.getReviewURL() != null) {
            	// prepare task result
                TaskResult<CreativeReviewLaunchObject> r = new TaskResult<CreativeReviewLaunchObject>();
                r.setResultObject(launchObj);
                
                log.trace("Creative Review " + " Launch URL: " + launchObj.getReviewURL());

                log.trace("<<<ExecuteTask. CreateVersionComparisonTask");
                return r;
            } else {

                throw new BaseTeamsException("message.error.creative.review.vproof-session", null);
            }
        } else {
        	throw new BaseTeamsException("message.error.creative.review.no-compare-versions", 
    				"Failed to get the asset versions to compare");
        }
    }

    /*
     * Validate the files that we are trying to compare in viki. If any file format is not supported, 
     * throw an exception
     */
    private void validateFileFormat(AssetObject[] assets) throws BaseTeamsException {
        List<String> failedAssets = new ArrayList<String>();
		// The setting is uppercased before splitting, and each extension is uppercased at the
		// comparison. Matching is therefore case-insensitive, so "pdf,JPG" accepts "Proof.Pdf".
		List<String> fileExtensionsSupportedByVproof = Arrays.asList(SystemSettingTaskHelper.getSystemSetting("CREATIVEREVIEW","VIKI", "FILE_EXTENSIONS_SUPPORTED_BY_VPROOF","").toUpperCase().split(","));
		for(AssetObject asset : assets) {
    		// get the extension of the path specified by contentPath of asset
    		String ext = FilenameUtils.getExtension(asset.getContentPath());
    		if(ext == null || !fileExtensionsSupportedByVproof.contains(ext.toUpperCase())) {
    			failedAssets.add(asset.getName() + "(v." + asset.getVersion() + ")");
    		}
    	}
		// Uses the same join format as the rendition failures, but with its own error key.
		if(failedAssets.size() > 0) {
    		StringBuilder failedFiles = new StringBuilder();
    		int i = 0;
    		for (String failedAsset : failedAssets) {
    			failedFiles.append(failedAsset);
    			i++;
    			if(i < failedAssets.size())
    				failedFiles.append(";  ");
            }
    		
    		throw new BaseTeamsException("message.error.creative.review.file-not-supported : ", 
    				"The following files have renditions which are not supported : "
    						+ failedFiles.toString());
    	}
    }
    
    /**
     * Performs validation on request parameters.
     * 
     * @param request
     *        the request
     * @param session
     *        the security session
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Only the list itself is checked for null here; its size and elements are left to
        // executeTask.
        super.assertParameterNotNull("assetIds", _assetIds); //$NON-NLS-1$
    }
}
