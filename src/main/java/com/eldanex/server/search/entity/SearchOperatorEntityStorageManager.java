package com.eldanex.server.search.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.storage.StorageContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;

/** Includes methods for storage management
 * of SearchOperatorEntity objects (which wrap SearchRelationalOperator
 * teams transfer objects)
 *
 * Only non-trivial database operations are offered - no simple
 * get and set operations - as this uses hibernate for persistence.
 */
public class SearchOperatorEntityStorageManager {

    /**
     * The query name constants must match the named queries in the Hibernate mapping exactly, or
     * getNamedQuery fails.
     */
    private final static Log log = LogFactory.getLog(SearchOperatorEntityStorageManager.class);

    private static final String RETRIEVE_OPERATORS_BY_DATATYPE_QUERY = "com.eldanex.server.search.entity.SearchOperatorEntityStorageManager.RETRIEVE_OPERATORS_BY_DATATYPE_QUERY";
    private static final String RETRIEVE_OPERATORS_ALL_QUERY = "com.eldanex.server.search.entity.SearchOperatorEntityStorageManager.RETRIEVE_OPERATORS_ALL_QUERY";

	
    /**
     * Retrieve all operators which apply to fields of the given datatypes,
     * or all operators if datatypes is null, keyed by entity id.
     * 
     * @param datatypes String[]
     * @param storageContext StorageContext
     * @return search relational operator map
     * @throws BaseTeamsException can be thrown
     */
	@SuppressWarnings("unchecked")
	public Map<TeamsIdentifier, SearchOperatorEntity> retrieveSearchOperatorsAsMap(String[] datatypes, StorageContext storageContext) throws BaseTeamsException {
        // Operators are keyed by entity id, so two operators with the same id leave only the last
        // one read in the map.
        Collection<SearchOperatorEntity> searchOperatorEntityList = retrieveSearchOperatorsAsCollection(datatypes, storageContext);
        // The map is sized to the result count to avoid rehashing while filling it.
        Map<TeamsIdentifier, SearchOperatorEntity> searchOperatorEntityMap = new HashMap<TeamsIdentifier, SearchOperatorEntity>(searchOperatorEntityList.size());
        for (SearchOperatorEntity s : searchOperatorEntityList) { searchOperatorEntityMap.put(s.getEntityId(), s); }
		return searchOperatorEntityMap;
	}

    /**
     * Retrieve all operators which apply to fields of the given datatypes,
     * or all operators if datatypes is null, using stored Hibernate queries.
     *
     * @param datatypes String[]
     * @param storageContext StorageContext
     * @return search relational operator collection
     * @throws BaseTeamsException can be thrown
     */
	@SuppressWarnings("unchecked")
	public Collection<SearchOperatorEntity> retrieveSearchOperatorsAsCollection(String[] datatypes, StorageContext storageContext) throws BaseTeamsException {
        log.trace(">>retrieveSearchOperatorsAsCollection()");
        List<SearchOperatorEntity> searchOperatorEntityList = null;

        try {
            Query hibernateQuery = null;
            // A null array selects the all-operators query; an empty, non-null array is still
            // passed on as a parameter list.
            if (datatypes != null) {
                hibernateQuery = storageContext.getHibernateSession().getNamedQuery(RETRIEVE_OPERATORS_BY_DATATYPE_QUERY);
                hibernateQuery.setParameterList("datatypeList", datatypes);
            } else {
                hibernateQuery = storageContext.getHibernateSession().getNamedQuery(RETRIEVE_OPERATORS_ALL_QUERY);
            }
            // The raw list is cast unchecked; the named query has to return SearchOperatorEntity
            // rows.
            searchOperatorEntityList = hibernateQuery.list();
            if(log.isDebugEnabled()) { log.debug("search operators query retrieved: "+searchOperatorEntityList.size()+" elements"); }

        } catch (HibernateException e) {
            // Hibernate failures are wrapped with a message key so callers deal only with
            // BaseTeamsException.
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving operators", e);
        }

        log.trace("<<retrieveSearchOperatorsAsCollection()");
		return searchOperatorEntityList;

	}

}
