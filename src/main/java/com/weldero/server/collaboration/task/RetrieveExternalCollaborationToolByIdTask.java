/*
 * Loads one external collaboration tool by id and, when it has a credential id, fills in details
 * before returning it. executeTask reads the tool entity from storage, then the linked
 * credentials, the web-apps base URL system setting and the tool's field mappings, and writes
 * client secret, client id, redirect URI and mapping list onto the same tool object.
 * validateRequestAndParameters rejects a null id before execution. When no entity is found the
 * result object is left unset, and a tool without a credential id is returned as stored.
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
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task that retrieves the external collaboration tool.
 */
public class RetrieveExternalCollaborationToolByIdTask extends TeamsTask<ExternalCollaborationTool> {

	/** Logger */
	private static final Log log = LogFactory
			.getLog(RetrieveExternalCollaborationToolByIdTask.class);

	/**
	 * Storage id of the tool to load, set once by the constructor and required to be non-null by
	 * validation.
	 */
	private Long id;

	/**
	 * Create Task
	 * 
	 * @param id
	 *            tool id
	 */
	public RetrieveExternalCollaborationToolByIdTask(Long id) {

		this.id = id;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest taskRequest,
			SecuritySession securitySession) throws BaseTeamsException {

		super.assertParameterNotNull("id", id);

	}

	@Override
	protected TaskResult<ExternalCollaborationTool> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>executeTask()");
		TaskResult<ExternalCollaborationTool> taskResult = new TaskResult<ExternalCollaborationTool>();
		
		log.debug("Retrieving external collaboration tool for the given id. Id - " + this.id);		
		ExternalCollaborationToolEntity externalCollaborationToolEntity = CollaborationStorageManager
				.getInstance().retrieveExternalCollaborationToolById(id,
						request.getStorageContext());
		if (externalCollaborationToolEntity != null) {
			ExternalCollaborationTool externalCollaborationTool = externalCollaborationToolEntity.getExternalCollaborationTool();
			if (externalCollaborationTool != null && externalCollaborationTool.getCredId() != null) {
				// Precondition: the credential id must resolve to a stored record whose
				// credentials are present, because both are read directly below.
				CollaborationCredentialsEntity collabCredential = CollaborationCredentialsManager.getInstance().retrieveCollaborationCredentialsById(externalCollaborationTool.getCredId(), request.getStorageContext());
				String webAppsUrl = SystemSettingTaskHelper.getSystemSetting("WEB_APPLICATIONS", "CONFIG",
						"WEB_APPS_BASE_URL");					
				// The stored auth value is decrypted into the client secret unless it is the
				// CONFIGUREME placeholder, compared case-insensitively. A placeholder leaves the
				// secret as loaded from storage.
				if (collabCredential.getCredentials().getAuthValue() != null && !"CONFIGUREME".equalsIgnoreCase(collabCredential.getCredentials().getAuthValue())) {
					externalCollaborationTool.setClientSecret(CollaborationUtils.decryptString(collabCredential.getCredentials().getAuthValue()));
				}
				// The client id is copied from the auth key only when the auth value, not the key,
				// is something other than the placeholder. A key paired with a CONFIGUREME value
				// is therefore not copied.
				if (collabCredential.getCredentials().getAuthKey() != null && !"CONFIGUREME".equalsIgnoreCase(collabCredential.getCredentials().getAuthValue())) {
					externalCollaborationTool.setClientId(collabCredential.getCredentials().getAuthKey());
				}					
				// Built from the base URL setting and the tool id: with base B and id 7 it becomes
				// B/otmmapi/v6/collaborations/7/tokens/oauth2.
				String redirectURI = webAppsUrl + "/otmmapi/v6/collaborations/"
						+ externalCollaborationTool.getId()
						+ "/tokens/oauth2";
				externalCollaborationTool.setRedirectURI(redirectURI);
				// Mappings are fetched by the tool's id. Each entity is copied into a new
				// ExtCollToolMetaMapping that carries only its field id and tool field id.
				List<ExtCollToolMetaMappingEntity> extCollToolMetaMappingEntities = CollaborationStorageManager.getInstance().getExtCollToolMetaMappingsById(externalCollaborationTool.getId(), request.getStorageContext());
				if (extCollToolMetaMappingEntities != null && externalCollaborationTool != null) {
					for (ExtCollToolMetaMappingEntity collaboratorMetaMappingEntity : extCollToolMetaMappingEntities) {
						List<ExtCollToolMetaMapping> extCollToolMetaMappings = externalCollaborationTool.getExtCollToolMetaMappings();
						// The list is created on the first mapping and attached to the tool. A
						// tool with no stored mappings keeps its list as loaded, possibly null,
						// and any existing entries are appended to, not replaced.
						if (extCollToolMetaMappings == null) {
							extCollToolMetaMappings = new ArrayList<ExtCollToolMetaMapping>();
							externalCollaborationTool.setExtCollToolMetaMappings(extCollToolMetaMappings);
						}
						ExtCollToolMetaMapping extCollToolMetaMapping = new ExtCollToolMetaMapping();
						extCollToolMetaMapping.setFieldId(collaboratorMetaMappingEntity.getFieldId());
						extCollToolMetaMapping.setToolFieldId(collaboratorMetaMappingEntity.getToolFieldId());
						extCollToolMetaMappings.add(extCollToolMetaMapping);
					}
				}					
			}
			// Set for any entity that was found, including one whose tool object is null.
			taskResult.setResultObject(externalCollaborationTool);
		}
		
		log.trace("<<executeTask()");
		return taskResult;

	}

}
