/*
 * Validates a metadata configuration and returns the list of changes that importing it would
 * cause. The configuration arrives either as an object or as XML, which executeTask unmarshals
 * through JAXB. The validator class is read from system settings and created by reflection. It is
 * given the storage context when it is an EldanexMetadataValidator and run with reference data
 * from RetrieveMetadataReferenceDataTask. Its messages, or an empty list, go to
 * GetMetadataConfigurationDeltasTask, whose result becomes this task's result. If no validator
 * class is configured, the task fails.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.validation.EldanexMetadataValidator;
import com.eldanex.server.metadata.validation.MetadataValidator;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.xml.jaxb.util.JaxbSerializationUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ValidateMetadataConfigurationTask extends TeamsTask<List<MetadataValidationMessage>>{

  private static final Log log = LogFactory.getLog(ValidateMetadataConfigurationTask.class);
  
  /**
   * Each constructor sets only one of these two fields; the XML form is converted into this field
   * on execution, so a later run reuses the parsed object.
   */
  private MetadataConfiguration _metadataConfiguration = null;
  private String _xmlMetadataConfiguration = null;
  
  public ValidateMetadataConfigurationTask(String xmlMetadataConfig)
  {
    _xmlMetadataConfiguration = xmlMetadataConfig;
  }
  
  public ValidateMetadataConfigurationTask(MetadataConfiguration metadataConfig)
  {
    _metadataConfiguration = metadataConfig;
  }
  
 
  
  @Override
  protected TaskResult<List<MetadataValidationMessage>> executeTask(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {
    log.trace(">>>ExecuteTask");
    
    if(_metadataConfiguration == null)
    {
      // The deserializer returns a JAXBElement wrapper, so the configuration is taken from its
      // value.
      JAXBElement element = (JAXBElement)JaxbSerializationUtil
          .deserializeObjectFromString(_xmlMetadataConfiguration, MetadataConfiguration.class);
      
      _metadataConfiguration = (MetadataConfiguration) element.getValue();
    }
    
    // Read from the METADATA / VALIDATOR settings; a null or empty value leads to the exception at
    // the end of the method.
    String validatorClass = SystemSettingTaskHelper.getSystemSetting("METADATA", 
        "VALIDATOR", "METADATA_VALIDATOR_CLASS")  ;
    MetadataValidator validator = null;
    EldanexMetadataValidator eldanexValidator = null;
    
    if(validatorClass != null && !"".equals(validatorClass))
    {
      try
      {
        // Requires an accessible no-argument constructor. Any failure here, including a
        // ClassCastException for a class that is not a MetadataValidator, is rethrown as
        // BaseTeamsException carrying the cause's message.
        validator = (MetadataValidator) Class.forName(validatorClass).newInstance();
      }
      catch(Exception e)
      {
        throw new BaseTeamsException("message.error.metadata.admin.validator.instantiate.error", 
            e.getLocalizedMessage());
      }
      
      //For eldanex validation you need to have database connection
      if(validator instanceof EldanexMetadataValidator)
      {
        EldanexMetadataValidator amv = (EldanexMetadataValidator) validator;
        // Set before validateMetadata is called below; other validator types get no storage
        // context.
        amv.setStorageContext(request.getStorageContext());
      }
      
      RetrieveMetadataReferenceDataTask retrieveRefDatTask = 
        new RetrieveMetadataReferenceDataTask();
      // Reference data is fetched with the same request and session, so it reads from the same
      // storage context as validation.
      TaskResult retrieveRefDatTaskResult = retrieveRefDatTask.execute(request, session);
      MetadataReferenceData metadataReferenceData = 
        (MetadataReferenceData) retrieveRefDatTaskResult.getResultObject();
      
      validator.validateMetadata(_metadataConfiguration, metadataReferenceData, session);
     
      
      TaskResult result = new TaskResult();
      
      List<MetadataValidationMessage> messages;
      // A null message list becomes an empty list, so the deltas task always receives a list.
      if(validator.getValidationMessages() == null)
      {
        messages = new ArrayList<MetadataValidationMessage>();
      }
      else
      {
        messages = validator.getValidationMessages();
      }

      //now that we validated the metadata configuration, we want to figure out
      //what changes are going to happen after the import
      GetMetadataConfigurationDeltasTask deltasTask = 
        new GetMetadataConfigurationDeltasTask(_metadataConfiguration, messages);
      // The returned list replaces the validation messages as the result; the deltas task received
      // those messages at construction.
      TaskResult<List<MetadataValidationMessage>> deltaResult =  
        deltasTask.execute(request, session);
      List<MetadataValidationMessage> deltaList = deltaResult.getResultObject();
      result.setResultObject(deltaList);
      
      
      log.trace("<<<ExecuteTask");
      return result;
    }
    else
    {
      throw new BaseTeamsException("message.error.metadata.admin.missing.tresource.validator.entry", 
          "Metadata validator class not configured in Tresource");
    }
  }

  /**
   * No checks here; whether a configuration was supplied only matters once executeTask runs.
   */
  @Override
  protected void validateRequestAndParameters(TaskRequest request,
      SecuritySession session) throws BaseTeamsException
  {

  }
}
