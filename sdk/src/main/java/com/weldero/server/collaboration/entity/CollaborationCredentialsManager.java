/*
 * Stores, updates, deletes and reads collaboration credential entities through the Hibernate
 * session of the given storage context. The class is a singleton and keeps no state of its own.
 * Each write flushes at once, so database errors surface inside the call, and each Hibernate
 * failure is rethrown as a BaseTeamsException with the DATABASE_ERROR code. Updating an entity
 * that has no id uses the lookup by name to reuse the id of the stored row.
 */
package com.weldero.server.collaboration.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.exception.ErrorCode;
import com.eldanex.server.storage.StorageContext;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

/**
 * Storage of the credentials of external collaboration tools (Hightail, Shutterstock, ...), looked up by id or by
 * credential name.
 */
public class CollaborationCredentialsManager {

	private static final Log log = LogFactory.getLog(CollaborationCredentialsManager.class);

	/**
	 * Created eagerly. Its only field is the logger, so callers on any thread share no mutable
	 * state through it.
	 */
	private static final CollaborationCredentialsManager INSTANCE = new CollaborationCredentialsManager();

	private CollaborationCredentialsManager() {
	}

	public static CollaborationCredentialsManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Stores new credentials.
	 * @return the entity, with its generated id
	 */
	public CollaborationCredentialsEntity registerCollaborationCredentials(CollaborationCredentialsEntity entity, StorageContext ctx)
			throws BaseTeamsException {
		try {
			Session session = ctx.getHibernateSession();
			// The save call gives the entity its generated id. The flush sends the insert now
			// rather than at commit, so a failure is caught below and wrapped.
			session.save(entity);
			session.flush();
			return entity;
		} catch (HibernateException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "Could not store the collaboration credentials.", e);
		}
	}

	/**
	 * Writes the credentials over the stored ones of the same id (without an id: of the same name).
	 */
	public void updateCollaborationCredentials(CollaborationCredentialsEntity entity, StorageContext ctx) throws BaseTeamsException {
		try {
			Session session = ctx.getHibernateSession();
			// The lookup by name runs only when the id is null and the credentials are set. For
			// example, an entity without an id named X takes the id of the stored X, so the merge
			// updates that row. When no stored row has the name, the id stays null and the merge
			// inserts a new row.
			CollaborationCredentialsEntity stored = entity.getId() != null || entity.getCredentials() == null ? null
				: retrieveCollaborationCredentialsByName(entity.getCredentials().getCredentialName(), ctx);
			if (stored != null) {
				entity.setId(stored.getId());
			}
			// The merge copies the entity's state onto a managed instance and does not attach the
			// passed object, so changes made to it afterwards are not saved.
			session.merge(entity);
			session.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "Could not update the collaboration credentials.", e);
		}
	}

	/**
	 * Removes the credentials of the given id, if stored.
	 */
	public void deleteCollaborationCredentials(Long id, StorageContext ctx) throws BaseTeamsException {
		try {
			Session session = ctx.getHibernateSession();
			CollaborationCredentialsEntity entity = session.get(CollaborationCredentialsEntity.class, id);
			// An unknown id is not an error: it is only logged at debug level.
			if (entity != null) {
				session.delete(entity);
				session.flush();
			} else {
				log.debug("No collaboration credentials to delete with id " + id);
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "Could not delete the collaboration credentials.", e);
		}
	}

	/**
	 * @return the credentials of the given id, or null
	 */
	public CollaborationCredentialsEntity retrieveCollaborationCredentialsById(Long id, StorageContext ctx) throws BaseTeamsException {
		// A null id returns null without touching the session.
		if (id == null) {
			return null;
		}
		try {
			return ctx.getHibernateSession().get(CollaborationCredentialsEntity.class, id);
		} catch (HibernateException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "Could not read the collaboration credentials.", e);
		}
	}

	/**
	 * @return the credentials stored under the given name, or null
	 */
	public CollaborationCredentialsEntity retrieveCollaborationCredentialsByName(String credentialName, StorageContext ctx)
			throws BaseTeamsException {
		try {
			Criteria criteria = ctx.getHibernateSession().createCriteria(CollaborationCredentialsEntity.class);
			criteria.add(Restrictions.eq("credentials.credentialName", credentialName));
			// Limits the query to one row, so when several rows share the name, uniqueResult
			// returns one of them instead of failing. Which one it returns is not fixed, because
			// no order is set.
			criteria.setMaxResults(1);
			return (CollaborationCredentialsEntity) criteria.uniqueResult();
		} catch (HibernateException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "Could not read the collaboration credentials.", e);
		}
	}

	/**
	 * @return all stored collaboration credentials, by name
	 */
	@SuppressWarnings("unchecked")
	public List<CollaborationCredentialsEntity> retrieveAllCollaborationCredentials(StorageContext ctx) throws BaseTeamsException {
		try {
			Criteria criteria = ctx.getHibernateSession().createCriteria(CollaborationCredentialsEntity.class);
			// Sorted ascending by credentials.credentialName; when nothing is stored the list is
			// empty.
			criteria.addOrder(Order.asc("credentials.credentialName"));
			return criteria.list();
		} catch (HibernateException e) {
			throw new BaseTeamsException(ErrorCode.COMMON.DATABASE_ERROR, "Could not read the collaboration credentials.", e);
		}
	}
}
