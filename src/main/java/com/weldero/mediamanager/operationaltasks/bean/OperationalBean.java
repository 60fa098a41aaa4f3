/*
 * Exposes read, update and delete operations on the stored records of clustered server nodes as an
 * EJB service. Each public method wraps its work in a task object and hands it to the inherited
 * task runner with the caller's security session, so every database access happens inside a task
 * rather than in the bean. The read path turns stored entities into plain ServerInfo values.
 * Lookup by id is built on top of the full listing rather than on a separate query.
 */
package com.weldero.mediamanager.operationaltasks.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.weldero.mediamanager.operationaltasks.ServerInfo;
import com.weldero.mediamanager.operationaltasks.entity.ServerInfoEntity;
import com.weldero.mediamanager.operationaltasks.interfaces.OperationalService;
import com.weldero.mediamanager.operationaltasks.interfaces.OperationalServiceLocal;
import com.weldero.mediamanager.operationaltasks.task.DeleteClusteredNodeInfoTask;
import com.weldero.mediamanager.operationaltasks.task.GetClusteredNodesInfoTask;
import com.weldero.mediamanager.operationaltasks.task.UpdateClusteredNodeInfoTask;

import java.util.ArrayList;
import java.util.List;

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
 * Stateless bean reachable through both the local and the remote service interface, so in-process
 * and remote callers get the same methods.
 */
@Stateless
@Local(OperationalServiceLocal.class)
@Remote(OperationalService.class)
@Resources({
        // Each entry binds a name in this bean's environment to a global JNDI name, giving the
        // bean a database connection, two JMS connection factories and two JMS destinations.
        @Resource(
                type = DataSource.class,
                name = "jdbc/teamsdb",
                lookup = "java:jboss/jdbc/teamsdb"
        ),
        @Resource(
                type = ConnectionFactory.class,
                name = "jms/eldanex/XAConnectionFactory",
                lookup = "java:jboss/jms/JmsXA"
        ),
            @Resource(
                    type = ConnectionFactory.class,
                    name = "jms/eldanex/ConnectionFactory",
                    lookup = "java:jboss/jms/ConnectionFactory"
            ),
        @Resource(
                type = Destination.class,
                name = "jms/eldanex/EventDest",
                lookup = "java:global/jms/TEAMS/events"
        ),
        @Resource(
                type = Destination.class,
                name = "jms/TEAMS/logout",
                lookup = "java:global/jms/TEAMS/logout"
        )
})
public class OperationalBean extends TeamsSessionBean {
    private static final Log        log = LogFactory.getLog(OperationalBean.class);

    // Runs GetClusteredNodesInfoTask through the inherited no-validation path and unwraps each
    // entity's ServerInfo in list order. A null or empty task result gives an empty list, so
    // callers never receive null from this method.
    public List<ServerInfo> getAllServerNodesInfo (SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>getAllServerNodesInfo");
        List<ServerInfo> serverInfoList = new ArrayList<>();
        TeamsTask task = new GetClusteredNodesInfoTask();
        TaskResult result = super.executeTaskWithoutValidation (task, securitySession);
        // The cast depends on GetClusteredNodesInfoTask storing the raw entity list as the task's
        // result object.
        List<ServerInfoEntity> serverInfoEntityList = (List<ServerInfoEntity>)result.getResultObject();
        if (serverInfoEntityList != null && serverInfoEntityList.size() > 0) {
            for (ServerInfoEntity serverInfoEntity : serverInfoEntityList) {
                serverInfoList.add(serverInfoEntity.getServerInfo());
            }
        }
        log.trace("<<getAllServerNodesInfo");
        return serverInfoList;
    }

    public ServerInfo getServerNodeInfoById (String serverId, SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>getServerNodeInfoById");
        // An empty ServerInfo is returned when no node matches the id
        ServerInfo serverInfo = new ServerInfo();
        // Matching is done in memory over every stored node instead of with a query by id. The
        // comparison ignores case and the first match wins, so a request for "NODE-1" returns the
        // node stored as "node-1". A null serverId never matches, because equalsIgnoreCase returns
        // false for null.
        List<ServerInfo> serverInfoList = getAllServerNodesInfo(securitySession);
        if (serverInfoList != null && serverInfoList.size() > 0) {
            for (ServerInfo serverInfoObj : serverInfoList) {
                if (serverInfoObj.getId().equalsIgnoreCase(serverId)) {
                    serverInfo = serverInfoObj;
                    break;
                }
            }
        }
        log.trace("<<getServerNodeInfoById");
        return serverInfo;
    }

    public void updateServerNodeInfo (ServerInfo serverInfo, SecuritySession session) throws BaseTeamsException {
        log.trace(">>updateServerNodeInfo");
        TeamsTask task = new UpdateClusteredNodeInfoTask(serverInfo);
        // Unlike the read path, updates and deletes go through executeTask instead of
        // executeTaskWithoutValidation.
        super.executeTask (task, session);
        log.trace("<<updateServerNodeInfo");
    }

    public void deleteServerNodeInfo (String serverId, SecuritySession session) throws BaseTeamsException {
        log.trace(">>deleteServerNodeInfo");
        TeamsTask task = new DeleteClusteredNodeInfoTask(serverId);
        super.executeTask (task, session);
        log.trace("<<deleteServerNodeInfo");
    }
}
