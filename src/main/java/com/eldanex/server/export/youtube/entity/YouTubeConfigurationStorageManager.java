/*
 * Stores and reads YouTube credential mappings through the Hibernate session that each caller's
 * StorageContext supplies, using one shared instance with no per-call state. Saving wraps the
 * credentials in a YouTubeAuthCredentialsEntity keyed by the transformer instance id; lookups go
 * by that key or through two named queries. Writes and deletes flush straight away, so database
 * failures show up inside each method's try block. Every HibernateException caught here is
 * rethrown as a BaseTeamsException with the common database error message key.
 */
package com.eldanex.server.export.youtube.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.export.youtube.YouTubeAuthCredentials;
import com.eldanex.server.storage.StorageContext;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class YouTubeConfigurationStorageManager {
	
	/**
	 * Built eagerly, and the constructor is private, so getInstance is the only way in. Because
	 * the class keeps no mutable fields, callers on different threads can share it.
	 */
	private static final YouTubeConfigurationStorageManager instance = new YouTubeConfigurationStorageManager();
	
	private static final Log log = LogFactory.getLog(YouTubeConfigurationStorageManager.class);
	/**
	 * These strings are named-query keys, not HQL. They must match query names registered in the
	 * Hibernate mapping, or getNamedQuery fails and the error is wrapped like any other database
	 * error.
	 */
	private static final String RETRIEVE_YOUTUBE_ENTITY = "com.eldanex.server.export.youtube.entity.YouTubeConfigurationStorageManager.RETRIEVE_YOUTUBE_ENTITY";
	private static final String RETRIEVE_UNMAPPED_TRANSFORMER_LIST = "com.eldanex.server.export.youtube.entity.YouTubeConfigurationStorageManager.RETRIEVE_UNMAPPED_TRANSFORMER_LIST";
	
	private YouTubeConfigurationStorageManager() {
		
	}
	
	public static final YouTubeConfigurationStorageManager getInstance() {
		return instance;
	}
	
	
	/**
	 * Persists the {@link YouTubeAuthCredentials} object
	 * @param youTubeAuthCredentials
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	public TeamsIdentifier saveYouTubeAuthCredentials(
			YouTubeAuthCredentials youTubeAuthCredentials,
			StorageContext storageContext) throws BaseTeamsException {
		
		log.debug(">>saveYouTubeAuthCredentials");
		
		// The entity's id is copied from the credentials' own transformer instance id. That value
		// therefore serves as both the Hibernate key and the TeamsEntity id, so it must be set
		// before saving.
		YouTubeAuthCredentialsEntity youTubeAuthCredentialsEntity = new YouTubeAuthCredentialsEntity();
		youTubeAuthCredentialsEntity.setYouTubeAuthCredentials(youTubeAuthCredentials);
		youTubeAuthCredentialsEntity.setTransformerInstanceId(
				                            youTubeAuthCredentials.getTransformerInstanceId());
		Session session = storageContext.getHibernateSession();
		
		if (log.isDebugEnabled()) {
			log.debug("saving YouTubeAuthcredentials."
					+ ToStringBuilder
							.reflectionToString(youTubeAuthCredentialsEntity));
		}
			try {
				// Flushing forces the insert now rather than at commit. A failing insert, such as
				// one for a transformer id that already has a row, then fails inside this try and
				// is wrapped here.
				session.save(youTubeAuthCredentialsEntity);
				session.flush();
				
			} catch (HibernateException e) {
				throw new BaseTeamsException("message.error.common.database.error", "Database error",e);
			}
			
		
		log.debug("<<saveYouTubeAuthCredentials");
		
		// The returned id is the one passed in, not one generated by the database.
		return youTubeAuthCredentialsEntity.getTransformerInstanceId();
	}


	/**
	 * Get the {@link YouTubeAuthCredentials} for a transformer id
	 * @param transformerId
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	public YouTubeAuthCredentials retrieveAuthCredentialsbyTransformerInstanceId(
			TeamsIdentifier transformerId, StorageContext storageContext) 
			throws BaseTeamsException{
		log.debug(">>retrieveAuthCredentialsbyTransformerId");
		if (log.isDebugEnabled()) {
			log.debug("Retrieving YouTube Auth Credentials for delivery template "+transformerId);
		}
		// This default is kept when no row matches, so callers get an empty credentials object
		// rather than null and must check its fields to tell a miss from a hit.
		YouTubeAuthCredentials youTubeAuthCredentials = new YouTubeAuthCredentials();
		Session hibernateSession = storageContext.getHibernateSession();
		
		
		try {
			YouTubeAuthCredentialsEntity youTubeAuthCredentialsEntity = hibernateSession.get(
			YouTubeAuthCredentialsEntity.class, transformerId);
	        if (youTubeAuthCredentialsEntity != null) {
	        	youTubeAuthCredentials = youTubeAuthCredentialsEntity.getYouTubeAuthCredentials();
	        }
		} catch (HibernateException e) {
			throw new BaseTeamsException("message.error.common.database.error", 
											"database error occurred",e);
		}
		log.debug("<<retrieveAuthCredentialsbyTransformerId");
		return youTubeAuthCredentials;
	}
	
	/**
	 * Retrieves all the YouTube configuration info
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	public List<YouTubeAuthCredentials> retrieveYouTubeMappingInfo(
						StorageContext storageContext) throws BaseTeamsException {

		log.debug(">>retrieveYouTubeMappingInfo");
		if (log.isDebugEnabled()) {
			log.debug("Retrieving all the youTube mapping configuration");
		}
			Session hibernateSession = storageContext.getHibernateSession();
			List<YouTubeAuthCredentialsEntity> youTubeAuthCredentialsEntityList = new ArrayList<YouTubeAuthCredentialsEntity>();
			List<YouTubeAuthCredentials> youTubeAuthCredentialsList = new ArrayList<YouTubeAuthCredentials>();
			try {
				// The query result is untyped, and each element is treated as a
				// YouTubeAuthCredentialsEntity. Only the wrapped credentials are returned, in
				// query order, and an empty result gives an empty list rather than null.
				Query query = hibernateSession.getNamedQuery(RETRIEVE_YOUTUBE_ENTITY);
				log.debug("Executing Query -- "+query.getQueryString());
				youTubeAuthCredentialsEntityList = query.list();
				for (YouTubeAuthCredentialsEntity youTubeAuthCredentialsEntity : youTubeAuthCredentialsEntityList) {
					youTubeAuthCredentialsList.add(youTubeAuthCredentialsEntity.getYouTubeAuthCredentials());
				}
			}catch(HibernateException hex){
				throw new BaseTeamsException("message.error.common.database.error", 
						"database error occurred",hex);
			}
		log.debug("<<retrieveYouTubeMappingInfo");
			return youTubeAuthCredentialsList;
	}
	
	/**
	 * Deletes the YouTube mapping info for a YouTube transformer
	 * @param youTubeTransformerId
	 * @param storageContext
	 * @return
	 * @throws BaseTeamsException
	 */
	public Boolean deleteYouTubeMappingInfo(
				TeamsIdentifier youTubeTransformerId, StorageContext storageContext) throws BaseTeamsException {
		
		log.debug(">>deleteYouTubeMappingInfo");
		if (log.isDebugEnabled()) {
			log.debug("Deleting a YouTubeMapping configuration associated with " +
					"the transformer :" 
					+ youTubeTransformerId.toString());
		}
			Session hibernateSession = storageContext.getHibernateSession();
			YouTubeAuthCredentialsEntity youTubeAuthCredentialsEntity ;
			try {
				// The entity is looked up by the transformer id and deleted. The flush executes
				// the delete at once, so any database failure is wrapped by the catch below
				// instead of appearing later at commit.
				youTubeAuthCredentialsEntity = hibernateSession.load(
				YouTubeAuthCredentialsEntity.class, youTubeTransformerId);
				if(youTubeAuthCredentialsEntity != null) {
					hibernateSession.delete(youTubeAuthCredentialsEntity);
					hibernateSession.flush();
				}
			}catch(HibernateException hex) {
				throw new BaseTeamsException("message.error.common.database.error", 
						"database error occurred",hex);
			}
		log.debug("<<deleteYouTubeMappingInfo");
		// Every path that gets here returns TRUE, so callers learn of a failure only through the
		// thrown BaseTeamsException.
		return Boolean.TRUE;
	}
	
	
	/**
	 * Gets a list of YouTubeDeliveryTransformer Objects that are not mapped
	 * @param storageContext
	 * @return
	 */
	public List<String[]> retrieveUnmappedYouTubeTransformerName(
			StorageContext storageContext)
			throws BaseTeamsException{
		log.debug(">>retrieveUnmappedYouTubeTransformerName");
		if (log.isDebugEnabled()) {
			log.debug("Retrieving all the unmapped YouTube Delivery Transformer Name");
		}
			Session hibernateSession = storageContext.getHibernateSession();
			List<String[]> transformerIdAndNameList = new ArrayList<String[]>();
			try {
				Query query = hibernateSession.getNamedQuery(RETRIEVE_UNMAPPED_TRANSFORMER_LIST);
				log.debug("Executing Query -- "+query.getQueryString());
				// each row of the named query (instance id, name) arrives as Object[]
				for (Object[] row : (List<Object[]>) query.list()) {
					// Each row must have at least two String columns, or the cast fails. For
					// example, a row [id, "Channel A"] becomes the String pair {id, "Channel A"}.
					// No rows gives an empty list.
					transformerIdAndNameList.add(new String[] { (String) row[0], (String) row[1] });
				}
			}catch(HibernateException hex){
				throw new BaseTeamsException("message.error.common.database.error", 
						"database error occurred",hex);
			}
		log.debug("<<retrieveUnmappedYouTubeTransformerName");
			return transformerIdAndNameList;
		
	}
}
