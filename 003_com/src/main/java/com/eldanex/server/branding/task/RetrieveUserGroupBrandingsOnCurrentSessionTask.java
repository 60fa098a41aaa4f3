/*
 * Collects the brandings of the user groups that the session's user belongs to. The task first
 * asks the user storage manager for the user's groups of ownership type PUBLIC and gathers their
 * numeric ids. It then asks the brand configuration storage manager for the brandings of those
 * ids, with both calls going through the request's storage context.
 */
package com.eldanex.server.branding.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.server.branding.entity.BrandConfigurationStorageManager;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserGroupBrandingsOnCurrentSessionTask extends TeamsTask<List<UserGroupBranding>> {

	
	private static final Log log = LogFactory.getLog(RetrieveUserGroupBrandingsOnCurrentSessionTask.class);
	
	/**
	 * Constructor
	 */
	
	public RetrieveUserGroupBrandingsOnCurrentSessionTask() {
	}

	/**
	 * @inheritDoc
	 */
	protected TaskResult<List<UserGroupBranding>> executeTask(TaskRequest request, SecuritySession securitySession) throws BaseTeamsException {
		TaskResult<List<UserGroupBranding>> taskResult = new TaskResult<List<UserGroupBranding>>();
		UserIdentifier userId = securitySession.getUserId();
		// Only groups of this ownership type are read, so groups of other ownership types never
		// contribute brandings.
		String ownershipType = "PUBLIC";
		UserGroup[] usrGroups = UserStorageManager.getInstance().retrieveUsersUserGroups(userId, request.getStorageContext(), securitySession, ownershipType);
		List<Long> userGroupIds = new ArrayList<Long>();
		// Stays null when no groups come back, so the result object can be null rather than an
		// empty list.
		List<UserGroupBranding> branding = null;
		// A null group array skips the branding lookup; an empty array still calls it with an
		// empty id list.
		if(usrGroups != null){
			log.debug("Retrieving user group brandings from current session " 
					+ securitySession.getId() + " with user Id " + userId + " having "+ usrGroups.length + " no of user groups...");
			for (UserGroup usrGroup : usrGroups) {
				userGroupIds.add(usrGroup.getId().asLong());
			}
			branding = BrandConfigurationStorageManager.getInstance().retrieveUserGroupBrandingsForGroupIds(userGroupIds, request.getStorageContext());
			
		}else{
			log.debug(" No user group brandings found for current session " 
					+ securitySession.getId() + " with user Id " + userId);
		}
		
		taskResult.setResultObject(branding);
		return taskResult;
	}

	/**
	 * @inheritDoc
	 */
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession securitySession) throws BaseTeamsException {
		//nothing to validate
	}

}
