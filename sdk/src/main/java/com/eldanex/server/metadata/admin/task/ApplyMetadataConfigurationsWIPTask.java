package com.eldanex.server.metadata.admin.task;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;

/**
 * Applies the metadata configuration work in progress (the work in progress file) to the database:
 * reads it, runs ApplyMetadataConfigurationTask on it (which removes the file once applied) and
 * returns that task's messages. With no work in progress there is nothing to apply and no message.
 */
public class ApplyMetadataConfigurationsWIPTask extends MetadataWorkInProgressTask<List<MetadataValidationMessage>> {

	private static final Log log = LogFactory.getLog(ApplyMetadataConfigurationsWIPTask.class);

	/** Admin configuration session the apply belongs to; null when it belongs to none. */
	private final Integer _adminConfigurationSessionId;

	public ApplyMetadataConfigurationsWIPTask(Integer adminConfigurationSessionId) {
		_adminConfigurationSessionId = adminConfigurationSessionId;
	}

	public Integer getAdminConfigurationSessionId() {
		return _adminConfigurationSessionId;
	}

	/** True when there is a work in progress configuration waiting to be applied. */
	public boolean isWorkInProgress() {
		return workInProgressFileExists();
	}

	@Override
	protected TaskResult<List<MetadataValidationMessage>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask() adminConfigurationSessionId " + _adminConfigurationSessionId);
		TaskResult<List<MetadataValidationMessage>> result = new TaskResult<List<MetadataValidationMessage>>();
		if (!isWorkInProgress()) {
			log.debug("No metadata work in progress to apply.");
			result.setResultObject(new ArrayList<MetadataValidationMessage>());
			return result;
		}
		MetadataConfiguration configuration = new RetrieveMetadataConfigurationWorkInProgressTask()
				.execute(request, session).getResultObject();
		if (configuration == null) {
			throw new BaseTeamsException("message.error.metadata.admin.wip.unreadable",
					"The metadata work in progress file [" + getWIPFilePath() + "] could not be read");
		}
		List<MetadataValidationMessage> messages = new ApplyMetadataConfigurationTask(configuration)
				.execute(request, session).getResultObject();
		result.setResultObject(messages == null ? new ArrayList<MetadataValidationMessage>() : messages);
		log.trace("<<executeTask()");
		return result;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
	}
}
