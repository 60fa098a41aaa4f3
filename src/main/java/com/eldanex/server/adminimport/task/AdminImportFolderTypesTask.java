package com.eldanex.server.adminimport.task;

import com.eldanex.admin.AdminImportUtils;
import com.eldanex.admin.configurations.AdminConfigurationsHelper;
import com.eldanex.admin.configurations.NumericIdToStringMap;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.ContainerType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.UserGroup;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.container.admin.task.CreateContainerTypeTask;
import com.eldanex.server.container.admin.task.GetAllContainerTypesTask;
import com.eldanex.server.container.admin.task.UpdateChildContainerTypesTask;
import com.eldanex.server.container.admin.task.UpdateContainerTypeTask;
import com.eldanex.server.metadata.inherited.task.SetInheritedFieldsTask;
import com.eldanex.server.security.task.RetrieveAllUserGroupsTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Imports Folder Types.
 * 
 * Overwrite: any duplicate ids will result in update the existing config.
 * Otherwise: any duplicate ids will be skipped.
 * A name that is already used by another Folder Type results in an error.
 */
public class AdminImportFolderTypesTask extends AdminImportBaseTask<List<ContainerType>> {
	
	private static final Log log = LogFactory.getLog(AdminImportFolderTypesTask.class);
	
	List<ContainerType> folderTypes;
	List<InheritedMetadataField> folderTypeInheritances;
	
	//the map of exported User Group IDs that maps to the user group path.
	NumericIdToStringMap userGroupIdToPathMap;

	/**
	 * The user group map carries exported group ids and their paths, so allowed groups can be
	 * matched to local groups by path.
	 */
	public AdminImportFolderTypesTask(List<ContainerType> containerTypes, List<InheritedMetadataField> containerTypeInheritances, NumericIdToStringMap userGroupIdToPathMap, boolean isOverwrite) {
		this.folderTypes = containerTypes;
		this.folderTypeInheritances = containerTypeInheritances;
		this.userGroupIdToPathMap = userGroupIdToPathMap;
		this.isOverwrite = isOverwrite;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		assertParameterNotNull("folderTypes", this.folderTypes);
		assertParameterNotNull("userGroupIdToPathMap", this.userGroupIdToPathMap);
		// The inner map is checked as well, because executeTask reads it without a null check.
		assertParameterNotNull("userGroupIdToPathMap.idToStringMap", this.userGroupIdToPathMap.getIdToStringMap());
		
	}

	@Override
	protected TaskResult<List<ContainerType>> executeTask(TaskRequest request, SecuritySession session) throws BaseTeamsException
	{		
		// An empty or absent list returns a result with no list set, before any user groups or
		// types are fetched.
		if (isConfigurationEmpty(folderTypes)) {
			return new TaskResult<List<ContainerType>>();
		}
		
		//Get User Groups step 1: get the map of the NumericIdToStringMap
		Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap = this.userGroupIdToPathMap.getIdToStringMap();
		
	    //Get User Groups step 2: initialize existing user groups map
		Map<String, TeamsNumberIdentifier> existingUserGroupPathToIdMap = new HashMap<String, TeamsNumberIdentifier>();
				    
	    //inheritance map, 1 level, all levels
		//first TeamsIdentifier is the FolderType Id
	    Map<TeamsIdentifier, List<TeamsIdentifier>> oneLevelInheritancesMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();
	    Map<TeamsIdentifier, List<TeamsIdentifier>> allLevelsInheritancesMap = new HashMap<TeamsIdentifier, List<TeamsIdentifier>>();
	    
	    //get existing user groups
		try {
			 
			 RetrieveAllUserGroupsTask retrieveExistingTask = new RetrieveAllUserGroupsTask();
			 List<UserGroup> existingUserGroups = Arrays.asList((UserGroup[])retrieveExistingTask.execute(request, session).getResultObject());
			 
			 for (UserGroup userGroup : existingUserGroups){
				 // Groups are keyed by exact path; an exported path must match a local one exactly
				 // or mapFolder fails with an unknown group.
				 existingUserGroupPathToIdMap.put(userGroup.getPath(), userGroup.getId());
			 }
			 
			} catch (BaseTeamsException bte) {
				log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "User Groups") + bte.getMessage());
				String errorText = "Error retrieving existing User Groups";
				addErrorMessageToExceptionData(bte, errorText, true);
				throw bte;
			}
		
		
		//store the inherited fields by folder type id for easy lookup.
		if (folderTypeInheritances != null && folderTypeInheritances.size() > 0){
			for (InheritedMetadataField inheritance : folderTypeInheritances){
				if (inheritance.getInheritanceTypeEnum().equals(InheritedMetadataField.InheritanceType.ONE_LEVEL)){
					//already present, add to it
					if (oneLevelInheritancesMap.containsKey(inheritance.getContainerTypeId())){
						List<TeamsIdentifier> inheritanceIds = oneLevelInheritancesMap.get(inheritance.getContainerTypeId());
						inheritanceIds.add(new TeamsIdentifier(inheritance.getCategoryFieldMapId().getFieldId()));
					} else {
						//not found, lets create it
						List<TeamsIdentifier> inheritanceIds = new ArrayList<TeamsIdentifier>();
						inheritanceIds.add(new TeamsIdentifier(inheritance.getCategoryFieldMapId().getFieldId()));
						oneLevelInheritancesMap.put(inheritance.getContainerTypeId(), inheritanceIds);
					}
				} else if (inheritance.getInheritanceTypeEnum().equals(InheritedMetadataField.InheritanceType.ALL_LEVELS)){
					//already present, add to it
					if (allLevelsInheritancesMap.containsKey(inheritance.getContainerTypeId())){
						List<TeamsIdentifier> inheritanceIds = allLevelsInheritancesMap.get(inheritance.getContainerTypeId());
						inheritanceIds.add(new TeamsIdentifier(inheritance.getCategoryFieldMapId().getFieldId()));
					} else {
						//not found, lets create it
						List<TeamsIdentifier> inheritanceIds = new ArrayList<TeamsIdentifier>();
						inheritanceIds.add(new TeamsIdentifier(inheritance.getCategoryFieldMapId().getFieldId()));
						allLevelsInheritancesMap.put(inheritance.getContainerTypeId(), inheritanceIds);
					}					
				}
				
			}
		}		
		
		//grab existing folder types
		List<TeamsIdentifier> existingFolderTypeIds = new ArrayList<TeamsIdentifier>();
		List<String> existingFolderTypeNames = new ArrayList<String>();
	    // Keyed by the id's string form, so lookups below must also use getId().toString().
	    Map<String, String> folderTypeIdToNameMap = new HashMap<String, String>();
		try {
			GetAllContainerTypesTask getAllContainerTypesTask = new GetAllContainerTypesTask();
    		List<ContainerType> existingFolderTypes = getAllContainerTypesTask.execute(request, session).getResultObject(); 
 
			for (ContainerType containerType : existingFolderTypes) 
			{
				existingFolderTypeIds.add(containerType.getId());
				existingFolderTypeNames.add(containerType.getName());
				folderTypeIdToNameMap.put(containerType.getId().toString(), containerType.getName());
			}
		} catch (BaseTeamsException bte) {
			log.error(String.format("ERROR -> Import Configuration -> Get all %s. ", "Folder Types") + bte.getMessage());
			String errorText = "Error retrieving existing Folder Types";
			addErrorMessageToExceptionData(bte, errorText, true);
			throw bte;
		}	
		
		//Update list of Folder Types
		List<ContainerType> processedFolderTypes = new ArrayList<ContainerType>();
		for (ContainerType containerType : folderTypes) {
				
			// With an unknown id, the name must also be new; a taken name throws instead of being
			// skipped.
			if (!AdminImportUtils.isDuplicateTeamId(containerType.getId(), existingFolderTypeIds))
			{
				if (!AdminImportUtils.isDuplicateName(containerType.getName(), existingFolderTypeNames))
				{
					// we need to map the exported group IDs to existing group IDs prior to calling CreateContainerTypeTask.
					if (containerType.isUserGroupsRestricted() && containerType.getAllowableUserGroups().size() > 0) {
						this.mapUserGroups(containerType, AdminConfigurationsHelper.PROCESS_ACTION.CREATE, xmlUserGroupIdToPathMap, existingUserGroupPathToIdMap);
					}
					
					try {
						CreateContainerTypeTask createContainerTypeTask = new CreateContainerTypeTask(containerType);  
						createContainerTypeTask.execute(request, session);
						processedFolderTypes.add(containerType);
						log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: new config.", 
								"Folder Type", containerType.getId().toString(), containerType.getName()));
					} catch (BaseTeamsException bte) {
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", 
								"Folder Type", containerType.getId().toString(), containerType.getName()) + bte.getMessage());
						
						String errorText = String.format("Error creating Folder Type [Id: %s; Name: %s]", containerType.getId().toString(), containerType.getName());
						addErrorMessageToExceptionData(bte, errorText, true);
						throw bte;
					}
				}
				else {
					//the Folder Type names must be unique.
					log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", 
							"Folder Type", containerType.getId().toString(), containerType.getName()));
					String errorText = String.format("Unable to create Folder Type [Id: %s; Name: %s] due to a name conflict. Folder Type names must be unique", containerType.getId().toString(), containerType.getName());
					BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
					addErrorMessageToExceptionData(bte, errorText, false);
					
					throw bte;
				}

				
			} else {
				//id is duplicate.
				if (isOverwrite){
					//names need to be unique as well, ids match at this point
					if (!containerType.getName().equalsIgnoreCase(folderTypeIdToNameMap.get(containerType.getId().toString()))){
						//new folder type name -> lets make sure its unique
						if (AdminImportUtils.isDuplicateName(containerType.getName(), existingFolderTypeNames)){
							//the Folder Type names must be unique.
							log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: name conflict.", 
									"Folder Type", containerType.getId().toString(), containerType.getName()));
							String errorText = String.format("Unable to update Folder Type [Id: %s; Name: %s] due to a name conflict. Folder Type names must be unique", 
									containerType.getId().toString(), containerType.getName());
							BaseTeamsException bte = new BaseTeamsException("message.error.adminimport.name-conflict", errorText);
							addErrorMessageToExceptionData(bte, errorText, false);
							
							throw bte;
						}
							
					}
					
					// we need to map the exported group IDs to existing group IDs prior to calling UpdateContainerTypeTask.
					if (containerType.isUserGroupsRestricted() && containerType.getAllowableUserGroups().size() > 0) {
						// Mapping runs after the name check, so a name conflict is reported before
						// any unknown group.
						this.mapUserGroups(containerType, AdminConfigurationsHelper.PROCESS_ACTION.UPDATE, xmlUserGroupIdToPathMap, existingUserGroupPathToIdMap);
					}

					//update the container type
					try {
						UpdateContainerTypeTask updateContainerTypeTask = new UpdateContainerTypeTask(containerType);
						updateContainerTypeTask.execute(request, session);
						processedFolderTypes.add(containerType);
			    		
			    		log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: overwrite.", 
								"Folder Type", containerType.getId().toString(), containerType.getName()));
			    		
					} catch (BaseTeamsException bte) {
						log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", 
								"Folder Type", containerType.getId().toString(), containerType.getName()) + bte.getMessage());
						
						String errorText = String.format("Error updating Folder Type [Id: %s; Name: %s]", containerType.getId().toString(), containerType.getName());
						addErrorMessageToExceptionData(bte, errorText, true);
						throw bte;
					}
					
				} else {
					//we are skipping this container type
					log.info(String.format("Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]: skip.", 
							"Folder Type", containerType.getId().toString(), containerType.getName()));
				}
					
			}
			
		}
	
		
		//Now set the inherited fields -> need all folder types for mapping to inheritances
		for (ContainerType containerType : processedFolderTypes){
			try {
				log.info(String.format("(Processing inheritance mapping) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].", 
						"Folder Type", containerType.getId().toString(), containerType.getName()));
	    		List<TeamsIdentifier> oneLevelInheritanceIds = new ArrayList<TeamsIdentifier>();
	    		List<TeamsIdentifier> allLevelsInheritanceIds = new ArrayList<TeamsIdentifier>();
	    		
	    		//retrieve all field id's
	    		if (oneLevelInheritancesMap.containsKey(containerType.getId())){
	    			oneLevelInheritanceIds.addAll(oneLevelInheritancesMap.get(containerType.getId()));
	    		}
	    		
	    		if (allLevelsInheritancesMap.containsKey(containerType.getId())){
	    			allLevelsInheritanceIds.addAll(allLevelsInheritancesMap.get(containerType.getId()));
	    		}
	    		
	    		//set any inherited fields for the current FolderType, overwriting both inheritance levels
	    		SetInheritedFieldsTask setInheritedFieldsTask = new SetInheritedFieldsTask(allLevelsInheritanceIds,
	    				containerType.getId(), oneLevelInheritanceIds, true, true);
	    		
	    		//execute the task
	    		setInheritedFieldsTask.execute(request, session);
	    		
	    		
	    		//update children for parent folder type
	    		log.info(String.format("(Processing parent and child mapping) Import Configuration -> [Type: %s] -> [Id: %s; Name: %s].", 
						"Folder Type", containerType.getId().toString(), containerType.getName()));
	    		
	   		 	// The imported child type ids are passed unchanged, so they must match ids that
	   		 	// exist on this server.
	   		 	List<TeamsIdentifier> childTypeIds = containerType.getChildTypes();
	   		 
	   		 	UpdateChildContainerTypesTask updateChildContainerTypesTask = new UpdateChildContainerTypesTask(containerType.getId(), childTypeIds);
	   		 	updateChildContainerTypesTask.execute(request, session);
			} catch (BaseTeamsException bte) {
				log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> [Id: %s; Name: %s]. ", 
						"Folder Type", containerType.getId().toString(), containerType.getName()) + bte.getMessage());
				
				// This message names inherited fields even when the failure comes from the child
				// type update.
				String errorText = String.format("Error setting inherited fields for Folder Type [Id: %s; Name: %s]", containerType.getId().toString(), containerType.getName());
				addErrorMessageToExceptionData(bte, errorText, true);
				throw bte;
			}
		}
		
		TaskResult<List<ContainerType>> result = new TaskResult<List<ContainerType>>();
		result.setResultObject(processedFolderTypes);
		return result;
	}
	
	/**
	 * Replaces the exported allowable user group ids of the container type with the ids
	 * of the existing user groups that have the same path.
	 * 
	 * @param containerType
	 * @param action
	 * @param xmlUserGroupIdToPathMap
	 * @param existingUserGroupPathToIdMap
	 * @throws BaseTeamsException if a user group does not exist
	 */
	private void mapUserGroups(ContainerType containerType,  AdminConfigurationsHelper.PROCESS_ACTION action,
					Map<TeamsNumberIdentifier, String> xmlUserGroupIdToPathMap, Map<String, TeamsNumberIdentifier>  existingUserGroupPathToIdMap) 
														throws BaseTeamsException{
		
		// we need to map the exported group IDs to existing group IDs prior to creating or updating the container type.
		List<TeamsNumberIdentifier> xmlAllowableUserGroupIds = containerType.getAllowableUserGroups();
		
		// Rebuilds the allowed group list in the same order. The first group that cannot be mapped
		// throws, and containerType keeps its exported ids.
		List<TeamsNumberIdentifier> newAllowableUserGroupIds = new ArrayList<TeamsNumberIdentifier>();
		for (TeamsNumberIdentifier userGroupId : xmlAllowableUserGroupIds) {
			String xmlUserGroupPath = xmlUserGroupIdToPathMap.get(userGroupId);
			// An exported id missing from the map gives a null path, which is reported as an
			// unknown group with path "null".
			if (xmlUserGroupPath != null && existingUserGroupPathToIdMap.containsKey(xmlUserGroupPath)) {
				newAllowableUserGroupIds.add(existingUserGroupPathToIdMap.get(xmlUserGroupPath));
			}					
			else {
				//throw an exception that a user group does not exist.
				log.error(String.format("ERROR -> Import Configuration -> [Type: %s] -> unknown user group [User Group Id: %s; Path: %s].", 
						"Folder Type", userGroupId.toString(), xmlUserGroupPath));
				// The action only changes the wording of the error message.
				String actionType = action.equals(AdminConfigurationsHelper.PROCESS_ACTION.CREATE) ? "create" : "update";
				String errorText = String.format("Unable to " + actionType + " Folder Type [Id: %s; Name: %s] due to an unknown User Group [Id: %s; Path: %s]", 
						containerType.getId().toString(), containerType.getName(), userGroupId.toString(), xmlUserGroupPath);
				BaseTeamsException bte = new BaseTeamsException("message.error.security.user.group.does.not.exist", errorText);
				addErrorMessageToExceptionData(bte, errorText, false);
				
				throw bte;
			}
		}
		
		//set the new user groups to use the existing ones.
		containerType.setAllowableUserGroups(newAllowableUserGroupIds);
		
	}

}
