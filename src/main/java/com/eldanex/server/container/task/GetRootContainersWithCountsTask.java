/*
 * Returns the root containers obtained for the session, each with its child counts filled in.
 * Counts are looked up once per root by asset id, so the cost grows with the number of roots. The
 * list is updated in place and returned as it is.
 */
package com.eldanex.server.container.task;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.container.Container;
import com.eldanex.container.NestedTreeUtils;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.container.util.ContainerHelper;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GetRootContainersWithCountsTask extends TeamsTask<List<Container>>{
	private static final Log log = LogFactory.getLog(GetRootContainersWithCountsTask.class);
	
	

	/**
	 * The task takes no parameters, so there is nothing to validate.
	 */
	@Override
	protected void validateRequestAndParameters(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		
		
	}

	@Override
	protected TaskResult<List<Container>> executeTask(TaskRequest request,
			SecuritySession session) throws BaseTeamsException {
		log.trace(">>GetRootContainersWithCountsTask()");
		List<Container> rootContainerList = NestedTreeUtils.getRootContainers(session);
		// An empty list of roots yields an empty result.
		for (Container container : rootContainerList) {
			container.setContainerChildCounts(ContainerHelper.getSystemContainerChildCount(container.getAssetId(),request,session));
		}
		
		TaskResult<List<Container>> resultList = new TaskResult<List<Container>>();
		resultList.setResultObject(rootContainerList);
		log.trace("<<GetRootContainersWithCountsTask()");
		return resultList;
	}
	

}
