package com.eldanex.server.reviewjob.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.content.services.RenditionLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentData;
import com.eldanex.content.ContentInfo;
import com.eldanex.content.RenditionContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.content.task.RetrieveRenditionContentTask;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.task.RetrieveAssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.reviewjob.entity.ReviewJobStorageManager;
import com.eldanex.server.reviewjob.utils.ReviewJobUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class is to retrieve an asset thumbnail for the review job asset.
 *
 */
public class RetrieveReviewJobAssetThumbnailTask extends TeamsTask<ContentInfo>
{
    private static final Log log = LogFactory
        .getLog(RetrieveReviewJobAssetThumbnailTask.class);
    private TeamsIdentifier _reviewJobId;
    private AssetIdentifier _assetId;
    
    /**
     * Full constructor.
     * 
     * @param reviewJobId the id of the review job the asset belongs to.
     * @param assetId the specific Id of the asset to retrieve the thumbnail for.
     */
    public RetrieveReviewJobAssetThumbnailTask(TeamsIdentifier reviewJobId, AssetIdentifier assetId)
    {
        _reviewJobId = reviewJobId;
        _assetId=assetId;
    }//---------------------------------------------------------

    /**
     * Implements the exector logic.
     * 
     * @param request a valid <code>TaskRequest</code>.
     * @param session an active <code>ISecuritySession</code>.
     * 
     * @return the <code>TaskResult</code> containing the thumbnail content,
     *         or <code>null</code> if the asset is not part of the review job.
     * 
     * @exception BaseTeamsException if an error occurs.
     */
    @Override
    protected TaskResult<ContentInfo> executeTask(TaskRequest request,
        SecuritySession session) throws BaseTeamsException
    {
        log.trace(">>>ExecuteTask. RetrieveReviewAssetThumbnailTask");
        TaskResult<ContentInfo> taskResult=new TaskResult<ContentInfo>();
        SecuritySession activeSession = session;
        
        // If we are the admin of the job
        // We need to retrieve a proxy session for the job owner.
        SecuritySession proxySession = ReviewJobUtils.getProxySecuritySessionByJobId(
                                                               _reviewJobId, request, session);
        // A null proxy means the caller is used as is; a non-null one replaces it for both the
        // asset and rendition lookups below.
        if (proxySession != null)
        {
            // Use special session...
            activeSession = proxySession;
        }        
        
        RetrieveAssetTask asssetTask = new RetrieveAssetTask(_assetId);
        // The asset is read under the active session, so a caller without direct rights can still
        // see it when a proxy session was obtained.
        TaskResult<AssetEntity> assetResult = asssetTask.execute(request,activeSession);
        AssetEntity assetEntity=assetResult.getResultObject();
        
        // Both checks must pass before any content is loaded: a missing asset or one whose
        // original UOI id is not recorded against this job yields a null result, not an exception.
        if ((assetEntity!=null) && ReviewJobStorageManager.getInstance().assetPartOfJob(
        											_reviewJobId, 
        											assetEntity.getOriginalUoiId(),
        											request.getStorageContext()))
        {
	        RenditionLoadRequest req = new RenditionLoadRequest();        
	        req.setRequestedFormat(ContentData.ContentDataSource.INPUTSTREAM);
	        // Only the thumbnail is requested, returned as an input stream rather than loaded into
	        // memory here.
	        req.setLoadThumbnail(true);
	        
	        // Retrieve the thumbnail rendition
	        TaskResult renditionResult = null;
	        renditionResult=new RetrieveRenditionContentTask(assetEntity,req,null).execute(
	        																request,
	        																activeSession);
	        // A null rendition result is passed on as a null thumbnail, the same outcome as an
	        // asset outside the job.
	        RenditionContentInfo rendInfo=(RenditionContentInfo)renditionResult.getResultObject();
	        if (rendInfo!=null)
	        {
	        	taskResult.setResultObject(rendInfo.getThumbnailContent());
	        }
	        else
	        {
	        	taskResult.setResultObject(null);
	        }
        }
        else
        {
        	// Asset not found or not part of the review job.
        	taskResult.setResultObject(null);        	
        }
        
        log.trace("<<<ExecuteTask. RetrieveReviewAssetThumbnailTask");
        return taskResult;
    }//---------------------------------------------------------
    
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        // Both ids are required; executeTask uses them without further null checks.
        super.assertParameterNotNull("reviewJobId", _reviewJobId);
        super.assertParameterNotNull("assetId", _assetId);
    }

}
