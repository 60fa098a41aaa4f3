/*
 * Collects the metadata fields that storage reports as cascading into a map keyed by field id.
 * executeTask asks MetadataEntityStorageManager for the cascading field entities and copies each
 * entity's MetadataField under that field's id. It then wraps the map with
 * MetadataAdminUtils.createTaskResult.
 */
package com.eldanex.server.metadata.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveAllCascadingMetadataFieldsTask extends TeamsTask<Map<TeamsIdentifier, MetadataField>>
{
	private static final Log log = LogFactory.getLog(RetrieveAllCascadingMetadataFieldsTask.class);

    @Override
    protected void validateRequestAndParameters(TaskRequest request, SecuritySession session) throws BaseTeamsException
    {}

	@Override
	protected TaskResult<Map<TeamsIdentifier,MetadataField>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException
	{	
		log.trace(">>>RetrieveAllCascadingMetadataFieldsTask");
		List<MetadataFieldEntity> entities = MetadataEntityStorageManager.getInstance()
		.retrievCascadingFieldEntities(request.getStorageContext());
		
		// LinkedHashMap keeps the order in which storage listed the entities; if two entities
		// share a field id, the later one's field replaces the value but keeps the first one's
		// position.
		Map<TeamsIdentifier, MetadataField> fields = new LinkedHashMap<TeamsIdentifier, MetadataField>();
		
		if(entities != null && !entities.isEmpty()) {
			for (MetadataFieldEntity entity : entities) {
				fields.put(entity.getMetadataField().getId(), entity.getMetadataField());
			}
		} else {
			// A null list and an empty list both end here, and the task still returns an empty map
			// rather than null.
			log.warn(" No Metadata field are cascasing.");
		}
		log.trace("<<<RetrieveAllCascadingMetadataFieldsTask");
		return MetadataAdminUtils.getInstance().createTaskResult(fields);
	}
}
