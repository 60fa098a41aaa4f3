/*
 * Stores and reads event records through the Hibernate session that each StorageContext supplies.
 * Event configurations are loaded once and cached by event id in the "EVENT_INFO" cache region.
 * logEventToDatabase reads that cache to decide whether an event is written and which of three
 * entity tables it goes to. The audit methods count and page workflow events for one object by
 * adding the same filter text to named HQL queries. The status and workflow readers run a row
 * count and then a paged, ordered fetch on one Criteria. updateEventConfigurations changes two
 * flags on stored configurations.
 */
package com.eldanex.server.event.entity;

import com.eldanex.common.NameValue;
import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.event.AuditActivityRequestCriteria;
import com.eldanex.event.Event;
import com.eldanex.event.EventConfiguration;
import com.eldanex.event.StatusEventResult;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.server.system.task.SystemSettingTaskHelper;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

/**
 * Storage manager for operations related to events.
 */
public class EventStorageManager implements TeamsStorageManager {
	private static final Log log = LogFactory.getLog(EventStorageManager.class);

	/**
	 * The single shared instance, built when the class loads. The private constructor blocks other
	 * instances, so callers reach it only through getInstance.
	 */
	private static final EventStorageManager _instance = new EventStorageManager();

	/**
	 * These strings are the names of Hibernate named queries looked up with getNamedQuery, so each
	 * one must match a query name in the mapping configuration.
	 */
	private static final String RETRIEVE_STATUS_EVENTS_BY_OBJ_ID_QUERY = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID";
	private static final String RETRIEVE_STATUS_EVENTS_BY_USER_QUERY = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_USER";
	private static final String RETRIEVE_STATUS_EVENTS_BY_OBJECT_TYPE_QUERY = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_OBJECT_TYPE";
	private static final String RETRIEVE_EVENT_CONFIGURATIONS_QUERY = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_EVENT_CONFIGURATIONS";
	private static final String RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_STATUS_EVENTS_BY_OBJECT_ID_DESC";
	/**
	 * Cache key, used with the "EVENT_INFO" region, for the map from event id to configuration
	 * that retrieveEventConfigurationMap fills and logEventToDatabase reads.
	 */
	private static final String EVENT_CONFIG_CACHE_KEY = "com.eldanex.server.event.entity.EventStorageManager-EVENT_CONFIG";
	private static final String RETRIEVE_WORKFLOW_EVENTS_BY_EVENT_ID = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_WORKFLOW_EVENTS_BY_EVENT_ID";
	private static final String RETRIEVE_EVENT_CONFIGURATIONS_BY_ASSETTYPE = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_EVENT_CONFIGURATIONS_BY_ASSETTYPE";
	private static final String RETRIEVE_AUDIT_EVENTS_LIST_BY_OBJ = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_AUDIT_EVENTS_LIST_BY_OBJ";
	private static final String RETRIEVE_TOTAL_NUMBER_AUDIT_EVENTS_LIST_BY_OBJ = "com.eldanex.server.event.entity.EventStorageManager.RETRIEVE_TOTAL_NUMBER_AUDIT_EVENTS_LIST_BY_OBJ";
	
	private EventStorageManager()
	{
		//do nothing
	}
	
	public static final EventStorageManager getInstance()
	{
		return _instance;
	}
	
	/**
	 * Returns every stored event configuration keyed by event id. It reads from the cache first
	 * and queries the database only on a miss. The cached map is handed back as is, so all callers
	 * share one instance.
	 */
	public Map<TeamsIdentifier, EventConfiguration> retrieveEventConfigurationMap(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveEventConfigurations()");

		CacheManager cacheManager = CacheManager.getInstance();
		Map<TeamsIdentifier, EventConfiguration> eventMap = (Map<TeamsIdentifier, EventConfiguration>)
				cacheManager.getCachedObject("EVENT_INFO", EVENT_CONFIG_CACHE_KEY);

		// A miss also happens after an earlier load found no rows, because an empty result is
		// never stored in the cache.
		if(eventMap == null)
		{
			log.info("Loading event configuration info...");
			Session session = context.getHibernateSession();

			List<EventConfigurationEntity> eventConfigs;
			try
			{
				Query query = session.getNamedQuery(RETRIEVE_EVENT_CONFIGURATIONS_QUERY);
				eventConfigs = (List<EventConfigurationEntity>)query.list();
			}
			catch (HibernateException he)
			{
				throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-config-info",
						"Unable to retrieve event configuration information: " + he, he);
			}

			// With no rows an immutable empty map is returned and not cached, so each later call
			// queries again until configurations exist.
			if(eventConfigs == null || eventConfigs.isEmpty())
			{
				log.warn("No event configuration information found");
				eventMap = Collections.EMPTY_MAP;
			}
			else
			{
				// go through and map each by event id
				// initialize with some room to avoid re-hashing
				eventMap = new HashMap<TeamsIdentifier, EventConfiguration>(
						eventConfigs.size(), 1.0f);
				boolean debug = log.isDebugEnabled();

				for(EventConfigurationEntity entity : eventConfigs)
				{
					// If two rows share an event id, the later row replaces the earlier one.
					eventMap.put(entity.getEventConfiguration().getEventId(), entity.getEventConfiguration());
					if(debug) log.debug("Loaded Event: " + entity.getEventConfiguration().toString());
				}

				// save in cache
				cacheManager.setCachedObject("EVENT_INFO", EVENT_CONFIG_CACHE_KEY, eventMap);
			}
		}

		log.trace("<<retrieveEventConfigurations()");

		return eventMap;
	}

	
	/**
	 * Builds an uncached map of the configurations whose ids appear in the audit event-id system
	 * setting for the asset type. Nothing here touches the shared cache.
	 */
	public Map<TeamsIdentifier, EventConfiguration> retrieveEventConfigurationByAssetType(String assetType, StorageContext context) 
	throws BaseTeamsException
	{
		log.trace(">>retrieveEventConfigurationByAssetType()");

		Session session = context.getHibernateSession();
		Map<TeamsIdentifier, EventConfiguration> eventMap;
		List<EventConfigurationEntity> eventConfigs;
		try
		{
			Query query = session.getNamedQuery(RETRIEVE_EVENT_CONFIGURATIONS_BY_ASSETTYPE);
            List eventIdList;
            eventIdList = new ArrayList();
            // An assetType equal to "container", in any letter case, picks the folder list. Any
            // other value picks the asset list.
            String eventIds  = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", 
                                                        assetType.equalsIgnoreCase("container")?"FOLDER_EVENT_IDS_FOR_AUDIT":"ASSET_EVENT_IDS_FOR_AUDIT");
            // The setting is a comma-separated id list: "E1,E2" gives two TeamsIdentifiers bound
            // to the :eventId list parameter. split does not trim the pieces.
            String[] eventIdSplit = eventIds.split(",");
            for(String id: eventIdSplit)
            {
                eventIdList.add(new TeamsIdentifier(id));
            }
            query.setParameterList("eventId", eventIdList);     			
    		eventConfigs = (List<EventConfigurationEntity>)query.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-event-config-info",
					"Unable to retrieve event configuration information: " + he);
		}

		if(eventConfigs == null || eventConfigs.isEmpty())
		{
			log.warn("No event configuration information found for given asset type, please check input to system setting.");
			// An empty result gives an immutable empty map, so callers must not add to it.
			eventMap = Collections.EMPTY_MAP;
		}
		else
		{
			// go through and map each by event id
			// initialize with some room to avoid re-hashing
			eventMap = new HashMap<TeamsIdentifier, EventConfiguration>(
					eventConfigs.size(), 1.0f);
			boolean debug = log.isDebugEnabled();

			for(EventConfigurationEntity entity : eventConfigs)
			{
				eventMap.put(entity.getEventConfiguration().getEventId(), entity.getEventConfiguration());
				if(debug) log.debug("Loaded Event: " + entity.getEventConfiguration().toString());
			}
		}

		log.trace("<<retrieveEventConfigurationByAssetType()");

		return eventMap;
	}

	/**
	 * Counts the audit (workflow) events for one object that pass the same user, date and event-id
	 * filters as retrieveAuditEventsByObj. That lets a caller page through the list using this
	 * total.
	 */
	public int retrieveTotalofAuditEventsByObj(AuditActivityRequestCriteria auditCriteria, StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>retrieveTotalofAuditEventsByObj()");
		if(log.isDebugEnabled()) log.debug("Getting total number of audited events by object detail, asset id: "+auditCriteria.getAssetId());

		Session session = context.getHibernateSession();

		Query query = session.getNamedQuery(RETRIEVE_TOTAL_NUMBER_AUDIT_EVENTS_LIST_BY_OBJ);
        String userSubQuery = " and wf.workflowEvent.userId = :userId  ";
        String dateSubQuery = " and wf.workflowEvent.time between :startDate and :endDate ";
        
        StringBuilder sb = new StringBuilder();
        // The named query supplies only the base HQL text. A new query is compiled from the
        // extended text, so the named query must use the alias wf and end inside a WHERE clause
        // that an appended " and ..." can continue.
        String baseQuery = query.getQueryString();
        sb.append(baseQuery);
        
        if(StringUtils.isNotBlank(auditCriteria.getUserId()))
        	sb.append(userSubQuery);
        // The date range is added only when both ends are set. One date on its own is ignored. HQL
        // between includes both ends.
        if(auditCriteria.getStartDate() != null && auditCriteria.getEndDate() != null)
        	sb.append(dateSubQuery);
        
        String eventType = auditCriteria.getEventType();
		// A blank event type falls back to the configured audit id list for the asset type. Either
		// source may hold several comma-separated ids.
		if(StringUtils.isBlank(eventType))
			eventType = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", auditCriteria.getAssetType().equalsIgnoreCase("container")?"FOLDER_EVENT_IDS_FOR_AUDIT":"ASSET_EVENT_IDS_FOR_AUDIT");
                           
        Query finalQuery = session.createQuery(sb.toString());
        List eventIdList = new ArrayList();
        String[] eventIdSplit = eventType.split(",");
        for(String id: eventIdSplit)
        {
            eventIdList.add(new TeamsIdentifier(id));
        }
        
        // Parameters are bound only for clauses that were appended, because Hibernate rejects a
        // named parameter that does not occur in the query text.
        if(auditCriteria.getStartDate() != null && auditCriteria.getEndDate() != null)
        {
        	finalQuery.setParameter("startDate", auditCriteria.getStartDate());
            finalQuery.setParameter("endDate", auditCriteria.getEndDate());
        }
        if(StringUtils.isNotBlank(auditCriteria.getUserId()))
        	finalQuery.setParameter("userId", new TeamsIdentifier(auditCriteria.getUserId()));
        
        finalQuery.setParameterList("eventId", eventIdList);
        finalQuery.setParameter("objectId", auditCriteria.getAssetId());
        
        // The count query returns a single Long.
        Long totalNumber = (Long)finalQuery.uniqueResult();
        

		log.trace("<<retrieveTotalofAuditEventsByObj()");

		return totalNumber.intValue();
	}
	
	/**
	 * Returns one page of audit events for an object, filtered like retrieveAuditEventsByObj's
	 * count companion and optionally sorted. The HQL is built as text, then compiled and bound.
	 */
	public List retrieveAuditEventsByObj(AuditActivityRequestCriteria auditCriteria, StorageContext context)
			throws BaseTeamsException
	{
		log.trace(">>retrieveAuditEventsByObj()");
		if(log.isDebugEnabled()) log.debug("Getting audited events by object detail, asset id: "+auditCriteria.getAssetId());
		Session session = context.getHibernateSession();
        List eventIdList = new ArrayList();
		// The preset capacity comes from the requested count. The list is replaced by the query
		// result on success.
		List<Event> eventList = new ArrayList<Event>(auditCriteria.getCount());
		try
		{
			String userSubQuery = " and wf.workflowEvent.userId = :userId  ";
	        String dateSubQuery = " and wf.workflowEvent.time between :startDate and :endDate ";
	        // The USER sort uses this name as written, so the named query must define a select
	        // alias with exactly this name.
	        String usernameAlias = "usernameused";
	        String orderbySubQuery = " order by ";
	        
			Query query = session.getNamedQuery(RETRIEVE_AUDIT_EVENTS_LIST_BY_OBJ);
			
	        
	        StringBuilder sb = new StringBuilder();
	        String baseQuery = query.getQueryString();
	        sb.append(baseQuery);
	        
	        if(StringUtils.isNotBlank(auditCriteria.getUserId()))
	        	sb.append(userSubQuery);
	        if(auditCriteria.getStartDate() != null && auditCriteria.getEndDate() != null)
	        	sb.append(dateSubQuery);
	        
	        String eventType = auditCriteria.getEventType();
			if(StringUtils.isBlank(eventType))
				eventType = SystemSettingTaskHelper.getSystemSetting("SERVER", "EVENTS", auditCriteria.getAssetType().equalsIgnoreCase("container")?"FOLDER_EVENT_IDS_FOR_AUDIT":"ASSET_EVENT_IDS_FOR_AUDIT");
	                           
	        
	        if(StringUtils.isNotBlank(auditCriteria.getSortParameter()))
	        {
	        	String sortExp = null;
	        	
	        	// A sort parameter that matches the USER prompt, in any letter case, sorts by the
	        	// user-name alias instead of a workflow-event property.
	        	if(AuditActivityRequestCriteria.AuditSortByField.USER.getPrompt().equalsIgnoreCase(auditCriteria.getSortParameter()))
	        	{
	        		sortExp = usernameAlias;
	        	}	        		
	        	else if(auditCriteria.getSortParameter().matches("[A-Za-z_][A-Za-z0-9_.]*"))
	        	{
	        		// only a plain property name may be put into the query text
	        		sortExp = "wf.workflowEvent."+auditCriteria.getSortParameter();
	        	}

	        	// When no sort expression was chosen, no ORDER BY is written and the row order is
	        	// left to the database.
	        	if(sortExp != null)
	        	{
	        		sb.append(orderbySubQuery);
	        		if(auditCriteria.isAscendingSort())
	        			sb.append(sortExp + " ASC");
	        		else
	        			sb.append(sortExp + " DESC");
	        	}
	        }
	        
	        // The text must be complete before this call, because a compiled Query cannot be
	        // changed afterwards.
	        Query finalQuery = session.createQuery(sb.toString());
	        
	        String[] eventIdSplit = eventType.split(",");
	        for(String id: eventIdSplit)
	        {
	            eventIdList.add(new TeamsIdentifier(id));
	        }
	        
	        if(auditCriteria.getStartDate() != null && auditCriteria.getEndDate() != null)
	        {
	        	finalQuery.setParameter("startDate", auditCriteria.getStartDate());
	            finalQuery.setParameter("endDate", auditCriteria.getEndDate());
	        }
	        if(StringUtils.isNotBlank(auditCriteria.getUserId()))
	        	finalQuery.setParameter("userId", new TeamsIdentifier(auditCriteria.getUserId()));
	        
	        finalQuery.setParameterList("eventId", eventIdList);
	        finalQuery.setParameter("objectId", auditCriteria.getAssetId());
	        // Paging is applied after filtering and sorting. For example, startIndex 40 with count
	        // 20 returns rows 41 to 60.
	        finalQuery.setFirstResult(auditCriteria.getStartIndex());
	        
	        // A count of 0 means no upper limit, so every row from startIndex on is returned.
	        if(auditCriteria.getCount() != 0){
	        	finalQuery.setMaxResults(auditCriteria.getCount());
	        }
	        
	        eventList = finalQuery.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-events",
					"Unable to retrieve events with asset id " + auditCriteria.getAssetId(), he);
		}
		

		log.trace("<<retrieveAuditEventsByObj()");

		return eventList;
	}

	/**
	 * Returns all status event entities for an object id, unpaged, through a named query. The
	 * result holds entities rather than the events inside them.
	 */
	public List<StatusEventEntity> retrieveStatusEventsByObjectId(String objectId, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveStatusEventsByObjectId()");
		if(log.isDebugEnabled()) log.debug("Getting status events with object id " + objectId);

		Session session = context.getHibernateSession();
		List<StatusEventEntity> eventList;
		try
		{
			Query query = session.getNamedQuery(RETRIEVE_STATUS_EVENTS_BY_OBJ_ID_QUERY);
			query.setParameter("objectId", objectId);
			eventList = (List<StatusEventEntity>)query.list();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-events",
					"Unable to retrieve events with object id " + objectId, he);
		}

		log.trace("<<retrieveStatusEventsByObjectId()");

		return eventList;
	}

	/**
	 * Returns one page of status events of object type "JOB" for a user, newest first, together
	 * with the total count of matching rows.
	 */
	public StatusEventResult retrieveStatusEventsByUser(
			UserIdentifier userId, int startPosition, int numberOfEvents, 
			StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveStatusEventsByUser()");
		if(log.isDebugEnabled()) 
			log.debug("Getting status events " + startPosition + '-' + (startPosition+numberOfEvents) + " for user " + userId);

		List<Event> eventList = new ArrayList<Event>(numberOfEvents);
		StatusEventResult result = new StatusEventResult(eventList, 0);

		Session session = context.getHibernateSession();
		try
		{
			// The -1 is overwritten by the row count before it is used.
			Long totalResults = (long) -1;
			Criteria eventCriteria = session.createCriteria(StatusEventEntity.class);
			eventCriteria.add(Restrictions.eq("statusEvent.userId", userId));
			eventCriteria.add(Restrictions.eq("statusEvent.objectType", "JOB"));

			// The row count runs first on the same Criteria, so the total and the page share
			// exactly the same restrictions.
			eventCriteria.setProjection(Projections.rowCount());
			totalResults = (Long)eventCriteria.uniqueResult();
			
			// Clearing the projection makes the Criteria return entities again. The restrictions
			// added above stay in place.
			eventCriteria.setProjection(null);
			// A descending sequence puts the newest first. For example, startPosition 20 with
			// numberOfEvents 10 gives the 21st to 30th newest events.
			eventCriteria.addOrder(Order.desc("statusEvent.sequence"));
			eventCriteria.setFirstResult(startPosition);
			eventCriteria.setMaxResults(numberOfEvents);

			List<StatusEventEntity> eventEntityList = (List<StatusEventEntity>) eventCriteria.list();
			if(eventEntityList == null || eventEntityList.isEmpty())
			{
				if(log.isDebugEnabled()) log.debug("No results");
			}
			else
			{
				for(StatusEventEntity entity : eventEntityList)
				{
					eventList.add(entity.getStatusEvent());
				}
			}
			// The total counts every matching row, not only the page, so callers can compute how
			// many pages exist.
			result.setTotalNumberOfEvents(totalResults.intValue());
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-events",
					"Unable to retrieve events with user id " + userId, he, userId);
		}

		log.trace("<<retrieveStatusEventsByUser()");

		return result;
	}

	/**
	 * Writes an event as a row only when its cached configuration asks for it. Missing time,
	 * message and description are filled on the passed event object itself before the row entity
	 * is built.
	 */
	public void logEventToDatabase(Event event, StorageContext context) 
	throws BaseTeamsException
	{
		log.trace(">>logEventToDatabase()");

		if(log.isDebugEnabled()) log.debug("Logging event to DB: " + event);
		// Goes through the cached map, so the first call may load all configurations.
		Map<TeamsIdentifier, EventConfiguration> eventMap = retrieveEventConfigurationMap(context);
		EventConfiguration config = eventMap.get(event.getEventId());
		// An unknown event id throws. A known id whose legacy logging destination is not 2 only
		// logs a warning, and nothing is written.
		if(config == null)
		{
			throw new BaseTeamsException("message.error.event.invalid-event-id",
					"No configuration found for event " + event.getEventId(), event.getEventId());
		}
		else if(config.getLegacyLoggingDest() != 2)
		{
			log.warn("Event with id " + event.getEventId() + " is not configured for DB logging - request ignored");
		}
		else
		{
			// fill in defaults for missing values
			if(event.getTime() == null)
			{
				event.setTime(new Date());
			}

			if(event.getMessage() == null)
			{
				event.setMessage(config.getMessage());
			}

			if(event.getDescription() == null)
			{
				event.setDescription(config.getDescription());
			}

			Object entityObject;
			// The legacy table destination picks the entity type. The string comparison is exact
			// and case-sensitive.
			if("STATUS_LOGS".equals(config.getLegacyTableDest()))
			{
				entityObject = new StatusEventEntity(event);
			}
			else if("WORKFLOW_LOGS".equals(config.getLegacyTableDest()))
			{
				entityObject = new WorkflowEventEntity(event);
			}
			else if("TRANSFORMATION_LOG".equals(config.getLegacyTableDest()))
			{
				TransformationEventEntity transformationEventEntity = new TransformationEventEntity(event);
				NameValue[] nameValues = event.getData();

				// Data names are matched case-insensitively. If a name repeats, the last value
				// wins.
				for (NameValue nameValue : nameValues){
					if("TRANSFORMER_ID".equalsIgnoreCase(nameValue.getName()))
					{
						transformationEventEntity.setTransformerId(nameValue.getValue());
					}

					if("MIMETYPE".equalsIgnoreCase(nameValue.getName()))
					{
						transformationEventEntity.setMimeType(nameValue.getValue());
					}
				}
				entityObject = transformationEventEntity;
			}
			else
			{
				// Any other destination throws before anything is saved.
				throw new BaseTeamsException("message.error.event.invalid-configuration",
						"Invalid TABLE_DEST value (" + config.getLegacyTableDest() + ") for event " + 
						"with id " + event.getEventId() + ". Only \"" + 
						"STATUS_LOGS" + "\" or \"" + 
						"WORKFLOW_LOGS" + "\" is valid");
			}

			Session session = context.getHibernateSession();
			// save returns the generated id. flush sends the insert, along with any other pending
			// changes in this session, to the database now.
			Serializable id = session.save(entityObject);
			session.flush();
			if(log.isDebugEnabled()) log.debug("Event " + id + " saved");

		}

		log.trace("<<logEventToDatabase()");
	}

	/**
	 * Same count-then-page scheme as retrieveStatusEventsByUser, but filtered only by object type,
	 * with newest first.
	 */
	public StatusEventResult retrieveStatusEventsByObjectType(String objectType,
			int startPosition, int numberOfEvents, 
			StorageContext context) throws BaseTeamsException
			{
				log.trace(">>retrieveStatusEventsByUser()");
				if(log.isDebugEnabled()) log.debug("Getting status events " + startPosition + '-' 
				+ (startPosition+numberOfEvents) + " for objectType " + objectType);

				List<Event> eventList = new ArrayList<Event>(numberOfEvents);
				StatusEventResult result = new StatusEventResult(eventList, 0);
						
				Session session = context.getHibernateSession();
				try
				{
					Long totalResults = (long) -1;
					Criteria eventCriteria = session.createCriteria(StatusEventEntity.class);
					eventCriteria.add(Restrictions.eq("statusEvent.objectType", objectType));

					// The count runs before the order and paging are added, so it covers every row
					// with this object type.
					eventCriteria.setProjection(Projections.rowCount());
					totalResults = (Long)eventCriteria.uniqueResult();
					
					eventCriteria.setProjection(null);
					eventCriteria.addOrder(Order.desc("statusEvent.sequence"));
					eventCriteria.setFirstResult(startPosition);
					eventCriteria.setMaxResults(numberOfEvents);

					List<StatusEventEntity> eventEntityList = (List<StatusEventEntity>) eventCriteria.list();
					if(eventEntityList == null || eventEntityList.isEmpty())
					{
						if(log.isDebugEnabled()) log.debug("No results");
					}
					else
					{
						for(StatusEventEntity entity : eventEntityList)
						{
							eventList.add(entity.getStatusEvent());
						}
					}
					result.setTotalNumberOfEvents(totalResults.intValue());
				}
				catch (HibernateException he)
				{
					throw new BaseTeamsException("message.error.event.unable-to-retrieve-events",
							"Unable to retrieve events with objectType " + objectType, he);
				}

				log.trace("<<retrieveStatusEventsByUser()");

				return result;
			}
	
	
	/**
	 * Pages status events for one object id. Unlike the user and object-type readers, it sorts by
	 * ascending sequence, so the oldest events come first.
	 */
	public StatusEventResult retrieveStatusEventsByObjectId(String objectId, int startPosition, int numberOfEvents, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveStatusEventsByUser()");
		if(log.isDebugEnabled()) log.debug("Getting status events " + startPosition + '-' 
					+ (startPosition+numberOfEvents) + " for objectId " + objectId);

		List<Event> eventList = new ArrayList<Event>(numberOfEvents);
		StatusEventResult result = new StatusEventResult(eventList, 0);
				
		Session session = context.getHibernateSession();
		try
		{
			Long totalResults = (long) -1;
			Criteria eventCriteria = session.createCriteria(StatusEventEntity.class);
			eventCriteria.add(Restrictions.eq("statusEvent.objectId", objectId));

			eventCriteria.setProjection(Projections.rowCount());
			totalResults = (Long)eventCriteria.uniqueResult();
			
			eventCriteria.setProjection(null);
			// Ascending order: startPosition 0 with numberOfEvents 5 returns the five earliest
			// events.
			eventCriteria.addOrder(Order.asc("statusEvent.sequence"));
			eventCriteria.setFirstResult(startPosition);
			eventCriteria.setMaxResults(numberOfEvents);

			List<StatusEventEntity> eventEntityList = (List<StatusEventEntity>) eventCriteria.list();
			if(eventEntityList == null || eventEntityList.isEmpty())
			{
				if(log.isDebugEnabled()) log.debug("No results");
			}
			else
			{
				for(StatusEventEntity entity : eventEntityList)
				{
					eventList.add(entity.getStatusEvent());
				}
			}
			result.setTotalNumberOfEvents(totalResults.intValue());
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-events",
					"Unable to retrieve events with user id " + objectId, he);
		}

		log.trace("<<retrieveStatusEventsByUser()");

		return result;
	}
	
	/**
	 * Pages workflow events with the given event id, oldest first by sequence, and sets the total
	 * count of matching rows on the result.
	 */
	public StatusEventResult retrieveWorkflowEventsByEventId(String eventId, int startPosition, int numberOfEvents, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveWorkflowEventsByEventId()");
		
		List<Event> eventList = new ArrayList<Event>(numberOfEvents);
		StatusEventResult eventResult = new StatusEventResult(eventList, 0);
		if(log.isDebugEnabled()) log.debug("Getting workflow events with event id " + eventId);
		Session session = context.getHibernateSession();
		try
		{
			Long totalResults = (long) -1;
			Criteria eventCriteria = session.createCriteria(WorkflowEventEntity.class);
			// The event id is compared as the given String value.
			eventCriteria.add(Restrictions.eq("workflowEvent.eventId", eventId));
			
			eventCriteria.setProjection(Projections.rowCount());
			totalResults = (Long)eventCriteria.uniqueResult();
			
			eventCriteria.setProjection(null);
			eventCriteria.addOrder(Order.asc("workflowEvent.sequence"));
			eventCriteria.setFirstResult(startPosition);
			eventCriteria.setMaxResults(numberOfEvents);

			// The page is filled from the workflow event inside each entity.
			List<WorkflowEventEntity> eventEntityList = (List<WorkflowEventEntity>) eventCriteria.list();
			if(eventEntityList == null || eventEntityList.isEmpty())
			{
				if(log.isDebugEnabled()) log.debug("No results");
			}
			else
			{
				for(WorkflowEventEntity entity : eventEntityList)
				{
					eventList.add(entity.getWorkflowEvent());
				}
			}
			eventResult.setTotalNumberOfEvents(totalResults.intValue());
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-events",
					"Unable to retrieve events with event id " + eventId, he);
		}

		log.trace("<<retrieveWorkflowEventsByEventId()");

		return eventResult;
	}

	/**
	 * The workflow (audit) event with the given sequence number, or null when there is none.
	 */
	public Event retrieveAuditEventBySeq(Long sequence, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>retrieveAuditEventBySeq()");
		Session session = context.getHibernateSession();
		WorkflowEventEntity entity;
		try
		{
			// uniqueResult raises a HibernateException when more than one row has this sequence,
			// and the catch below wraps it.
			Criteria eventCriteria = session.createCriteria(WorkflowEventEntity.class);
			eventCriteria.add(Restrictions.eq("workflowEvent.sequence", sequence));
			entity = (WorkflowEventEntity)eventCriteria.uniqueResult();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-retrieve-events",
					"Unable to retrieve event with sequence " + sequence, he);
		}
		log.trace("<<retrieveAuditEventBySeq()");
		// Yields null when no row matches, rather than throwing.
		return entity == null ? null : entity.getWorkflowEvent();
	}

	/**
	 * Stores, for each given configuration, whether its event goes to external listeners and its
	 * legacy logging destination; an event id with no stored configuration throws.
	 */
	public void updateEventConfigurations(List<EventConfiguration> eventConfigurations, StorageContext context) throws BaseTeamsException
	{
		log.trace(">>updateEventConfigurations()");
		Session session = context.getHibernateSession();
		try
		{
			// Each configuration is looked up on its own by event id, which costs one query per
			// entry.
			for(EventConfiguration eventConfiguration : eventConfigurations)
			{
				Criteria configCriteria = session.createCriteria(EventConfigurationEntity.class);
				configCriteria.add(Restrictions.eq("eventConfiguration.eventId", eventConfiguration.getEventId()));
				EventConfigurationEntity entity = (EventConfigurationEntity)configCriteria.uniqueResult();
				// An unknown id throws inside the loop, before the flush, so the remaining entries
				// are not processed.
				if(entity == null)
				{
					throw new BaseTeamsException("message.error.event.invalid-event-id",
							"No configuration found for event " + eventConfiguration.getEventId(), eventConfiguration.getEventId());
				}
				// Only the external flag and the legacy logging destination are copied. Every
				// other stored field keeps its value.
				entity.getEventConfiguration().setEnabledExternal(eventConfiguration.isEnabledExternal());
				entity.getEventConfiguration().setLegacyLoggingDest(eventConfiguration.getLegacyLoggingDest());
				session.update(entity);
			}
			// A single flush after the loop writes all the changed entities together.
			session.flush();
		}
		catch (HibernateException he)
		{
			throw new BaseTeamsException("message.error.event.unable-to-update-event-config-info",
					"Unable to update event configuration information: " + he, he);
		}
		log.trace("<<updateEventConfigurations()");
	}
}
