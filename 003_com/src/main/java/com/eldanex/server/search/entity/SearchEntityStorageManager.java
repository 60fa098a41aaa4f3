package com.eldanex.server.search.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.sql.SqlUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchContainerFilter;
import com.eldanex.search.SearchElementReference;
import com.eldanex.search.SearchExternalIndexCondition;
import com.eldanex.search.SearchFieldReference;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchScalarCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchTableFieldReference;
import com.eldanex.search.SearchTableReference;
import com.eldanex.search.SearchTabularCondition;
import com.eldanex.search.SearchTabularFieldCondition;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.search.facet.FacetCascadingFieldRequest;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetDateRangeFieldRequest;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetNumericRangeFieldRequest;
import com.eldanex.search.facet.FacetSimpleFieldRequest;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.LobUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.search.entity.facet.FacetCascadingFieldEntity;
import com.eldanex.server.search.entity.facet.FacetConfigurationEntity;
import com.eldanex.server.search.entity.facet.FacetDateRangeFieldEntity;
import com.eldanex.server.search.entity.facet.FacetFieldEntity;
import com.eldanex.server.search.entity.facet.FacetNumericRangeFieldEntity;
import com.eldanex.server.search.entity.facet.FacetSimpleFieldEntity;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * This class is responsible for managing the persistent storage of Search
 * objects.
 */
public class SearchEntityStorageManager {

    /*
     * Logging
     */
    private static final Log log = LogFactory
            .getLog(SearchEntityStorageManager.class);

    /*
     * Singleton for this class.
     */
    private static final SearchEntityStorageManager instance = new SearchEntityStorageManager();

    /*
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_FULLTEXT_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FULLTEXT_CONDITIONS";
    
    /*
     * Keys into the jdbc query.
     */
    private static final String DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY = "delete from EXTERNAL_SEARCH_CRITERIA where SEARCH_ID = ?";
    
    /*
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_VOCABULARY_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_VOCABULARY_CONDITIONS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SORT_FIELDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SORT_FIELDS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_CONTAINER_FILTER = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_CONTAINER_FILTER";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_CANDIDATE_FIELDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_CANDIDATE_FIELDS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_CANDIDATE_FIELDS_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_CANDIDATE_FIELDS_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCH = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PRIVATE_SEARCHES = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCHES";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PUBLIC_SEARCHES = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCHES";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_ALL_SEARCHES = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCHES";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCHES_BY_IDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCHES_BY_IDS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PRIVATE_SEARCHES_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCHES_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PUBLIC_SEARCHES_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCHES_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_ALL_SEARCHES_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCHES_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCHES_BY_IDS_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCHES_BY_IDS_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME_ID";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME_ID";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME_ID";

    /**
     * This sql query statement is for retrieving external criteria from db
     */
    private static final String RETRIEVE_EXTERNAL_CRITERIA = "select SEARCH_CRITERIA, " +
    		"ASSET_INDEX_PLUGIN_ID from EXTERNAL_SEARCH_CRITERIA where SEARCH_ID = ? order by SEARCH_ID";

    /**
     * This sql statement is for inserting external conditions. 
     */
    private static final String STORE_EXTERNAL_CRITERIA = "insert into EXTERNAL_SEARCH_CRITERIA" +
    		"(ID, SEARCH_ID, CREATION_TYPE_ID, SEARCH_CRITERIA, ASSET_INDEX_PLUGIN_ID) " +
    		"values (?,?,?,?,?)";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCH_CONFIGS_BY_FIELD = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIGS_BY_FIELD";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SAVED_SEARCHES_BY_FIXED_FIELD = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SAVED_SEARCHES_BY_FIXED_FIELD";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SAVED_SEARCHES_BY_USER_FIELD = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SAVED_SEARCHES_BY_USER_FIELD";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_ALL_SEARCH_CONFIGS_ADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCH_CONFIGS_ADMIN";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCH_CONFIG_ADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_ADMIN";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCH_CONFIG_NONADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_NONADMIN";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_SEARCH_CONFIG_NONADMIN_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_NONADMIN_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_USER_GROUP_IDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_USER_GROUP_IDS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_FIXED_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FIXED_CONDITIONS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_USER_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_USER_CONDITIONS";

    /**
     * HQL Parameter
     */
    private static final String PARAMETER_SEARCH_NAME = "searchName";

    /**
     * HQL Parameter
     */
    private static final String PARAMETER_SEARCH_ID = "searchId";
    
    /**
     * HQL Parameter
     */
    private static final String PARAMETER_CREATE_USER_ID = "createUserId";

    /**
     * HQL Parameter
     */
    private static final String PARAMETER_USER_ID = "userId";

    /**
     * HQL Parameter
     */
    private static final String PARAMETER_FIELD_ID = "fieldId";

    /**
     * HQL Parameter
     */
    private static final String PARAMETER_RESTRICTED_FIELD_LIST = "restrictedFieldList";

    /**
     * This is the name of the search component sequence in the DB
     */
    private static final String SEARCH_COMPONENT_SEQUENCE = "search_component_seq";

    /**
     * Distinguish between scalar conditions in the primary list and those in
     * the additional list
     */
    private static final String FIXED_SCALAR_ENTITY = "FIXED_SCALAR_ENTITY";

    /**
     * Distinguish between tabular conditions in the primary list and those in
     * the additional list
     */
    private static final String FIXED_TABULAR_ENTITY = "FIXED_TABULAR_ENTITY";

    /**
     * Distinguish between tabular field conditions in the primary list and
     * those in the additional list
     */
    private static final String FIXED_TABULAR_FIELD_ENTITY = "FIXED_TABULAR_FIELD_ENTITY";

    /**
     * Distinguish between metadata conditions in the primary list and those in
     * the additional list
     */
    private static final String FIXED_METADATA_ENTITY = "FIXED_METADATA_ENTITY";

    /**
     * Distinguish between scalar conditions in the primary list and those in
     * the additional list
     */
    private static final String USER_SCALAR_ENTITY = "USER_SCALAR_ENTITY";

    /**
     * Distinguish between tabular conditions in the primary list and those in
     * the additional list
     */
    private static final String USER_TABULAR_ENTITY = "USER_TABULAR_ENTITY";

    /**
     * Distinguish between tabular field conditions in the primary list and
     * those in the additional list
     */
    private static final String USER_TABULAR_FIELD_ENTITY = "USER_TABULAR_FIELD_ENTITY";

    /**
     * Distinguish between metadata conditions in the primary list and those in
     * the additional list
     */
    private static final String USER_METADATA_ENTITY = "USER_METADATA_ENTITY";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_FACET_CONFIG_BY_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_CONFIG_BY_ID";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_FACET_CONFIG_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_CONFIG_BY_NAME";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_ALL_FACET_CONFIGS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_FACET_CONFIGS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_FACET_FIELDS_BY_IDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_IDS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_FACET_FIELDS_BY_CONFIG_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_CONFIG_ID";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String RETRIEVE_FACET_FIELDS_BY_CONFIG_ID_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_CONFIG_ID_FILTERED";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String DELETE_FACET_FIELDS_BY_IDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.DELETE_FACET_FIELDS_BY_IDS";

    /**
     * Keys into the Hibernate mapping file.
     */
    private static final String DELETE_FACET_FIELDS_BY_CONFIG_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.DELETE_FACET_FIELDS_BY_CONFIG_ID";

    /**
     * Simple Entity
     */
    private static final String SIMPLE_ENTITY = "SIMPLE_FACET_ENTITY";

    /**
     * Date Entity
     */
    private static final String DATE_ENTITY = "DATE_FACET_ENTITY";

    /**
     * Numeric Entity
     */
    private static final String NUMERIC_ENTITY = "NUMERIC_FACET_ENTITY";

    /**
     * Cascading Entity
     */
    private static final String CASCADING_ENTITY = "CASCADING_FACET_ENTITY";

    /**
     * Facet Config Id Parameter
     */
    private static final String PARAM_CONFIG_ID = "configId";

    /**
     * Facet IDs Parameter
     */
    private static final String PARAM_IDS = "ids";

    /**
     * To save action state of metadata add/modify/delete for SOLR metadata indexing 
     */
    private static final String STORE_PRI_METADATA = "insert into INDEX_PRI_METADATA(MODEL_ID,STATUS) values (?,?)";

    /**
     * ConditionListType
     */
    public enum ConditionListType {
        /**
         * Fixed Conditions
         */
        FIXED,
        /**
         * User-Defined Conditions
         */
        USER
    }

    /*
     * Hide the constructor to emphasize the Singleton nature of this class
     */
    private SearchEntityStorageManager() {
    }

    /**
     * Gets the singleton instance of this class.
     * 
     * @return the SearchEntityStorageManager
     */
    public final static SearchEntityStorageManager getInstance() {
        // One shared instance. The class holds no mutable state; all state comes from the context
        // and sessions passed in.
        return instance;
    }

    /**
     * Saves the passed in search object.
     * 
     * @param search
     *            the Search to save.
     * @param session
     *            the client session object
     * @param context
     *            the context object
     * @return the Search saved.
     * @throws BaseTeamsException the exception thrown
     */
    public Search saveSearch(
            Search search, StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        final boolean debug = log.isDebugEnabled();
        final boolean info = log.isInfoEnabled();
        if (debug) {
            log.debug("Saving search: " + search.getName() + "...");
        }
        final SearchEntity searchEntity = saveTheSearch(search, context, true,
                false, false, search.getFacetConfigId());
        if (info)
        {
            StringBuffer msg = new StringBuffer("Search ");
            msg.append(search.getName());
            msg.append(" was saved by ");
            msg.append(session.getUserId());
            log.info(msg.toString());
        }            
        if (debug) {
            log.debug(">>saveSearch()");
        }
        return searchEntity.getSearch();
    }

    /**
     * Saves the passed in search configuration object.
     * 
     * @param config
     *            the SearchConfiguration
     * @param session
     *            the session
     * @param context
     *            the context
     * @return the Search saved.
     * @throws BaseTeamsException the exception thrown
     */
    public SearchConfiguration saveConfig(
            SearchConfiguration config, StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        final boolean debug = log.isDebugEnabled();
        final boolean info = log.isInfoEnabled();
        if (debug) {
            log.debug("Saving search configuration: " + config.getName()
                    + "...");
        }
        final SearchEntity searchEntity = saveTheSearch(config.getSearch(),
                context, true, true, config.getIsCustomConfig(), config.getFacetConfigurationId());
        // Sets the facet id again after saveTheSearch, which has already stored the same value.
        searchEntity.setFacetConfigurationId(config.getFacetConfigurationId());
        // save the user group ids
        List<TeamsNumberIdentifier> userGroupIdList = config.getUserGroupIdList();
        log.debug("About to save user group id list, size = "
                + userGroupIdList.size());
        try {
            // One row per group id. An empty list gives a configuration with no group rows. A null
            // list fails on the size call above.
            Iterator<TeamsNumberIdentifier> idIter = userGroupIdList.iterator();
            while (idIter.hasNext()) {
                UserGroupIdEntity userGroupIdEntity = new UserGroupIdEntity(idIter
                        .next().asLong());
                userGroupIdEntity.setConfigId(searchEntity.getId());
                context.getHibernateSession().save(userGroupIdEntity);
            }
            context.getHibernateSession().flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not create search configuration", e);
        }
        if (info)
        {
            StringBuffer msg = new StringBuffer("Search Configuration ");
            msg.append(config.getName());
            msg.append(" was saved by ");
            msg.append(session.getUserId());
            log.info(msg.toString());
        }
        if (debug) {
            log.debug(">>saveConfig()");
        }
        // return a new configuration built from the just saved search
        final SearchConfiguration newConfig = new SearchConfiguration();
        newConfig.setSearch(this.cloneSearchForSearchConfiguration(searchEntity
                .getSearch()));
        newConfig.setId(searchEntity.getSearch().getId());
        newConfig.setName(searchEntity.getSearch().getName());
        newConfig.setDescription(searchEntity.getSearch().getDescription());
        newConfig.setUserGroupIdList(config.getUserGroupIdList());
        newConfig.setFacetConfigurationId(searchEntity.getFacetConfigurationId());
        return newConfig;
    }

    /**
     * Retrieves the search with the passed in id.
     * 
     * @param searchId
     *            the search Id
     * @param getCriteriaFlag
     *            the get criteria flag
     * @param session
     *            the session
     * @param context
     *            the context
     * @return Search the specified saved search
     * @throws BaseTeamsException the exception thrown
     */
    public Search retrieveSearch(
            TeamsNumberIdentifier searchId, boolean getCriteriaFlag, SecuritySession session, StorageContext context)
            throws BaseTeamsException {
        log.trace(">>retrieveSearch()");
        final Session hibernateSession = context.getHibernateSession();
        Search search = null;
        if (getCriteriaFlag) {
            search = getSearchWithCriteria(searchId, hibernateSession, context, session);
        } else {
            search = getSearchWithoutCriteria(searchId, hibernateSession);
        }
        log.trace("<<retrieveSearch()");
        return search;
    }

    /**
     * Retrieves the searches with the passed in ids.
     * 
     * @param searchIds
     *            the search Ids
     * @param typeFilter
     *            the type filter
     * @param getCriteriaFlag
     *            the get criteria flag
     * @param session
     *            the session
     * @param context
     *            the context
     * @return Search[] the searches returned
     * @throws BaseTeamsException the exception thrown
     */
    public Search[] retrieveSearches(
            TeamsNumberIdentifier[] searchIds, final String typeFilter, Boolean getCriteriaFlag, SecuritySession session, StorageContext context)
            throws BaseTeamsException {
        log.trace(">>retrieveSearches()");
        final Session hibernateSession = context.getHibernateSession();
        Search[] searches = null;
        Collection<SearchEntity> searchList = null;
        // empty search ids means return all based on filter type
        if (searchIds != null && searchIds.length > 0) {
            boolean needRestrictionFiltering = false;
            List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session);
            // if user is not system administrator and secured fields exist we
            // need to filter the queries
            if (!session.isSystemAdministrator()
                    && (restrictedFieldList != null)
                    && !restrictedFieldList.isEmpty())
                needRestrictionFiltering = true;
            try {
                if (needRestrictionFiltering) {
                    Query query = hibernateSession
                            .getNamedQuery(SearchEntityStorageManager.RETRIEVE_SEARCHES_BY_IDS_FILTERED);
                    searchList = HibernateUtil.retrieveEntitiesByIdFiltered(
                            searchIds, restrictedFieldList, query);
                } else {
                    Query query = hibernateSession
                            .getNamedQuery(SearchEntityStorageManager.RETRIEVE_SEARCHES_BY_IDS);
                    searchList = HibernateUtil.retrieveEntitiesById(searchIds,
                            query);
                }
                // The array size comes from the result, so ids with no match leave no null slots.
                searches = new Search[searchList.size()];
                int i = 0;
                Iterator iter = searchList.iterator();
                while (iter.hasNext()) {
                    SearchEntity searchEntity = (SearchEntity) iter.next();
                    Search newSearch = searchEntity.getSearch();
                    if (getCriteriaFlag) {
                        addCriteriaToSearch(newSearch, hibernateSession, context,
                                session);
                    }
                    searches[i++] = newSearch;
                }
            } catch (HibernateException e) {
                throw new BaseTeamsException(
                        "message.error.search.database.operation",
                        "could not retrieve searches", e);
            }
        } else {
            searches = retrieveSearchesByType(typeFilter, getCriteriaFlag,
                    session, context);
        }
        log.trace("<<retrieveSearches()");
        return searches;
    }

    /**
     * Updates the search.
     * 
     * @param search
     *            the search to update
     * @param session
     *            the session
     * @param context
     *            the context
     * @return the updated search
     * @throws BaseTeamsException the exception thrown
     */
    public Search updateSearch(
            Search search, StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();
        SearchEntity searchEntity = null;
        try {
            // if the search carries conditions, delete the stored conditions, filter and candidate fields
            if (search.hasConditions()) {
                deleteSearchConditions(search.getId(), hibernateSession, context);
                deleteContainerFilter(hibernateSession, search.getId());
                deleteCandidateFields(hibernateSession, search.getId());
                deleteFieldedConditions(
                        ConditionListType.FIXED, hibernateSession, search.getId());
            }
            // if the search carries sort fields, delete the stored sort fields
            if (search.hasSortFields()) {
                deleteSortFields(hibernateSession, search.getId());
            }
            // With create false, saveTheSearch loads the existing row by the search id and fails
            // if it does not exist.
            searchEntity = saveTheSearch(search, context, false, false, false, search.getFacetConfigId());
            hibernateSession.flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not update search", e);
        }
        return searchEntity.getSearch();
    }

    /**
     * Updates the search configuration.
     * 
     * @param config
     *            the configuration to update
     * @param session
     *            the session
     * @param context
     *            the context
     * @return the updated search
     * @throws BaseTeamsException the exception thrown
     */
    public SearchConfiguration updateSearchConfiguration(
            SearchConfiguration config, StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        final Session hibernateSession = context.getHibernateSession();
        SearchEntity searchEntity = null;
        try {
            // delete the candidate fields and fixed conditions but
            // not the search
            this.deleteCandidateFields(hibernateSession, config.getSearch().getId());
            this.deleteFieldedConditions(
                    ConditionListType.FIXED, hibernateSession, config.getSearch().getId());
            // delete the user group ids
            this.deleteUserGroupIds(hibernateSession, config.getId());
            searchEntity = saveTheSearch(config.getSearch(), context, false, true,
                    config.getIsCustomConfig(), config.getFacetConfigurationId());
            // save the user group ids
            List<TeamsNumberIdentifier> userGroupIdList = config.getUserGroupIdList();
            log.debug("About to update user group id list, size = "
                    + userGroupIdList.size());
            try {
                Iterator<TeamsNumberIdentifier> idIter = userGroupIdList.iterator();
                while (idIter.hasNext()) {
                    UserGroupIdEntity userGroupIdEntity = new UserGroupIdEntity(
                            idIter.next().asLong());
                    userGroupIdEntity.setConfigId(searchEntity.getId());
                    context.getHibernateSession().save(userGroupIdEntity);
                }
                hibernateSession.flush();
            } catch (HibernateException e) {
                throw new BaseTeamsException(
                        "message.error.search.database.operation",
                        "could not create search configuration", e);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not update advanced search configuration", e);
        }
        // return a new configuration built from the just updated search
        final SearchConfiguration newConfig = new SearchConfiguration();
        newConfig.setSearch(this.cloneSearchForSearchConfiguration(searchEntity
                .getSearch()));
        newConfig.setId(searchEntity.getSearch().getId());
        newConfig.setName(searchEntity.getSearch().getName());
        newConfig.setDescription(searchEntity.getSearch().getDescription());
        newConfig.setUserGroupIdList(config.getUserGroupIdList());
        return newConfig;
    }

    /**
     * Deletes the search with the passed in search id.
     * 
     * @param searchId
     *            the search id
     * @param session
     *            the session
     * @param context
     *            the context
     * @throws BaseTeamsException the base teams exception
     */
    public void deleteSearch(
            TeamsNumberIdentifier searchId, StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();
        try {
            hibernateSession.delete(hibernateSession.get(SearchEntity.class,
                    searchId.getTeamsNumberId()));
            hibernateSession.flush();
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not delete search", e);
        }
    }

    /**
     * Locks the search with the passed in search id
     * 
     * @param searchId
     *            the id of the search to lock
     * @param context
     *            the context
     * @param session
     *            the session
     * @throws BaseTeamsException the base teams exception
     */
    public void lockSearch(TeamsNumberIdentifier searchId, StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();
        final long sessionId = session.getId();
        final String currentUserId = session.getUserId().asString();
        SearchEntity entity = null;
        try {

            // get the search entity
            entity = (SearchEntity) hibernateSession.get(
                    SearchEntity.class, searchId.getTeamsNumberId());
            if (entity == null) {
                if (log.isDebugEnabled()) {
                    log.debug("LockSearch - Search [" + searchId + "] does not exist.");
                }
                throw new BaseTeamsException(
                        "message.error.search.id.not.found",
                        "no saved search found with specified id [" + searchId + "]");
            }
            // must handle the scenario where you lock a search that was already locked
            if (entity.getLockingSessionId() != null) {
                String lockUserId = this.getSearchLockUserId(context, searchId.getTeamsNumberId());
                if (lockUserId != null && !lockUserId.equals(currentUserId)) {
                    // if the user is different they should not be able to lock it
                    Map data = new HashMap();
                    data.put("Search Id", searchId);
                    data.put("Current User Id", currentUserId);
                    throw new BaseTeamsException(
                            "message.error.search.is.locked.by.another.user",
                            "The Search is locked by a different user.", data);
                } else if (lockUserId != null && lockUserId.equals(currentUserId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("LockSearch - Search [" + searchId
                                + "] is already locked by current user ["
                                + lockUserId + "].");
                    }
                    // if the locking user is the current user, this is ok - keep going
                }
            }

            // make sure that is it a search and not a configuration
            if (entity.getIsSearchConfiguration()) {
                throw new BaseTeamsException(
                        "message.error.search.lock.saved",
                        "The search id is for a search "
                                + "configuration - not for a saved search ",
                        searchId);
            }
            // lock the search
            entity.setLockingSessionId(new Long(sessionId));
            hibernateSession.save(entity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) {
                log.debug("LockSearch - Succeeded for Search [" + searchId + "].");
            }
        } catch (HibernateException e) {
            Map data = new HashMap();
            data.put("Search Id", searchId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error locking search", data, e);
        }

    }

    /**
     * Locks the search configuration with the passed in configuration id. 
     * 
     * @param configId
     *            the id of the search configuration to lock
     * @param context
     *            the context
     * @param session
     *            the session
     * @throws BaseTeamsException the base teams exception
     */
    public void lockSearchConfiguration(TeamsNumberIdentifier configId, StorageContext context, SecuritySession session) throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();
        final long sessionId = session.getId();
        final String currentUserId = session.getUserId().asString();
        SearchEntity entity = null;
        try {
            entity = (SearchEntity) hibernateSession
                    .get(SearchEntity.class, configId
                            .getTeamsNumberId());
            if (entity == null){
                if (log.isDebugEnabled()) {
                    log.debug("LockSearchConfiguration - Search Configuration ["
                            + configId + "] does not exist.");
                }
                throw new BaseTeamsException(
                        "message.error.search.data.not.found",
                        "the search configuration primary key [" + configId + "] does not exist.");
                }

            // must handle the scenario where you lock a config that was already locked
            Long lockingId = entity.getLockingSessionId();
            // Same rules as lockSearch: the same user may lock again, and a different user gets an
            // error.
            if (lockingId != null) {
                String lockUserId = this.getSearchLockUserId(context, configId.getTeamsNumberId());
                // if the user is different they should not be able to lock it
                if (lockUserId != null && !lockUserId.equals(currentUserId)) {
                    Map data = new HashMap();
                    data.put("Search Configuration Id", configId);
                    data.put("Current User Id", currentUserId);
                    throw new BaseTeamsException(
                            "message.error.search.is.locked.by.another.user",
                            "The Search Configuration is locked by a different user.",
                            data);
                } else if (lockUserId != null && lockUserId.equals(currentUserId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("LockSearchConfiguration - Search Configuration [" + configId
                                + "] is already locked by current user ["
                                + lockUserId + "].");
                    }
                    // if the locking user is the current user, this is ok - keep going
                }
            }
            if (!entity.getIsSearchConfiguration()) {
                throw new BaseTeamsException(
                        "message.error.search.lock.saved",
                        "The search configuration id is for a saved search - not for a search configuration ",
                        configId);
            }
            entity.setLockingSessionId(new Long(sessionId));
            hibernateSession.save(entity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) {
                log.debug("LockSearchConfiguration - Succeeded for Search Configuration ["
                        + configId + "].");
            }

        } catch (HibernateException e) {
            Map data = new HashMap();
            data.put("Search Configuration Id", configId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error locking search configuration", data, e);
        }
    }

    /**
     * Unlocks the search with the passed in search id
     * 
     * @param searchId
     *            the id of the search to unlock
     * @param context
     *            the context
     * @param session
     *            the session
     * @throws BaseTeamsException the base teams exception
     */
    public void unlockSearch(
            TeamsNumberIdentifier searchId, StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        final Session hibernateSession = context.getHibernateSession();
        if (log.isDebugEnabled()) {
            log.debug("UnLockSearch - Attempting unlock of Search [" + searchId + "]...");
        }
        try {
            SearchEntity searchEntity = null;
            searchEntity = (SearchEntity) hibernateSession.get(
                    SearchEntity.class, searchId.getTeamsNumberId());
            if (searchEntity == null) {
                throw new BaseTeamsException(
                        "message.error.search.data.not.found",
                        "LockSearch - Search [" + searchId + "] does not exist.");
            }
            final String currentUserId = session.getUserId().asString();
            final String lockUserId = getSearchLockUserId(context, searchId
                    .getTeamsNumberId());
            // No lock holder found means nothing to unlock; the method returns without checking
            // the entity type.
            if (lockUserId == null) {
                if (log.isDebugEnabled()) {
                    log.debug("UnLockSearch - Search [" + searchId
                            + "] is not locked. Nothing to do.");
                }
                return;
            }
            // The lock holder or a system administrator may unlock; anyone else gets an error.
            if (lockUserId.equals(currentUserId)
                    || session.isSystemAdministrator()) {
                // fine
            } else {
                Map data = new HashMap();
                data.put("Search Id", searchId);
                data.put("Current User Id", currentUserId);
                data.put("Lock User Id", lockUserId);
                throw new BaseTeamsException(
                        "message.error.search.is.locked.by.another.user",
                        "the user trying to unlock the search is different that user who locked the search",
                        data);
            }
            if (searchEntity.getIsSearchConfiguration()) {
                throw new BaseTeamsException(
                        "message.error.search.unlock.saved",
                        "The search id is for search configuration - not "
                                + "for a saved search ", searchId);
            }
            // we are good - unlock the search
            searchEntity.setLockingSessionId(null);
            hibernateSession.save(searchEntity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) {
                log.debug("UnLockSearch - Unlock of Search [" + searchId + "] succeeded.");
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error unlocking search", e);
        }
    }

    /**
     * Unlocks the search configuration by the passed in search configuration id
     * 
     * @param configId
     *            the id of the search configuration to unlock
     * @param context
     *            the context
     * @param session
     *            the session
     * @throws BaseTeamsException the base teams exception
     */
    public void unlockSearchConfiguration(TeamsNumberIdentifier configId, StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        final Session hibernateSession = context.getHibernateSession();
        if (log.isDebugEnabled()) {
            log
                    .debug("UnLockSearchConfiguration - Attempting unlock of Search Configuration["
                            + configId + "]...");
        }
        try {
            SearchEntity searchEntity = null;

                searchEntity = (SearchEntity) hibernateSession.get(
                    SearchEntity.class, configId.getTeamsNumberId());
            if (searchEntity == null) {
                throw new BaseTeamsException(
                        "message.error.search.data.not.found",
                        "LockSearchConfiguration - Search Configuration ["
                                + configId + "] does not exist.");
            }
            final String currentUserId = session.getUserId().asString();
            Long lockingId = searchEntity.getLockingSessionId();
            // Here the not-locked test uses the session column on the entity, unlike unlockSearch,
            // which uses the looked-up user.
            if (lockingId == null) {
                if (log.isDebugEnabled()) {
                    log.debug("UnLockSearchConfiguration - Search Configuration ["
                            + configId + "] is not locked. Nothing to do.");
                }
                return;
            }
            final String lockUserId = getSearchLockUserId(context, configId
                    .getTeamsNumberId());
            if (lockUserId == null || lockUserId.equals(currentUserId)
                    || session.isSystemAdministrator()) {
                // fine
            } else {
                Map data = new HashMap();
                data.put("Search Configuration Id", configId);
                data.put("Current User Id", currentUserId);
                data.put("Lock User Id", lockUserId);
                throw new BaseTeamsException(
                        "message.error.search.is.locked.by.another.user",
                        "the user trying to unlock the search configuration is "
                                + "different that user who locked the search configuration",
                        data);
            }
            if (!searchEntity.getIsSearchConfiguration()) {
                throw new BaseTeamsException(
                        "message.error.search.unlock.saved",
                        "The search configuration id is for a saved search - not for "
                                + "a search configuration ", configId);
            }
            // we are good - unlock the search configuration
            searchEntity.setLockingSessionId(null);
            hibernateSession.save(searchEntity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) {
                log.debug("UnLockSearchConfiguration - Unlock of Search Configuration ["
                        + configId + "] succeeded.");
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error unlocking search configuration", e);
        }
    }

    /**
     * Gets the number of saved AI Searches this user has with the same name.
     * 
     * @param search
     *            the search to look for
     * @param session
     *            the session
     * @param context
     *            the context
     * @return Long the number of saved AI Searches this user has with the same name (zero (0) if there are no occurrences).
     * @throws BaseTeamsException
     *             if there is a problem communicating with the database
     */
    public Long retrievePrivateSearchCountByName(
            Search search, StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        try {
            final Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery(SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME);
            query.setString(PARAMETER_SEARCH_NAME, search.getName());
            query.setString(PARAMETER_CREATE_USER_ID, search.getCreateUserId().asString());
            // A count query always returns one row, so next() is expected to return a value. A
            // null count is reported as zero.
            Long count = (Long) query.iterate().next();
            if (count != null) {
                return count;
            } else {
                return new Long(0);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
        }
    }
    
    /**
     * Gets the number of public AI Searches with the same name.
     * 
     * @param search
     *            the search to look for
     * @param session
     *            the session
     * @param context
     *            the context
     * @return Long the number of public AI Searches with the same name (zero (0) if there are no occurrences).
     * @throws BaseTeamsException
     *             if there is a problem communicating with the database
     */
    public Long retrievePublicSearchCountByName(
            Search search, StorageContext context, SecuritySession session)
            throws BaseTeamsException {
        try {
            final Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery(SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME);
            query.setString(PARAMETER_SEARCH_NAME, search.getName());
            Long count = (Long) query.iterate().next();
            if (count != null) {
                return count;
            } else {
                return new Long(0);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
        }
    }
    
    /**
     * Gets the number of search configurations that have the same name.
     * 
     * @param config
     *            the search configuration to look for
     * @param context
     *            the context
     * @param session
     *            the session
     * @return Long the number of search configurations that have the same name (zero (0) if there are no occurrences).
     * @throws BaseTeamsException
     *             if there is a problem communicating with the database
     */
    public Long retrieveSearchConfigurationCountByName(
            SearchConfiguration config, StorageContext context, SecuritySession session) throws BaseTeamsException {
        try {
                        final Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery(SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME);
            query.setString(PARAMETER_SEARCH_NAME, config.getName());
            Long count = (Long) query.iterate().next();
            if (count != null) {
                return count;
            } else {
                return new Long(0);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search configuration count", e);
        }
    }
    

    /**
     * Gets the number of saved AI Searches this user has with the same name but a different ID.
     * 
     * @param search
     *            the search to look for
     * @param session
     *            the session
     * @param context
     *            the context
     * @return Long the number of saved AI Searches with the same name (zero (0) if there are no occurrences).
     * @throws BaseTeamsException if there is a problem communicating with the database
     */
    public Long retrievePrivateSearchCountByNameID(Search search, StorageContext context, SecuritySession session) throws BaseTeamsException {
        try {
            final Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession.getNamedQuery(RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME_ID);
            query.setString(PARAMETER_SEARCH_NAME, search.getName());
            // The id is bound so the query can leave out the search itself, letting a rename check
            // ignore the record being renamed.
            query.setLong(PARAMETER_SEARCH_ID, search.getId().getTeamsNumberId().longValue());
            query.setString(PARAMETER_CREATE_USER_ID, search.getCreateUserId().asString());
            Long count = (Long) query.iterate().next();
            if (count != null)
                return count;
            else
                return new Long(0);
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
        }
    }
    
    /**
     * Gets the number of public AI Searches  with the same name but a different ID.
     * 
     * @param search the search to look for
     * @param session the session
     * @param context the context
     * @return Long the number of public AI Searches with the same name (zero (0) if there are no occurrences).
     * @throws BaseTeamsException if there is a problem communicating with the database
     */
    public Long retrievePublicSearchCountByNameID(Search search, StorageContext context, SecuritySession session) throws BaseTeamsException {
        try {
            final Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession.getNamedQuery(RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME_ID);
            query.setString(PARAMETER_SEARCH_NAME, search.getName());
            query.setLong(PARAMETER_SEARCH_ID, search.getId().getTeamsNumberId().longValue());
            Long count = (Long) query.iterate().next();
            if (count != null)
                return count;
            else
                return new Long(0);
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
        }
    }
    
    /**
     * Gets the number of search configurations that have the same name but a different ID.
     * 
     * @param config the search configuration to look for
     * @param context the context
     * @param session the session
     * @return Long the number of search configurations with the same name (zero (0) if there are no occurrences).
     * @throws BaseTeamsException if there is a problem communicating with the database
     */
    public Long retrieveSearchConfigurationCountByNameID(
            SearchConfiguration config, StorageContext context, SecuritySession session) throws BaseTeamsException {
        try {
                        final Session hibernateSession = context.getHibernateSession();
            Query query = hibernateSession
                    .getNamedQuery(SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME_ID);
            query.setString(PARAMETER_SEARCH_NAME, config.getName());
            query.setLong(PARAMETER_SEARCH_ID, config.getId().getTeamsNumberId().longValue());
            Long count = (Long) query.iterate().next();
            if (count != null) {
                return count;
            } else {
                return new Long(0);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search configuration count", e);
        }
    }

    
    /**
     * Retrieves the search configuration with the passed in id.
     * 
     * @param searchConfigurationId
     *            the search configuration Id
     * @param getCriteriaFlag
     *            the get criteria flag
     * @param session
     *            the client session object
     * @param context
     *            the context object
     * @return SearchConfiguration the specified SearchConfiguration
     * @throws BaseTeamsException the base teams exception
     */
    public SearchConfiguration retrieveSearchConfiguration(
            TeamsNumberIdentifier searchConfigurationId,
            boolean getCriteriaFlag, SecuritySession session, StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveSearchConfiguration()");
        final Session hibernateSession = context.getHibernateSession();
        SearchConfiguration searchConfiguration = null;
        searchConfiguration = getSearchConfiguration(searchConfigurationId,
                session, hibernateSession, context, getCriteriaFlag);
        log.trace("<<retrieveSearchConfiguration()");
        return searchConfiguration;
    }

    /**
     * Retrieves a List of the SearchConfiguration objects.
     * 
     * @param getCriteriaFlag
     *            whether to go back and get the fixed criteria for the
     *            configurations
     * @param fieldId
     *            restrict the return list to configurations that have criteria
     *            for this field id
     * @param session 
     *            the session
     * @param context
     *            the api context object
     * @return List the search configurations
     * @throws BaseTeamsException the base teams exception
     */
    public List<SearchConfiguration> retrieveSearchConfigurationList(Boolean getCriteriaFlag, TeamsIdentifier fieldId
            , SecuritySession session, StorageContext context) throws BaseTeamsException {
        log.trace(">>retrieveSearchConfigurationList()");
        final Session hibernateSession = context.getHibernateSession();
        final List<SearchConfiguration> returnList = new ArrayList<SearchConfiguration>();
        Query query = null;
        
        try {
            // Administrators can filter by field id. For other users fieldId is not used and
            // results are limited to the user and their restricted fields.
            if (session.isSystemAdministrator()) {
                if(fieldId != null) {
                    query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIGS_BY_FIELD);
                    query.setString(PARAMETER_FIELD_ID, fieldId.asString());
                } else {
                    query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCH_CONFIGS_ADMIN);
                }
            } else { // need to filter restricted metadata
                final List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session);
                if(restrictedFieldList != null && !restrictedFieldList.isEmpty()) {
                    query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN_FILTERED);
                    query.setString(PARAMETER_USER_ID, session.getUserId().asString());
                    // Restricted ids are passed as strings here, while retrieveCandidateFields and
                    // retrieveFacetFieldsFromConfig bind the identifier list directly.
                    query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
                } else {
                    query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN);
                    query.setString(PARAMETER_USER_ID, session.getUserId().asString());
                }
            }
            final List<SearchEntity> entityList = query.list();
            for (SearchEntity entity : entityList) {
                Search search = entity.getSearch();
                SearchConfiguration searchConfiguration = new SearchConfiguration();
                searchConfiguration.setSearch(this.cloneSearchForSearchConfiguration(search));
                searchConfiguration.setId(search.getId());
                searchConfiguration.setName(search.getName());
                searchConfiguration.setDescription(search.getDescription());
                searchConfiguration.setIsCustomConfig(entity.getIsCustomConfig());
                // if the getCriteria flag is set then go get the rest of the stuff
                if (getCriteriaFlag) {
                    addCriteriaToSearchConfiguration(searchConfiguration, hibernateSession, context, session);
                }
                searchConfiguration.setFacetConfigurationId(entity.getFacetConfigurationId());
                returnList.add(searchConfiguration);
            }
            
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search configuration list", e);
        }
        
        log.trace("<<retrieveSearchConfigurationList()");
        return returnList;
    }


    /**
     * Retrieves a List of the Searches by field id fixed or user condition.
     * 
     * @param getCriteriaFlag
     *            whether to go back and get the criteria for the
     *            search
     * @param conditionType
     *            the condition type for the field
     * @param fieldId
     *            restrict the return list to searches that have criteria
     *            for this field id
     * @param session
     *            the session
     * @param context
     *            the api context object
     * @return List the searches
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public List<Search> retrieveSearchListByFieldId(Boolean getCriteriaFlag, String conditionType, TeamsIdentifier fieldId, SecuritySession session, StorageContext context)
               throws BaseTeamsException {
        
        log.trace(">>retrieveSearchListByFieldId()");
        final Session hibernateSession = context.getHibernateSession();
        final List<Search> returnList = new ArrayList<Search>();
        Query query = null;
        try {
            // Any value other than "fixed", including a different case, selects the user-condition
            // query. A null conditionType throws.
            if(conditionType.equals("fixed")) {
                query = hibernateSession.getNamedQuery(RETRIEVE_SAVED_SEARCHES_BY_FIXED_FIELD);
            } else {
                query = hibernateSession.getNamedQuery(RETRIEVE_SAVED_SEARCHES_BY_USER_FIELD);
        }
            query.setString(PARAMETER_FIELD_ID, fieldId.asString());
            final List<SearchEntity> entityList = query.list();
            for (SearchEntity entity : entityList) {
                final Search search = entity.getSearch();
                if (getCriteriaFlag) {
                    addCriteriaToSearch(search, hibernateSession, context, session);
                }
                returnList.add(search);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search list by field id", e);
        }
        log.trace("<<retrieveSearchListByFieldId()");
        return returnList;
    }

    
    /**
     * Returns the userId that is locking the passed in search id.
     * 
     * @param context
     *            the context object
     * @param searchId
     *            the id to check
     * @return String null means not locked by anyone, otherwise is the userId
     *         of the lock holder.
     * @throws BaseTeamsException
     *             if there is a problem communicating with the database
     */
    public String getSearchLockUserId(StorageContext context, long searchId) throws BaseTeamsException {

        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            final Connection conn = context.getJDBCConnection();
            // determine which user has the search locked
            String stmtStr = "select cs.user_id "
                    + "from client_sessions cs, searches s "
                    + "where s.id = ? "
                    + "and s.locking_session = cs.session_id";
            if (log.isDebugEnabled()) {
                log.debug("GetSearchLockUserId - Query: " + stmtStr);
            }
            stmt = conn.prepareStatement(stmtStr);
            stmt.setLong(1, searchId);
            rset = stmt.executeQuery();
            // Only the first row is read; one search id is expected to match at most one session.
            if (rset.next()) {
                String userId = rset.getString(1);
                if (log.isDebugEnabled()) {
                    log.debug("GetSearchLockUserId - returns userid [" + userId + "].");
                }
                return userId;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("GetSearchLockUserId - returns userid [null]. " +
                            "User Group was not locked.");
                }
                return null;
            }
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving user that has search locked", e);
        } finally {
            // close the statement and result set
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rset);
        }
    }

    
    /**
     * Retrieves all the fulltext search conditions for the specified search.
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @return List the conditions for the specified search
     * @throws BaseTeamsException
     *             the base teams exception
     */
    private static List<SearchFulltextCondition> retrieveFulltextConditions(
            TeamsNumberIdentifier searchId, final Session hibernateSession) throws BaseTeamsException {
        log.trace(">>retrieveFulltextConditions()");
        List<SearchFulltextCondition> returnList = new ArrayList<SearchFulltextCondition>();
        SearchFulltextConditionEntity fulltextEntity = null;
        SearchFulltextCondition searchFulltextCondition = null;
        try {
            final Query query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_FULLTEXT_CONDITIONS);
            // The named query takes a positional parameter at index 0, the search id.
            query.setLong(0, searchId.getTeamsNumberId().longValue());
            List<SearchFulltextConditionEntity> fcList = query.list();
            for (Iterator iter = fcList.iterator(); iter.hasNext();) {
                fulltextEntity = (SearchFulltextConditionEntity) iter.next();
                searchFulltextCondition = (SearchFulltextCondition) fulltextEntity
                        .getSearchCondition();
                // Copies the operator from the entity's condition onto the same condition object
                // before returning it.
                searchFulltextCondition
                        .setRelationalOperator(fulltextEntity
                                .getSearchCondition()
                                .getRelationalOperator());
                returnList.add(searchFulltextCondition);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search fulltext conditions", e);
        }
        log.trace("<<retrieveFulltextConditions()");
        return returnList;
    }
    
    /**
     * Retrieves all the external search conditions for the specified search.
     * 
     * @param searchId
     *            the search id
     * @param context
     *            the context
     * @return List the conditions for the specified search
     * @throws BaseTeamsException the base teams exception
     */
    private static List retrieveExternalConditions(TeamsNumberIdentifier searchId, StorageContext context)
            throws BaseTeamsException {
        log.trace(">>retrieveExternalCondition()");
        final List returnList = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        SearchExternalIndexCondition searchExternalIndexCondition;
        
        try {
            log.debug("Retrieving external conditions for search: " + searchId);
            Connection conn = context.getJDBCConnection();
            ps = conn.prepareStatement(
                    RETRIEVE_EXTERNAL_CRITERIA);

            ps.setLong(1, searchId.getTeamsNumberId());
            rs = ps.executeQuery();
            searchExternalIndexCondition = null;
            while (rs.next()) {
                searchExternalIndexCondition = new SearchExternalIndexCondition();
                searchExternalIndexCondition.setXmlData(SqlUtil.extractStringFromClob(rs
                        .getClob(1)));

                searchExternalIndexCondition.setAssetIndexPluginId(
                        new TeamsIdentifier(rs.getString(2)));
                log.debug("Adding result to return list:");
                log.debug("plugin: " + searchExternalIndexCondition.getAssetIndexPluginId());
                log.debug("xml data: "
                        + "\n"
                        + searchExternalIndexCondition.getXmlData());

                returnList.add(searchExternalIndexCondition);
            }

        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving external conditions", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }
        
        log.trace("<<retrieveExternalCondition()");
        return returnList;
    }

    /**
     * Retrieves all the vocabulary search condition for the specified search.
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @return List the conditions for the specified search
     * @throws BaseTeamsException the base teams exception
     */
    private static List<SearchVocabularyCondition> retrieveVocabularyConditions(
            TeamsNumberIdentifier searchId, final Session hibernateSession)
            throws BaseTeamsException {
        log.trace(">>retrieveVocabularyConditions()");
        List returnList = new ArrayList();
        SearchVocabularyConditionEntity vocabularyEntity = null;
        SearchVocabularyCondition searchVocabularyCondition = null;
        try {
            final Query query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_VOCABULARY_CONDITIONS);
            query.setLong(0, searchId.getTeamsNumberId().longValue());
            List<SearchVocabularyConditionEntity> vcList = query.list();
            for (Iterator iter = vcList.iterator(); iter.hasNext();) {
                vocabularyEntity = (SearchVocabularyConditionEntity) iter.next();
                searchVocabularyCondition = (SearchVocabularyCondition) vocabularyEntity
                        .getSearchCondition();
                searchVocabularyCondition.setRelationalOperator(vocabularyEntity
                        .getSearchCondition().getRelationalOperator());
                returnList.add(searchVocabularyCondition);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving vocabulary conditions", e);
        }
        log.trace("<<retrieveVocabularyConditions()");
        return returnList;
    }

    /**
     * Retrieves the sort criteria for the search with the specified id.
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @return List the sort criteria for the specified search
     * @throws BaseTeamsException the base teams exception
     */
    private static List<SearchSortField> retrieveSortFields(
            TeamsNumberIdentifier searchId, final Session hibernateSession) throws BaseTeamsException {
        log.trace(">>retrieveSortFields()");
        final List<SearchSortField> returnList = new ArrayList<SearchSortField>();
        try {
            final Query hibernateQuery = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_SORT_FIELDS);
            hibernateQuery.setLong(0, searchId.getTeamsNumberId().longValue());
            final List<SearchSortFieldEntity> queryList = hibernateQuery.list();
            for (SearchSortFieldEntity sortFieldEntity : queryList) {
                returnList.add(sortFieldEntity.getSearchSortField());
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search sort fields", e);
        }
        log.trace("<<retrieveSortFields()");
        return returnList;
    }

    /**
     * Retrieves the container filter criteria for the search with the specified
     * id.
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @return List the container filter criteria for the specified search
     * @throws BaseTeamsException the base teams exception
     */
    private static List<SearchContainerFilter> retrieveContainerFilters(
            TeamsNumberIdentifier searchId, final Session hibernateSession) throws BaseTeamsException {
        log.trace(">>retrieveContainerFilters()");
        List<SearchContainerFilter> returnList = new ArrayList<SearchContainerFilter>();
        try {
            final Query hibernateQuery = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_CONTAINER_FILTER);
            hibernateQuery.setLong(0, searchId.getTeamsNumberId().longValue());
            final List<SearchContainerFilterEntity> queryList = hibernateQuery
                    .list();

            for (SearchContainerFilterEntity containerFilterEntity : queryList) {
                returnList.add(containerFilterEntity.getSearchContainerFilter());
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search container filter", e);
        }
        log.trace("<<retrieveContainerFilters()");
        return returnList;
    }

    /**
     * Retrieves all the candidate fields for the specified search.
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @param context
     *            the context
     * @param securitySession
     *            the security session
     * @return List the conditions for the specified search
     * @throws BaseTeamsException the base teams exception
     */
    private static List<SearchElementReference> retrieveCandidateFields(
            TeamsNumberIdentifier searchId, final Session hibernateSession, StorageContext context,
            SecuritySession securitySession)
            throws BaseTeamsException {
        log.trace(">>retrieveCandidateFields()");
        List<SearchElementReference> returnList = new ArrayList<SearchElementReference>();
        
        try {
            final List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, securitySession);
            Query query;
            if(restrictedFieldList != null && !restrictedFieldList.isEmpty()) {
                query = hibernateSession.getNamedQuery(RETRIEVE_CANDIDATE_FIELDS_FILTERED);
                query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
                query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, restrictedFieldList);
            } else {
                query = hibernateSession.getNamedQuery(RETRIEVE_CANDIDATE_FIELDS);
                query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
            }
            final List<SearchFieldReferenceEntity> mrList = query.list();
            // we need to collapse the list of tabular fields into the set of
            // tables
            SearchTableReference currentTable = null;
            for (SearchFieldReferenceEntity referenceEntity : mrList) {
                SearchFieldReference fieldRef = referenceEntity
                        .getFieldReference();
                if (fieldRef instanceof SearchTableFieldReference) {
                    SearchTableFieldReference tableFieldRef = 
                        (SearchTableFieldReference) fieldRef;
                    // The first tabular field opens a table reference. Later fields are added to
                    // it while their table id matches.
                    if (currentTable == null) {
                        // create a new table object
                        currentTable = new SearchTableReference(
                                tableFieldRef.getTableId());
                    } else if (!(currentTable
                            .getTableId().equalsId(tableFieldRef
                                            .getTableId()))) {
                        // put the old table in the list and start a new one
                        returnList.add(currentTable);
                        currentTable = new SearchTableReference(
                                tableFieldRef.getTableId());
                    }
                    currentTable.getTableFieldReferenceList().add(
                            tableFieldRef);
                } else {
                    // this case is a regular SearchFieldReference
                    returnList.add(fieldRef);
                }
            }
            // on the last one, put the table in the list after loop
            if (currentTable != null) {
                returnList.add(currentTable);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving candidate fields", e);
        }
        log.trace("<<retrieveCandidateFields()");
        return returnList;
    }

    /**
     * Retrieves a List of the fielded condition for the search.
     * 
     * @param listType
     *            the type of list to return
     * @param searchId
     *            the id
     * @param hibernateSession
     *            the hibernate session
     * @return List the conditions for the specified search
     * @throws BaseTeamsException the base teams exception
     */
    public static List<SearchCondition> retrieveFieldedConditions(
            ConditionListType listType, TeamsNumberIdentifier searchId, final Session hibernateSession)
            throws BaseTeamsException {
        log.trace(">>retrieveFieldedConditions(" + listType.toString() + ")");
        List<SearchCondition> returnList = new ArrayList<SearchCondition>();
        
        SearchConditionEntity conditionEntity = null;
        SearchCondition condition = null;
        SearchTabularCondition currentTable = null;
        try {
            Query query;
            if (listType == ConditionListType.FIXED) {
                query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_FIXED_CONDITIONS);
            } else {
                query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_USER_CONDITIONS);
            }

            query.setLong(0, searchId.getTeamsNumberId().longValue());
            List<SearchConditionEntity> fcList = query.list();
            for (Iterator iter = fcList.iterator(); iter.hasNext();) {
                conditionEntity = (SearchConditionEntity) iter.next();
                condition = conditionEntity.getSearchCondition();
                // Each tabular condition starts a new group and closes the previous one. The
                // tabular field conditions that follow it in query order become its children.
                if (condition instanceof SearchTabularCondition) {
                    if (currentTable != null) {
                        returnList.add(currentTable);
                    }
                    currentTable = (SearchTabularCondition) condition;
                } else if (condition instanceof SearchTabularFieldCondition) {
                    // if no current table just drop the condition
                    if (currentTable != null){
                        currentTable.addTabularFieldCondition((SearchTabularFieldCondition) condition);
                    }
                } else {
                    // A non-tabular condition ends any open table group, so conditions after it
                    // are not nested under that table.
                    if (currentTable != null) {
                        returnList.add(currentTable);
                        currentTable = null;
                    }
                    returnList.add(condition);
                }
            }
            // The last open table group is added after the loop, because only a following
            // condition would otherwise close it.
            if (currentTable != null) {
                returnList.add(currentTable);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving fielded search conditions", e);
        }
        log.trace("<<retrieveFieldedConditions(" + listType.toString() + ")");
        return returnList;
    }

    /**
     * Retrieves a List of the user group ids for the specified config id.
     * 
     * @param configId
     *            the config id
     * @param hibernateSession
     *            the hibernate session
     * @return List the user group ids for the specified configuration
     * @throws BaseTeamsException the base teams exception
     */
    private static List<TeamsNumberIdentifier> retrieveUserGroupIds(
            TeamsNumberIdentifier configId, final Session hibernateSession) throws BaseTeamsException {
        log.trace(">>retrieveUserGroupIds()");
        List<TeamsNumberIdentifier> returnList = new ArrayList<TeamsNumberIdentifier>();
        
        try {
            final Query query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_USER_GROUP_IDS);
            query.setLong(0, configId.getTeamsNumberId().longValue());
            final List<UserGroupIdEntity> ugList = query.list();
            for (UserGroupIdEntity userGroupIdEntity : ugList) {
                final TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier(
                        userGroupIdEntity.getUserGroupId());
                returnList.add(userGroupId);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving user group ids", e);
        }
        log.trace("<<retrieveUserGroupIds()");
        return returnList;
    }

    /**
     * Retrieves the searches of the specified type.
     * 
     * @param typeFilter should be one of <code>"private"</code>,
     *            <code>"public"</code>, or <code>"all"</code>. This parameter
     *            indicates which type of searches to return - only private, only
     *            public, or all (private for this user plus public).
     * @param getCriteriaFlag
     *            the get criteria flag
     * @param session
     *            the session
     * @param context
     *            the context
     * @return Search[] the searches of the specified type
     * @throws BaseTeamsException the base teams exception
     */
    private Search[] retrieveSearchesByType(
            String typeFilter, Boolean getCriteriaFlag, SecuritySession session, StorageContext context) throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();
        Search[] returnSearches = null;
        SearchEntity searchEntity = null;
        Search search = null;
        Query query = null;
        boolean needRestrictionFiltering = false;
        final List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session); 
        if(!session.isSystemAdministrator() && restrictedFieldList != null && !restrictedFieldList.isEmpty())
            needRestrictionFiltering = true;
        try {
            if(needRestrictionFiltering) {
                if (typeFilter.equals("private")) {
                    query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCHES_FILTERED);
                    query.setString(PARAMETER_USER_ID, session.getUserId().asString());
                    query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
                } else if (typeFilter.equals("public")) {
                    query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCHES_FILTERED);
                    query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
                } else if (typeFilter.equals("all")) {
                    query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_ALL_SEARCHES_FILTERED);
                    query.setString(PARAMETER_USER_ID, session.getUserId().asString());
                    query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
                } else {
                    throw new BaseTeamsException("message.error.search.database.operation", "invalid filter = " + typeFilter);
                }
            } else
            {
                if (typeFilter.equals("private")) {
                    query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCHES);
                    query.setString(0, session.getUserId().asString());
                } else if (typeFilter.equals("public")) {
                    query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCHES);
                } else if (typeFilter.equals("all")) {
                    query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_ALL_SEARCHES);
                    query.setString(0, session.getUserId().asString());
                } else {
                    throw new BaseTeamsException("message.error.search.database.operation", "invalid filter = " + typeFilter);
                }
            }
            final List entityList = query.list();
            returnSearches = new Search[entityList.size()];
            for (int i = 0; i < entityList.size(); i++) {
                searchEntity = (SearchEntity) entityList.get(i);
                search = searchEntity.getSearch();
                if (getCriteriaFlag) {
                    addCriteriaToSearch(search, hibernateSession, context, session);
                }
                returnSearches[i] = search;
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving searches", e);
        }
        return returnSearches;
    }

    /**
     * Adds the search criteria to the passed in search object.
     * 
     * @param search
     *            the search
     * @param hibernateSession
     *            the hibernate session
     * @param context
     *            the context
     * @param securitySession
     *            the security session
     * @throws BaseTeamsException the base teams exception
     */
    private void addCriteriaToSearch(Search search, final Session hibernateSession, StorageContext context,
            SecuritySession securitySession)
            throws BaseTeamsException {

        // retrieve the sort fields
        List<SearchSortField> sortFieldList = retrieveSortFields(search.getId(), hibernateSession);
        // retrieve the user conditions
        List<SearchCondition> conditionList = buildSearchList(hibernateSession, search.getId());
        // retrieve the fulltext conditions
        List<SearchFulltextCondition> fulltextConditionList = retrieveFulltextConditions(search.getId(), hibernateSession);
        
        search.setConditionList(conditionList);
        search.setFulltextConditionList(fulltextConditionList);
        search.setSortFieldList(sortFieldList);
        // add the container filter if there is one
        List<SearchContainerFilter> containerFilterList = retrieveContainerFilters(search.getId(), hibernateSession);
        // Only the first stored container filter is used; others are ignored.
        if (containerFilterList.size() > 0) {
            search.setContainerFilter(containerFilterList.get(0));
        }
        
        // add the external condition if there is one
        List externalConditionList = retrieveExternalConditions(search.getId(), context);
        // Only the first external condition is attached, in the SEARCH_ID order of the query.
        if (externalConditionList.size() > 0) {
            search.setExternalIndexCondition((SearchExternalIndexCondition) externalConditionList.get(0));
        }
        
        // add the candidate fields
        List<SearchElementReference> referenceList = retrieveCandidateFields(search.getId(), hibernateSession, context, securitySession);
        search.setCandidateFieldList(referenceList);
        // add the fixed conditions
        List<SearchCondition> fixedConditionList = retrieveFieldedConditions(ConditionListType.FIXED, search.getId(), hibernateSession);
        search.setFixedConditionList(fixedConditionList);
    }

    /**
     * Adds the search criteria to the passed in search configuration object.
     * 
     * @param config
     *            the search config
     * @param hibernateSession
     *            the hibernate session
     * @param context
     *            the context
     * @param securitySession
     *            the security session
     * @throws BaseTeamsException the base teams exception
     */
    private void addCriteriaToSearchConfiguration(SearchConfiguration config,
            final Session hibernateSession, StorageContext context,
            SecuritySession securitySession)
            throws BaseTeamsException {
        
        // retrieve the user group ids
        List<TeamsNumberIdentifier> userGroupIdList = retrieveUserGroupIds(config.getId(), hibernateSession);
        config.setUserGroupIdList(userGroupIdList);
        // add the candidate fields
        List<SearchElementReference> referenceList = retrieveCandidateFields(config.getId(), hibernateSession, context, securitySession);
        // add the fixed conditions
        List<SearchCondition> fixedConditionList = retrieveFieldedConditions(
                ConditionListType.FIXED, config.getId(), hibernateSession);
        // need to remove the tables from the candidate list that have already
        // been used in fixed tabular conditions
        config.getSearch().setCandidateFieldList(
                (filterTabularFieldsUsedInFixedConditions(referenceList, fixedConditionList)));
        config.getSearch().setFixedConditionList(fixedConditionList);
    }

    /**
     * Retrieves a search with criteria for the passed in searchId
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @param context
     *            the context
     * @param securitySession
	 *            the security session
     * @return Search the specified search
     * @throws BaseTeamsException
     *             the base teams exception
     */
    private Search getSearchWithCriteria(
            TeamsNumberIdentifier searchId, final Session hibernateSession, StorageContext context,
            SecuritySession securitySession)
            throws BaseTeamsException {
        Search search = null;
        SearchEntity searchEntity = null;
        Query query = null;
        try {
            query = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_SEARCH);
            query.setLong(0, searchId.getTeamsNumberId().longValue());
            searchEntity = (SearchEntity) query.uniqueResult();
            if (searchEntity != null) {
                search = searchEntity.getSearch();
                // copy the facet config id of the entity onto the search
                search.setFacetConfigId(searchEntity.getFacetConfigurationId());
                addCriteriaToSearch(search, hibernateSession, context, securitySession);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving search with criteria", e);
        }
        return search;
    }

    /**
     * Retrieves a search for the specified id with no associated criteria.
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @return Search the specified search.
     * @throws BaseTeamsException
     *             the base teams exception
     */
    private Search getSearchWithoutCriteria(
            TeamsNumberIdentifier searchId, final Session hibernateSession)
            throws BaseTeamsException {
        Search search = null;
        SearchEntity searchEntity = null;
        Query query = null;
        try {
            query = hibernateSession
                    .getNamedQuery(SearchEntityStorageManager.RETRIEVE_SEARCH);
            query.setLong(0, searchId.getTeamsNumberId().longValue());
            searchEntity = (SearchEntity) query.uniqueResult();
            if (searchEntity != null) {
                search = searchEntity.getSearch();
                // copy the facet config id of the entity onto the search
                search.setFacetConfigId(searchEntity.getFacetConfigurationId());
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving search without criteria", e);
        }
        return search;
    }

    /**
     * Saves the passed in search object.
     * 
     * @param search
     *            the search to save
     * @param storageContext
     *            the context
     * @param create
     *            whether to use save or update
     * @param isConfig
     *            whether or not the thing being saved is a search configuration.
     *            false means the thing being saved is a search.
     * @param isCustomConfig
     *            whether this is a custom config or not
     * @param facetConfigId
     *            the id of the corresponding facet configuration
     * @return the search to store
     * @throws BaseTeamsException
     */
    private SearchEntity saveTheSearch(
            Search search, StorageContext storageContext, boolean create, boolean isConfig, boolean isCustomConfig, TeamsNumberIdentifier facetConfigId)
            throws BaseTeamsException {

        if (isConfig) {
            log.debug("Saving the search configuration: " + search.getName());
        } else {
            log.debug("Saving the search: " + search.getName());
        }
        SearchEntity searchEntity = null;
        PreparedStatement ps = null;
        try {
            SearchConditionEntity searchConditionEntity = null;
            SearchFieldReferenceEntity fieldEntity = null;
            SearchTableFieldReferenceEntity tableFieldEntity = null;
            SearchScalarConditionEntity scalarEntity = null;
            SearchTabularConditionEntity tabularEntity = null;
            SearchTabularFieldConditionEntity tabularFieldEntity = null;
            SearchMetadataConditionEntity metadataEntity = null;
            final Session hibernateSession = storageContext.getHibernateSession();

            // With create set, a new entity is built and saved. Otherwise the stored entity is
            // loaded and its search is replaced, and a missing id is an error.
            if (create) {
            	searchEntity = new SearchEntity();
                searchEntity.setSearch(search);

                if (isConfig) {
                	searchEntity.setIsSearchConfiguration(true);
                    log.debug("Saving a new search configuration");
                } else {
                	searchEntity.setIsSearchConfiguration(false);
                    log.debug("Saving a new search");
                }
                searchEntity.setIsCustomConfig(isCustomConfig);
                hibernateSession.save(searchEntity);
            } else {
                log.debug("Updating a saved search");
                searchEntity = (SearchEntity) hibernateSession.get(
                        SearchEntity.class, search.getId().getTeamsNumberId());
                if (searchEntity == null) {
                    throw new BaseTeamsException(
                            "message.error.search.id.not.found",
                            "no saved search found with specified id [" + search.getId() + "]");
                }
                searchEntity.setSearch(search);
            }
            // set the facet config id
            searchEntity.setFacetConfigurationId( facetConfigId);
            if (isConfig) {
                log.debug("Just saved the search configuration, id = "
                        + search.getId());
            } else {
                log.debug("Just saved the search, id = " + search.getId());
            }
            // Flush before saving child rows so the search row exists in the database before rows
            // pointing at it are written.
            hibernateSession.flush();
            
            // store container filters
            SearchContainerFilter containerFilter = searchEntity.getSearch().getContainerFilter();
            if (containerFilter != null) {
                SearchContainerFilterEntity containerFilterEntity = 
                    new SearchContainerFilterEntity(containerFilter);
                containerFilterEntity.setSearchId(searchEntity.getId());
                hibernateSession.save(containerFilterEntity);
            }

            // save the candidate fields
            List<SearchElementReference> candidateList = searchEntity.getSearch()
                    .getCandidateFieldList();
            if (candidateList != null) {
                for (Iterator primary_iter = candidateList.iterator(); primary_iter
                        .hasNext();) {
                    SearchElementReference reference = 
                        (SearchElementReference) primary_iter.next();
                    if (reference instanceof SearchFieldReference) {
                        fieldEntity = new SearchFieldReferenceEntity(
                                (SearchFieldReference) reference);
                        fieldEntity.setSearchId(searchEntity.getId());
                        hibernateSession.save(fieldEntity);
                    } else if (reference instanceof SearchTableReference) {
                        List<SearchTableFieldReference> fieldList = 
                            ((SearchTableReference) reference)
                                .getTableFieldReferenceList();
                        for (Iterator sub_iter = fieldList.iterator(); sub_iter
                                .hasNext();) {
                            tableFieldEntity = new SearchTableFieldReferenceEntity(
                                    (SearchTableFieldReference) sub_iter.next());
                            tableFieldEntity.setSearchId(searchEntity.getId());
                            hibernateSession.save(tableFieldEntity);
                        }
                    } else {
                        // Only field and table references can be stored; any other element type
                        // stops the whole save.
                        throw new BaseTeamsException(
                                "message.error.search.database.operation",
                                "error saving search");
                    }
                }
            }

            // save the fixed criteria
            List<SearchCondition> fixedList = searchEntity.getSearch().getFixedConditionList();
            // One counter numbers fixed conditions and also the tabular field conditions nested
            // under them. For example, a scalar, then a table with two fields, gives sequences 1,
            // 2, 3, 4; the retrieval loop rebuilds the tables from this order.
            long fixedCounter = 1L;
            if (fixedList != null) {
                for (Iterator main_iter = fixedList.iterator(); main_iter
                        .hasNext();) {
                    SearchCondition condition = (SearchCondition) main_iter.next();
                    if (condition instanceof SearchScalarCondition) {
                        scalarEntity = new SearchScalarConditionEntity(
                                (SearchScalarCondition) condition);
                        scalarEntity.setSearchId(searchEntity.getId());
                        scalarEntity.setConditionSequence(new Long(fixedCounter++));
                        // The entity name passed to save selects the fixed mapping, so the same
                        // entity class can be stored as a fixed or as a user condition.
                        hibernateSession.save(
                                SearchEntityStorageManager.FIXED_SCALAR_ENTITY, scalarEntity);
                    } else if (condition instanceof SearchTabularCondition) {
                        tabularEntity = new SearchTabularConditionEntity(
                                (SearchTabularCondition) condition);
                        tabularEntity.setSearchId(searchEntity.getId());
                        tabularEntity.setConditionSequence(new Long(fixedCounter++));
                        hibernateSession.save(SearchEntityStorageManager.FIXED_TABULAR_ENTITY,
                                tabularEntity);
                        List<SearchTabularFieldCondition> fieldList = 
                            ((SearchTabularCondition) condition).getTabularFieldList();
                        for (Iterator sub_iter = fieldList.iterator(); sub_iter
                                .hasNext();) {
                            tabularFieldEntity = new SearchTabularFieldConditionEntity(
                                    (SearchTabularFieldCondition) sub_iter.next());
                            tabularFieldEntity.setSearchId(searchEntity.getId());
                            // Nested field conditions take the next number straight after their
                            // table, so on reload they follow the table and attach to it.
                            tabularFieldEntity.setConditionSequence(
                                    new Long(fixedCounter++));
                            // Each field condition gets its parent table's id so the stored row
                            // can be tied back to that table.
                            tabularFieldEntity.setMetadataTableId(
                                    tabularEntity.getMetadataTableId());
                            hibernateSession.save(
                                    SearchEntityStorageManager.FIXED_TABULAR_FIELD_ENTITY,
                                    tabularFieldEntity);
                        }
                    } else if (condition instanceof SearchMetadataCondition) {
                        metadataEntity = new SearchMetadataConditionEntity(
                                (SearchMetadataCondition) condition);
                        metadataEntity.setSearchId(searchEntity.getId());
                        metadataEntity.setConditionSequence(new Long(fixedCounter++));
                        hibernateSession.save(
                                SearchEntityStorageManager.FIXED_METADATA_ENTITY, metadataEntity);
                    } else {
                        // An unknown fixed condition type stops the save, so nothing after it in
                        // the list is stored.
                        throw new BaseTeamsException(
                                "message.error.search.database.operation",
                                "error saving search");
                    }
                }
            }

            // save the sort fields
            SearchSortField[] sortFields = searchEntity.getSearch().getSortFields();
            if (sortFields != null) {
                SearchSortFieldEntity searchSortFieldEntity;
                for (int i = 0; i < sortFields.length; i++) {
                    searchSortFieldEntity = new SearchSortFieldEntity(sortFields[i]);
                    searchSortFieldEntity.setSearchId(searchEntity.getId());
                    // Sort sequence is one-based and follows array order, so sort priority is kept
                    // across save and reload.
                    searchSortFieldEntity.setSortSequence(new Long(i + 1));
                    hibernateSession.save(searchSortFieldEntity);
                }
            }
            
            // save the fulltext conditions
            List ftConditions = searchEntity.getFulltextConditionList();
            if (ftConditions != null) {
                log.debug("About to save fulltext conditions, size = "
                        + ftConditions.size());
                SearchFulltextConditionEntity searchFulltextConditionEntity;
                Iterator ftIter = ftConditions.iterator();
                long ftCounter = 1L;
                while (ftIter.hasNext()) {
                    searchFulltextConditionEntity = (SearchFulltextConditionEntity) ftIter.next();
                    // Fulltext conditions are numbered from 1 in list order, separately from the
                    // other conditions.
                    searchFulltextConditionEntity.setSequenceNum(ftCounter++);
                    searchFulltextConditionEntity.setSearchId(searchEntity.getId());
                    hibernateSession.save(searchFulltextConditionEntity);
                }
            }

            // save the user conditions
            List<SearchCondition> conditionList = searchEntity.getSearch().getConditionList();
            if (conditionList != null) {
                Iterator iter = conditionList.iterator();
                SearchMetadataConditionEntity searchMetadataConditionEntity;
                SearchExternalIndexConditionEntity searchExternalIndexConditionEntity;
                SearchVocabularyConditionEntity searchVocabularyConditionEntity;
                log.debug("About to save conditions, size = "
                        + conditionList.size());
                long counter = 1L;
                while (iter.hasNext()) {
                    SearchCondition condition = (SearchCondition) iter.next();
                    if (condition instanceof SearchScalarCondition) {
                        scalarEntity = new SearchScalarConditionEntity(
                                (SearchScalarCondition) condition);
                        scalarEntity.setSearchId(searchEntity.getId());
                        scalarEntity.setConditionSequence(new Long(counter++));
                        searchConditionEntity = scalarEntity;
                        // The USER entity name stores this row as a user condition rather than a
                        // fixed one, although the class is the same.
                        hibernateSession.save(
                                SearchEntityStorageManager.USER_SCALAR_ENTITY, searchConditionEntity);
                    } else if (condition instanceof SearchTabularCondition) {
                        tabularEntity = new SearchTabularConditionEntity(
                                (SearchTabularCondition) condition);
                        tabularEntity.setSearchId(searchEntity.getId());
                        tabularEntity.setConditionSequence(new Long(counter++));
                        hibernateSession.save(
                                SearchEntityStorageManager.USER_TABULAR_ENTITY, tabularEntity);
                        List<SearchTabularFieldCondition> fieldList =
                            ((SearchTabularCondition) condition).getTabularFieldList();
                        for (Iterator sub_iter = fieldList.iterator(); sub_iter
                                .hasNext();) {
                            tabularFieldEntity = new SearchTabularFieldConditionEntity(
                                    (SearchTabularFieldCondition) sub_iter.next());
                            tabularFieldEntity.setSearchId(searchEntity.getId());
                            tabularFieldEntity.setConditionSequence(
                                    new Long(counter++));
                            tabularFieldEntity.setMetadataTableId(
                                    tabularEntity.getMetadataTableId());
                            hibernateSession.save(
                                    SearchEntityStorageManager.USER_TABULAR_FIELD_ENTITY,
                                    tabularFieldEntity);
                        }
                    } else if (condition instanceof SearchMetadataCondition) {
                        searchMetadataConditionEntity = new SearchMetadataConditionEntity(
                                (SearchMetadataCondition) condition);
                        searchMetadataConditionEntity.setConditionSequence(counter++);
                        searchMetadataConditionEntity.setSearchId(searchEntity.getId());
                        hibernateSession.save(
                                SearchEntityStorageManager.USER_METADATA_ENTITY, searchMetadataConditionEntity);
                    } else if (condition instanceof SearchExternalIndexCondition) {
                        searchExternalIndexConditionEntity = new SearchExternalIndexConditionEntity(
                                (SearchExternalIndexCondition) condition);
                        searchExternalIndexConditionEntity.setCreationType(searchEntity.getCreationType());
                        searchExternalIndexConditionEntity.setSearchId(searchEntity.getId());
                        // External conditions go through plain JDBC on the storage context's
                        // connection and not through the Hibernate session. The row id comes from
                        // the search component sequence.
                        final Connection conn = storageContext.getJDBCConnection();
                        ps = null;
                        try {
                            ps = conn.prepareStatement(SearchEntityStorageManager.STORE_EXTERNAL_CRITERIA);
                            ps.setLong(1,
                                    SequenceUtil.getNextValueInSequence(SearchEntityStorageManager.SEARCH_COMPONENT_SEQUENCE, conn));
                            ps.setLong(2, searchExternalIndexConditionEntity.getSearchId());
                            ps.setString(3, searchExternalIndexConditionEntity.getCreationType().toString());
                            // The criteria XML is written as a CLOB through the LOB helper and not
                            // with setString, so large documents fit in the column.
                            LobUtil.setClobAtColumn(conn, ps, 4, searchExternalIndexConditionEntity.getXmlData());
                            ps.setString(5, searchExternalIndexConditionEntity.getExternalSearchPluginId().toString());
                            
                            if(log.isDebugEnabled()) {
                                log.debug("Creating external search condition for search: ");
                                log.debug("Search Id: " + searchExternalIndexConditionEntity.getSearchId());
                                log.debug("Creation Type Id: " + searchExternalIndexConditionEntity.getCreationType().toString());
                                log.debug("XML Data: " + searchExternalIndexConditionEntity.getXmlData());
                                log.debug("Asset Index Plugin Id: " + searchExternalIndexConditionEntity.getExternalSearchPluginId().toString());
                            }
                            
                            ps.execute();
                        } finally {
                            if(ps != null) {
                                JDBCUtil.closeStatementWithoutSQLException(ps);
                            }
                        }
                    } else if (condition instanceof SearchVocabularyCondition) {
                        searchVocabularyConditionEntity = new SearchVocabularyConditionEntity(
                                (SearchVocabularyCondition) condition);
                        
                        searchVocabularyConditionEntity.setSearchId(searchEntity.getId());
                        hibernateSession.save(searchVocabularyConditionEntity);
                    } else {
                        throw new BaseTeamsException(
                                "message.error.search.database.operation",
                                "error saving search");
                    }
                }
            }
            // A final flush writes all queued child rows, so database errors show up here as
            // HibernateException and not at commit.
            hibernateSession.flush();
        } catch (SQLException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "SQLException saving search", e);
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "HibernateException saving search", e);
        } finally {
            // Closes the last external-condition statement. The inner finally has already closed
            // each statement, and ps may be null when no external condition was saved.
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        return searchEntity;
    }

    /**
     * Deletes all conditions associated with the specified search.
     * 
     * @param searchId
     *            the search id
     * @param hibernateSession
     *            the hibernate session
     * @param context
     *            the context
     * @throws BaseTeamsException the base teams exception
     */
    private void deleteSearchConditions(
            TeamsNumberIdentifier searchId, final Session hibernateSession, StorageContext context)
            throws BaseTeamsException {
        try {
            // Fulltext, user fielded, vocabulary and external conditions are deleted. Fixed
            // conditions are left to the caller.
            deleteFulltextConditions(hibernateSession, searchId);
            deleteFieldedConditions(ConditionListType.USER, hibernateSession, searchId);
            deleteVocabularyConditions(hibernateSession, searchId);
            deleteExternalConditions(context, searchId);
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error deleting search", e);
        }
    }

    /**
     * Deletes all vocabulary conditions associated with the specified search.
     * 
     * @param hibernateSession
     *            the hibernate session
     * @param searchId
     *            the search id
     */
    private void deleteVocabularyConditions(
            final Session hibernateSession, TeamsNumberIdentifier searchId) {

        Query hibernateQuery = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.RETRIEVE_VOCABULARY_CONDITIONS);
        hibernateQuery.setLong(0, searchId.getTeamsNumberId().longValue());
        List<SearchVocabularyConditionEntity> vcList = hibernateQuery.list();
        for (SearchVocabularyConditionEntity vocabularyEntity : vcList) {
            hibernateSession.delete(vocabularyEntity);
        }
    }

    /**
     * Deletes all fulltext conditions associated with the specified search.
     * 
     * @param hibernateSession the hibernate session
     * @param searchId the search id
     */
    private void deleteFulltextConditions(
            final Session hibernateSession, TeamsNumberIdentifier searchId) {

        Query hibernateQuery = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_FULLTEXT_CONDITIONS);
        hibernateQuery.setLong(0, searchId.getTeamsNumberId().longValue());
        List<SearchFulltextConditionEntity> fcList = hibernateQuery.list();
        for (SearchFulltextConditionEntity fulltextEntity : fcList) {
            hibernateSession.delete(fulltextEntity);
        }
    }

    /**
     * deletes external conditions from external_search_criteria table
     * 
     * @param storageContext the StorageContext
     * @param searchId the search id
     * @throws BaseTeamsException the base teams exception
     */
    private void deleteExternalConditions(StorageContext storageContext, TeamsNumberIdentifier searchId)
            throws BaseTeamsException {
        PreparedStatement ps = null;
        int rows = 0;
        try {
            // External criteria live outside the Hibernate mappings, so they are deleted with
            // plain SQL. Zero matching rows is not an error.
            ps = storageContext.getJDBCConnection().prepareStatement(DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY);
            ps.setLong(1, searchId.asLong());
            if(log.isDebugEnabled()) {
                log.debug("Executing SQL " + DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY + " with param " + searchId);
            }
            rows = ps.executeUpdate();
            if(log.isDebugEnabled()) {
                log.debug("Deleted " + rows + " rows");
            }
        } catch (SQLException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "Failed SQL: " + DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY,
                    e);
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
    }
    
    /**
     * Deletes all sort fields associated with the specified search.
     * 
     * @param hibernateSession
     *            the hibernate session
     * @param searchId
     *            the search id
     * @throws HibernateException
     *             the hibernate exception
     */
    private void deleteSortFields(final Session hibernateSession, TeamsNumberIdentifier searchId)
            throws HibernateException {
        Query hibernateQuery = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.RETRIEVE_SORT_FIELDS);
        hibernateQuery.setLong(0, searchId.getTeamsNumberId().longValue());
        final List<SearchSortFieldEntity> sortList = hibernateQuery.list();
        for (SearchSortFieldEntity sortFieldEntity : sortList) {
            hibernateSession.delete(sortFieldEntity);
        }
    }

    /**
     * Deletes the container filters associated with the specified search.
     * 
     * @param hibernateSession
     *            the hibernate session
     * @param searchId
     *            the search id
     * @throws HibernateException
     *             the hibernate exception
     */
    private void deleteContainerFilter(Session hibernateSession, TeamsNumberIdentifier searchId)
            throws HibernateException {
        Query hibernateQuery = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.RETRIEVE_CONTAINER_FILTER);
        hibernateQuery.setLong(0, searchId.getTeamsNumberId().longValue());
        final List<SearchContainerFilterEntity> filterList = hibernateQuery.list();
        for (SearchContainerFilterEntity containerFilterEntity : filterList) {
            hibernateSession.delete(containerFilterEntity);
        }
    }

    /**
     * Deletes the candidate fields associated with the specified Search.
     * 
     * @param hibernateSession
     *            the hibernate session
     * @param searchId
     *            the search id
     * @throws HibernateException
     *             the hibernate exception
     */
    private void deleteCandidateFields(Session hibernateSession, TeamsNumberIdentifier searchId)
            throws HibernateException {
        Query hibernateQuery = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.RETRIEVE_CANDIDATE_FIELDS);
        // Named parameter "searchId", the same value as PARAMETER_SEARCH_ID.
        hibernateQuery.setLong("searchId", searchId.getTeamsNumberId().longValue());
        final List<SearchFieldReferenceEntity> fieldList = hibernateQuery.list();
        for (SearchFieldReferenceEntity referenceEntity : fieldList) {
            hibernateSession.delete(referenceEntity);
        }
    }

    /**
     * Deletes the fielded conditions associated with the specified Search.
     * 
     * @param listType
     *            indicates which type of conditions to retrieve - fixed conditions or
     *            user-defined conditions
     * @param hibernateSession
     *            the hibernate session
     * @param searchId
     *            the search id
     * @throws HibernateException
     *             the hibernate exception
     */
    private void deleteFieldedConditions(
            ConditionListType listType, Session hibernateSession, TeamsNumberIdentifier searchId)
            throws HibernateException {
        Query hibernateQuery;
        if (listType == ConditionListType.FIXED) {
            hibernateQuery = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_FIXED_CONDITIONS);
        } else {
            hibernateQuery = hibernateSession.getNamedQuery(SearchEntityStorageManager.RETRIEVE_USER_CONDITIONS);
        }
        hibernateQuery.setLong(0, searchId.getTeamsNumberId().longValue());
        final List<SearchConditionEntity> conditionList = hibernateQuery.list();
        for (SearchConditionEntity conditionEntity : conditionList) {
            // The entity name from the list type (FIXED or USER) picks the mapping used for the
            // delete, matching how the rows were saved.
            hibernateSession.delete(listType.toString(), conditionEntity);
        }
    }

    /**
     * Deletes the user group ids associated with the specified configuration.
     * 
     * @param hibernateSession
     *            the hibernate session
     * @param configId
     *            the config id
     * @throws HibernateException the hibernate exception
     */
    private void deleteUserGroupIds(Session hibernateSession, TeamsNumberIdentifier configId)
            throws HibernateException {
        Query hibernateQuery = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.RETRIEVE_USER_GROUP_IDS);
        hibernateQuery.setLong(0, configId.getTeamsNumberId().longValue());
        final List<UserGroupIdEntity> userGroupIdList = hibernateQuery.list();
        for (UserGroupIdEntity userGroupIdEntity : userGroupIdList) {
            hibernateSession.delete(userGroupIdEntity);
        }
    }

    /**
     * Builds a list of the user conditions and vocabulary conditions for the
     * specified search.
     * 
     * @param hibernateSession
     *            the hibernate session
     * @param searchId
     *            the search id
     * @return List the list of conditions for the specified search
     * @throws BaseTeamsException the base teams exception
     */
    private static List<SearchCondition> buildSearchList(
            final Session hibernateSession,
            TeamsNumberIdentifier searchId) throws BaseTeamsException {
        List<SearchCondition> conditionList = 
            retrieveFieldedConditions(ConditionListType.USER,
                searchId, hibernateSession);
        List<SearchVocabularyCondition> vocabularyList =
            retrieveVocabularyConditions(searchId, hibernateSession);
        for (Iterator vocabularyIterator = vocabularyList.iterator(); vocabularyIterator
                .hasNext();) {
            SearchVocabularyCondition searchVocabularyCondition = 
                (SearchVocabularyCondition) vocabularyIterator.next();
            // Vocabulary conditions are added after the fielded conditions, so they come last in
            // the list.
            conditionList.add(searchVocabularyCondition);
        }
        return conditionList;
    }

    /**
     * Retrieves the search configuration for the specified id.
     * 
     * @param searchConfigurationId
     *            the search configuration id
     * @param session
     *            the client session object
     * @param hibernateSession
     *            the hibernate session
     * @param context
     *            the context
     * @param getCriteriaFlag
     *            the get criteria flag
     * @return SearchConfiguration
     * @throws BaseTeamsException the base teams exception
     */
    private SearchConfiguration getSearchConfiguration(
            TeamsNumberIdentifier searchConfigurationId,
            SecuritySession session, final Session hibernateSession, StorageContext context,
            boolean getCriteriaFlag)
            throws BaseTeamsException {
        SearchConfiguration searchConfiguration = null;
        Query query = null;
        
        try {
            // Administrators get the configuration by id alone. Other users are also matched by
            // user id and, when they have any, restricted fields.
            if(session.isSystemAdministrator()) {
                query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_ADMIN);
                query.setLong(PARAMETER_SEARCH_ID, searchConfigurationId.getTeamsNumberId().longValue());
            } else {
                final List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session);
                if(restrictedFieldList != null && !restrictedFieldList.isEmpty()) {
                    query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_NONADMIN_FILTERED);
                    query.setLong(PARAMETER_SEARCH_ID, searchConfigurationId.getTeamsNumberId().longValue());
                    query.setString(PARAMETER_USER_ID, session.getUserId().asString());
                    query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
                } else {
                    query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_NONADMIN);
                    query.setLong(PARAMETER_SEARCH_ID, searchConfigurationId.getTeamsNumberId().longValue());
                    query.setString(PARAMETER_USER_ID, session.getUserId().asString());
                }
            }
            
            SearchEntity searchEntity = (SearchEntity) query.uniqueResult();
            
            if (searchEntity != null) {
                Search search = searchEntity.getSearch();
                searchConfiguration = new SearchConfiguration();
                searchConfiguration.setSearch(this.cloneSearchForSearchConfiguration(search));
                searchConfiguration.setId(search.getId());
                searchConfiguration.setName(search.getName());
                searchConfiguration.setDescription(search.getDescription());
                searchConfiguration.setIsCustomConfig(searchEntity.getIsCustomConfig());
                // if the getCriteria flag is set then go get the rest of the
                // stuff
                if (getCriteriaFlag) {
                    addCriteriaToSearchConfiguration(searchConfiguration,
                            hibernateSession, context, session);
                }
                // add the facet config id
                searchConfiguration.setFacetConfigurationId(searchEntity.getFacetConfigurationId());
                
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving search configuration with criteria", e);
        }
        return searchConfiguration;
    }

    /**
     * If there are any tabular fields in the candidate field list that have the tabular field data fixed
     * we need to remove them from the candidate field list
     *
     * @param referenceList the list to be filtered
     * @param fixedConditionList the list of fixed conditions
     * @return the filtered list
     */
    private List<SearchElementReference> filterTabularFieldsUsedInFixedConditions(
            List<SearchElementReference> referenceList, List<SearchCondition> fixedConditionList) {
        final List<TeamsIdentifier> tableList = new ArrayList<TeamsIdentifier>();
        for(SearchCondition condition : fixedConditionList) {
            if(condition instanceof SearchTabularCondition) {
                SearchTabularCondition tabularCondition = (SearchTabularCondition)condition;
                tableList.add(tabularCondition.getMetadataTableId());
            }
        }
        
        // With no fixed tables the list is returned unchanged. Otherwise the given list is changed
        // in place and also returned.
        if(tableList.size() == 0)
            return referenceList;
        
        SearchTableReference tableReference;
        for(Iterator referenceIterator = referenceList.iterator(); referenceIterator.hasNext();) {
            SearchElementReference reference = (SearchElementReference)referenceIterator.next();
            if(reference instanceof SearchTableReference) {
                tableReference = (SearchTableReference)reference;
                final TeamsIdentifier tableId = tableReference.getTableId();
                for(TeamsIdentifier fixedTableId : tableList) {
                    if(fixedTableId.equalsId(tableId)) {
                        log.debug("Dropping candidate fields from table: " + tableId);
                        // Removal goes through the iterator, so the list can be changed during the
                        // loop without a ConcurrentModificationException.
                        referenceIterator.remove();
                        break;
                    }
                        
                }
            }
        }
        
        return referenceList;
    }

    /**
     * To implement SOLR metadata indexing
     * Keep track of the action(add/modify/delete) that happened to metadata field definition(e.g. Text, Vocabulary etc.)
     * 
     * @param modelId indicates field ID
     * @param status  indicates field action(add/modify/delete)
     * @param context indicates the context
     */
    
    public void setIndexPriMetadata(Long modelId, String status, StorageContext context)
    {
        PreparedStatement ps = null;
        try {
            Connection connection = context.getJDBCConnection();
            // Building the query
            ps = connection.prepareStatement(SearchEntityStorageManager.STORE_PRI_METADATA);
            ps.setLong(1, modelId);
            ps.setString(2, status);
            if (log.isDebugEnabled())
            {
                log.debug("... adding SOLR PRI metadata for modelId " + modelId +status);
            }
            ps.execute();
        } catch (SQLException sql) {
            // Failures are only logged. The caller gets no error and the status row may be
            // missing.
            log.error(sql);
        }
        catch (BaseTeamsException sql) {
          log.error(sql);
      } finally {
            if (ps != null)
                try {
                   // Clears any batch before closing. A failure here is logged and the statement
                   // is still closed.
                   ps.clearBatch();
                } catch (SQLException se) {
                    log.warn("Unable to clear the prepared statement batch: " + se, se);
                }
                JDBCUtil.closeStatementWithoutSQLException(ps);
        }
       
    }
    
    
    /**
     * Creates a facet configuration.
     * 
     * @param facetConfig
     *            the facet configuration to save
     * @param context
     *            the context
     * @param securitySession
     *            the client session object
     * @return the saved facet configuration
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public FacetConfiguration createFacetConfiguration(
            FacetConfiguration facetConfig, StorageContext context,
            SecuritySession securitySession) throws BaseTeamsException {
        final boolean debug = log.isDebugEnabled();
        final boolean info = log.isInfoEnabled();
        if (debug) {
            log.debug("Saving facet configuration: " + facetConfig.getName()
                    + "...");
        }
        final FacetConfigurationEntity facetConfigurationEntity = new FacetConfigurationEntity();
        facetConfigurationEntity.setFacetConfiguration(facetConfig);
        try {
            context.getHibernateSession().save(facetConfigurationEntity);
            context.getHibernateSession().flush();

            // Save all FacetFieldRequests
            if (facetConfig.getId() != null && facetConfig.getFacetFieldRequestList() != null) {
                addFacetFieldConfigurations(facetConfig.getId(),
                        facetConfig.getFacetFieldRequestList(), context);
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not create Facet configuration", e);
        }
        if (info)
        {
            StringBuffer msg = new StringBuffer("Facet Configuration ");
            msg.append(facetConfig.getName());
            msg.append(" was saved by ");
            msg.append(securitySession.getUserId());
            log.info(msg.toString());
        }            
        if (debug) {
            log.debug(">>createFacetConfiguration()");
        }
        return facetConfigurationEntity.getFacetConfiguration();
    }

    /**
     * Updates the facet configuration.
     * 
     * @param facetConfig
     *            the configuration to update
     * @param context
     *            the context
     * @param securitySession
     *            the client session object
     * @return the updated facet configuration
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public FacetConfiguration updateFacetConfiguration(
            FacetConfiguration facetConfig, StorageContext context,
            SecuritySession securitySession) throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();

        // Delete the FacetFieldRequests
        try {
            // Fields are deleted and flushed before the configuration is updated, then inserted
            // again from the request list, so stored fields always match the list.
            deleteFacetFields(hibernateSession, facetConfig.getId());
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not update facet configuration", e);
        }

        if (log.isDebugEnabled()) {
            log.debug("Updating facet configuration: " + facetConfig.getName()
                    + "...");
        }

        // Update facet configuration
        FacetConfigurationEntity facetConfigurationEntity = null;
        try {
            // load returns a proxy and does not check existence; a missing id fails when the
            // entity is first used, as a HibernateException.
            facetConfigurationEntity = (FacetConfigurationEntity) hibernateSession
                    .load(FacetConfigurationEntity.class, facetConfig.getId()
                            .asLong());

            facetConfigurationEntity.setFacetConfiguration(facetConfig);
            hibernateSession.update(facetConfigurationEntity);
            hibernateSession.flush();

            // Save all FacetFieldRequests
            if (facetConfig.getId() != null && facetConfig.getFacetFieldRequestList() != null) {
                addFacetFieldConfigurations(facetConfig.getId(), facetConfig
                        .getFacetFieldRequestList(), context);
            }

        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not update Facet configuration...", e);
        }
        StringBuffer msg = new StringBuffer("Facet Configuration ");
        msg.append(facetConfig.getName());
        msg.append(" was updated by ");
        msg.append(securitySession.getUserId());

        log.info(msg.toString());

        if (log.isDebugEnabled()) {
            log.debug(">>updateFacetConfiguration()");
        }
        return facetConfigurationEntity.getFacetConfiguration();
    }

    /**
     * Deletes a configuration for the passed in configId.
     * 
     * @param configId
     *            the id of the configuration to delete
     * @param context
     *            the context
     * @param securitySession
     *            the client session object
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public void deleteFacetConfiguration(TeamsNumberIdentifier configId,
            StorageContext context, SecuritySession securitySession) throws BaseTeamsException {
        final boolean debug = log.isDebugEnabled();
        final boolean info = log.isInfoEnabled();
        if (debug) {
            log.debug("Deleting facet configuration: " + configId + "...");
        }

        try {
            final Session hibernateSession = context.getHibernateSession();
            FacetConfigurationEntity facetConfigurationEntity = (FacetConfigurationEntity) hibernateSession
                    .load(FacetConfigurationEntity.class, configId.asLong());

            hibernateSession.delete(facetConfigurationEntity);
            hibernateSession.flush();

        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "could not delete Facet configuration", e);
        }
        if (info)
        {
            StringBuffer msg = new StringBuffer("Facet Configuration ");
            msg.append(configId);
            msg.append(" was deleted by ");
            msg.append(securitySession.getUserId());
            log.info(msg.toString());
        }            
        if (debug) {
            log.debug(">>deleteFacetConfiguration()");
        }
    }

    /**
     * Locks the facet configuration with the specified id. Subsequent attempts to lock it by a different user will fail.
     * 
     * @param configId
     *            the id of the configuration to lock
     * @param context
     *            the context
     * @param securitySession
     *            the client session object
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public void lockFacetConfiguration(
            TeamsNumberIdentifier configId, StorageContext context, SecuritySession securitySession)
            throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();
        long sessionId = securitySession.getId();
        String currentUserId = securitySession.getUserId().asString();
        FacetConfigurationEntity entity = null;
        try {
            // determine if the facet configuration is locked
            entity = (FacetConfigurationEntity) hibernateSession
                    .get(FacetConfigurationEntity.class, configId
                            .getTeamsNumberId());
            if (entity == null) {
                if (log.isDebugEnabled()) {
                    log.debug("LockFacetConfiguration - Facet Configuration ["
                            + configId + "] does not exist.");
                }
                throw new BaseTeamsException(
                        "message.error.search.data.not.found",
                        "the Facet configuration primary key [" + configId
                                + "] does not exist.");
            }

            // The lock is held on the facet configuration object inside the entity. Lock-holder
            // rules match lockSearch.
            Long lockingId = entity.getFacetConfiguration().getLockingSession();
            if (lockingId != null) {
                String lockUserId = this.getFacetLockUserId(context,
                        configId.getTeamsNumberId());
                if (lockUserId != null
                        && !lockUserId.equals(currentUserId)) {
                    Map data = new HashMap();
                    data.put("Facet Configuration Id", configId);
                    data.put("Current User Id", currentUserId);
                    throw new BaseTeamsException(
                            "message.error.search.is.locked.by.another.user",
                            "The Facet Configuration is locked by a different user.",
                            data);
                } else if (lockUserId != null && lockUserId.equals(currentUserId)) {
                    if (log.isDebugEnabled()) {
                        log.debug("LockFacetConfiguration - Facet Configuration ["
                                + configId
                                + "] is already locked by current user ["
                                + lockUserId + "].");
                    }
                    // if the locking user is the current user, this is ok - keep going
                }
            }
            // lock the facet configuration
            entity.getFacetConfiguration().setLockingSession(new Long(sessionId));
            hibernateSession.save(entity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) {
                log.debug("LockFacetConfiguration - Succeeded for Facet Configuration ["
                        + configId + "].");
            }
        } catch (HibernateException e) {
            Map data = new HashMap();
            data.put("Facet Configuration Id", configId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error locking Facet configuration", data, e);
        }
    }

    /**
     * Unlocks the facet configuration with the specified id.
     * 
     * @param configId
     *            the id of the facet configuration to unlock
     * @param securitySession
     *            the security session
     * @param context
     *            the context
     * @throws BaseTeamsException the base teams exception
     */
    public void unlockFacetConfiguration(
            TeamsNumberIdentifier configId, StorageContext context, SecuritySession securitySession)
            throws BaseTeamsException {

        final Session hibernateSession = context.getHibernateSession();
        if (log.isDebugEnabled()) {
            log
                    .debug("UnLockFacetConfiguration - Attempting unlock of Facet Configuration["
                            + configId + "]...");
        }
        try {
            // get the facet configuration entity
            FacetConfigurationEntity facetConfigurationEntity = null;
            facetConfigurationEntity = (FacetConfigurationEntity) hibernateSession
                    .get(FacetConfigurationEntity.class, configId.getTeamsNumberId());
            if (facetConfigurationEntity == null) {
                throw new BaseTeamsException(
                        "message.error.search.data.not.found",
                        "LockFacetConfiguration - Facet Configuration ["
                                + configId + "] does not exist.");
            }
            final String currentUserId = securitySession.getUserId().asString();

            Long lockingId = facetConfigurationEntity.getFacetConfiguration().getLockingSession();
            if (lockingId == null) {
                if (log.isDebugEnabled()) {
                    log
                            .debug("UnLockFacetConfiguration - Facet Configuration ["
                                    + configId
                                    + "] is not locked. Nothing to do.");
                }
                return;
            }
            final String lockUserId = getFacetLockUserId(context, configId
                    .getTeamsNumberId());
            // A lock whose session has no client_sessions row gives a null user id here and is
            // treated as stale, so it may be cleared.
            if (lockUserId == null || lockUserId.equals(currentUserId)) {
                // fine
            } else if (securitySession.isSystemAdministrator()) {
                        // fine
            } else {
                Map data = new HashMap();
                data.put("Facet Configuration Id", configId);
                data.put("Current User Id", currentUserId);
                data.put("Lock User Id", lockUserId);
                throw new BaseTeamsException(
                        "message.error.search.is.locked.by.another.user",
                        "the user trying to unlock the Facet configuration is different that user who locked the Facet configuration",
                        data);
            }
            // we are good - unlock the Facet configuration
            facetConfigurationEntity.getFacetConfiguration().setLockingSession(null);
            hibernateSession.update(facetConfigurationEntity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) {
                log.debug("UnLockFacetConfiguration - Unlock of Facet Configuration ["
                                + configId + "] succeeded.");
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error unlocking facet configuration", e);
        }
    }

    /**
     * Retrieve a facet configuration by Id.
     * 
     * @param facetConfigurationId
     *            the id of the facet configuration to retrieve
     * @param context
     *            the context
     * @param securitySession
     *            the client session object
     * @return the retrieved facet configuration
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public FacetConfiguration retrieveFacetConfigurationById(
            TeamsNumberIdentifier facetConfigurationId, StorageContext context,
            SecuritySession securitySession) throws BaseTeamsException {
        FacetConfiguration returnFacetConfig = null;
        final Session hibernateSession = context.getHibernateSession();
        final Query query = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.RETRIEVE_FACET_CONFIG_BY_ID);
        try {
            // Bound by name "id" as a long.
            query.setLong("id", facetConfigurationId.asLong().longValue());
            FacetConfigurationEntity facetConfigurationEntity = (FacetConfigurationEntity) query
                    .uniqueResult();
            if (facetConfigurationEntity == null)
                return null;

            returnFacetConfig = facetConfigurationEntity.getFacetConfiguration();
            if (returnFacetConfig == null)
                return returnFacetConfig;
            returnFacetConfig.setFacetFieldRequestList(retrieveFacetFieldsFromConfig(
                    facetConfigurationId, context, securitySession));

        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving facet configuration by id", e);
        }
        return returnFacetConfig;
    }

    /**
     * Retrieve a facet configuration by name.
     * 
     * @param facetConfigurationName
     *            the name of the facet configuration to retrieve
     * @param context
     *            the context
     * @param securitySession
     *            the security session
     * @return the retrieved facet configuration
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public FacetConfiguration retrieveFacetConfigurationByName(
            String facetConfigurationName, StorageContext context,
            SecuritySession securitySession) throws BaseTeamsException {
        FacetConfiguration returnFacetConfig = null;
        final Session hibernateSession = context.getHibernateSession();
        final Query query = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.RETRIEVE_FACET_CONFIG_BY_NAME);
        try {
            query.setParameter("name", facetConfigurationName);
            FacetConfigurationEntity facetConfigurationEntity = (FacetConfigurationEntity) query
                    .uniqueResult();
            
            if (facetConfigurationEntity == null){
                return null;
                
            }
            returnFacetConfig = facetConfigurationEntity.getFacetConfiguration();
            if (returnFacetConfig == null) {
                return returnFacetConfig;
}
            returnFacetConfig.setFacetFieldRequestList(retrieveFacetFieldsFromConfig(
                    returnFacetConfig.getId(), context, securitySession));

        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving facet configuration by name", e);
        }
        return returnFacetConfig;
    }

    /**
     * Lookup a list of Facet Configurations.
     * 
     * @param getChildrenFlag
     *            whether to return the children of each the configurations
     * @param context
     *            the context of the api
     * @param securitySession
     *            the security session
     * @return List the list of facet configurations retrieved
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public List<FacetConfiguration> retrieveFacetConfigurations(
            Boolean getChildrenFlag, StorageContext context,
            SecuritySession securitySession) throws BaseTeamsException {
        List<FacetConfiguration> returnFacetConfigsList = new ArrayList<FacetConfiguration>();
        final Session hibernateSession = context.getHibernateSession();
        Query query = null;
        FacetConfiguration facetConfiguration;
        try {
            query = hibernateSession
                    .getNamedQuery(SearchEntityStorageManager.RETRIEVE_ALL_FACET_CONFIGS);
            final List<FacetConfigurationEntity> entityList = query.list();
            for (FacetConfigurationEntity facetConfigEntity : entityList) {
                facetConfiguration = facetConfigEntity.getFacetConfiguration();
                if (facetConfiguration == null)
                    continue;

                // A null flag is treated as false, so children are loaded only when the flag is
                // TRUE.
                if (getChildrenFlag == null || !getChildrenFlag) {
                    // no children -> just add it to the list
                    returnFacetConfigsList.add(facetConfiguration);
                    continue;
                }

                facetConfiguration
                        .setFacetFieldRequestList(retrieveFacetFieldsFromConfig(
                                facetConfiguration.getId(), context,
                                securitySession));
                returnFacetConfigsList.add(facetConfiguration);
            }
        } catch (HibernateException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving facet configuration list", e);
        }

        return returnFacetConfigsList;
    }

    /**
     * Returns the userId that is locking the passed in facet id.
     * 
     * @param context
     *            the context object
     * @param facetId
     *            the id to check
     * @return String null means not locked by anyone, otherwise is the userId
     *         of the lock holder.
     * @throws BaseTeamsException
     *             if there is a problem communicating with the database
     */
    public String getFacetLockUserId(StorageContext context, long facetId)
            throws BaseTeamsException {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try {
            final Connection conn = context.getJDBCConnection();
            // determine which user has the facet configuration locked
            String stmtStr = "select cs.user_id "
                    + "from client_sessions cs, FACET_CONFIGS f "
                    + "where f.id = ? "
                    + "and f.LOCKING_SESSION = cs.session_id";
            if (log.isDebugEnabled()) {
                log.debug("getFacetLockUserId - Query: " + stmtStr);
            }
            stmt = conn.prepareStatement(stmtStr);
            stmt.setLong(1, facetId);
            rset = stmt.executeQuery();
            if (rset.next()) {
                String userId = rset.getString(1);
                if (log.isDebugEnabled()) {
                    log.debug("getFacetLockUserId - returns userid [" + userId
                            + "].");
                }
                return userId;
            } else {
                if (log.isDebugEnabled()) {
                    log.debug("GetFacetLockUserId - returns userid [null]. "
                            + "User Group was not locked.");
                }
                return null;
            }
        } catch (SQLException e) {
            throw new BaseTeamsException(
                    "message.error.search.database.operation",
                    "error retrieving user that has facet locked", e);
        } finally {
            // close the statement and result set
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rset);
        }
    }

    /**
     * Deletes the facet fields associated with the specified facet configuration.
     * 
     * @param hibernateSession
     *            the hibernate session
     * @param configId
     *            the config id
     * @throws HibernateException the hibernate exception
     */
    private void deleteFacetFields(
            final Session hibernateSession, TeamsNumberIdentifier configId)
            throws HibernateException {

        if (log.isDebugEnabled()) {
            log.debug("Deleting facet fields from facet configuration: "
                    + configId + "...");
        }
        Query query = hibernateSession
                .getNamedQuery(SearchEntityStorageManager.DELETE_FACET_FIELDS_BY_CONFIG_ID);

        // A bulk HQL delete skips the session cache, so facet field entities already loaded in
        // this session are not updated by it.
        query.setLong(PARAM_CONFIG_ID, configId.asLong().longValue())
                .executeUpdate();
        hibernateSession.flush();
    }

    /**
     * Retrieve the facet fields associated with the specified facet configuration.
     * 
     * @param configId
     *            the facet configuration id
     * @param context
     *            the context
     * @param securitySession
     *            the security session
     * @return List the list of facet field requests associated with the specified facet configuration.
     * @throws BaseTeamsException the base teams exception
     */
    public List<FacetFieldRequest> retrieveFacetFieldsFromConfig(
            TeamsNumberIdentifier configId, StorageContext context,
            SecuritySession securitySession) throws BaseTeamsException {
        List<FacetFieldRequest> facetFields = new ArrayList<FacetFieldRequest>();
        final Session hibernateSession = context.getHibernateSession();
        Query query = null;

        if (securitySession.isSystemAdministrator()) {
            query = hibernateSession
                    .getNamedQuery(SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_CONFIG_ID);
            query.setLong(PARAM_CONFIG_ID, configId.asLong().longValue());
        } else {
            final List<TeamsIdentifier> restrictedFieldList = SearchUtil
                    .getAllRestrictedMetadataFieldsForUserList(context, securitySession);
            if (restrictedFieldList != null && !restrictedFieldList.isEmpty()) {
                query = hibernateSession
                        .getNamedQuery(SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_CONFIG_ID_FILTERED);
                query.setLong(PARAM_CONFIG_ID, configId.asLong().longValue());
                query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST,
                        restrictedFieldList);
            } else {
                query = hibernateSession
                        .getNamedQuery(SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_CONFIG_ID);
                query.setLong(PARAM_CONFIG_ID, configId.asLong().longValue());
            }
        }
        FacetFieldRequest facetFieldRequest;
        // Non-administrators with restricted fields get the filtered query; everyone else gets
        // every field of the configuration.
        List<FacetFieldEntity> facetFieldEntities = query.list();
        if (facetFieldEntities != null) {
            for (FacetFieldEntity facetFieldEntity : facetFieldEntities) {
                facetFieldRequest = null;
                if (facetFieldEntity instanceof FacetSimpleFieldEntity)
                    facetFieldRequest = (FacetSimpleFieldRequest) facetFieldEntity
                            .getFacetFieldRequest();
                else if (facetFieldEntity instanceof FacetNumericRangeFieldEntity)
                    facetFieldRequest = (FacetNumericRangeFieldRequest) facetFieldEntity
                            .getFacetFieldRequest();
                else if (facetFieldEntity instanceof FacetDateRangeFieldEntity)
                    facetFieldRequest = (FacetDateRangeFieldRequest) facetFieldEntity
                            .getFacetFieldRequest();
                else if (facetFieldEntity instanceof FacetCascadingFieldEntity)
                    facetFieldRequest = (FacetCascadingFieldRequest) facetFieldEntity
                            .getFacetFieldRequest();
                // Unknown entity subtypes still add their request as it is, so no stored field is
                // dropped.
                if (facetFieldRequest != null)
                    facetFields.add(facetFieldRequest);
                else
                    facetFields.add(facetFieldEntity.getFacetFieldRequest());
            }
        }
        return facetFields;
    }

    /**
     * Creation of FacetFieldEntities
     * 
     * @param configId
     *            the id
     * @param facetFields
     *            the fields list
     * @param context
     *            the context
     * @throws BaseTeamsException
     *             the base teams exception
     */
    public void addFacetFieldConfigurations(TeamsNumberIdentifier configId,
            List<FacetFieldRequest> facetFields, StorageContext context) throws BaseTeamsException {
        final Session hibernateSession = context.getHibernateSession();
        // Sequence starts at 1 and follows list order. It increases only for the four known
        // request types; others are skipped and get no number.
        Long sequence = 1L;
        FacetFieldEntity facetFieldEntity;
        for (FacetFieldRequest facetFieldRequest : facetFields) {
            facetFieldEntity = null;
            if (facetFieldRequest instanceof FacetSimpleFieldRequest) {
                facetFieldEntity = new FacetSimpleFieldEntity(
                        (FacetSimpleFieldRequest) facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                // The entity name picks the mapping for each facet type.
                hibernateSession.save(SIMPLE_ENTITY, facetFieldEntity);
            } else if (facetFieldRequest instanceof FacetNumericRangeFieldRequest) {
                facetFieldEntity = new FacetNumericRangeFieldEntity(
                        (FacetNumericRangeFieldRequest) facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(NUMERIC_ENTITY, facetFieldEntity);
            } else if (facetFieldRequest instanceof FacetDateRangeFieldRequest) {
                facetFieldEntity = new FacetDateRangeFieldEntity(
                        (FacetDateRangeFieldRequest) facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(DATE_ENTITY, facetFieldEntity);
            } else if (facetFieldRequest instanceof FacetCascadingFieldRequest) {
                facetFieldEntity = new FacetCascadingFieldEntity(
                        (FacetCascadingFieldRequest) facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(CASCADING_ENTITY, facetFieldEntity);
            }
            // Flush after each field, so an insert failure shows up at the field that caused it.
            hibernateSession.flush();
        }
    }

    /**
     * Copies only the fields a configuration needs. The lists are passed by reference and not
     * copied. Name, id, description, conditions and sort fields are left unset.
     */
    private Search cloneSearchForSearchConfiguration(Search search) {
        Search clonedSearch = new Search();
        
        //  copy only what is needed over to the search configuration
        clonedSearch.setCandidateFieldList(search.getCandidateFieldList());
        clonedSearch.setFixedConditionList(search.getFixedConditionList());
        clonedSearch.setKeywordSearchAllowed(search.isKeywordSearchAllowed());
        clonedSearch.setPluginId(search.getPluginId());
        clonedSearch.setValidSearchContextList(search.getValidSearchContextList());
        clonedSearch.setCreateUserId(search.getCreateUserId());
        clonedSearch.setCreateDate(search.getCreateDate());
        clonedSearch.setUpdateUserId(search.getUpdateUserId());
        clonedSearch.setUpdateDate(search.getUpdateDate());
        clonedSearch.setLockingSessionId(search.getLockingSessionId());
        clonedSearch.setIsPublic(search.isPublic());
        clonedSearch.setFavorite(search.isFavorite());
        clonedSearch.setLegacyModelId(search.getLegacyModelId());
        clonedSearch.setCreationType(search.getCreationType());
        clonedSearch.setDefaultOperator(search.getDefaultOperator());
        clonedSearch.setFacetConfigId(search.getFacetConfigId());
        
        return clonedSearch;
    }


}
