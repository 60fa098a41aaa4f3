package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p>
 * This task returns all the User Groups with the given name.
 * </p>
 */
public class RetrieveUserGroupsByNameTask extends SecurityTask {

	/** The Logger */
	private final static Log log = LogFactory.getLog(RetrieveUserGroupsByNameTask.class);

	String name;
	/**
	 * The group path is loaded by default unless the two-argument constructor turns it off.
	 */
	private boolean loadPath= true;

	/**
	 * Constructor
	 * 
	 * @param name The name of the User Group(s) to retrieve
	 */
	public RetrieveUserGroupsByNameTask(String name) {
		this.name = name;
	}
	
	/**
	 * Constructor
	 * 
	 * @param userGroupName The name of the User Group(s) to retrieve
	 * @param loadPath Whether the path of the user group from its root is loaded and set on it
	 */
	public RetrieveUserGroupsByNameTask(String userGroupName, boolean loadPath) {
		this.name = userGroupName;
		this.loadPath = loadPath;
	}

	/**
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
	 *      com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {

		log.debug(">>>RetrieveUserGroupsByNameTask.");

		// -- Validate params
		assertParameterNotNull("Name", name);

		// -- Retrieve the user groups
		UserGroup[] results = SecurityStorageManager.getInstance().retrieveUserGroups(name, loadPath, request.getStorageContext(),
				session);

		// -- Prepare the result
		TaskResult taskResult = new TaskResult();
		// An array of every group with the name is returned, since names need not be unique.
		// Nothing here limits how many there are.
		taskResult.setResultObject(results);
		taskResult.getResultDetails().setResultCode(0);
		
		log.debug("<<<RetrieveUserGroupsByNameTask.");

		return taskResult;
	}
}
