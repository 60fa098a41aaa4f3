package com.eldanex.server.search.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.storage.StorageContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;

/**
 * This class includes methods for storage management
 * of SearchScopeEntity objects (which wrap SearchScope
 * teams transfer objects)
 *
 * Only non-trivial database operations are offered - no simple
 * get and set operations - as this uses hibernate for persistence.
 */
public class SearchScopeEntityStorageManager {

    private final static Log log = LogFactory.getLog(SearchScopeEntityStorageManager.class);

	/**
	 * This name must match the named query in the Hibernate mapping exactly.
	 */
	private static final String RETRIEVE_SCOPES_QUERY ="com.eldanex.server.search.entity.SearchScopeEntityStorageManager.RETRIEVE_SCOPES_QUERY";

    /**
     * Retrieve all searchScopes, from the cache if present, otherwise from the database.
     *
     * @param storageContext StorageContext
     * @return search scope collection
     * @throws BaseTeamsException thrown
     */
	@SuppressWarnings("unchecked")
	public Collection<SearchScopeEntity> retrieveAllSearchScopesAsCollection(StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>retrieveAllSearchScopesAsCollection()");
        // Scopes are cached under the "SEARCH" / "SEARCH_SCOPES" key and loaded only when that
        // entry is absent; the same collection instance is handed to every caller.
        Collection<SearchScopeEntity> searchScopeEntityCollection = (Collection<SearchScopeEntity>)CacheManager.getInstance().getCachedObject("SEARCH", "SEARCH_SCOPES");
		if(searchScopeEntityCollection == null) {
            if(log.isDebugEnabled()){log.debug("search_scope data is not cached - loading it.");}
			// An empty result is cached like any other, so the database is queried again only when
			// the cache entry is null.
			searchScopeEntityCollection = loadAllSearchScopesFromDBIntoCollection(storageContext);
			CacheManager.getInstance().setCachedObject("SEARCH", "SEARCH_SCOPES", searchScopeEntityCollection);
        } else {
            if(log.isDebugEnabled()){ log.debug("search_scope data is cached - using it.");}
		}
		log.trace("<<retrieveAllSearchScopesAsCollection()");
		return searchScopeEntityCollection;
	}

    /**
     * Retrieve all searchScopes as a map indexed on their ID
     *
     * @param storageContext StorageContext
     * @return search scope map
     * @throws BaseTeamsException thrown
     */
    @SuppressWarnings("unchecked")
	public Map<TeamsIdentifier, SearchScopeEntity> retrieveAllSearchScopesAsMap(StorageContext storageContext) throws BaseTeamsException {
    	log.trace(">>retrieveAllSearchScopesAsMap()");
        Collection<SearchScopeEntity> searchScopeEntityList = retrieveAllSearchScopesAsCollection(storageContext);
        // Scopes are keyed by entity id; if ids repeat, the last scope read wins.
        Map<TeamsIdentifier, SearchScopeEntity> searchScopeEntityMap = new HashMap<TeamsIdentifier, SearchScopeEntity>(searchScopeEntityList.size());
        for (SearchScopeEntity s : searchScopeEntityList) { searchScopeEntityMap.put(s.getEntityId(), s); }
        log.trace("<<retrieveAllSearchScopesAsMap()");
        return searchScopeEntityMap;
    }
    /**
     * Loads searchScopes using a stored Hibernate query into a collection.
     *
     * @param storageContext StorageContext
     * @return search scope collection
     * @throws BaseTeamsException thrown
     */
    @SuppressWarnings("unchecked")
	private Collection<SearchScopeEntity> loadAllSearchScopesFromDBIntoCollection(StorageContext storageContext) throws BaseTeamsException {
		log.trace(">>loadAllSearchScopesFromDBIntoCollection()");
        Collection<SearchScopeEntity> searchScopeEntityCollection = null;
        try {
            Query hibernateQuery = storageContext.getHibernateSession().getNamedQuery(RETRIEVE_SCOPES_QUERY);
            // The list is returned unchecked; the named query has to yield SearchScopeEntity rows.
            searchScopeEntityCollection = hibernateQuery.list();
        } catch (HibernateException e) {
            // Hibernate failures are wrapped with a message key so callers deal only with
            // BaseTeamsException.
            throw new BaseTeamsException("message.error.search.database.operation", "db error retrieving scopes", e);
        }
		log.trace("<<loadAllSearchScopesFromDBIntoCollection()");
		return searchScopeEntityCollection;
	}

}
