package com.weldero.server.job.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetCollection;
import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.services.AssetDataLoadRequest;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;
import com.weldero.job.task.Task;
import com.weldero.job.task.TaskCriteria;
import com.weldero.job.task.TaskData;
import com.weldero.job.task.TaskPriority;
import com.weldero.job.task.interfaces.TaskService;
import com.weldero.server.job.task.CreateTaskTask;

import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * TaskBean reads the tasks that a job's user step makes (CreateTaskTask). A step runs only after its initiator's login,
 * which the licence check refuses, so the test makes the task as the step does after it: for the session's user, on two
 * imported assets; the task, its assets and the user's task list are read back, and a page number below 1 is refused.
 * A task made with notice mails its assignees (TASK_STARTED, TaskEventListener).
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

	/** The two assignees of a task made with notice each get the task mail (TaskEmailNotificationTask's own text). */
	@Test
	public void aTaskWithNoticeMailsItsAssignees() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		List<TeamsUser> assignees = Arrays.asList(Mailbox.user("Ann"), Mailbox.user("Bob"));
		String name = "Approve " + System.currentTimeMillis();
		Task task = new Task();
		task.setName(name);
		task.setPriority(TaskPriority.HIGH);
		task.setTaskData(new TaskData());
		InServer.task(CreateTaskTask.class, session, task, System.currentTimeMillis(),
			assignees.get(0).getUserId().asString() + "," + assignees.get(1).getUserId().asString(), true);

		for (TeamsUser assignee : assignees)
		{
			List<MimeMessage> mails = Mailbox.await(assignee.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Task Notification", mails.get(0).getSubject());
			assertEquals("Please note that there is a task for you.\n\n\t Task Name      : " + name
				+ " \n\n Please do not reply to this message.  It is an automated email from the Media Management system.",
				Mailbox.text(mails.get(0)));
		}
	}

	/**
	 * A task assigned to another user, with no group, is not read by the session's user, nor are its assets, also when
	 * the other user's id holds the session user's id.
	 */
	@Test
	public void theAssetsOfAnotherUsersTaskAreRefused() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TaskService tasks = DeployedServer.bean("TaskBean", TaskService.class);
		Task task = new Task();
		task.setName("Check " + System.currentTimeMillis());
		task.setPriority(TaskPriority.HIGH);
		task.setTaskData(new TaskData());
		task.getTaskData().setAssetIds(ImportedAssets.importAssets("others-task", 1));
		Long taskId = (Long) InServer.task(CreateTaskTask.class, session, task, System.currentTimeMillis(),
			Mailbox.user("Ann").getUserId().asString() + ",X" + session.getUserId().asString(), false);

		assertNull(tasks.retrieveTaskById(taskId, false, 0, session));
		try
		{
			tasks.getAssets(taskId, new AssetDataLoadRequest(), 0, 10, session);
			fail("the assets of a task assigned to another user were read");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("COMMON.NOT_ACCESSIBLE", e.getMessageId());
		}
	}

	/** A task assigned to another user whose id holds the session user's id is not in the session user's task list. */
	@Test
	public void anotherUsersTaskIsNotListed() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TaskService tasks = DeployedServer.bean("TaskBean", TaskService.class);
		String name = "Sort " + System.currentTimeMillis();
		Task task = new Task();
		task.setName(name);
		task.setPriority(TaskPriority.HIGH);
		task.setTaskData(new TaskData());
		InServer.task(CreateTaskTask.class, session, task, System.currentTimeMillis(), "X" + session.getUserId().asString(), false);
		TaskCriteria criteria = new TaskCriteria();
		criteria.setPageNumber(1);
		criteria.setPageSize(1000);
		List<Task> listed = tasks.retrieveTasks(criteria, session).getTasks();
		assertTrue(listed == null || listed.stream().noneMatch(t -> name.equals(t.getName())));
	}

	/** A task whose data names no assets has none: an empty page with a total of 0. */
	@Test
	public void aTaskWithoutAssetsHasNone() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TaskService tasks = DeployedServer.bean("TaskBean", TaskService.class);
		Task task = new Task();
		task.setName("Plan " + System.currentTimeMillis());
		task.setPriority(TaskPriority.HIGH);
		task.setTaskData(new TaskData());
		Long taskId = (Long) InServer.task(CreateTaskTask.class, session, task, System.currentTimeMillis(), session.getUserId().asString(), false);

		AssetCollection assets = tasks.getAssets(taskId, new AssetDataLoadRequest(), 0, 10, session);
		assertTrue(assets.getAssets().isEmpty());
		assertEquals(0, assets.getCollectionSummary().getTotalNumberOfItems());
	}
}
