/*
 * Creates a user group when it has no id and otherwise updates it. Creating requires a parent
 * group id and edit access on the parent. Updating requires an edit lock and edit access on the
 * group itself; both kinds of check are skipped when the request suppresses permission checking.
 * The task then stamps the audit fields, turns a blank OTDS mapping into null, and upserts through
 * SecurityStorageManager, which returns the group id. If a parent id was given, the parent's field
 * restrictions are applied to the child. On create, the caller becomes the group's administrator
 * and the child gets permissions derived from the parent. The id is returned as the result object,
 * and a "CreateUserGroup" or "ModifyUserGroup" audit record is written.
 */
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
 * Creates or updates a user group in the teams database
 */
public class UpsertUserGroupTask extends SecurityTask {
    private static final Log log = LogFactory.getLog(UpsertUserGroupTask.class);

	private UserGroup _userGroup;
	private TeamsNumberIdentifier _parentGroupID;

    /**
     * Constructor.
     *
     * @param parentGroupID Id of the parent group; required when creating.
     * @param userGroup Object representing user group data.
     */
    public UpsertUserGroupTask(TeamsNumberIdentifier parentGroupID, UserGroup userGroup) {
		_userGroup = userGroup;
		_parentGroupID = parentGroupID;
    }

    /** 
     * Delegate method.
     *
     * @param request The task request.
     * @param session The security session.
     * @return TaskResult
     * @throws BaseTeamsException
     */
	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		log.debug("ExecuteTask.");

		assertParameterNotNull("UserGroup", _userGroup);
		assertParameter("UserGroup", _userGroup.getName() != null, "Name field must not be null.");

		// Decided once, before the upsert; every later create-or-update branch uses this flag.
		boolean createFlag = _userGroup.getId() == null;

		// Used for the debug output, lastUpdatedBy and, on create, createdBy.
		String userId = session.getUserId().asString();
		// One Date serves both stamps, so a new group gets equal create and last-update times.
		Date now = new Date();
		if (log.isDebugEnabled()) {
			log.debug("Teams User Id = [" + userId + "].");
			log.debug("Current Date  = [" + now + "].");
		}

		if(createFlag) {
			// The parent id is required only on create; on update it may be null.
			assertParameterNotNull("ParentGroupId", _parentGroupID);
			if(!request.isPermissionsCheckingSuppressed()) {
				assertUserHasUserGroupEditAccess(_parentGroupID, request.getStorageContext(),session,
					"UpsertUserGroupTask");
			}
			else {
				log.info("Skipping user group edit check");
			}

		}
		else {
			if(!request.isPermissionsCheckingSuppressed()) {
				assertUserGroupIsLocked(_userGroup.getId(),request.getStorageContext(),session,
					"UpsertUserGroupTask");		
				// On update, access is checked against the group's own id, not the parent's.
				assertUserHasUserGroupEditAccess(_userGroup.getId(), request.getStorageContext(),session,
					"UpsertUserGroupTask");
			}
			else {
				log.info("Skipping edit permissions checks");
			}
		
		}

		_userGroup.setLastUpdateDate(now);
		_userGroup.setLastUpdatedBy(new UserIdentifier(userId));
		
		// isBlank covers null, empty and whitespace-only values, so a mapping of "  " is stored as
		// null.
		if(StringUtils.isBlank(_userGroup.getOtdsGroupMapping())){
			_userGroup.setOtdsGroupMapping(null);
		}
		
		if (createFlag) {
			log.debug("Doing create operation.");
			_userGroup.setCreateDate(now);
			_userGroup.setCreatedBy(new UserIdentifier(userId));
		}
		else {
			log.debug("Doing update operation.");
		}
		
		TeamsNumberIdentifier id = SecurityStorageManager.getInstance().upsertUserGroup(_parentGroupID,
				_userGroup, request.getStorageContext(), session);
		
		// Not limited to create: an update that passes a parent id also runs the restriction task.
		if(_parentGroupID != null){
			AddParentFieldRestrictionToChildUserGroupTask addTask = new AddParentFieldRestrictionToChildUserGroupTask(_parentGroupID, id);
			// The nested task runs with the same request and session, so it shares their storage
			// context and suppression setting.
			addTask.execute(request, session);
		}
		

		//if create, then make current user an admin, and inherit parent group permissions
		if(createFlag){

			List users = new ArrayList();
			users.add(session.getUserId().asString());
			SecurityStorageManager.getInstance().addUserGroupAdministrators(id,  users, request.getStorageContext(),  session);

			//Do new group permissions
			PermissionsStorageManager.getInstance().createChildUserGroupPermissions(_parentGroupID, id, request.getStorageContext(), session);
		}

        TaskResult taskResult = new TaskResult();
        // Callers read the stored group's id from the result object, which matters most on create
        // when the input had no id.
        taskResult.getResultDetails().setResultObject(id);
        taskResult.getResultDetails().setResultCode(0);

		UserGroupLogMessage msg = null;
		if (createFlag) {
			msg = new UserGroupLogMessage("CreateUserGroup",_userGroup);
		}
		else {
			msg = new UserGroupLogMessage("ModifyUserGroup",_userGroup);
		}
		ServerLog.log(msg, request.getStorageContext(), session);
		return taskResult;
    }
}
