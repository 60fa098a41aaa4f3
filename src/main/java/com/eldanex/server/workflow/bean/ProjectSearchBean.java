/*
 * Exposes four project searches as a stateless session bean that can be reached through local and
 * remote interfaces. Every method follows one path: it rejects a null security session, wraps the
 * arguments in a search task, hands the task to the inherited executeTask with the session, and
 * unwraps the task result's details as a SearchResultSummary. A null summary becomes a
 * BaseTeamsException instead of being returned, so a caller gets either a summary or an exception.
 * The bean keeps no state of its own beyond the static logger.
 */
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

/**
 * Project search service. Runs searches over workflow projects.
 */
@Stateless
@Local (ProjectSearchServiceLocal.class)
@Remote (ProjectSearchService.class)
@Resources({
	// Maps each environment name to a server JNDI lookup, so the database, the JMS connection
	// factory and the event destination can be resolved by those names inside this bean.
	@Resource(type = DataSource.class,
			name = "jdbc/teamsdb",
			lookup = "java:jboss/jdbc/teamsdb"
	),
	@Resource(type = ConnectionFactory.class,
			name = "jms/eldanex/XAConnectionFactory",
			lookup = "java:jboss/jms/JmsXA"
	),
	@Resource(type = Destination.class,
			name = "jms/eldanex/EventDest",
			lookup = "java:global/jms/TEAMS/events"
	)
})

public class ProjectSearchBean 
extends TeamsSessionBean {
	
	private static final Log log =
		LogFactory.getLog(ProjectSearchBean.class);
	
	public ProjectSearchBean() {
		super();
	}
	
	// The project id array goes to the task unchecked, so any null or empty handling is left to
	// RunActiveProjectsSearchTask.
	public SearchResultSummary runActiveProjectsSearch(
			ProjectIdentifier[] p_projectIds, SecuritySession p_session) 
	throws BaseTeamsException {
		
		log.trace(">>runActiveProjectsSearch()");
		
		// The session check runs before any task is built, and it raises the unchecked
		// IllegalArgumentException rather than a BaseTeamsException.
		if ( p_session == null ) {
			throw new IllegalArgumentException(
				"security session argument cannot be null" );
		}
		
		RunActiveProjectsSearchTask task = new RunActiveProjectsSearchTask(
				p_projectIds );
		
		TaskResult taskResult = super.executeTask( task, p_session );
		
		// The cast assumes the task stored a SearchResultSummary in the result details; any other
		// type fails here with a ClassCastException.
		SearchResultSummary searchResultSummary = 
			(SearchResultSummary)taskResult.getResultDetails().getResultObject();
		
		if( searchResultSummary == null ) {
			throw new BaseTeamsException( "message.error.search.running", 
				"task returned null search result summary; should never happen" );
		}
		
		log.trace( "<<runActiveProjectsSearch()" );
		
		return searchResultSummary;
	}
	
	public SearchResultSummary runProjectsSearch(
			ProjectIdentifier[] p_projectIds, SecuritySession p_session) throws BaseTeamsException {
		
		log.trace(">>>RunProjectsSearch()");
		
		if ( p_session == null ) {
			throw new IllegalArgumentException(
				"security session argument cannot be null" );
		}
		
		// Follows the same flow as the active search; only the task class differs.
		RunProjectsSearchTask task = new RunProjectsSearchTask( p_projectIds );
		
		TaskResult taskResult = super.executeTask( task, p_session );
		
		SearchResultSummary searchResultSummary = 
			(SearchResultSummary)taskResult.getResultDetails().getResultObject();
		
		if( searchResultSummary == null ) {
			throw new BaseTeamsException( "message.error.search.running", 
				"task returned null search result summary; should never happen" );
		}
		
		log.trace( "<<<RunActiveProjectsSearch()" );
		
		return searchResultSummary;
	}
	
	// pNumDays and the participant id go to the task as given. No range or null check happens
	// here, so a zero or negative day count reaches the task unchanged.
	public SearchResultSummary runUpcomingTasksProjectsSearch( 
			ProjectIdentifier[] p_projectIds, int pNumDays, 
			TeamsIdentifier pCurrentParticipantId, SecuritySession p_session) 
	throws BaseTeamsException {
		
		log.trace(">>runUpcomingTasksProjectsSearch()");
		
		if ( p_session == null ) {
			throw new IllegalArgumentException(
				"security session argument cannot be null" );
		}
		
		RunUpcomingTasksProjectsSearchTask task = 
			new RunUpcomingTasksProjectsSearchTask( 
				p_projectIds, pNumDays, pCurrentParticipantId );
		
		TaskResult taskResult = super.executeTask( task, p_session );
		
		SearchResultSummary searchResultSummary = 
			(SearchResultSummary)taskResult.getResultDetails().getResultObject();
		
		if( searchResultSummary == null ) {
			throw new BaseTeamsException( "message.error.search.running", 
				"task returned null search result summary; should never happen" );
		}
		
		log.trace( "<<runUpcomingTasksProjectsSearch()" );
		
		return searchResultSummary;
	}
	
	public SearchResultSummary runCompletedTasksProjectsSearch( 
			ProjectIdentifier[] p_projectIds, int pNumDays, 
			TeamsIdentifier pCurrentParticipantId, SecuritySession p_session) 
	throws BaseTeamsException {
	
		log.trace(">>runCompletedTasksProjectsSearch()");
		
		if ( p_session == null ) {
			throw new IllegalArgumentException(
				"security session argument cannot be null" );
		}
		
		// Mirrors the upcoming-tasks search, using the completed-tasks task class with the same
		// three arguments.
		RunCompletedTasksProjectsSearchTask task = 
			new RunCompletedTasksProjectsSearchTask( 
				p_projectIds, pNumDays, pCurrentParticipantId );
		
		TaskResult taskResult = super.executeTask( task, p_session );
		
		SearchResultSummary searchResultSummary = 
			(SearchResultSummary)taskResult.getResultDetails().getResultObject();
		
		if( searchResultSummary == null ) {
			throw new BaseTeamsException( "message.error.search.running", 
				"task returned null search result summary; should never happen" );
		}
		
		log.trace( "<<runCompletedTasksProjectsSearch()" );
		
		return searchResultSummary;
	}
	
}
