package com.eldanex.server.workflow.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.workflow.task.CreateProjectTask;
import com.eldanex.server.workflow.task.CreateThreadTask;
import com.eldanex.server.workflow.task.GenerateWorkflowIdFromSequenceTask;
import com.eldanex.workflow.ProjectIdentifier;
import com.eldanex.workflow.interfaces.WorkflowService;
import com.eldanex.workflow.interfaces.WorkflowServiceLocal;

import java.util.Collection;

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
 * Workflow service. Exposes functionality related to persisting and maintaining
 * the workflow entity model.
 */
@Stateless
@Local (WorkflowServiceLocal.class)
@Remote (WorkflowService.class)
@Resources({
	// Same database, JMS factory and event destination references as the project beans.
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

public class WorkflowBean 
extends TeamsSessionBean {
	
	private static final Log log =
		LogFactory.getLog(WorkflowBean.class);
	
	public WorkflowBean() {
		super();
	}
	
	/**
	 * Creates a project with the given name, associated with the specified security policies.
	 * @param projectName Name for new project
	 * @param securityPolicyIds Collection of IDs for security policies to associate with project.
	 * @param p_session Security session.
	 * @return Project ID for created project.
	 * @throws BaseTeamsException
	 */
	public ProjectIdentifier createProject(String projectName, 
			Collection<TeamsNumberIdentifier> securityPolicyIds, SecuritySession p_session) 
	throws BaseTeamsException {
		
		log.trace(">>createProject()");
		
		// No null check on the session here; it is passed straight to executeTask.
		CreateProjectTask task = new CreateProjectTask( projectName, securityPolicyIds );
		
		TaskResult result = super.executeTask( task, p_session );
		
		// Failure is checked before the result object is read, so the cast below only runs on
		// success.
		if ( result.isResultSuccessful() == false ) {
			throw new BaseTeamsException( "message.error.workflow.create-project-failed", 
				"Unable to create project" );
		}
		
		log.trace("<<createProject()");
		
		// The cast assumes the task stores a ProjectIdentifier as its result.
		return (ProjectIdentifier) result.getResultObject();
	}
	
	/**
	 * Creates an empty thread.
	 * @param p_session Security session.
	 * @return ID for the created thread.
	 * @throws BaseTeamsException
	 */
	public AssetIdentifier createEmptyThread(SecuritySession p_session) 
	throws BaseTeamsException {
		
		log.trace(">>createEmptyThread()");
		
		CreateThreadTask task = new CreateThreadTask();
		
		TaskResult result = super.executeTask( task, p_session );
		
		if ( result.isResultSuccessful() == false ) {
			// Thread creation failures reuse the create-project message key, so they show the same
			// user-facing message as project creation.
			throw new BaseTeamsException( "message.error.workflow.create-project-failed", 
				"Unable to create thread" );
		}
		
		log.trace("<<createEmptyThread()");
		
		// The cast assumes the task stores an AssetIdentifier as its result.
		return (AssetIdentifier) result.getResultObject();
		
	}
	
	/**
	 * Generates a new workflow ID from the specified sequence.
	 * @param sequenceName Name of sequence from which to generate a new number.
	 * @param p_session Security session.
	 * @return Newly-generated number.
	 * @throws BaseTeamsException
	 */
	@Deprecated
	public long generateWorkflowIdFromSequence(String sequenceName, SecuritySession p_session) 
	throws BaseTeamsException {
		
		log.trace(">>generateWorkflowIdFromSequence()");
		
		GenerateWorkflowIdFromSequenceTask task = new GenerateWorkflowIdFromSequenceTask(sequenceName);
		
		TaskResult result = super.executeTask( task, p_session );
		
		if ( result.isResultSuccessful() == false ) {
			// The sequence name is appended to the error text so the failing sequence shows in the
			// message.
			throw new BaseTeamsException( "message.error.common.database.error", 
				"Unable to generate id from sequence " + sequenceName );
		}
		
		log.trace("<<generateWorkflowIdFromSequence()");
		
		// Auto-unboxing from Long to long throws NullPointerException if a successful task stored
		// no result object.
		return (Long)result.getResultObject();
	}
	
}
