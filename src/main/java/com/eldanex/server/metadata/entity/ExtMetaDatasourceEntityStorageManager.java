/*
 * Loads external metadata datasources by identifier and keeps each one, with its instantiated
 * implementation, in a map stored through CacheManager under the "METADATA_INFO" region. A lookup
 * first consults that map. On a miss it reads the entity through the caller's Hibernate session,
 * creates the implementation class by reflection, initializes it with the entity's attributes,
 * attaches it and puts the entity in the map. clearLocalCache drops the whole map, so a later
 * lookup registers a fresh empty one and reloads each datasource from the database.
 */
package com.eldanex.server.metadata.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.metadata.ExternalMetadataDatasource;
import com.eldanex.server.storage.StorageContext;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Session;

/**
 * Singleton: the private constructor leaves getInstance as the only way to reach the shared
 * instance.
 */
public final class ExtMetaDatasourceEntityStorageManager {
	/** Cache key for storing datasource metadata */
	public static final String DATASOURCES_CACHE_KEY = ExtMetaDatasourceEntityStorageManager.class
			.getName()
			+ "-DATASOURCES_KEY";
	private static final Log log = LogFactory.getLog(ExtMetaDatasourceEntityStorageManager.class);

	private ExtMetaDatasourceEntityStorageManager() {
	}

	private static final ExtMetaDatasourceEntityStorageManager _instance = new ExtMetaDatasourceEntityStorageManager();

	public static final ExtMetaDatasourceEntityStorageManager getInstance() {
		return _instance;
	}

	/**
	 * Synchronized on the singleton, so concurrent misses for the same id cannot both load and
	 * initialize a datasource; on a hit the cached entity is returned as is.
	 */
	public synchronized ExtMetaDatasourceEntity retrieveDatasourceById(TeamsIdentifier id,
			StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>retrieveDatasourceById()");
		Map datasourceMap = (Map) CacheManager.getInstance().getCachedObject(
				"METADATA_INFO", DATASOURCES_CACHE_KEY);
		// A missing map, on first use or after clearLocalCache, is replaced by an empty one
		// registered with the cache before the lookup.
		if (datasourceMap == null) {
			datasourceMap = new HashMap();
			CacheManager.getInstance().setCachedObject("METADATA_INFO", DATASOURCES_CACHE_KEY,
					datasourceMap);
		}
		ExtMetaDatasourceEntity ret = (ExtMetaDatasourceEntity) datasourceMap.get(id);
		if (ret == null) {
			if (log.isDebugEnabled()) {
				log.debug("Loading datasource for id " + id);
			}
			try {
				Session s = context.getHibernateSession();
				ret = s.get(ExtMetaDatasourceEntity.class, id.asString());
				// An unknown id is reported as BaseTeamsException; the catch blocks below handle
				// only Hibernate and reflection failures, so this exception passes through them
				// unchanged.
				if (ret == null) {
					throw new BaseTeamsException("message.error.metadata.invalid-field-id",
							"Invalid datasource: " + id, id);
				}
				if (log.isDebugEnabled()) {
					log.debug("Datasource loaded.");
					log.debug("Creating datasource instance of class "
							+ ret.getImplementationClass());
				}
				// The implementation class needs an accessible no-argument constructor; failures
				// surface as the reflection exceptions caught below, each logged and rethrown with
				// the class name in the message.
				ExternalMetadataDatasource ds = (ExternalMetadataDatasource) Class.forName(
						ret.getImplementationClass()).newInstance();
				log.debug("Class created.");
				ds.initialize(ret.getAttributes());
				log.debug("Class initialized.");
				ret.setDatasource(ds);
				// Only a fully initialized datasource is stored, so a failure in initialize leaves
				// the id uncached and the next call retries the whole load.
				datasourceMap.put(id, ret);
			} catch (HibernateException e) {
				throw new BaseTeamsException("message.error.default", "database error", e);
			} catch (InstantiationException e) {
				String msg = new StringBuffer("InstantiationException for class ").append(
						ret.getImplementationClass()).append(':').append(e).toString();
				log.error(msg, e);
				throw new BaseTeamsException("message.error.default", msg, e);
			} catch (IllegalAccessException e) {
				String msg = new StringBuffer("IllegalAccessException for class ").append(
						ret.getImplementationClass()).append(':').append(e).toString();
				log.error(msg, e);
				throw new BaseTeamsException("message.error.default", msg, e);
			} catch (ClassNotFoundException e) {
				String msg = new StringBuffer("ClassNotFoundException for class ").append(
						ret.getImplementationClass()).append(':').append(e).toString();
				log.error(msg, e);
				throw new BaseTeamsException("message.error.default", msg, e);
			}
		}
		log.trace("<<retrieveDatasourceById()");
		return ret;
	}

	public void clearLocalCache() {
		log.info("::clearLocalCache()");
		CacheManager.getInstance().removeCachedObject(
				"METADATA_INFO", DATASOURCES_CACHE_KEY);
	}
}
