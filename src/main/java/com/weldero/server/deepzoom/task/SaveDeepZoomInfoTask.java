/*
 * Persists deep zoom details for a list of assets. Each DeepZoomInfo is wrapped in a
 * DeepZoomInfoEntity keyed by its asset id, with the last accessed time set to now, and all
 * entities are saved in one batch through DeepZoomStorageManager.
 */
package com.weldero.server.deepzoom.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.deepzoom.DeepZoomInfo;
import com.weldero.server.deepzoom.entity.DeepZoomInfoEntity;
import com.weldero.server.deepzoom.entity.DeepZoomStorageManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SaveDeepZoomInfoTask extends TeamsTask<Void> {
	
	private static final Log log = LogFactory.getLog(SaveDeepZoomInfoTask.class);
	
	private List<DeepZoomInfo> deepZoomInfos;
	
	public SaveDeepZoomInfoTask(List<DeepZoomInfo> deepZoomInfos) {
		this.deepZoomInfos = deepZoomInfos;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("deepZoomInfos",  deepZoomInfos);
	}

	@Override
	protected TaskResult<Void> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>executeTask()");
		
		if(deepZoomInfos!=null){
			List<DeepZoomInfoEntity> deepZoomInfoEntities =  new ArrayList<DeepZoomInfoEntity>();
			for(DeepZoomInfo deepZoomInfo : deepZoomInfos){
				DeepZoomInfoEntity  deepZoomInfoEntity = new DeepZoomInfoEntity();
				deepZoomInfoEntity.setAssetId(deepZoomInfo.getAssetId());
				deepZoomInfoEntity.setDeepZoomInfo(deepZoomInfo);
				// Starting the access clock at save time means a new record is only found as stale
				// by retrieveDeepZoomInfoEntitiesByDate once the cutoff passes its creation time.
				deepZoomInfoEntity.setLastAccessedDate(new Date());
				deepZoomInfoEntities.add(deepZoomInfoEntity);
			}
			
			log.debug("Saving deep zoom details.");
			
			// An empty input list builds no entities, so no batch save is issued.
			if(deepZoomInfoEntities.size()>0){
				DeepZoomStorageManager.getInstance().saveDeepZoomInfoEntities(deepZoomInfoEntities, request.getStorageContext());
			}
		}
		
		log.trace("<<executeTask()");
		
		return new TaskResult<Void>();
	}

}
