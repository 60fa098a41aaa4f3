/*
 * Holds three independent scenarios against the deployed review job service, sharing two helpers.
 * participant builds a participant holding the first user role the service lists, and status reads
 * back only a job's status name. Each test creates its own job with a unique name, a due date one
 * day ahead, and the first type and priority the service lists, then fills it with freshly
 * imported assets through an asset id selection. The mail test waits on Mailbox after the start.
 * The task test runs RemoveAssetsFromTaskTask inside the server and reads the task's assets
 * straight from the database.
 */
package com.eldanex.server.reviewjob.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.selection.AssetIdsSelectionContext;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.interfaces.ReviewJobService;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.reviewjob.entity.ReviewJobAssetEntity;
import com.eldanex.server.reviewjob.task.RemoveAssetsFromTaskTask;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.test.InServer;
import com.eldanex.test.Mailbox;
import com.eldanex.user.TeamsUser;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.mail.internet.MimeMessage;

import org.junit.Test;

/**
 * ReviewJobBean on the deployed server: a review job with two participants takes the assets of a
 * selection (an id that names no asset is refused; two imported assets are added), is started,
 * completed and deleted; the start of a job mails its managers (ReviewJobEventListener).
 */
public class ReviewJobBeanRemoteTest
{
	/**
	 * Precondition: the service lists at least one user role, or get(0) throws. Callers that need
	 * the job manager role replace this one-role list afterwards.
	 */
	private static ReviewJobParticipant participant(String userId, ReviewJobService reviewJobs, SecuritySession session) throws Exception
	{
		ReviewJobParticipant participant = new ReviewJobParticipant();
		participant.setUserId(new UserIdentifier(userId));
		participant.setRoleList(Collections.singletonList(reviewJobs.getAllUserRoles(session).get(0)));
		return participant;
	}

	/**
	 * NONE and the two false flags keep the lookup to the job itself. Only the status name is
	 * returned, for example "In Progress".
	 */
	private static String status(ReviewJobService reviewJobs, TeamsIdentifier jobId, SecuritySession session) throws Exception
	{
		return reviewJobs.retrieveReviewJobById(jobId, ReviewJobConstants.PARTICIPANT_RETRIEVAL.NONE, false, false, session).getStatus().getName();
	}

	@Test
	public void reviewJobTakesItsAssetsAndRunsToCompletion() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ReviewJobService reviewJobs = DeployedServer.bean("ReviewJobBean", ReviewJobService.class);
		ReviewJob job = new ReviewJob();
		job.setName("review " + UUID.randomUUID());
		// 86400000 ms is one day, so the due date lies in the future when the job is created.
		job.setDueDate(new Date(System.currentTimeMillis() + 86400000L));
		job.setType(reviewJobs.getAllReviewJobTypes(session).get(0));
		job.setPriority(reviewJobs.getAllReviewJobPriorities(session).get(0));
		job.setParticipantList(new ArrayList<ReviewJobParticipant>(
			Arrays.asList(participant("1", reviewJobs, session), participant("TSERVER", reviewJobs, session))));
		// The job is stored with both participants, which is why the participant list read back
		// must have exactly two entries.
		TeamsIdentifier jobId = reviewJobs.createReviewJob(job, session);
		assertEquals(2, reviewJobs.retrieveParticipantList(jobId, null, null, true, false, session).size());

		// A random id that names no asset makes the add throw with the message id checked below.
		// The next check shows the failed add left the job without assets.
		TeamsIdentifier unknown = new TeamsIdentifier("no-such-asset-" + UUID.randomUUID());
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(Collections.singletonList(unknown)));
		try
		{
			reviewJobs.addAssetsToReviewJob(jobId, selection, session);
			fail("a selection of no asset adds nothing");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("ComponentMsg65546", e.getMessageId());
		}
		assertTrue(reviewJobs.retrieveReviewJobAssetIdList(jobId, null, true, false, session).isEmpty());

		// The same selection object is reused with its id list replaced by the two imported
		// assets.
		List<AssetIdentifier> imported = ImportedAssets.importAssets("review-job", 2);
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(imported));
		assertTrue(reviewJobs.addAssetsToReviewJob(jobId, selection, session).getErrorIdList().isEmpty());
		// Ids are compared as sets of strings, so the order in which the service lists the job's
		// assets does not matter.
		Set<String> added = new HashSet<String>();
		for (AssetIdentifier assetId : reviewJobs.retrieveReviewJobAssetIdList(jobId, null, true, false, session))
		{
			added.add(assetId.asString());
		}
		assertEquals(new HashSet<String>(Arrays.asList(imported.get(0).asString(), imported.get(1).asString())), added);

		// a state change reports only its failure
		assertNull(reviewJobs.startReviewJob(jobId, session).getError());
		assertEquals("In Progress", status(reviewJobs, jobId, session));
		assertNull(reviewJobs.completeReviewJob(jobId, "done", session).getError());
		assertEquals("Complete", status(reviewJobs, jobId, session));
		assertNull(reviewJobs.deleteReviewJob(jobId, session).getError());
		assertEquals("Deleted", status(reviewJobs, jobId, session));
	}

	/**
	 * The two managers of a started review job each get START_REVIEWJOB's manager mail (email/email-templates.properties),
	 * from its sender with the names of the job's initiator (the session's user TSERVER, as seeded).
	 */
	@Test
	public void startedReviewJobMailsItsManagers() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ReviewJobService reviewJobs = DeployedServer.bean("ReviewJobBean", ReviewJobService.class);
		// Mailbox.user supplies users that have mail addresses; their ids become the job's
		// participants, so their inboxes are the ones awaited.
		List<TeamsUser> managers = Arrays.asList(Mailbox.user("Ann"), Mailbox.user("Bob"));
		ReviewJob job = new ReviewJob();
		String name = "mailed review job " + UUID.randomUUID();
		job.setName(name);
		Date due = new Date(System.currentTimeMillis() + 86400000L);
		job.setDueDate(due);
		job.setType(reviewJobs.getAllReviewJobTypes(session).get(0));
		job.setPriority(reviewJobs.getAllReviewJobPriorities(session).get(0));
		List<ReviewJobParticipant> participants = new ArrayList<ReviewJobParticipant>();
		for (TeamsUser manager : managers)
		{
			ReviewJobParticipant participant = participant(manager.getUserId().asString(), reviewJobs, session);
			// Keeps only the roles whose id equals the job manager role id, making each
			// participant a manager, the recipients of the start mail.
			participant.setRoleList(reviewJobs.getAllUserRoles(session).stream()
				.filter(r -> ReviewJobConstants.JOB_MANAGER_ROLE_ID.equals(r.getId())).collect(Collectors.toList()));
			participants.add(participant);
		}
		job.setParticipantList(participants);
		TeamsIdentifier jobId = reviewJobs.createReviewJob(job, session);

		// Starting the job is what sends the mail, so the inboxes are read only after this call.
		assertNull(reviewJobs.startReviewJob(jobId, session).getError());
		for (TeamsUser manager : managers)
		{
			// Waits up to 60000 ms per address for one message; the assertion after it then
			// requires that exactly one arrived.
			List<MimeMessage> mails = Mailbox.await(manager.getEmailAddress(), 1, 60000);
			assertEquals(1, mails.size());
			assertEquals("Review job " + name + " has started", mails.get(0).getSubject());
			assertEquals("TSERVER_Server <reviews@mail.example>", mails.get(0).getFrom()[0].toString());
			String body = Mailbox.text(mails.get(0));
			// The due date appears as MM/dd/yyyy, so a date of June 3, 2030 is written
			// "06/03/2030". The body must end with the job's inspector path holding the job id.
			assertTrue(body, body.startsWith("The review job " + name + " that you manage has started; it is due on "
				+ new SimpleDateFormat("MM/dd/yyyy").format(due) + ".\n\nOpen the job: http"));
			assertTrue(body, body.endsWith("/otmm/ux-html/?p=jobs/myJobsInspector/" + jobId.asString() + "@none@myJobsInspectorAssetsTabView@none"));
		}
	}

	/** A job's own list of review assets is taken off its task (RemoveAssetsFromTaskTask), which keeps its other asset. */
	@Test
	public void reviewAssetsAreTakenOffATask() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ReviewJobService reviewJobs = DeployedServer.bean("ReviewJobBean", ReviewJobService.class);
		// The task is assigned to this participant, the session's own user, who is given only the
		// job manager role.
		ReviewJobParticipant manager = participant("TSERVER", reviewJobs, session);
		manager.setRoleList(reviewJobs.getAllUserRoles(session).stream()
			.filter(r -> ReviewJobConstants.JOB_MANAGER_ROLE_ID.equals(r.getId())).collect(Collectors.toList()));
		ReviewJob job = new ReviewJob();
		job.setName("task review " + UUID.randomUUID());
		Date due = new Date(System.currentTimeMillis() + 86400000L);
		job.setDueDate(due);
		job.setType(reviewJobs.getAllReviewJobTypes(session).get(0));
		job.setPriority(reviewJobs.getAllReviewJobPriorities(session).get(0));
		job.setParticipantList(new ArrayList<ReviewJobParticipant>(Collections.singletonList(manager)));
		TeamsIdentifier jobId = reviewJobs.createReviewJob(job, session);
		List<AssetIdentifier> imported = ImportedAssets.importAssets("review-task", 2);
		AssetIdsSelectionContext selection = new AssetIdsSelectionContext();
		selection.setAssetIds(new ArrayList<TeamsIdentifier>(imported));
		assertTrue(reviewJobs.addAssetsToReviewJob(jobId, selection, session).getErrorIdList().isEmpty());

		ReviewJobTask task = new ReviewJobTask();
		task.setReviewJobId(jobId);
		task.setName("review the assets");
		task.setDueDate(due);
		// Picks the task type whose id is 1; get() throws if the service lists no such type.
		task.setTaskType(reviewJobs.getAllTaskTypes(session).stream().filter(t -> t.getId() == 1).findFirst().get());
		task.setParticipant(manager);
		// The task is created over the same two-asset selection, and the first valid id returned
		// is taken as the new task.
		TeamsIdentifier taskId = reviewJobs.createReviewJobTask(task, selection, session).getValidIdList().get(0);
		assertEquals(new HashSet<String>(Arrays.asList(imported.get(0).asString(), imported.get(1).asString())), new HashSet<String>(taskAssets(taskId)));

		// The asset to take off is named by the job id and the asset's id set as original id.
		ReviewJobAssetEntity first = new ReviewJobAssetEntity();
		first.setReviewJobId(jobId);
		first.setOriginalId(imported.get(0));
		// Runs the task inside the server with the session, the task id and a list holding only
		// the first asset.
		InServer.task(RemoveAssetsFromTaskTask.class, session, taskId, new ArrayList<ReviewJobAssetEntity>(Collections.singletonList(first)));
		// A list compare, so exactly one row must remain, and it must be the second asset.
		assertEquals(Collections.singletonList(imported.get(1).asString()), taskAssets(taskId));
	}

	/**
	 * Queries the task's asset table directly through JDBC. Rows come back in whatever order the
	 * database gives, and a task without assets yields an empty list. try-with-resources closes
	 * both the result set and the connection.
	 */
	private static List<String> taskAssets(TeamsIdentifier taskId) throws Exception
	{
		List<String> assets = new ArrayList<String>();
		try (Connection db = Database.connect();
			ResultSet rows = Database.prepare(db, "SELECT LOGICAL_UOI_ID FROM OTMM_RVJOB_TASK_ASSETS WHERE TASK_ID = ?",
				taskId.asString()).executeQuery())
		{
			while (rows.next())
			{
				assets.add(rows.getString(1));
			}
		}
		return assets;
	}
}
