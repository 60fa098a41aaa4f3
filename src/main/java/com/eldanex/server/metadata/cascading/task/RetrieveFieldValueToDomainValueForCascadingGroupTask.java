/*
 * Builds, for each requested cascading group, a lookup from the string form of each domain value's
 * field value to that CascadingDomainValue. RetrieveCascadingGroupValuesTask is created without
 * arguments and supplies a map from group id to value list. The requested ids only select which of
 * those groups are indexed.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveFieldValueToDomainValueForCascadingGroupTask extends
		TeamsTask<Map<TeamsIdentifier,Map<String,CascadingDomainValue>>>
{
    private static final Log log = LogFactory
		    .getLog(RetrieveFieldValueToDomainValueForCascadingGroupTask.class);
    
    /**
     * Groups to index. Each must be a key in the map returned by RetrieveCascadingGroupValuesTask,
     * since its value list is read without a null check.
     */
    private List<TeamsIdentifier> cascadingGroupIds;
    
    public RetrieveFieldValueToDomainValueForCascadingGroupTask(
	    List<TeamsIdentifier> cascadingGroupIds)
    {
	this.cascadingGroupIds = cascadingGroupIds;
    }
    @Override
    protected void validateRequestAndParameters(TaskRequest request,
	    SecuritySession session) throws BaseTeamsException
    {
	super.assertParameterNotNull("Cascading Group Ids ", cascadingGroupIds);
	super.assertListNotEmpty("Cascading Group Ids ", cascadingGroupIds);
    }
    @Override
    protected TaskResult<Map<TeamsIdentifier,Map<String,CascadingDomainValue>>> executeTask(
	    TaskRequest req, SecuritySession session) throws BaseTeamsException
    {
	log.trace(">>>RetrieveFieldValueToDomainValueForCascadingGroupTask");
	
	RetrieveCascadingGroupValuesTask task = new RetrieveCascadingGroupValuesTask();
	
	Map<TeamsIdentifier, List<CascadingDomainValue>> values = 
		task.execute(req, session).getResultObject();

	
	Map<TeamsIdentifier,Map<String,CascadingDomainValue>> domainValues = new HashMap<TeamsIdentifier, Map<String,CascadingDomainValue>>(
		cascadingGroupIds.size());
	
	for (TeamsIdentifier id : cascadingGroupIds)
	{
	    // Sized to the group's value count so the inner map does not resize while it fills.
	    Map<String,CascadingDomainValue> val = new HashMap<String, CascadingDomainValue>(values.get(id).size());
	    
	    for(CascadingDomainValue v : values.get(id))
	    {
		// Keys use toString of the field value; when two values have the same string, only the
		// later one in list order is kept.
		val.put(v.getFieldValue().toString(), v);
	    }
	    
	    domainValues.put(id, val);
	}
	
	
	
	log.trace("<<<RetrieveFieldValueToDomainValueForCascadingGroupTask");
	
	return MetadataAdminUtils.getInstance().createTaskResult(domainValues);
    }
}
