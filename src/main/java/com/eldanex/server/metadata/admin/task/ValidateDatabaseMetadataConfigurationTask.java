/*
 * Validates the metadata configuration as stored in the database and returns the resulting
 * validation messages as the task result. executeTask first loads the configuration through a
 * retrieval task and then hands that object to a validation task. Both child tasks run with the
 * same request and session, and any BaseTeamsException from either one propagates out unchanged.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateDatabaseMetadataConfigurationTask extends TeamsTask<List> {

	private static final Log log = LogFactory.getLog(ValidateDatabaseMetadataConfigurationTask.class);

	public ValidateDatabaseMetadataConfigurationTask(String xmlMetadataConfiguration) {
	}

	protected void validateRequestAndParameters(TaskRequest request,
	        SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List> executeTask(TaskRequest request,
	        SecuritySession session) throws BaseTeamsException {

		log.trace(">>>ExecuteTask");

		// The list produced by the validation step becomes the result object, and no other field
		// of the result is set here.
		TaskResult<List> taskResult = new TaskResult<List>();
		MetadataConfiguration metadataConfig = loadMetadataConfiguration(request, session);
		List messages = validateMetadataConfiguration(metadataConfig, request, session);
		taskResult.setResultObject(messages);

		log.trace("<<<ExecuteTask");
		return taskResult;

	}

	private MetadataConfiguration loadMetadataConfiguration(TaskRequest request,
	        SecuritySession session) throws BaseTeamsException {
		log.trace(">>>LoadMetadataConfiguration");

		//Load metadata configuration from database
		RetrieveMetadataConfigurationTask getConfigTask = new RetrieveMetadataConfigurationTask(true);
		// The true flag goes to the retrieval task's constructor as is. The result object is cast
		// to MetadataConfiguration, so any other type there raises ClassCastException.
		TaskResult result = getConfigTask.execute(request, session);
		MetadataConfiguration config = (MetadataConfiguration) result.getResultObject();

		log.trace("<<<LoadMetadataConfiguration");
		return config;
	}

	private List validateMetadataConfiguration(MetadataConfiguration metadataConfig,
	        TaskRequest request,
	        SecuritySession session) throws BaseTeamsException {
		log.trace(">>>ValidateMetadataConfiguration");

		ValidateMetadataConfigurationTask validateTask = new ValidateMetadataConfigurationTask(metadataConfig);
		TaskResult result = validateTask.execute(request, session);

		log.trace("<<<ValidateMetadataConfiguration");
		// The child task's result object is cast to List and returned directly, with no copying or
		// filtering of the messages.
		return (List) result.getResultObject();
	}

}
