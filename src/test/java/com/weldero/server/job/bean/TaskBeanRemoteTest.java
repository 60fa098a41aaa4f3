package com.weldero.server.job.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskCriteria;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskPriority;
import com.weldero.job.task.interfaces.TaskService;
import com.weldero.server.job.task.CreateTaskTask;

import java.util.List;

import org.junit.Test;

/**
 * TaskBean reads the tasks that a job's user step makes (CreateTaskTask). A step runs only after its initiator's login,
 * which the licence check refuses, so the test makes the task as the step does after it: for the session's user, on two
 * imported assets; the task, its assets and the user's task list are read back, and a page number below 1 is refused.
 */
public class TaskBeanRemoteTest
{
	@Test
	public void aStepsTaskAndItsAssetsAreRead() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TaskService tasks = DeployedServer.bean("TaskBean", TaskService.class);
		List<AssetIdentifier> assets = ImportedAssets.importAssets("task", 2);
		String name = "Review " + System.currentTimeMillis();
		Task task = new Task();
		task.setName(name);
		task.setPriority(TaskPriority.HIGH);
		task.setTaskData(new TaskData());
		task.getTaskData().setAssetIds(assets);
		Long taskId = (Long) InServer.task(CreateTaskTask.class, session, task, System.currentTimeMillis(), session.getUserId().asString(), false);

		assertEquals(name, tasks.retrieveTaskById(taskId, false, 0, session).getName());
		assertEquals(2, tasks.getAssets(taskId, new AssetDataLoadRequest(), 0, 10, session).getAssets().size());
		TaskCriteria criteria = new TaskCriteria();
		criteria.setPageNumber(1);
		criteria.setPageSize(1000);
		assertEquals(1, tasks.retrieveTasks(criteria, session).getTasks().stream().filter(t -> name.equals(t.getName())).count());
		criteria.setPageNumber(0);
		try
		{
			tasks.retrieveTasks(criteria, session);
			fail("page 0 was taken");
		}
		catch (BaseTeamsException e)
		{
			// refused: page numbers start at 1
		}
	}
}
