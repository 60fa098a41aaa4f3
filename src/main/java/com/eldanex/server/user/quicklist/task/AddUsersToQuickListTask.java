/*
 * Adds a batch of users to an existing quick list as one task. The constructor captures the list
 * identifier and the users, validateRequestAndParameters rejects either being null, and
 * executeTask hands both to the shared UserQuickListStorageManager instance together with the
 * request's storage context. The TaskResult is created empty, with no result object set.
 */
package com.eldanex.server.user.quicklist.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickListUser;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Extends TeamsTask without a type argument, which matches the empty result this task returns.
 */
public class AddUsersToQuickListTask extends TeamsTask {           

    private static final Log log = LogFactory.getLog(AddUsersToQuickListTask.class);

    /**
    * The QuickList Identifier
    */
    private TeamsIdentifier _quicklistId;
    /** 
    * the list of users to include to the quicklist
    */
    private List<UserQuickListUser> _users;


    public AddUsersToQuickListTask(TeamsIdentifier quicklistId, List<UserQuickListUser> users) {
        _quicklistId = quicklistId;
        _users = users;
    }


    @Override
    protected TaskResult executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. CreateUserQuickListTask");

        // The whole list goes to storage in a single call, and executeTask does no checks of its
        // own on the fields. An empty list passes validation and reaches the storage manager as
        // is.
        UserQuickListStorageManager.getInstance().addUsersToQuickList(_quicklistId, _users, request.getStorageContext());

        TaskResult r = new TaskResult();

        log.trace("<<<ExecuteTask. CreateUserQuickListTask");

        return r;
    }

 
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("quicklistId", _quicklistId); 
        super.assertParameterNotNull("users", _users);

    }


}
