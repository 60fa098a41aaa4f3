package com.eldanex.server.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.common.prefs.PrefDataId;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.system.interfaces.SystemService;
import com.eldanex.test.DeployedServer;
import com.eldanex.test.ServerLog;
import com.eldanex.transfer.StatusEvent;
import com.eldanex.transfer.TransferSchemeFileItem;
import com.eldanex.transfer.server.ServerTransferScheme;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * ImportJobMessageDrivenBean on the deployed server: AssetImportBean.initiateFileTransfer registers an import job's
 * files of the transfer scheme URL and sends the job to the bean, which creates the scheme's server class
 * (TRANSFER/URL/SERVER_CLASS, the stand-in of an outside transfer plug-in), takes its credentials and logs in as the
 * sender: refused by the licence check. Its transfer after the login is played with the internal session as the
 * bean makes it: the job's working directory (ManagedDirectoryBean.retrieveManagedDirectoryByJobId), one session of
 * the scheme fetching both files into the directory's content folder (a session with a missing file fails), and
 * the staging of the content (ContentStagedTask, as an HTTP transfer runs it).
 */
public class ImportJobMessageDrivenBeanRemoteTest
{
	@Test
	public void filesOfTheSchemeAreFetchedIntoTheJobsWorkingDirectory() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImportService bean = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ImportJob job = bean.createImportJob(session);
		File source = Files.createTempDirectory("transfer-source").toFile();
		File a = new File(source, "a.txt");
		File b = new File(source, "b.txt");
		Files.write(a.toPath(), "first".getBytes(StandardCharsets.UTF_8));
		Files.write(b.toPath(), "second".getBytes(StandardCharsets.UTF_8));
		long mark = ServerLog.mark();
		bean.initiateFileTransfer(job.getImportJobId(), "URL", ":::" + a.toURI() + "::a.txt:::::" + b.toURI() + "::b.txt:", session);
		assertNotNull(ServerLog.await(mark, 30000,
				"(?s)Error staging content for transfer job\\(" + job.getImportJobId().asString() + "\\).{0,300}license.not.found"));

		ManagedDirectoryService directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		Long jobId = job.getImportJobId().getTeamsNumberId();
		File content = new File(directories.retrieveManagedDirectoryByJobId(jobId, session).getFullyQualifiedPath(), "content");
		content.mkdir();
		String schemeClass = DeployedServer.bean("SystemBean", SystemService.class)
				.retrieveSystemSettingsByPrefDataId(new PrefDataId("TRANSFER", "URL", "SERVER_CLASS"), session).getValue();
		ServerTransferScheme scheme = (ServerTransferScheme) Class.forName(schemeClass).getDeclaredConstructor().newInstance();
		assertEquals(StatusEvent.TRANSFER_STATUS.FAILED, transfer(scheme, item(new File(source, "missing.txt"), content)));
		assertEquals(StatusEvent.TRANSFER_STATUS.DONE, transfer(scheme, item(a, content), item(b, content)));
		assertEquals("second", new String(Files.readAllBytes(new File(content, "b.txt").toPath()), StandardCharsets.UTF_8));
		assertFalse(directories.retrieveManagedDirectoryByJobId(jobId, session).isContentStaged());
		bean.initiateFileTransfer(job.getImportJobId(), "HTTP", null, session);
		assertTrue(directories.retrieveManagedDirectoryByJobId(jobId, session).isContentStaged());
	}

	/** A download of the file's URL into the content folder, as the bean lists it. */
	private static TransferSchemeFileItem item(File file, File content)
	{
		TransferSchemeFileItem item = new TransferSchemeFileItem();
		item.setSchemeDirectory("");
		item.setSchemeFileId(file.toURI().toString());
		item.setSchemeFileName(file.toURI().toString());
		item.setLocalFile(new File(content, file.getName()));
		item.setTransferDirection(TransferSchemeFileItem.TRANSFER_DIRECTION.DOWNLOAD);
		return item;
	}

	/** The bean's calls of the scheme for one session; the final status its listener receives. */
	private static StatusEvent.TRANSFER_STATUS transfer(ServerTransferScheme scheme, TransferSchemeFileItem... items) throws Exception
	{
		List<StatusEvent.TRANSFER_STATUS> statuses = new ArrayList<StatusEvent.TRANSFER_STATUS>();
		scheme.connect();
		String sessionId = scheme.createSession(null);
		scheme.addTransferSchemeFileItemList(new ArrayList<TransferSchemeFileItem>(Arrays.asList(items)), sessionId);
		scheme.setTransferSchemeStatusListener(event -> statuses.add(event.getTransferStatus()));
		scheme.startTransfer(sessionId);
		scheme.closeSession(sessionId);
		scheme.disconnect();
		return statuses.get(statuses.size() - 1);
	}
}
