/*
 * Maps each requested metadata field id to the cascading group its field belongs to. The fields
 * are loaded through RetrieveFieldsTask, and their non-blank group ids are collected. Those groups
 * are then loaded in one RetrieveCascadingGroupByIdsTask call using the same request and session,
 * and the map keeps the order in which the fields were returned.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.MetadataField;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;
import com.eldanex.server.metadata.task.RetrieveFieldsTask;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingsGroupForMetadataFieldsTask extends
		TeamsTask<Map<TeamsIdentifier,CascadingGroup>>
{
    private static final Log log = LogFactory
		    .getLog(RetrieveCascadingsGroupForMetadataFieldsTask.class);
    
    /**
     * Ids of the fields to resolve; validateRequestAndParameters rejects a null or empty list.
     */
    private List<TeamsIdentifier> metadataFieldIds;
    public RetrieveCascadingsGroupForMetadataFieldsTask(
	    List<TeamsIdentifier> metadataFieldIds)
    {
	this.metadataFieldIds = metadataFieldIds;
    }
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException
    {
	super.assertParameterNotNull("Metadata Field Ids ", metadataFieldIds);
	super.assertListNotEmpty("Metadata Field Ids ", metadataFieldIds);
    }

    @Override
    protected TaskResult<Map<TeamsIdentifier, CascadingGroup>> executeTask(
	    TaskRequest req, SecuritySession session) throws BaseTeamsException
    {
	log.trace(">>>RetrieveCascadingsGroupForMetadataFieldsTask");
	
	// RetrieveFieldsTask takes an array, so the list is copied element by element in the same
	// order.
	TeamsIdentifier[] fieldIds = new TeamsIdentifier[metadataFieldIds.size()];
	for (int i = 0;i<metadataFieldIds.size();i++) {
	    fieldIds[i] = metadataFieldIds.get(i);
	}
	
	RetrieveFieldsTask fieldTask = new RetrieveFieldsTask(fieldIds);
	
	MetadataField[] fields = fieldTask.execute(req,session).getResultObject();
	List<TeamsIdentifier> cascadingGourpIds = new ArrayList<TeamsIdentifier>();
	Map<TeamsIdentifier, CascadingGroup> metadataCascadingGroups = new LinkedHashMap<TeamsIdentifier, CascadingGroup>();
	
	if (fields != null) {
	    for(MetadataField  field: fields) {
		// A field whose group id is null or has an empty TeamsId counts as non-cascading: it is
		// only logged and left out of the group lookup.
		if (field.getCascadingGroupId() != null && !field.getCascadingGroupId().getTeamsId().equals("")) {
		    cascadingGourpIds.add(field.getCascadingGroupId());
		}
		else {
		    log.warn("message.error.metadata.cannot-load-cascading-field-group "
			    + "Metadata field with id "+field.getId().asString()
			    + "is not a cascading metadata field");
		}
	    }
	    // The group lookup runs only when at least one field has a group; otherwise the map stays
	    // empty and the size warning below fires.
	    if (cascadingGourpIds != null && !cascadingGourpIds.isEmpty()) {
		RetrieveCascadingGroupByIdsTask gTask = 
		    new RetrieveCascadingGroupByIdsTask(cascadingGourpIds);
		Map<TeamsIdentifier,CascadingGroup> groups = 
			gTask.execute(req,session).getResultObject();
		
		// Every returned field gets an entry, including those skipped above, keyed by field id
		// with whatever the group map holds for its group id.
		for(MetadataField  field: fields) {
		    metadataCascadingGroups.put(field.getId(), groups.get(field.getCascadingGroupId()));
		}
	    }	
	}
	
	// Warns when the entry count differs from the number of requested ids, e.g. 3 ids where no
	// field carries a group leave 0 entries.
	if (metadataCascadingGroups == null
		|| metadataCascadingGroups.size() != metadataFieldIds.size())
	{
	    log.warn("message.error.metadata.cannot-load-cascading-field-group "
		    + "Some Metadata fields are not a cascading metadata field");
	}
	
	log.trace("<<<RetrieveCascadingsGroupForMetadataFieldsTask");	
	
	return MetadataAdminUtils.getInstance().createTaskResult(metadataCascadingGroups);
    }

}
