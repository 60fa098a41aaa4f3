/*
 * Retrieves the master content of a list of assets into a directory by delegating to
 * RetrieveContentToDirTask. It looks up the asset entities by id and pairs each asset's master
 * content id with a content data request, taken by position from the supplied list or freshly
 * created. It then hands that map and the directory to the delegate. A supplied request list must
 * be the same length as the id list.
 */
package com.eldanex.server.content.task;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.content.ContentDataRequest;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntity;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAssetToDirTask extends TeamsTask 
{

	private static final Log log = LogFactory.getLog(TeamsTask.class);
	/**
	 * Ids of the assets whose master content is wanted; converted to an array for the lookup.
	 */
	List<AssetIdentifier> _assetIds;
	File _directory;
	/**
	 * Optional per-asset requests: a null or empty list gives each asset a default
	 * ContentDataRequest, otherwise entry i goes with asset i.
	 */
	List<ContentDataRequest> _contentRequestList;

	public RetrieveAssetToDirTask(){
		
	}
	public RetrieveAssetToDirTask(List<AssetIdentifier> assetids, File directory, List<ContentDataRequest> contentRequestList){
		_assetIds = assetids;
		_directory = directory;
		_contentRequestList = contentRequestList;
	}
	/**
	 * @return the _assetIds
	 */
	public List<AssetIdentifier> getAssetIds() {
		return _assetIds;
	}
	/**
	 * @param _assetIds the _assetIds to set
	 */
	public void setAssetIds(List<AssetIdentifier> _assetIds) {
		this._assetIds = _assetIds;
	}
	/**
	 * @return the _directory
	 */
	public File getDirectory() {
		return _directory;
	}
	/**
	 * @param _directory the _directory to set
	 */
	public void setDirectory(File _directory) {
		this._directory = _directory;
	}
	/**
	 * @return the _contentRequestList
	 */
	public List<ContentDataRequest> getContentRequestList() {
		return _contentRequestList;
	}
	/**
	 * @param _contentRequestList the _contentRequestList to set
	 */
	public void setContentRequestList(List<ContentDataRequest> _contentRequestList) {
		this._contentRequestList = _contentRequestList;
	}
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		// Passes when no request list is given or when its size equals the asset id count; for
		// example 3 ids with 3 requests or with an empty list pass, while 3 ids with 2 requests
		// fail.
		super.assertParameter("_contentRequestList", _contentRequestList == null || _contentRequestList.isEmpty() || _contentRequestList.size() == _assetIds.size(), 
				"Invalid data request parameter: must match the size of the id list");
		
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException 
	{
		log.debug(">>RetrieveAssetToDirTask");
		RetrieveContentToDirTask retrieveContentTask = new RetrieveContentToDirTask();
		
		Map<TeamsIdentifier, ContentDataRequest> _contentToRequestMap = new HashMap<TeamsIdentifier, ContentDataRequest>();
		
		AssetEntity[] assetEntities = AssetEntityStorageManager.getInstance().retrieveAssetsById(request.getStorageContext(), _assetIds.toArray(new AssetIdentifier[_assetIds.size()]), session);
		
		for(int i=0; i < assetEntities.length ; i++){
			ContentDataRequest dataRequest = null;
			// Request i is paired with the i-th entity returned by the lookup, which is why the
			// list sizes must match.
			if(_contentRequestList != null && !_contentRequestList.isEmpty()){
				dataRequest = _contentRequestList.get(i);
			}else{
				dataRequest = new ContentDataRequest();
			}
			// Keyed by master content id, so if two assets share a master content, the later
			// request replaces the earlier one and that content appears once in the map.
			_contentToRequestMap.put(assetEntities[i].getMasterContentId(), dataRequest); 
		}
		
		retrieveContentTask.setContentToRequestMap(_contentToRequestMap);
		retrieveContentTask.setDirectory(_directory);
		// Events are suppressed on the delegate before it runs, and its result is returned as this
		// task's result unchanged.
		retrieveContentTask.setEventGenerationSuppressed(true);
		TaskResult result = retrieveContentTask.execute(request, session);
		log.debug(">>RetrieveAssetToDirTask");
		return result;
	}

}
