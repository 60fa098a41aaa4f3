/*
 * Looks up existing assets or folders whose names clash with those in a
 * DuplicateCheckRequestCriteria, logs a warning for each clash and returns them as the result
 * object. The lookup goes through AssetEntityStorageManager with the request's storage context.
 */
package com.eldanex.server.asset.task;

import com.eldanex.asset.Asset;
import com.eldanex.asset.DuplicateCheckRequestCriteria;
import com.eldanex.asset.UOIType;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.asset.entity.AssetEntityStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuplicateAssetCheckTask extends TeamsTask<List<Asset>> {
	private static final Log log = LogFactory.getLog(DuplicateAssetCheckTask.class);

	private DuplicateCheckRequestCriteria criteria;
	
	public DuplicateAssetCheckTask(DuplicateCheckRequestCriteria criteria) {
		this.criteria = criteria;
	}

	protected void validateRequestAndParameters(TaskRequest request,SecuritySession session) throws BaseTeamsException{
		// Only the criteria object itself is checked; its name list may still be null.
		super.assertParameterNotNull("Criteria", this.criteria);
	}

	protected TaskResult<List<Asset>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException{
		log.debug(">>executeTask()");
		TaskResult<List<Asset>> taskResult = new TaskResult<List<Asset>>();
		// With no name list the storage lookup is skipped and the result object stays unset.
		if(criteria.getAssetNameList()==null)
			return taskResult;
		List<Asset> assetList = AssetEntityStorageManager.getInstance().retrieveDuplicateAssetsBasedOnCriteria(criteria, request.getStorageContext());
		
		if (assetList!=null && assetList.size()>0){
			// Warnings are worded by UOI type; a type other than ASSET or CONTAINER gets no
			// warning but is still returned.
			if (criteria.getUoiType().equals(UOIType.ASSET)){
				for (Asset asset : assetList) {
					log.warn("Asset name: " + asset.getName() + " already exists at " + criteria.getBoundary().toString() + " level");
				}
			} else if (criteria.getUoiType().equals(UOIType.CONTAINER)) {
				for (Asset asset : assetList) {
					log.warn("Folder name: " + asset.getName() + " already exists at " + criteria.getBoundary().toString() + " level");
				}			
			}
		}
		
		// Whatever the storage manager returned, null or empty included, is passed back unchanged.
		taskResult.setResultObject(assetList);
		log.debug("<<executeTask()");
		return taskResult;
	}
}
