package com.eldanex.server.reports.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.reports.Report;
import com.eldanex.reports.ReportType;
import com.eldanex.reports.interfaces.ReportService;
import com.eldanex.security.SecuritySession;
import com.eldanex.test.DeployedServer;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The report catalogue (ReportBean of com.eldanex.server.reports) on the deployed server, with the
 * seeded report types: a report and a dashboard are added and listed with their types' labels, a
 * report is removed, and a second report of a name already taken is refused.
 */
public class ReportBeanRemoteTest
{
	@Test
	public void reportsAreAddedListedAndRemoved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ReportService bean = DeployedServer.bean("ReportsBean", ReportService.class);
		assertTrue(bean.retrieveReportTypes(session).containsAll(java.util.Arrays.asList("Report", "Dashboard")));
		String unique = Long.toString(System.nanoTime());
		bean.addReport(report("usage-" + unique, ".rptdesign"), session);
		bean.addReport(report("overview-" + unique, ".dashboard"), session);

		Map<String, Report> reports = new HashMap<String, Report>();
		for (Report report : bean.retrieveAllReports(session))
		{
			reports.put(report.getReportName(), report);
		}
		assertEquals("Report", reports.get("usage-" + unique).getReportType().getValue());
		assertEquals("Dashboard", reports.get("overview-" + unique).getReportType().getValue());
		Report usage = reports.get("usage-" + unique);
		assertEquals("reports/usage-" + unique + ".rptdesign", bean.retrieveReportById(usage.getId(), session).getReportLocation());

		try
		{
			bean.addReport(report("usage-" + unique, ".rptdesign"), session);
			fail("a second report of the same name was added");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.reports.report-exists-with-same-name", e.getMessageId());
		}

		bean.removeReport(usage.getId(), usage.getReportName(), session);
		for (Report report : bean.retrieveAllReports(session))
		{
			assertTrue(!report.getReportName().equals("usage-" + unique));
		}
	}

	private static Report report(String name, String type)
	{
		ReportType reportType = new ReportType();
		reportType.setName(type);
		Report report = new Report();
		report.setReportName(name);
		report.setReportLocation("reports/" + name + type);
		report.setReportType(reportType);
		return report;
	}
}
