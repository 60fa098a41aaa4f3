/*
 * Stateless EJB, offered through both a local and a remote interface, that creates a local
 * security session for a login id. It does this by running CreateLocalSessionTask through the task
 * runner inherited from TeamsSessionBean. The class-level resource annotations bind the database,
 * the JMS connection factory and the event destination names for this bean's environment.
 */
package com.eldanex.server.common.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.interfaces.MediaInternalService;
import com.eldanex.common.interfaces.MediaInternalServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.security.session.task.CreateLocalSessionTask;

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

@Stateless
@Local(MediaInternalServiceLocal.class)
@Remote(MediaInternalService.class)
@Resources({
	@Resource(type=DataSource.class, name="jdbc/teamsdb", 
			  lookup="java:jboss/jdbc/teamsdb"),
	@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory",
			  lookup="java:jboss/jms/JmsXA"),
	@Resource(type=Destination.class, name="jms/eldanex/EventDest", 
			  lookup="java:global/jms/TEAMS/events")
})

public class MediaInternalBean extends TeamsSessionBean {

	private static final Log log = LogFactory.getLog(MediaInternalBean.class);
	
	public SecuritySession createLocalSession(String loginId) throws BaseTeamsException {
		log.trace(">>createLocalSession()");
		CreateLocalSessionTask task = new CreateLocalSessionTask(loginId);
		// The task goes to the inherited executeTask with no session, because the session is what
		// it produces; the caller receives the result object.
		SecuritySession session = super.executeTask(task, null, false, false).getResultObject();
		log.trace("<<createLocalSession()");
		return session;
	}

}
