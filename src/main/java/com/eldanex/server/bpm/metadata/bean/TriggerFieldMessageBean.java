/*
 * Listens on a JMS topic for messages that carry serialized trigger field collections and a user
 * id, and starts the configured BPM processes for the fields that changed. onMessage loads the
 * process-to-field mapping, deserializes the collections, opens a session that acts as the
 * message's user and hands everything to runTriggerFieldProcess. That method keeps only the fields
 * each process is configured for and builds a map from process name to filtered collections;
 * initiateProcess then turns each entry into a process instance. Every task call shares one
 * TaskRequest, whose storage context onMessage closes last, after the user session has been logged
 * out.
 */
package com.eldanex.server.bpm.metadata.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.bpm.BPMService;
import com.eldanex.bpm.ProcessDefinition;
import com.eldanex.bpm.context.ContextConstants;
import com.eldanex.bpm.context.ProcessContextFactory;
import com.eldanex.bpm.context.TriggerFieldProcessContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.trigger.MetadataTriggerField;
import com.eldanex.metadata.trigger.TriggerFieldCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.bpm.factory.BPMServiceFactoryImpl;
import com.eldanex.server.bpm.task.RetrieveProcessDefinitionByNameTask;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateSecuritySessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.ActivationConfigProperty;
import javax.ejb.MessageDriven;
import javax.ejb.MessageDrivenContext;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * An asynchronous message listener used to process trigger field changes and initiate a workflow.
 */
@MessageDriven(name = "BpmTriggerFieldMessageBean", activationConfig = {
		@ActivationConfigProperty(propertyName = "destination", propertyValue = "jms/eldanex/trigger-field-content"),
		@ActivationConfigProperty(propertyName = "destinationType", propertyValue = "javax.jms.Topic") })
@Resources(value = {
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", mappedName = "java:/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", mappedName = "java:/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", mappedName="java:global/jms/TEAMS/events"),
		 })
public class TriggerFieldMessageBean implements MessageListener
{
    private final static Log log = LogFactory.getLog(TriggerFieldMessageBean.class);
    
    // Injected by the container; exposed to subclasses through getMessageDrivenContext.
    @Resource private MessageDrivenContext _context;
        
    protected MessageDrivenContext getMessageDrivenContext() { return this._context; }

    public void onMessage(Message message)
    {
    	log.info("Processing TriggerFieldMessage received.");
        TaskRequest taskRequest = new TaskRequest();
        TriggerFieldCollection[] triggerFieldCollections = null;
    	SecuritySession internalSession = null;
    	Collection<ProcessToFields> fieldMappingMap = null;
    	UserIdentifier userId = null;
    	try {
            // The mapping is parsed again for every message. A parse failure is only logged, which
            // leaves the map null and sends control to the warning branch below.
            fieldMappingMap = this.getProcessToFieldCollection();
    	} catch(BaseTeamsException e1) {
    		log.error("Unable to get configuration for TriggerFieldMessageBean.", e1);
    	}
    	// With no configured processes, the message is dropped without its payload being read and
    	// no session is created.
    	if (fieldMappingMap == null || fieldMappingMap.size() == 0) {
    		log.warn("No configuration for TriggerFieldMessageBean, no process will execute.");
    	} else {
	        try {
	            // A message that is not a MapMessage fails this cast, and the catch below logs it
	            // like any other error.
	            MapMessage mapMessage = (MapMessage)message;
	            
	            triggerFieldCollections = deserializeMapMessage(mapMessage);
	            
            	// The "UserId" string names the user whose change caused the message, and the new
            	// session acts as that user.
            	userId = new UserIdentifier(mapMessage.getString("UserId"));
	            internalSession = this.createImpersonatedSecuritySession(taskRequest, userId);
	                        
	            runTriggerFieldProcess(triggerFieldCollections, fieldMappingMap, taskRequest, internalSession);
	        }
	        catch(Throwable t)
	        {
	        	// Every Throwable is caught and logged here, so nothing propagates out of
	        	// onMessage.
	        	log.error("Unable to process async export for message " + message + ": ", t);
			}
	        finally
	        {
	            try 
	            {
	              try
	              {
	              // Logout runs only when a session was actually created. If the user lookup or
	              // session creation threw, internalSession is still null and there is nothing to
	              // log out.
	              if (userId != null && internalSession != null)
	            	{
	            	  log.debug("logging out the new session created ");
	            	  LogoutCleanupTask logoutTask = new LogoutCleanupTask(internalSession.getId(),userId.getTeamsId());
	                  logoutTask.execute(taskRequest, internalSession);
	                  log.debug("logged out the new session created ");
	            	}
	              }
	              finally
	              {
	                // The nested finally closes the storage context even when the logout task
	                // throws.
	                taskRequest.getStorageContext().close();	                
	              }
	            }
	            catch(BaseTeamsException e)
	            {
	                // Only BaseTeamsException is handled here; other exceptions from logout or
	                // close leave onMessage.
	                log.warn("An error occurred while closing connections");
	                LogUtils.logException(e, null, false);
	            }
	        }
    	}
    }
    
    // Returns null when the "TriggerFieldCollection" entry holds no bytes; otherwise it
    // deserializes an array of collections.
    protected TriggerFieldCollection[] deserializeMapMessage(MapMessage mapMessage) throws IOException, ClassNotFoundException, JMSException {
        TriggerFieldCollection[] triggerFieldCollections = null;
    	byte[] bytes = mapMessage.getBytes("TriggerFieldCollection");
    	if (bytes != null) {
    		triggerFieldCollections = (TriggerFieldCollection[])ObjectSerializationUtils.deserializeObject(bytes);
    	}
    	return triggerFieldCollections;
    }
    
    // For each configured process, each incoming collection is reduced to the fields that match
    // one of the process's field/model pairs. For example, take a process configured with F1 (no
    // model) and F2 (model M1), and a collection for asset A with F1 and F2 both under model M2.
    // F1 is kept because its pair has no model, and F2 is dropped because M2 is not M1. The result
    // is a new collection for A that holds only F1.
    protected void runTriggerFieldProcess(TriggerFieldCollection[] triggerFieldCollections, Collection<ProcessToFields> fieldMappingMap, 
    		TaskRequest request, SecuritySession session) throws BaseTeamsException {
    	
    	// Keyed by process name. A second configuration entry with the same name replaces the
    	// first one's data.
    	HashMap<String, TriggerFieldCollection[]> processData = new HashMap<String, TriggerFieldCollection[]>();
		// configured list of fields and models for each process
    	for (ProcessToFields processToField : fieldMappingMap) {
    		Collection<FieldAndModel> fieldsToPassToProcess = processToField.getFieldAndModels();
    		if (fieldsToPassToProcess !=null && fieldsToPassToProcess.size() > 0) {
    			List<TriggerFieldCollection> tFieldCollection = new ArrayList<TriggerFieldCollection>();
    			TriggerFieldCollection triggerFieldCollection = null;	    		
    			List<MetadataTriggerField> metadataTriggerFieldList = null;
    			for (int i = 0; i < triggerFieldCollections.length; i++) {
    				MetadataTriggerField[] metadataTriggerFields = triggerFieldCollections[i].getMetadataTriggerFields();
    				// Each incoming collection gets a fresh list, so matches never mix across
    				// assets.
    				metadataTriggerFieldList = new ArrayList<MetadataTriggerField>();
    			// Configured pairs form the outer loop, so a field that matches two pairs is added
    			// twice.
    			for (FieldAndModel fieldAndModel: fieldsToPassToProcess) {
    				for (int j = 0; j < metadataTriggerFields.length; j++) {
						TeamsIdentifier fieldId = metadataTriggerFields[j].getMetadataFieldId();
						TeamsIdentifier modelId = metadataTriggerFields[j].getModelId();
						if (fieldId.equals(fieldAndModel.getFieldId())) {
							if (meetsModelRequriement(fieldAndModel, modelId)) {
								metadataTriggerFieldList.add(metadataTriggerFields[j]);
							}
						}
    				}
    			}   				
    			// A collection with no matching fields contributes nothing to this process.
    			if (metadataTriggerFieldList!=null && metadataTriggerFieldList.size() > 0) {
    				triggerFieldCollection = new TriggerFieldCollection();
		            triggerFieldCollection.setAssetId(triggerFieldCollections[i].getAssetId());
		            triggerFieldCollection.setMetadataTriggerFields(metadataTriggerFieldList.toArray(new MetadataTriggerField[0]));
		            triggerFieldCollection.setModelId(triggerFieldCollections[i].getModelId());		            
		            tFieldCollection.add(triggerFieldCollection);		            
    			}
			}
    			// This variable is assigned only when some collection matched, so a process with
    			// no matches is left out of processData.
    			if (triggerFieldCollection!=null) {
    				processData.put(processToField.getProcessName(), tFieldCollection.toArray(new TriggerFieldCollection[0]));
    			}
    		}		
    	}
		this.initiateProcess(processData, request, session);
    }
    
	// A configured pair without a model accepts a field under any model. Otherwise the field's
	// model id must equal the configured one.
	private boolean meetsModelRequriement(FieldAndModel fieldAndModel,
			TeamsIdentifier modelId) {
		//if the model is null, then just return true
		boolean result = true;
		if (fieldAndModel.getModelId() != null) {
			result = fieldAndModel.getModelId().equals(modelId);
		}			
		return result;
	}

	// Each process gets its own context. A process whose definition cannot be loaded is skipped,
	// and the remaining ones still start.
	protected void initiateProcess(HashMap<String,TriggerFieldCollection[]> processData, TaskRequest request, SecuritySession session) throws BaseTeamsException {
		for (String processName:processData.keySet()) {
	        // The process context for the process instance that will be launched
			TriggerFieldProcessContext context = (TriggerFieldProcessContext)ProcessContextFactory.getInstance().createContext(ContextConstants.TRIGGERFIELD_PROCESS_CONTEXT, session);
			ProcessDefinition processDefinition = null;
			processDefinition = retriveProcessDefinition(context, request, session, processName);
			if (processDefinition!=null) {
				TriggerFieldCollection[]  triggerFieldCollections = processData.get(processName);
				
				List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();			
				for (TriggerFieldCollection triggerFieldColl :triggerFieldCollections) {
					// Only the asset id list leaves out nulls; the full collection array,
					// including entries with a null asset id, is still set on the context.
					if (triggerFieldColl.getAssetId() != null) { //only add non-null asset ids
						assetIds.add(triggerFieldColl.getAssetId());
					}
				}
				context.setAssetIds(assetIds);
				context.setTriggerFieldCollections(triggerFieldCollections);
				
				// The service is obtained for the login name of the session acting as the
				// message's user, so the instance is created as that user.
				BPMService bpmService = BPMServiceFactoryImpl.getInstance().getBPMService(session.getLoginName(), session);

				//create the process instance from the process definition id and the context
				bpmService.instantiateProcess(processDefinition.getId(), context);    
				
				log.info("Initiating process " + processName + " triggered from changed made by user " + session.getLoginName());
			}
		}
	}

    // Any BaseTeamsException is logged and turned into a null result, which initiateProcess treats
    // as "skip this process".
    private ProcessDefinition retriveProcessDefinition(TriggerFieldProcessContext context, 
    		TaskRequest request, SecuritySession session, String processName) {
    	ProcessDefinition processDefinition = null;
    	RetrieveProcessDefinitionByNameTask processDefTask;
		try {
	        log.debug("Loading process definition for process: " + processName);
			processDefTask = new RetrieveProcessDefinitionByNameTask(processName,context);
			processDefinition = processDefTask.execute(request, session).getResultObject();
		} catch (BaseTeamsException e) {
    		log.error("Unable to load process definition : " + processName, e);
		}
		return  processDefinition;
	}
	
	// The user is loaded first, and the session is then created for that user. Both tasks run with
	// a null session because no session exists yet, and both share the caller's TaskRequest.
	protected SecuritySession createImpersonatedSecuritySession(TaskRequest taskRequest, UserIdentifier userId) throws BaseTeamsException {
    	log.debug("Retrieving teams user for " + userId);
    	RetrieveTeamsUsersTask getUserTask = new RetrieveTeamsUsersTask(new UserIdentifier[]{userId});
    	// Takes the first user in the result, which matches the single id passed in.
    	TeamsUser user = getUserTask.execute(taskRequest, null).getResultObject()[0];
    	
    	log.debug("creating new user session for " + userId);
    	CreateSecuritySessionTask sessionTask = new CreateSecuritySessionTask(user);
    	SecuritySession internalSession = sessionTask.execute(taskRequest, null).getResultObject();
    	log.debug("created new session for the user");
		return internalSession;
	}
	
	// An overridable hook that currently delegates to the XML mapping parser.
	protected Collection<ProcessToFields> getProcessToFieldCollection() throws BaseTeamsException {
		return parseMappingFileIntoProcessToFieldCollection();
	}
	
	protected Collection<ProcessToFields> parseMappingFileIntoProcessToFieldCollection() throws BaseTeamsException {
		// A new parser is built on each call, so configuration changes are picked up with the next
		// message.
		FieldMappingXMLParser fieldParser = new FieldMappingXMLParser();
		return fieldParser.parseFieldMappingsXML();
	}
}
