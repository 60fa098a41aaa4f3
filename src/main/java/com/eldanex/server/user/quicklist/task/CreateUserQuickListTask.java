/*
 * Creates a new quick list and returns the identifier that storage assigns to it. executeTask
 * fills in the owner from the security session when the list has none. It then passes the list and
 * its owner to UserQuickListStorageManager.createQuickList and wraps the returned TeamsIdentifier
 * in a typed TaskResult.
 */
package com.eldanex.server.user.quicklist.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.quicklist.entity.UserQuickListStorageManager;
import com.eldanex.user.quicklist.UserQuickList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CreateUserQuickListTask extends TeamsTask<TeamsIdentifier>  {

    private static final Log log = LogFactory.getLog(CreateUserQuickListTask.class);

    private UserQuickList _list;

    public CreateUserQuickListTask(UserQuickList  list) {
        _list = list;
    }


    @Override
    protected  TaskResult<TeamsIdentifier> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {

        log.trace(">>>ExecuteTask. CreateUserQuickListTask");

        TeamsIdentifier result = null;


        // Defaulting the owner to the calling user changes the UserQuickList passed to the
        // constructor, so the caller's object shows that owner afterwards. An owner set beforehand
        // is kept as given.
        if (_list.getOwnerUserId() == null){
            _list.setOwnerUserId(session.getUserId());
        }
        
        result = UserQuickListStorageManager.getInstance().createQuickList(_list, _list.getOwnerUserId(), request.getStorageContext());

        TaskResult<TeamsIdentifier> r = new TaskResult<TeamsIdentifier> ();
        r.setResultObject(result);

        log.trace("<<<ExecuteTask. CreateUserQuickListTask");

        return r;
    }

 
    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        super.assertParameterNotNull("quicklist", _list); 

    }


}
