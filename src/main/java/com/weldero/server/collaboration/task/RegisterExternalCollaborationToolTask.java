/*
 * Registers a new external collaboration tool. The configured service class is instantiated to
 * prove it implements ExternalCollaborationService, duplicate tool and credential names are
 * rejected, the client secret is encrypted into a separate credentials record, and the tool is
 * stored with a reference to that record. Metadata field mappings are then saved against the new
 * tool id, and other cluster nodes are told to clear their COLLABORATION_INFO and ACTIVITY_INFO
 * cache categories. The client id and secret are blanked on the tool object before it is stored
 * and returned, so they are kept only in the credentials record.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.cache.CacheConstants;
import com.eldanex.cache.CacheManagerBroadcastHelper;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.collaboration.CollaborationCredentials;
import com.weldero.collaboration.ExtCollToolMetaMapping;
import com.weldero.collaboration.ExternalCollaborationService;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.ExtCollToolMetaMappingEntity;
import com.weldero.server.collaboration.entity.ExternalCollaborationToolEntity;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to register external collaboration tool.
 */
public class RegisterExternalCollaborationToolTask extends TeamsTask<ExternalCollaborationTool>{
    
    private static final Log log = LogFactory.getLog(RegisterExternalCollaborationToolTask.class);  
    /**
     * The caller's object is changed in place: its client id and secret are emptied, its credId
     * and id are set, and this same instance becomes the result.
     */
    private ExternalCollaborationTool externalCollaborationTool;
    
    public RegisterExternalCollaborationToolTask(ExternalCollaborationTool externalCollaborationTool) {
        this.externalCollaborationTool = externalCollaborationTool;
    }

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        // Name, client id and client secret must be present; the service class name is not checked
        // here, so a null one fails in Class.forName and is reported as the instantiation error
        // below.
        super.assertParameterNotNull("externalCollaborationTool", externalCollaborationTool);
        super.assertParameterNotNull("externalCollaborationTool Name", externalCollaborationTool.getName());
        super.assertParameterNotNull("externalCollaborationTool Client ID", externalCollaborationTool.getClientId());
        super.assertParameterNotNull("externalCollaborationTool Client Secret", externalCollaborationTool.getClientSecret());         
    }

    @Override
    protected TaskResult<ExternalCollaborationTool> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
        log.trace(">>executeTask()");   
        TaskResult<ExternalCollaborationTool> taskResult = new TaskResult<ExternalCollaborationTool>();
        
        log.debug("Registering external collaboration tool. Name - " + externalCollaborationTool.getName());     
               
        //Verify whether the implementation class is applicable        
        Object obj = null;
        try{
        	// Loading needs a public no-argument constructor; any failure, including an unknown
        	// class name, is wrapped as COLLABORATION_SERVICE_INSTANTIATION_FAILED.
        	obj = Class.forName(externalCollaborationTool.getServiceImplClass()).newInstance();
        }catch(Exception e){
        	throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_INSTANTIATION_FAILED, "External collaboration service class does not exists." ,e);
        }
        // A class that loads but does not implement ExternalCollaborationService gets its own
        // error code, COLLABORATION_SERVICE_CLASS_IS_INVALID.
        if(obj != null && (!(obj instanceof ExternalCollaborationService))){
            throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_CLASS_IS_INVALID,"The implementation class is invalid.");            
        }
        
        // check if the system already contains a collaboration tool with the same name
		List<ExternalCollaborationToolEntity> ectlist = CollaborationStorageManager.getInstance().isDuplicateCollaborationTool(externalCollaborationTool.getName(), request.getStorageContext());
		// Any existing tool returned for this name stops registration before anything is written.
		if (ectlist.size() > 0){
			// received collaboration object with duplicate name - cant proceeed further
			throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_DUPLICATE_NAME);
		}        
        //Prepare credentials entity
        if(externalCollaborationTool.getClientSecret() != null){
        	// Credentials are kept as a separate record, with the client id as the auth key and
        	// the encrypted client secret as the auth value, named after the tool.
        	CollaborationCredentialsEntity collaborationCredentialEntity = new CollaborationCredentialsEntity();
            CollaborationCredentials credentials = new CollaborationCredentials();
            credentials.setDescription(externalCollaborationTool.getName() + " Collaboration tool credentials");
            credentials.setAuthKey(externalCollaborationTool.getClientId());
            credentials.setAuthValue(CollaborationUtils.encryptString(externalCollaborationTool.getClientSecret()));
            credentials.setCredentialName(externalCollaborationTool.getName());
            credentials.setCreateDate(new Date());   
            collaborationCredentialEntity.setCredentials(credentials);        
                   
            ///To verify that CollaborationCredentials entity with same name already exists, do not continue further for duplicate entity
            CollaborationCredentialsEntity existingCredEntity = CollaborationCredentialsManager.getInstance().retrieveCollaborationCredentialsByName(credentials.getCredentialName(), request.getStorageContext());
            // An existing credentials record with the same name blocks registration; because
            // credentials take the tool's name, this check mirrors the tool-name check above.
            if(existingCredEntity != null && existingCredEntity.getEntityId() != null){
            	 throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_CREDENTIALS_DUPLICATE_NAME);           
            }
            
            //Register the collaboration credentials
            collaborationCredentialEntity = CollaborationCredentialsManager.getInstance().registerCollaborationCredentials(collaborationCredentialEntity, request.getStorageContext());
            
            //Set the client Id and client secret to external tool pojo object as empty values
            externalCollaborationTool.setClientId("");
            // Blanking happens after the credentials are saved and before the tool is stored, so
            // the tool record keeps only the credId link to them.
            externalCollaborationTool.setClientSecret("");
            // credId is set only when the saved credentials entity came back with an id.
            if(collaborationCredentialEntity.getId() != null){
            	externalCollaborationTool.setCredId(collaborationCredentialEntity.getId());
            }
        }        
        
      //Create external collaboration tool entity object
        ExternalCollaborationToolEntity externalCollaborationToolEntity = new ExternalCollaborationToolEntity();
        externalCollaborationToolEntity.setExternalCollaborationTool(externalCollaborationTool);  
        
        //Save external collaboration tool
        externalCollaborationToolEntity = CollaborationStorageManager.getInstance().registerExternalCollaborationTool(externalCollaborationToolEntity, request.getStorageContext());
        // The generated id is copied back because the mapping entities below need it as their tool
        // id.
        externalCollaborationTool.setId(externalCollaborationToolEntity.getId());
        
        //Save external collaboration tool metadata mappings, if any
        if(externalCollaborationTool.getExtCollToolMetaMappings()!= null && externalCollaborationTool.getExtCollToolMetaMappings().size() > 0){
            log.debug("Saving external collaboration tool meta mappings.");
            // Each mapping pairs a field id with the tool's own field id, and all of them are
            // saved in one call; a null or empty mapping list skips this step.
            List<ExtCollToolMetaMappingEntity> extCollToolMetaMappingEntities = new ArrayList<ExtCollToolMetaMappingEntity>();
            for (ExtCollToolMetaMapping extCollToolMetaMapping : externalCollaborationTool.getExtCollToolMetaMappings()) {
                ExtCollToolMetaMappingEntity extCollToolMetaMappingEntity = new ExtCollToolMetaMappingEntity();
                extCollToolMetaMappingEntity.setToolId(externalCollaborationTool.getId());
                extCollToolMetaMappingEntity.setFieldId(extCollToolMetaMapping.getFieldId());
                extCollToolMetaMappingEntity.setToolFieldId(extCollToolMetaMapping.getToolFieldId());
                extCollToolMetaMappingEntities.add(extCollToolMetaMappingEntity);
            }    
            
            CollaborationStorageManager.getInstance().saveOrUpdateExtCollToolMetaMappings(extCollToolMetaMappingEntities, request.getStorageContext());
        }
        
      //Clears the cache categories in across nodes in cluster
        CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER,
				new String[] { "COLLABORATION_INFO", "ACTIVITY_INFO" });
		// Broadcast to other nodes in the cluster to clear their cache
		// categories
		cachemanagerbroadcasthelper.clearRemoteCacheCategories();
        
        // The returned object carries the new id and credId, but empty strings for client id and
        // secret.
        taskResult.setResultObject(externalCollaborationTool);
        log.trace(">>executeTask()");
        return taskResult;
    }

   
}
