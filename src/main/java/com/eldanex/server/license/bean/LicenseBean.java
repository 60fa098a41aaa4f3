/*
 * Stateless EJB that serves license queries both locally and remotely. Its one operation builds a
 * GetLicenseInfoTask and hands it, with the caller's SecuritySession, to the executeTask method
 * inherited from TeamsSessionBean. It then returns the task's result object as a LicenseInfo.
 */
package com.eldanex.server.license.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.license.LicenseInfo;
import com.eldanex.license.interfaces.LicenseService;
import com.eldanex.license.interfaces.LicenseServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.license.task.GetLicenseInfoTask;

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
 * Session Bean implementation class LicenseBean
 */
@Stateless
@Local(LicenseServiceLocal.class)
@Remote(LicenseService.class)
@Resources (
	{
		// Binds the database, the XA JMS connection factory and the event destination into this
		// bean's environment under the given names, each mapped to a server JNDI name.
		@Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
		@Resource(type = ConnectionFactory.class, name = "jms/eldanex/XAConnectionFactory", lookup = "java:jboss/jms/JmsXA"),
		@Resource(type = Destination.class, name = "jms/eldanex/EventDest", lookup = "java:global/jms/TEAMS/events")
	}
)
public class LicenseBean extends TeamsSessionBean  {
	
	private static final Log log = LogFactory.getLog(LicenseBean.class);

	/**
	 * Default constructor. 
	 */
    public LicenseBean() {
    	
    }

	/**
	 * Retrieves the license information.
	 */
	public LicenseInfo getLicenseInfo(SecuritySession session)
			throws BaseTeamsException {
		log.trace(">>getLicenseInfo");
		TeamsTask task = new GetLicenseInfoTask();
		// A BaseTeamsException from running the task is not caught here, so it leaves this method.
		// The cast below assumes the task stores a LicenseInfo as its result object.
		TaskResult result = executeTask(task, session);
		LicenseInfo licenseInfo = (LicenseInfo)result.getResultObject();
		log.trace("<<getLicenseInfo");
		return licenseInfo;
	}

}
