/*
 * Lists the inherited metadata field definitions stored for one inherited field id within one
 * model. Each stored entity is unwrapped into its field, and the list is wrapped with
 * ContainerUtils.createTaskResult. Validation is empty, so both ids reach storage exactly as
 * given, including null.
 */
package com.eldanex.server.container.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.inherited.InheritedMetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.task.ContainerUtils;
import com.eldanex.server.metadata.inherited.entity.InheritedMDStorageManager;
import com.eldanex.server.metadata.inherited.entity.InheritedMetadataFieldEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetContainerTypesForInheritedMetadataTask extends
	TeamsTask<List<InheritedMetadataField>> {

    /**
     * Selects which inherited field's records are loaded; it is paired with modelId in the storage
     * query.
     */
    private TeamsIdentifier inheritedFieldId;
    private TeamsIdentifier modelId;

    private static final Log log = LogFactory
	    .getLog(GetContainerTypesForInheritedMetadataTask.class);

    public GetContainerTypesForInheritedMetadataTask(TeamsIdentifier inheritedFieldId,
	    TeamsIdentifier modelId) {
	super();
	this.inheritedFieldId = inheritedFieldId;
	this.modelId = modelId;
    }

    @Override
    protected TaskResult<List<InheritedMetadataField>> executeTask(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {

	List<InheritedMetadataFieldEntity> allInheritedFields = InheritedMDStorageManager
		.getInstance()
		.getAllInheritedMetadataForFieldId(inheritedFieldId, modelId,
			request.getStorageContext());

	List<InheritedMetadataField> result = new ArrayList<InheritedMetadataField>();

	// One field per stored entity, in the order storage returned them; an empty list from storage
	// gives an empty result list.
	for (InheritedMetadataFieldEntity entity : allInheritedFields) {
	    result.add(entity.getField());
	}

	return ContainerUtils.createTaskResult(result);
    }

    /**
     * No checks are made here, so null ids pass through to the storage manager unchanged.
     */
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException {

    }
}
