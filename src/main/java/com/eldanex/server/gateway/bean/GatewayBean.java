/*
 * Stateless session bean that exposes two gateway operations to both local and remote callers.
 * Each method wraps its URL and credential arguments in a dedicated task object. It hands that
 * task, with the caller's security session, to the base bean's executeTask and unwraps the typed
 * result object. The class-level resource declarations bind a datasource, a JMS connection factory
 * and an event destination into the bean's naming environment.
 */
package com.eldanex.server.gateway.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.gateway.GatewayConstants;
import com.eldanex.gateway.interfaces.GatewayService;
import com.eldanex.gateway.interfaces.GatewayServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.gateway.tasks.ConfigureForGatewayAppTask;
import com.eldanex.server.gateway.tasks.ValidateGatewayUrlAndCredentialsTask;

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
 * Session Bean implementation class GatewayBean
 */
@Stateless
@Local ({GatewayServiceLocal.class})
@Remote ({GatewayService.class})
@Resources (value = {
    @Resource (type = DataSource.class,
               name = "jdbc/teamsdb",
               lookup = "java:jboss/jdbc/teamsdb"),
    @Resource (name = "jms/eldanex/XAConnectionFactory",
               type = ConnectionFactory.class, lookup ="java:jboss/jms/JmsXA"),
    @Resource (name = "jms/eldanex/EventDest",
               type = Destination.class, lookup = "java:global/jms/TEAMS/events")
})

public class GatewayBean extends TeamsSessionBean implements GatewayService, GatewayServiceLocal {

    private static final Log log = LogFactory.getLog( GatewayBean.class );

    public GatewayBean() {
        super();
    }

    @Override
    public GatewayConstants.ValidationResponse validateUrlAndCredentials( String otagBaseUrl, String username, String password,
                                                         SecuritySession session ) throws BaseTeamsException {

        log.trace( ">>>validateUrlAndCredentials" );

        // A new task is built on every call, so no argument state carries over between requests on
        // this pooled stateless bean.
        ValidateGatewayUrlAndCredentialsTask otdsTask = new ValidateGatewayUrlAndCredentialsTask( otagBaseUrl, username, password );
        // Any BaseTeamsException from the task propagates out of this method, so the exit trace
        // below is logged only when the task succeeds.
        TaskResult<GatewayConstants.ValidationResponse> taskResults = super.executeTask( otdsTask, session );

        log.trace( "<<<validateUrlAndCredentials" );

        return taskResults.getResultObject();

    }

    @Override
    public Boolean configureForGatewayApp( String otagBaseUrl, String username, String password,
                                           SecuritySession session ) throws BaseTeamsException {

        log.trace( ">>>configureForGatewayApp" );

        // Follows the same pattern as validation, but this task writes gateway configuration; the
        // returned Boolean is whatever the task stored as its result.
        ConfigureForGatewayAppTask otdsTask = new ConfigureForGatewayAppTask( otagBaseUrl, username, password );
        TaskResult<Boolean> taskResults = super.executeTask( otdsTask, session );

        log.trace( "<<<configureForGatewayApp" );

        return taskResults.getResultObject();

    }

}
