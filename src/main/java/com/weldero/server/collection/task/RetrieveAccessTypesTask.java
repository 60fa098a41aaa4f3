/*
 * Returns a map from access id to AccessType, served from the shared cache under region COLLECTION
 * and key COLLECTION_ACCESS_TYPE_DEFINITIONS. The map is rebuilt from storage when the cache holds
 * nothing or an empty map, and the rebuilt map is stored back. The task takes no parameters and
 * performs no validation.
 */
package com.weldero.server.collection.task;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collection.security.AccessType;
import com.weldero.server.collection.entity.security.AccessTypeEntity;
import com.weldero.server.collection.entity.security.CollectionAccessStorageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class RetrieveAccessTypesTask caches Access IDs and Access Types.
 */
public class RetrieveAccessTypesTask extends TeamsTask<Map<TeamsNumberIdentifier,AccessType>> {
    
    /** The log. */
    private static final Log log = LogFactory.getLog( RetrieveAccessTypesTask.class );
    
    public RetrieveAccessTypesTask() {
	}
    
    /**
     * Validates the request and parameters.
     * @param request the request
     * @param session the session
     * @throws BaseTeamsException BaseTeamsException thrown by the Task
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
    }

	@Override
	protected TaskResult<Map<TeamsNumberIdentifier,AccessType>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>ExecuteTask. - RetrieveAccessTypesTask");
		Map<TeamsNumberIdentifier,AccessType> accessIdTypeMap = null;
		// Cache all Access type here.
		accessIdTypeMap = (Map<TeamsNumberIdentifier, AccessType>) CacheManager.getInstance().getCachedObject("COLLECTION", "COLLECTION_ACCESS_TYPE_DEFINITIONS");
		// An empty cached map counts as a miss, so an empty access-type table is re-read from
		// storage on every call.
		if (accessIdTypeMap == null || accessIdTypeMap.size() == 0) {
			// A null list leaves the map as it came from the cache, null or empty, and caches
			// nothing.
			List<AccessTypeEntity> accessTypeEntityList = CollectionAccessStorageManager.getInstance().retrieveAccessTypesList(request.getStorageContext());
			if (accessTypeEntityList != null) {
				accessIdTypeMap = new HashMap<>(accessTypeEntityList.size());
				for (AccessTypeEntity entity : accessTypeEntityList ) {
					// Keys are entity ids; a repeated id keeps the last entity's access type.
					accessIdTypeMap.put(entity.getEntityId(), entity.getAccessType());
				}
				// The same map reference is both cached and returned to the caller.
				CacheManager.getInstance().setCachedObject("COLLECTION", "COLLECTION_ACCESS_TYPE_DEFINITIONS", accessIdTypeMap);
			}
		}
		
		log.trace("<<<ExecuteTask. - RetrieveAccessTypesTask");
		TaskResult<Map<TeamsNumberIdentifier,AccessType>> result = new TaskResult<Map<TeamsNumberIdentifier,AccessType>>();
        result.setResultObject(accessIdTypeMap);
        return result;
	}
}
