/*
 * Loads every stored field restriction and returns them as FieldRestriction objects rather than
 * storage entities. executeTask reads the entity list through the storage manager for the
 * request's storage context. It converts the list with FieldRestrictionUtils and wraps the
 * converted list in a task result.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.FieldRestrictionUtils;
import com.eldanex.server.security.field.entity.FieldRestrictionEntity;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetAllFieldRestrictionTask extends TeamsTask<List<FieldRestriction>> {

    private static final Log log = LogFactory.getLog(GetAllFieldRestrictionTask.class);
    
    /**
     * The task holds no parameters, so validation has nothing to check.
     */
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {

    }

    @Override
    protected TaskResult<List<FieldRestriction>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.debug(">>>GetAllFieldRestrictionTask");
        
		List<FieldRestrictionEntity> restrEntity = FieldRestrictionStorageManager.getInstance()
				.getAllFieldRestrictions(request.getStorageContext());
        
		// The order and contents of the returned list are whatever FieldRestrictionUtils produces
		// from these entities.
		List<FieldRestriction> restr = FieldRestrictionUtils.getFieldRestrcitionsFromEntities(restrEntity);

        log.debug("<<<GetAllFieldRestrictionTask");
        return FieldRestrictionUtils.createTaskResult(restr);

    }
}
