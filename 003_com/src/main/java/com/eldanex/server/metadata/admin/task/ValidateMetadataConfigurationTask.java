/*
 * Task that validates a metadata configuration, given either as an object or as an XML string, and
 * returns the messages that survive delta filtering. executeTask deserializes the XML when no
 * object was given and instantiates the validator class named in the METADATA/VALIDATOR
 * preferences. An EldanexMetadataValidator also gets the request's storage context. The validator
 * runs against reference data from RetrieveMetadataReferenceDataTask. Its messages then go to
 * GetMetadataConfigurationDeltasTask, whose list becomes the result.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.validation.EldanexMetadataValidator;
import com.eldanex.server.metadata.validation.MetadataValidator;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateMetadataConfigurationTask extends TeamsTask<List<MetadataValidationMessage>> {

	private static final Log log = LogFactory.getLog(ValidateMetadataConfigurationTask.class);

	/**
	 * Set by the object constructor, or filled in by executeTask from the XML; once set, later
	 * executions reuse it without parsing again.
	 */
	private MetadataConfiguration _metadataConfiguration = null;
	/**
	 * Read only when no configuration object is present.
	 */
	private String _xmlMetadataConfiguration = null;

	public ValidateMetadataConfigurationTask(String xmlMetadataConfig) {
		_xmlMetadataConfiguration = xmlMetadataConfig;
	}

	public ValidateMetadataConfigurationTask(MetadataConfiguration metadataConfig) {
		_metadataConfiguration = metadataConfig;
	}

	protected void validateRequestAndParameters(TaskRequest request,
	        SecuritySession session) throws BaseTeamsException {
	}

	@Override
	protected TaskResult<List<MetadataValidationMessage>> executeTask(TaskRequest request,
	        SecuritySession session) throws BaseTeamsException {

		log.trace(">>>ExecuteTask");

		if (_metadataConfiguration == null) {
			// The serialization utility yields a JAXBElement wrapper, so the configuration itself
			// is taken from getValue().
			JAXBElement jaxbElement = (JAXBElement) JaxbSerializationUtil.deserializeObjectFromString(_xmlMetadataConfiguration, MetadataConfiguration.class);
			_metadataConfiguration = (MetadataConfiguration) jaxbElement.getValue();
		}

		//Load the metadata validator
		String validatorClass = Preferences.getPreference("METADATA", "VALIDATOR", "METADATA_VALIDATOR_CLASS");

		MetadataValidator validator = null;
		EldanexMetadataValidator eldanexValidator = null;

		// An absent or empty preference value stops the task before any reference data is loaded.
		if (validatorClass == null || "".equals(validatorClass)) {
			throw new BaseTeamsException("message.error.metadata.admin.missing.tresource.validator.entry", "Metadata validator class not configured in Tresource");
		}
		try {
			// The class is loaded reflectively and needs a public no-argument constructor; any
			// failure here, including a ClassCastException from a class that is not a
			// MetadataValidator, is rethrown with the underlying message.
			validator = (MetadataValidator) Class.forName(validatorClass).newInstance();
		} catch (Exception e) {
			throw new BaseTeamsException("message.error.metadata.admin.validator.instantiate.error", e.getLocalizedMessage());
		}

		// Only the Eldanex validator receives the storage context; other implementations get just
		// the configuration, reference data and session.
		if (validator instanceof EldanexMetadataValidator) {
			EldanexMetadataValidator amv = (EldanexMetadataValidator) validator;
			amv.setStorageContext(request.getStorageContext());
		}
		//Retrieve metadata reference data
		RetrieveMetadataReferenceDataTask retrieveRefDatTask = new RetrieveMetadataReferenceDataTask();
		TaskResult retrieveRefDatTaskResult = retrieveRefDatTask.execute(request, session);
		MetadataReferenceData metadataReferenceData = (MetadataReferenceData) retrieveRefDatTaskResult.getResultObject();
		validator.validateMetadata(_metadataConfiguration, metadataReferenceData, session);

		TaskResult result = new TaskResult();
		List<MetadataValidationMessage> messages;
		// A null message list from the validator is replaced by an empty list, so the delta task
		// always receives a list.
		if (validator.getValidationMessages() == null) {
			messages = new ArrayList<MetadataValidationMessage>();
		} else {
			messages = validator.getValidationMessages();
		}
		// remove validation message for items that has been updated
		GetMetadataConfigurationDeltasTask deltasTask = new GetMetadataConfigurationDeltasTask(_metadataConfiguration, messages);
		TaskResult<List<MetadataValidationMessage>> deltaResult = deltasTask.execute(request,
		        session);
		List<MetadataValidationMessage> deltaList = deltaResult.getResultObject();
		result.setResultObject(deltaList);

		log.trace("<<<ExecuteTask");
		return result;

	}
}
