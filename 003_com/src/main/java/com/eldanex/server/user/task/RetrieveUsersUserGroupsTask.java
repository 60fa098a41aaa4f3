/*
 * Fetches the user groups linked to one user, passing an ownership type string along, and returns
 * them as a UserGroup array with result code 0. The single-argument constructor keeps the default
 * "PUBLIC", while the two-argument one replaces it with whatever it is given, null included. Entry
 * is logged at trace level and exit at debug.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;
import com.eldanex.user.UserIdentifier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUsersUserGroupsTask extends UserTask
{
    private static final Log log = LogFactory.getLog(RetrieveUsersUserGroupsTask.class);

    private UserIdentifier _userId;
    /**
     * Only _userId is checked in executeTask; this value goes to the storage call as it stands.
     */
    private String _ownershipType = "PUBLIC";

    /**
     * Constructor
     * 
     * @param userId
     * @param ownershipType
     */
    public RetrieveUsersUserGroupsTask(UserIdentifier userId, String ownershipType)
    {
        _userId = userId;
        _ownershipType = ownershipType;
    }

    /**
     * Constructor
     * 
     * @param userId
     */
    public RetrieveUsersUserGroupsTask(UserIdentifier userId)
    {
        _userId = userId;
    }

    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException {
        log.trace(">>executeTask()");

        assertParameterNotNull("User Identifier", _userId);

        UserGroup[] usrGroup = UserStorageManager.getInstance().retrieveUsersUserGroups(_userId,
                request.getStorageContext(), session, _ownershipType);
        TaskResult taskResult = new TaskResult();
        taskResult.setResultObject(usrGroup);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<executeTask()");

        return taskResult;
    }
}
