/*
 * Builds the domain lookup map for one cascading element by delegating to the
 * MetadataAdminStorageManager singleton with the request's storage context and the session. No
 * work-in-progress file is consulted. Whatever map comes back, null included, is wrapped in a new
 * TaskResult.
 */
package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.DomainValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RetrieveCascadingDomainLookupMapTask extends TeamsTask<Map<Object, DomainValue>> {

	private static final Log log = LogFactory.getLog(RetrieveCascadingDomainLookupMapTask.class);	

	/**
	 * Element handed to the storage manager; set once by the constructor and not checked for null,
	 * since validateRequestAndParameters checks nothing.
	 */
	private CascadingElement _element = null;

	public RetrieveCascadingDomainLookupMapTask(CascadingElement element) {
		_element = element;
	}


	@Override
	protected TaskResult<Map<Object, DomainValue>> executeTask(
			TaskRequest request, SecuritySession session)
			throws BaseTeamsException {
		
		log.trace(">>>ExecuteTask");
		
		log.debug("RetrieveCascadingDomainLookupMapTask... ");


		// The storage context is taken from the request, so the lookup runs against the store that
		// request is bound to.
		Map<Object, DomainValue> map = MetadataAdminStorageManager.getInstance().retrieveCascadingDomainLookupMap(_element, request.getStorageContext(), session);
		TaskResult<Map<Object, DomainValue>> result = new TaskResult<Map<Object, DomainValue>>();
		result.setResultObject(map);
		
		log.trace("<<<ExecuteTask");
		
		return result;		
		
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
	}

}
