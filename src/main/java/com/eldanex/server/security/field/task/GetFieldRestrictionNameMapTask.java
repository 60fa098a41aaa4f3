/*
 * Builds a lookup from each stored field restriction's name to its identifier. executeTask loads
 * all restriction entities through the storage manager. It copies the name and id from each
 * entity's FieldRestriction into a HashMap, then wraps that map in a task result.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionEntity;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetFieldRestrictionNameMapTask extends TeamsTask<Map<String,TeamsNumberIdentifier>> {

    private static final Log log = LogFactory.getLog(GetFieldRestrictionNameMapTask.class);
    
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    @Override
    protected TaskResult<Map<String,TeamsNumberIdentifier>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>GetFieldRestrictionNameMapTask");
        
		List<FieldRestrictionEntity> restrEntity = FieldRestrictionStorageManager.getInstance()
				.getAllFieldRestrictions(request.getStorageContext());
        
		// The entity count only sets the map's initial capacity; it does not limit the map.
		Map<String,TeamsNumberIdentifier> fieldMap = new HashMap<String,TeamsNumberIdentifier>(restrEntity.size());
		
		for(FieldRestrictionEntity entity : restrEntity){
			// Names are the keys, so if two entities share a name, only the id of the later one in
			// the list remains. The id is read from the FieldRestriction, whereas the by-id task
			// keys on the entity's own id.
			fieldMap.put(entity.getFieldRestriction().getName(), entity.getFieldRestriction().getId());
		}

        log.debug("<<<GetFieldRestrictionNameMapTask");
        return FieldRestrictionUtils.createTaskResult(fieldMap);

    }
}
