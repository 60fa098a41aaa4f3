/*
 * Singleton that stores and reads TriggerMapping objects through the Hibernate session and JDBC
 * connection supplied by a StorageContext. Reads run named queries or load by id, then unwrap each
 * TriggerMappingEntity to its TriggerMapping. List reads return null instead of an empty list when
 * no rows match. Each write flushes the session at once, so its SQL runs inside the call.
 * HibernateException is wrapped in BaseTeamsException. New ids come from the SYS_SEQ database
 * sequence.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.TriggerMapping;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.query.Query;

public class TriggerMappingEntityStorageManager { 

	private static final Log log = LogFactory.getLog(TriggerMappingEntityStorageManager.class);

	/**
	 * Created eagerly. The class holds no mutable state, so the one instance can be shared.
	 */
	private static final TriggerMappingEntityStorageManager _instance = new TriggerMappingEntityStorageManager();	

	/**
	 * These strings are passed to getNamedQuery, so each must equal the name of a named query that
	 * Hibernate knows about.
	 */
	private static final String RETRIEVE_ALL_TRIGGER_MAPPINGS =
 		"com.eldanex.server.metadata.entity.TriggerMappingEntityStorageManager.RETRIEVE_ALL_TRIGGER_MAPPINGS";
	private static final String RETRIEVE_TRIGGER_MAPPINGS_BY_FIELD_ID =
 		"com.eldanex.server.metadata.entity.TriggerMappingEntityStorageManager.RETRIEVE_TRIGGER_MAPPINGS_BY_FIELD_ID";

	/**
	 * Gets the only instance of this class.
	 *  
	 * @return  the singleton instance.
	 */
	public static final TriggerMappingEntityStorageManager getInstance()  {
		return _instance;
	}

	
	public List<TriggerMapping> retrieveAllTriggerMappings(StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>retrieveAllTriggerMappings");
		Session session = storageContext.getHibernateSession();

		List<TriggerMappingEntity> triggerMappingEntityList = null;
		List<TriggerMapping> triggerMappings = null;

		// execute the query
		try{
			Query query = session.getNamedQuery(RETRIEVE_ALL_TRIGGER_MAPPINGS);
			// The raw result is assigned to a typed list unchecked, so the query must return
			// TriggerMappingEntity rows.
			triggerMappingEntityList = query.list();
		}
		catch (HibernateException e) {
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Executing query failed", e);
		}
		
		// An empty result leaves triggerMappings null, so callers get null rather than an empty
		// list.
		if(triggerMappingEntityList == null || triggerMappingEntityList.isEmpty()){
			log.debug("No trigger mappings found.");
		}
		else{
			triggerMappings = new ArrayList<TriggerMapping>();
			for(TriggerMappingEntity entity : triggerMappingEntityList){
				triggerMappings.add(entity.getTriggerMapping());
			}
		}
		
		log.trace("<<retrieveAllTriggerMappings");
		return triggerMappings;
	}
	

	
	public List<TriggerMapping> retrieveTriggerMappingsByFieldId(String fieldId, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>retrieveTriggerMappingsByFieldId");
		Session session = storageContext.getHibernateSession();

		List<TriggerMappingEntity> triggerMappingEntityList = null;
		List<TriggerMapping> triggerMappings = null;

		// execute the query
		try{
			Query query = session.getNamedQuery(RETRIEVE_TRIGGER_MAPPINGS_BY_FIELD_ID);
			// The named query must declare a parameter called fieldId.
			query.setParameter("fieldId", fieldId);
			triggerMappingEntityList = query.list();
		}
		catch (HibernateException e) {
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Executing query failed", e);
		}
		
		// As in retrieveAllTriggerMappings, no match returns null.
		if(triggerMappingEntityList == null || triggerMappingEntityList.isEmpty()){
			log.debug("No trigger mappings found.");
		}
		else{
			triggerMappings = new ArrayList<TriggerMapping>();
			for(TriggerMappingEntity entity : triggerMappingEntityList){
				triggerMappings.add(entity.getTriggerMapping());
			}
		}
		
		log.trace("<<retrieveTriggerMappingsByFieldId");
		return triggerMappings;
	}

	
	public TriggerMapping retrieveTriggerMappingById(TeamsIdentifier id, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>retrieveTriggerMappingById");
		Session session = storageContext.getHibernateSession();

		TriggerMapping triggerMapping = null;
		TriggerMappingEntity triggerMappingEntity;

		try{
			// load can return an uninitialized proxy. Calling getTriggerMapping on it forces the
			// database read, so a missing id surfaces inside this try as a HibernateException.
			triggerMappingEntity = session.load(TriggerMappingEntity.class, id);
			triggerMapping = triggerMappingEntity.getTriggerMapping();
		}
		catch(HibernateException e){
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
		}
		
		log.trace("<<retrieveTriggerMappingById");
		return triggerMapping;
	}
	
	
	public void addTriggerMapping(TriggerMapping triggerMapping, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>addTriggerMapping");
		
		TriggerMappingEntity triggerMappingEntity = new TriggerMappingEntity();
		triggerMappingEntity.setTriggerMapping(triggerMapping);

		String sequenceName = "SYS_SEQ";
		// The sequence is read over the JDBC connection outside the try, so errors raised here are
		// not rewrapped by the catch below.
		long setIdLong = SequenceUtil.getNextValueInSequence(sequenceName, storageContext.getJDBCConnection());
		TeamsNumberIdentifier id = new TeamsNumberIdentifier(Long.valueOf(setIdLong));
		// The id is set only on the entity. This method does not write it back into the
		// triggerMapping argument.
		triggerMappingEntity.setId(id);
				
		Session session = storageContext.getHibernateSession();
		
		try{
			session.save(triggerMappingEntity);
			// Flushing sends the INSERT now, so constraint or database errors are caught and
			// wrapped here rather than at a later commit.
			session.flush();
		}
		catch(HibernateException e){
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
		}
	
		log.trace("<<addTriggerMapping");
	}
	

	
	/**
	 * The argument is the entity's own id, which is passed straight to load.
	 */
	public void deleteTriggerMapping(TeamsIdentifier triggerMappingId, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>>deleteTriggerMapping");

		Session session = storageContext.getHibernateSession();

		try{
			// No existence check is made first; the proxy from load is handed straight to delete.
			TriggerMappingEntity triggerMappingEntity = session.load(TriggerMappingEntity.class, triggerMappingId);
			session.delete(triggerMappingEntity);
			session.flush();
		}
		catch(HibernateException e){
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
		}
		
		log.trace("<<<deleteTriggerMapping");
	}
	
	public void updateTriggerMapping(TriggerMapping triggerMapping, StorageContext storageContext) throws BaseTeamsException{
		log.trace(">>updateTriggerMapping");

		TriggerMappingEntity triggerMappingEntity = new TriggerMappingEntity();
		triggerMappingEntity.setTriggerMapping(triggerMapping);
		// The entity is rebuilt from the argument, so triggerMapping must already carry the id of
		// an existing row. If the session already holds another instance with that id, update
		// throws NonUniqueObjectException, a HibernateException, which is wrapped below.
		triggerMappingEntity.setId(triggerMapping.getId());

		Session session = storageContext.getHibernateSession();

		try{
			session.update(triggerMappingEntity);
			session.flush();
		}
		catch(HibernateException e){
			throw new BaseTeamsException("message.error.user.hibernate.exception", "Database error", e);
		}
		
		log.trace("<<updateTriggerMapping");
	}

}
