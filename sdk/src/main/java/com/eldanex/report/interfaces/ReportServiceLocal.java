/*
 * Repeats ReportService of the same package call for call, with the same parameters, return types
 * and BaseTeamsException, so both views offer one set of operations; keeping the two alike means
 * changing a signature in both.
 */
package com.eldanex.report.interfaces;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.report.ReportParameters;
import com.eldanex.security.SecuritySession;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * The local business interface of ReportBean (com.eldanex.server.report.bean).
 */
public interface ReportServiceLocal
{
	public InputStream retrieveReport(String reportId, Map<String, String> paramsMap, SecuritySession securitySession) throws BaseTeamsException;

	public InputStream retrieveReportImage(String pguid, String guid, String imgSrc, SecuritySession securitySession) throws BaseTeamsException;

	public List<ReportParameters> retrieveReportParams(String reportId, SecuritySession securitySession) throws BaseTeamsException;
}
