package com.eldanex.server.event.entity;

import com.eldanex.common.NameValue;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.StatusEventResult;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;

/**
 * Singleton through getInstance. It keeps no per-call state, and every method takes the caller's
 * StorageContext for its Hibernate session.
 */
public class EventStorageManager
                  implements TeamsStorageManager
{
  /** internal reference to the Logger */
  private static final Log log = LogFactory.getLog( EventStorageManager.class );

  /** Singleton instance */
  private static final EventStorageManager _instance = new EventStorageManager();

  /** Hibernate queries available */
  private static final String RETRIEVE_STATUS_EVENTS_BY_OBJ_ID_QUERY =
    "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID";

  private static final String RETRIEVE_STATUS_EVENTS_BY_USER_QUERY =
    "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_USER";

  private static final String RETRIEVE_STATUS_EVENTS_BY_OBJECT_TYPE_QUERY =
          "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_OBJECT_TYPE";

  private static final String RETRIEVE_EVENT_CONFIGURATIONS_QUERY =
    "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_EVENT_CONFIGURATIONS";

  private static final String RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID =
          "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID_DESC";

  /** Cache constants */
  private static final String EVENT_CONFIG_CACHE_KEY =
    "com.eldanex.server.event.entity.EventStorageManager-EVENT_CONFIG";

  /**
   * Default constructor
   */
  private EventStorageManager() {}

  /**
   * Returns the single instance of this class
   */
  public static final EventStorageManager getInstance()
  {
    return _instance;
  }

  /**
   * Retrieves a map of the event configuration information available
   * in the system, keyed on event id
   */
  public Map<TeamsIdentifier, EventConfiguration> retrieveEventConfigurationMap( StorageContext context )
          throws BaseTeamsException
  {
    log.trace( ">>retrieveEventConfigurations()" );

    // Set our return value
    Map<TeamsIdentifier, EventConfiguration> eventMap =
            ((Map<TeamsIdentifier, EventConfiguration>)CacheManager.getInstance().getCachedObject("EVENT_INFO", EVENT_CONFIG_CACHE_KEY));

    // If event configuration does not exist in cache, get them from the
    // database
    if (eventMap == null)
    {
      log.info("Loading event configuration info...");

      // Get hibernate session to use in query execution
      Session            session = context.getHibernateSession();

      // Holds the list of event configurations returned by the db
      List<EventConfigurationEntity> eventConfigs;

      // A null or empty result from the cache means the configurations are loaded from the
      // database and cached. A later call gets the cached map back unchanged.
      try
      {
        // Get the named query
        Query query = session.getNamedQuery( RETRIEVE_EVENT_CONFIGURATIONS_QUERY );

        // Retrieve array of events from db
        eventConfigs = query.list();
      }
      catch( HibernateException he )
      {
        // Throw an exception to our clients.
        throw new BaseTeamsException( "message.error.event.unable-to-retrieve-event-config-info",
                "Unable to retrieve event configuration information: " + he ,
                he );
      }

      // Validate that we got something back
      if ( eventConfigs == null || eventConfigs.isEmpty() )
      {
        log.warn( "No event configuration information found" );

        // An empty result is never written to the cache, so every call repeats the query until
        // configuration rows exist. The returned map is immutable.
        eventMap = Collections.emptyMap();
      }
      else // Create map of configurations
      {
        // Load factor 1.0 with capacity equal to the row count means the map never resizes while
        // it is filled.
        eventMap = new HashMap( eventConfigs.size(), 1.0f );

        boolean debug = log.isDebugEnabled();

        for( EventConfigurationEntity entity : eventConfigs )
        {
          // Add newly retrieved event configuration to the map, keyed on
          // its event id
          eventMap.put( entity.getEventConfiguration().getEventId(), entity.getEventConfiguration() );

          if ( debug )
            log.debug( "Loaded Event: " + entity.getEventConfiguration().toString() );
        }

        // Cache the loaded event configuration information
        CacheManager.getInstance().setCachedObject( "EVENT_INFO",
                                                    EVENT_CONFIG_CACHE_KEY,
                                                    eventMap );
      }
    }

    log.trace( "<<retrieveEventConfigurations()" );

    return eventMap;
  }

  /**
   * Retrieves a list of all the status events that correspond to a
   * given object id
   */
  public List<StatusEventEntity> retrieveStatusEventsByObjectId( String objectId,
                                                     StorageContext context )
          throws BaseTeamsException
  {
    log.trace( ">>retrieveStatusEventsByObjectId()" );

    if (log.isDebugEnabled())
      log.debug( "Getting status events with object id " + objectId );

    // Get hibernate session to use in query execution
    Session            session   = context.getHibernateSession();

    // Holds the list of events returned by the db
    List<StatusEventEntity>   eventList = null;

    try
    {
      // Get the named query
      Query query = session.getNamedQuery( RETRIEVE_STATUS_EVENTS_BY_OBJ_ID_QUERY );
      // A null objectId is passed to the query unchanged; no check is made here.
      query.setParameter( "objectId", objectId );

      // Retrieve array of events from db
      eventList = query.list();
    }
    catch( HibernateException he )
    {
      // Throw an exception to our clients.
      throw new BaseTeamsException( "message.error.event.unable-to-retrieve-events",
                                   "Unable to retrieve events with object id " +
                                   objectId, he );
    }

    log.trace( "<<retrieveStatusEventsByObjectId()" );

    // Returns whatever list Hibernate gives back, with no paging; the caller gets every matching
    // row.
    return eventList;

  }

  /**
   * Retrieves a page of the status events that correspond to a
   * given user
   */
  public StatusEventResult retrieveStatusEventsByUser( UserIdentifier userId,
                                                       int startPosition,
                                                       int numberOfEvents,
                                                       StorageContext context )
          throws BaseTeamsException
  {
    log.trace( ">>retrieveStatusEventsByUser()" );

    if (log.isDebugEnabled())
      log.debug( "Getting status events " + startPosition + '-' + (startPosition+numberOfEvents) + " for user " + userId );

    // numberOfEvents is used as the initial capacity, so a negative value throws
    // IllegalArgumentException before any query runs.
    List<Event> eventList = new ArrayList<Event>( numberOfEvents );
    StatusEventResult result = new StatusEventResult( eventList, 0 );

    // Get hibernate session to use in query execution
    Session            session   = context.getHibernateSession();

    try
    {
      // Get the named query
      Query query = session.getNamedQuery( RETRIEVE_STATUS_EVENTS_BY_USER_QUERY );
      query.setParameter( "userId", userId );
      ScrollableResults results = query.scroll();
      // first() is false for an empty result, and the list stays empty. The total is still taken
      // from last() further down.
      if ( ! results.first() )
      {
        // There are no results
        log.debug( "No results" );
      }
      else // There are results
      {
        // Skip to the given start position if applicable
        if ( startPosition <= 0 || results.scroll(startPosition) )
        {
          // Get all the events at this position. Result sets are 0-based so
          // no need to add 1 to result
          // Retrieve the events.
          for ( int i = 0; i < numberOfEvents; ++i )
          {
            // Get the current status event entity
            StatusEventEntity entity = (StatusEventEntity) results.get(0);

            // Add the event to the list
            eventList.add( entity.getStatusEvent() );

            // Attempt to move to the next event. If we cannot, break out.
            if ( ! results.next() )
              break;
          }
        }
        else // Couldn't move to start position
        {
          // Since there are no results at this start index, return empty list
          if (log.isDebugEnabled())
          {
            log.debug( "No results at start position " +
                       startPosition +
                       " for user " +
                       userId );
          }
        }
      }

      // Set the total number of events for this result
      if ( ! results.last() )
      {
        // No last result? This shouldn't normally be the case...
        log.warn( "Unable to move to the last result" );
        // Set # of events to what we've retrieved so far...
        result.setTotalNumberOfEvents( eventList.size() );
      }
      else // We're at the last result
      {
        // Total # of events will be the last row #, since row # is zero based
        result.setTotalNumberOfEvents( results.getRowNumber() + 1 );
      }

      // Close query and release database resources
      results.close();
    }
    catch( HibernateException he )
    {
      // Throw an exception to our clients.
      throw new BaseTeamsException( "message.error.event.unable-to-retrieve-events",
                                   "Unable to retrieve events with user id " +
                                   userId, he, userId );
    }

    log.trace( "<<retrieveStatusEventsByUser()" );

    return result;
  }

  /**
   * Logs the specified event to the appropriate tables in the database (by
   * looking up the table specified in the event's configuration).
   *
   * @param event the object to store the event in the database
   * @throws BaseTeamsException if TABLE_DEST is invalid or an error occurs
   * during hibernate operations with the event object.
   */
  public void logEventToDatabase( Event event, StorageContext context ) throws BaseTeamsException
  {
    log.trace( ">>logEventToDatabase()" );

    if ( log.isDebugEnabled() )
    {
      log.debug( "Logging event to DB: " + event );
    }

    // Every call goes through the cached map, so new configuration rows are only seen once that
    // cache entry is gone.
    Map<TeamsIdentifier, EventConfiguration> eventMap = retrieveEventConfigurationMap( context );
    EventConfiguration config = eventMap.get(event.getEventId());
    if ( config == null )
    {
      // An unknown event id is an error, while a known id that is not set for database logging is
      // only logged and ignored below.
      throw new BaseTeamsException( "message.error.event.invalid-event-id",
                                    "No configuration found for event " + event.getEventId(),
                                    event.getEventId() );
    }

    // Check that db logging is requested
    if ( config.getLegacyLoggingDest() != 2 )
    {
      log.warn( "Event with id " +
                ( event.getEventId() ) +
                " is not configured for DB logging - request ignored" );
    }
    else // Logging requested - log to configured location
    {
      // Add default values to the event if not specified
      if ( event.getTime() == null ) { event.setTime( new Date() ); }
      if ( event.getMessage() == null ) { event.setMessage( config.getMessage() ); }
      if ( event.getDescription() == null ) { event.setDescription( config.getDescription() ); }

      // Determine the object to store the event in, based off of the
      // table specified in the configuration info
      Object entityObject;
      // The configured legacy table name picks the entity class, and so the mapped table. The
      // names must match exactly, including case.
      if ( "WORKFLOW_LOGS".equals( config.getLegacyTableDest() ) )
      {
        entityObject = new WorkflowEventEntity( event );
      }
      else if ( "STATUS_LOGS".equals( config.getLegacyTableDest() ) )
      {
        entityObject = new StatusEventEntity( event );
      }
      else if ( "TRANSFORMATION_LOG".equals( config.getLegacyTableDest() ) )
      {
        TransformationEventEntity transformationEventEntity = new TransformationEventEntity( event );
        NameValue[] nameValues = event.getData();



        // getData() is iterated without a null check, so a transformation event with no data array
        // throws NullPointerException. Names are matched ignoring case, and when a name repeats,
        // the last value wins.
        for( NameValue nameValue : nameValues )
        {
          if ("TRANSFORMER_ID".equalsIgnoreCase(nameValue.getName())) {
            transformationEventEntity.setTransformerId(nameValue.getValue());
          } else if ("MIMETYPE".equalsIgnoreCase(nameValue.getName())){
            transformationEventEntity.setMimeType(nameValue.getValue());
          }
        }

        entityObject = transformationEventEntity;
      }
      else
      {
        // This message lists only two valid destinations, although the branches above also accept
        // TRANSFORMATION_LOG.
        throw new BaseTeamsException( "message.error.event.invalid-configuration",
                                      "Invalid TABLE_DEST value (" +
                                      config.getLegacyTableDest() + ") for event with id " +
                                      ( event.getEventId() ) + ". Only \"" +
                                      "STATUS_LOGS" +
                                      "\" or \"" +
                                      "WORKFLOW_LOGS" +
                                      "\" is valid" );
      }

      // Get hibernate session to use in update execution
      Session            session   = context.getHibernateSession();

      // Save the object from the selected table
      Serializable id = session.save( entityObject );
      // The flush sends the insert right away, so database errors surface in this call and the
      // generated id is assigned before the debug log line.
      session.flush();

      if ( log.isDebugEnabled() )
        log.debug( "Event " + id + " saved" );
    }

    log.trace( "<<logEventToDatabase()" );
  }

  /**
   * Retrieves a page of the status events that correspond to a
   * given object type
   */
  public StatusEventResult retrieveStatusEventsByUserAndType( String objectType,
                                                       int startPosition,
                                                       int numberOfEvents,
                                                       StorageContext context )
          throws BaseTeamsException
  {
    // The trace text names retrieveStatusEventsByUser, though this is the object-type method.
    log.trace( ">>retrieveStatusEventsByUser()" );

    if (log.isDebugEnabled())
      log.debug( "Getting status events " + startPosition + '-' + (startPosition+numberOfEvents) + " for objectType " + objectType );

    List<Event> eventList = new ArrayList<Event>( numberOfEvents );
    StatusEventResult result = new StatusEventResult( eventList, 0 );

    // Get hibernate session to use in query execution
    Session            session   = context.getHibernateSession();

    try
    {
      // Get the named query
      Query query = session.getNamedQuery( RETRIEVE_STATUS_EVENTS_BY_OBJECT_TYPE_QUERY );
      query.setParameter( "objectType", objectType );
      ScrollableResults results = query.scroll();
      if ( ! results.first() )
      {
        // There are no results
        log.debug( "No results" );
      }
      else // There are results
      {
        // Skip to the given start position if applicable
        if ( startPosition <= 0 || results.scroll(startPosition) )
        {
          // Get all the events at this position. Result sets are 0-based so
          // no need to add 1 to result
          // Retrieve the events.
          for ( int i = 0; i < numberOfEvents; ++i )
          {
            // Get the current status event entity
            StatusEventEntity entity = (StatusEventEntity) results.get(0);

            // Add the event to the list
            eventList.add( entity.getStatusEvent() );

            // Attempt to move to the next event. If we cannot, break out.
            if ( ! results.next() )
              break;
          }
        }
        else // Couldn't move to start position
        {
          // Since there are no results at this start index, return empty list
          if (log.isDebugEnabled())
          {
            log.debug( "No results at start position " +
                       startPosition +
                       " for objectType " +
                       objectType );
          }
        }
      }

      // Set the total number of events for this result
      if ( ! results.last() )
      {
        // No last result? This shouldn't normally be the case...
        log.warn( "Unable to move to the last result" );
        // Set # of events to what we've retrieved so far...
        result.setTotalNumberOfEvents( eventList.size() );
      }
      else // We're at the last result
      {
        // Total # of events will be the last row #, since row # is zero based
        result.setTotalNumberOfEvents( results.getRowNumber() + 1 );
      }

      // Close query and release database resources
      results.close();
    }
    catch( HibernateException he )
    {
      // Throw an exception to our clients.
      throw new BaseTeamsException( "message.error.event.unable-to-retrieve-events",
                                   "Unable to retrieve events with objectType " +
                                   objectType, he );
    }

    log.trace( "<<retrieveStatusEventsByUser()" );

    return result;
  }

  /**
   * Retrieves a page of the status events that correspond to a
   * given object id
   */
  public StatusEventResult retrieveStatusEventsByObjectId( String objectId,
                                                     int startPosition,
                                                     int numberOfEvents,
                                                     StorageContext context )
          throws BaseTeamsException
  {
    // The trace and error text here say "user", but the value passed in is an object id.
    log.trace( ">>retrieveStatusEventsByUser()" );

    if (log.isDebugEnabled())
      log.debug( "Getting status events " + startPosition + '-' + (startPosition+numberOfEvents) + " for objectId " + objectId );

    List<Event> eventList = new ArrayList<Event>( numberOfEvents );
    StatusEventResult result = new StatusEventResult( eventList, 0 );

    // Get hibernate session to use in query execution
    Session            session   = context.getHibernateSession();

    try
    {
      // Get the named query
      Query query = session.getNamedQuery( RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID );
      query.setParameter( "objectId", objectId );
      ScrollableResults results = query.scroll();
      if ( ! results.first() )
      {
        // There are no results
        log.debug( "No results" );
      }
      else // There are results
      {
        // Skip to the given start position if applicable
        if ( startPosition <= 0 || results.scroll(startPosition) )
        {
          // Get all the events at this position. Result sets are 0-based so
          // no need to add 1 to result
          // Retrieve the events.
          for ( int i = 0; i < numberOfEvents; ++i )
          {
            // Get the current status event entity
            StatusEventEntity entity = (StatusEventEntity) results.get(0);

            // Add the event to the list
            eventList.add( entity.getStatusEvent() );

            // Attempt to move to the next event. If we cannot, break out.
            if ( ! results.next() )
              break;
          }
        }
        else // Couldn't move to start position
        {
          // Since there are no results at this start index, return empty list
          if (log.isDebugEnabled())
          {
            log.debug( "No results at start position " +
                       startPosition +
                       " for user " +
                       objectId );
          }
        }
      }

      // Set the total number of events for this result
      if ( ! results.last() )
      {
        // No last result? This shouldn't normally be the case...
        log.warn( "Unable to move to the last result" );
        // Set # of events to what we've retrieved so far...
        result.setTotalNumberOfEvents( eventList.size() );
      }
      else // We're at the last result
      {
        // Total # of events will be the last row #, since row # is zero based
        result.setTotalNumberOfEvents( results.getRowNumber() + 1 );
      }

      // Close query and release database resources
      results.close();
    }
    catch( HibernateException he )
    {
      // Throw an exception to our clients.
      throw new BaseTeamsException( "message.error.event.unable-to-retrieve-events",
                                   "Unable to retrieve events with user id " +
                                   objectId, he );
    }

    log.trace( "<<retrieveStatusEventsByUser()" );

    return result;
  }
}
