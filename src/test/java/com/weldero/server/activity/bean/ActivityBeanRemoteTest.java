/*
 * Integration tests of ActivityBean's local view inside the deployed server: activities are
 * created, locked, published and deleted. The effects are checked on the job files under
 * TEAMS_HOME/data/jobs, on the JOBS_ALLOWED_TO_USERS setting and on retrieval. definition and
 * publish are public so that other tests, such as TimerBeanRemoteTest, can get a published
 * two-step activity. Each test builds its name from System.nanoTime in base 36, so runs don't
 * collide. Tests that change SYSTEM_SETTINGS rows directly restore them in finally.
 */
package com.weldero.server.activity.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.security.SecuritySession;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.Database;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.InServer;
import com.weldero.activity.ActivityDefinition;
import com.weldero.activity.interfaces.ActivityServiceLocal;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;

import org.junit.Test;

/**
 * ActivityBean has only a local view: its caller is the activity modeler of the web layer, outside this program; the
 * test plays that caller inside the server. Publishing writes the activity's Spring Batch job and imports it into
 * modeler.xml; deleting it broadcasts to DeleteBatchJobMDBean (through MessageBroadcastMDBean), which removes both.
 */
public class ActivityBeanRemoteTest
{
	/** An activity of two steps, start -> a -> b, as the modeler writes it. */
	public static String definition(String name)
	{
		// Format arguments are the cell id, the shown text and the action name. The action name
		// plus the version suffix becomes the batch step id checked later, e.g. WaitA gives
		// WaitAV1.
		String step = "{\"type\":\"fsa.Step\",\"id\":\"%s\",\"attrs\":{\"text\":{\"textWrap\":{\"text\":\"%s\"}},"
			+ "\"action_data\":{\"name\":\"%s\",\"implementation_class\":\"com.weldero.server.job.step.DelayStep\","
			+ "\"action_type\":\"STEP\",\"action_properties\":[{\"id\":\"units\",\"value\":\"SECONDS\"}]}}}";
		// Format arguments are the source and target cell ids.
		String link = "{\"type\":\"FlowLink\",\"source\":{\"id\":\"%s\"},\"target\":{\"id\":\"%s\"}}";
		// The links s to a and a to b make a the first step and b its successor, which the
		// published XML shows as next="WaitBV1" on WaitAV1.
		return "{\"activity_name\":\"" + name + "\",\"cells\":[{\"type\":\"fsa.StartActivity\",\"id\":\"s\"},"
			+ String.format(step, "a", "First", "WaitA") + "," + String.format(step, "b", "Second", "WaitB") + ","
			+ String.format(link, "s", "a") + "," + String.format(link, "a", "b") + "]}";
	}

	/** Creates, locks and publishes the activity; returns its id. */
	public static ActivityDefinition publish(ActivityServiceLocal activities, String name, SecuritySession session) throws Exception
	{
		ActivityDefinition activity = new ActivityDefinition();
		activity.setName(name);
		activity.setDefinition(definition(name));
		// Keep the returned definition: the id used by lock and publish comes from it.
		activity = activities.createActivityDefinition(activity, session);
		// Publishing needs the lock; without it the publish fails with
		// ACTIVITY_DEFINITION_LOCK_CRITERIA_NOT_MET, as the first test checks.
		activities.lockActivityDefinition(activity.getActivityDefinitionId(), session);
		activities.publishActivityDefinition(activity.getActivityDefinitionId(), false, session);
		return activity;
	}

	@Test
	public void publishedActivityBecomesABatchJobAndDeletingItRemovesIt() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ActivityServiceLocal activities = InServer.local("ActivityBean", ActivityServiceLocal.class);
		String name = "act" + Long.toString(System.nanoTime(), 36);

		ActivityDefinition unlocked = new ActivityDefinition();
		unlocked.setName(name + "u");
		unlocked.setDefinition(definition(name + "u"));
		// Created under its own name (name + "u") but never locked, so the publish below is
		// expected to fail.
		unlocked = activities.createActivityDefinition(unlocked, session);
		try
		{
			activities.publishActivityDefinition(unlocked.getActivityDefinitionId(), false, session);
			fail("published an activity that nobody locked");
		}
		catch (BaseTeamsException e)
		{
			// Only this error code passes; any other BaseTeamsException fails the test.
			assertEquals(ErrorCode.ACTIVITIES.ACTIVITY_DEFINITION_LOCK_CRITERIA_NOT_MET, e.getErrorCode());
		}

		ActivityDefinition activity = publish(activities, name, session);
		assertTrue(activities.retrieveActivityDefinition(activity.getActivityDefinitionId(), session).isPublished());
		File jobs = new File(System.getenv("TEAMS_HOME"), "data/jobs");
		// A first publish is version 1: the file is <name>/<name>V1.xml and every step id carries
		// the V1 suffix.
		String job = new String(Files.readAllBytes(new File(jobs, name + "/" + name + "V1.xml").toPath()));
		assertTrue(job.contains("<batch:step id=\"WaitAV1\" next=\"WaitBV1\">"));
		assertTrue(job.contains("<batch:step id=\"WaitBV1\">"));
		// The job is reachable only if modeler.xml names its file.
		assertTrue(new String(Files.readAllBytes(new File(jobs, "modeler.xml").toPath())).contains(name + "/" + name + "V1.xml"));

		// The files are removed after deleteActivityDefinition returns, so the loop below polls
		// for up to 40 × 250 ms, that is 10 s, for the directory to go.
		activities.deleteActivityDefinition(activity.getActivityDefinitionId(), session);
		for (int i = 0; i < 40 && new File(jobs, name).exists(); i++)
		{
			Thread.sleep(250);
		}
		assertFalse(new File(jobs, name).exists());
		// Checks the whole "<name>/" prefix, so no entry under the activity's directory may remain
		// in modeler.xml, not only the V1 file.
		assertFalse(new String(Files.readAllBytes(new File(jobs, "modeler.xml").toPath())).contains(name + "/"));
	}

	@Test
	public void aNameWithTwoSavedVersionsIsReportedAsADuplicate() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ActivityServiceLocal activities = InServer.local("ActivityBean", ActivityServiceLocal.class);
		String name = "ver" + Long.toString(System.nanoTime(), 36);
		ActivityDefinition activity = publish(activities, name, session);
		// A lock and an update after publishing save the definition again, so the name has two
		// saved versions.
		activities.lockActivityDefinition(activity.getActivityDefinitionId(), session);
		activities.updateActivityDefinition(activities.retrieveActivityDefinition(activity.getActivityDefinitionId(), session), session);

		ActivityDefinition again = new ActivityDefinition();
		again.setName(name);
		again.setDefinition(definition(name));
		try
		{
			// A new activity reusing the name must be refused even though it is a separate
			// definition.
			activities.createActivityDefinition(again, session);
			fail("created a second activity named " + name);
		}
		catch (BaseTeamsException e)
		{
			assertEquals(ErrorCode.ACTIVITIES.DUPLICATE_ACTIVITY_NAME, e.getErrorCode());
		}
		finally
		{
			// Runs whether or not the create was refused, so the test leaves no activity behind.
			activities.deleteActivityDefinition(activity.getActivityDefinitionId(), session);
		}
	}

	@Test
	public void deletingAnActivityTakesOnlyItsOwnNameOffTheAllowedJobs() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ActivityServiceLocal activities = InServer.local("ActivityBean", ActivityServiceLocal.class);
		String name = "pre" + Long.toString(System.nanoTime(), 36);
		ActivityDefinition activity = new ActivityDefinition();
		activity.setName(name);
		activity.setDefinition(definition(name));
		// Created and locked but never published: the delete below still has to edit the
		// allow-list.
		activity = activities.createActivityDefinition(activity, session);
		activities.lockActivityDefinition(activity.getActivityDefinitionId(), session);
		SystemService system = DeployedServer.bean("SystemBean", SystemService.class);
		PrefDataId allowed = new PrefDataId("JOB", "CONFIG", "JOBS_ALLOWED_TO_USERS");
		// The current value, kept to build the test value and to restore it afterwards.
		String before = system.retrieveSystemSettingsUnderComponent("JOB", "CONFIG", session).get(allowed).getValue();
		String update = "UPDATE SYSTEM_SETTINGS SET VALUE = ? WHERE NAME = 'JOBS_ALLOWED_TO_USERS'";
		try (Connection db = Database.connect())
		{
			// With name pre1 and a current value A,B the row becomes PRE1,A,B,pre1x. The expected
			// result after the delete is A,B,pre1x: the upper-cased name must go, and pre1x, which
			// only begins with the name, must stay.
			Database.prepare(db, update, name.toUpperCase() + "," + before + "," + name + "x").executeUpdate();
			try
			{
				activities.deleteActivityDefinition(activity.getActivityDefinitionId(), session);
				assertEquals(before + "," + name + "x", system.retrieveSystemSettingsUnderComponent("JOB", "CONFIG", session).get(allowed).getValue());
			}
			finally
			{
				// Restores the value read through SystemService even if the delete or the
				// assertion fails.
				Database.prepare(db, update, before).executeUpdate();
			}
		}
	}

	@Test
	public void anActivityIsDeletedWhenNoDefaultImportIsSet() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ActivityServiceLocal activities = InServer.local("ActivityBean", ActivityServiceLocal.class);
		String name = "noi" + Long.toString(System.nanoTime(), 36);
		ActivityDefinition activity = new ActivityDefinition();
		activity.setName(name);
		activity.setDefinition(definition(name));
		activity = activities.createActivityDefinition(activity, session);
		activities.lockActivityDefinition(activity.getActivityDefinitionId(), session);
		String rename = "UPDATE SYSTEM_SETTINGS SET NAME = ? WHERE NAME = ?";
		try (Connection db = Database.connect())
		{
			// Renaming the row hides DEFAULT_IMPORT from lookups by name while keeping its value
			// for the rename back.
			Database.prepare(db, rename, "DEFAULT_IMPORT_UNSET", "DEFAULT_IMPORT").executeUpdate();
			try
			{
				// Must not throw with the default import setting missing.
				activities.deleteActivityDefinition(activity.getActivityDefinitionId(), session);
			}
			finally
			{
				Database.prepare(db, rename, "DEFAULT_IMPORT", "DEFAULT_IMPORT_UNSET").executeUpdate();
			}
		}
		// Null on retrieval is taken to mean the definition was removed.
		assertNull(activities.retrieveActivityDefinition(activity.getActivityDefinitionId(), session));
	}

	@Test
	public void anActivityIsDeletedWhenNoDefaultExportIsSet() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ActivityServiceLocal activities = InServer.local("ActivityBean", ActivityServiceLocal.class);
		String name = "noe" + Long.toString(System.nanoTime(), 36);
		ActivityDefinition activity = new ActivityDefinition();
		activity.setName(name);
		activity.setDefinition(definition(name));
		activity = activities.createActivityDefinition(activity, session);
		activities.lockActivityDefinition(activity.getActivityDefinitionId(), session);
		String rename = "UPDATE SYSTEM_SETTINGS SET NAME = ? WHERE NAME = ?";
		try (Connection db = Database.connect())
		{
			// Same trick as the import test: DEFAULT_EXPORT is renamed away for the delete and
			// back in finally.
			Database.prepare(db, rename, "DEFAULT_EXPORT_UNSET", "DEFAULT_EXPORT").executeUpdate();
			try
			{
				activities.deleteActivityDefinition(activity.getActivityDefinitionId(), session);
			}
			finally
			{
				Database.prepare(db, rename, "DEFAULT_EXPORT", "DEFAULT_EXPORT_UNSET").executeUpdate();
			}
		}
		// The definition must be gone even with no default export set.
		assertNull(activities.retrieveActivityDefinition(activity.getActivityDefinitionId(), session));
	}
}
