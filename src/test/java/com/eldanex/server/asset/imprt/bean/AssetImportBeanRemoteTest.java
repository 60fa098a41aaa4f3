package com.eldanex.server.asset.imprt.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.asset.imprt.ImportJob;
import com.eldanex.asset.imprt.interfaces.AssetImportService;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.manageddirectory.interfaces.ManagedDirectoryService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import evsara.admin.security.SecDbConnector;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

/**
 * AssetImportBean.initiateFileTransfer on the deployed server, for two import jobs: files uploaded over
 * HTTP mark the job's working directory as staged; files of another transfer scheme are registered in
 * TRANSFER_JOB and sent to ImportJobMessageDrivenBean, which reads them back (ACCELERATED has no server
 * class set, so the row stays); a transfer without a scheme is refused.
 */
public class AssetImportBeanRemoteTest
{
	@Test
	public void transfersAreStagedOrRegisteredForTheirScheme() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		AssetImportService bean = DeployedServer.bean("AssetImportBean", AssetImportService.class);
		ManagedDirectoryService directories = DeployedServer.bean("ManagedDirectoryBean", ManagedDirectoryService.class);
		ImportJob httpJob = bean.createImportJob(session);
		ImportJob schemeJob = bean.createImportJob(session);
		try
		{
			bean.initiateFileTransfer(httpJob.getImportJobId(), null, null, session);
			fail("a transfer without a scheme was accepted");
		}
		catch (BaseTeamsException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("transferScheme"));
		}

		Long httpJobId = httpJob.getImportJobId().getTeamsNumberId();
		assertFalse(directories.retrieveManagedDirectoryByJobId(httpJobId, session).isContentStaged());
		bean.initiateFileTransfer(httpJob.getImportJobId(), "HTTP", null, session);
		assertTrue(directories.retrieveManagedDirectoryByJobId(httpJobId, session).isContentStaged());

		String files = ":f1::photos::a.jpg:::f2::::b.jpg:";
		bean.initiateFileTransfer(schemeJob.getImportJobId(), "ACCELERATED", files, session);
		assertEquals("ACCELERATED " + files, transferJob(schemeJob.getImportJobId().asString()));
	}

	private static String transferJob(String importJobId) throws Exception
	{
		SecDbConnector db = new SecDbConnector();
		Connection conn = db.openSecDatabase();
		try (PreparedStatement st = conn.prepareStatement("select SCHEME, FILE_ID_LIST from TRANSFER_JOB where IMPORT_JOB_ID = ?"))
		{
			st.setString(1, importJobId);
			ResultSet rs = st.executeQuery();
			return rs.next() ? rs.getString(1) + " " + rs.getString(2) : null;
		}
		finally
		{
			db.closeSecDatabase(conn);
		}
	}
}
