/*
 * Stateless EJB, reachable through both the local and remote LegacyVideoService views, that
 * answers player lookups by wrapping each request in a task and running it through the inherited
 * executeTask with the caller's SecuritySession. The bean keeps no fields besides its logger, so
 * any pooled instance can serve any call. Each method returns the task's result object cast to its
 * array type.
 */
package com.eldanex.server.video.legacy.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.video.legacy.task.LegacyRetrievePlayerInfoTask;
import com.eldanex.server.video.legacy.task.LegacyRetrievePlayerMapInfoTask;
import com.eldanex.video.legacy.interfaces.LegacyVideoService;
import com.eldanex.video.legacy.interfaces.LegacyVideoServiceLocal;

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

import evsara.fielded.data.PlayerInfo;
import evsara.fielded.data.PlayerMapInfo;

@Stateless
@Local(LegacyVideoServiceLocal.class)
@Remote(LegacyVideoService.class)

@Resources({
    // Binds the teamsdb data source, the XA JMS connection factory and the TEAMS/events
    // destination into the bean's naming environment; lookups by the names given here resolve to
    // the mapped global names.
    @Resource(
        name="jdbc/teamsdb",
        type=DataSource.class,
        mappedName="java:/jdbc/teamsdb"
    ),
    @Resource(
        name="jms/eldanex/XAConnectionFactory",
        type=ConnectionFactory.class,
        mappedName="java:/JmsXA"
    ),
    @Resource(
        name="jms/eldanex/EventDest",
        type=Destination.class,
        mappedName="TEAMS/events"
    )
})
@Clustered

public class LegacyVideoBean extends TeamsSessionBean
{
	/////////////////////////////////////////////////////////////////////////
    // Class Fields:
    /////////////////////////////////////////////////////////////////////////

	private final static Log log = LogFactory
	.getLog(LegacyVideoBean.class);

    /////////////////////////////////////////////////////////////////// 
    //	Interface:  LegacyVideoService Implementation
    ///////////////////////////////////////////////////////////////////
    
    public PlayerInfo[] retrievePlayerInfo(String[] contentTypes, SecuritySession securitySession) 
    	throws BaseTeamsException
	{
    	log.trace(">>retrievePlayerInfo()");
    	
    	// Create and execute the task.
        TaskResult taskResult = super.executeTask(new LegacyRetrievePlayerInfoTask(contentTypes), securitySession);
    
        // The task must leave a PlayerInfo[] or null as its result object; any other type fails
        // here with a ClassCastException.
        PlayerInfo[] results = (PlayerInfo[])taskResult.getResultObject();
       
        log.trace("<<retrievePlayerInfo()");
        return results;
	}

    public PlayerMapInfo[] retrievePlayerMapInfo(int osId, SecuritySession securitySession)
    	throws BaseTeamsException
	{
    	log.trace(">>retrievePlayerMapInfo()");

    	// Create and execute the task.
        TaskResult taskResult = super.executeTask(new LegacyRetrievePlayerMapInfoTask(osId), securitySession);
    
        // Same contract as retrievePlayerInfo: the result object must be a PlayerMapInfo[] or
        // null, or the cast throws ClassCastException.
        PlayerMapInfo[] results = (PlayerMapInfo[])taskResult.getResultObject();

        log.trace("<<retrievePlayerMapInfo()");
        return results;		
	}

}
