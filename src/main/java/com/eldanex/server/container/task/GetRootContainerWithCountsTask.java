/*
 * Looks up the root container for a root identifier in the session and, if one is found, fills in
 * its child counts from the container helper before returning it. A missing root comes back as a
 * null result object rather than an error.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.container.RootIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.util.ContainerHelper;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetRootContainerWithCountsTask extends TeamsTask<Container>{
	private static final Log log = LogFactory.getLog(GetRootContainerWithCountsTask.class);
	
	private RootIdentifier rootId;
	
	public GetRootContainerWithCountsTask(RootIdentifier rootId){
		this.rootId = rootId;
	}

	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		 // Only the root id is required; the session supplies everything else.
		 super.assertParameterNotNull("Root id", rootId); 
		
	}

	@Override
	protected TaskResult<Container> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>GetRootContainerWithCountsTask()");
		Container rootContainer = NestedTreeUtils.getRootContainer(rootId, session);
		// Counts are fetched only for an existing root, keyed by the root's asset id.
		if(rootContainer!= null){
		  rootContainer.setContainerChildCounts(ContainerHelper.getSystemContainerChildCount(rootContainer.getAssetId(),request,session));
		}
		TaskResult<Container> result = new TaskResult<Container>();
		result.setResultObject(rootContainer);
		log.trace("<<GetRootContainerWithCountsTask()");
		return result;
	}
	
	

}
