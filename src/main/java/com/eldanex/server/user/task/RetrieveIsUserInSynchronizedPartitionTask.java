package com.eldanex.server.user.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.server.user.entity.UserStorageManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve whether the user with the specified Login Name is in a synchronized partition.
 * If the user has no domain, the default user partition is used; if that is also
 * missing, an exception is thrown.
 */
public class RetrieveIsUserInSynchronizedPartitionTask extends UserTask<Boolean> {

	private static final Log log = LogFactory.getLog(RetrieveIsUserInSynchronizedPartitionTask.class);

	private String loginName = null;

	private static final String OTMM_USER_PARTITION = "OTMM_USER_PARTITION";

	public RetrieveIsUserInSynchronizedPartitionTask(String loginName) {
		this.loginName = loginName;

	}

	@Override
	protected TaskResult<Boolean> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.debug(">>>RetrieveIsUserInSynchronizedPartitionTask");
		assertParameterNotNull("Login Name", loginName);
		Boolean isSyncPartition = null;

		//Look up domain name for this user
		String userDomainName = UserStorageManager.getInstance().retrieveUserDomainByLoginName(loginName, request.getStorageContext().getHibernateSession());

		if(userDomainName == null)
		{
			userDomainName = SystemSettingTaskHelper.getSystemSetting(
					"OTDS", "GENERAL", OTMM_USER_PARTITION);
			log.warn("user has been retrieved from the default user partition :: "+ userDomainName);
		}

		if(userDomainName == null)
		{
			throw new BaseTeamsException("message.error.user.partition.invalid.parameter", "Invalid user or user domain is null. Contact system administrator");
		}

			//determine if the partition is synchronized or not.
		TeamsTask<Boolean> task = new RetrieveIsSynchronizedPartitionTask(userDomainName);
		TaskResult<Boolean> result = task.execute(request, session);
		isSyncPartition =  result.getResultObject();

		//Create a result object after setting the isSynchnonizedPartition attribute
		TaskResult<Boolean> taskResult = new TaskResult<Boolean>();
		taskResult.getResultDetails().setResultObject(isSyncPartition);
		taskResult.getResultDetails().setResultCode(
				0);

		log.debug("<<<RetrieveIsUserInSynchronizedPartitionTask");
		return taskResult;
	}
}
