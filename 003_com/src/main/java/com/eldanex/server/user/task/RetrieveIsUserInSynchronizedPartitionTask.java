package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.user.entity.UserStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The Class RetrieveIsUserInSynchronizedPartitionTask. This task will return a boolean to determine if the provided
 * user is in a synchronized partition or not.
 */
public class RetrieveIsUserInSynchronizedPartitionTask extends UserTask<Boolean>
{
    /** The Constant log. */
    private static final Log log = LogFactory.getLog(RetrieveIsUserInSynchronizedPartitionTask.class);
    
    /** The login name. */
    private String loginName = null;
    
    /**The Constant OTMM_USER_PARTITION*/
    private static final String OTMM_USER_PARTITION = "OTMM_USER_PARTITION";

    /**
     * Instantiates a new retrieve is user in synchronized partition task.
     * 
     * @param loginName The Login Name to be used to determine the user's assigned domain.
     */
    public RetrieveIsUserInSynchronizedPartitionTask(String loginName)
    {
        // The login name is held as given. Null is rejected only at execution.
        this.loginName = loginName;
    }
    
    /*
     * (non-Javadoc)
     *
     * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest,
     * com.eldanex.security.SecuritySession)
     */
    @SuppressWarnings("unchecked")
    @Override
    protected TaskResult<Boolean> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {
        log.debug(">>>RetrieveIsUserInSynchronizedPartitionTask");
        
        // Validate the parameters.
        assertParameterNotNull("Login Name", this.loginName);
        
        // Initialize the return value.
        Boolean isSyncPartition = null;

        // Get the user's domain name based on the login name.
        String userDomainName = UserStorageManager.getInstance().retrieveUserDomainByLoginName(loginName,
                request.getStorageContext().getHibernateSession());
        
        // The fallback preference is consulted only when the login name has no domain, so a user
        // with a real domain never uses the default partition.
        if (userDomainName == null) 
        {
            //If user or user domain is null then use the default domain name
            //from the OTMM_USER_PARTITION preference
            userDomainName = Preferences.getPreference("OTDS", "GENERAL", OTMM_USER_PARTITION);
            log.warn("user has been retrieved from the default user partition :: "+userDomainName);          
        }
        // Rejects the case where both the lookup and the preference give null.
        if (userDomainName == null)
        {
            throw new BaseTeamsException("message.error.user.partition.invalid.parameter",
                    "Invalid user or user domain is null. Contact system administrator");
        }
        // Get isSyncPartition by domain name.
        TeamsTask<Boolean> task = new RetrieveIsSynchronizedPartitionTask(userDomainName);
        // Delegates to the partition task, which returns false for domains absent from the
        // partition map. This task therefore yields true only for known synchronized partitions.
        TaskResult<Boolean> result = task.execute(request, session);
        isSyncPartition = result.getResultObject();

        TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
        taskResult.getResultDetails().setResultObject(isSyncPartition);
        taskResult.getResultDetails().setResultCode(0);

        log.debug("<<<RetrieveIsUserInSynchronizedPartitionTask");

        return taskResult;
    }

}
