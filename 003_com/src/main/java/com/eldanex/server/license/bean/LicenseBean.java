/*
 * A clustered stateless session bean that serves license details to both local and remote callers.
 * getLicenseInfo builds a GetLicenseInfoTask and runs it through the inherited executeTask with
 * the caller's security session. It then casts the task's result object to LicenseInfo. The
 * class-level resources declare a JDBC data source, a JMS connection factory and an event
 * destination for the bean's environment.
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
import org.jboss.ejb3.annotation.Clustered;

@Stateless
@Local(LicenseServiceLocal.class)
@Remote(LicenseService.class)
@Resources(
    {
        // Each entry binds a component-local name to the mapped global name.
        @Resource(name = "jdbc/teamsdb", type = DataSource.class, mappedName = "java:/jdbc/teamsdb"),
        @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, mappedName = "java:/JmsXA"),
        @Resource(name = "jms/eldanex/EventDest", type = Destination.class, mappedName = "TEAMS/events")
    }
)
@Clustered
public class LicenseBean extends TeamsSessionBean
{
    private static final Log log = LogFactory.getLog(LicenseBean.class);

    public LicenseInfo getLicenseInfo(SecuritySession session) throws BaseTeamsException 
    {
        log.trace(">>getLicenseInfo");
        // A fresh task is created on every call, so no task state is kept in the bean between
        // requests.
        TeamsTask task = new GetLicenseInfoTask();
        TaskResult result = executeTask(task, session);
        // TaskResult is used raw here, so this cast is unchecked and fails with ClassCastException
        // if the task stored anything other than a LicenseInfo.
        LicenseInfo licenseInfo = (LicenseInfo) result.getResultObject();
        log.trace("<<getLicenseInfo");
        return licenseInfo;
    }
}
