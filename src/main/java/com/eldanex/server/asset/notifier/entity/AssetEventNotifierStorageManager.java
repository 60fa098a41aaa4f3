/*
 * Reads and writes notifier records and notifier-to-asset mappings for the storage layer, through
 * a single enum instance. The lookups and the delete use the StorageContext's Hibernate session,
 * with named queries or HQL whose id lists HibernateUtil binds. Mapping creation uses the
 * context's JDBC connection with an insert built for the database in use. Failures caught here are
 * rethrown as BaseTeamsException, carrying a message key and the cause's message text.
 */
package com.eldanex.server.asset.notifier.entity;

import com.eldanex.asset.notifier.EventNotifierAssetMapping;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.Query;
import org.hibernate.Session;

public enum AssetEventNotifierStorageManager implements TeamsStorageManager
{
	/**
	 * The only instance; the enum holds no per-instance state, so all callers share it.
	 */
	Instance;

	/**
	 * These are keys for Hibernate named queries, resolved through getNamedQuery, not SQL text.
	 */
	private static String GET_ALL_EVENT_NOTIFIERS_QUERY = "com.eldanex.server.asset.notifier.entity.GET_ALL_NOTIFIERS_QUERY";
	private static String GET_NOTIFIERS_BY_ID_QUERY = "com.eldanex.server.asset.notifier.entity.GET_NOTIFIERS_BY_ID_QUERY";
	private static String DELETE_NOTIFIERS_ASSET_MAPPING_BY_ID_QUERY = "com.eldanex.server.asset.notifier.entity.DELETE_NOTIFIERS_ASSET_MAPPING_BY_ID_QUERY";

	private static final Log log = LogFactory.getLog(AssetEventNotifierStorageManager.class);

	public List<AssetEventNotifierEntity> retrieveAllEventNotifiers(StorageContext context) throws BaseTeamsException 
	{
		log.debug(">>retrieveAllEventNotifiers");
		Session session = null;
		List<AssetEventNotifierEntity> list = null;

		try
		{
			session = context.getHibernateSession();
			Query query = session.getNamedQuery(  GET_ALL_EVENT_NOTIFIERS_QUERY );
		    list =  query.list();
		    log.debug("<<retrieveAllEventNotifiers");
		} 
		catch (Exception e) 
		{
			// Only the cause's message is kept, because the caught exception is not passed to the
			// new BaseTeamsException.
			throw new BaseTeamsException("message.error.amd.notifier.retrieve","Error Retrieving notifiers : " +e.getMessage());
		}
		return list;
	}
	
	public List<AssetEventNotifierEntity> retrieveEventNotifiersByID(List<? extends TeamsIdentifier> assetNotifierIds, StorageContext context) throws BaseTeamsException 
	{
		log.debug(">>retrieveEventNotifiersByID");
		Session session = null;
		List<AssetEventNotifierEntity> list = null;

		try
		{
			session = context.getHibernateSession();
			Query query = session.getNamedQuery(  GET_NOTIFIERS_BY_ID_QUERY );
			// HibernateUtil binds the id list to the notifierIdList parameter before list() runs
			// the query.
			HibernateUtil.executeBatchableQueryWithParamList(query, "notifierIdList", assetNotifierIds);
		    list =  query.list();
		     log.debug("<<retrieveEventNotifiersByID");
		} 
		catch (Exception e) 
		{
			throw new BaseTeamsException("message.error.amd.notifier.retrieve","Error Retrieving notifiers : " + e.getMessage());
		}
		return list;
	}
	
	public List<EventNotifierAssetsEntity> retrieveNotifierAssetsMappingsForAssetId(List<? extends TeamsIdentifier> assetIds, StorageContext context) throws BaseTeamsException 
	{
		log.debug(">>retrieveNotifierAssetsMappingsForAssetId");
		Session session = null;
		List<EventNotifierAssetsEntity> list = null;

		try
		{
			session = context.getHibernateSession();
			// HQL against the mapping entity that matches on the assetId inside its composite id.
			Query query = session.createQuery(" from com.eldanex.server.asset.notifier.entity.EventNotifierAssetsEntity where id.assetId in :assetIdList"); 
			HibernateUtil.executeBatchableQueryWithParamList(query, "assetIdList", assetIds);
			log.debug("<<retrieveNotifierAssetsMappingsForAssetId");
		    list =  query.list();
		} 
		catch (Exception e) 
		{
			throw new BaseTeamsException("message.error.amd.notifier.asset.retrieve","Error Retrieving notifiers : " +e.getMessage());
		}
		return list;
	}

	public void createNotifierAssetsMapping(List<EventNotifierAssetMapping> notifierAssetsMapping, StorageContext context) throws BaseTeamsException 
	{
		log.debug(">>createNotifierAssetsMapping");
		try
		{	
			Connection conn = context.getJDBCConnection();
			// Each mapping runs its own statement, and a mapping missing an asset id or notifier
			// id is skipped without any error.
			for (EventNotifierAssetMapping mapping : notifierAssetsMapping) {
				if(mapping.getAssetId() !=null && mapping.getNotifierID() != null){
					
					// Inserts the mapping only if it does not exist yet; all ids are bound as parameters
					String query =null;
					// All three variants insert through INSERT ... SELECT with a NOT EXISTS guard.
					// HANA selects from DUMMY, PostgreSQL needs no FROM clause, and any other
					// database selects from DUAL.
					if(DatabaseConfiguration.DB_TYPE ==  DatabaseConfiguration.DatabaseType.HANA){
						 query = 
							new StringBuilder().append("INSERT INTO OTMM_EVENT_NOTIFIER_ASSETS  (UOI_ID, NOTIFIER_ID) ").append("SELECT  ")
								.append("?")
								.append(" , ")
								.append("?")
							
							.append(" FROM DUMMY").append(" t1")
							.append(" WHERE NOT EXISTS").append("(SELECT 1")
							.append(" FROM OTMM_EVENT_NOTIFIER_ASSETS").append(" t2")
							.append(" WHERE UOI_ID").append(" = ? ")
							.append(" and NOTIFIER_ID").append(" = ?)").toString();
					}else{
						 query = 
								new StringBuilder().append("INSERT INTO OTMM_EVENT_NOTIFIER_ASSETS  (UOI_ID, NOTIFIER_ID) ").append("SELECT  ")
									.append("?")
									.append(" , ")
									.append("?")
								.append(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql ? 
								 " " : " FROM DUAL t1 ")
								.append(" WHERE NOT EXISTS").append("(SELECT 1")
								.append(" FROM OTMM_EVENT_NOTIFIER_ASSETS").append(" t2")
								.append(" WHERE UOI_ID").append(" = ? ")
								.append(" and NOTIFIER_ID").append(" = ?)").toString();
					
					}
					
					PreparedStatement pStmt = conn.prepareStatement(query);
					// Parameters 1 and 3 are the asset id, and 2 and 4 are the notifier id, so the
					// same pair is both inserted and checked. For example, saving asset A1 with
					// notifier N1 twice leaves a single row.
					pStmt.setString(1, mapping.getAssetId().asString());
					pStmt.setString(2, mapping.getNotifierID().asString());
					pStmt.setString(3, mapping.getAssetId().asString());
					pStmt.setString(4, mapping.getNotifierID().asString());
			        pStmt.executeUpdate();
			        pStmt.close();
				}
			}
		} 
		catch (SQLException e) 
		{
			// Only SQLException is translated here; runtime exceptions from the loop propagate
			// unchanged.
			throw new BaseTeamsException("message.error.amd.notifier.asset.creation","SQLError creating notifier asset association :" + e.getMessage());
		}
		log.debug("<<createNotifierAssetsMapping");
	}

	/**
	 * Removes the mappings for the given asset ids through a named update query.
	 */
	public void deletNotifierAssetsMapping(List<? extends TeamsIdentifier> assetIds, StorageContext context) throws BaseTeamsException 
	{
		Session session = null;
		try
		{			
			session = context.getHibernateSession();
			Query query = session.getNamedQuery(  DELETE_NOTIFIERS_ASSET_MAPPING_BY_ID_QUERY );
			// HibernateUtil binds the asset ids to assetIdList and runs the update with the
			// context.
			HibernateUtil.executeUpdateWithParamList(query, assetIds, context, "assetIdList");
		} 
		catch (Exception e) 
		{
			throw new BaseTeamsException("message.error.amd.notifier.asset.delete","SQLError deleting notifier asset association :" + e.getMessage());
		}
	}
}
