package com.eldanex.server.report.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.report.ReportParameters;
import com.eldanex.report.interfaces.ReportService;
import com.eldanex.report.interfaces.ReportServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.report.task.RetrieveReportImageTask;
import com.eldanex.server.report.task.RetrieveReportParamsTask;
import com.eldanex.server.report.task.RetrieveReportTask;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Bean that manages report interactions.
 */
@Stateless
@Local(ReportServiceLocal.class)
@Remote(ReportService.class)
@Resources({@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")}) 
public class ReportBean extends TeamsSessionBean {
	private static final Log log = LogFactory.getLog(ReportBean.class);

	/**
	 * Retrieves a rendered report.
	 * 
	 * @param reportId report id
	 * @param paramsMap params map
	 * @param securitySession security session
	 * @return report stream if successful. Otherwise it throws
	 *         exception.
	 * @throws BaseTeamsException base exception
	 */
	public InputStream retrieveReport(String reportId, Map<String, String> paramsMap, SecuritySession securitySession)
			throws BaseTeamsException {

		log.trace(">>retrieveReport()");

		RetrieveReportTask retrieveReportTask = new RetrieveReportTask(reportId, paramsMap);
		// Failure is detected through the task result flag rather than an exception, and each
		// method converts it into a BaseTeamsException carrying a message key.
		TaskResult taskResult = super.executeTask(retrieveReportTask, securitySession);
		if (!taskResult.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.report.retrieval-failed", "Unable to retrieve report for ReportId " + reportId);
		}

		log.trace("<<retrieveReport()");

		// The stream is passed straight through to the caller, which then becomes responsible for
		// closing it.
		return (InputStream) taskResult.getResultObject();
	}

	/**
	 * Retrieves the image of a generated report.
	 * 
	 * @param pguid			generated ID for the report when it was rendered
	 * @param guid			ID of the resource
	 * @param imgSrc		source of the image
	 * @param securitySession security session
	 * @return report image.
	 * @throws BaseTeamsException base exception
	 */
	public InputStream retrieveReportImage(String pguid, String guid, String imgSrc,
			SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>retrieveReportImage()");

		RetrieveReportImageTask retrieveReportImageTask = new RetrieveReportImageTask(pguid, guid, imgSrc);
		TaskResult taskResult = super.executeTask(retrieveReportImageTask, securitySession);
		if (!taskResult.isResultSuccessful()) {
			// The error message identifies the image by pguid only; guid and imgSrc are not
			// included.
			throw new BaseTeamsException("message.error.report.image.retrieval-failed", "Unable to retrieve report image with GUID: " + pguid);
		}

		log.trace("<<retrieveReportImage()");

		return (InputStream) taskResult.getResultObject();
	}

	/**
	 * Retrieves the list of available parameters from a report.
	 * 
	 * @param reportId report id
	 * @param securitySession security session
	 * @return list of report params
	 * @throws BaseTeamsException base exception
	 */
	public List<ReportParameters> retrieveReportParams(String reportId, SecuritySession securitySession) throws BaseTeamsException {

		log.trace(">>retrieveReportParams()");

		RetrieveReportParamsTask retrieveReportParamsTask = new RetrieveReportParamsTask(reportId);
		TaskResult<List<ReportParameters>> taskResult = super.executeTask(retrieveReportParamsTask, securitySession);
		if (!taskResult.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.report.retrieval-failed", "Unable to retrieve report parameters for ReportId " + reportId);
		}

		log.trace("<<retrieveReportParams()");

		// On success the list is returned as the task produced it and may be null.
		return taskResult.getResultObject();
	}
}
