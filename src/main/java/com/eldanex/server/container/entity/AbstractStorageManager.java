/*
 * Generic Hibernate access for one entity class, which is given to the constructor and used for
 * get, load and criteria queries. Every call takes a StorageContext and uses its Hibernate
 * session, so the manager itself holds no session. The single-instance persist, saveOrUpdate and
 * delete each wrap the instance in a one-element list and go through the same HibernateUtil batch
 * helpers as the list methods. The single-instance methods and merge and findById log any runtime
 * failure and rethrow it unchanged.
 */
package com.eldanex.server.container.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Projections;

public abstract class  AbstractStorageManager <E> 
{

	/**
	 * The logger is static and named after this base class, so every subclass logs under the same
	 * name.
	 */
	protected static final Log log = LogFactory.getLog(AbstractStorageManager.class);
	/**
	 * The entity class passed to Hibernate's get, load and createCriteria, fixed at construction.
	 */
	private Class <E> type;

    public AbstractStorageManager(Class <E> type) 
    {
	    this.type = type;
	}	

	public void persist(E transientInstance, StorageContext context) throws BaseTeamsException 
	{
		log.debug("persisting Container instance");
		try 
		{
			// A one-element list lets a single save share the batch path that saveNew uses.
			List<E> list = new ArrayList<E>(1);
			list.add(transientInstance);
			HibernateUtil.batchSaveEntities(list, context.getHibernateSession());
			log.debug("persist successful");
		}
		catch (RuntimeException re) 
		{
			log.error("persist failed", re);
			// Rethrown as is after logging, so callers see the original exception.
			throw re;
		}
    }

    public void saveOrUpdate(E instance, StorageContext context) throws BaseTeamsException 
    {
    	log.debug("attaching dirty Container instance");
    	try 
    	{
    		List<E> list = new ArrayList<E>(1);
    		list.add(instance);
    		HibernateUtil.batchSaveOrUpdateEntities(list, context.getHibernateSession());
    		log.debug("attach successful");
    	}
    	catch (RuntimeException re) 
    	{
    		log.error("attach failed", re);
    		throw re;
    	}
    }

    public void delete(E persistentInstance, StorageContext context) throws BaseTeamsException 
    {
	    log.debug("deleting Container instance");
    	try 
    	{
    		List<E> list = new ArrayList<E>(1);
    		list.add(persistentInstance);
    		HibernateUtil.batchDeleteEntities(list, context.getHibernateSession());
	        log.debug("delete successful");
	    }
    	catch (RuntimeException re) 
    	{
    		log.error("delete failed", re);
    		throw re;
    	}
	}

	public E merge(E detachedInstance, StorageContext context) throws BaseTeamsException 
	{
		log.debug("merging Container instance");
		try 
		{
			// Merge returns the session's managed copy; the argument itself stays detached, so
			// callers must use the returned object.
			E result = (E) context.getHibernateSession().merge(detachedInstance);
			log.debug("merge successful");
			return result;
		}
		catch (RuntimeException re) 
		{
			log.error("merge failed", re);
			throw re;
		}
	}

	/**
	 * A get by id method. Note that this method will return null if it doesn't find the instance for the id.
	 * @param id
	 * @param context
	 * @return the instance, or null if none was found
	 * @throws BaseTeamsException
	 */
	public E findById(java.io.Serializable id, StorageContext context) throws BaseTeamsException 
	{
		log.debug("getting Container instance with id: " + id);
		try 
		{
            E instance = context.getHibernateSession().get(type, id);
            if (instance==null) 
            {
            	log.debug("get successful, no instance found");
            }
            else 
            {
            	log.debug("get successful, instance found");
            }
            return instance;
		}
		catch (RuntimeException re) 
		{
			log.error("get failed", re);
			throw re;
		}
	}

    public List<E> retrieveAll(StorageContext context) throws BaseTeamsException 
	{
		Session session = context.getHibernateSession();
		Criteria cr = session.createCriteria(type);
		// Marks the full-table query cacheable, so Hibernate's query cache can serve repeated
		// reads when it is enabled.
		cr.setCacheable(true);
		return cr.list();
	}
	
	public int getAllCount(StorageContext context) throws BaseTeamsException
    {
        Session session = context.getHibernateSession();
        Criteria cr = session.createCriteria(type);
        // A row-count projection returns a single number, which is read as a Number and narrowed
        // to int with intValue.
        cr.setProjection(Projections.rowCount());
        return ((java.lang.Number) cr.uniqueResult()).intValue();
	}
		
    /**
     * Unlike the single-instance methods, the list variants neither log nor catch, so exceptions
     * pass straight through.
     */
    public void saveNew(List<E> list, StorageContext context) throws BaseTeamsException
    {
    	HibernateUtil.batchSaveEntities(list, context.getHibernateSession());
    }
   
    public void update(List<E> list, StorageContext context) throws BaseTeamsException
    {
    	HibernateUtil.batchUpdateEntities(list, context.getHibernateSession());
    }
    
    public void delete(List<E> list, StorageContext context) throws BaseTeamsException
    {
      	HibernateUtil.batchDeleteEntities(list, context.getHibernateSession());
    }

    /**
     * This method deletes the entities with the given list of keys. This method actually does a load by key
     * and then deletes that raw entity for performance. However this is not ideal for objects that
     * cannot be raw deleted so those should not use this method.
     * @param keys
     * @param context
     * @throws BaseTeamsException
     */
    public void deleteByKey(List<? extends Serializable> keys, StorageContext context) throws BaseTeamsException
    {
    	Session session = context.getHibernateSession();
    	for (Serializable key : keys)
    	{
    		// load may return a reference for the key without first querying the row, and that
    		// reference is what gets deleted.
    		E entity = session.load(type, key);
    		session.delete(entity);
    	}
    	// Flushes once after the loop, sending all the queued deletes before returning. An empty
    	// key list only flushes.
    	session.flush();
    }
}
