package com.eldanex.server.event.bean;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.AuditActivityRequestCriteria;
import com.eldanex.event.AuditAssetActivity;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.StatusEventResult;
import com.eldanex.event.interfaces.EventService;
import com.eldanex.event.interfaces.EventServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.event.task.RetrieveAuditEventsByObjectTask;
import com.eldanex.server.event.task.RetrieveEventConfigurationsByAssetTypeTask;
import com.eldanex.server.event.task.RetrieveEventConfigurationsTask;
import com.eldanex.server.event.task.RetrieveStatusEventsByObjectTypeTask;
import com.eldanex.server.event.task.RetrieveStatusEventsByUserTask;
import com.eldanex.server.event.task.RetrieveStatusEventsTask;
import com.eldanex.server.event.task.RetrieveTotalNumberofAuditEventsByEventIdEventTypeTask;
import com.eldanex.server.event.task.RetrieveWorkflowEventsTask;
import com.eldanex.user.UserIdentifier;

import java.util.List;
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

/**
 * Implementation for Event APIs.
 */
@Stateless
@Local(EventServiceLocal.class)
@Remote(EventService.class)
@Resources({
  @Resource(name = "jdbc/teamsdb", type = DataSource.class, lookup = "java:jboss/jdbc/teamsdb"),
  @Resource(name = "jms/eldanex/XAConnectionFactory", type = ConnectionFactory.class, lookup = "java:jboss/jms/JmsXA"),
  @Resource(name = "jms/eldanex/EventDest", type = Destination.class, lookup = "java:global/jms/TEAMS/events")
})
public class EventBean extends TeamsSessionBean {

  private static final Log log = LogFactory.getLog(EventBean.class);
  
  /**
   * Gets the event configuration info from the database. This returns a Map of EventConfiguration objects
   * keyed by the event id.
   * 
   * @param session the security session.
   *
   * @return the map of EventConfiguration with the event id as the key.
   */
  public Map<TeamsIdentifier, EventConfiguration> retrieveEventConfigurations(SecuritySession session) throws BaseTeamsException {
    log.trace(">>retrieveEventConfigurations()");
    RetrieveEventConfigurationsTask task = new RetrieveEventConfigurationsTask();
    // This call runs the task without validation, so a failed result is checked here and turned
    // into an exception instead of being returned.
    TaskResult result = super.executeTaskWithoutValidation(task, session);
    if(!result.isResultSuccessful()) {
      throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-config-info", 
                                   "Retrieve event configuration task failed");        
    }
    log.trace("<<retrieveEventConfigurations()");
    
    // The map is keyed by event id; a caller can look up one event with get and receives null when
    // no configuration exists.
    return (Map<TeamsIdentifier, EventConfiguration>)result.getResultObject();
  }

  /**
   * Returns the StatusEvents for a given user.
   *
   * @param userId The user id of the user.
   * @param startPosition Beginning position
   * @param numberOfEvents Max number of results to return
   * @param session The SecuritySession
   *
   * @return The StatusEventResult
   *
   * @see #retrieveStatusEventsByObjectType
   */
  public StatusEventResult retrieveStatusEventsByUser(UserIdentifier userId, 
                                                    int startPosition, 
                                                    int numberOfEvents, 
                                                    SecuritySession session)
    throws BaseTeamsException
  {
    log.trace(">>retrieveStatusEventsByUser()");
    // Paging is delegated to the task; startPosition and numberOfEvents are passed unchanged.
    RetrieveStatusEventsByUserTask task = new RetrieveStatusEventsByUserTask(userId, startPosition, numberOfEvents);
    StatusEventResult ret = super.executeTask(task, session).getResultObject();
    log.trace("<<retrieveStatusEventsByUser()");
    return ret;
  }

  /**
   * Returns the StatusEvents for a given object type.
   *
   * @param objectType The object type to retrieve status events on.
   * @param startPosition Beginning position
   * @param numberOfEvents Max number of results to return
   * @param session The SecuritySession
   *
   * @return The StatusEventResult
   *
   * @see #retrieveStatusEventsByObjectId
   */
  public StatusEventResult retrieveStatusEventsByObjectType(String objectType, 
                                                          int startPosition, 
                                                          int numberOfEvents, 
                                                          SecuritySession session)
    throws BaseTeamsException
  {
    log.trace(">>retrieveStatusEventsByObjectType()");
    // Paging is delegated to the task; startPosition and numberOfEvents are passed unchanged.
    RetrieveStatusEventsByObjectTypeTask task = new RetrieveStatusEventsByObjectTypeTask(objectType, startPosition, numberOfEvents);
    StatusEventResult ret = super.executeTask(task, session).getResultObject();
    log.trace("<<retrieveStatusEventsByObjectType()");
    return ret; 
  }
  
	/**
   * Returns the StatusEvents for a given object identified by the object
   * id.
   *
   * @param objectId The java object identifier for the object.
   * @param startPosition Beginning position
   * @param numberOfEvents Max number of results to return
   * @param session The SecuritySession
   *
   * @return The StatusEventResult
   *
   * @see #retrieveStatusEventsByObjectType
   */
  public StatusEventResult retrieveStatusEventsByObjectId(String objectId, 
                                                        int startPosition, 
                                                        int numberOfEvents, 
                                                        SecuritySession session)
    throws BaseTeamsException
  {
    log.trace(">>retrieveStatusEventsByObjectId()");
    // Paging is delegated to the task; startPosition and numberOfEvents are passed unchanged.
    RetrieveStatusEventsTask task = new RetrieveStatusEventsTask(objectId, startPosition, numberOfEvents);
    StatusEventResult ret = super.executeTask(task, session).getResultObject();
    log.trace("<<retrieveStatusEventsByObjectId()");
    return ret; 
  }
  
  /**
   * Entry point for reprocessing failed events; currently does nothing.
   */  
  public void processFailedEvents(SecuritySession session) throws BaseTeamsException {
    log.trace(">>processFailedEvents()");
    log.trace("<<processFailedEvents()");
  }

  /**
   * This will retrieve the workflow events for the given event.
   *
   * @param eventId - event requesting for the workflow events
   * @param startPosition - where to start the list
   * @param numberOfEvents - number of workflow events
   * @param session
   * @return The workflow events
   * @throws com.eldanex.common.exception.BaseTeamsException  if an error occurs.
   */
  public StatusEventResult retrieveWorkflowEventsByEventId(String eventId, int startPosition, int numberOfEvents, SecuritySession session) throws BaseTeamsException {
    log.trace(">>retrieveWorkflowEventsByEventId()");
    // Paging is delegated to the task; startPosition and numberOfEvents are passed unchanged.
    RetrieveWorkflowEventsTask task = new RetrieveWorkflowEventsTask(eventId, startPosition, numberOfEvents);
    StatusEventResult ret = super.executeTask(task, session).getResultObject();
    log.trace("<<retrieveWorkflowEventsByEventId()");
    return ret;
  }

  /**
   * Retrieves the list of audit events for a given asset id or version id depending upon
   * the auditCriteria and user
   */

	public List<AuditAssetActivity> retrieveAuditEventsByEventIdEventType(AuditActivityRequestCriteria auditCriteria, SecuritySession session) throws BaseTeamsException {
		
    log.trace(">>retrieveAuditEventsByEventIdEventType()");
    
    RetrieveAuditEventsByObjectTask task = new RetrieveAuditEventsByObjectTask(auditCriteria, session);

    // Unlike retrieveEventConfigurations, the result success flag is not checked here, so the
    // caller receives whatever object the task produced.
    TaskResult result = super.executeTaskWithoutValidation(task, session);
    
    log.trace("<<retrieveAuditEventsByEventIdEventType()");

    return (List<AuditAssetActivity>)result.getResultObject();
  }

	/**
   * Returns EventConfiguration objects for assetType object passed.
   *
   * @param assetType, type of object to be retrieved
   * @param session, the user Session object
   *
   * @throws com.eldanex.common.exception.BaseTeamsException
   * @return map of event configurations and associated objects
   */
  public Map<TeamsIdentifier, EventConfiguration> retrieveEventConfigurationsByObject(String assetType, SecuritySession session) throws BaseTeamsException {
    log.trace(">>retrieveEventConfigurationsByObject()");
    RetrieveEventConfigurationsByAssetTypeTask task = new RetrieveEventConfigurationsByAssetTypeTask(assetType, session);
    // The success flag is not checked, so the returned map comes straight from the task result.
    TaskResult result = super.executeTaskWithoutValidation(task, session);
    log.trace("<<retrieveEventConfigurationsByObject()");
    return (Map<TeamsIdentifier, EventConfiguration>)result.getResultObject();
  }
  
  /**
   * Retrieves the total number of audit events for a given asset id or version id depending upon
   * the auditCriteria and user
   *
   * @return total number of audit activities
   * @throws BaseTeamsException
   */
  public int retrieveTotalNumberofAuditEventsByEventIdEventType(AuditActivityRequestCriteria auditCriteria, SecuritySession session) throws BaseTeamsException {
    log.trace(">>retrieveTotalNumberofAuditEventsByEventIdEventType()");
    RetrieveTotalNumberofAuditEventsByEventIdEventTypeTask task = new RetrieveTotalNumberofAuditEventsByEventIdEventTypeTask(auditCriteria, session);
    TaskResult result = super.executeTask(task, session);
    log.trace("<<retrieveTotalNumberofAuditEventsByEventIdEventType()");
    // The task must put an Integer in the result; unboxing throws if the result object is null.
    return ((Integer)result.getResultObject()).intValue();
  }
}
