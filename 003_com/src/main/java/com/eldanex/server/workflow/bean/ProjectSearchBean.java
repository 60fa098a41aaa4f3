package com.eldanex.server.workflow.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.task.RunActiveProjectsSearchTask;
import com.eldanex.server.search.task.RunCompletedTasksProjectsSearchTask;
import com.eldanex.server.search.task.RunProjectsSearchTask;
import com.eldanex.server.search.task.RunUpcomingTasksProjectsSearchTask;
import com.eldanex.workflow.ProjectIdentifier;
import com.eldanex.workflow.interfaces.ProjectSearchService;
import com.eldanex.workflow.interfaces.ProjectSearchServiceLocal;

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
import org.jboss.ejb3.annotation.Clustered;

/**
 * Stateless EJB implementation for searching up/running projects in the system
 */
@Stateless
@Local({ ProjectSearchServiceLocal.class })
@Remote({ ProjectSearchService.class })
@Resources({
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, mappedName = "java:/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = Destination.class, mappedName = "TEAMS/events") })
@Clustered
public class ProjectSearchBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(ProjectSearchBean.class);

	public ProjectSearchBean() {
	}

	/**
	 * Searches for all active projects in the system that are accessible by the
	 * authenticated user.
	 */
	public SearchResultSummary runActiveProjectsSearch(ProjectIdentifier[] projectIds, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>runActiveProjectsSearch()");

		// A null session fails with an unchecked exception before any task is built, unlike the
		// checked error used for a null result.
		if (session == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// create new task and provide required parameters
		RunActiveProjectsSearchTask task = new RunActiveProjectsSearchTask(projectIds);

		// execute task
		TaskResult taskResult = super.executeTask(task, session);

		// The task leaves its summary as the result object; the cast assumes that type, and a null
		// summary is reported as a search error rather than returned.
		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();

		if (searchResultSummary == null) {
			throw new BaseTeamsException("message.error.search.running",
					"task returned null search result summary; should never happen");
		}

		log.trace("<<runActiveProjectsSearch()");

		return searchResultSummary;
	}

	/**
	 * Searches for all projects in the system that are accessible by
	 * the authenticated user.
	 */
	public SearchResultSummary runProjectsSearch(ProjectIdentifier[] projectIds, SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>>RunProjectsSearch()");

		if (session == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// create new task and provide required parameters
		RunProjectsSearchTask task = new RunProjectsSearchTask(projectIds);

		// execute task
		TaskResult taskResult = super.executeTask(task, session);

		// Same contract as the active search: a missing summary is turned into a search error,
		// never returned to the caller.
		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();

		if (searchResultSummary == null) {
			throw new BaseTeamsException("message.error.search.running",
					"task returned null search result summary; should never happen");
		}

		// This exit trace names the active search, so trace output cannot tell the two searches
		// apart on exit.
		log.trace("<<<RunActiveProjectsSearch()");

		return searchResultSummary;
	}
	
	/**
	 * Searches for all tasks in the system with a status of upcoming that are accessible by
	 * the authenticated user and assigned to the participant.
	 */
	public SearchResultSummary runUpcomingTasksProjectsSearch(ProjectIdentifier[] projectIds, int numberDays, TeamsIdentifier participantId,  SecuritySession session)
	throws BaseTeamsException {
		log.trace(">>runUpcomingTasksProjectsSearch()");

		if (session == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// create new task and provide required parameters
		RunUpcomingTasksProjectsSearchTask task = new RunUpcomingTasksProjectsSearchTask(projectIds, numberDays, participantId);

		// execute task
		TaskResult taskResult = super.executeTask(task, session);

		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();

		if (searchResultSummary == null) {
			throw new BaseTeamsException("message.error.search.running",
					"task returned null search result summary; should never happen");
		}

		log.trace("<<runUpcomingTasksProjectsSearch()");

		return searchResultSummary;
	}
	
	
	/**
	 * Searches for all tasks in the system with a status of completed that are accessible by
	 * the authenticated user and assigned to the participant.
	 */
	public SearchResultSummary runCompletedTasksProjectsSearch(ProjectIdentifier[] projectIds, int numberDays, TeamsIdentifier participantId,  SecuritySession session)
	throws BaseTeamsException {
		log.trace(">>runCompletedTasksProjectsSearch()");

		if (session == null)
			throw new IllegalArgumentException("security session argument cannot be null");

		// create new task and provide required parameters
		RunCompletedTasksProjectsSearchTask task = new RunCompletedTasksProjectsSearchTask(projectIds, numberDays, participantId);

		// execute task
		TaskResult taskResult = super.executeTask(task, session);

		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();

		if (searchResultSummary == null) {
			throw new BaseTeamsException("message.error.search.running",
					"task returned null search result summary; should never happen");
		}

		log.trace("<<runCompletedTasksProjectsSearch()");

		return searchResultSummary;
	}
}
