package com.eldanex.server.video.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.task.AssetTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.content.entity.ContentInfoEntity;
import com.eldanex.server.content.entity.ContentInfoEntityStorageManager;
import com.eldanex.server.video.entity.VideoAssetStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Get the content info for the proxy of this video asset.*/
public class GetProxyContentForVideoAssetTask extends AssetTask
{
	/**Logger instance*/
    private static final Log log = LogFactory.getLog(GetProxyContentForVideoAssetTask.class);

    /**The video asset*/
    private AssetIdentifier _assetId=null;
    /** Passed to the storage manager to select whether all proxies of this video asset are queried.
     *  Defaults to true.
     */
    private boolean _getAllProxies = true;
    
    /**Constructor*/
    public GetProxyContentForVideoAssetTask(AssetIdentifier videoAssetId)
    {
    	// The one-argument form keeps the default of true for all proxies.
    	_assetId=videoAssetId;
    }
    
    
    /** Constructor.
     * 
     * @param videoAssetId The asset
     * @param getAllProxies Whether all proxies of this video asset are queried.
     */
    public GetProxyContentForVideoAssetTask(AssetIdentifier videoAssetId, boolean getAllProxies)
    {
    	_assetId=videoAssetId;
    	_getAllProxies = getAllProxies;
    }
    

    /** Do nothing.*/
	@Override
    protected void validateRequestAndParameters(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {

    }

	/** Get the contentInfo */
    @Override
    protected TaskResult executeTask(TaskRequest request,
            SecuritySession session) throws BaseTeamsException
    {
   	 
        log.trace(">>GetProxyContentForVideoAsset");

        TaskResult result=new TaskResult();

        //Query the proxy ids
        List<TeamsIdentifier> proxyIds = VideoAssetStorageManager.getInstance().
        		getProxyIdsForVideoAsset(this._assetId, _getAllProxies, request.getStorageContext());
        
        // Null and empty are treated alike, and the result object is null.
        if(proxyIds == null || proxyIds.size() == 0)
        {
        	//Return a null result object
        	result.setResultObject(null);
        	return result;
        }
        
        //Get the content info for the first returned id.
        ContentInfoEntity infoEntity = ContentInfoEntityStorageManager.getInstance().
    		retrieveContentInfoEntity(proxyIds.get(0), request.getStorageContext());
        // If no content info exists for the first id, the result object stays unset. Only the
        // first returned id is used, so the order the storage manager returns matters.
        if(infoEntity != null)
        {
            result.setResultObject(infoEntity.getContentInfo());
        }
        

        log.trace("<<GetProxyContentForVideoAsset");
        return result;
    }


}
