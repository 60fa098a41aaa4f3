/*
 * Saves changes to an existing external collaboration tool after checking its implementation class
 * and its name, then refreshes its credentials, metadata mappings and remote caches. executeTask
 * first instantiates the class named by getServiceImplClass and requires it to implement
 * ExternalCollaborationService, then rejects a name already used by another tool. When a client
 * secret is supplied, the stored credential record is rewritten with the client id and the
 * encrypted secret, and the tool's OAuth tokens are deleted if that record already has an id.
 * Stored metadata mappings are deleted and replaced by those on the tool object, and finally the
 * COLLABORATION_INFO and ACTIVITY_INFO cache categories are cleared on the server topic.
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
 * This class represents task implementation for update external collaboration tool request.
 */
public class UpdateExternalCollaborationToolTask extends TeamsTask<Void> {

	private static final Log log = LogFactory.getLog(UpdateExternalCollaborationToolTask.class);
	
	private ExternalCollaborationTool externalCollaborationTool;
	
	/**
	 * Constructor to create new instance of UpdateExternalCollaborationToolTask.
	 * 
	 * @param externalCollaborationTool
	 * 			External collaboration tool object
	 */
	public UpdateExternalCollaborationToolTask(ExternalCollaborationTool externalCollaborationTool) {
		super();
		this.externalCollaborationTool = externalCollaborationTool;
	}
	
	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#validateRequestAndParameters(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("externalCollaborationTool", externalCollaborationTool);
	}

	/* (non-Javadoc)
	 * @see com.eldanex.server.common.task.TeamsTask#executeTask(com.eldanex.server.common.task.TaskRequest, com.eldanex.security.SecuritySession)
	 */
	@Override
	protected TaskResult<Void> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		if (log.isTraceEnabled()) {
			log.trace(">>executeTask()");	
		}
		TaskResult<Void> taskResult = new TaskResult<Void>();
		if (log.isDebugEnabled()) {
			log.debug("Updating external collaboration tool. Name - " + externalCollaborationTool.getName());
		}
		CollaborationCredentialsEntity collaborationCredentialEntity;
		Object obj = null;
		try {
			// Building an instance through the no-argument constructor shows the class can be
			// loaded and created; any reflective failure, a missing class included, becomes
			// COLLABORATION_SERVICE_INSTANTIATION_FAILED.
			obj = Class.forName(externalCollaborationTool.getServiceImplClass()).newInstance();
		}
		catch (Exception e) {
			throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_INSTANTIATION_FAILED, "External collaboration service class does not exists.", e);
		}
		
		// A class that loads but does not implement ExternalCollaborationService is rejected with
		// its own error code, before anything is written.
		if (obj != null && !(obj instanceof ExternalCollaborationService)) {
			throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_SERVICE_CLASS_IS_INVALID, "The implementation class is invalid.");
		}

		ExternalCollaborationToolEntity externalCollaborationToolEntity = new ExternalCollaborationToolEntity();
		
		// Returns the stored tools with this name; ids are compared through String.valueOf, so a
		// null id on either side compares as "null" instead of throwing. Example: tool 7 keeping a
		// name held only by tool 7 passes, while a name held by tool 9 fails.
		List<ExternalCollaborationToolEntity> ectlist = CollaborationStorageManager.getInstance().isDuplicateCollaborationTool(externalCollaborationTool.getName(), request.getStorageContext());
    	
    	// More than one match, or a single match with a different id, means another tool already
    	// uses this name.
    	if(ectlist.size()>1 || (ectlist.size()==1 && !String.valueOf(ectlist.get(0).getId()).equals(String.valueOf(externalCollaborationTool.getId())))){
    		throw new BaseTeamsException(ErrorCode.COLLABORATION.COLLABORATION_WORKSPACE_DUPLICATE_NAME);
    	}
		
		// A null client secret leaves the stored credentials untouched, so other fields can be
		// updated without resending the secret.
		if(externalCollaborationTool.getClientSecret() != null){
			// The credential record is found by the tool's credId, and the returned entity is
			// dereferenced on the next line, so it must exist.
			collaborationCredentialEntity = CollaborationCredentialsManager.getInstance().retrieveCollaborationCredentialsById(externalCollaborationTool.getCredId(), request.getStorageContext());
			CollaborationCredentials credentials = collaborationCredentialEntity.getCredentials();
			if(credentials == null){
				credentials = new CollaborationCredentials();
			}
			credentials.setDescription(externalCollaborationTool.getName()+ " Collaboration tool credentials");
			credentials.setAuthKey(externalCollaborationTool.getClientId());		
			// Only the secret is encrypted before storing; the client id becomes the auth key as
			// given.
			credentials.setAuthValue(CollaborationUtils.encryptString(externalCollaborationTool.getClientSecret()));
			credentials.setCredentialName(externalCollaborationTool.getName());
			credentials.setLastUpdateDate(new Date());
			collaborationCredentialEntity.setCredentials(credentials);
			
			// The credential record is written, and the tool's OAuth tokens deleted, only when the
			// record already has an id; deleting the tokens right after the update discards those
			// obtained with the previous client credentials.
			if(collaborationCredentialEntity.getId() != null){
				CollaborationCredentialsManager.getInstance().updateCollaborationCredentials(collaborationCredentialEntity, request.getStorageContext());
				DeleteOauthTokensTask deleteOauthTask = new DeleteOauthTokensTask(externalCollaborationTool.getId());
				deleteOauthTask.execute(request, session);
			}
			// The client id and secret are blanked on the tool object before it is saved below, so
			// they are kept only in the credential record and the tool stores just the credential
			// id.
			externalCollaborationTool.setClientId("");
			externalCollaborationTool.setClientSecret("");
			externalCollaborationTool.setCredId(collaborationCredentialEntity.getId());
		}
		
		//Delete and Save Metadata Mapping
		List<ExtCollToolMetaMappingEntity> collabtoolmetadatalist = CollaborationStorageManager.getInstance().retrieveCollaborationMetadataById(externalCollaborationTool.getId(), request.getStorageContext());
		
		if(collabtoolmetadatalist != null && collabtoolmetadatalist.size()>0){
			CollaborationStorageManager.getInstance().deleteExtCollToolMetaMappings(collabtoolmetadatalist, request.getStorageContext());
		}
		
		// The entity takes its id from the tool so the update targets the existing record rather
		// than creating one.
		externalCollaborationToolEntity.setId(externalCollaborationTool.getId());
		externalCollaborationToolEntity.setExternalCollaborationTool(externalCollaborationTool);
		CollaborationStorageManager.getInstance().updateExternalCollaborationTool(externalCollaborationToolEntity, request.getStorageContext());
		
		if (externalCollaborationTool.getExtCollToolMetaMappings() != null && externalCollaborationTool.getExtCollToolMetaMappings().size() > 0) {			
			if (log.isDebugEnabled()) {
				log.debug("Updating external collaboration tool meta mappings.");
			}			
			List<ExtCollToolMetaMappingEntity> extCollToolMetaMappingEntities = new ArrayList<ExtCollToolMetaMappingEntity>();
			for (ExtCollToolMetaMapping extCollToolMetaMapping : externalCollaborationTool.getExtCollToolMetaMappings()) {
				ExtCollToolMetaMappingEntity extCollToolMetaMappingEntity = new ExtCollToolMetaMappingEntity();
				// Each new mapping is tied to the tool by its id and copies the fieldId and
				// toolFieldId pair from the incoming mapping.
				extCollToolMetaMappingEntity.setToolId(externalCollaborationTool.getId());
				extCollToolMetaMappingEntity.setFieldId(extCollToolMetaMapping.getFieldId());
				extCollToolMetaMappingEntity.setToolFieldId(extCollToolMetaMapping.getToolFieldId());
				extCollToolMetaMappingEntities.add(extCollToolMetaMappingEntity);
			}
	
			CollaborationStorageManager.getInstance().saveOrUpdateExtCollToolMetaMappings(extCollToolMetaMappingEntities, request.getStorageContext());
			
			
		}
		// Clearing comes after every write, so the COLLABORATION_INFO and ACTIVITY_INFO categories
		// cleared through the server topic are next filled from the updated tool, credentials and
		// mappings.
		CacheManagerBroadcastHelper cachemanagerbroadcasthelper = new CacheManagerBroadcastHelper(CacheConstants.CACHE_TOPIC_SERVER, 
                new String[] {
                    "COLLABORATION_INFO", "ACTIVITY_INFO"
                });
		cachemanagerbroadcasthelper.clearRemoteCacheCategories();

		if (log.isTraceEnabled()) {
			log.trace("<<executeTask()");	
		}
		return taskResult;
	}
}
