/*
 * Checks that the managed directory cleanup timer on the deployed server deletes expired managed
 * directories, except one whose process instance is still running. The test starts two Approval
 * instances and completes one of them. It then creates four directories that were already expired
 * five minutes ago and have content cleanup on: one with no process, one of the ended instance,
 * one of the running instance and one of an unknown id. It starts the timer, polls until the three
 * doomed directories are gone or 30 seconds pass, and always cancels the timer.
 */
package com.eldanex.server.bpm.timer.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.bpm.ProcessInstanceContext;
import com.eldanex.bpm.ProcessInstanceId;
import com.eldanex.bpm.ProcessInstanceStatus;
import com.eldanex.bpm.interfaces.BusinessProcessService;
import com.eldanex.bpm.timer.interfaces.BPMTimerService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.manageddirectory.ManagedDirectory;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;

/**
 * The BPM timer's managed directory cleanup on the deployed server (BPMTimerManager starts it from
 * singletons.xml; its MBean starts it again the way this test does): expired directories go, those of
 * a process still running in the BPM server stay.
 */
public class BPMTimerBeanRemoteTest
{
	/**
	 * Both helpers read these fields, so the test assigns them before it calls either helper.
	 */
	private ManagedDirectoryService directories;
	private SecuritySession session;

	/**
	 * Creates a directory in IMPORT_WORKING_AREA that expired five minutes ago. The process id
	 * (null means no process) and content cleanup are set on the returned directory and then saved
	 * with an update, so the stored record carries them.
	 */
	private ManagedDirectory expiredDirectory(ProcessInstanceId processId) throws BaseTeamsException
	{
		ManagedDirectory request = new ManagedDirectory("IMPORT_WORKING_AREA", null, null);
		Calendar expiry = Calendar.getInstance();
		expiry.add(Calendar.MINUTE, -5);
		request.setExpiration(expiry);
		ManagedDirectory directory = directories.createManagedDirectory(request, session);
		directory.setProcessInstanceId(processId);
		directory.setContentCleanup(true);
		directories.updateManagedDirectory(directory, session);
		return directory;
	}

	/**
	 * A directory counts as present while retrieving it by its id returns non-null.
	 */
	private boolean exists(ManagedDirectory directory) throws BaseTeamsException
	{
		return directories.retrieveManagedDirectory(directory.getManagedDirectoryId(), session) != null;
	}

	@Test
	public void cleanupRemovesExpiredDirectoriesButThoseOfRunningProcesses() throws Exception
	{
		session = DeployedServer.session();
		directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		BusinessProcessService bpm = DeployedServer.bean("BusinessProcessBean", BusinessProcessService.class);
		ProcessInstanceId running = bpm.instantiateProcessByName(session, "Approval", new ProcessInstanceContext(), false).getProcessInstanceId();
		ProcessInstanceId ended = bpm.instantiateProcessByName(session, "Approval", new ProcessInstanceContext(), false).getProcessInstanceId();
		// The instance is completed before its directory is made, so cleanup sees an ended
		// process.
		bpm.setProcessInstanceStatus(ended, ProcessInstanceStatus.COMPLETED, session);

		ManagedDirectory orphan = expiredDirectory(null);
		ManagedDirectory ofEnded = expiredDirectory(ended);
		ManagedDirectory ofRunning = expiredDirectory(running);
		// The nanoTime suffix gives an id that no real instance has.
		ManagedDirectory ofUnknown = expiredDirectory(new ProcessInstanceId("no-such-process-" + System.nanoTime()));
		// The directory is proven to exist on disk first, so the absence check after cleanup shows
		// that it was removed.
		assertTrue(new File(ofEnded.getFullyQualifiedPath()).isDirectory());

		BPMTimerService timer = DeployedServer.bean("BPMTimerBean", BPMTimerService.class);
		// The interval is 3,600,000 ms (one hour), while the polling below waits at most 60 × 500
		// ms = 30 s.
		timer.startManagedDirectoryCleanupTimer(3600000L);
		try
		{
			// Exits as soon as all three expected removals are done. The running process's
			// directory is left out of the condition because it is expected to stay.
			for (int i = 0; i < 60 && (exists(orphan) || exists(ofEnded) || exists(ofUnknown)); i++)
			{
				Thread.sleep(500);
			}
		}
		finally
		{
			// Cancelled in finally so the timer does not keep firing on the server after the test,
			// even if the wait is interrupted.
			timer.cancelManagedDirectoryCleanupTimer();
		}
		assertFalse("an expired directory of no process goes", exists(orphan));
		assertFalse("that of an ended process goes", exists(ofEnded));
		// Besides the record, the folder on disk is gone too.
		assertFalse(new File(ofEnded.getFullyQualifiedPath()).exists());
		assertFalse("that of a process the BPM server does not know goes", exists(ofUnknown));
		// This directory survived the same cleanup runs that removed the other three.
		assertTrue("that of a running process stays", exists(ofRunning));
	}
}
