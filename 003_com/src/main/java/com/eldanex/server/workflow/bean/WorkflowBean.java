/*
 * Provides, as a clustered stateless session bean with local and remote views, three workflow
 * operations: creating a project, creating an empty thread, and drawing a number from a named
 * sequence. Each method builds its task from its arguments and runs it through the inherited
 * executeTask with the caller's session. It then turns an unsuccessful result into a
 * BaseTeamsException and casts the result object to the type it returns. None of these methods
 * checks the session for null itself.
 */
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
import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local( { WorkflowServiceLocal.class })
@Remote( { WorkflowService.class })
@Resources({
		// Declares three component-environment entries mapped to global JNDI names: the database,
		// the XA JMS connection factory and the event destination. None of them is injected into a
		// field of this class.
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, mappedName = "java:/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = Destination.class, mappedName = "TEAMS/events") })
@Clustered
public class WorkflowBean extends TeamsSessionBean {
	private static final Log log = LogFactory.getLog(WorkflowBean.class);

	public WorkflowBean() {
	}

	// The task receives the name and the policy id collection as given. The returned
	// ProjectIdentifier is cast from the task's result object only after the success check.
	public ProjectIdentifier createProject(String projectName,
			Collection<TeamsNumberIdentifier> securityPolicyIds, SecuritySession session) throws BaseTeamsException {
		log.trace(">>createProject()");

		// create new task and provide required parameters
		CreateProjectTask task = new CreateProjectTask(projectName,
				securityPolicyIds);

		// execute task
		TaskResult result = super.executeTask(task, session);

		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.workflow.create-project-failed",
					"Unable to create project");
		}

		log.trace("<<createProject()");

		ProjectIdentifier projectId = (ProjectIdentifier) result
				.getResultObject();
		return projectId;
	}

	public AssetIdentifier createEmptyThread(SecuritySession session) throws BaseTeamsException {
		log.trace(">>createEmptyThread()");

			CreateThreadTask task = new CreateThreadTask();
			TaskResult result = super.executeTask(task, session);
		
			// A failure here reuses the create-project message key, with its own text naming the
			// thread.
			if ( !result.isResultSuccessful() )
				throw new BaseTeamsException("message.error.workflow.create-project-failed", "Unable to create thread");
		
		log.trace("<<createEmptyThread()");
		
		AssetIdentifier partnerThreadId = (AssetIdentifier)result.getResultObject();
		return partnerThreadId;
	}
	
	
	@Deprecated
	public long generateWorkflowIdFromSequence(String sequenceName, SecuritySession session) throws BaseTeamsException {
		log.trace(">>generateWorkflowIdFromSequence()");

		// create new task and provide required parameters
		GenerateWorkflowIdFromSequenceTask task = new GenerateWorkflowIdFromSequenceTask(sequenceName);

		// execute task
		TaskResult result = super.executeTask(task, session);

		// The sequence name is appended to the failure text, so the exception shows which sequence
		// failed.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException(
					"message.error.common.database.error",
					"Unable to generate id from sequence " + sequenceName);
		}

		log.trace("<<generateWorkflowIdFromSequence()");

		// The result object is unboxed from a Long. A null result object would raise a
		// NullPointerException here rather than a BaseTeamsException.
		return ((Long)result.getResultObject()).longValue();
	}	
}
