/*
 * Stateless session bean that hands out the next shot list id and the next shot id through both a
 * local and a remote interface. Each public method rejects a null session, builds a fresh task,
 * runs it through the inherited executeTask under the caller's session and casts the task's result
 * object to Long. The bean keeps no state of its own between calls.
 */
package com.eldanex.server.video.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.common.task.TeamsTask;
import com.eldanex.server.video.task.GetNextShotIdTask;
import com.eldanex.server.video.task.GetNextShotListIdTask;
import com.eldanex.video.interfaces.ShotListEditorService;
import com.eldanex.video.interfaces.ShotListEditorServiceLocal;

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
 * This class is the stateless session bean for shot editing
 * 
 *
 */

@Stateless
@Local ( { ShotListEditorServiceLocal.class })
@Remote ( { ShotListEditorService.class })
@Resources(
           {
        	   // These references bind the database, the XA JMS connection factory and the event
        	   // destination into the bean's environment under the local names given, each
        	   // pointing at the server JNDI entry named in its lookup.
        	   @Resource(type = DataSource.class, name = "jdbc/teamsdb", lookup = "java:jboss/jdbc/teamsdb"),
        	   @Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", 	lookup = "java:jboss/jms/JmsXA"),
               @Resource(type=Destination.class, name="jms/eldanex/EventDest",  lookup = "java:global/jms/TEAMS/events")
           }
       )

public class ShotListEditorBean extends TeamsSessionBean{

    
    private static final Log        log = LogFactory.getLog(ShotListEditorBean.class);

	public ShotListEditorBean()
	{
		super();
		
	}
	
	/**
	 * This method retrieves the next shot list id.
	 * @param securitySession the security session
	 * @return The next shot list id
	 * @throws BaseTeamsException
	 */
	public Long getNextShotListId(SecuritySession securitySession)
		throws BaseTeamsException
	{
		log.trace(">>getNextShotListId()");
		
		// The check throws an unchecked IllegalArgumentException before any task is built, so a
		// missing session never reaches executeTask.
		if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }
		
		TeamsTask task = new GetNextShotListIdTask();
		TaskResult result = super.executeTask(task, securitySession);
	
		log.trace("<<getNextShotListId()");
		// The cast assumes the task stores a Long as its result; a null result passes through as
		// null.
		return (Long)result.getResultObject();
	}
	
	/**
	 * This method retrieves the next shot id.
	 * @param securitySession the security session
	 * @return The next shot id
	 * @throws BaseTeamsException
	 */
	public Long getNextShotId(SecuritySession securitySession)
		throws BaseTeamsException
	{
		log.trace(">>getNextShotId()");
		
		if (securitySession == null) {
            throw new IllegalArgumentException("security session argument cannot be null");
        }
		
		// Same flow as getNextShotListId; only the task that is built differs.
		TeamsTask task = new GetNextShotIdTask();
		TaskResult result = super.executeTask(task, securitySession);
	
		log.trace("<<getNextShotId()");
		return (Long)result.getResultObject();
	}
}
