/*
 * Deletes a single field restriction by identifier. It refuses when the restriction is still
 * mapped to a user group or when it cannot be loaded. executeTask first asks the storage manager
 * for user-group mappings of the id, then loads the restriction entity and passes the loaded list
 * to deleteFieldRestriction. Both refusals throw BaseTeamsException with the same message key but
 * different text. On success an empty TaskResult is returned.
 */
package com.eldanex.server.security.field.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.security.field.entity.FieldRestrictionEntity;
import com.eldanex.server.security.field.entity.FieldRestrictionStorageManager;
import com.eldanex.server.security.field.entity.UserGroupFieldRestrMapEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteFieldRestrictionTask extends TeamsTask {

	private static final Log log = LogFactory
			.getLog(DeleteFieldRestrictionTask.class);

	private TeamsNumberIdentifier fieldRestrictionId;

	public DeleteFieldRestrictionTask(TeamsNumberIdentifier fieldRestrictionId) {
		this.fieldRestrictionId = fieldRestrictionId;
	}

	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		// A null id is rejected here, before any storage lookup runs.
		super.assertParameterNotNull("Field Restriction id", fieldRestrictionId);
	}

	@Override
	protected TaskResult executeTask(TaskRequest request,SecuritySession session) throws BaseTeamsException {
		log.debug(">>>DeleteFieldRestrictionTask");
		
		// A non-empty result means the restriction is still in use by at least one user group. A
		// null or empty result lets deletion go ahead.
		List <UserGroupFieldRestrMapEntity> entitites = FieldRestrictionStorageManager.getInstance().isRestrictionActive(fieldRestrictionId, request.getStorageContext(), session);
		
		if( entitites != null && !entitites.isEmpty() )
		{
			throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction",
			"Unable to delete restriction, Restriction associated with user group");
		}
		
		// The lookup by id takes a list, so the single id is wrapped in a one-element list.
		List<TeamsNumberIdentifier> restId = new ArrayList<TeamsNumberIdentifier>(1);
		restId.add(fieldRestrictionId);
		List<FieldRestrictionEntity> fieldEntity = FieldRestrictionStorageManager.getInstance().getFieldRestrictionsById(restId, request.getStorageContext());
		
		// Deletion works on the loaded entities rather than on the bare id. An id with no stored
		// row therefore ends in the exception below instead of a silent no-op.
		if(fieldEntity != null && !fieldEntity.isEmpty())
		{
			FieldRestrictionStorageManager.getInstance().deleteFieldRestriction(fieldEntity, request.getStorageContext(), session);
			log.debug("<<<DeleteFieldRestrictionTask");
			return new TaskResult();
		}else
		{
			// Uses the same message key as the in-use case; only the fallback text tells the two
			// apart.
			throw new BaseTeamsException("message.error.security.field.cannot-delete-restriction",
			"Unable to delete restriction, Restriction does not exists");
		}
		
		
	}
}
