/*
 * Tests the deployed project search service against workflow rows that the test writes straight
 * into the database. Each test makes a security policy that user group 1 may view and creates
 * projects under it through the workflow service. It then looks up the session user's participant
 * id and inserts PROJECTS, PROJECT_STATES, transition, assignment and log rows over one
 * auto-commit connection. The searches run after that connection is closed. Every single-hit
 * search is checked by reading the hit's id back through the asset service.
 */
package com.eldanex.server.workflow.bean;

import static org.junit.Assert.assertEquals;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.asset.interfaces.AssetService;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecurityPermissions;
import com.eldanex.security.SecurityPolicy;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.interfaces.SecurityPolicyService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ImportedAssets;
import com.eldanex.user.UserIdentifier;
import com.eldanex.user.interfaces.UserService;
import com.eldanex.workflow.ProjectIdentifier;
import com.eldanex.workflow.interfaces.ProjectSearchService;
import com.eldanex.workflow.interfaces.WorkflowService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.Collections;

import org.junit.Test;

/**
 * ProjectSearchBean on the deployed server, on two projects that WorkflowBean made and an asset that is
 * none: the test writes the projects' workflow state as the legacy workflow engine (outside this program)
 * would. The first is active, its current step due tomorrow and the next step assigned to the session's
 * participant; the second is not active, and the participant finished a step of it yesterday.
 */
public class ProjectSearchBeanRemoteTest
{
	/**
	 * Milliseconds in one day (24 × 60 × 60 × 1000), added to or taken from
	 * System.currentTimeMillis to place due and completed dates.
	 */
	private static final long DAY = 86400000L;

	/**
	 * Runs one insert with its values bound in order: value i goes to placeholder i + 1, since
	 * JDBC counts parameters from 1, and setObject leaves the SQL type to the driver. The
	 * statement is closed after its single update, while the connection stays open for the next
	 * call.
	 */
	private static void update(Connection db, String sql, Object... values) throws Exception
	{
		try (PreparedStatement statement = db.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++)
			{
				statement.setObject(i + 1, values[i]);
			}
			statement.executeUpdate();
		}
	}

	/** A new security policy that lets all users (group 1, the session's user among them) see what it is assigned to. */
	private static TeamsNumberIdentifier visiblePolicy(String name, SecuritySession session) throws Exception
	{
		SecurityPolicyService policies = DeployedServer.bean("SecurityPolicyBean", SecurityPolicyService.class);
		SecurityPolicy policy = new SecurityPolicy();
		// The nanoTime suffix gives each run a policy name of its own.
		policy.setName(name + "-" + System.nanoTime());
		policy.setDescription("lets a test see its projects");
		TeamsNumberIdentifier policyId = policies.createSecurityPolicy(policy, session);
		SecurityPermissions view = new SecurityPermissions();
		view.setSecurityPolicyId(policyId);
		view.setUserGroupId(new TeamsNumberIdentifier(1L));
		view.setAssetViewPermission(true);
		// The permission update is made between locking and unlocking the policy, in that order.
		policies.lockSecurityPolicy(policyId, session);
		policies.updateSecurityPolicyPermissions(Collections.singletonList(view), session);
		policies.unLockSecurityPolicy(policyId, Boolean.FALSE, session);
		return policyId;
	}

	/**
	 * Three ids go into every search: an active project, an ended project and an imported asset
	 * that is no project. The plain search counts 2 hits, so the asset drops out. Each narrower
	 * search keeps exactly one project.
	 */
	@Test
	public void searchesKeepTheProjectsThatMatch() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TeamsNumberIdentifier policyId = visiblePolicy("searched-projects", session);
		WorkflowService workflow = DeployedServer.bean("WorkflowBean", WorkflowService.class);
		ProjectIdentifier active = workflow.createProject("active project " + System.nanoTime(), Collections.singletonList(policyId), session);
		ProjectIdentifier ended = workflow.createProject("ended project " + System.nanoTime(), Collections.singletonList(policyId), session);
		AssetIdentifier noProject = ImportedAssets.importAssets("no-project", 1).get(0);
		// The asset's id is wrapped as a project id so that it can sit in the same array as the
		// two projects.
		ProjectIdentifier[] ids = { active, ended, new ProjectIdentifier(noProject.asString()) };
		// The participant id of the session's user. It is stored as ASSIGNEE and PARTICIPANT_ID
		// below and passed back to the searches as the assignee.
		String participant = DeployedServer.bean("UserBean", UserService.class)
			.retrieveTeamsUsers(new UserIdentifier[] { session.getUserId() }, session)[0].getParticipant().getUoiId();

		// Current is a nanoTime value below 10^12 and next is current + 1. The ended project's log
		// uses current + 2, a state that has no PROJECT_STATES row.
		long current = System.nanoTime() % 1000000000000L;
		long next = current + 1;
		long now = System.currentTimeMillis();
		try (Connection db = Database.connect())
		{
			// The active project points at its 'write' step as the current state. That step is due
			// in one day, inside the 3-day window searched below.
			update(db, "INSERT INTO PROJECTS (UOI_ID, IS_ACTIVE, IS_DONE, CURRENT_STATE_ID) VALUES (?, 'Y', 'N', ?)", active.asString(), current);
			// The ended project is not active, is done and has no current state.
			update(db, "INSERT INTO PROJECTS (UOI_ID, IS_ACTIVE, IS_DONE) VALUES (?, 'N', 'Y')", ended.asString());
			update(db, "INSERT INTO PROJECT_STATES (STATE_ID, UOI_ID, TASK_NAME, DUE_DATE, IS_UPCOMING) VALUES (?, ?, 'write', ?, 'N')",
				current, active.asString(), new Timestamp(now + DAY));
			// The 'approve' step is marked upcoming, is due in five days and follows 'write' by a
			// normal transition. It is assigned to the participant, so it is the task that the
			// upcoming search finds.
			update(db, "INSERT INTO PROJECT_STATES (STATE_ID, UOI_ID, TASK_NAME, DUE_DATE, IS_UPCOMING) VALUES (?, ?, 'approve', ?, 'Y')",
				next, active.asString(), new Timestamp(now + 5 * DAY));
			update(db, "INSERT INTO PROJECT_STATE_TRANSITIONS (FROM_STATE_ID, TO_STATE_ID, IS_NORMAL) VALUES (?, ?, 'Y')", current, next);
			update(db, "INSERT INTO PROJECT_STATE_ASSIGNMENTS (UOI_ID, STATE_ID, ASSIGNEE) VALUES (?, ?, ?)", active.asString(), next, participant);
			// The participant finished a step of the ended project one day ago, inside the 7-day
			// window of the completed search.
			update(db, "INSERT INTO PROJECT_LOGS (UOI_ID, FROM_STATE_ID, ACTIVITY, PARTICIPANT_ID, COMPLETED_DATE) VALUES (?, ?, 'Normal Transition', ?, ?)",
				ended.asString(), current + 2, participant, new Timestamp(now - DAY));
		}

		ProjectSearchService search = DeployedServer.bean("ProjectSearchBean", ProjectSearchService.class);
		// Both projects count; the plain asset does not.
		assertEquals(2, search.runProjectsSearch(ids, session).getHitCount());
		assertHits(search.runActiveProjectsSearch(ids, session), active, session);
		TeamsIdentifier assignee = new TeamsIdentifier(participant);
		assertHits(search.runUpcomingTasksProjectsSearch(ids, 3, assignee, session), active, session);
		// The same search for an assignee with no assignment gives no hits, so the assignee
		// narrows the result.
		assertEquals(0, search.runUpcomingTasksProjectsSearch(ids, 3, new TeamsIdentifier("no-such-participant"), session).getHitCount());
		assertHits(search.runCompletedTasksProjectsSearch(ids, 7, assignee, session), ended, session);
	}

	/**
	 * Both projects are active, and each has an 'approve' step that is assigned to the participant
	 * and due in 12 days. Only their current 'write' step differs: it is due in 1 day for soon and
	 * 10 days for later. With a 3-day window the test expects soon alone, which ties the window to
	 * the current step's due date.
	 */
	@Test
	public void upcomingTasksAreThoseAfterTheProjectsOwnCurrentStep() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		TeamsNumberIdentifier policyId = visiblePolicy("upcoming-projects", session);
		WorkflowService workflow = DeployedServer.bean("WorkflowBean", WorkflowService.class);
		ProjectIdentifier soon = workflow.createProject("soon project " + System.nanoTime(), Collections.singletonList(policyId), session);
		ProjectIdentifier later = workflow.createProject("later project " + System.nanoTime(), Collections.singletonList(policyId), session);
		String participant = DeployedServer.bean("UserBean", UserService.class)
			.retrieveTeamsUsers(new UserIdentifier[] { session.getUserId() }, session)[0].getParticipant().getUoiId();

		// both projects' next step is the participant's; only the first one's current step is due within the days
		long state = System.nanoTime() % 1000000000000L;
		long now = System.currentTimeMillis();
		try (Connection db = Database.connect())
		{
			// Each row pairs a project with the due-date offset of its current step.
			for (Object[] project : new Object[][] { { soon, DAY }, { later, 10 * DAY } })
			{
				String id = ((ProjectIdentifier) project[0]).asString();
				long current = state;
				long next = state + 1;
				// Each project takes two consecutive state ids: starting from s, soon gets s and s
				// + 1, and later gets s + 2 and s + 3.
				state += 2;
				update(db, "INSERT INTO PROJECTS (UOI_ID, IS_ACTIVE, IS_DONE, CURRENT_STATE_ID) VALUES (?, 'Y', 'N', ?)", id, current);
				update(db, "INSERT INTO PROJECT_STATES (STATE_ID, UOI_ID, TASK_NAME, DUE_DATE, IS_UPCOMING) VALUES (?, ?, 'write', ?, 'N')",
					current, id, new Timestamp(now + (Long) project[1]));
				update(db, "INSERT INTO PROJECT_STATES (STATE_ID, UOI_ID, TASK_NAME, DUE_DATE, IS_UPCOMING) VALUES (?, ?, 'approve', ?, 'Y')",
					next, id, new Timestamp(now + 12 * DAY));
				update(db, "INSERT INTO PROJECT_STATE_TRANSITIONS (FROM_STATE_ID, TO_STATE_ID, IS_NORMAL) VALUES (?, ?, 'Y')", current, next);
				update(db, "INSERT INTO PROJECT_STATE_ASSIGNMENTS (UOI_ID, STATE_ID, ASSIGNEE) VALUES (?, ?, ?)", id, next, participant);
			}
		}

		ProjectSearchService search = DeployedServer.bean("ProjectSearchBean", ProjectSearchService.class);
		assertHits(search.runUpcomingTasksProjectsSearch(new ProjectIdentifier[] { soon, later }, 3, new TeamsIdentifier(participant), session), soon, session);
	}

	/**
	 * Expects exactly one hit and checks that it is the given project. The summary's id, narrowed
	 * to an int, selects the server-side result set, and the hit's id is read back from it through
	 * the asset service.
	 */
	private static void assertHits(SearchResultSummary summary, ProjectIdentifier project, SecuritySession session) throws Exception
	{
		assertEquals(1, summary.getHitCount());
		AssetIdentifier[] hits = DeployedServer.bean("AssetBean", AssetService.class).retrieveAssetIdsFromResultSet(summary.getId().asLong().intValue(), 1, 1, session);
		assertEquals(project.asString(), hits[0].asString());
	}
}
