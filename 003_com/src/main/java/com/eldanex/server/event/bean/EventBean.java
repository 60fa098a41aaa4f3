/*
 * Stateless bean, reachable both locally and remotely, that answers event configuration and
 * status-event queries. Each query builds a matching task object from its arguments and runs it
 * through the executor inherited from TeamsSessionBean, together with the caller's security
 * session. Configuration retrieval uses the executor variant named without validation and checks
 * the result's success flag. The three status-event queries use the plain executor and cast its
 * result object straight to StatusEventResult. The bean keeps no state of its own apart from a
 * shared logger.
 */
package com.eldanex.server.event.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.StatusEventResult;
import com.eldanex.event.interfaces.EventService;
import com.eldanex.event.interfaces.EventServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.event.task.RetrieveEventConfigurationsTask;
import com.eldanex.server.event.task.RetrieveStatusEventsByObjectTypeTask;
import com.eldanex.server.event.task.RetrieveStatusEventsByUserTask;
import com.eldanex.server.event.task.RetrieveStatusEventsTask;
import com.eldanex.user.UserIdentifier;

import java.util.Map;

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
 * Default implementation of EventService.
 *
 */
@Stateless 
@Local({EventServiceLocal.class})
@Remote({EventService.class})
@Resources( {
    // Each entry binds a component-environment name to the global JNDI name in mappedName. This
    // declares the database, the JMS connection factory and the event destination at class level
    // instead of injecting them into fields.
    @Resource(name="jdbc/teamsdb", type=DataSource.class, mappedName="java:/jdbc/teamsdb"),
    @Resource(name="jms/eldanex/XAConnectionFactory", type=ConnectionFactory.class, mappedName="java:/JmsXA"),
	@Resource(name="jms/eldanex/EventDest", type=Destination.class, mappedName="TEAMS/events")
})// Events are managed at a cluster level
@Clustered
public class EventBean extends TeamsSessionBean
{
	// Shared by all bean instances and used only at trace level, with ">>" marking method entry
	// and "<<" marking exit.
	private static final Log log = LogFactory.getLog(EventBean.class);
	
	/**
	 * @inheritDoc
	 */
	public Map<TeamsIdentifier,EventConfiguration> retrieveEventConfigurations(SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>retrieveEventConfigurations()");
		
		RetrieveEventConfigurationsTask task = new RetrieveEventConfigurationsTask();		
		// The task's outcome is read from the returned TaskResult, so success has to be checked
		// explicitly on the next line.
		TaskResult result = super.executeTaskWithoutValidation(task, session);
		if(!result.isResultSuccessful())
		{
			// The first argument is a message key and the second is descriptive text, so a failed
			// task reaches the caller as a BaseTeamsException and never as a partial map.
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-config-info", 
										 "Retrieve event configuration task failed");
		}
		
		log.trace("<<retrieveEventConfigurations()");
		// The cast is unchecked because the result object is held as a plain Object.
		return (Map<TeamsIdentifier,EventConfiguration>)(result.getResultObject());
	}

	/**
	 * @inheritDoc
	 */
    public StatusEventResult retrieveStatusEventsByUser(UserIdentifier userId, int startPosition,
                                                        int numberOfEvents, SecuritySession session)
		throws BaseTeamsException 
	{
	    log.trace(">>retrieveStatusEventsByUser()");
	    
	    RetrieveStatusEventsByUserTask task = new RetrieveStatusEventsByUserTask(userId, startPosition, numberOfEvents);
	    // Unlike retrieveEventConfigurations, this does not inspect the result's success flag
	    // before casting the result object. startPosition and numberOfEvents are passed to the
	    // task unchanged, and the task decides how they page the events.
	    StatusEventResult ret = (StatusEventResult)(super.executeTask(task, session).getResultObject());
	    
	    log.trace("<<retrieveStatusEventsByUser()");
	    return ret;
	}    

	/**
	 * @inheritDoc
	 */
	public StatusEventResult retrieveStatusEventsByObjectType(String objectType, int startPosition,
                                                              int numberOfEvents, SecuritySession session)
		throws BaseTeamsException 
	{
	    log.trace(">>retrieveStatusEventsByObjectType()");
	    
	    // Same flow as the per-user query, but events are selected by object type.
	    RetrieveStatusEventsByObjectTypeTask task = new RetrieveStatusEventsByObjectTypeTask(objectType, startPosition, numberOfEvents);
	    StatusEventResult ret = (StatusEventResult)(super.executeTask(task, session).getResultObject());
	    
	    log.trace("<<retrieveStatusEventsByObjectType()");
	    return ret;
	}

	/**
	 * @inheritDoc
	 */
	public StatusEventResult retrieveStatusEventsByObjectId(String objectId, int startPosition,
                                                            int numberOfEvents, SecuritySession session)
		throws BaseTeamsException 
	{
	    log.trace(">>retrieveStatusEventsByObjectId()");
	    
	    // The object-id query uses the generically named RetrieveStatusEventsTask rather than a
	    // dedicated by-id task.
	    RetrieveStatusEventsTask task = new RetrieveStatusEventsTask(objectId, startPosition, numberOfEvents);
	    StatusEventResult ret = (StatusEventResult)(super.executeTask(task, session).getResultObject());
	    
	    log.trace("<<retrieveStatusEventsByObjectId()");
	    return ret;
	}

	/**
	 * @inheritDoc
	 */
	public void processFailedEvents(SecuritySession session) throws BaseTeamsException 
	{
	    log.trace(">>processFailedEvents()");
	    log.trace("<<processFailedEvents()");
	}
}
