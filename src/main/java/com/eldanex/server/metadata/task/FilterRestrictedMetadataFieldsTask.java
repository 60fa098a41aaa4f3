package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Filters out the metadata fields that are restricted for the session user.
 * System administrators get the given field list unchanged.
 *
 */
public class FilterRestrictedMetadataFieldsTask extends TeamsTask<List<TeamsIdentifier>>
{
	private static final Log log = LogFactory.getLog(FilterRestrictedMetadataFieldsTask.class);
	private List<TeamsIdentifier> fieldList;

	public FilterRestrictedMetadataFieldsTask(List<TeamsIdentifier> list)
	{
		fieldList = list;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{
		// An empty or null field list is rejected before any restriction lookup.
		super.assertListNotEmpty("List of fields ", fieldList);
	}

	@Override
	protected TaskResult<List<TeamsIdentifier>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		log.debug(">>>FilterRestrictedMetadataFieldsTask");
		List<TeamsIdentifier> fieldIds = new ArrayList<TeamsIdentifier>();
		//if user is system administrator treat the access as disabled. Return all the metadata fields.
		if(!session.isSystemAdministrator()){
			List<TeamsIdentifier> invalidFieldIds = new RetrieveAllRestrictedMetadataFieldsForUserTask(session.getUserId())
			.execute(request, session).getResultObject();
			if(invalidFieldIds == null || invalidFieldIds.isEmpty()){
				// With no restrictions the caller's own list is returned, not a copy, so later
				// changes to it show in the result.
				fieldIds = this.fieldList;
			}else{
				// Keeps the original order; contains() on a list costs a scan for each field.
				for(TeamsIdentifier id : this.fieldList)
					if(!invalidFieldIds.contains(id))
						fieldIds.add(id);
			}
		}else{
			fieldIds = this.fieldList;
		}

		TaskResult<List<TeamsIdentifier>> result = new TaskResult<List<TeamsIdentifier>>();
		result.setResultObject(fieldIds);
		log.debug("<<<FilterRestrictedMetadataFieldsTask");
		return result;
	}

	/**
	 * @param userId
	 * @param request
	 * @param session
	 * @return List of all restricted metadata field ids for the given user.
	 * @throws BaseTeamsException
	 */
	protected List<TeamsIdentifier> getRestirctedFields(UserIdentifier userId,
			TaskRequest request, SecuritySession session)throws BaseTeamsException {
		List<TeamsIdentifier> invalidFieldIds = new RetrieveAllRestrictedMetadataFieldsForUserTask(userId)
		.execute(request, session).getResultObject();
		return invalidFieldIds;
	}

}
