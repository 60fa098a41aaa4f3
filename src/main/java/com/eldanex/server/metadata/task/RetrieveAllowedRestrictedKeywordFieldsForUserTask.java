/*
 * Collects the ids of restricted keyword fields that the target user is allowed to see. It uses a
 * map of restriction id to field identifiers, loaded once per call. System administrators get the
 * fields under every key. Other users get only the fields under keys that appear in their
 * restriction ids from GetFieldRestrictionIdsForUserTask.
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

public class RetrieveAllowedRestrictedKeywordFieldsForUserTask
	extends TeamsTask<List<TeamsIdentifier>> {
	
	private UserIdentifier userId = null;
	
	/** Class logger. */
	private static final Log log = LogFactory
            .getLog(RetrieveAllowedRestrictedKeywordFieldsForUserTask.class);
	
	public RetrieveAllowedRestrictedKeywordFieldsForUserTask(){}

	public RetrieveAllowedRestrictedKeywordFieldsForUserTask(UserIdentifier userId) {
		this.userId = userId;
	}

	@Override
	protected void validateRequestAndParameters(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		// When no usable user was given, the session's user becomes the target before executeTask
		// reads this field.
		userId= (userId== null || userId.asString().equals("")) ? userId =  session.getUserId() : userId;
	}

	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug(">>>" + "RetrieveAllowedRestrictedKeywordFieldsForUserTask");
        TaskResult result = new TaskResult<List<TeamsIdentifier>>();
        List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
        // The map is loaded ahead of the role check because both branches read it.
        Map<TeamsNumberIdentifier, List<TeamsIdentifier>> map = MetadataEntityStorageManager.getInstance().retrieveRestrictedKeywordFieldIdMap(request.getStorageContext());
        if (session.isSystemAdministrator()) {
        	for (TeamsNumberIdentifier id:map.keySet()){
        		fieldIds.addAll(map.get(id));
        	}
        } else {
        	GetFieldRestrictionIdsForUserTask restrTask = new GetFieldRestrictionIdsForUserTask(userId);
        	List<TeamsNumberIdentifier> restrIds = restrTask.execute(request,session).getResultObject();
			// A null or empty restriction list adds nothing, so such a user gets an empty list.
			// For the map {1:[a,b], 2:[c]} and restrIds [2], only key 2 matches and the result is
			// [c].
			if (restrIds != null && !restrIds.isEmpty()) {
				for (TeamsNumberIdentifier id : map.keySet()) {
					if (restrIds.contains(id)) {
						fieldIds.addAll(map.get(id));
					}
				}
			}
		}
        result.setResultObject(fieldIds);
        log.debug("<<<" + "RetrieveAllowedRestrictedKeywordFieldsForUserTask");
        return result;
	}
}
