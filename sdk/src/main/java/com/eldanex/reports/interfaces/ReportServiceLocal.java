/*
 * Mirrors ReportService of the same package method for method, with identical parameters, return
 * types and BaseTeamsException; changing one without the other would make the local and remote
 * views differ.
 */
package com.eldanex.reports.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reports.Report;
import com.eldanex.reports.ReportsConstants;
import com.eldanex.security.SecuritySession;
import com.weldero.reports.wrapper.MagellanFileListResponse;

import java.util.List;

/**
 * The local business interface of ReportBean (com.eldanex.server.reports.bean).
 */
public interface ReportServiceLocal
{
	public List<Report> retrieveAllReports(SecuritySession session) throws BaseTeamsException;

	public List<Report> retrieveReportsByType(String type, SecuritySession session) throws BaseTeamsException;

	public Report retrieveReportById(TeamsIdentifier id, SecuritySession session) throws BaseTeamsException;

	public void addReport(Report report, SecuritySession session) throws BaseTeamsException;

	public void updateReport(Report report, String oldReportName, SecuritySession session) throws BaseTeamsException;

	/**
	 * Takes both the report's TeamsIdentifier and a name string, while retrieveReportById needs
	 * only the id.
	 */
	public void removeReport(TeamsIdentifier reportId, String reportName, SecuritySession session) throws BaseTeamsException;

	public List<String> retrieveReportTypes(SecuritySession session) throws BaseTeamsException;

	public ReportsConstants.STATUS publishReports(SecuritySession session) throws BaseTeamsException;

	/**
	 * The parameter is named reportName, yet the result is a MagellanFileListResponse rather than
	 * a Report.
	 */
	public MagellanFileListResponse retrieveReportsAtLocation(String reportName , SecuritySession session) throws BaseTeamsException;
}
