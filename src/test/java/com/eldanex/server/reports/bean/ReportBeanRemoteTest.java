/*
 * Runs one ordered scenario against the deployed report service. It first confirms the seeded
 * types, then adds two reports whose names carry a nanosecond suffix and finds them again by name
 * in the full listing. Next it lists reports by type, expects two refusals, and finally removes
 * one report. The report and names helpers hold no state, so each step relies on the server's
 * catalogue as the earlier steps left it.
 */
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The report catalogue (ReportBean of com.eldanex.server.reports) on the deployed server, with the
 * seeded report types: a usage report and a dashboard are added and listed with their types' labels
 * and by type, a type that is none of the listed ones is refused, a report is removed, and a second
 * report of a name already taken is refused.
 */
public class ReportBeanRemoteTest
{
	@Test
	public void reportsAreAddedListedAndRemoved() throws Exception
	{
		SecuritySession session = DeployedServer.session();
		ReportService bean = DeployedServer.bean("ReportsBean", ReportService.class);
		assertTrue(bean.retrieveReportTypes(session).containsAll(Arrays.asList("Usage", "Dashboards", "Asset Inspector")));
		// The nanosecond suffix makes both names new on a server that keeps reports from earlier
		// runs. The duplicate-name refusal further down depends on the first add having been the
		// first use of the name.
		String unique = Long.toString(System.nanoTime());
		bean.addReport(report("usage-" + unique, "Usage"), session);
		bean.addReport(report("overview-" + unique, "Dashboards"), session);

		// The map is keyed by name so that the two new reports can be picked out of every report
		// on the server. Duplicate names cannot collide here, since the service refuses a second
		// report of a taken name.
		Map<String, Report> reports = new HashMap<String, Report>();
		for (Report report : bean.retrieveAllReports(session))
		{
			reports.put(report.getReportName(), report);
		}
		// The report was added with only its type's name set, so a non-null value read back here
		// shows that the listing fills in the type's label.
		assertEquals("Usage", reports.get("usage-" + unique).getReportType().getValue());
		assertEquals("Dashboards", reports.get("overview-" + unique).getReportType().getValue());
		Report usage = reports.get("usage-" + unique);
		// The location checked is the one report() derived from the name, for example
		// "reports/usage-123.rptdesign" for the name "usage-123".
		assertEquals("reports/usage-" + unique + ".rptdesign", bean.retrieveReportById(usage.getId(), session).getReportLocation());
		// The check covers every report listed for the type, including reports from other runs,
		// not just the one this test added.
		for (Report report : bean.retrieveReportsByType("Dashboards", session))
		{
			assertEquals("Dashboards", report.getReportType().getName());
		}
		assertTrue(names(bean.retrieveReportsByType("Dashboards", session)).contains("overview-" + unique));
		assertTrue(names(bean.retrieveReportsByType("Usage", session)).contains("usage-" + unique));
		try
		{
			// A string that names no report type makes the service throw, rather than return an
			// empty list.
			bean.retrieveReportsByType(".rptdesign", session);
			fail("a type that is none of the report types was listed");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.common.invalid-reports-type", e.getMessageId());
		}

		try
		{
			// This is the same name as the first report added above, so the add must fail on the
			// name before anything is stored.
			bean.addReport(report("usage-" + unique, "Usage"), session);
			fail("a second report of the same name was added");
		}
		catch (BaseTeamsException e)
		{
			assertEquals("message.error.reports.report-exists-with-same-name", e.getMessageId());
		}

		// removeReport takes both the id and the name; the id comes from the listing, because
		// addReport's result is not used here.
		bean.removeReport(usage.getId(), usage.getReportName(), session);
		for (Report report : bean.retrieveAllReports(session))
		{
			assertTrue(!report.getReportName().equals("usage-" + unique));
		}
	}

	/**
	 * Keeps list order and keeps duplicate names; an empty input gives an empty list.
	 */
	private static List<String> names(List<Report> reports)
	{
		List<String> names = new ArrayList<String>();
		for (Report report : reports)
		{
			names.add(report.getReportName());
		}
		return names;
	}

	/**
	 * Builds an unsaved report whose type carries only a name. The location is derived from the
	 * name, so "usage-7" gives "reports/usage-7.rptdesign".
	 */
	private static Report report(String name, String type)
	{
		ReportType reportType = new ReportType();
		reportType.setName(type);
		Report report = new Report();
		report.setReportName(name);
		report.setReportLocation("reports/" + name + ".rptdesign");
		report.setReportType(reportType);
		return report;
	}
}
