/*
 * Persists and reads each user's encrypted Shutterstock tokens through the Hibernate session of
 * the supplied StorageContext. Every call converts between ShutterstockOauthTokens and
 * ShutterstockOauthTokensEntity. A single eagerly created instance is shared and holds no per-call
 * state, so everything transactional comes from the StorageContext passed in. A HibernateException
 * is always rewrapped as a BaseTeamsException with the common database error key.
 */
package com.weldero.server.shutterstock.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;
import com.weldero.server.shutterstock.ShutterstockOauthTokens;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * 
 * Storage manager for shutterstock tokens.
 * 
 *
 */
public class ShutterstockStorageManager {
	private static final Log log = LogFactory.getLog(ShutterstockStorageManager.class);
	/**
	 * Created when the class loads; the private constructor leaves getInstance as the only way to
	 * obtain it.
	 */
	private static final ShutterstockStorageManager instance = new ShutterstockStorageManager();
	
	/**
	 * Name of a Hibernate named query that is looked up at run time and takes one parameter, named
	 * by ID_PARAM.
	 */
	private static final String RETRIEVE_TOKENS_BY_ID_QUERY = "com.weldero.server.shutterstock.entity.ShutterstockStorageManager.RETRIEVE_TOKENS_BY_ID";
	private static final String ID_PARAM = "id";
	
	private ShutterstockStorageManager() {}

	public static final ShutterstockStorageManager getInstance() {
		return instance;
	}

	public TeamsIdentifier addTokens(ShutterstockOauthTokens tokens, StorageContext storageContext) throws BaseTeamsException {
		ShutterstockOauthTokensEntity tokensEntity = new ShutterstockOauthTokensEntity();
		tokensEntity.populateEntityFromObject(tokens);
		
		Session session = storageContext.getHibernateSession();
		
		if (log.isDebugEnabled()) {
			log.debug("Adding new Shutterstock tokens entity." + ToStringBuilder.reflectionToString(tokensEntity));
		}
		try {
			session.save(tokensEntity);
			// Flushing inside the try makes insert errors, such as a second row for the same user
			// id, surface here as a wrapped exception rather than at a later flush.
			session.flush();
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.common.database.error", "Database error during shutterstock add token", e);
		}

		// The user id is the entity's id, so it is returned as the new identifier.
		return tokens.getUserId();
	}

	public void deleteTokens(UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException {
		Session session = storageContext.getHibernateSession();

		if (log.isDebugEnabled()) {
			log.debug("Deleting Shutterstock tokens by user id." + ToStringBuilder.reflectionToString(userId));
		}
		
		try {
			ShutterstockOauthTokensEntity tokensEntity = session.load(ShutterstockOauthTokensEntity.class, userId);
			if(tokensEntity!=null) {
				session.delete(tokensEntity);
				session.flush();
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.common.database.error", "Database error during shutterstock token delete", e);
		}
	}

	public ShutterstockOauthTokens retrieveTokensById(UserIdentifier userId, StorageContext storageContext) throws BaseTeamsException {
		if (log.isDebugEnabled()) {
			log.debug("Retrieving Shutterstock tokens by user id " + userId);
		}
		
		Session session = storageContext.getHibernateSession();
		ShutterstockOauthTokens tokens = null;
		try {
			Query q = session.getNamedQuery(RETRIEVE_TOKENS_BY_ID_QUERY);
			// The id is bound in its string form. uniqueResult gives null when no row matches, so
			// an unknown user yields null rather than an exception.
			q.setParameter(ID_PARAM, userId.asString());
			ShutterstockOauthTokensEntity tokensEntity = (ShutterstockOauthTokensEntity)q.uniqueResult();
			if(tokensEntity!=null) {
				tokens = tokensEntity.populateObjectFromEntity();
			}
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.common.database.error", "Error while retrieving shutterstock tokens", e);
		}
		return tokens;
	}
}
