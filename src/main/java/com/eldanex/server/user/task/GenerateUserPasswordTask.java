package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.system.PasswordRules;
import com.weldero.mediamanager.otds.OtdsUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that generates a user password using the password rules of the user partition.
 */
public class GenerateUserPasswordTask extends TeamsTask
{
	private static final Log log = LogFactory.getLog(GenerateUserPasswordTask.class);

	protected TaskRequest _request = null;
	protected SecuritySession _session = null;
	
	/**
	 * User partition to be used to retrieve password policy rules
	 */
	protected String _userPartition = null;
    
	/**
	 * The default password length.
	 */
	public static final int DEFAULT_PASSWORD_LENGTH = 8;
    
	/**
	 * Constructs a new task for the default partition.
	 */
	@Deprecated
	public GenerateUserPasswordTask()
	{        
		log.warn("Retrieving Passord Policy for default partition");
		// The deprecated constructor reads the partition setting when the task is constructed, not
		// when it is executed.
		String OTMM_OTDS_USER_PARTITION_KEY = SystemSettingTaskHelper.getSystemSetting("OTDS", 
				"GENERAL", "OTMM_USER_PARTITION");
		_userPartition = OTMM_OTDS_USER_PARTITION_KEY;
	}

	/**
	 * Constructs a new task, with the specified partition.
	 */
	public GenerateUserPasswordTask(String userPartition)
	{        
		// Password rules are resolved against this partition on each execution.
		_userPartition = userPartition;
	}    
    
	/**
	 * Executes the task.
	 * 
	 */
	@Override
	protected TaskResult<String> executeTask(TaskRequest request, SecuritySession session) 
	throws BaseTeamsException 
	{
		log.debug(">>GenerateUserPasswordTask");
        
		_request = request;
		_session = session;
		TaskResult<String> taskResult = new TaskResult<String>();
        
		// Any failure is wrapped under the reset-password message id, whether it comes from
		// retrieving the rules or from generating the password.
		try
		{       
			// The rules are fetched from OTDS every time the task runs and are not cached on the
			// task.
			PasswordRules rules = OtdsUtil.retrievePasswordRules(_userPartition);
			String password = OtdsUtil.generateUserPassword(rules, _userPartition);
			taskResult.setResultObject(password.toString());        
		}
		catch(Exception e)
		{
			log.error("Error resetting user's password:  " + e);
			throw new BaseTeamsException("message.error.user.reset.password.failed", "Error resetting user's password", e);
		}

		log.debug("<<GenerateUserPasswordTask");
        
		return taskResult;
	}

	/**
	 * This class overrides the validation since there is no request or parameter to validate.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
	throws BaseTeamsException 
	{
	}    
}
