/*
 * Wraps Hibernate session operations for ContainerTypeCategoryMap: each method takes the session
 * from the given StorageContext, performs one save, reattach, delete, merge or query, and logs
 * debug messages around it. A RuntimeException is logged at error level and rethrown unchanged, so
 * the caller's transaction handling still sees the failure. Nothing is held between calls; the
 * context decides which session and transaction the work joins.
 */
package com.eldanex.server.container.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.hibernate.criterion.Example;

/**
 * Home object for domain model class ContainerTypeCategoryMap.
 */
public class  ContainerTypeCategoryMapStorageManager {

	private static final Log log = LogFactory.getLog(ContainerTypeCategoryMapStorageManager.class);

	public void persist(ContainerTypeCategoryMap transientInstance,
            StorageContext context) throws BaseTeamsException {
		log.debug("persisting ContainerTypeCategoryMap instance");
		try {
            Session session = context.getHibernateSession();
			// persist makes the transient object persistent; the insert may be deferred until the
			// session flushes.
			session.persist(transientInstance);
			log.debug("persist successful");
		} catch (RuntimeException re) {
			log.error("persist failed", re);
			throw re;
		}
	}

	public void attachDirty(ContainerTypeCategoryMap instance,
            StorageContext context) throws BaseTeamsException {
		log.debug("attaching dirty ContainerTypeCategoryMap instance");
		try {
            Session session = context.getHibernateSession();
			// saveOrUpdate inserts a transient instance or schedules an update for a detached one,
			// so its changes are written on flush.
			session.saveOrUpdate(instance);
			log.debug("attach successful");
		} catch (RuntimeException re) {
			log.error("attach failed", re);
			throw re;
		}
	}

	public void attachClean(ContainerTypeCategoryMap instance,
            StorageContext context) throws BaseTeamsException {
		log.debug("attaching clean ContainerTypeCategoryMap instance");
		try {
            Session session = context.getHibernateSession();
			// LockMode.NONE reattaches a detached instance to the session without a version check
			// or database lock, treating its state as unchanged.
			session.lock(instance, LockMode.NONE);
			log.debug("attach successful");
		} catch (RuntimeException re) {
			log.error("attach failed", re);
			throw re;
		}
	}

	public void delete(ContainerTypeCategoryMap persistentInstance,
     StorageContext context) throws BaseTeamsException {
		log.debug("deleting ContainerTypeCategoryMap instance");
		try {
            Session session = context.getHibernateSession();
			session.delete(persistentInstance);
			log.debug("delete successful");
		} catch (RuntimeException re) {
			log.error("delete failed", re);
			throw re;
		}
	}

	public ContainerTypeCategoryMap merge(ContainerTypeCategoryMap detachedInstance,
         StorageContext context) throws BaseTeamsException {
		log.debug("merging ContainerTypeCategoryMap instance");
		try {
            Session session = context.getHibernateSession();
			// merge copies the detached state onto the session's persistent copy and returns that
			// copy; the passed object stays detached, so callers should go on with the result.
			ContainerTypeCategoryMap result = (ContainerTypeCategoryMap) session
					.merge(detachedInstance);
			log.debug("merge successful");
			return result;
		} catch (RuntimeException re) {
			log.error("merge failed", re);
			throw re;
		}
	}

	public ContainerTypeCategoryMap findById( String id, StorageContext context) throws BaseTeamsException
    {
		log.debug("getting ContainerTypeCategoryMap instance with id: " + id);
		try {
             Session session = context.getHibernateSession();
			// get looks the class up by its entity name string and returns null instead of
			// throwing when no row has this id.
			ContainerTypeCategoryMap instance = (ContainerTypeCategoryMap) session
					.get("com.eldanex.server.container.entity.ContainerTypeCategoryMap", id);
			if (instance==null) {
				log.debug("get successful, no instance found");
			}
			else {
				log.debug("get successful, instance found");
			}
			return instance;
		} catch (RuntimeException re) {
			log.error("get failed", re);
			throw re;
		}
	}

	@SuppressWarnings("unchecked")
	public List<ContainerTypeCategoryMap> findByExample(ContainerTypeCategoryMap instance, StorageContext context) throws BaseTeamsException {
		log.debug("finding ContainerTypeCategoryMap instance by example");
		try {
            Session session = context.getHibernateSession();
			// Example.create matches on the instance's non-null properties and ignores its
			// identifier, so an instance with only one field set filters on that field alone.
			List<ContainerTypeCategoryMap> results = (List<ContainerTypeCategoryMap>) session
					.createCriteria("com.eldanex.server.container.entity.ContainerTypeCategoryMap")
					.add( Example.create(instance) )
					.list();
			log.debug("find by example successful, result size: " + results.size());
			return results;
		} catch (RuntimeException re) {
			log.error("find by example failed", re);
			throw re;
		}
	}

}
