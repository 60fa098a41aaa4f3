package com.eldanex.server.transformer.entity;

import com.eldanex.server.common.entity.TeamsStorageManager;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * This class saves entities into the DB
 *
 */

public class CustomTransformerStorageManager implements TeamsStorageManager {

	private static Logger log = Logger.getLogger(CustomTransformerStorageManager.class);
	/**
	 * Single shared instance created when the class loads; getInstance always returns this same
	 * object.
	 */
	private static final CustomTransformerStorageManager _instance = new CustomTransformerStorageManager();

	/**
	 * Method to save or update an entity in the DB
	 * 
	 * @param emailLinkEntity   EmailLinkEntity object
	 * @param commit            Whether to commit or not
	 */
	public void saveOrUpdateEmailLinkEntity(EmailLinkEntity emailLinkEntity, String commit) {
		Session session = null;
		Transaction tx = null;
		try {

			// Create session and transaction
			session = HibernateSessionUtil.getSessionFactory().openSession();
			log.info("Got session:" + session);
			try {
				// The entity is saved and flushed inside this transaction, but it is committed
				// only when commit is "true".
				tx = session.beginTransaction();
				session.saveOrUpdate(emailLinkEntity);
				session.flush();
				// Commit if true
				if (commit.equalsIgnoreCase("true")) {
					tx.commit();
				}

			} catch (HibernateException e) {
				// Rolling back transaction
				if (tx != null && commit.equalsIgnoreCase("true")) {
					tx.rollback();
				}
				String errorMsg = "Rolling back transaction";
				log.error(errorMsg + ": " + e.getLocalizedMessage(), e);
				throw e;
			} finally {
				// The session is closed on every path, whether or not the transaction committed.
				if (session != null) {
					log.debug("session is not null");
					session.close();
					log.debug("closed the session");
				}
			}

		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			log.error("ERROR : while saving EmailLinkEntity", e);
		}
	}

	public static CustomTransformerStorageManager getInstance() {
		return _instance;
	}

}
