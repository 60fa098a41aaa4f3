package com.eldanex.server.security.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.security.entity.SecurityStorageManager;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Retrieve all the otds mapping to usergroups for a given otds domain
 */
public class RetrieveUserGroupsMappingInfoForDomian extends SecurityTask
{
	private static final Log log = LogFactory.getLog(RetrieveUserGroupsMappingInfoForDomian.class);

	String otdsDomain;
	
	/**
	 * Constructor.
	 */
	public RetrieveUserGroupsMappingInfoForDomian(String domain)
	{
		this.otdsDomain = domain;
	}
	/** 
	 * Override the executeTask method to provide custom functionality for this Task. 
	 */
	@Override
	protected TaskResult<Map<String,String>> executeTask(TaskRequest request,SecuritySession session)
		throws BaseTeamsException
	{
		// The log text names a different task than this class, so search for that text when
		// tracing this task.
		log.debug(">>>RetrieveUserGroupsByOtdsMappingsTask.");
		//Validate - check for parameter and/or other errors.
		assertParameterNotNull("OtdsDomain", otdsDomain);
		
		//Execute Task
		Map<String,String> results  =	SecurityStorageManager.getInstance().retrieveUserGroupsMappingInfoForDomain(otdsDomain,
			request.getStorageContext(),
			session);
		//Build and return taskResult. 
		TaskResult<Map<String,String>> taskResult = new TaskResult<Map<String,String>>();
		// The map is passed through as is, with the generic type carried by the TaskResult.
		taskResult.setResultObject(results);
		taskResult.getResultDetails().setResultCode(0);		
		log.debug("<<<RetrieveUserGroupsByOtdsMappingsTask.");
		return taskResult;
	}
}
