/*
 * Returns the identifiers of the metadata fields the target user may see. For a non-administrator,
 * it fetches the user's restriction ids through GetFieldRestrictionIdsForUserTask. The storage
 * manager turns those ids into allowable field id strings, which are wrapped as TeamsIdentifier. A
 * system administrator instead gets the id of every stored field. The target user is the one given
 * to the constructor or, when missing, the session user.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.security.field.task.GetFieldRestrictionIdsForUserTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllUnRestrictedMetadataFieldsForUserTask
	extends TeamsTask<List<TeamsIdentifier>> {

	private UserIdentifier userId = null;

	/** Class logger. */
	private static final Log log = LogFactory
    			.getLog(RetrieveAllUnRestrictedMetadataFieldsForUserTask.class);

	public RetrieveAllUnRestrictedMetadataFieldsForUserTask(){}
	
	public RetrieveAllUnRestrictedMetadataFieldsForUserTask(UserIdentifier userId) {
		this.userId = userId;
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// A null or empty-string userId falls back to the session's user; executeTask reads this
		// field when it builds the restriction task.
		userId= (userId== null || userId.asString().equals("")) ? userId =  session.getUserId() : userId;
	}

	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>" + "RetrieveAllUnRestrictedMetadataFieldsForUserTask");
		List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
		TaskResult result = new TaskResult();
		if (!session.isSystemAdministrator()) {
			GetFieldRestrictionIdsForUserTask restrTask = new GetFieldRestrictionIdsForUserTask(
					userId);
			List<TeamsNumberIdentifier> restrIds = new ArrayList<TeamsNumberIdentifier>();
			// restrIds holds whatever the restriction task returns and is passed as is to
			// retrieveAllowableFieldIds, which picks the field id strings that list permits.
			restrIds = restrTask.execute(request,
					session).getResultObject();

			List<String> metadataFieldIds = MetadataEntityStorageManager
					.getInstance().retrieveAllowableFieldIds(
							request.getStorageContext(), restrIds);

			for (String id : metadataFieldIds) {
				fieldIds.add(new TeamsIdentifier(id));
			}
		} else {
			// Administrators skip the restriction lookup entirely, so each stored field entity
			// adds its id, in the order the store returns them.
			MetadataFieldEntity[] entities = MetadataEntityStorageManager
					.getInstance().retrieveAllFieldEntities(
							request.getStorageContext());
			for (MetadataFieldEntity entity : entities) {
				fieldIds.add(entity.getMetadataField().getId());
			}
		}
		result.setResultObject(fieldIds);
		log.debug("<<<" + "RetrieveAllUnRestrictedMetadataFieldsForUserTask");
		return result;
	}
}
