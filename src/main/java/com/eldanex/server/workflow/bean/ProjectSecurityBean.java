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

/**
 * Project security service. Assigns security policies to workflow projects.
 */
@Stateless
@Local (ProjectSecurityServiceLocal.class)
@Remote (ProjectSecurityService.class)
@Resources({
	// Same resource references as the other workflow beans, so all of them resolve the same
	// database and event destination.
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

public class ProjectSecurityBean 
extends TeamsSessionBean {
	
	private static final Log log =
		LogFactory.getLog(ProjectSecurityBean.class);
	
	public ProjectSecurityBean() {
		super();
	}
	
	/**
	 * Assigns the given security policies to the given projects, optionally
	 * replacing existing policies.
	 * @param p_projectIds Project IDs for projects to be assigned policies
	 * @param p_policyIds Security policy IDs for the policies being assigned
	 * to projects
	 * @param p_replaceAllExistingPolicies If true, specified policies will
	 * replace ALL of the policies currently assigned to the specified projects.
	 * @param p_session Security session
	 * @throws BaseTeamsException
	 */
	public void assignSecurityPoliciesToProjects( TeamsIdentifier[] p_projectIds, 
			TeamsNumberIdentifier[] p_policyIds, boolean p_replaceAllExistingPolicies, 
			SecuritySession p_session ) 
			throws BaseTeamsException {
		
		// With p_replaceAllExistingPolicies false the given policies are passed for assignment
		// without asking to replace the ones already on each project.
		log.trace(">>assignSecurityPoliciesToProjects()");
		
		// Unlike the search bean, a null session here raises BaseTeamsException rather than
		// IllegalArgumentException.
		if ( p_session == null ) {
			throw new BaseTeamsException( "message.error.default", 
				"security session argument cannot be null" );
		}
		
		// Create the task
		AssignSecurityPoliciesToProjectsTask task = 
			new AssignSecurityPoliciesToProjectsTask( 
				p_projectIds, p_policyIds, p_replaceAllExistingPolicies );
		
		// Execute the task
		TaskResult result = super.executeTask( task, p_session );
		
		// Validate the task result
		if ( result.isResultSuccessful() == false ) {
			// A failed task is reported as this general error only; the task's own failure details
			// are not passed on.
			throw new BaseTeamsException( "message.error.default", 
				"Unable to assign security policies to projects" );
		}
		
		log.trace("<<assignSecurityPoliciesToProjects()");
	}
	
}
