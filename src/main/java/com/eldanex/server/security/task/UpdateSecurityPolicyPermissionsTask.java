/*
 * Checks and saves a batch of permission entries that may span several security policies. Every
 * list element must be a SecurityPermissions, and the entries are grouped by policy id. Each
 * policy then gets an edit-access and edit-lock check, unless the request suppresses permission
 * checks, plus one "AddPermission" audit entry. After that, the whole original list is stored in a
 * single call.
 */
package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.log.SecurityPolicyLogMessage;
import com.eldanex.server.log.ServerLog;
import com.eldanex.server.security.entity.PermissionsStorageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class UpdateSecurityPolicyPermissionsTask extends SecurityTask {

	private static final Log log = LogFactory.getLog(UpdateSecurityPolicyPermissionsTask.class);
	/**
	 * Raw list whose element types are checked only when the task executes, not when it is
	 * constructed.
	 */
	private List permissionList;

	public UpdateSecurityPolicyPermissionsTask(List permissionList) {
		this.permissionList = permissionList;
	}

	protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

		log.debug(">>>UpdateSecurityPolicyPermissionsTask");
		// A null list throws here. An empty list passes, so no check or audit runs and the store
		// call gets an empty list.
		assertParameterNotNull("SecurityPolicy", permissionList);

		Map idMap = new HashMap();
		for (int i = 0; i < permissionList.size(); i++) {
			Object obj = permissionList.get(i);
			// Every element is type-checked before any access check, audit or store, so one bad
			// element aborts the whole batch with nothing written.
			if (!(obj instanceof SecurityPermissions)) {
				throw new BaseTeamsException("message.error.security.invalid.parameter",
						"Invalid list element type. Should be SecurityPermissions.");
			}
			SecurityPermissions perms = (SecurityPermissions) obj;
			// Groups entries by policy id. For example, p1 and p2 for policy A plus p3 for policy
			// B give {A:[p1,p2], B:[p3]}, which means two checks and two audit entries.
			List list = (List) idMap.get(perms.getSecurityPolicyId());
			if(list == null){
				list = new ArrayList();
				idMap.put(perms.getSecurityPolicyId(),list);
			}
			list.add(perms);
		}
		Set keySet = idMap.keySet();
		// HashMap key order is unspecified, so policies are checked and audited in no fixed order.
		for(Iterator iterator = keySet.iterator();iterator.hasNext();){
			TeamsNumberIdentifier securityPolicyId = (TeamsNumberIdentifier) iterator.next();
			if(!request.isPermissionsCheckingSuppressed()){
				assertUserHasSecurityPolicyEditAccess(securityPolicyId, request.getStorageContext(), session,
						"Asserting user has security policy edit access.");

				assertSecurityPolicyIsLocked(securityPolicyId, request.getStorageContext(), session,
						"User must have an edit lock on the security policy.");
			}else {
				// With checks suppressed, the audit entry below is still written for each policy.
				log.info("Ignoring permissions checks");
			}	
			List list = (List) idMap.get(securityPolicyId);
			
			//And add perms to audit trail
			SecurityPolicyLogMessage msg = new SecurityPolicyLogMessage("AddPermission", securityPolicyId, list);
			ServerLog.log(msg,request.getStorageContext(),session);
		}

		// Stores the original flat list, not the grouped lists. This runs only after every policy
		// has passed its checks and been audited.
		PermissionsStorageManager.getInstance().updateSecurityPolicyPermissions(permissionList, request.getStorageContext(), session);

		TaskResult<?> taskResult = new TaskResult();

		// Zero marks success. Failures leave by exception instead of by result code.
		taskResult.getResultDetails().setResultCode(0);

		log.debug("<<<UpdateSecurityPolicyPermissionsTask");
		return taskResult;
	}

}
