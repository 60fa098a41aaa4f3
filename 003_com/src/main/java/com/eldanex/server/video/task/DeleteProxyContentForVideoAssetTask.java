package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.content.task.DeleteContentTask;
import com.eldanex.server.video.entity.VideoAssetStorageManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Delete the proxy content of this video asset.*/
public class DeleteProxyContentForVideoAssetTask extends TeamsTask
{
	/**Logger instance*/
    private static final Log log = LogFactory.getLog(DeleteProxyContentForVideoAssetTask.class);

    /**The video asset*/
    private AssetIdentifier _assetId=null;
    /** Passed to the storage manager to select whether all proxies of this video asset are deleted.
     */
    private boolean _deleteAllProxies = false;
    
    
    /**Constructor*/
    public DeleteProxyContentForVideoAssetTask(AssetIdentifier videoAssetId)
    {
    	// The two-argument form is not used here, so all-proxies stays false.
    	_assetId=videoAssetId;
    }
    
    
    /** Constructor.
     * 
     * @param videoAssetId The asset
     * @param deleteAllProxies Whether all proxies of this video asset are deleted.
     */
    public DeleteProxyContentForVideoAssetTask(AssetIdentifier videoAssetId, boolean deleteAllProxies)
    {
    	_assetId=videoAssetId;
    	_deleteAllProxies = deleteAllProxies;
    }
    

    /** Do nothing.*/
	@Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

    }

	/** Delete the proxy content */
    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
   	 
        log.trace(">>DeleteProxyContentForVideoAsset");

        TaskResult result=new TaskResult();

        //Query the proxy ids
        List<TeamsIdentifier> proxyIds = VideoAssetStorageManager.getInstance().
        	getProxyIdsForVideoAsset(this._assetId, _deleteAllProxies, request.getStorageContext());
        
        // Null and empty are treated alike: nothing is deleted and the result object is null.
        if(proxyIds == null || proxyIds.size() == 0)
        {
        	//Return a null result object
        	result.setResultObject(null);
        	return result;
        }
        
        //Convert the proxy ids to content info entities
        List<ContentInfoEntity> contentEntityList = new ArrayList<ContentInfoEntity>();
        for(TeamsIdentifier proxyId : proxyIds )
        {
        	// Each proxy id is resolved before any assignment is removed, so the entities still
        	// exist to build the delete task.
        	ContentInfoEntity infoEntity = ContentInfoEntityStorageManager.getInstance().
        		retrieveContentInfoEntity(proxyId, request.getStorageContext());
        	contentEntityList.add(infoEntity);
        }
        
        //Delete the content assignments
        ContentInfoEntityStorageManager.getInstance().
    		deleteAllContentAssignementEntities(proxyIds, request.getStorageContext());
        
        
        // The third argument is true, matching the ignore-errors flag passed the same way in
        // PurgeKeyframeTask.
        TeamsTask deleteTask = new DeleteContentTask(contentEntityList.toArray( 
        		new ContentInfoEntity[contentEntityList.size()]), 
        		new ContentDataRequest(), true);        
        // The delete task runs with the same request and session, so it shares the caller's
        // storage context. Its result is not used, and the result object stays unset.
        deleteTask.execute(request, session);
        
        log.trace("<<DeleteProxyContentForVideoAsset");
        return result;
    }


}
