/*
 * Loads every external collaboration tool and returns those that have a credential id, each filled
 * in with client id, client secret and redirect URI, and optionally with field mappings.
 * executeTask first walks the tool entities and indexes qualifying tools by id in a map. An
 * optional second pass uses the same map: it loads all mappings in one storage call and attaches
 * each one to its tool by tool id. The returned list is built from that map, so its order follows
 * HashMap iteration and tools without a credential id are left out. When storage returns null the
 * result object stays unset.
 */
package com.weldero.server.collaboration.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.weldero.collaboration.ExtCollToolMetaMapping;
import com.weldero.collaboration.ExternalCollaborationTool;
import com.weldero.server.collaboration.entity.CollaborationCredentialsEntity;
import com.weldero.server.collaboration.entity.CollaborationCredentialsManager;
import com.weldero.server.collaboration.entity.CollaborationStorageManager;
import com.weldero.server.collaboration.entity.ExtCollToolMetaMappingEntity;
import com.weldero.server.collaboration.entity.ExternalCollaborationToolEntity;
import com.weldero.server.collaboration.utils.CollaborationUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves the external collaboration tools.
 */
public class RetrieveExternalCollaborationToolsTask extends
		TeamsTask<List<ExternalCollaborationTool>> {

	/** Logger */
	private static final Log log = LogFactory
			.getLog(RetrieveExternalCollaborationToolsTask.class);
	
	/**
	 * When true, executeTask also attaches field mappings to each returned tool. It is set by the
	 * constructor.
	 */
	private boolean loadMetaMappings  = false;
	

	public RetrieveExternalCollaborationToolsTask(boolean loadMetaMappings) {
		this.loadMetaMappings = loadMetaMappings;
	}

	/**
	 * No parameters are checked, since the task needs only the request's storage context.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {

	}

	@Override
	protected TaskResult<List<ExternalCollaborationTool>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult<List<ExternalCollaborationTool>> taskResult = new TaskResult<List<ExternalCollaborationTool>>();
		log.debug("Retrieving all the external collaboration tools");
		List<ExternalCollaborationToolEntity> externalCollaborationToolEntities = CollaborationStorageManager
				.getInstance().retrieveExternalCollaborationTools(
						request.getStorageContext());
		if (externalCollaborationToolEntities != null) {
			// Read once per call and reused for every tool's redirect URI.
			String webAppsUrl = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG",
					"WEB_APPS_BASE_URL");			
			Map<Long, ExternalCollaborationTool> externalCollaborationToolsMap = new HashMap<Long, ExternalCollaborationTool>();
			for (ExternalCollaborationToolEntity externalCollaborationToolEntity : externalCollaborationToolEntities) {
				ExternalCollaborationTool externalCollaborationTool = externalCollaborationToolEntity.getExternalCollaborationTool();
				if (externalCollaborationTool != null && externalCollaborationTool.getCredId() != null) {
					// Keyed by tool id, so if two entities share an id only the later one appears
					// in the result. The tool is added before its credentials are applied, so it
					// is returned even when no credentials record is found.
					externalCollaborationToolsMap.put(externalCollaborationTool.getId(), externalCollaborationTool);					
					CollaborationCredentialsEntity collabCredential = CollaborationCredentialsManager.getInstance().retrieveCollaborationCredentialsById(externalCollaborationTool.getCredId(), request.getStorageContext());
					// Client id and client secret are applied independently. A missing record,
					// credentials object or key leaves the client id as loaded.
					if (collabCredential != null && collabCredential.getCredentials() != null && collabCredential.getCredentials().getAuthKey()!= null) {
						externalCollaborationTool.setClientId(collabCredential.getCredentials().getAuthKey());
					}
					if (collabCredential != null && collabCredential.getCredentials() != null && collabCredential.getCredentials().getAuthValue() != null) {
						// The CONFIGUREME placeholder, matched case-insensitively, is passed
						// through unchanged as the client secret. Any other value is decrypted
						// first.
						if ("CONFIGUREME".equalsIgnoreCase(collabCredential.getCredentials().getAuthValue())) {
							externalCollaborationTool.setClientSecret(collabCredential.getCredentials().getAuthValue());
						} else {
							externalCollaborationTool.setClientSecret(CollaborationUtils.decryptString(collabCredential.getCredentials().getAuthValue()));
						}	
					}				
					// Same format as in the by-id task: base B and tool id 7 give
					// B/otmmapi/v6/collaborations/7/tokens/oauth2.
					String redirectURI = webAppsUrl + "/otmmapi/v6/collaborations/"
							+ externalCollaborationTool.getId()
							+ "/tokens/oauth2";
					externalCollaborationTool.setRedirectURI(redirectURI);
				}
			}
			if (loadMetaMappings) {
				List<ExtCollToolMetaMappingEntity> extCollToolMetaMappingEntities = CollaborationStorageManager
						.getInstance().getExtCollToolMetaMappings(request.getStorageContext());
				if (extCollToolMetaMappingEntities != null) {
					for (ExtCollToolMetaMappingEntity extCollTollMetaMappingEntity : extCollToolMetaMappingEntities) {
						// Mappings whose tool id is not in the map are skipped, including those of
						// tools that have no credential id.
						ExternalCollaborationTool externalCollaborationTool = externalCollaborationToolsMap.get(extCollTollMetaMappingEntity.getToolId());
						if (externalCollaborationTool != null) {
							List<ExtCollToolMetaMapping> extCollToolMetaMappings = externalCollaborationTool.getExtCollToolMetaMappings();
							// Created on the tool's first mapping, so a tool with no mappings
							// keeps its list as loaded, possibly null.
							if (extCollToolMetaMappings == null) {
								extCollToolMetaMappings = new ArrayList<ExtCollToolMetaMapping>();
								externalCollaborationTool.setExtCollToolMetaMappings(extCollToolMetaMappings);
							}
							ExtCollToolMetaMapping extCollToolMetaMapping = new ExtCollToolMetaMapping();
							extCollToolMetaMapping.setFieldId(extCollTollMetaMappingEntity.getFieldId());
							extCollToolMetaMapping.setToolFieldId(extCollTollMetaMappingEntity.getToolFieldId());
							extCollToolMetaMappings.add(extCollToolMetaMapping);
						}
					}					
				}
			}
			
			// Copied into a new ArrayList so the result does not hold the map's values view.
			taskResult.setResultObject(new ArrayList<ExternalCollaborationTool>(externalCollaborationToolsMap.values()));
		}
		
		log.trace("<<executeTask()");
		return taskResult;
	}

}
