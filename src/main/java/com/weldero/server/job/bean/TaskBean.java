/*
 * Exposes task operations to local and remote clients as a stateless bean: searching tasks by
 * criteria, loading one task by id, updating a task's data and paging through a task's assets.
 * Each method wraps its arguments in one task object, runs it through the inherited executeTask
 * with the caller's security session and returns the result object. No checks are made on
 * arguments here, and no state is held between calls.
 */
package com.weldero.server.job.bean;

import com.eldanex.asset.AssetCollection;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskCollection;
import com.weldero.job.task.TaskCriteria;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.interfaces.TaskService;
import com.weldero.job.task.interfaces.TaskServiceLocal;
import com.weldero.server.job.task.RetrieveAssetsByTaskIdTask;
import com.weldero.server.job.task.RetrieveTaskByIdTask;
import com.weldero.server.job.task.RetrieveTasksByCriteriaTask;
import com.weldero.server.job.task.UpdateTaskDataTask;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

@Stateless
@Local(TaskServiceLocal.class)
@Remote({TaskService.class})
@Resources({ 
	// The same environment references as the other job beans: database, JMS connection factory and
	// event destination, named for lookup from this bean's context.
	@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
	@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),  
	@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")})
public class TaskBean extends TeamsSessionBean {

	// The criteria object is forwarded unchanged; a null or empty criteria is not checked here.
	public TaskCollection retrieveTasks(TaskCriteria taskCriteria, SecuritySession securitySession)
			throws BaseTeamsException {
		final RetrieveTasksByCriteriaTask retrieveTasksByCriteriaTask = new RetrieveTasksByCriteriaTask(taskCriteria);

		final TaskResult<TaskCollection> taskResult = executeTask(retrieveTasksByCriteriaTask, securitySession);
		return taskResult.getResultObject();
	}
	
	// loadAssetDetails and assetIdsLimit are passed to RetrieveTaskByIdTask unchanged, nulls
	// included.
	public Task retrieveTaskById(Long id, Boolean loadAssetDetails, Integer assetIdsLimit, SecuritySession securitySession)
			throws BaseTeamsException {
		final RetrieveTaskByIdTask retrieveTaskByIdTask = new RetrieveTaskByIdTask(id, loadAssetDetails, assetIdsLimit);
		final TaskResult<Task> taskResult = executeTask(retrieveTaskByIdTask, securitySession);
		return taskResult.getResultObject();
	}
	
	// Returns the Task object from the UpdateTaskDataTask result, not the taskData passed in.
	public Task updateTaskData(Long taskId, TaskData taskData, SecuritySession securitySession)
			throws BaseTeamsException {
		final UpdateTaskDataTask updateUserTaskTask = new UpdateTaskDataTask(taskId, taskData);
		final TaskResult<Task> taskResult = executeTask(updateUserTaskTask, securitySession);
		return taskResult.getResultObject();
		
	}
	
	// The load request, offset and limit go to RetrieveAssetsByTaskIdTask as given; no range or
	// null check happens here.
	public AssetCollection getAssets(Long taskId, AssetDataLoadRequest assetDataLoadRequest, Integer offset, Integer limit, final SecuritySession securitySession) throws BaseTeamsException {
		final RetrieveAssetsByTaskIdTask retrieveAssetsByTaskIdTask = new RetrieveAssetsByTaskIdTask(taskId, assetDataLoadRequest, offset, limit);
		final TaskResult<AssetCollection> taskResult = executeTask(retrieveAssetsByTaskIdTask, securitySession);
		return taskResult.getResultObject();
	}
}
