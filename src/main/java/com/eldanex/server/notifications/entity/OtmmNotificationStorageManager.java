/*
 * Reads and writes notification data through the Hibernate session held by the caller's
 * StorageContext, exposed as one shared instance. Each public method apart from getInstance takes
 * the session from the context. It then runs a named query or a direct get, load, save or delete,
 * and maps each persistent entity to its domain object through that entity's getter. Every
 * HibernateException is rethrown as a BaseTeamsException carrying a message key. The session is
 * owned by the caller, so no state is kept between calls. Write methods flush before returning, so
 * database errors appear inside the call.
 */
package com.eldanex.server.notifications.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.notifications.EditNotificationInfo;
import com.eldanex.notifications.NotificationMessageIdentifier;
import com.eldanex.notifications.OtmmNotification;
import com.eldanex.notifications.OtmmNotificationMessage;
import com.eldanex.notifications.OtmmNotificationTemplate;
import com.eldanex.notifications.OtmmNotificationToken;
import com.eldanex.notifications.OtmmNotificationType;
import com.eldanex.server.storage.StorageContext;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;

//************************************************************************************************
// CLASS
//************************************************************************************************

public class OtmmNotificationStorageManager {
	//************************************************************************************************
	// Class Data
	//************************************************************************************************
	/**
	 * Logger
	 */
	private static final Log log = LogFactory.getLog(OtmmNotificationStorageManager.class);
	/**
	 * Instance of this class
	 */
	private static final OtmmNotificationStorageManager _instance = new OtmmNotificationStorageManager();
	
	//************************************************************************************************
	// Class Constants
	//************************************************************************************************
	private static final String RETRIEVE_ALL_OTMM_NOTIFICATIONS = "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_ALL_OTMM_NOTIFICATIONS";
	/**
	 * Each constant is the fully qualified name of a named query; a constant must match a query
	 * name defined in the Hibernate mapping, or getNamedQuery fails and the failure is wrapped
	 * like any other HibernateException.
	 */
	private static final String RETRIEVE_NOTIFICATION_MESSAGES_BY_ID = "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_NOTIFICATION_MESSAGES_BY_ID";
	private static final String RETRIEVE_LOCALES_BY_NOTIFICATION_ID_AND_TYPE = "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_LOCALES_BY_NOTIFICATION_ID_AND_TYPE";
	private static final String RETRIEVE_NOTIFICATION_MESSAGE_BY_EVENT_ID_TYPE_AND_LOCALE = "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_NOTIFICATION_MESSAGE_BY_EVENT_ID_TYPE_AND_LOCALE";
	private static final String RETRIEVE_TOKENS_BY_NOTIFICATION_ID = "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_TOKENS_BY_NOTIFICATION_ID";
	private static final String RETRIEVE_ALL_OTMM_NOTIFICATION_MESSAGES = "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_ALL_OTMM_NOTIFICATION_MESSAGES";
	/**
	 * Bulk update query that binds from, customFooter and locale, used by
	 * updateAllNotificationMessages.
	 */
	private static final String UPDATE_ALL_EMAIL_NOTIFICATIONS= "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.UPDATE_ALL_EMAIL_NOTIFICATIONS";
	/**
	 * Used by retrieveNotificationTemplateByName, which binds a parameter called name to this
	 * query.
	 */
	private static final String RETRIEVE_NOTIFICATION_TEMPLATE_BY_ID= "com.eldanex.server.notifications.entity.OtmmNotificationStorageManager.RETRIEVE_NOTIFICATION_TEMPLATE_BY_ID";
	
	//************************************************************************************************
	// Methods
	//************************************************************************************************

	/**
	 * getInstance method gets class instance
	 * 
	 * @return OtmmNotificationStorageManager
	 */
	public static final OtmmNotificationStorageManager getInstance() { 
		// The instance is created when the class loads, so every call returns the same object; it
		// holds no fields, and every method relies only on its arguments.
		return _instance;
	}

	
	/**
	 * Retrieve all OTMM notifications.
	 * 
	 * @param storageContext
	 * @return List<OtmmNotification>
	 * @throws BaseTeamsException
	 */
	public List<OtmmNotification> retrieveAllOtmmNotifications(StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>>retrieveAllOtmmNotifications");
		Session session = storageContext.getHibernateSession();
		
		// Both lists stay null unless the query returns rows, so a caller gets null rather than an
		// empty list when nothing is stored.
		List<OtmmNotificationEntity> otmmNotificationEntityList = null;
		List<OtmmNotification> otmmNotifications = null;
		try {
			@SuppressWarnings("unchecked")
			Query query = session.getNamedQuery(RETRIEVE_ALL_OTMM_NOTIFICATIONS);
			otmmNotificationEntityList = query.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.notification-not-found","Executing query failed", e);
		}
		// A null or empty result skips the mapping loop and leaves the return value null; a
		// non-empty result produces one domain object per entity, in query order.
		if (otmmNotificationEntityList != null && !otmmNotificationEntityList.isEmpty()) {
			otmmNotifications = new ArrayList<OtmmNotification>();
			for (OtmmNotificationEntity entity : otmmNotificationEntityList) {
				otmmNotifications.add(entity.getOtmmNotification());
			}
		}else{
			log.debug("No OTMM notifications found.");
		}
	
		log.trace("<<<retrieveAllOtmmNotifications");
		return otmmNotifications;
	}

	/**
	 * Retrieve All Notification Messages
	 * 
	 * @param storageContext
	 * @return List<OtmmNotificationMessage>
	 * @throws BaseTeamsException
	 */
	public List<OtmmNotificationMessage> retrieveAllOtmmNotificationMessages(
			StorageContext storageContext)
			throws BaseTeamsException {

		log.trace(">>>retrieveAllOtmmNotificationMessages");
		Session session = storageContext.getHibernateSession();
		List<OtmmNotificationMessageEntity> otmmNotificationMessageEntities = null;	
		

		
		try 
		{	
			@SuppressWarnings("unchecked")
			Query hibernateQuery = session.getNamedQuery(RETRIEVE_ALL_OTMM_NOTIFICATION_MESSAGES);
			otmmNotificationMessageEntities = hibernateQuery.list();
			
			
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.notification-not-found",
					"Error while retrieving notifications", e);
		}
		
		// The result list is created before the null check, so an empty query result returns an
		// empty list, while a null result throws instead.
		List<OtmmNotificationMessage> otmmNotificationMessages = new ArrayList<OtmmNotificationMessage>();
		if (otmmNotificationMessageEntities != null){
			for (OtmmNotificationMessageEntity otmmNotificationMessageEntity:otmmNotificationMessageEntities)
			{
				otmmNotificationMessages.add(otmmNotificationMessageEntity.getOtmmNotificationMessage());
			}
		}
		else {
			throw new BaseTeamsException("message.error.notification-not-found",
					"No notification found in the database.");
		}
					  
			
		log.trace("<<<retrieveAllOtmmNotificationMessages");
		return otmmNotificationMessages;
	}
	
	/**
	 * Retrieve a specific otmm notification message
	 * 
	 * @param notificationId
	 * @param type
	 * @param locale
	 * @param storageContext
	 * @return {@link OtmmNotificationMessage}
	 * @throws BaseTeamsException
	 */
	public OtmmNotificationMessage retrieveNotificationMessageByIdTypeLocale(TeamsIdentifier notificationId, TeamsIdentifier type, String locale, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>>retrieveNotificationMessageByIdTypeLocale");
		Session session = storageContext.getHibernateSession();
		OtmmNotificationMessage otmmNotificationMessage = null;

		try {
			// The composite key is built from the three arguments; get returns null when no row
			// matches, which this method passes back as a null message rather than an exception.
			OtmmNotificationMessageEntity otmmNotificationMessageEntity = session.get(OtmmNotificationMessageEntity.class, new NotificationMessageIdentifier(notificationId, type, locale));
			if(otmmNotificationMessageEntity != null){
				otmmNotificationMessage = otmmNotificationMessageEntity.getOtmmNotificationMessage();
			}
		}catch (HibernateException e) {
			throw new BaseTeamsException("message.error.notification-not-found", "No notification message exists or error while retrieving notification message", e);
		}
		log.trace("<<<retrieveNotificationMessageByIdTypeLocale");
		return otmmNotificationMessage;
	}
	
	/**
	 * Persists changes to existing messages: each message's id, type and locale form the key of
	 * the row to overwrite. A null list throws NullPointerException from the loop, which the catch
	 * does not handle.
	 */
	public void updateNotificationMessages(List<OtmmNotificationMessage> otmmNotificationMessages,StorageContext storageContext)throws BaseTeamsException {
		log.trace(">>>updateNotificationMessages");
		Session session = storageContext.getHibernateSession();
		try {
			for(OtmmNotificationMessage otmmNotificationMessage : otmmNotificationMessages){
		    	// load returns a proxy without querying; if no row has this key, Hibernate raises
		    	// ObjectNotFoundException when the proxy is first used by the setter, and the
		    	// catch wraps it.
		    	OtmmNotificationMessageEntity otmmNotificationMessageEntity = 
		    				session.load(OtmmNotificationMessageEntity.class, 
		    					new NotificationMessageIdentifier(
		    							otmmNotificationMessage.getNotificationId(), 
		    							otmmNotificationMessage.getType(), 
		    							otmmNotificationMessage.getLocale()));		    	
		    	
		    	otmmNotificationMessageEntity.setOtmmNotificationMessage( otmmNotificationMessage);
		    	
		    	// Flushing inside the loop writes each message before the next is loaded, so a
		    	// failure part way leaves earlier updates already sent to the database within the
		    	// caller's transaction.
		    	session.flush();
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.notification-not-found",
					"Database error", e);
		}
		log.trace("<<<updateNotificationMessages");

	}
	
	/**
	 * Update common fields for all notification messages by locale.
	 * 
	 * @param otmmNotificationMessage
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	public void updateAllNotificationMessages(OtmmNotificationMessage otmmNotificationMessage,StorageContext storageContext)throws BaseTeamsException {
		log.trace(">>>updateAllNotificationMessages");
		Session session = storageContext.getHibernateSession();
		try {
			@SuppressWarnings("unchecked")
			Query hibernateQuery = session.getNamedQuery(UPDATE_ALL_EMAIL_NOTIFICATIONS);
			// The three parameters come from one sample message: its from address and custom
			// footer are written to every row the query selects for its locale.
			hibernateQuery.setParameter("from", otmmNotificationMessage.getFrom());
			hibernateQuery.setParameter("customFooter", otmmNotificationMessage.getCustomFooter());
			hibernateQuery.setParameter("locale", otmmNotificationMessage.getLocale());
			

			// executeUpdate runs directly against the database and bypasses the session cache, so
			// entities already loaded in this session keep their old from and footer values.
			hibernateQuery.executeUpdate();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.update-notification",
					"Update email notification message failed.", e);
		}
		log.trace("<<<updateAllNotificationMessages");

	}
	
	/**
	 * Inserts one new row per message. The composite key is copied from the message's notification
	 * id, type and locale.
	 */
	public void addNotificationMessages(List<OtmmNotificationMessage> otmmNotificationMessages,StorageContext storageContext)throws BaseTeamsException {
		log.trace(">>>addNotificationMessages");
		Session session = storageContext.getHibernateSession();
		try {
			for(OtmmNotificationMessage otmmNotificationMessage : otmmNotificationMessages){	    		    			    	
		    	OtmmNotificationMessageEntity otmmNotificationMessageEntity = new OtmmNotificationMessageEntity();
		    	
		    	// The key must be set before save, because the entity is keyed only by this
		    	// composite identifier.
		    	otmmNotificationMessageEntity.setNotificationMessageId(new NotificationMessageIdentifier(
    							otmmNotificationMessage.getNotificationId(), 
    							otmmNotificationMessage.getType(), 
    							otmmNotificationMessage.getLocale()));		    	
	    					    	
		    	// A key already present, whether in the session or in the table, surfaces as a
		    	// HibernateException at save or at the flush and is rethrown with the
		    	// update-notification key.
		    	otmmNotificationMessageEntity.setOtmmNotificationMessage( otmmNotificationMessage);
		    	
		    	//Persist as new entity.
		    	session.save(otmmNotificationMessageEntity);
			}
			//Flush the batch of additions
			session.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.update-notification",
					"Error adding new email notification messages", e);
		}
		log.trace("<<<addNotificationMessages");

	}
	
		
	/**
	 * Retrieve locales by notification Id and type
	 * 
	 * @param notificationId
	 * @param type
	 * @param storageContext
	 * @return{@link List<String>}
	 * @throws BaseTeamsException
	 */
	public List<String> retrieveLocalesByNotificationIdAndType(TeamsIdentifier notificationId, TeamsIdentifier type, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>>retrieveLocalesByNotificationIdAndType");
		Session session = storageContext.getHibernateSession();
		// Starts as an empty list so the method returns a list rather than null if the result
		// check fails.
		List<String> locales = new ArrayList<String>();
		
			try {
				@SuppressWarnings("unchecked")
				Query hibernateQuery = session.getNamedQuery(RETRIEVE_LOCALES_BY_NOTIFICATION_ID_AND_TYPE);
				// Both identifiers are bound as strings via toString, so the query's parameters
				// must compare against text.
				hibernateQuery.setParameter("notificationId", notificationId.toString());
				hibernateQuery.setParameter("type", type.toString());
				if(hibernateQuery.list() != null){
					locales = hibernateQuery.list();
				}
			}  catch (HibernateException e) {
				throw new BaseTeamsException("message.error.notification-not-found", "Error retrieving notification", e);
			}

		log.trace("<<<retrieveLocalesByNotificationIdAndType");
		return locales;
	}
	
	/**
	 * Retrieve notification message by event id, type and locale
	 * 
	 * @param eventId
	 * @param locale
	 * @param type
	 * @param storageContext
	 * @return {@link OtmmNotificationMessage}
	 * @throws BaseTeamsException
	 */
	public OtmmNotificationMessage retrieveNotificationMessageByEventIdTypeAndLocale(TeamsIdentifier eventId, String locale, TeamsIdentifier type, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>>retrieveNotificationMessageByEventIdTypeAndLocale");
		Session session = storageContext.getHibernateSession();
		OtmmNotificationMessage otmmNotificationMessage = null;

			try {
				@SuppressWarnings("unchecked")
				Query hibernateQuery = session.getNamedQuery(RETRIEVE_NOTIFICATION_MESSAGE_BY_EVENT_ID_TYPE_AND_LOCALE);
				// The event id travels as text and is parsed to a long, then wrapped as
				// BigDecimal; an identifier whose string is 42 binds BigDecimal 42. A non-numeric
				// string throws NumberFormatException, which is not a HibernateException and
				// escapes unwrapped.
				hibernateQuery.setParameter("eventId",  BigDecimal.valueOf(Long.valueOf(eventId.toString())));
				hibernateQuery.setParameter("type", type.toString());
				hibernateQuery.setParameter("locale", locale);
				// uniqueResult returns null for no match and throws a HibernateException when more
				// than one row matches; that exception becomes the not-found error.
				OtmmNotificationMessageEntity otmmNotificationMessageEntity = (OtmmNotificationMessageEntity)hibernateQuery.uniqueResult();
				if(otmmNotificationMessageEntity != null){
					otmmNotificationMessage = otmmNotificationMessageEntity.getOtmmNotificationMessage();
				}		
			}catch (HibernateException e) {
				throw new BaseTeamsException("message.error.notification-not-found", "No notification message exists or error while retrieving notification message", e);
			}

		log.trace("<<<retrieveNotificationMessageByEventIdTypeAndLocale");
		return otmmNotificationMessage;
	}

	/**
	 * Retrieve otmm notification tokens by notification id.
	 * 
	 * @param notificationId
	 * @param storageContext
	 * @return List<OtmmNotificationToken>
	 * @throws BaseTeamsException
	 */
	public List<OtmmNotificationToken> retrieveTokensByNotificationId(TeamsIdentifier notificationId, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>>retrieveTokensByNotificationId");
		Session session = storageContext.getHibernateSession();
		
		// As with notifications, the token list stays null when no tokens exist, and callers must
		// check for null.
		List<OtmmNotificationTokenEntity> otmmNotificationTokenEntityList = null;
		List<OtmmNotificationToken> otmmNotificationTokens = null;
		
		try {
				@SuppressWarnings("unchecked")
				Query hibernateQuery = session.getNamedQuery(RETRIEVE_TOKENS_BY_NOTIFICATION_ID);
				hibernateQuery.setParameter("notificationId", notificationId.toString());
				
				otmmNotificationTokenEntityList = hibernateQuery.list();
		}catch (HibernateException e) {
			throw new BaseTeamsException("message.error.retrieve-tokens", "Error retrieving tokens for notification", e);
		}
		
		// Each token entity is mapped to its domain token in query order.
		if (otmmNotificationTokenEntityList != null && !otmmNotificationTokenEntityList.isEmpty()) {
			otmmNotificationTokens = new ArrayList<OtmmNotificationToken>();
			for (OtmmNotificationTokenEntity entity : otmmNotificationTokenEntityList) {
				otmmNotificationTokens.add(entity.getOtmmNotificationToken());
			}
		}else{
			log.debug("No OTMM notifications found.");
		}
	
		log.trace("<<<retrieveTokensByNotificationId");
		return otmmNotificationTokens;
	}
	
	/**
	 * Retrieve necessary data to populate edit notification screen and
	 * create notification message screen.
	 * 
	 * @param notificationId
	 * @param storageContext
	 * @return {@link EditNotificationInfo}
	 * @throws BaseTeamsException
	 */
	public EditNotificationInfo retrieveEditNotificationInfoByNotificationId(TeamsIdentifier notificationId, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>>retrieveEditNotificationInfoByNotificationId");
		Session session = storageContext.getHibernateSession();
		EditNotificationInfo editNotificationInfo = null;

			try {
				@SuppressWarnings("unchecked")
				Query hibernateQuery = session.getNamedQuery(RETRIEVE_NOTIFICATION_MESSAGES_BY_ID);
				hibernateQuery.setParameter("notificationId", notificationId.toString());
				List<OtmmNotificationMessageEntity> otmmNotificationMessageEntities = hibernateQuery.list();
				// Thrown inside the try, but this is a BaseTeamsException, not a
				// HibernateException, so it propagates unchanged with the
				// default-notification-not-found key instead of being rewrapped.
				if(otmmNotificationMessageEntities == null || otmmNotificationMessageEntities.size() == 0){
					throw new BaseTeamsException("message.error.default-notification-not-found", "No notification exists or error while retrieving notification");
				}
				List<OtmmNotificationMessage> otmmNotificationMessages = new ArrayList<OtmmNotificationMessage>();
				for(OtmmNotificationMessageEntity otmmNotificationMessageEntity:otmmNotificationMessageEntities){
					otmmNotificationMessages.add(otmmNotificationMessageEntity.getOtmmNotificationMessage());
				}
				
				// Sets drop duplicates according to the element types' equals. For messages (A,
				// en), (A, fr) and (B, en) the sets hold types A and B and locales en and fr.
				Set<OtmmNotificationType> typeSet = new HashSet<OtmmNotificationType>();
				Set<String> localeSet = new HashSet<String>();
				for(OtmmNotificationMessage otmmNotificationMessage : otmmNotificationMessages){
					typeSet.add(new OtmmNotificationType(otmmNotificationMessage.getType(), otmmNotificationMessage.getTypeName()));
					localeSet.add(otmmNotificationMessage.getLocale());
				}
				
				// Create ArrayList from Sets since the Sets do not have a built in sort
				List<OtmmNotificationType> types = new ArrayList<OtmmNotificationType>(typeSet); 
				List<String> locales = new ArrayList<String>(localeSet);
				
				// Sort the ArrayList
				Collections.sort(types);
				Collections.sort(locales);
				
				// Name and description are read from the first message in query order; the check
				// above guarantees at least one message exists.
				editNotificationInfo = new EditNotificationInfo(otmmNotificationMessages.get(0).getNotificationName(),
																otmmNotificationMessages.get(0).getNotificationDescription(),
																types,
																locales);
				
			}catch (HibernateException e) {
				throw new BaseTeamsException("message.error.notification-not-found", "No notification exists or error while retrieving notification", e);
			}

		log.trace("<<<retrieveEditNotificationInfoByNotificationId");
		return editNotificationInfo;
	}
	
	/**
	 * Retrieve notification template by id
	 * 
	 * @param id
	 * @param storageContext
	 * @return {@link OtmmNotificationTemplate}
	 * @throws BaseTeamsException
	 */
	public OtmmNotificationTemplate retrieveNotificationTemplateById(TeamsIdentifier id, StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>>retrieveNotificationTemplateById");
		Session session = storageContext.getHibernateSession();
		OtmmNotificationTemplate otmmNotificationTemplate = null;

		try {
			// Looks up by primary key; a missing template gives null, not an exception.
			OtmmNotificationTemplateEntity otmmNotificationTemplateEntity = session.get(OtmmNotificationTemplateEntity.class, id);
			if(otmmNotificationTemplateEntity != null){
				otmmNotificationTemplate = otmmNotificationTemplateEntity.getOtmmNotificationTemplate();
			}
		}catch (HibernateException e) {
			throw new BaseTeamsException("message.error.notification-not-found", "No notification template exists or error while retrieving notification template", e);
		}
		log.trace("<<<retrieveNotificationTemplateById");
		return otmmNotificationTemplate;
	}
	
	/**
	 * Retrieve notification template by name
	 * 
	 * @param name
	 * @param storageContext
	 * @return {@link OtmmNotificationTemplate}
	 * @throws BaseTeamsException
	 */
	public OtmmNotificationTemplate retrieveNotificationTemplateByName(String name, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>>retrieveNotificationTemplateByName");
		Session session = storageContext.getHibernateSession();
		OtmmNotificationTemplate otmmNotificationTemplate = null;

		try {
			@SuppressWarnings("unchecked")
			Query query = session.getNamedQuery(RETRIEVE_NOTIFICATION_TEMPLATE_BY_ID);
			query.setParameter("name", name);
			// uniqueResult yields null when no template has this name, and throws a wrapped
			// exception if several do.
			OtmmNotificationTemplateEntity otmmNotificationTemplateEntity = (OtmmNotificationTemplateEntity)query.uniqueResult();
			if(otmmNotificationTemplateEntity != null){
				otmmNotificationTemplate = otmmNotificationTemplateEntity.getOtmmNotificationTemplate();
			}
		}catch (HibernateException e) {
			throw new BaseTeamsException("message.error.notification-not-found", "No notification template exists or error while retrieving notification template", e);
		}
		log.trace("<<<retrieveNotificationTemplateByName");
		return otmmNotificationTemplate;
	}
	
	/**
	 * Create new notification template entity
	 * 
	 * @param id
	 * @param otmmNotificationTemplate
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	public void createNotificationTemplate(TeamsIdentifier id, OtmmNotificationTemplate otmmNotificationTemplate, StorageContext storageContext)throws BaseTeamsException {
		log.trace(">>createNotificationTemplate");
		// The entity is filled before the session is fetched; the caller's id becomes the primary
		// key, so a duplicate id fails at save or flush.
		OtmmNotificationTemplateEntity otmmNotificationTemplateEntity = new OtmmNotificationTemplateEntity();
		otmmNotificationTemplateEntity.setId(id);
		otmmNotificationTemplateEntity.setOtmmNotificationTemplate(otmmNotificationTemplate);
		Session session = storageContext.getHibernateSession();

		try {
			session.save(otmmNotificationTemplateEntity);
			// Flushing here forces the insert now, so constraint errors are raised as the
			// upload-failure key from this method rather than later at commit.
			session.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.failed-notification-template-upload", "The notification template failed to save to the database", e);
		}
		log.trace(">>createNotificationTemplate");
}
	
	/**
	 * Delete notification template entity by id
	 * 
	 * @param brandingId
	 * @param storageContext
	 * @throws BaseTeamsException
	 */
	public void deleteNotificationTemplateById(TeamsIdentifier brandingId, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>deleteNotificationTemplateByName");
		Session session = storageContext.getHibernateSession();

		try {
			// load returns a proxy without hitting the database; if no template has this id,
			// Hibernate raises ObjectNotFoundException when delete touches the proxy, and the
			// catch turns it into the not-found error.
			OtmmNotificationTemplateEntity otmmNotificationTemplateEntity = session.load(OtmmNotificationTemplateEntity.class, brandingId);
			if(otmmNotificationTemplateEntity != null){
				session.delete(otmmNotificationTemplateEntity);
				// The flush sends the delete immediately, so a failure is reported by this call.
				session.flush();
			}
		}catch (HibernateException e) {
			throw new BaseTeamsException("message.error.notification-not-found", "No notification template exists or error while deleting notification template", e);
		}

		log.trace(">>deleteNotificationTemplateByName");
	}
}
