/*
 * Resolves the domain for a login name. executeTask checks the name for null, then asks
 * UserStorageManager with the Hibernate session taken from the storage context, not the context
 * itself, and returns the domain string.
 */
package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.user.entity.UserStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveUserDomainTask extends UserTask<String>
{
    private static final Log log = LogFactory.getLog(RetrieveUserDomainTask.class);
    /**
     * Assigned by the only constructor and read only in executeTask.
     */
    private String loginName = null;

    public RetrieveUserDomainTask(String loginName)
    {
        this.loginName = loginName;
    }

    @Override
    protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session)
            throws BaseTeamsException
    {
        log.debug(">>>RetrieveUserDomainTask");
        assertParameterNotNull("Login Name", loginName);
        String userDomain = UserStorageManager.getInstance().retrieveUserDomainByLoginName(
                loginName, request.getStorageContext().getHibernateSession());

        TaskResult<String> taskResult = new TaskResult<String>();
        // The domain goes onto the result details object, alongside result code 0, instead of
        // through setResultObject.
        taskResult.getResultDetails().setResultObject(userDomain);
        taskResult.getResultDetails().setResultCode(0);
        log.debug("<<<RetrieveUserDomainTask");
        return taskResult;
    }

}
