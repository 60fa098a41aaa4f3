/*
 * Validates the stored metadata configuration and returns a list of validation messages. It reads
 * the validator class name from a system setting, instantiates it by reflection, and runs it
 * against the configuration and the reference data produced by RetrieveMetadataReferenceDataTask.
 * The validator's messages, with null replaced by an empty list, go to
 * GetMetadataConfigurationDeltasTask together with the same configuration. That task's result list
 * becomes this task's result. The nested tasks run with the same request and session as this one.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.metadata.admin.services.MetadataAdminServices;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.validation.EldanexMetadataValidator;
import com.eldanex.server.metadata.validation.MetadataValidator;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateMetadataConfigurationsWIPTask extends TeamsTask<List<MetadataValidationMessage>> {

	private static final Log log = LogFactory.getLog(ValidateMetadataConfigurationsWIPTask.class);

	/**
	 * Set at the start of each execution and reused when building the deltas task, so one instance
	 * should not run concurrently.
	 */
	private MetadataConfiguration _metadataConfiguration = null;

	/**
	 * Validates the metadata configuration with the configured validator and returns the resulting
	 * validation messages as deltas.
	 */	
	@Override
	protected TaskResult<List<MetadataValidationMessage>> executeTask( TaskRequest request, SecuritySession session ) 
		throws BaseTeamsException {
		log.trace(">>>ExecuteTask");

		_metadataConfiguration = MetadataAdminServices.getInstance().retrieveMetadataConfiguration(session, false, false);

		String validatorClass = SystemSettingTaskHelper.getSystemSetting("METADATA", "VALIDATOR", "METADATA_VALIDATOR_CLASS");

		MetadataValidator validator = null;
		EldanexMetadataValidator eldanexValidator = null;
		// A missing or empty setting fails here, before any reflection is attempted.
		if (validatorClass == null || "".equals(validatorClass))
			throw new BaseTeamsException("message.error.metadata.admin.missing.tresource.validator.entry", "Metadata validator class not configured in Tresource");

		// Instantiate the Metadata Validator
		try {
			// The named class needs an accessible no-argument constructor. Failures from lookup,
			// construction or the cast all fall into the catch below.
			validator = (MetadataValidator) Class.forName(validatorClass).newInstance();
		}
		catch (Exception e) {
			// Only the localized message of the failure is kept; the original exception is not
			// attached as a cause.
			throw new BaseTeamsException("message.error.metadata.admin.validator.instantiate.error", e.getLocalizedMessage());
		}

		// Initialize the validator with the storage context
		if(validator instanceof EldanexMetadataValidator) {
			EldanexMetadataValidator amv = (EldanexMetadataValidator) validator;
			amv.setStorageContext(request.getStorageContext());
		}
            
		// Retrieve MetadataReferenceData
		RetrieveMetadataReferenceDataTask retrieveRefDatTask = new RetrieveMetadataReferenceDataTask();
		TaskResult retrieveRefDatTaskResult = retrieveRefDatTask.execute(request, session);
		// The nested task's result is raw, so the reference data is cast here and must be a
		// MetadataReferenceData.
		MetadataReferenceData metadataReferenceData = (MetadataReferenceData)retrieveRefDatTaskResult.getResultObject();

		// Validate Metadata Configuration
		validator.validateMetadata(_metadataConfiguration, metadataReferenceData, session);

		TaskResult result = new TaskResult();

		List<MetadataValidationMessage> messages;
		// A null message list is replaced by an empty one, so the deltas task always receives a
		// non-null list.
		if(validator.getValidationMessages() == null)
			messages = new ArrayList();
		else
			messages = validator.getValidationMessages();
		
		GetMetadataConfigurationDeltasTask deltasTask = new GetMetadataConfigurationDeltasTask(_metadataConfiguration, messages);
		TaskResult<List<MetadataValidationMessage>> deltaResult = deltasTask.execute(request, session);
		List<MetadataValidationMessage> deltaList = deltaResult.getResultObject();

		result.setResultObject(deltaList);

		log.trace("<<<ExecuteTask");
		return result;
	}

	/**
	 * No request or parameter checks are made before executeTask.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		
	}
}
