package com.eldanex.server.report.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.report.ReportParameters;
import com.eldanex.report.interfaces.ReportService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;

import javax.ejb.EJBException;

import org.junit.Test;

/**
 * ReportBean (BIRT) on the deployed server, with a report design of the players of a content type
 * put into the server's design folder: its parameters are read from the design, a design outside
 * the folder is refused, and the report is rendered from the parameter given. The rendered report
 * is a stream that only a caller inside the server (the web client) can take: the remote call
 * renders it and then fails to send it, so the rendered page is read from the server's working area.
 */
public class ReportBeanRemoteTest
{
	@Test
	public void reportDesignIsReadAndRenderedFromItsParameter() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ReportService bean = DeployedServer.bean("ReportBean", ReportService.class);
		File teamsHome = new File(System.getenv("TEAMS_HOME"));
		String reportId = "players-" + System.nanoTime() + ".rptdesign";
		File designFolder = new File(teamsHome, "data/reports/birt_report_definitions");
		designFolder.mkdirs();
		try (InputStream design = getClass().getResourceAsStream("players.rptdesign"))
		{
			Files.copy(design, new File(designFolder, reportId).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}

		List<ReportParameters> parameters = bean.retrieveReportParams(reportId, session);
		assertEquals(1, parameters.size());
		assertEquals("contentType", parameters.get(0).getParameter());
		assertEquals("string", parameters.get(0).getType());
		assertEquals("video/mp4", parameters.get(0).getDefaultValue());

		try
		{
			bean.retrieveReportParams("../" + reportId, session);
			fail("a design outside the design folder was read");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.report.retrieval-failed", e.getMessageId());
		}

		try
		{
			bean.retrieveReport(reportId, Collections.singletonMap("contentType", "video/quicktime"), session);
			fail("a report stream reached a remote client");
		}
		catch (EJBException e)
		{
			// rendered, but the stream cannot be sent
		}
		File[] rendered = new File(teamsHome, "data/cs/working_area/reports").listFiles((dir, name) -> name.startsWith(reportId + "#"));
		assertEquals(1, rendered.length);
		File page = new File(rendered[0].listFiles()[0], "output.html");
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		assertTrue(html.contains("QuickTime"));
		assertFalse(html.contains("Windows Media Player"));
	}
}
