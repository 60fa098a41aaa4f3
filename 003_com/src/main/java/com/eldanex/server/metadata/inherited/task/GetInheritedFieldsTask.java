/*
 * Lists the inherited metadata fields configured for a container type, leaving out tabular fields
 * unless an admin preference allows them. Each stored inherited field entity is matched to its
 * metadata field definition by field id, which tells whether the field is tabular. Excluded fields
 * are logged at warn level, and the rest are returned in the order storage gives them.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Task to retrieve the inherited metadata fields of a container type.
 */
public class GetInheritedFieldsTask extends TeamsTask<List<InheritedMetadataField>> {
	
	private static final Log log = LogFactory.getLog(GetInheritedFieldsTask.class);
	private TeamsIdentifier containerType = null;
	
	public GetInheritedFieldsTask(TeamsIdentifier containerType){
		this.containerType = containerType;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("containerType", containerType);
	}

	/**
	 * This task skips all tabular fields if ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES preference in TResource
	 * is disabled. 
	 */
	protected TaskResult<List<InheritedMetadataField>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		List<InheritedMetadataFieldEntity> allInheritedFields = InheritedMDStorageManager.getInstance().getAllInheritedFields(containerType, request.getStorageContext());
		
		List<InheritedMetadataField> result = new ArrayList<InheritedMetadataField>(allInheritedFields.size());
		
		// The preference defaults to N. After trimming, only a value equal to Y ignoring case
		// turns tabular fields on, so "y" or " Y " enables them and any other value excludes them.
		String ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = Preferences.getPreference("WEB", "ADMIN", "ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES", "N").trim();
		boolean allowTabularFields = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.equalsIgnoreCase("Y");
		
		for (InheritedMetadataFieldEntity entity : allInheritedFields)
		{
			// One field lookup is made per inherited field, and the first entity of the returned
			// array is used, so the lookup is expected to find the field.
			MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(request.getStorageContext(),
                    new TeamsIdentifier[]{new TeamsIdentifier(entity.getField().getCategoryFieldMapId().getFieldId())});
			MetadataField field = fieldEntities[0].getMetadataField();
			if (!allowTabularFields && field.isTabular()) {
				log.warn("Excluding tabular field ["+field.getId()+"] from All/One Level Inheritance of containerType["+this.containerType+"]" +
                        " as ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES is disabled in TResource.");
				continue;
			}
			// The inherited field object itself is returned, not the MetadataField read above,
			// which serves only for the tabular check.
			result.add(entity.getField());
		}
		
		return ContainerUtils.createTaskResult(result);
	}	

}
