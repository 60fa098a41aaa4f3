/*
 * Builds a list of field identifiers from the storage's map of restriction id to fields. A field
 * is kept when its restriction key is not among the ids that GetFieldRestrictionIdsForUserTask
 * returns for the target user. The target user is the one given to the constructor or, when that
 * is absent, the session user. System administrators skip all lookups and get an empty list.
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
import com.eldanex.server.security.field.task.GetFieldRestrictionIdsForUserTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllRestrictedMetadataFieldsForUserTask
	extends TeamsTask<List<TeamsIdentifier>> {

    private UserIdentifier userId = null;

    /** Class logger. */
	private static final Log log = LogFactory
            .getLog(RetrieveAllRestrictedMetadataFieldsForUserTask.class);
	public RetrieveAllRestrictedMetadataFieldsForUserTask(){}
	public RetrieveAllRestrictedMetadataFieldsForUserTask(UserIdentifier userId) {
	    this.userId = userId;
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// A null userId, or one whose string form is empty, is replaced by the session's user;
		// executeTask then passes this field to the restriction task.
		userId = (userId == null || userId.asString().equals("")) ? userId = session
                .getUserId()
                : userId;
	}

	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>" + "RetrieveAllRestrictedMetadataFieldsForUserTask");
        TaskResult result = new TaskResult();
        List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
        if (!session.isSystemAdministrator()) {
            GetFieldRestrictionIdsForUserTask restrTask = new GetFieldRestrictionIdsForUserTask(userId);
            List<TeamsNumberIdentifier> restrIds = restrTask.execute(request,session).getResultObject();
			Map<TeamsNumberIdentifier, List<TeamsIdentifier>> map = MetadataEntityStorageManager
					.getInstance().retrieveRestrictedFieldIdMap(
							request.getStorageContext());
			// With no restriction ids, every key passes; for a map {1:[a,b], 2:[c]} the result is
			// [a,b,c]. With restrIds [2], only key 1 passes and the result is [a,b].
			if (restrIds == null || restrIds.isEmpty()) {
				for (TeamsNumberIdentifier id : map.keySet()) {
					fieldIds.addAll(map.get(id));
				}
			} else {
				for (TeamsNumberIdentifier id : map.keySet()) {
					if (!restrIds.contains(id)) {
						fieldIds.addAll(map.get(id));
					}
				}
			}
        }
        result.setResultObject(fieldIds);
        log.debug("<<<" + "RetrieveAllRestrictedMetadataFieldsForUserTask");
		return result;
	}

}
