/*
 * Lists the inherited metadata fields set up for one container type, leaving out tabular fields
 * unless a system setting allows them. executeTask loads the inherited field entities for the
 * type, reads the WEB/ADMIN ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES setting once, then looks up
 * each field's metadata definition to test whether it is tabular before keeping it.
 * validateRequestAndParameters rejects a null container type.
 */
package com.eldanex.server.metadata.inherited.task;

import com.eldanex.common.exception.BaseTeamsException;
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
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Returns all the inherited metadata fields of the
 * specified container type.
 * 
 */
public class GetInheritedFieldsTask extends
		TeamsTask<List<InheritedMetadataField>>
{
	/**  Creation of the logger.. */
	private static final Log log = LogFactory.getLog(GetInheritedFieldsTask.class);
	
	/**
	 * Container type whose inherited fields are listed; set once by the constructor.
	 */
	private TeamsIdentifier containerType;
	
	/**
	 * Constructs an instance of this task.
	 * 
	 * @param containerType
	 *            container type .
	 */
	public GetInheritedFieldsTask(TeamsIdentifier containerType)
	{
		this.containerType = containerType;

	}

	@Override
	protected TaskResult<List<InheritedMetadataField>> executeTask(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{

		List<InheritedMetadataFieldEntity> allInheritedFields = InheritedMDStorageManager
			.getInstance().getAllInheritedFields(this.containerType, request.getStorageContext());
		
		// Sized to the entity count, an upper bound because tabular fields may be dropped.
		List<InheritedMetadataField> result = new ArrayList<InheritedMetadataField>(allInheritedFields.size());

		// Defaults to "N" when the setting is absent; trimming means " y " still enables tabular
		// fields.
		String ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES = SystemSettingTaskHelper.getSystemSetting("WEB", "ADMIN",
				"ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES", "N").trim();
		boolean allowTabularFields = ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES.equalsIgnoreCase("Y");

		// Each inherited field costs one more field lookup.
		for (InheritedMetadataFieldEntity entity : allInheritedFields) {
			//if not allowing tabular fields and this is a tabular field, skip it
			MetadataFieldEntity[] fieldEntities = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(
					request.getStorageContext(), new TeamsIdentifier[]{new TeamsIdentifier(entity.getField().getCategoryFieldMapId().getFieldId())});
			// Takes the first entry of the lookup made for this single field id.
			MetadataField field = fieldEntities[0].getMetadataField();

			// With the setting at "N", a tabular field is logged and skipped; non-tabular fields
			// are kept whatever the setting.
			if (!allowTabularFields && field.isTabular()) {
				String message = "Excluding tabular field ["+ field.getId()+"] from All/One Level Inheritance of containerType["
						+ this.containerType+"] as ALLOW_TABULAR_FIELDS_INTO_FOLDER_TYPES is disabled in TResource.";
				log.warn(message);
			} else {
				// Keeps the inherited field from the entity, not the looked-up MetadataField.
				result.add(entity.getField());
			}

		}


		// The list is empty when the type has no inherited fields or every one was excluded.
		return ContainerUtils.createTaskResult(result);
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{
		super.assertParameterNotNull("containerType", this.containerType);

	}
}
