package com.eldanex.server.search.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * Manages all data access to the storage for asset index plugins and their attributes.
 * 
 */
public class AssetIndexPluginEntityStorageManager 
			implements TeamsStorageManager
{
	private static final Log log = LogFactory.getLog( AssetIndexPluginEntityStorageManager.class );
	
	/** Hibernate queries */
	private static final String RETRIEVE_ASSET_INDEX_PLUGINS = AssetIndexPluginEntityStorageManager.class.getName() + ".RETRIEVE_ASSET_INDEX_PLUGINS";
	private static final String RETRIEVE_ASSET_INDEX_PLUGIN_ATTRS = AssetIndexPluginEntityStorageManager.class.getName() + ".RETRIEVE_ASSET_INDEX_PLUGIN_ATTRS";

	/**
	 * Single shared instance; it keeps no per-call state, so every caller goes through the same
	 * cache lookups.
	 */
	private static final AssetIndexPluginEntityStorageManager _instance = new AssetIndexPluginEntityStorageManager();
	public static final AssetIndexPluginEntityStorageManager getInstance() 
	{
		return _instance;
	}
	
	/**
	 * Retrieve an entity definition for an asset index plugin configuration,
	 * using the search plugin id.
	 * All search plugin configurations are loaded into the cache on first access,
	 * and any plugin configuration is then looked up in the cached map.
	 */
	public AssetIndexPluginEntity getAssetIndexPluginEntity( TeamsIdentifier pluginId,
														StorageContext storageContext )
		throws BaseTeamsException
	{
		// The whole plugin table is cached under the "SEARCH"/"SEARCH_PLUGINS" key, so each id
		// lookup after the first never reaches the database.
		log.trace( ">>getAssetIndexPluginEntity()" );
		Map<TeamsIdentifier,AssetIndexPluginEntity> searchPluginEntityMap = null;
		
		// 1. check if any cached data exists.
		searchPluginEntityMap = 
			(Map<TeamsIdentifier, AssetIndexPluginEntity>)CacheManager.getInstance().getCachedObject( "SEARCH", "SEARCH_PLUGINS" );
		
		// 2. if no cached data, then load it all
		if ( searchPluginEntityMap == null )
		{
			log.debug( "search plugin data is not cached - loading it." );
			// A cache miss reloads every plugin and all their attributes; two callers missing at
			// the same time each load and store a map, and the last one stored wins.
			searchPluginEntityMap = loadAllSearchPluginsFromDBIntoMap( storageContext );
			
			CacheManager.getInstance().setCachedObject( "SEARCH", 
														"SEARCH_PLUGINS", 
														searchPluginEntityMap );
		}
		else
		{
			log.debug( "search plugin data is cached - using it." );
		}
		
		log.trace( "<<getAssetIndexPluginEntity()" );
		// Returns null for an unknown plugin id, and also when the table is empty, since an empty
		// map is cached too.
		return searchPluginEntityMap.get( pluginId );
	}

	private Map<TeamsIdentifier, AssetIndexPluginEntity> 
			loadAllSearchPluginsFromDBIntoMap( StorageContext storageContext )
		throws BaseTeamsException
	{
		// Issues one attribute query per plugin row, so N plugins cost N + 1 queries on each load.
		log.trace( ">>loadAllSearchPluginsFromDBIntoMap()" );
		
		Session hibernateSession = storageContext.getHibernateSession();
		Collection<AssetIndexPluginEntity> assetIndexPluginEntityCollection = null;
		
		try
		{
			// retrieve all search plugin configurations from the DB
			Query query = hibernateSession.getNamedQuery( RETRIEVE_ASSET_INDEX_PLUGINS );
			assetIndexPluginEntityCollection = (Collection<AssetIndexPluginEntity>)query.list();
		} 
		catch ( HibernateException e ) 
		{
			// Wraps only Hibernate failures, keeping the database cause attached to the error that
			// callers receive.
			throw new BaseTeamsException( "message.error.search.database.operation", 
												"Could not retrieve search plugins", e );
		}
		
		// put the retrieved search plugin configurations into a map so they are keyed by the search plugin id
		Map<TeamsIdentifier, AssetIndexPluginEntity> searchPluginEntityMap = 
					new HashMap<TeamsIdentifier, AssetIndexPluginEntity>( assetIndexPluginEntityCollection.size() );
		// An empty result is logged as an error and not thrown, so callers get an empty map and
		// each lookup returns null.
		if ( assetIndexPluginEntityCollection != null && !assetIndexPluginEntityCollection.isEmpty() )
		{
		    for( AssetIndexPluginEntity pluginEntity : assetIndexPluginEntityCollection )
		    {
		    	// The map key is built with the same id the attribute query uses, so lookups need
		    	// a TeamsIdentifier equal to the one built from the stored string id.
		    	TeamsIdentifier pluginId = pluginEntity.getEntityId();
		    	Map<String, String> assetIndexPluginAttrs = getAssetIndexPluginAttrs( pluginId,
		    			  															  storageContext );
		    	pluginEntity.setAssetIndexPluginAttrs( assetIndexPluginAttrs );
		    	searchPluginEntityMap.put( pluginId, pluginEntity );
		    }
		}
		else
		{
			// the search plugin configuration table should have at least one entry
			log.error( "No search plugins configured." );
		}
		
		log.trace( "<<loadAllSearchPluginsFromDBIntoMap()" );
		return searchPluginEntityMap;
	}

	/**
	 * Gets all attribute name/value pairs associated with the search plugin id (each search plugin may have zero, one or many attributes). 
	 */
	public Map<String, String> getAssetIndexPluginAttrs( TeamsIdentifier pluginId,
	                                              		 StorageContext storageContext )
		throws BaseTeamsException
	{
		log.trace( ">>getAssetIndexPluginAttrs()" );
		// Keyed by attribute name; if the query returns a name twice, the later row's value
		// overwrites the earlier one.
		Map<String, String> attrMap = new HashMap<String, String>(); // HashMap<AttributeName,AttributeValue>
		
		Session hibernateSession = storageContext.getHibernateSession();
		
		try
		{
			// retrieve all attributes associated with the search plugin id
			Query query = hibernateSession.getNamedQuery( RETRIEVE_ASSET_INDEX_PLUGIN_ATTRS );
			// The named query takes a single positional parameter, the plugin id as a string.
			query.setString( 0, pluginId.asString() );
			Iterator entityIterator = query.iterate();
			
			// loop through the list and put them in a map identifiable by name
			while( entityIterator.hasNext() )
			{
				AssetIndexPluginAttrEntity assetIndexPluginAttrEntity =
					(AssetIndexPluginAttrEntity)entityIterator.next();

				attrMap.put( assetIndexPluginAttrEntity.getAttributeName(), assetIndexPluginAttrEntity.getAttributeValue() );
			}
		} 
		catch ( HibernateException e ) 
		{
			throw new BaseTeamsException( "message.error.search.database.operation", 
												"Could not retrieve asset index plugin attributes", e );
		}
		
		log.trace( "<<getAssetIndexPluginAttrs()" );
		return attrMap;
	}
}
