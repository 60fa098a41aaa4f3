/*
 * Stateless session bean exposed as both the local and remote report service. Every public method
 * follows one pattern: build one report task from its arguments, run it through the inherited
 * executeTask with the caller's SecuritySession, and return the task's result object or nothing.
 * Any BaseTeamsException from a task propagates unchanged to the caller. The bean keeps no
 * per-call state; a static logger is its only field.
 */
package com.eldanex.server.reports.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reports.Report;
import com.eldanex.reports.ReportsConstants;
import com.eldanex.reports.interfaces.ReportService;
import com.eldanex.reports.interfaces.ReportServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.reports.task.AddReportTask;
import com.eldanex.server.reports.task.PublishReportsTask;
import com.eldanex.server.reports.task.RemoveReportTask;
import com.eldanex.server.reports.task.RetrieveAllReportsTask;
import com.eldanex.server.reports.task.RetrieveReportByIdTask;
import com.eldanex.server.reports.task.RetrieveReportFromLocationTask;
import com.eldanex.server.reports.task.RetrieveReportTypesTask;
import com.eldanex.server.reports.task.UpdateReportTask;
import com.weldero.reports.wrapper.MagellanFileListResponse;

import java.util.List;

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

@Stateless(name = "ReportsBean")
@Local(ReportServiceLocal.class)
@Remote(ReportService.class)
@Resources({
    // These entries bind the bean's resource names for the datasource, the JMS XA connection
    // factory and the event destination to their server lookup names.
    @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
    @Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
    @Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
})
public class ReportBean extends TeamsSessionBean
{
    private static final Log log = LogFactory.getLog(ReportBean.class);


    /**
         * retrieveAllReports
         * Get all reports
         * 
         * @param session
         * @return - List of reports
         * @throws BaseTeamsException
         */
		public List<Report> retrieveAllReports(SecuritySession session)
                throws BaseTeamsException
		{
            // The enter and exit debug lines bracket each call; a thrown exception skips the exit
            // line.
            log.debug(">>>retrieveAllReports");
            // The no-argument constructor asks for every report, in contrast to the typed form
            // used by retrieveReportsByType.
            RetrieveAllReportsTask retrieveAllReportsTask = new RetrieveAllReportsTask();
            // The inherited executeTask runs the task under the caller's session and returns the
            // wrapper holding its result.
            TaskResult<List<Report>> result = super.executeTask(retrieveAllReportsTask, session);
            List<Report> reports = result.getResultObject();
            log.debug("<<<retrieveAllReports");
            return reports;
		}
        
    /**
     * retrieveReportsByType
     * Get the reports of a particular type
     * 
     * @param type
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<Report> retrieveReportsByType(String type, SecuritySession session)
        throws BaseTeamsException
    {
        log.debug(">>>retrieveReportsByType");
        // Same task class as retrieveAllReports, constructed with the type string to limit the
        // result to that report type.
        RetrieveAllReportsTask retrieveAllReportsTask = new RetrieveAllReportsTask(type);
        TaskResult<List<Report>> result = super.executeTask(retrieveAllReportsTask, session);
        List<Report> reports = result.getResultObject();
        log.debug("<<<retrieveReportsByType");
        return reports;
    }
		 
    /**
     * retrieveReportById
     * Get all data related to report
     * 
     * @param id
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public Report retrieveReportById(TeamsIdentifier id, SecuritySession session)
        throws BaseTeamsException
	{
        log.debug(">>>retrieveReportById");
        // The identifier selects a single report, returned from the wrapper exactly as the task
        // produced it.
        RetrieveReportByIdTask retrieveReportByIdTask = new RetrieveReportByIdTask(id);
        TaskResult<Report> result = super.executeTask(retrieveReportByIdTask, session);
        Report report = result.getResultObject();
        log.debug("<<<retrieveReportById");
        return report;
	}
		
    /**
     * addReport
     * Adds a report
     * 
     * @param report
     * @param session
     * @throws BaseTeamsException
     */
    public void addReport(Report report, SecuritySession session)
		throws BaseTeamsException
	{
        log.debug(">>>addReport");
        // The task result is discarded; success is signaled only by returning without an
        // exception.
        AddReportTask addReportTask = new AddReportTask(report);
        super.executeTask(addReportTask, session);
        log.debug("<<<addReport");
	}
    /**
     * updateReport
     * Updates a report
     * 
     * @param report
     * @param oldReportName
     * @param session
     * @throws BaseTeamsException
     */
    public void updateReport(Report report, String oldReportName, SecuritySession session)
        throws BaseTeamsException
		{
        log.debug(">>>updateReport");
        // The previous name is passed alongside the updated report so the task receives both
        // values.
        UpdateReportTask updateReportTask=new UpdateReportTask(report, oldReportName);
        super.executeTask(updateReportTask, session);
        log.debug("<<<updateReport");
		}
    /**
     * removeReport
     * Removes a report
     * 
     * @param reportId
     * @param reportName
     * @param session
     * @throws BaseTeamsException
     */
    public void removeReport(TeamsIdentifier reportId, String reportName, SecuritySession session)
        throws BaseTeamsException
	{
        log.debug(">>>removeReport");
        // Both the identifier and the name are passed through to the task, as given by the caller.
        RemoveReportTask removeReportTask = new RemoveReportTask(reportId, reportName);
        super.executeTask(removeReportTask, session);
        log.debug("<<<removeReport");
	}

    /**
     * retrieveReportTypes
     * get the report types
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public List<String> retrieveReportTypes(SecuritySession session)
        throws BaseTeamsException
	{
        log.debug(">>retrieveReportTypes");
        // Report types come back as plain strings.
        RetrieveReportTypesTask retrieveReportTypesTask = new RetrieveReportTypesTask();
        TaskResult<List<String>> result = super.executeTask(retrieveReportTypesTask, session);
        List<String> reportTypes = result.getResultObject();
        
        log.debug("<<retrieveReportTypes");
        return reportTypes;
	}

    /**
     * publishReports
     * Publishes reports
     * 
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public ReportsConstants.STATUS publishReports(SecuritySession session)
        throws BaseTeamsException
	{
        log.debug(">>publishReports");
        PublishReportsTask publishReportsTask = new PublishReportsTask();
        // The publish outcome is returned as a ReportsConstants.STATUS value from the task's
        // result.
        TaskResult<ReportsConstants.STATUS> result = super.executeTask(publishReportsTask, session);

        log.debug("<<publishReports");
        return result.getResultObject();
	}

    /**
     * retrieveReportsAtLocation
     * Get report files from magellan
     * 
     * @param reportName
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public MagellanFileListResponse retrieveReportsAtLocation(String reportName , SecuritySession session)
        throws BaseTeamsException
		{
        log.debug(">>retrieveReportsAtLocation");
        // The report name is handed to the location task, whose result is the file-list response
        // wrapper returned to the caller.
        RetrieveReportFromLocationTask retrieveReportFromLocTask = new RetrieveReportFromLocationTask(reportName);
        TaskResult<MagellanFileListResponse> result = super.executeTask(retrieveReportFromLocTask, session);
        
        log.debug("<<retrieveReportsAtLocation");
        return result.getResultObject();
		}
    

}
