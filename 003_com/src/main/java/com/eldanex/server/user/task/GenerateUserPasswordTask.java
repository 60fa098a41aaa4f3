package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.system.PasswordRules;
import com.weldero.mediamanager.otds.OtdsUtil;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Generates a new password for a user in the specified/default partition
 * 
 */
public class GenerateUserPasswordTask extends TeamsTask {
	private final static Log log = LogFactory.getLog(GenerateUserPasswordTask.class);
	protected TaskRequest _request;
	protected SecuritySession _session;
	protected String _userPartition;
	
	/**
	 * Not read in this class.
	 */
	public final static int DEFAULT_PASSWORD_LENGTH = 8;

	/**
	 * Read once when the class is loaded; later preference changes need a restart.
	 */
	public static String OTMM_USER_PARTITION = Preferences
			.getPreference("OTDS", "GENERAL", "OTMM_USER_PARTITION");

	/**
	 * Task which generates a valid password for the specified User Partition
	 */
	public GenerateUserPasswordTask(String userPartition) {
		this._userPartition = userPartition;
	}

	/**
	 * Task which generates a valid password for the default User Partition
	 * 
	 * @deprecated Use {@link #GenerateUserPasswordTask(String)} instead
	 */
    @Deprecated
	public GenerateUserPasswordTask() {
		log.warn("Retrieving Passord Policy for default partition");
		// Falls back to the partition configured when the class was loaded.
		this._userPartition = OTMM_USER_PARTITION;
    }

    /**
	 * Runs the Generate User Password task.
	 * 
     * @param request the task request
     * @param session Digital Asset Management User Session
     * @return Generated password
     * @throws BaseTeamsException if the password creation fails
     */
    @Override
	protected TaskResult<String> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

        log.debug(">>GenerateUserPasswordTask");

        _request = request;
        _session = session;

        TaskResult<String> taskResult = new TaskResult<String>();

        try {
			PasswordRules rules = OtdsUtil
					.retrievePasswordRules(_userPartition);
			// Generate the new random password
			String password = OtdsUtil.generateUserPassword(rules, _userPartition);
			taskResult.setResultObject(password.toString());
        } catch (Exception e) {
            log.error("Error resetting user's password:  " + e);
        	throw new BaseTeamsException("message.error.user.reset.password.failed",
                    "Error resetting user's password", e);
        }

        log.debug("<<GenerateUserPasswordTask");

        return (taskResult);
    }

	/**
	 * Overridden with no checks, so a null partition is passed on to OtdsUtil unchecked.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
	}
}
