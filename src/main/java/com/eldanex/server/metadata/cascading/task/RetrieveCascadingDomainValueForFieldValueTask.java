/*
 * Looks up, within one cascading group, the domain value whose field value equals a given string.
 * validateRequestAndParameters rejects a null group id or field value. executeTask loads the group
 * through RetrieveCascadingGroupByIdTask, scans its domain values in list order and wraps the
 * first match in a task result.
 */
package com.eldanex.server.metadata.cascading.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.util.MetadataAdminUtils;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingDomainValueForFieldValueTask extends
		TeamsTask<CascadingDomainValue> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingGroupValuesTask.class);

	private String fieldValue = null;
	private TeamsIdentifier cascadingGroupId = null;
	/**
	 * Only stores both arguments; a null group id or field value is rejected when
	 * validateRequestAndParameters runs, not here.
	 */
	public RetrieveCascadingDomainValueForFieldValueTask(
			TeamsIdentifier cascadingGroupId, String fieldValue) {
		
		this.cascadingGroupId = cascadingGroupId;
		this.fieldValue = fieldValue;

	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		super.assertParameterNotNull("Cascading Group Id ", cascadingGroupId);
		super.assertParameterNotNull("Field Value ", fieldValue);

	}

	/**
	 * retrieve Cascading domain value for the given cascading group and field value
	 * 
	 */
	@Override
	protected TaskResult<CascadingDomainValue> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		log.trace(">>>RetrieveCascadingDomainValueForFieldValueTask");
		
		// get the CascadingGroup
		
		RetrieveCascadingGroupByIdTask task = new RetrieveCascadingGroupByIdTask(true, true, cascadingGroupId);
		// Runs the group lookup as a nested task with the same request and session, then takes
		// that group's list of domain values.
		List<CascadingDomainValue> values = task.execute(request, session).getResultObject().getCascadingDomainValues();
		
		//find CascadingDomainValue object with fieldValue attribute  = This field value
		
		CascadingDomainValue domainVal = null;
		// Linear scan with an exact, case-sensitive String.equals; the break keeps the first match
		// when several values share one field value.
		for (CascadingDomainValue value : values) {
			if (value.getFieldValue().equals(fieldValue)) {
				
				domainVal = value;
				break;
				
			}
		}
		log.trace("<<<RetrieveCascadingDomainValueForFieldValueTask");

		// If nothing matched or the list was empty, domainVal is still null, and that null is what
		// gets wrapped in the result.
		return MetadataAdminUtils.getInstance().createTaskResult(domainVal);
	
		
	}

	
}
