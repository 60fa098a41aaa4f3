/*
 * Exposes, as a clustered stateless session bean with local and remote views, one operation that
 * attaches security policies to projects. The method checks the session, wraps the project ids,
 * policy ids and replace flag in an AssignSecurityPoliciesToProjectsTask, and hands it with the
 * session to the inherited executeTask. An unsuccessful result is turned into a
 * BaseTeamsException.
 */
package com.eldanex.server.workflow.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.workflow.task.AssignSecurityPoliciesToProjectsTask;
import com.eldanex.workflow.interfaces.ProjectSecurityService;
import com.eldanex.workflow.interfaces.ProjectSecurityServiceLocal;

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
 * Stateless EJB implementation for carrying out project security related actions
 */
@Stateless
@Local( { ProjectSecurityServiceLocal.class })
@Remote( { ProjectSecurityService.class })
@Resources({
		@Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
		@Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, mappedName = "java:/JmsXA"),
		@Resource(name = "jms/eldanex/EventDest", type = Destination.class, mappedName = "TEAMS/events") })
@Clustered
public class ProjectSecurityBean extends TeamsSessionBean { 
	private static final Log log = LogFactory.getLog(ProjectSecurityBean.class);

	// The replaceAllExistingPolicies flag is passed to the task unchanged. The method returns
	// nothing, so a caller learns of failure only through an exception.
	public void assignSecurityPoliciesToProjects(TeamsIdentifier[] projectIds, TeamsNumberIdentifier[] policyIds,
			boolean replaceAllExistingPolicies, SecuritySession session) throws BaseTeamsException {
		log.trace(">>assignSecurityPoliciesToProjects()");

		// A missing session is reported as a checked BaseTeamsException under the default message
		// key, before any task is built.
		if (session == null) {
			throw new BaseTeamsException("message.error.default", "security session argument cannot be null");
		}

		// create a new task with required parameters
		AssignSecurityPoliciesToProjectsTask task = new AssignSecurityPoliciesToProjectsTask(projectIds, policyIds, replaceAllExistingPolicies);

		// execute task
		TaskResult result = super.executeTask(task, session);

		// Only the success flag of the result is checked; no result object is read.
		if (!result.isResultSuccessful()) {
			throw new BaseTeamsException("message.error.default", "Unable to assign security policies to projects");
		}
		
		log.trace("<<assignSecurityPoliciesToProjects()");
	}
}
