package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.log.UserGroupLogMessage;
import com.eldanex.server.security.entity.PermissionsStorageManager;
import com.eldanex.server.security.entity.SecurityStorageManager;
import com.eldanex.server.security.field.task.AddParentFieldRestrictionToChildUserGroupTask;
import com.eldanex.user.UserIdentifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * Creates or Updates a Custom user group object.
 * </p>
 */
public class UpsertUserGroupTask extends SecurityTask {
	private static final Log log = LogFactory.getLog(UpsertUserGroupTask.class);

	private UserGroup                _userGroup;
	private TeamsNumberIdentifier _parentGroupID;

	/**
	 * Constructor.
	 */
	public UpsertUserGroupTask(TeamsNumberIdentifier parentGroupID, UserGroup userGroup) {
		_userGroup = userGroup;
		_parentGroupID = parentGroupID;
	}

	/**
	 * <p>
	 * Execute the task.
	 * </p>
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.debug("ExecuteTask.");

		assertParameterNotNull("UserGroup", _userGroup);
		assertParameter("UserGroup", _userGroup.getName() != null,
				"Name field must not be null.");

		// A group with no id is treated as new; any set id means update.
		boolean createFlag = _userGroup.getId() == null;
		String userId = session.getUserId().asString();
		Date now = new Date();

		if (log.isDebugEnabled()) {
			log.debug("Teams User Id = [" + userId + "].");
			log.debug("Current Date  = [" + now + "].");
		}
		if (createFlag) {
			// A parent group is required only on create; on create, edit access is checked against
			// the parent since the new group does not exist yet.
			assertParameterNotNull("ParentGroupId", _parentGroupID);
			if (!request.isPermissionsCheckingSuppressed()) {
				assertUserHasUserGroupEditAccess(_parentGroupID, request
						.getStorageContext(), session, "UpsertUserGroupTask");
			} else {
				log.info("Skipping user group edit check");
			}
		} else {
			if (!request.isPermissionsCheckingSuppressed()) {
				// On update, the group must pass the lock check before the edit-access check.
				assertUserGroupIsLocked(_userGroup.getId(), request
						.getStorageContext(), session, "UpsertUserGroupTask");
				assertUserHasUserGroupEditAccess(_userGroup.getId(), request
						.getStorageContext(), session, "UpsertUserGroupTask");
			} else {
				log.info("Skipping edit permissions checks");
			}
		}

		// Update auditing properties.
		_userGroup.setLastUpdateDate(now);
		// Audit fields are set before storage so both create and update persist them.
		_userGroup.setLastUpdatedBy(new UserIdentifier(userId));

		//ensure that an empty string for otds mapping gets translated to NULL in database.
		if(StringUtils.isBlank(_userGroup.getOtdsGroupMapping()))
			_userGroup.setOtdsGroupMapping(null);
		
		if (createFlag) {
			log.debug("Doing create operation.");
			// Creation audit fields are set only on create, so updates keep the original creator
			// and date.
			_userGroup.setCreateDate(now);
			_userGroup.setCreatedBy(new UserIdentifier(userId));
		} else {
			log.debug("Doing update operation.");
		}

		// Call storage to perform the create or update operation.
		TeamsNumberIdentifier id = SecurityStorageManager.getInstance()
				.upsertUserGroup(_parentGroupID, _userGroup, request.getStorageContext(), session);

		// By specifying a parent group during group creation, the resultant field restrictions should be inherited.
		if (_parentGroupID != null){
			// Also runs on update when a parent id is given; the create flag lets the child task
			// tell the two cases apart.
			AddParentFieldRestrictionToChildUserGroupTask addTask = new AddParentFieldRestrictionToChildUserGroupTask(_parentGroupID, id, createFlag);
			addTask.execute(request, session);
		}

		if (createFlag) {
			// If we created a new user group, make sure at a minimum,
			// that the current user is added as a group administrator,
			// in order to prevent orphaned user groups.
			List users = new ArrayList();
			// The creator becomes an administrator so a new group is never left with no one who
			// can manage it.
			users.add(session.getUserId().asString());
			SecurityStorageManager.getInstance().addUserGroupAdministrators(id,
					users, request.getStorageContext(), session);

			// Now cascade permissions from the parent group.
			PermissionsStorageManager.getInstance()
					.createChildUserGroupPermissions(_parentGroupID, id,
							request.getStorageContext(), session);

		}

		// Build result.
		TaskResult taskResult = new TaskResult();
		// The stored id is placed in the result details, not in the result object.
		taskResult.getResultDetails().setResultObject(id);
		taskResult.getResultDetails().setResultCode(0);

		UserGroupLogMessage msg = null;
		if (createFlag)
			msg = new UserGroupLogMessage("CreateUserGroup", _userGroup);
		else
			msg = new UserGroupLogMessage("ModifyUserGroup", _userGroup);
		// The audit log entry is written only after all storage steps succeed; a failure above
		// leaves no entry.
		ServerLog.log(msg, request.getStorageContext(), session);
		return taskResult;

	}

}
