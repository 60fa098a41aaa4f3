/*
 * Listens on a JMS topic for serialized trigger field collections and starts custom jobs from
 * them, acting as the user named in each message. For every message, onMessage first loads the
 * job-to-field mapping and does nothing more if the mapping is missing or empty. Otherwise it
 * deserializes the collections and opens an impersonated session for the user. runTriggerFieldJob
 * filters the collections per mapped job type, and initiateJob creates and executes one job per
 * type. A single TaskRequest is shared by every task call for the message, and it is closed in the
 * finally block after the session is logged out.
 */
package com.weldero.server.job.metadata.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.io.ObjectSerializationUtils;
import com.eldanex.common.utils.LogUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.trigger.MetadataTriggerField;
import com.eldanex.metadata.trigger.TriggerFieldCollection;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.security.session.task.CreateSecuritySessionTask;
import com.eldanex.server.security.session.task.LogoutCleanupTask;
import com.eldanex.server.user.task.RetrieveTeamsUsersTask;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;
import com.weldero.job.JobClass;
import com.weldero.job.JobContext;
import com.weldero.job.JobRequest;
import com.weldero.job.context.ListContextWrapper;
import com.weldero.server.job.task.CreateAndInitiateJobTask;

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
 * Topic subscription, so each message published to this destination is delivered to onMessage.
 */
@MessageDriven(
	activationConfig={
			@ActivationConfigProperty(
					propertyName="destination", propertyValue="java:global/jms/eldanex/trigger-field-content"),
					@ActivationConfigProperty(
							propertyName="destinationType", propertyValue="javax.jms.Topic")
	})
@Resources({
	// Maps component-local resource names to server lookups for the bean's naming environment;
	// none of them is injected into a field here.
	@Resource(
			type=DataSource.class, name = "jdbc/teamsdb",
			lookup = "java:jboss/jdbc/teamsdb"),
	@Resource(
			type=ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory",
			lookup = "java:jboss/jms/JmsXA"),
	@Resource(
			type=Destination.class, name = "jms/eldanex/EventDest",
			lookup = "java:global/jms/TEAMS/events"),
})
public class TriggerFieldMessageBean implements MessageListener {

    private static final Log log = LogFactory.getLog(TriggerFieldMessageBean.class);

    // Container-injected context, exposed only through the getter below.
    @Resource
    private MessageDrivenContext _context;

    protected MessageDrivenContext getMessageDrivenContext(){
        return this._context;
    }

    // Never throws: a mapping failure is logged and treated like an empty mapping, and any
    // Throwable from processing is logged and swallowed.
    public void onMessage(Message message) {
        log.info("Processing TriggerFieldMessage received.");
        TaskRequest taskRequest = new TaskRequest();
        TriggerFieldCollection[] triggerFieldCollections = null;
        SecuritySession internalSession = null;
        Collection<JobToFields> fieldMappingMap = null;
        UserIdentifier userId = null;
        try {
            fieldMappingMap = this.getJobToFieldCollection();
        } catch (BaseTeamsException e1) {
            log.error("Unable to get configuration for TriggerFieldMessageBean.",e1);
        }
        if(fieldMappingMap == null || fieldMappingMap.size()==0){
            log.warn("No configuration for TriggerFieldMessageBean, no job will execute.");
        }else {
        	
	        try {
	
	            // A message that is not a MapMessage fails this cast, and the catch block below
	            // logs it.
	            MapMessage mapMessage = (MapMessage) message;
	            triggerFieldCollections = this.deserializeMapMessage(mapMessage);
	
	            // create run as session, set internalSession.
	            userId = new UserIdentifier(mapMessage.getString("UserId"));
	            // Everything from here on runs with the impersonated session, which is why logout
	            // is tied to both userId and internalSession being set.
	            internalSession = this.createImpersonatedSecuritySession(taskRequest, userId);
	            if (LogUtils.IS_SESSION_LOGGING_ENABLED) LogUtils.setSessionLogData(internalSession, "ASYNC-SERVER");
	            // Use internalSession to execute job - each job fires a CreateAndInitiateJobTask
	            this.runTriggerFieldJob(triggerFieldCollections, fieldMappingMap, taskRequest, internalSession);
	
	        } catch (Throwable t) {
	            log.error("An error occured while processing trigger field message " + message + ": ", t);
	        }finally {
	            // The nested try closes the storage context even if logout throws, and a
	            // BaseTeamsException from either step is only logged. Session log data is cleared
	            // only after that.
	            try {
	                try {
	                if (userId != null && internalSession != null) {
	                    log.debug("logging out the new session created ");
	                    new LogoutCleanupTask(internalSession.getId(), userId.getTeamsId()).execute(taskRequest, internalSession);
	                    log.debug("logged out the new session created ");
	                }
	                } finally {
	                taskRequest.getStorageContext().close();    
	                }
	            }catch(BaseTeamsException e){
	                log.warn("An error occurred while closing connections");
	                LogUtils.logException(e, null, false);
	            }
	            if (LogUtils.IS_SESSION_LOGGING_ENABLED) LogUtils.clearSessionLogData("ASYNC-SERVER");
	        }
        }
    }

    /**
     * Deserialize the TriggerFieldCollection array from the map message.
     *
     * @param mapMessage - a map message with the TriggerFieldCollection array seralized in byte[] format.
     * @return the TriggerFieldCollection array populated with data from the mapMessage, or null if it has no bytes
     * @throws IOException if the bytes can't be read
     * @throws ClassNotFoundException if the TriggerFieldCollection can not be deserialized.
     * @throws JMSException if the mapMessage can't be read
     */
    protected TriggerFieldCollection[] deserializeMapMessage(MapMessage mapMessage) throws IOException,
            ClassNotFoundException, JMSException {
        // Stays null when the message carries no bytes under the TriggerFieldCollection key.
        TriggerFieldCollection[] triggerFieldCollections = null;
        byte[] bytes = mapMessage.getBytes("TriggerFieldCollection");
        if (bytes != null) {
            triggerFieldCollections = (TriggerFieldCollection[]) ObjectSerializationUtils.deserializeObject(bytes);
        }
        return triggerFieldCollections;
    }

    // For each mapping entry with fields, builds filtered copies of the incoming collections that
    // keep only the matching trigger fields. Example: a collection holds F1 (model M1) and F2
    // (model M2), and the entry maps (F1, no model) and (F2, M1). F1 is kept because no model
    // means any model, and F2 is dropped because M2 is not M1. The result is one collection
    // holding F1, with the source's asset and model ids.
    protected void runTriggerFieldJob(TriggerFieldCollection[] triggerFieldCollections,
    		Collection<JobToFields> fieldMappingMap,TaskRequest request, SecuritySession session) throws BaseTeamsException {

        HashMap<String,TriggerFieldCollection[]> jobData = new HashMap<String,TriggerFieldCollection[]>();

        for(JobToFields processToField: fieldMappingMap)
        {
        	Collection<FieldAndModel> fieldsToPassToProcess = processToField.getFieldAndModels();

            if(fieldsToPassToProcess!=null && fieldsToPassToProcess.size() >0)
            {
            	List<TriggerFieldCollection> tFieldCollection = new ArrayList<TriggerFieldCollection>();
            	TriggerFieldCollection triggerFieldCollection=null;
                List<MetadataTriggerField> metadataTriggerFieldList=null;
                for (int i = 0; i < triggerFieldCollections.length; i++) {
                    MetadataTriggerField[] metadataTriggerFields = triggerFieldCollections[i].getMetadataTriggerFields();
                    // A fresh list per incoming collection, so matches never leak between assets.
                    metadataTriggerFieldList = new ArrayList<MetadataTriggerField>();
	                // The loop runs over mapping fields first and trigger fields second, so a
	                // trigger field that matches two FieldAndModel entries is added twice.
	                for(FieldAndModel fieldAndModel: fieldsToPassToProcess){
	                    for (int j = 0; j < metadataTriggerFields.length; j++) {
		                    TeamsIdentifier fieldId = metadataTriggerFields[j].getMetadataFieldId();
		                    TeamsIdentifier modelId = metadataTriggerFields[j].getModelId();

	                        if (fieldId.equals(fieldAndModel.getFieldId()) && meetsModelRequriement(fieldAndModel, modelId)) {
	                            metadataTriggerFieldList.add(metadataTriggerFields[j]);
	                        }
	                    }
	                }
	                // Only collections with at least one match are copied. Asset id and model id
	                // come from the source collection.
	                if(metadataTriggerFieldList!=null && metadataTriggerFieldList.size() >0 )
	                {
	                	triggerFieldCollection = new TriggerFieldCollection();
	                	triggerFieldCollection.setAssetId(triggerFieldCollections[i].getAssetId());
	            		triggerFieldCollection.setMetadataTriggerFields(metadataTriggerFieldList.toArray(new MetadataTriggerField[0]));
	            		triggerFieldCollection.setModelId(triggerFieldCollections[i].getModelId());		
	                	tFieldCollection.add(triggerFieldCollection);
	                }
                }
                // Non-null only if some collection matched for this entry. If two entries share a
                // job type, the later put replaces the earlier data.
                if(triggerFieldCollection !=null){
	                jobData.put(processToField.getJobType(), tFieldCollection.toArray(new TriggerFieldCollection[0]));
                }
            }
        }

        this.initiateJob(jobData, request, session);
    }

    // A mapping entry with no model id accepts any model; otherwise the ids must be equal.
    private boolean meetsModelRequriement(FieldAndModel fieldAndModel, TeamsIdentifier modelId){
        boolean result = true;
        if(fieldAndModel.getModelId()!=null){
            result = fieldAndModel.getModelId().equals(modelId);
        }
        return result;
    }

    // Starts one job per job type key, in HashMap iteration order. If one job fails with an
    // exception, the remaining types are not started.
    protected void initiateJob(HashMap<String, TriggerFieldCollection[]> jobData,
                               TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Prepare job request and initiate it
        for(String jobType:jobData.keySet()){
            log.info("Initiating job " + jobType + " triggered from changed made by user " + session.getLoginName());
            JobRequest jobRequest = new JobRequest();
            // The initiator login comes from the impersonated session, so jobs appear as started
            // by the user who changed the metadata.
            jobRequest.setInitiatorLoginId(session.getLoginName());
            jobRequest.setJobType(jobType);
    		// The job name is simply the job type.
    		jobRequest.setJobName(jobType);
            // set job class
            jobRequest.setJobClass(JobClass.CUSTOM);
            TriggerFieldCollection[] triggerFieldCollections = jobData.get(jobType);
            // add in asset ids
            // add in trigger field collections
            List<AssetIdentifier> assetIds = new ArrayList<AssetIdentifier>();
            List<TriggerFieldCollection> triggerFieldCollectionList = new ArrayList<TriggerFieldCollection>();
            for(TriggerFieldCollection triggerFieldColl: triggerFieldCollections){
                // Collections without an asset id are still passed on, so the assetIds list can be
                // shorter than the collection list.
                if(triggerFieldColl.getAssetId()!=null){
                    assetIds.add(triggerFieldColl.getAssetId());
                }
                triggerFieldCollectionList.add(triggerFieldColl);
            }
            JobContext jobContext = new JobContext();
            ListContextWrapper<AssetIdentifier> listContextWrapper =  new ListContextWrapper<AssetIdentifier>();
            listContextWrapper.setListData(assetIds);
            // The job reads its input from these two context keys, assetIds and
            // triggerFieldCollection.
            jobContext.getData().put("assetIds", listContextWrapper);
            ListContextWrapper<TriggerFieldCollection> listContextWrapper2 =  new ListContextWrapper<TriggerFieldCollection>();
            listContextWrapper2.setListData(triggerFieldCollectionList);
            jobContext.getData().put("triggerFieldCollection", listContextWrapper2);
            jobRequest.setJobContext(jobContext);
            
            // Create the job task and execute it
            CreateAndInitiateJobTask createAndInitiateJobTask = new CreateAndInitiateJobTask(jobRequest);
            // Each job uses the shared request and impersonated session.
            createAndInitiateJobTask.execute(request, session);
        }
    }

    /**
     * Impersonate user that changed metadata
     *
     * @param taskRequest the request used to run the tasks
     * @param userId the user to impersonate
     * @return a new security session for the user
     * @throws BaseTeamsException if the user can't be retrieved or the session can't be created
     */
    protected SecuritySession createImpersonatedSecuritySession(TaskRequest taskRequest, UserIdentifier userId) throws BaseTeamsException {

        log.debug("Retrieving teams user for "+userId);

        // Runs with a null session because none exists yet. Only the first returned user is used.
        TeamsUser[] teamsUsers =  new RetrieveTeamsUsersTask(new UserIdentifier[] { userId }).execute(taskRequest, null).getResultObject();
        TeamsUser user = teamsUsers[0];

        log.debug("creating new user session for "+userId);
        // The caller owns this session and must log it out; onMessage does this in its finally
        // block.
        SecuritySession internalSession = new CreateSecuritySessionTask(user).execute(taskRequest, null).getResultObject();
        log.debug("created new session for the user");
        return internalSession;
    }
      
    // Called once per message, so the mapping is parsed again on every delivery.
    protected Collection<JobToFields> getJobToFieldCollection() throws BaseTeamsException{
        return this.parseMappingFileIntoProcessToFieldCollection();
    }
	

    
    protected Collection<JobToFields> parseMappingFileIntoProcessToFieldCollection()  throws BaseTeamsException {
    	// A new parser is made for each call, so no parsed state is kept between messages.
    	return new FieldMappingXMLParser().parseFieldMappingsXML();
    }
    
}
