package com.eldanex.server.search.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.sql.SqlUtil;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchCondition;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchConstants;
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
import com.eldanex.search.facet.FacetCascadingFieldRestriction;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.facet.FacetDateIntervalFieldRequest;
import com.eldanex.search.facet.FacetDateIntervalFieldRestriction;
import com.eldanex.search.facet.FacetDateRangeFieldRequest;
import com.eldanex.search.facet.FacetDateRangeFieldRestriction;
import com.eldanex.search.facet.FacetFieldRequest;
import com.eldanex.search.facet.FacetFieldRestriction;
import com.eldanex.search.facet.FacetNumericIntervalFieldRequest;
import com.eldanex.search.facet.FacetNumericIntervalFieldRestriction;
import com.eldanex.search.facet.FacetNumericRangeFieldRequest;
import com.eldanex.search.facet.FacetNumericRangeFieldRestriction;
import com.eldanex.search.facet.FacetSimpleFieldRequest;
import com.eldanex.search.facet.FacetSimpleFieldRestriction;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.HibernateUtil;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.LobUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.entity.util.TeamsIdUtil;
import com.eldanex.server.search.entity.facet.FacetCascadingFieldEntity;
import com.eldanex.server.search.entity.facet.FacetCascadingFieldRestrictionEntity;
import com.eldanex.server.search.entity.facet.FacetConfigurationEntity;
import com.eldanex.server.search.entity.facet.FacetDateIntervalFieldEntity;
import com.eldanex.server.search.entity.facet.FacetDateIntervalFieldRestrictionEntity;
import com.eldanex.server.search.entity.facet.FacetDateRangeFieldEntity;
import com.eldanex.server.search.entity.facet.FacetDateRangeFieldRestrictionEntity;
import com.eldanex.server.search.entity.facet.FacetFieldEntity;
import com.eldanex.server.search.entity.facet.FacetFieldRestrictionEntity;
import com.eldanex.server.search.entity.facet.FacetNumericIntervalFieldEntity;
import com.eldanex.server.search.entity.facet.FacetNumericIntervalFieldRestrictionEntity;
import com.eldanex.server.search.entity.facet.FacetNumericRangeFieldEntity;
import com.eldanex.server.search.entity.facet.FacetNumericRangeFieldRestrictionEntity;
import com.eldanex.server.search.entity.facet.FacetSimpleFieldEntity;
import com.eldanex.server.search.entity.facet.FacetSimpleFieldRestrictionEntity;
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

public class SearchEntityStorageManager
{
    private static final Log log = LogFactory.getLog(SearchEntityStorageManager.class);

    private static final SearchEntityStorageManager instance = new SearchEntityStorageManager();
    
    // the name entity bean query to get all the fulltext conditions for a particular search
    private static final String RETRIEVE_FULLTEXT_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FULLTEXT_CONDITIONS";
 
    private static final String DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY = "delete from EXTERNAL_SEARCH_CRITERIA where SEARCH_ID = ?";
    

	// the name of the entity bean query to get all the vocabulary conditions for a particular search
    private static final String RETRIEVE_VOCABULARY_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_VOCABULARY_CONDITIONS";
        
    // the name of the entity bean query to get the sort fields for a particular search
    private static final String RETRIEVE_SORT_FIELDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SORT_FIELDS";
    
    // the name of the entity bean query to retrieve the container filter for a particular search
    private static final String RETRIEVE_CONTAINER_FILTER = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_CONTAINER_FILTER";
    
    // the name of the entity bean query to retrieve the candidate fields for a particular search
    private static final String RETRIEVE_CANDIDATE_FIELDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_CANDIDATE_FIELDS";
    private static final String RETRIEVE_CANDIDATE_FIELDS_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_CANDIDATE_FIELDS_FILTERED";
        
    // the name of the entity bean query to get a particular non-filtered search for a particular user
    private static final String RETRIEVE_SEARCH = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH";
    
    // the name of the entity bean query to get all the private searches for a particular user
    
	private static final String RETRIEVE_PRIVATE_SEARCHES =
			"com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCHES";
	// the name of the entity bean query to get all the public searches
    private static final String RETRIEVE_PUBLIC_SEARCHES = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCHES";
    
    // the name of the entity bean query to get all searches for a particular user
    private static final String RETRIEVE_ALL_SEARCHES = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCHES";
    
    private static final String RETRIEVE_SEARCHES_BY_IDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCHES_BY_IDS";
    
    // the name of the entity bean query to get all the filtered private searches for a particular user
    private static final String RETRIEVE_PRIVATE_SEARCHES_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCHES_FILTERED";
    
    // the name of the entity bean query to get all the filtered public searches
    private static final String RETRIEVE_PUBLIC_SEARCHES_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCHES_FILTERED";

    // the name of the entity bean query to get all the filtered searches for a particular user
    private static final String RETRIEVE_ALL_SEARCHES_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCHES_FILTERED";
    
    private static final String RETRIEVE_SEARCHES_BY_IDS_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCHES_BY_IDS_FILTERED";
    
    // the name of the entity bean query to get the count of private searches with a particular name
    private static final String RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME";
    
    // the name of the entity bean query to get the count of public searches with a particular name
    private static final String RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME";
    
    // the name of the entity bean query to get the count of search configurations with a particular name
    private static final String RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME";
    
    // the name of the entity bean query to get the count of private searches with a particular name and id
    private static final String RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME_ID";
    
    // the name of the entity bean query to get the count of public searches with a particular name and id
    private static final String RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME_ID";
    
    // the name of the entity bean query to get the count of search configurations with a particular name and id
    private static final String RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME_ID";
    
    // the jdbc query to get the rows from the external index search condition db table 
    private static final String RETRIEVE_EXTERNAL_CRITERIA 
    	= "select SEARCH_CRITERIA, ASSET_INDEX_PLUGIN_ID from EXTERNAL_SEARCH_CRITERIA where SEARCH_ID = ? " 
    				+ "order by SEARCH_ID";
    
    private static final String STORE_EXTERNAL_CRITERIA = "insert into EXTERNAL_SEARCH_CRITERIA(ID, SEARCH_ID, CREATION_TYPE_ID, SEARCH_CRITERIA, ASSET_INDEX_PLUGIN_ID) values (?,?,?,?,?)";

    // the name of the entity bean query to get a list of all search configurations that reference a specific metadata field
    private static final String RETRIEVE_SEARCH_CONFIGS_BY_FIELD = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIGS_BY_FIELD";

    // the name of the entity bean query to get a list of all saved searches that reference a specific fixed field
    private static final String RETRIEVE_SAVED_SEARCHES_BY_FIXED_FIELD = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SAVED_SEARCHES_BY_FIXED_FIELD";

    // the name of the entity bean query to get a list of all saved searches that reference a specific user field
    private static final String RETRIEVE_SAVED_SEARCHES_BY_USER_FIELD = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SAVED_SEARCHES_BY_USER_FIELD";

    // the name of the entity bean query to get a list of all search configurations if the user is an administrator
    private static final String RETRIEVE_ALL_SEARCH_CONFIGS_ADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCH_CONFIGS_ADMIN";

    // the name of the entity bean query to get a list of all search configurations if the user is a non-administrator
    private static final String RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN";

    // the name of the entity bean query to get a list of all search configurations if the user is a non-administrator
    // with restrictions applied for a subset of the metadata fields
    private static final String RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN_FILTERED";

    // the name of the entity bean query to get a single search configuration is the user is an administrator
    private static final String RETRIEVE_SEARCH_CONFIG_ADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_ADMIN";

    // the name of the entity bean query to get a single search configuration is the user is a non-administrator with no
    // restrictions applied to any metadata fields
    private static final String RETRIEVE_SEARCH_CONFIG_NONADMIN = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_NONADMIN";

    // the name of the entity bean query to get a single search configuration is the user is a non-administrator with
    // a subset of the metadata fields restricted
    private static final String RETRIEVE_SEARCH_CONFIG_NONADMIN_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_SEARCH_CONFIG_NONADMIN_FILTERED";

    // the name of the entity bean query to retrieve the user group ids for a particular search
    private static final String RETRIEVE_USER_GROUP_IDS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_USER_GROUP_IDS";

    // the name of the entity bean query to retrieve the fixed conditions for a particular search
    private static final String RETRIEVE_FIXED_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FIXED_CONDITIONS";

    // the name of the entity bean query to retrieve the user conditions for a particular search
    private static final String RETRIEVE_USER_CONDITIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_USER_CONDITIONS";
    
    // the name of the entity bean query to retrieve the facet restrictions for a particular search
    private static final String RETRIEVE_FACET_RESTRICTIONS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_RESTRICTIONS";

    // query parameters
    private static final String PARAMETER_SEARCH_NAME = "searchName";
    private static final String PARAMETER_SEARCH_ID = "searchId";
    private static final String PARAMETER_CREATE_USER_ID = "createUserId";
    private static final String PARAMETER_USER_ID = "userId";
    private static final String PARAMETER_FIELD_ID = "fieldId";
    private static final String PARAMETER_RESTRICTED_FIELD_LIST = "restrictedFieldList";

	// the name of the sequence (just like an oracle sequence) for search and search element ids
    private static final String SEARCH_COMPONENT_SEQUENCE = "search_component_seq";

    /**
     * This class is used to identify whether the condition list is the fixed or user list
     */
    public enum ConditionListType {FIXED,USER}

    // the entity names used for saving and retrieving the various search objects
    // fixed list objects
    private static final String FIXED_SCALAR_ENTITY = "FIXED_SCALAR_ENTITY";
    private static final String FIXED_TABULAR_ENTITY = "FIXED_TABULAR_ENTITY";
    private static final String FIXED_TABULAR_FIELD_ENTITY = "FIXED_TABULAR_FIELD_ENTITY";
    private static final String FIXED_METADATA_ENTITY = "FIXED_METADATA_ENTITY";
    // user list objects
    private static final String USER_SCALAR_ENTITY = "USER_SCALAR_ENTITY";
    private static final String USER_TABULAR_ENTITY = "USER_TABULAR_ENTITY";
    private static final String USER_TABULAR_FIELD_ENTITY = "USER_TABULAR_FIELD_ENTITY";
    private static final String USER_METADATA_ENTITY = "USER_METADATA_ENTITY";
    private static final String USER_FULLTEXT_ENTITY = "USER_FULLTEXT_ENTITY";

    // facet configuration queries
    private static final String RETRIEVE_FACET_CONFIG_BY_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_CONFIG_BY_ID";
    private static final String RETRIEVE_FACET_CONFIG_BY_NAME = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_CONFIG_BY_NAME";
    private static final String RETRIEVE_ALL_FACET_CONFIGS = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_ALL_FACET_CONFIGS";
    private static final String RETRIEVE_FACET_FIELDS_BY_CONFIG_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_CONFIG_ID";
    private static final String RETRIEVE_FACET_FIELDS_BY_CONFIG_ID_FILTERED = "com.eldanex.server.search.entity.SearchEntityStorageManager.RETRIEVE_FACET_FIELDS_BY_CONFIG_ID_FILTERED";
    private static final String DELETE_FACET_FIELDS_BY_CONFIG_ID = "com.eldanex.server.search.entity.SearchEntityStorageManager.DELETE_FACET_FIELDS_BY_CONFIG_ID";

    // facet field entity names
    private static final String SIMPLE_ENTITY = "SIMPLE_FACET_ENTITY";
    private static final String DATE_ENTITY = "DATE_FACET_ENTITY";
    private static final String DATE_INTERVAL_FIELD_ENTITY = "DATE_INTERVAL_FIELD_ENTITY";
    private static final String NUMERIC_ENTITY = "NUMERIC_FACET_ENTITY";
    private static final String NUMERIC_INTERVAL_FIELD_ENTITY = "NUMERIC_INTERVAL_FIELD_ENTITY";
    private static final String CASCADING_ENTITY = "CASCADING_FACET_ENTITY";
    private static final String PARAM_CONFIG_ID = "configId";

    private static final String STORE_PRI_METADATA = "insert into INDEX_PRI_METADATA(MODEL_ID,STATUS) values (?,?)";

    // private constructor to enforce singleton method
    private SearchEntityStorageManager(){}

    /**
     * Determines the single instance of the SearchEntityStorageManager.
     *
     * @return The SearchEntityStorageManager.
     */
    public static final SearchEntityStorageManager getInstance(){return instance;}

    /**
     * Saves the supplied search.
     * 
     * @param search - search
     * @param storageContext - storage context to use in saving process
     * @param session - the session of the user saving the search
     * @throws BaseTeamsException - on any errors while saving the search
     * @returns Search - the saved search
     */
    public Search saveSearch(
    			Search search,
    			StorageContext storageContext,
    			SecuritySession session)
	throws BaseTeamsException
    {
        boolean debug = log.isDebugEnabled();
        boolean info = log.isInfoEnabled();
        if (debug) log.debug("Saving search: " + search.getName() + "...");

        // save the search
        // as long as this is not search configuration it can't be custom config
        SearchEntity searchEntity = saveTheSearch(search, storageContext, true, false, false, search.getFacetConfigId());

        if (info)
        {
            StringBuffer msg = new StringBuffer("Search ");
            msg.append(search.getName()).append(" was saved by ").append(session.getUserId());
            log.info(msg.toString());
        }
        if (debug) log.debug(">>saveSearch()");
        return searchEntity.getSearch();
    }

    /**
     * Saves the supplied search configuration.
     *
     * @param config - search configuration
     * @param storageContext - storage context to use in saving process
     * @param session - the session of the user saving the search configuration
     * @throws BaseTeamsException - on any errors while saving the search configuration
     * @returns SearchConfiguration - the saved search configuration
     */
    public SearchConfiguration saveConfig(
    				SearchConfiguration config,
    				StorageContext storageContext,
    				SecuritySession session)
	throws BaseTeamsException
    {
        boolean debug = log.isDebugEnabled();
        boolean info = log.isInfoEnabled();
        if (debug) log.debug("Saving search configuration: " + config.getName() + "...");

        // save the search
        SearchEntity searchEntity = saveTheSearch(config.getSearch(), storageContext, true, true, config.getIsCustomConfig(), config.getFacetConfigurationId());

        // now save the facet config id
        searchEntity.setFacetConfigurationId(config.getFacetConfigurationId());
     // now save user group id list
        List<TeamsNumberIdentifier> userGroupIdList = config.getUserGroupIdList();
        if (debug) log.debug("About to save user group id list, size = " + userGroupIdList.size());
        try
        {
            Iterator<TeamsNumberIdentifier> idIter = userGroupIdList.iterator();
            TeamsNumberIdentifier id;
            UserGroupIdEntity userGroupIdEntity;
            while( idIter.hasNext())
            {
                id = idIter.next();
                // One row is added for each group id, with no check for duplicates.
                // updateSearchConfiguration deletes the old rows first; a new configuration starts
                // with none.
                userGroupIdEntity = new UserGroupIdEntity(id.asLong());
                userGroupIdEntity.setConfigId(searchEntity.getId());
                storageContext.getHibernateSession().save(userGroupIdEntity);
            }
            storageContext.getHibernateSession().flush();
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "could not create search configuration", e);
        }

        if (info)
        {
            StringBuffer msg = new StringBuffer("Search Configuration ");
            msg.append(config.getName()).append(" was saved by ").append(session.getUserId());
            log.info(msg.toString());
        }
        if (debug) log.debug(">>saveConfig()");
        SearchConfiguration newConfig = new SearchConfiguration();
        // The returned configuration is built from a clone, so criteria that were saved but not
        // copied by the clone are not in the result.
        newConfig.setSearch(cloneSearchForSearchConfiguration(searchEntity.getSearch()));
        newConfig.setId(searchEntity.getSearch().getId());
        newConfig.setName(searchEntity.getSearch().getName());
        newConfig.setDescription(searchEntity.getSearch().getDescription());
        newConfig.setUserGroupIdList(config.getUserGroupIdList());
        newConfig.setFacetConfigurationId(searchEntity.getFacetConfigurationId());
        return newConfig;
    }


    /**
     * Retrieves the search associated with the supplied searchId.
     * <P>
     * Note: if there is no search with the supplied id then a null value is returned.  In addition,
     * a search that the supplied user does not own is not retrieved.</p>
     *
     * @param searchId - id of the search to retrieve
     * @param getCriteriaFlag - if true search criteria will be retrieved
     * @param session - the session of the user trying to retrieve the search
     * @param context - the application context used in the retrieval
     * @returns Search - the saved search
     * @throws BaseTeamsException - if an error occurred while retrieving the search
     */
    public Search retrieveSearch(
    		TeamsNumberIdentifier searchId,
    		boolean getCriteriaFlag,
    		SecuritySession session,
    		StorageContext context)
	throws BaseTeamsException
    {
    	log.trace(">>retrieveSearch()");
    	Session hibernateSession = context.getHibernateSession();
    	Search search = null;

    	// determine whether criteria is to be retrieved
    	if(getCriteriaFlag){
    		search = getSearchWithCriteria(searchId, hibernateSession, context, session);
    	}
    	else
    	{
    		search = getSearchWithoutCriteria(searchId, hibernateSession, session);
    	}
    	log.trace("<<retrieveSearch()");        
    	return search;
    }    

    /**
     * Retrieves the searches associated with the supplied searchIds.
     * <P>
     * Note: ids that do not match a search do not produce an entry in the result.</p>
     *
     * @param searchIds - ids of the searches to retrieve.  If no ids are supplied the filter is applied.
     * @param typeFilter - type of search(s) to retrieve (applies only if no ids are supplied)
     * @param retrievalType - determines what aspects of the search are retrieved.
     * @param session - the session of the user trying to retrieve the searches
     * @param context - the application context used in the retrieval
     * @returns Search[] - the saved searches
     * @throws BaseTeamsException - if an error occurred while retrieving the searches
     */
    public Search[] retrieveSearches(
    							TeamsNumberIdentifier[] searchIds,
    							String typeFilter,
                                SearchConstants.SaveSearchRetrievalType retrievalType,
    							SecuritySession session,
    							StorageContext context)
	throws BaseTeamsException
    {
        
        log.trace(">>retrieveSearches()");
    	Session hibernateSession = context.getHibernateSession();
        Search[] searches = null;

        // check to see if search ids are supplied
        // if so then retrieve by id
        Collection<SearchEntity> searchList = null;
        // Explicit ids take priority and typeFilter is ignored. A null or empty array falls back
        // to filtering by type.
        if((searchIds != null) && (searchIds.length > 0)){
        	// determine whether filtering is necessary
        	boolean needRestrictionFiltering = false;
    		// get the list of restricted field ids
        	List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session);
    		// need to filter field references (candidate and sort) if result is not null and is not empty
    		// and user is a not system administrator
            if (!session.isSystemAdministrator() &&
            	restrictedFieldList != null && 
            	!restrictedFieldList.isEmpty()){
            	needRestrictionFiltering = true;
    		}

        	try{
        		Query query = null;
        		// need to apply field reference filtering
        		if(needRestrictionFiltering){
        	    	query = hibernateSession.getNamedQuery(RETRIEVE_SEARCHES_BY_IDS_FILTERED);
        			searchList = HibernateUtil.retrieveEntitiesByIdFiltered(searchIds, restrictedFieldList, query);

        		}
        		else{
	            	query = hibernateSession.getNamedQuery(RETRIEVE_SEARCHES_BY_IDS);
        			searchList = HibernateUtil.retrieveEntitiesById(searchIds, query);
        		}
		        searches = new Search[searchList.size()];
		        int i = 0;
		        for(SearchEntity searchEntity : searchList)
		        {
		        	Search newSearch = searchEntity.getSearch();
		        	// retrieve the search criteria if appropriate
	            	if (retrievalType.compareTo(SearchConstants.SaveSearchRetrievalType.FULL) == 0){
	                    addCriteriaToSearch(newSearch, hibernateSession, context, session);
	            	}
	            	else if (retrievalType.compareTo(SearchConstants.SaveSearchRetrievalType.SORT_CONDITIONS) == 0){
	            		addSortCriteriaToSearch(newSearch, hibernateSession, context, session);
	            	}
	            	// set the facet configuration
	            	newSearch.setFacetConfigId(searchEntity.getFacetConfigurationId());
		        	searches[i++] = newSearch;
		        }	            
	        }
	        catch(HibernateException e)
		    {
	            throw new BaseTeamsException("message.error.search.database.operation", "could not retrieve searches", e);
		    }
        }
        // no ids supplied
        // apply the filter
        else{
            searches = retrieveSearchesByType(typeFilter, retrievalType, session, context);
        }
        
    	log.trace("<<retrieveSearches()");        
        return searches;
    }    
    
 
    /**
     * Updates the search in the database.
     *
     * @param search - search to update
     * @param context - storage context to use in updating process
     * @param session - the session of the user updating the search
     * @returns search - updated search
     * @throws BaseTeamsException - on any errors while updating the search
     */
    public Search updateSearch(
    						Search search,
    						StorageContext context,
    						SecuritySession session)
    throws BaseTeamsException
    {
    	Session hibernateSession = context.getHibernateSession();
    	SearchEntity searchEntity = null;
    	try{

    		// if there are search criteria then delete all existing then add the new ones
    		if(search.hasConditions() || search.getContainerFilter() != null){
				// delete all the old conditions for the search
				deleteSearchConditions(search.getId(), hibernateSession, context);
				// delete the container filter
				deleteContainerFilter(hibernateSession, search.getId());
				// delete candidate fields
				deleteCandidateFields(hibernateSession, search.getId());
				// delete fixed conditions (if any)
				deleteFieldedConditions(ConditionListType.FIXED, hibernateSession, search.getId());
				// delete facet restrictions
				deleteFacetRestrictions(hibernateSession, search.getId());
    		}

    		// Old sort fields are removed only when new ones are supplied. A search updated with
    		// no sort fields keeps its previous ones.
    		if (search.hasSortFields()){
    			// delete the sort fields
    			deleteSortFields(hibernateSession, search.getId());    			
    		}
				
			// save the updated search
			// it cannot be a search configuration
			searchEntity = saveTheSearch(search, context, false, false, false, search.getFacetConfigId());
			hibernateSession.flush();
	    }
	    catch(HibernateException e)
	    {
            throw new BaseTeamsException("message.error.search.database.operation", "could not update search", e);
	    }
	    return searchEntity.getSearch();
    }

    /**
     * Updates the search configuration in the database.  This procedure deletes all existing candidate fields and
     * fixed conditions used during a search.
     *
     * @param config - search configuration to update
     * @param storageContext - storage context to use in updating process
     * @param session - the session of the user updating the search configuration
     * @returns Search - updated search configuration
     * @throws BaseTeamsException - on any errors while updating the search configuration
     */
    public SearchConfiguration updateSearchConfiguration(
    							SearchConfiguration config,
                                StorageContext storageContext,
                                SecuritySession session)
 	    throws BaseTeamsException
    {
    	Session hibernateSession = storageContext.getHibernateSession();
    	SearchEntity searchEntity = null;
    	try{
    		// delete all the candidate fields and fixed conditions for the search
    		deleteCandidateFields(hibernateSession, config.getSearch().getId());
   			deleteFieldedConditions(ConditionListType.FIXED, hibernateSession, config.getSearch().getId());
			// delete the existing user group ids
			deleteUserGroupIds(hibernateSession, config.getId());

			// save the updated search configuration
			searchEntity = saveTheSearch(config.getSearch(), storageContext, false, true, config.getIsCustomConfig(), config.getFacetConfigurationId());
            List<TeamsNumberIdentifier> userGroupIdList = config.getUserGroupIdList();
            if (log.isDebugEnabled()) log.debug("About to update user group id list, size = " + userGroupIdList.size());
            try
            {
	            Iterator<TeamsNumberIdentifier> idIter = userGroupIdList.iterator();
	            TeamsNumberIdentifier id;
	            UserGroupIdEntity userGroupIdEntity;
	            while( idIter.hasNext())
	            {
	                id = idIter.next();
	                userGroupIdEntity = new UserGroupIdEntity(id.asLong());
                    userGroupIdEntity.setConfigId(searchEntity.getId());
	                storageContext.getHibernateSession().save(userGroupIdEntity);
	            }
	            hibernateSession.flush();
	        }
            catch(HibernateException e)
            {
	            throw new BaseTeamsException("message.error.search.database.operation", "could not create search configuration", e);
	        }

	    }
	    catch(HibernateException e)
	    {
            throw new BaseTeamsException("message.error.search.database.operation", "could not update advanced search configuration", e);
	    }
        // now build up the returned search configuration object
        
        SearchConfiguration newConfig = new SearchConfiguration();
        newConfig.setSearch(cloneSearchForSearchConfiguration(searchEntity.getSearch()));
        newConfig.setId(searchEntity.getSearch().getId());
        newConfig.setName(searchEntity.getSearch().getName());
        newConfig.setDescription(searchEntity.getSearch().getDescription());
        newConfig.setUserGroupIdList(config.getUserGroupIdList());
        return newConfig;
    }

    /**
     * Deletes the supplied search.
     *
     * @param searchId - id of the search to delete
     * @param context - storage context to use in deleting search
     * @param session - the session of the user deleting the search
     * @throws BaseTeamsException - on any errors while deleting the search
     */
    public void deleteSearch(
    			TeamsNumberIdentifier searchId,
    			StorageContext context,
    			SecuritySession session)
	throws BaseTeamsException
    {
    	Session hibernateSession = context.getHibernateSession();
    	SearchEntity toDelete = null;
    	
    	try
    	{
    		// retrieve the search from the database and then delete
    		// don't need search criteria so don't call retrieveSearch()
    		toDelete = hibernateSession.get(SearchEntity.class, searchId.getTeamsNumberId());
    		
    		hibernateSession.delete(toDelete);
    		hibernateSession.flush();
    	}
    	catch(HibernateException e)
	    {
    		throw new BaseTeamsException("message.error.search.database.operation", "could not delete search", e);
		}
    }

    /**
     * Locks the specified search
     *
     * @param searchId - id of the search to lock
     * @param context - storage context to use in locking search
     * @param session - the session of the user locking the search
     * @throws BaseTeamsException - on any errors while locking search
     */
    public void lockSearch(
                TeamsNumberIdentifier searchId,
                StorageContext context,
                SecuritySession session)
    throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        long sessionId = session.getId();
        String currentUserId = session.getUserId().asString();
        
    	SearchEntity entity = null;
    	
        try
        {
            entity = hibernateSession.get(SearchEntity.class, searchId.getTeamsNumberId());
	        if (entity == null)
	        {
	            if (log.isDebugEnabled()) log.debug("LockSearch - Search [" + searchId + "] does not exist.");
	            throw new BaseTeamsException("message.error.search.id.not.found", "no saved search found with specified id [" + searchId + "]");
	        }
            // Locking checks the lock owner by user id, not by session id. The same user in a new
            // session takes the lock over, and the locking session id is replaced with the current
            // one.
            Long lockingId = entity.getLockingSessionId();
            if (lockingId != null)
            {
                String lockUserId = getSearchLockUserId(context, searchId.getTeamsNumberId());
                // If the locking session no longer matches any row in client_sessions, lockUserId
                // is null and the lock is simply taken over.
                if (lockUserId != null && !lockUserId.equals(currentUserId))
                {
                    Map data = new HashMap();
                    data.put("Search Id", searchId);
                    data.put("Current User Id", currentUserId);
                    throw new BaseTeamsException("message.error.search.is.locked.by.another.user", "The Search is locked by a different user.", data);
                }
                if (lockUserId != null && lockUserId.equals(currentUserId))
                {
                    if (log.isDebugEnabled()) log.debug("LockSearch - Search [" + searchId + "] is already locked by current user [" + lockUserId + "].");
                }
            }
            // make sure this is not a search configuration
            if (entity.getIsSearchConfiguration()){
            	throw new BaseTeamsException("message.error.search.lock.saved", "The search id is for a search configuration - not for a saved search ", searchId);
            }
            entity.setLockingSessionId(new Long(sessionId));
            hibernateSession.save(entity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) log.debug("LockSearch - Succeeded for Search [" + searchId + "].");
        }
        catch(HibernateException e)
        {
            Map data = new HashMap();
            data.put("Search Id", searchId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException("message.error.search.database.operation", "error locking search", data,  e);
        }
    }
    
    /**
     * Locks the specified search configuration.  This action prevents multiple users from
     * editing the search configuration at the same time.
     *
     * @param configId - id of the search configuration to lock
     * @param context - storage context to use in locking the search configuration
     * @param session - the session of the user locking the search configuration
     * @throws BaseTeamsException - on any errors while locking the search configuration
     */
    public void lockSearchConfiguration(
                TeamsNumberIdentifier configId,
                StorageContext context,
                SecuritySession session)
    throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        long sessionId = session.getId();
        String currentUserId = session.getUserId().asString();

    	SearchEntity entity = null;

        try
        {
            entity = hibernateSession.get(SearchEntity.class, configId.getTeamsNumberId());
	        if (entity == null)
	        {
	            if (log.isDebugEnabled()) log.debug("LockSearchConfiguration - Search Configuration [" + configId + "] does not exist.");
	            throw new BaseTeamsException("message.error.search.data.not.found", "the search configuration primary key [" + configId + "] does not exist.");
	        }
            Long lockingId = entity.getLockingSessionId();
            if (lockingId != null)
            {
                String lockUserId = getSearchLockUserId(context, configId.getTeamsNumberId());
                if (lockUserId != null && !lockUserId.equals(currentUserId)){
                    Map data = new HashMap();
                    data.put("Search Configuration Id", configId);
                    data.put("Current User Id", currentUserId);
                    throw new BaseTeamsException("message.error.search.is.locked.by.another.user", "The Search Configuration is locked by a different user.", data);
                }
                if (lockUserId != null && lockUserId.equals(currentUserId)){
                    if (log.isDebugEnabled()) log.debug("LockSearchConfiguration - Search Configuration [" + configId + "] is already locked by current user [" + lockUserId + "].");
                }
            }
            // make sure this is a search configuration
            if (!entity.getIsSearchConfiguration()){
            	throw new BaseTeamsException("message.error.search.lock.saved", "The search configuration id is for a saved search - not for a search configuration ", configId);
            }
            entity.setLockingSessionId(new Long(sessionId));
            hibernateSession.save(entity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) log.debug("LockSearchConfiguration - Succeeded for Search Configuration [" + configId + "].");
        }
        catch(HibernateException e)
        {
            Map data = new HashMap();
            data.put("Search Configuration Id", configId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException("message.error.search.database.operation", "error locking search configuration", data, e);
        }
    }

    /**
     * Unlocks the specified search.  If the search is locked by another the user an exception is thrown
     * unless the session user belongs to the system administrator group (in which case the
     * lock is released.)
     *
     * @param searchId - id of the search to unlock
     * @param context - storage context to use in unlocking search
     * @param session - the session of the user unlocking the search
     * @throws BaseTeamsException - on any errors while unlocking search
     */
    public void unlockSearch(
    				TeamsNumberIdentifier searchId,
                    StorageContext context,
                    SecuritySession session)
		    throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
        if (log.isDebugEnabled()) log.debug("UnLockSearch - Attempting unlock of Search [" + searchId + "]...");
		try
		{
            SearchEntity searchEntity = null;
	        searchEntity = hibernateSession.get(SearchEntity.class, searchId.getTeamsNumberId());
	        if (searchEntity == null)
	        {
	            throw new BaseTeamsException("message.error.search.data.not.found", "LockSearch - Search [" + searchId + "] does not exist.");
	        }
            String currentUserId = session.getUserId().asString();
            // Let's make sure that it's really locked first
            String lockUserId = getSearchLockUserId(context, searchId.getTeamsNumberId());
            // Unlocking a search decides whether it is locked only from the client_sessions join.
            // A locking session with no session row is treated as not locked and is left set.
            if (lockUserId == null)
            {
                if (log.isDebugEnabled()) log.debug("UnLockSearch - Search [" + searchId + "] is not locked. Nothing to do.");
                return;
            }
            // Is the user that locked this search the same as the current user?
            if (!lockUserId.equals(currentUserId) && !session.isSystemAdministrator())
            {
                Map data = new HashMap();
                data.put("Search Id", searchId);
                data.put("Current User Id", currentUserId);
                data.put("Lock User Id", lockUserId);
                throw new BaseTeamsException("message.error.search.is.locked.by.another.user", "the user trying to unlock the search is different that user who locked the search", data);
            }
            // make sure this is a search - not a search configuration
            if (searchEntity.getIsSearchConfiguration()){
            	throw new BaseTeamsException("message.error.search.unlock.saved", "The search id is for search configuration - not for a saved search ", searchId);
            }
            searchEntity.setLockingSessionId(null);
            hibernateSession.save(searchEntity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) log.debug("UnLockSearch - Unlock of Search [" + searchId + "] succeeded.");
            
		}catch(HibernateException e)
		{
            throw new BaseTeamsException("message.error.search.database.operation", "error unlocking search", e);
		}
	}

    /**
     * Unlocks the specified search configuration.  If the search is locked by another the user an exception is thrown
     * unless the session user belongs to the system administrator group (in which case the
     * lock is released.)
     *
     * @param configId - id of the search configuration to unlock
     * @param context - storage context to use in unlocking the search configuration
     * @param session - the session of the user unlocking the search configuration
     * @throws BaseTeamsException - on any errors while unlocking search configuration
     */
    public void unlockSearchConfiguration(
            TeamsNumberIdentifier configId,
            StorageContext context,
            SecuritySession session)
    throws BaseTeamsException
	{
		Session hibernateSession = context.getHibernateSession();
        if (log.isDebugEnabled()) log.debug("UnLockSearchConfiguration - Attempting unlock of Search Configuration[" + configId + "]...");
		try
		{
            SearchEntity searchEntity = null;
	        searchEntity = hibernateSession.get(SearchEntity.class, configId.getTeamsNumberId());
	        if (searchEntity == null)
	        {
	            throw new BaseTeamsException("message.error.search.data.not.found", "LockSearchConfiguration - Search Configuration [" + configId + "] does not exist.");
	        }
            String currentUserId = session.getUserId().asString();
            // Let's make sure that it's really locked first
            Long lockingId = searchEntity.getLockingSessionId();
            if (lockingId == null)
            {
                if (log.isDebugEnabled()) log.debug("UnLockSearchConfiguration - Search Configuration [" + configId + "] is not locked. Nothing to do.");
                return;
            }
            // A locking session with no row in client_sessions gives a null user id; such a stale
            // lock may be cleared.
            String lockUserId = getSearchLockUserId(context, configId.getTeamsNumberId());
            // Is the user that locked this search configuration the same as the current user?
            if (lockUserId != null && !lockUserId.equals(currentUserId) && !session.isSystemAdministrator())
            {
                Map data = new HashMap();
                data.put("Search Configuration Id", configId);
                data.put("Current User Id", currentUserId);
                data.put("Lock User Id", lockUserId);
                throw new BaseTeamsException("message.error.search.is.locked.by.another.user", "the user trying to unlock the search configuration is different that user who locked the search configuration", data);
            }
            // make sure this is a search configuration
            if (!searchEntity.getIsSearchConfiguration()){
            	throw new BaseTeamsException("message.error.search.unlock.saved", "The search configuration id is for a saved search - not for a search configuration ", configId);
            }
            searchEntity.setLockingSessionId(null);
            hibernateSession.save(searchEntity);
            hibernateSession.flush();
            if (log.isDebugEnabled()) log.debug("UnLockSearchConfiguration - Unlock of Search Configuration [" + configId + "] succeeded.");
            
		}catch(HibernateException e)
		{
            throw new BaseTeamsException("message.error.search.database.operation", "error unlocking search configuration", e);
		}
	}
    
    /**
     * Will return the number of private searches with the supplied search name
     * 
     * @param search - the search whose name and creating user are used
     * @param storageContext - storage context used in the retrieval
     * @param session - the session of the user trying to retrieve the count
     * @returns long - number of searches with supplied name
     * @throws BaseTeamsException - if an error occurred while retrieving the count
     */
    public Long retrievePrivateSearchCountByName(
            Search search,
            StorageContext storageContext,
            SecuritySession session)
    throws BaseTeamsException
    {
	    try
	    {
	        // determine if a private search with the supplied name exists for the user
	        Session hibernateSession = storageContext.getHibernateSession();
	        Query query = hibernateSession.getNamedQuery (RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME);
	        query.setString(PARAMETER_SEARCH_NAME, search.getName());
	        query.setString(PARAMETER_CREATE_USER_ID, search.getCreateUserId().asString());
	        // A count query returns a single row, so next() is called without checking hasNext().
	        // A null count is reported as zero.
	        Iterator iter = query.iterate();
	        Long count = (Long) iter.next();
	        if(count != null)
		    {
		    	return count;
		    }
		    else
		    {
		    	return new Long(0);
		    }
	    }
	    catch(HibernateException e)
	    {
	        throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
	    }
    }

    /**
     * Will return the number of public searches with the supplied search name
     * 
     * @param search - the search whose name is used
     * @param storageContext - storage context used in the retrieval
     * @param session - the session of the user trying to retrieve the count
     * @returns long - number of searches with supplied name
     * @throws BaseTeamsException - if an error occurred while retrieving the count
     */
    public Long retrievePublicSearchCountByName(
            Search search,
            StorageContext storageContext,
            SecuritySession session)
    throws BaseTeamsException
    {
	    try{
	    	Session hibernateSession = storageContext.getHibernateSession();
	    	Query query = hibernateSession.getNamedQuery(RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME);
	    	query.setString(PARAMETER_SEARCH_NAME, search.getName());
	        Iterator iter = query.iterate();
	        Long count = (Long) iter.next();
	        if(count != null)
		    {
		    	return count;
		    }
		    else
		    {
		    	return new Long(0);
		    }
	    }
	    catch(HibernateException e)
	    {
	        throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
	    }
    }    

    /**
     * Will return the number of search configurations with the supplied search configuration name
     *
     * @param config - SearchConfiguration whose name is used
     * @param storageContext - storage context to use in retrieving process
     * @param session - the session of the user retrieving the data
     * @returns long - number of search configurations with supplied search configuration name
     * @throws BaseTeamsException - if an error occurred while retrieving the count
     */
    public Long retrieveSearchConfigurationCountByName(
            SearchConfiguration config,
            StorageContext storageContext,
            SecuritySession session)
    throws BaseTeamsException
    {
	    try{
	    	Session hibernateSession = storageContext.getHibernateSession();
	    	Query query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME);
	    	query.setString(PARAMETER_SEARCH_NAME, config.getName());
	        Iterator iter = query.iterate();
	        Long count = (Long) iter.next();
	        if(count != null)
		    {
		    	return count;
		    }
		    else
		    {
		    	return new Long(0);
		    }
	    }
	    catch(HibernateException e)
	    {
	        throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search configuration count", e);
	    }
    }

    /**
     * Will return the number of private searches with the supplied search name and id
     * 
     * @param search - the search whose name, id and creating user are used
     * @param storageContext - storage context used in the retrieval
     * @param session - the session of the user trying to retrieve the count
     * @returns long - number of searches with supplied name
     * @throws BaseTeamsException - if an error occurred while retrieving the count
     */
    public Long retrievePrivateSearchCountByNameID(
            Search search,
            StorageContext storageContext,
            SecuritySession session)
    throws BaseTeamsException
    {
	    try
	    {
	        // determine if a private search with the supplied name exists for the user
	        Session hibernateSession = storageContext.getHibernateSession();
	        Query query = hibernateSession.getNamedQuery(RETRIEVE_PRIVATE_SEARCH_COUNT_BY_NAME_ID);
	        query.setString(PARAMETER_SEARCH_NAME, search.getName());
	        query.setLong(PARAMETER_SEARCH_ID, search.getId().getTeamsNumberId().longValue());
	        query.setString(PARAMETER_CREATE_USER_ID, search.getCreateUserId().asString());
	        Iterator iter = query.iterate();
	        Long count = (Long) iter.next();
	        if(count != null)
		    {
		    	return count;
		    }
		    else
		    {
		    	return new Long(0);
		    }
	    }
	    catch(HibernateException e)
	    {
	        throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
	    }
    }

    /**
     * Will return saved search in a search configuration object form
     *
     * @param searchConfigurationId - TeamsNumberIdentifier retrieve saved search based on primary key
     * @param getCriteriaFlag - boolean to retrieve or not to retrieve search criteria
     * @param session - the session of the user trying to retrieve the search configuration
     * @param context - the application context used in the retrieval
     * @returns SearchConfiguration - the search configuration, or null if not found
     * @throws BaseTeamsException - if an error occurred while retrieving the search
     */
    public SearchConfiguration retrieveSearchConfiguration(
    		TeamsNumberIdentifier searchConfigurationId,
    		boolean getCriteriaFlag,
    		SecuritySession session,
    		StorageContext context)
	throws BaseTeamsException
    {
    	log.trace(">>retrieveSearchConfiguration()");
    	Session hibernateSession = context.getHibernateSession();
    	SearchConfiguration searchConfiguration = null;

    	// determine whether criteria is to be retrieved
    	searchConfiguration = getSearchConfiguration(searchConfigurationId, session, hibernateSession, context, getCriteriaFlag);
    	
    	log.trace("<<retrieveSearchConfiguration()");        
    	return searchConfiguration;
    }    
    
    /**
     * Will return saved search list in a search configuration object form
     *
     * @param getCriteriaFlag - boolean to retrieve or not to retrieve search criteria
     * @param fieldId - TeamsIdentifier retrieve saved searches based on metadata field id
     * @param session - the session of the user trying to retrieve the search configuration
     * @param context - the application context used in the retrieval
     * @returns List - the search configurations
     * @throws BaseTeamsException - if an error occurred while retrieving the search
     */
    public List<SearchConfiguration> retrieveSearchConfigurationList(
    			Boolean getCriteriaFlag,
    			TeamsIdentifier fieldId,
    			SecuritySession session,
    			StorageContext context)
	throws BaseTeamsException
    {
        log.trace(">>retrieveSearchConfigurationList()");
        Session hibernateSession = context.getHibernateSession();
        List<SearchConfiguration> returnList = new ArrayList<SearchConfiguration>();
        Query query = null;
        try
        {
            // set the query to retrieve search configs:
        	// administrators get all search configs, or those that reference the field id if one is supplied;
        	// other users get the search configs available to them
        	
        	if(session.isSystemAdministrator()){
        		if(fieldId != null){
        			query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIGS_BY_FIELD);
        			query.setString(PARAMETER_FIELD_ID, fieldId.asString());
            	}
        		else{
            		query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCH_CONFIGS_ADMIN);
        		}
        	}
        	else{
        		// retrieve the list of restricted fields
        		List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session);
        		if (restrictedFieldList != null && !restrictedFieldList.isEmpty()){
        			query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN_FILTERED);
        			query.setString(PARAMETER_USER_ID, session.getUserId().asString());
        			query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
        		}
        		else{
            		query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCH_CONFIGS_NONADMIN);
            		query.setString(PARAMETER_USER_ID, session.getUserId().asString());
        		}
        	}
            List<SearchEntity> entityList = query.list();
            for(SearchEntity i : entityList)
            {
                Search search = i.getSearch();
                SearchConfiguration searchConfiguration = new SearchConfiguration();
                searchConfiguration.setSearch(cloneSearchForSearchConfiguration(search));          
                searchConfiguration.setId(search.getId());
                searchConfiguration.setName(search.getName());
                searchConfiguration.setDescription(search.getDescription());
                searchConfiguration.setIsCustomConfig(i.getIsCustomConfig());
                if(getCriteriaFlag)
                {
                    addCriteriaToSearchConfiguration(searchConfiguration, hibernateSession, context, session);
                }
                // get facet configuration id
                searchConfiguration.setFacetConfigurationId(i.getFacetConfigurationId());
                // add the search to the return list
                returnList.add(searchConfiguration);
            }
        }
        catch(HibernateException e)
        {
        	throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search configuration list", e);
		}
        log.trace("<<retrieveSearchConfigurationList()");
        return returnList;
    }
    
    /**
     * Will return a list of saved search objects that use the specified metadata as the fixed condition
     * field or user condition field
     *
     * @param getCriteriaFlag - boolean to retrieve or not to retrieve search criteria
     * @param conditionType - "fixed" to look for a fixed condition field, otherwise a user condition field
     * @param fieldId - TeamsIdentifier retrieve saved searches based on metadata field id
     * @param session - the session of the user trying to retrieve the searches
     * @param context - the application context used in the retrieval
     * @returns List - the saved searches
     * @throws BaseTeamsException - if an error occurred while retrieving the search
     */
    public List<Search> retrieveSearchListByFieldId(
    			Boolean getCriteriaFlag,
    			String conditionType,
    			TeamsIdentifier fieldId,
    			SecuritySession session,
    			StorageContext context)
	throws BaseTeamsException
    {
        log.trace(">>retrieveSearchListByFieldId()");
        Session hibernateSession = context.getHibernateSession();
        List<Search> returnList = new ArrayList<Search>();
        Query query = null;
        try
        {
            // select the query by the condition type
        	if(conditionType.equals("fixed"))
        	{
                query = hibernateSession.getNamedQuery(RETRIEVE_SAVED_SEARCHES_BY_FIXED_FIELD);
        	}
        	else
        	{
                query = hibernateSession.getNamedQuery(RETRIEVE_SAVED_SEARCHES_BY_USER_FIELD);
        	}
            query.setString(PARAMETER_FIELD_ID, fieldId.asString());
            List<SearchEntity> entityList = query.list();
            for(SearchEntity i : entityList)
            {
                Search search = i.getSearch();
                if(getCriteriaFlag)
                {
                    addCriteriaToSearch(search, hibernateSession, context, session);
                }
                // add the search to the return list
                returnList.add(search);
            }
        }
        catch(HibernateException e)
        {
        	throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search list by field id", e);
		}
        log.trace("<<retrieveSearchListByFieldId()");
        return returnList;
    }
    
    /**
     * Will return the number of public searches with the supplied search name and id
     * 
     * @param search - the search whose name and id are used
     * @param storageContext - storage context used in the retrieval
     * @param session - the session of the user trying to retrieve the count
     * @returns long - number of searches with supplied name
     * @throws BaseTeamsException - if an error occurred while retrieving the count
     */
    public Long retrievePublicSearchCountByNameID(
            Search search,
            StorageContext storageContext,
            SecuritySession session)
    throws BaseTeamsException
    {
	    try
	    {
	    	Session hibernateSession = storageContext.getHibernateSession();
	    	Query query = hibernateSession.getNamedQuery(RETRIEVE_PUBLIC_SEARCH_COUNT_BY_NAME_ID);
			query.setString(PARAMETER_SEARCH_NAME, search.getName());
	    	query.setLong(PARAMETER_SEARCH_ID, search.getId().getTeamsNumberId().longValue());
	        Iterator iter = query.iterate();
	        Long count = (Long) iter.next();
	        if(count != null)
		    {
		    	return count;
		    }
		    else
		    {
		    	return new Long(0);
		    }
	    }
	    catch(HibernateException e)
	    {
	        throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search count", e);
	    }
    }    

    /**
     * Will return the number of search configurations with the supplied search configuration name and id
     *
     * @param config - SearchConfiguration whose name and id are used
     * @param storageContext - storage context to use in retrieving process
     * @param session - the session of the user retrieving the data
     * @returns long - number of search configurations with supplied search configuration name
     * @throws BaseTeamsException - if an error occurred while retrieving the count
     */
    public Long retrieveSearchConfigurationCountByNameID(
            SearchConfiguration config,
            StorageContext storageContext,
            SecuritySession session)
    throws BaseTeamsException
    {
	    try{
	    	Session hibernateSession = storageContext.getHibernateSession();
	    	Query query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_COUNT_BY_NAME_ID);
			query.setString(PARAMETER_SEARCH_NAME, config.getName());
	    	query.setLong(PARAMETER_SEARCH_ID, config.getId().getTeamsNumberId().longValue());
	        Iterator iter = query.iterate();
	        Long count = (Long) iter.next();
	        if(count != null)
		    {
		    	return count;
		    }
		    else
		    {
		    	return new Long(0);
		    }
	    }
	    catch(HibernateException e)
	    {
	        throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search configuration count", e);
	    }
    }    
    
    /**
     * This method is used to retrieve the user name who has the search locked
     * by querying the database.  A null value is returned if the search is not
     * currently locked
     *
     * @param context - storage context used in retrieve operation
     * @param searchId - the id of the search
     * @throws BaseTeamsException - if the database operation fails
     */
    public String getSearchLockUserId(StorageContext context, long searchId)
            throws BaseTeamsException
    {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try
        {
            Connection conn = context.getJDBCConnection();
            // This returns null both when the search is not locked and when the locking session
            // has no row in client_sessions.
            String stmtStr = "select cs.user_id from client_sessions cs, searches s where s.id = ? and s.locking_session = cs.session_id";
            if (log.isDebugEnabled()) log.debug("GetSearchLockUserId - Query: " + stmtStr);
            stmt = conn.prepareStatement(stmtStr);
            stmt.setLong(1, searchId);
            rset = stmt.executeQuery();
            if (rset.next())
            {
                String userId = rset.getString(1);
                if (log.isDebugEnabled()) log.debug("GetSearchLockUserId - returns userid [" + userId + "].");
                return userId;
            }
            else
            {
                // The search was not locked
                if (log.isDebugEnabled()) log.debug("GetSearchLockUserId - returns userid [null]. User Group was not locked.");
                return null;
            }
        }
        catch(SQLException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving user that has search locked",  e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rset);
        }
    }
    
    
    /**
     * This method is used to retrieve all the fulltext conditions for the supplied search id.
     *
     * @param searchId - id of the section to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    private static List<SearchFulltextCondition> retrieveFulltextConditions(TeamsNumberIdentifier searchId, Session hibernateSession)
            throws BaseTeamsException
    {
        log.trace(">>retrieveFulltextConditions()");
        List<SearchFulltextCondition> returnList = new ArrayList<SearchFulltextCondition>();
        try
        {
            // get all the conditions for the search
            Query query = hibernateSession.getNamedQuery(RETRIEVE_FULLTEXT_CONDITIONS);
            query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
            List<SearchFulltextConditionEntity> fcList = query.list();
            for(SearchFulltextConditionEntity i : fcList)
            {
            	SearchFulltextCondition searchFulltextCondition = (SearchFulltextCondition)i.getSearchCondition();
            	searchFulltextCondition.setRelationalOperator( ((SearchFulltextCondition) i.getSearchCondition()).getRelationalOperator() );
                returnList.add(searchFulltextCondition);
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search fulltext conditions",  e);
        }
        log.trace("<<retrieveFulltextConditions()");
        return returnList;
    }

    /**
     * This method is used to retrieve all the external index conditions for a search.
     * 
     * @param searchId - id of the section to use in the retrieval
     * @param context - application context to use in the retrieval process
     * @return List - containing external search conditions
     * @throws BaseTeamsException - if search criteria cannot be retrieved due to database errors
     */
    private static List retrieveExternalConditions(
                TeamsNumberIdentifier searchId,
                StorageContext context)
    		throws BaseTeamsException
    {
        log.trace(">>retrieveExternalCondition()");
        List returnList = new ArrayList();
        PreparedStatement ps = null;
        ResultSet rs = null;
        
        try 
        {
            
            // get all of the external conditions for the search
            log.debug("Retrieving external conditions for search: " + searchId);

            Connection conn = context.getJDBCConnection();

            ps = conn.prepareStatement(RETRIEVE_EXTERNAL_CRITERIA);
            ps.setLong(1, searchId.getTeamsNumberId());

            rs = ps.executeQuery();

            SearchExternalIndexCondition searchExternalIndexCondition = null;
            while(rs.next()) 
            {
                searchExternalIndexCondition = new SearchExternalIndexCondition();
                
                // PostgreSQL and HANA return the criteria column as text, while every other
                // database returns a CLOB that has to be read out.
                DatabaseConfiguration.DatabaseType dbType = DatabaseConfiguration.DB_TYPE;				
    			if (dbType.equals(DatabaseConfiguration.DatabaseType.Postgresql) || (DatabaseConfiguration.DB_TYPE).equals(DatabaseConfiguration.DatabaseType.HANA)){
    				searchExternalIndexCondition.setXmlData(rs.getString(1));
    			}
    			else{
	                // the column is read as a clob
	
	                searchExternalIndexCondition.setXmlData(SqlUtil.extractStringFromClob(rs.getClob(1)));
    			}
                searchExternalIndexCondition.setAssetIndexPluginId(new TeamsIdentifier(rs.getString(2)));

                log.debug("Adding result to return list:");
                log.debug("plugin: " + searchExternalIndexCondition.getAssetIndexPluginId());
                log.debug("xml data: \n" + searchExternalIndexCondition.getXmlData());

                returnList.add(searchExternalIndexCondition);
            }
        }
        catch(SQLException e)
    	{
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving external conditions",  e);
    	}
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
        }
        log.trace("<<retrieveExternalCondition()");
        return returnList;
    }
    
    /**
     * This method is used to retrieve all the vocabulary conditions for the supplied search id.
     *
     * @param searchId - id of the section to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    private static List<SearchVocabularyCondition> retrieveVocabularyConditions(TeamsNumberIdentifier searchId, Session hibernateSession)
            throws BaseTeamsException
    {
        log.trace(">>retrieveVocabularyConditions()");
        List returnList = new ArrayList();
        try
        {
            // get all the conditions for the search
            Query query = hibernateSession.getNamedQuery(RETRIEVE_VOCABULARY_CONDITIONS);
            query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
            List<SearchVocabularyConditionEntity> vcList = query.list();
            for(SearchVocabularyConditionEntity i : vcList)
            {
            	SearchVocabularyCondition searchVocabularyCondition = (SearchVocabularyCondition)i.getSearchCondition();
            	searchVocabularyCondition.setRelationalOperator( ((SearchVocabularyCondition) i.getSearchCondition()).getRelationalOperator() );
                returnList.add(searchVocabularyCondition);
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving vocabulary conditions",  e);
        }
        log.trace("<<retrieveVocabularyConditions()");
        return returnList;
    }
    
    /**
     * This method is used to retrieve all the sort fields for the supplied search id.
     *
     * @param searchId - id of the section to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    private static List<SearchSortField> retrieveSortFields(TeamsNumberIdentifier searchId, Session hibernateSession)
            throws BaseTeamsException
    {
        log.trace(">>retrieveSortFields()");
        List<SearchSortField> returnList = new ArrayList<SearchSortField>();
        try
        {
            // get all the sort fields for the search
            Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_SORT_FIELDS);
            hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
            List<SearchSortFieldEntity> queryList = hibernateQuery.list();
            for(SearchSortFieldEntity i : queryList)
            {
                returnList.add(i.getSearchSortField());
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search sort fields",  e);
        }
        log.trace("<<retrieveSortFields()");
        return returnList;
    }

    /**
     * This method is used to retrieve the conatiner filter for the supplied search id.  Should only be one
     * container filter but the Hibernate query cannot determine this so the
     * result set is returned.
     *
     * @param searchId - id of the section to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    private static List<SearchContainerFilter> retrieveContainerFilters(TeamsNumberIdentifier searchId, Session hibernateSession)
            throws BaseTeamsException
    {
        log.trace(">>retrieveContainerFilters()");
        List<SearchContainerFilter> returnList = new ArrayList<SearchContainerFilter>();
        try
        {
            Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_CONTAINER_FILTER);
            hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
            List<SearchContainerFilterEntity> queryList = hibernateQuery.list();
            for(SearchContainerFilterEntity i : queryList)
            {
                returnList.add(i.getSearchContainerFilter());
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search container filter",  e);
        }
        log.trace("<<retrieveContainerFilters()");
        return returnList;
    }

    /**
     * This method is used to retrieve all the candidate fields for the supplied search id.
     *
     * @param searchId - id of the section to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    private static List<SearchElementReference> retrieveCandidateFields(TeamsNumberIdentifier searchId, Session hibernateSession,
                                                                StorageContext context, SecuritySession securitySession)
            throws BaseTeamsException
    {
        log.trace(">>retrieveCandidateFields()");
        List<SearchElementReference> returnList = new ArrayList<SearchElementReference>();

        try
        {
            List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, securitySession);

            // build the query
            Query query;
            if (restrictedFieldList != null && !restrictedFieldList.isEmpty())
            {
                query = hibernateSession.getNamedQuery(RETRIEVE_CANDIDATE_FIELDS_FILTERED);
                query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
                // The restricted list is bound here as TeamsIdentifier objects, while the search
                // and configuration queries bind it as a list of strings.
                query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, restrictedFieldList);
            }
            else
            {
                query = hibernateSession.getNamedQuery(RETRIEVE_CANDIDATE_FIELDS);
                query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
            }

            // get all the fields for the search
            List<SearchFieldReferenceEntity> mrList = query.list();
            // Table field references are grouped into one SearchTableReference for each run of
            // consecutive rows with the same table id. If the query returns rows for one table in
            // two separate runs, two references are built for that table.
            SearchTableReference currentTable = null;
            for(SearchFieldReferenceEntity i : mrList)
            {
                SearchFieldReference fieldRef = i.getFieldReference();
                if (fieldRef instanceof SearchTableFieldReference)
                {
                    SearchTableFieldReference tableFieldRef = (SearchTableFieldReference)fieldRef;
                    // Plain field references are added as soon as they are read, while the open
                    // table reference is only added when a different table starts or the loop
                    // ends. A plain field that comes between table fields is therefore listed
                    // before that table.
                    if (currentTable == null)
                    {
                        // This is the first table reference - let's create
                        // a table reference
                        currentTable = new SearchTableReference(tableFieldRef.getTableId());
                    }
                    else if (!currentTable.getTableId().equalsId(tableFieldRef.getTableId()))
                    {
                        // This field ref is for a different table so let's
                        // close off the current table reference and add it to the
                        // list
                        returnList.add(currentTable);

                        // Now start a new table reference
                        currentTable = new SearchTableReference(tableFieldRef.getTableId());
                    }
                    currentTable.getTableFieldReferenceList().add(tableFieldRef);
                }
                else
                {
                    returnList.add(fieldRef);
                }
            }
            if (currentTable != null)
            {
                // The previous field ref was part of a table reference.
                // Close off the table reference and add it to the list before returning it.
                returnList.add(currentTable);
            }
        }
        catch(HibernateException e)
		{
        	throw new BaseTeamsException("message.error.search.database.operation", "error retrieving candidate fields", e);
		}
        log.trace("<<retrieveCandidateFields()");
        return returnList;
    }

    /**
     * This method is used to retrieve the facet restrictions for the supplied search id
     *
     * @param searchId - id of the section to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    private static List<FacetFieldRestriction> retrieveFacetRestrictions(
        TeamsNumberIdentifier searchId, Session hibernateSession, StorageContext context, SecuritySession securitySession)
        throws BaseTeamsException
    {
        log.trace(">>retrieveFacetRestrictions()");
        List<FacetFieldRestriction> returnList = new ArrayList<FacetFieldRestriction>();

        try
        {
            // build the query
            Query query = hibernateSession.getNamedQuery(RETRIEVE_FACET_RESTRICTIONS);
            query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());

            // get all the restrictions for the search
            List<FacetFieldRestrictionEntity> mrList = query.list();
            for(FacetFieldRestrictionEntity i : mrList)
            {
                i.copyValueListFromEntity();
                returnList.add(i.getFacetRestriction());
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving facet restrictions", e);
        }
        log.trace("<<retrieveFacetRestrictions()");

        return returnList;
    }

    /**
     * This method is used to retrieve all the fixed or user conditions for the supplied search id.  
     *
     * @param listType - the type of list to retrieve
     * @param searchId - id of the section to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    public static List<SearchCondition> retrieveFieldedConditions(
    			ConditionListType listType,
    			TeamsNumberIdentifier searchId,
    			Session hibernateSession)
    		    throws BaseTeamsException
    {
        log.trace(">>retrieveFieldedConditions(" + listType.toString() + ")");
        List<SearchCondition> returnList = new ArrayList<SearchCondition>();
        try
        {
            // get all the conditions for the search
            Query query;
            if(listType == ConditionListType.FIXED)
            {
            	query = hibernateSession.getNamedQuery(RETRIEVE_FIXED_CONDITIONS);
            }
            else
            {
            	query = hibernateSession.getNamedQuery(RETRIEVE_USER_CONDITIONS);
            }
            query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
            List<SearchConditionEntity> fcList = query.list();
            // Rows come back in condition sequence order. A tabular condition opens a group and
            // the field conditions after it join that group until the next tabular or plain
            // condition closes it. A field condition with no open table is dropped.
            SearchTabularCondition currentTable = null;
            for(SearchConditionEntity i : fcList)
            {
                SearchCondition condition = i.getSearchCondition();
                if (condition instanceof SearchTabularCondition && !(condition instanceof SearchTabularFieldCondition))
                {
                    if (currentTable != null) {
                        // Need to close off previous table reference list
                        returnList.add(currentTable);
                    }
                    currentTable = (SearchTabularCondition)condition;
                }
                else if (condition instanceof SearchTabularFieldCondition)
                {
                    // This is the field condition of tabular field.
                    // If we have a current tablular reference then add it to the list
                    if (currentTable == null)
                    {
                        // A table field condition without its tabular condition is skipped
                    }
                    else
                    {
                        currentTable.addTabularFieldCondition((SearchTabularFieldCondition)condition);
                    }
                }
                else {
                    if (currentTable != null) {
                        // Need to close off previous table reference list
                        returnList.add(currentTable);
                        currentTable = null;
                    }
                    returnList.add(condition);
                }
            }
            // Finish up the last table reference
            if (currentTable != null) {
                // The previous field ref was part of a table reference.
                // Close off the table reference and add it to the list before returning it.
                returnList.add(currentTable);
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving fielded search conditions",  e);
        }
        log.trace("<<retrieveFieldedConditions(" + listType.toString() + ")");
        return returnList;
    }

    /**
     * This method is used to retrieve all the user group ids from a search configuration.
     *
     * @param configId - id of the search configuration to use in the retrieval
     * @param hibernateSession - the hibernate session to use in the retrieval
     * @throws BaseTeamsException - if the database operation fails
     */
    private static List<TeamsNumberIdentifier> retrieveUserGroupIds(TeamsNumberIdentifier configId, Session hibernateSession)
            throws BaseTeamsException
    {
        log.trace(">>retrieveUserGroupIds()");
        List<TeamsNumberIdentifier> returnList = new ArrayList<TeamsNumberIdentifier>();
        try
        {
            // get all the user group ids for the search configuration
            Query query = hibernateSession.getNamedQuery(RETRIEVE_USER_GROUP_IDS);
            query.setLong("configId", configId.getTeamsNumberId().longValue());
            List<UserGroupIdEntity> ugList = query.list();
            for(UserGroupIdEntity i : ugList)
            {
                TeamsNumberIdentifier userGroupId = new TeamsNumberIdentifier(i.getUserGroupId());
                returnList.add(userGroupId);
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving user group ids",  e);
        }
        log.trace("<<retrieveUserGroupIds()");
        return returnList;
    }

    /**
     * This method is used to retrieve the saved searches of the specified type.
     * 
     * @param typeFilter - specifies the type of search to retrieve (private  = user's private searches; public = saved public searches; all = user's private + public searches)
     * @param retrievalType - FULL retrieves all search criteria, SORT_CONDITIONS retrieves only the sort fields, otherwise search criteria is not retrieved.
     * @param session - the session of the user retrieving the saved searches
     * @param context - the context to use in the retrieval
     * @return the saved searches
     * @throws BaseTeamsException - if a problem occurs during retrieval
     */
    private Search[] retrieveSearchesByType(
    			String typeFilter,
				SearchConstants.SaveSearchRetrievalType retrievalType,
				SecuritySession session, 
				StorageContext context )
	throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        Search[] returnSearches = null;
        Query query = null;
        boolean needRestrictionFiltering = false;
		// get the list of restricted field ids
    	List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session);
		// need to filter field references (candidate and sort) if result is not null and is not empty
		// and user is a not system administrator
        if (!session.isSystemAdministrator() &&
        	restrictedFieldList != null && 
        	!restrictedFieldList.isEmpty()){
        	needRestrictionFiltering = true;
		}

        try
        {
			// need to apply field reference filtering
			if(needRestrictionFiltering){
				// determine the type of filter that has been selected
				if (typeFilter.equals("private"))
				{
					// retrieve all the private searches for the user
					query = hibernateSession.getNamedQuery(RETRIEVE_PRIVATE_SEARCHES_FILTERED);
					query.setString(PARAMETER_USER_ID, session.getUserId().asString());
	        		query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
				}
				else if (typeFilter.equals("public"))
				{
					// retrieve all the public searches
					query = hibernateSession.getNamedQuery(RETRIEVE_PUBLIC_SEARCHES_FILTERED);
	        		query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
				}
				else if (typeFilter.equals("all"))
				{
					// retrieve all searches for the user
					query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCHES_FILTERED);
					query.setString(PARAMETER_USER_ID, session.getUserId().asString());
	        		query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
				}
				else
				{
					throw new BaseTeamsException("message.error.search.database.operation", "invalid filter = " + typeFilter);
				}
			
			}
			else{
				// determine the type of filter that has been selected
				if (typeFilter.equals("private"))
				{
					// retrieve all the private searches for the user
					query = hibernateSession.getNamedQuery(RETRIEVE_PRIVATE_SEARCHES);
					query.setString(PARAMETER_CREATE_USER_ID, session.getUserId().asString());										
				}
				else if (typeFilter.equals("public"))
				{
					// retrieve all the public searches
					query = hibernateSession.getNamedQuery(RETRIEVE_PUBLIC_SEARCHES);										
				}
				else if (typeFilter.equals("all"))
				{
					// retrieve all searches for the user
					query = hibernateSession.getNamedQuery(RETRIEVE_ALL_SEARCHES);										
					query.setString(PARAMETER_CREATE_USER_ID, session.getUserId().asString());										
				}
				else
				{
					throw new BaseTeamsException("message.error.search.database.operation", "invalid filter = " + typeFilter);
				}
			}
            List entityList = query.list();

            returnSearches = new Search[entityList.size()];
            for (int i = 0; i < entityList.size(); i++)
            {
            	SearchEntity searchEntity = (SearchEntity)entityList.get(i);
            	Search search = searchEntity.getSearch();
            	if (retrievalType.compareTo(SearchConstants.SaveSearchRetrievalType.FULL) == 0){
                    addCriteriaToSearch(search, hibernateSession, context, session);
            	}
            	else if (retrievalType.compareTo(SearchConstants.SaveSearchRetrievalType.SORT_CONDITIONS) == 0){
            		addSortCriteriaToSearch(search, hibernateSession, context, session);
            	}
            	returnSearches[i] = search;
            }
        }
        catch(HibernateException e)
	    {
        	throw new BaseTeamsException("message.error.search.database.operation", "error retrieving searches", e);
		}
		return returnSearches;
    }

    /**
     * Adds all candidate fields, conditions and fulltext conditions to a search
     *
     * @param search the search to add the criteria to
     * @param hibernateSession The hibernate session
     * @param context The application context to use for the retrieval
     * @param securitySession The security session of the session issuing the request
     * @throws BaseTeamsException if there were database errors during the retrieval process
     */
    private void addCriteriaToSearch(
                Search search,
                Session hibernateSession,
                StorageContext context,
                SecuritySession securitySession)
            throws BaseTeamsException
    {
        addCriteriaToSearch(search, false, hibernateSession, context, securitySession);
    }

    /**
     * Adds all sort criteria to a search
     *
     * @param search the search to add the sort criteria to
     * @param hibernateSession The hibernate session
     * @param context The application context to use for the retrieval
     * @param securitySession The security session of the session issuing the request
     * @throws BaseTeamsException if there were database errors during the retrieval process
     */
    private void addSortCriteriaToSearch(
                Search search,
                Session hibernateSession,
                StorageContext context,
                SecuritySession securitySession)
            throws BaseTeamsException
    {
        addCriteriaToSearch(search, true, hibernateSession, context, securitySession);
    }

    /**
     * Adds all candidate fields, conditions and fulltext conditions to a search
     *
     * @param search the search to add the criteria to
     * @param sortFieldsOnly If true, only the sort fields will be retrieved
     * @param hibernateSession the hibernate session
     * @param context the application context to use for the retrieval
     * @param securitySession the security session of the session issuing the request
     * @throws BaseTeamsException if there were database errors during the retrieval process
     */
    private void addCriteriaToSearch(
                Search search,
                boolean sortFieldsOnly,
                Session hibernateSession,
                StorageContext context,
                SecuritySession securitySession)
            throws BaseTeamsException
    {
        // set the sort fields
        List<SearchSortField> sortFieldList = retrieveSortFields(search.getId(), hibernateSession);
        search.setSortFieldList(sortFieldList);
        if (sortFieldsOnly)
        {
            // The sort fields were the only search criteria to retrieve
            return;
        }
        // set the user conditions
        List<SearchCondition> conditionList = buildSearchList(hibernateSession,search.getId());
        search.setConditionList(conditionList);

        // set the fulltext conditions
        List<SearchFulltextCondition> fulltextConditionList = retrieveFulltextConditions(search.getId(), hibernateSession);
        search.setFulltextConditionList(fulltextConditionList);

        // set the container filter (should be only one)
        List<SearchContainerFilter> containerFilterList = retrieveContainerFilters(search.getId(), hibernateSession);
        // At most one container filter is expected. If there are more, the first one returned
        // wins.
        if(containerFilterList.size() > 0)
        {
            search.setContainerFilter(containerFilterList.get(0));
        }

        // set the external index condition (only the first one is used)
        List<SearchExternalIndexCondition> externalConditionList = retrieveExternalConditions(search.getId(), context);
        if(externalConditionList.size() > 0)
        {
            search.setExternalIndexCondition(externalConditionList.get(0));
        }
        
        // set the candidate fields
        List<SearchElementReference> referenceList = retrieveCandidateFields(search.getId(), hibernateSession, context, securitySession);
        search.setCandidateFieldList(referenceList);

        // set the fixed conditions
        List<SearchCondition> fixedConditionList = retrieveFieldedConditions(ConditionListType.FIXED, search.getId(), hibernateSession);
        search.setFixedConditionList(fixedConditionList);

        // set the facet restrictions
        List<FacetFieldRestriction> restrictionList = retrieveFacetRestrictions(search.getId(), hibernateSession, context, securitySession);
        search.setFacetFieldRestrictionList(restrictionList);
    }

    /**
     * Adds the user group ids, candidate fields and fixed conditions to a search configuration
     *
     * @param config The search configuration to add the criteria to
     * @param hibernateSession The hibernate session
     * @param context The application context to use for the retrieval
     * @param securitySession The security session of the session issuing the request
     * @throws BaseTeamsException if there were database errors during the retrieval process
     */
    private void addCriteriaToSearchConfiguration(
                SearchConfiguration config,
                Session hibernateSession,
                StorageContext context,
                SecuritySession securitySession)
            throws BaseTeamsException
    {
        // set the user group id list
        List<TeamsNumberIdentifier> userGroupIdList = retrieveUserGroupIds(config.getId(), hibernateSession);
        config.setUserGroupIdList(userGroupIdList);

        // set the candidate fields for the search
        List<SearchElementReference> referenceList = retrieveCandidateFields(config.getId(), hibernateSession, context, securitySession);

        // set the fixed conditions
        List<SearchCondition> fixedConditionList = retrieveFieldedConditions(ConditionListType.FIXED, config.getId(), hibernateSession);

        // filter out candidate fields for tabular fields that are used in the fixed conditions
        referenceList = filterTabularFieldsUsedInFixedConditions(referenceList, fixedConditionList);

        // Candidate fields on tables that are already used by a fixed tabular condition are
        // removed, so a configuration never offers the same table both as a fixed condition and as
        // a candidate.
        config.getSearch().setCandidateFieldList(referenceList);

        config.getSearch().setFixedConditionList(fixedConditionList);
    }

    /**
     * This method is used to retrieve the search for the specified user and which contains all of its
     * search criteria
     *
     * @param searchId - id of the search to retrieve
     * @param hibernateSession The hibernate session to use for the retrieval
     * @param context The application context to use for the retrieval
     * @param securitySession The security session of the session issuing the request
     * @throws BaseTeamsException if there were database errors during the retrieval process
     */
    private Search getSearchWithCriteria(
    					TeamsNumberIdentifier searchId,
    					Session hibernateSession,
                        StorageContext context,
                        SecuritySession securitySession)
	throws BaseTeamsException
    {
        Search search = null;
        Query query = null;
    	try
        {
    		// get any search that is not a search configuration
    		query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH);
    		query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
        	query.setString(PARAMETER_CREATE_USER_ID, securitySession.getUserId().asString());
            
    		// RETRIEVE_SEARCH is given the caller's user id, so a search owned by another user
    		// comes back as null, just like a missing one.
    		SearchEntity searchEntity = (SearchEntity)query.uniqueResult();

            if(searchEntity != null)
            {
                // need to retrieve other aspects of the search - like the search criteria
            	search = searchEntity.getSearch();


            	// set the facet configuration id
            	search.setFacetConfigId(searchEntity.getFacetConfigurationId());

            	addCriteriaToSearch(search, hibernateSession, context, securitySession);
            }
            return search;
        }
	    catch(HibernateException e)
		{
           	throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search with criteria", e);
		}
    }

    /**
     * This method is used to retrieve the search for the specified user and which does not
     * contain any of its search criteria
     *
     * @param searchId - id of the search to retrieve
     * @param hibernateSession - the session to use in the retrieval
     * @param session - session of the user trying to retrieve the search
     * @throws BaseTeamsException
     */
    private Search getSearchWithoutCriteria(
            		TeamsNumberIdentifier searchId,
            		Session hibernateSession,
                    SecuritySession session)
    throws BaseTeamsException
    {
        Search search = null;
    	Query query = null;
    	try{
        	// get any search that is not a search configuration
    		query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH);
    		query.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
        	query.setString(PARAMETER_CREATE_USER_ID, session.getUserId().asString());
    		SearchEntity searchEntity = (SearchEntity)query.uniqueResult();

            if(searchEntity != null)
            {
                search = searchEntity.getSearch();
                // set the facet configuration id
                search.setFacetConfigId(searchEntity.getFacetConfigurationId());
            }
            return search;
        }
		catch(HibernateException e)
		{
           	throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search without criteria", e);
		}
    }

    /**
     * This method is used to directly store the search into the database
     *
     * @param search - the search to store in the database
     * @param storageContext - storage context used in retrieve operation
     * @throws BaseTeamsException - if the database operation fails
     *
     */
    private SearchEntity saveTheSearch(
    					Search search,
    					StorageContext storageContext,
    					boolean create,
    					boolean isConfig,
    					boolean isCustomConfig,
    					TeamsNumberIdentifier facetConfigId)
			throws BaseTeamsException
    {
        if (isConfig){
        	if (log.isDebugEnabled()) log.debug("Saving the search configuration: " + search.getName());
        }
        else{
        	if (log.isDebugEnabled() == true) log.debug("Saving the search: " + search.getName());
        }
        SearchEntity searchEntity = null;
        PreparedStatement ps = null;
     
        try{
        	Session hibernateSession = storageContext.getHibernateSession();
			// we save the search as a search entity in the database
        	if (create){
        		searchEntity = new SearchEntity();
        		searchEntity.setSearch(search);
        		// set the search/search config flag in the entity object
        		if(isConfig){
        			searchEntity.setIsSearchConfiguration(true);
        			log.debug("Saving a new search configuration");
        		}
        		else{
        			searchEntity.setIsSearchConfiguration(false);
        			log.debug("Saving a new search");
        		}
        		searchEntity.setIsCustomConfig(isCustomConfig);
    			hibernateSession.save(searchEntity);
    		}
    		else{
    			log.debug("Updating a saved search");
    			// An update reuses the existing row found by the search id and only replaces the
    			// search it wraps. Child rows are not deleted here, so callers must clear the old
    			// ones first or they are written twice.
    			searchEntity = hibernateSession.get(SearchEntity.class, search.getId().getTeamsNumberId());
    			if (searchEntity == null)
    	        {
    	            throw new BaseTeamsException("message.error.search.id.not.found", "no saved search found with specified id [" + search.getId() + "]");
    	        }
    			// just set the updated search
    			searchEntity.setSearch(search);
    		}
    		
    		// set the facet configuration id
    		searchEntity.setFacetConfigurationId(facetConfigId);
			
        	if (isConfig){
        		log.debug("Just saved the search configuration, id = " + search.getId());
        	}
        	else{
        		log.debug("Just saved the search, id = " + search.getId());
        	}

			// The flush comes before any child rows are written. Every container filter,
			// restriction, candidate field, condition and sort row below stores
			// searchEntity.getId(), so the parent must be saved first.
			hibernateSession.flush();
			
			// store the container filter
            SearchContainerFilter containerFilter = searchEntity.getSearch().getContainerFilter();
			if (containerFilter != null)
			{
				SearchContainerFilterEntity containerFilterEntity = new SearchContainerFilterEntity(containerFilter);
				containerFilterEntity.setSearchId(searchEntity.getId());
				hibernateSession.save(containerFilterEntity);
			}
			
			// store the facet restrictions
            List<FacetFieldRestriction> facetRestrictionList = searchEntity.getSearch().getFacetFieldRestrictionList();
            if (facetRestrictionList != null)
            {
                // Every facet restriction subtype is saved under its own named entity. A
                // restriction of a type not listed here is skipped without error, so a new
                // restriction class needs its own branch here or it is silently lost.
                Iterator<FacetFieldRestriction> primary_iter = facetRestrictionList.iterator();
                while(primary_iter.hasNext())
                {
                	FacetFieldRestriction facetRestriction = primary_iter.next();
                	if (facetRestriction instanceof FacetSimpleFieldRestriction)
                	{
	                	FacetSimpleFieldRestrictionEntity simpleRestrictionEntity = new FacetSimpleFieldRestrictionEntity((FacetSimpleFieldRestriction)facetRestriction);
			        	simpleRestrictionEntity.setSearchId(searchEntity.getId());
			        	hibernateSession.save("FR_SIMPLE_ENTITY", simpleRestrictionEntity);
                	}
                	else if (facetRestriction instanceof FacetNumericRangeFieldRestriction)
                	{
	                	FacetNumericRangeFieldRestrictionEntity numericRangeRestrictionEntity = new FacetNumericRangeFieldRestrictionEntity((FacetNumericRangeFieldRestriction)facetRestriction);
	                	numericRangeRestrictionEntity.setSearchId(searchEntity.getId());
			        	hibernateSession.save("FR_NUMERIC_RANGE_ENTITY", numericRangeRestrictionEntity);
                	}
                	else if (facetRestriction instanceof FacetNumericIntervalFieldRestriction)
                	{
	                	FacetNumericIntervalFieldRestrictionEntity numericIntervalRestrictionEntity = new FacetNumericIntervalFieldRestrictionEntity((FacetNumericIntervalFieldRestriction)facetRestriction);
	                	numericIntervalRestrictionEntity.setSearchId(searchEntity.getId());
			        	hibernateSession.save("FR_NUMERIC_INTERVAL_ENTITY", numericIntervalRestrictionEntity);
                	}
                	else if (facetRestriction instanceof FacetDateRangeFieldRestriction)
                	{
	                	FacetDateRangeFieldRestrictionEntity dateRangeRestrictionEntity = new FacetDateRangeFieldRestrictionEntity((FacetDateRangeFieldRestriction)facetRestriction);
	                	dateRangeRestrictionEntity.setSearchId(searchEntity.getId());
			        	hibernateSession.save("FR_DATE_RANGE_ENTITY", dateRangeRestrictionEntity);
                	}
                	else if (facetRestriction instanceof FacetDateIntervalFieldRestriction)
                	{
	                	FacetDateIntervalFieldRestrictionEntity dateIntervalRestrictionEntity = new FacetDateIntervalFieldRestrictionEntity((FacetDateIntervalFieldRestriction)facetRestriction);
	                	dateIntervalRestrictionEntity.setSearchId(searchEntity.getId());
			        	hibernateSession.save("FR_DATE_INTERVAL_ENTITY", dateIntervalRestrictionEntity);
                	}
                	else if (facetRestriction instanceof FacetCascadingFieldRestriction)
	            	{
	                	FacetCascadingFieldRestrictionEntity cascadingRestrictionEntity = new FacetCascadingFieldRestrictionEntity((FacetCascadingFieldRestriction)facetRestriction);
	                	cascadingRestrictionEntity.setSearchId(searchEntity.getId());
			        	hibernateSession.save("FR_CASCADING_ENTITY", cascadingRestrictionEntity);
	            	}
                }
            }

			// store the candidate fields
            List<SearchElementReference> candidateList = searchEntity.getSearch().getCandidateFieldList();
            if (candidateList != null)
            {
                Iterator<SearchElementReference> primary_iter = candidateList.iterator();
                while(primary_iter.hasNext())
                {
                    Object reference = (Object)primary_iter.next();
                    if (reference instanceof SearchFieldReference)
                    {
                        SearchFieldReferenceEntity fieldEntity = new SearchFieldReferenceEntity((SearchFieldReference)reference);
                        fieldEntity.setSearchId(searchEntity.getId());
                        hibernateSession.save(fieldEntity);
                    }
                    else if (reference instanceof SearchTableReference)
                    {
                        List<SearchTableFieldReference> fieldList = ((SearchTableReference)reference).getTableFieldReferenceList();
                        Iterator<SearchTableFieldReference> sub_iter = fieldList.iterator();
                        while (sub_iter.hasNext())
                        {
                            SearchTableFieldReferenceEntity fieldEntity = new SearchTableFieldReferenceEntity(sub_iter.next());
                            fieldEntity.setSearchId(searchEntity.getId());
                            hibernateSession.save(fieldEntity);
                        }
                    }
                    else
                    {
                        // Any candidate element that is neither a field reference nor a table
                        // reference aborts the whole save, and nothing has been flushed since the
                        // parent row.
                        throw new BaseTeamsException("message.error.search.database.operation", "error saving search");
                    }
                }
            }

            // store the fixed conditions
            List<SearchCondition> fixedList = searchEntity.getSearch().getFixedConditionList();
            // Fixed conditions share one counter across scalar, tabular, tabular field and
            // metadata rows. A tabular condition takes a number and then its field conditions take
            // the numbers that follow. For example, a scalar, then a table with two fields, then a
            // metadata condition get 1, 2, 3, 4, 5. retrieveFieldedConditions depends on this
            // order to regroup each field condition under the table condition before it.
            if (fixedList != null){
	            long fixedCounter = 1;
	            Iterator<SearchCondition> main_iter = fixedList.iterator();
	            while(main_iter.hasNext())
	            {
	                SearchCondition condition = main_iter.next();
	                if (condition instanceof SearchScalarCondition)
	                {
	                    SearchScalarConditionEntity scalarEntity = new SearchScalarConditionEntity((SearchScalarCondition)condition);
	                    scalarEntity.setSearchId(searchEntity.getId());
                        scalarEntity.setConditionSequence(Long.valueOf(fixedCounter++));

	                    hibernateSession.save(FIXED_SCALAR_ENTITY, scalarEntity);
	                }
	                else if (condition instanceof SearchTabularCondition)
	                {
                        SearchTabularConditionEntity tabularEntity = new SearchTabularConditionEntity((SearchTabularCondition)condition);
                        tabularEntity.setSearchId(searchEntity.getId());
                        tabularEntity.setConditionSequence(Long.valueOf(fixedCounter++));
                        hibernateSession.save(FIXED_TABULAR_ENTITY, tabularEntity);

	                    // store the tabular field conditions for the table
	                    List<SearchTabularFieldCondition> fieldList = ((SearchTabularCondition)condition).getTabularFieldList();
	                    Iterator<SearchTabularFieldCondition> sub_iter = fieldList.iterator();
	                    while (sub_iter.hasNext())
	                    {
	                        SearchTabularFieldConditionEntity fieldEntity = new SearchTabularFieldConditionEntity(sub_iter.next());
	                        fieldEntity.setSearchId(searchEntity.getId());
                            fieldEntity.setConditionSequence(Long.valueOf(fixedCounter++));
                            // The field row takes its table id from the saved tabular entity, so
                            // every field condition is tied to the table it was listed under
                            // rather than to anything set on the field itself.
                            fieldEntity.setMetadataTableId(tabularEntity.getMetadataTableId());
	                        hibernateSession.save(FIXED_TABULAR_FIELD_ENTITY,fieldEntity);
	                    }
	                }
	                else if (condition instanceof SearchMetadataCondition)
	                {
	                    SearchMetadataConditionEntity metadataEntity = new SearchMetadataConditionEntity((SearchMetadataCondition)condition);
	                    metadataEntity.setSearchId(searchEntity.getId());
                        metadataEntity.setConditionSequence(Long.valueOf(fixedCounter++));

	                    hibernateSession.save(FIXED_METADATA_ENTITY,metadataEntity);
	                }
	                else
	                {
	                    throw new BaseTeamsException("message.error.search.database.operation", "error saving search");
	                }
	            }
            }

			// store the sort fields
			SearchSortField[] sortFields = searchEntity.getSearch().getSortFields();
			if(sortFields != null)
			{
                // Sort rows are numbered 1..n in array order, for example three sort fields get 1,
                // 2 and 3.
                for (int i = 0; i < sortFields.length; i++)
                {
                    SearchSortFieldEntity searchSortFieldEntity = new SearchSortFieldEntity(sortFields[i]);
                    searchSortFieldEntity.setSearchId(searchEntity.getId());
                    searchSortFieldEntity.setSortSequence(Long.valueOf(i + 1));
                    hibernateSession.save(searchSortFieldEntity);
                }
            }

            // Store the fulltext conditions
            List ftConditions =  searchEntity.getFulltextConditionList();
            if (ftConditions != null)
            {
            	log.debug("About to save fulltext conditions, size = " + ftConditions.size());
                Iterator ftIter = ftConditions.iterator();
                long ftCounter = 1;
                while (ftIter.hasNext())
                {
                    SearchFulltextConditionEntity searchFulltextConditionEntity = (SearchFulltextConditionEntity)ftIter.next();
                    searchFulltextConditionEntity.setSequenceNum(Long.valueOf(ftCounter++));
                    searchFulltextConditionEntity.setSearchId(searchEntity.getId());
                    hibernateSession.save("fulltextConditionListEntity",searchFulltextConditionEntity);
                }
            }
            
    		// save the user conditions	
    		List<SearchCondition> conditionList = searchEntity.getSearch().getConditionList();
    		if (conditionList != null){
                Iterator<SearchCondition> iter = conditionList.iterator();
            	log.debug("About to save conditions, size = " + conditionList.size());
                // User conditions are numbered from 1 in list order, with tabular field conditions
                // following their table, the same way as the fixed list. Vocabulary and external
                // index conditions do not take a number.
                long counter = 1;
                while(iter.hasNext())
                {
    	            SearchCondition condition = iter.next();
                    if (condition instanceof SearchScalarCondition)
                    {
    	                SearchScalarConditionEntity scalarEntity = new SearchScalarConditionEntity((SearchScalarCondition)condition);
    	                scalarEntity.setSearchId(searchEntity.getId());
    	                scalarEntity.setConditionSequence(Long.valueOf(counter++));
    	                
    	                hibernateSession.save(USER_SCALAR_ENTITY, scalarEntity);    
                    }
                    else if (condition instanceof SearchTabularCondition)
                    {
                        SearchTabularConditionEntity tabularEntity = new SearchTabularConditionEntity((SearchTabularCondition)condition);
                        tabularEntity.setSearchId(searchEntity.getId());
                        tabularEntity.setConditionSequence(Long.valueOf(counter++));
    	                hibernateSession.save(USER_TABULAR_ENTITY, tabularEntity);
	
    	                // store the tabular field conditions for the table
                        List<SearchTabularFieldCondition> fieldList = ((SearchTabularCondition)condition).getTabularFieldList();
                        Iterator<SearchTabularFieldCondition> sub_iter = fieldList.iterator();
                        while (sub_iter.hasNext())
                        {
                            SearchTabularFieldConditionEntity fieldEntity = new SearchTabularFieldConditionEntity(sub_iter.next());
                            fieldEntity.setSearchId(searchEntity.getId());
                            fieldEntity.setConditionSequence(Long.valueOf(counter++));
                            fieldEntity.setMetadataTableId(tabularEntity.getMetadataTableId());
                            hibernateSession.save(USER_TABULAR_FIELD_ENTITY, fieldEntity);
                        }
                    }
                    else if (condition instanceof SearchMetadataCondition)
                    {
                        SearchMetadataConditionEntity searchMetadataConditionEntity = new SearchMetadataConditionEntity((SearchMetadataCondition)condition);
                        searchMetadataConditionEntity.setConditionSequence(Long.valueOf(counter++));
                        searchMetadataConditionEntity.setSearchId(searchEntity.getId());
                        hibernateSession.save(USER_METADATA_ENTITY,searchMetadataConditionEntity);
                    }
                    else if (condition instanceof SearchFulltextCondition)
                    {
                        SearchFulltextConditionEntity searchFulltextConditionEntity = new SearchFulltextConditionEntity((SearchFulltextCondition)condition);
                        searchFulltextConditionEntity.setSequenceNum(Long.valueOf(counter++));
                        searchFulltextConditionEntity.setSearchId(searchEntity.getId());
                        hibernateSession.save(USER_FULLTEXT_ENTITY,searchFulltextConditionEntity);
                        
                    }
                    else if (condition instanceof SearchExternalIndexCondition)
                    {
                        SearchExternalIndexConditionEntity searchExternalIndexConditionEntity = new SearchExternalIndexConditionEntity((SearchExternalIndexCondition)condition);
                        searchExternalIndexConditionEntity.setCreationType(searchEntity.getCreationType());
                        searchExternalIndexConditionEntity.setSearchId(searchEntity.getId());
                        
                        //
                        // use a jdbc statement to write the xml document to a clob
                        //
                        
                        Connection conn = storageContext.getJDBCConnection();
            	        // External index conditions are written with plain JDBC so the XML can be
            	        // stored as a CLOB. The row id comes from search_component_seq on the same
            	        // connection, and the creation type is copied from the search entity.
            	        ps = null;
                        
                        try
                        {
                            ps = conn.prepareStatement(STORE_EXTERNAL_CRITERIA);
                            
                            ps.setLong(1, SequenceUtil.getNextValueInSequence(SEARCH_COMPONENT_SEQUENCE, conn));
                            ps.setLong(2, searchExternalIndexConditionEntity.getSearchId());
                            ps.setString(3, searchExternalIndexConditionEntity.getCreationType().toString());
                            LobUtil.setClobAtColumn(conn, ps, 4, searchExternalIndexConditionEntity.getXmlData());
                            ps.setString(5, searchExternalIndexConditionEntity.getExternalSearchPluginId().toString());

                            if (log.isDebugEnabled()){
                                log.debug("Creating external search condition for search: ");
                                log.debug("Search Id: " + searchExternalIndexConditionEntity.getSearchId());
                                log.debug("Creation Type Id: " + searchExternalIndexConditionEntity.getCreationType().toString());
                                log.debug("XML Data: " + searchExternalIndexConditionEntity.getXmlData());
                                log.debug("Asset Index Plugin Id: " + searchExternalIndexConditionEntity.getExternalSearchPluginId().toString());
                            }

                            ps.execute();
                        }
                        finally
                        {
                            if (ps != null){
                                JDBCUtil.closeStatementWithoutSQLException(ps);
                            }
                        }
                    }
                    else if (condition instanceof SearchVocabularyCondition)
                    {
                        SearchVocabularyConditionEntity searchVocabularyConditionEntity = new SearchVocabularyConditionEntity((SearchVocabularyCondition)condition);
                        searchVocabularyConditionEntity.setSearchId(searchEntity.getId());
                        hibernateSession.save(searchVocabularyConditionEntity);
                    }
                    else{
                        throw new BaseTeamsException("message.error.search.database.operation", "error saving search");
                    }
                }
    		}
            hibernateSession.flush();
        } 
		catch (SQLException e)
		{
	      	throw new BaseTeamsException("message.error.search.database.operation", "SQLException saving search",  e);
		}
		catch(HibernateException e)
		{
	       	throw new BaseTeamsException("message.error.search.database.operation", "HibernateException saving search",  e);
		}
		finally
		{    	 
			JDBCUtil.closeStatementWithoutSQLException(ps);
		}
        return searchEntity;
    }
    
    /**
     * This method is used to delete all the search conditions for the supplied search
     *
     * @param searchId - the id of the search
     * @param hibernateSession - the session to be used in the delete
     * @param context - storage context used to delete the external conditions
     * @throws BaseTeamsException - if the database operation fails
     */
    private void deleteSearchConditions(
    		TeamsNumberIdentifier searchId,
    		Session hibernateSession, 
    		StorageContext context)
    		throws BaseTeamsException
    {
    	try{
    		// delete the fulltext conditions
            deleteFulltextConditions(hibernateSession, searchId);
			// delete the user fielded conditions
			deleteFieldedConditions(ConditionListType.USER, hibernateSession, searchId);
			// delete the vocabulary conditions
			deleteVocabularyConditions(hibernateSession, searchId);

			// External conditions are deleted with JDBC because they are written with JDBC, not
			// through Hibernate.
			deleteExternalConditions(context, searchId);
    	}
        catch(HibernateException e)
		{
        	throw new BaseTeamsException("message.error.search.database.operation", "error deleting search", e);
		}
    }

    /**
     * This method is used to delete all the vocabulary conditions in the database for the specified
     * search
     *
     * @param searchId - the id of the search to delete
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteVocabularyConditions(Session hibernateSession, TeamsNumberIdentifier searchId)
    {
        Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_VOCABULARY_CONDITIONS);
        hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
        List<SearchVocabularyConditionEntity> vcList = hibernateQuery.list();
        for(SearchVocabularyConditionEntity i : vcList)
        {
           	hibernateSession.delete(i);
        }
    }
    
    /**
     * This method is used to delete all the fulltext conditions in the database
     *
     * @param searchId - the id of the search to delete
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteFulltextConditions(
    				Session hibernateSession,
    				TeamsNumberIdentifier searchId)
	{
		Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_FULLTEXT_CONDITIONS);
		hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
		List<SearchFulltextConditionEntity> fcList = hibernateQuery.list();
		for(SearchFulltextConditionEntity i : fcList)
		{
			hibernateSession.delete(i);
		}
	}

    /**
     * This method is used to delete the criteria entry in the database (EXTERNAL_SEARCH_CRITERIA)
     * 
     * @param storageContext - storage context used in the delete
     * @param searchId - the id of the search to delete
     * @throws BaseTeamsException - on any errors that occurry during search deletion
     */
    private void deleteExternalConditions(StorageContext storageContext,TeamsNumberIdentifier searchId) 
	throws BaseTeamsException
    {
        PreparedStatement ps = null;
        
        try
        {
            ps = storageContext.getJDBCConnection().prepareStatement(DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY);
            ps.setLong(1, searchId.asLong().longValue());
            
            if(log.isDebugEnabled()){
                log.debug("Executing SQL " + DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY + " with param " + searchId);
            }
            
            int rows = ps.executeUpdate();
            
            if(log.isDebugEnabled()){
                log.debug("Deleted " + rows + " rows");
            }
        }
        catch(SQLException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "Failed SQL: " + DELETE_EXTERNAL_CONDITIONS_JDBC_QUERY, e);
        }
        finally
        {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
    }
    
    /**
     * This method is used to delete the sort fields for the
     * search
     *
     * @param searchId - the id of the search to delete
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteSortFields(
    				Session hibernateSession,
    				TeamsNumberIdentifier searchId)
    throws HibernateException
    {
		Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_SORT_FIELDS);
		hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
		List<SearchSortFieldEntity> sortList = hibernateQuery.list();
		for(SearchSortFieldEntity i : sortList)
		{
			hibernateSession.delete(i);
		}
    }
    
    /**
     * This method is used to delete the facet field restrictions for the
     * search
     *
     * @param searchId - the id of the search
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteFacetRestrictions(
    				Session hibernateSession,
    				TeamsNumberIdentifier searchId)
    throws HibernateException
    {
		Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_FACET_RESTRICTIONS);
		hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
		List<FacetFieldRestrictionEntity> restrictionList = hibernateQuery.list();
		for(FacetFieldRestrictionEntity i : restrictionList)
		{
			hibernateSession.delete(i);
		}
    }

    /**
     * This method is used to delete the container filter for the
     * search
     *
     * @param searchId - the id of the search
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteContainerFilter(
    				Session hibernateSession,
    				TeamsNumberIdentifier searchId)
    throws HibernateException
    {
		Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_CONTAINER_FILTER);
	    hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
		List<SearchContainerFilterEntity> filterList = hibernateQuery.list();
		for(SearchContainerFilterEntity i : filterList)
		{
			hibernateSession.delete(i);
		}
    }

    /**
     * This method is used to delete the candidate fields for the
     * search
     *
     * @param searchId - the id of the search
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteCandidateFields(
    				Session hibernateSession,
    				TeamsNumberIdentifier searchId)
    throws HibernateException
    {
		Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_CANDIDATE_FIELDS);
	    hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
		List<SearchFieldReferenceEntity> fieldList = hibernateQuery.list();
		for(SearchFieldReferenceEntity i : fieldList)
		{
            hibernateSession.delete(i);
		}
    }

    /**
     * This method is used to delete the fixed or user fielded conditions for the
     * search
     *
     * @param listType - the type of list (fixed or user) to delete
     * @param searchId - the id of the search
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteFieldedConditions(
    			ConditionListType listType,
    			Session hibernateSession,
    			TeamsNumberIdentifier searchId)
	            throws HibernateException
    {
		Query hibernateQuery;
        if(listType == ConditionListType.FIXED)
        {
    		hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_FIXED_CONDITIONS);
        }
        else
        {
    		hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_USER_CONDITIONS);
        }
        hibernateQuery.setLong(PARAMETER_SEARCH_ID, searchId.getTeamsNumberId().longValue());
		List<SearchConditionEntity> conditionList = hibernateQuery.list();
        for(SearchConditionEntity i : conditionList)
        {
           	// The delete is done by entity name, built from FIXED or USER, so the mapping must
           	// have entities named exactly after these enum values.
           	hibernateSession.delete(listType.toString(),i);
        }
    }

    /**
     * This method is used to delete the user group id list from a search configuration (should
     * only be used for search configurations).
     *
     * @param hibernateSession - the session to be used in the delete
     * @param configId - the id of the search configuration
     * @throws HibernateException - if the database operation fails
     */
    private void deleteUserGroupIds(
    				Session hibernateSession,
    				TeamsNumberIdentifier configId)
            throws HibernateException
    {
		Query hibernateQuery = hibernateSession.getNamedQuery(RETRIEVE_USER_GROUP_IDS);
		hibernateQuery.setLong("configId", configId.getTeamsNumberId().longValue());
		List<UserGroupIdEntity> userGroupIdList = hibernateQuery.list();
		for(UserGroupIdEntity i : userGroupIdList)
		{
			hibernateSession.delete(i);
		}
    }
    
    /**
     * Build the full search list, which includes all the user level conditions
     * and the vocabulary conditions
     * @param hibernateSession - the session to use in the retrieval
     * @param searchId - the id of the search
     * @return the user level and vocabulary conditions
     */
    private static List<SearchCondition> buildSearchList(
    				Session hibernateSession,
                    TeamsNumberIdentifier searchId)
        throws BaseTeamsException
    {
    	// Vocabulary conditions are always added after the user fielded conditions, whatever order
    	// they were originally saved in.
    	List<SearchCondition> conditionList = retrieveFieldedConditions(ConditionListType.USER, searchId, hibernateSession);
    	List<SearchVocabularyCondition> vocabularyList = retrieveVocabularyConditions(searchId, hibernateSession);
    	
    	Iterator vocabularyIterator = vocabularyList.iterator();
    	while(vocabularyIterator.hasNext()){
    		SearchVocabularyCondition searchVocabularyCondition = (SearchVocabularyCondition)vocabularyIterator.next();
    		conditionList.add(searchVocabularyCondition);
    	}

    	return conditionList;
    }
    
    /**
     * This method is used to retrieve the search configuration with the supplied id, optionally
     * including its criteria
     *
     * @param searchConfigurationId - id of the search configuration to retrieve
     * @param session - session of the user trying to retrieve the search configuration
     * @param hibernateSession - the session to use in the retrieval
     * @param context - the application context used in the retrieval
     * @param getCriteriaFlag - if true the criteria are retrieved as well
     * @throws BaseTeamsException
     */
    private SearchConfiguration getSearchConfiguration(
                TeamsNumberIdentifier searchConfigurationId,
                SecuritySession session,
                Session hibernateSession,
                StorageContext context, 
                boolean getCriteriaFlag)
	throws BaseTeamsException
    {
        SearchConfiguration searchConfiguration = null;
    	Query query = null;

        try
        {
            if(session.isSystemAdministrator()){
                query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_ADMIN);
        		query.setLong(PARAMETER_SEARCH_ID, searchConfigurationId.getTeamsNumberId().longValue());
            }
            else{
            	// retrieve the list of restricted fields
        		List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, session);
        		if (restrictedFieldList != null && !restrictedFieldList.isEmpty()){
        			query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_NONADMIN_FILTERED);
            		query.setLong(PARAMETER_SEARCH_ID, searchConfigurationId.getTeamsNumberId().longValue());
        			query.setString(PARAMETER_USER_ID, session.getUserId().asString());
        			query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, TeamsIdUtil.buildStringListFromIdList(restrictedFieldList));
        		}
        		else{
        			query = hibernateSession.getNamedQuery(RETRIEVE_SEARCH_CONFIG_NONADMIN);
            		query.setLong(PARAMETER_SEARCH_ID, searchConfigurationId.getTeamsNumberId().longValue());
        			query.setString(PARAMETER_USER_ID, session.getUserId().asString());
        		}
            }
    		// Non-administrators only see configurations that the named query makes available to
    		// their user id; anything else comes back as null.
    		SearchEntity searchEntity = (SearchEntity)query.uniqueResult();

            if(searchEntity != null)
            {
                // need to retrieve other aspects of the search - like the field references
            	Search search = searchEntity.getSearch();
                searchConfiguration = new SearchConfiguration();
                searchConfiguration.setSearch(cloneSearchForSearchConfiguration(search));          
                searchConfiguration.setId(search.getId());
                searchConfiguration.setName(search.getName());
                searchConfiguration.setDescription(search.getDescription());
                searchConfiguration.setIsCustomConfig(searchEntity.getIsCustomConfig());

                if(getCriteriaFlag){
                	addCriteriaToSearchConfiguration(searchConfiguration, hibernateSession, context, session);
                }
                // set the facet configuration id
                searchConfiguration.setFacetConfigurationId(searchEntity.getFacetConfigurationId());
            }
            return searchConfiguration;
        }
	    catch(HibernateException e)
		{
           	throw new BaseTeamsException("message.error.search.database.operation", "error retrieving search configuration with criteria", e);
		}
    }

    /**
     * Search configurations are not allowed to contain tabular fields that are used in fixed conditions.
     * Therefore, these fields must be filtered out from the candidate fields.
     *
     * @param referenceList Any candidate element references for the search configuration.  This list will be modified as necessary
     * @param fixedConditionList The fixed conditions used in the search configuration
     * @return The possibly modified candidate fields list for the configuration
     */
    private List<SearchElementReference> filterTabularFieldsUsedInFixedConditions(List<SearchElementReference> referenceList, List<SearchCondition> fixedConditionList) {
        List<TeamsIdentifier> tableList = new ArrayList<TeamsIdentifier>();
        for (SearchCondition condition : fixedConditionList) {
            if (condition instanceof SearchTabularCondition) {
                SearchTabularCondition tabularCondition = (SearchTabularCondition)condition;
                tableList.add(tabularCondition.getMetadataTableId());
            }
        }
        // When there is no fixed tabular condition the list is returned as given, without scanning
        // it.
        if (tableList.size() == 0) {
            // The fixed condition list does not use any tabular fields
            // so return unchanged
            return referenceList;
        }
        // The list passed in is changed in place through the iterator and the same list object is
        // returned. Plain field references are never removed; only table references are.
        Iterator referenceIterator = referenceList.iterator();
        while (referenceIterator.hasNext()) {
            SearchElementReference reference = (SearchElementReference)referenceIterator.next();
            if (reference instanceof SearchTableReference) {
                SearchTableReference tableReference = (SearchTableReference)reference;
                TeamsIdentifier tableId = tableReference.getTableId();
                for (TeamsIdentifier fixedTableId : tableList) {
                    if (fixedTableId.equalsId(tableId)) {
                        // The fixed condition list contains the same table
                        // as one of the candidate fields of a table
                        // so delete the candidate fields for this table.
                        log.debug("Dropping candidate fields from table: " + tableId);
                        referenceIterator.remove();
                        break;
                    }
                }
            }
        }
        return referenceList;
    }

    /**
     *
     * method to insert the PRI model id to the DB so that the solr indexer can pick it up to indexing
     * @param modelId
     * @param status
     * @param context
     */
    public void setIndexPriMetadata(Long modelId, String status, StorageContext context ) {

    		 PreparedStatement ps = null;

    		 try {
    			
    			 Connection connection= context.getJDBCConnection();
    			 ps = connection.prepareStatement(STORE_PRI_METADATA);
    			 ps.setLong(1,modelId );
    			 ps.setString(2,status );
    			 log.debug("... adding SOLR PRI metadata for modelId "+modelId+status);
    			 ps.execute();
    		}
    		catch(SQLException sql)
    		{
    			// Errors are logged and not rethrown, so the caller never learns that the insert
    			// failed.
    			log.error(sql);
    		}
    		catch(BaseTeamsException sql)
    		{
    			log.error(sql);
    		}
    		finally
    		{    	 
    			if(ps != null)
    			{
    				try{ps.clearBatch();}
    				catch(SQLException se)
					{
						log.warn("Unable to clear the prepared statement batch: " + se, se);
					}
    			}
    			JDBCUtil.closeStatementWithoutSQLException(ps);
    		}
    }
    
    /**
     * This method is used to save facet configuration for searches
     * 
     * @param config - facet configuration
     * @param context - storage context to use in saving process
     * @param securitySession - the session of the user saving the facet configuration
     * @throws BaseTeamsException - on any errors while saving the facet configuration
     * @returns FacetConfiguration - the saved facet configuration
     */
    public FacetConfiguration createFacetConfiguration(
                FacetConfiguration config,
                StorageContext context,
                SecuritySession securitySession)
    throws BaseTeamsException
    {
        boolean debug = log.isDebugEnabled();
        boolean info = log.isInfoEnabled();
        if(debug) log.debug("Saving facet configuration: " + config.getName() + "...");

        // save the Facet configuration
        FacetConfigurationEntity facetConfigurationEntity = new FacetConfigurationEntity();
        facetConfigurationEntity.setFacetConfiguration(config);
        
        try
        {
            context.getHibernateSession().save(facetConfigurationEntity);
            context.getHibernateSession().flush();
            
            // Fields are only saved when save() has given the configuration an id.
            if(config.getId() != null && config.getFacetFieldRequestList() != null)
            {
                addFacetFieldConfigurations(config.getId(), config.getFacetFieldRequestList(), context);
            }
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "could not create Facet configuration", e);
        }
        if(info){
            StringBuffer msg = new StringBuffer("Facet Configuration ");
            msg.append(config.getName()).append(" was saved by ").append(securitySession.getUserId());
            log.info(msg.toString());
        }
        
        if(debug) log.debug(">>createFacetConfiguration()");
        
        return facetConfigurationEntity.getFacetConfiguration();
    }
    
    /**
     * This method is used to update facet configuration for searches
     *
     * @param config - FacetConfiguration to update
     * @param context - storage context to use in updating process
     * @param securitySession - the session of the user updating the facet configuration
     * @returns FacetConfiguration - saved facet configuration
     * @throws BaseTeamsException - on any errors while updating facet configuration
     */
    public FacetConfiguration updateFacetConfiguration(
                FacetConfiguration config, 
                StorageContext context, 
                SecuritySession securitySession)
     throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        
        try 
        {
            // The old facet fields are deleted and flushed before the configuration is loaded, and
            // addFacetFieldConfigurations then writes a new set with sequence numbers from 1.
            deleteFacetFields(hibernateSession, config.getId());
        } 
        catch(HibernateException e) 
        {
            throw new BaseTeamsException("message.error.search.database.operation", "could not update facet configuration", e);
        }
        
        if(log.isDebugEnabled()) log.debug("Updating facet configuration: " + config.getName() + "...");
        
        FacetConfigurationEntity facetConfigurationEntity = null;
        
        try 
        {
            // load() returns a proxy without going to the database, so a missing id only shows up
            // when the entity is used.
            facetConfigurationEntity = hibernateSession.load(FacetConfigurationEntity.class, config.getId().asLong());
            facetConfigurationEntity.setFacetConfiguration(config);
            hibernateSession.update(facetConfigurationEntity);
            hibernateSession.flush();

            if(config.getId() != null && config.getFacetFieldRequestList() != null)
            {
                addFacetFieldConfigurations(config.getId(), config.getFacetFieldRequestList(), context);
            }
        }         
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "could not update Facet configuration...", e);
        }
        StringBuffer msg = new StringBuffer("Facet Configuration ");
        msg.append(config.getName()).append(" was updated by ").append(securitySession.getUserId());
        log.info(msg.toString());
        
        if(log.isDebugEnabled()) log.debug(">>updateFacetConfiguration()");
        return facetConfigurationEntity.getFacetConfiguration();
    }
    
    /**
     * This method is used to delete the Facet configuration with the supplied id
     *
     * @param configId - id of the FacetConfiguration to delete
     * @param context - storage context to use in deleting process
     * @param securitySession - the session of the user deleting the FacetConfiguration
     * @throws BaseTeamsException - on any errors while deleting the FacetConfiguration
     */
    public void deleteFacetConfiguration(
                TeamsNumberIdentifier configId, 
                StorageContext context, 
                SecuritySession securitySession)
    throws BaseTeamsException
    {
        boolean debug = log.isDebugEnabled();
        boolean info = log.isInfoEnabled();
        if(debug) log.debug("Deleting facet configuration: " + configId + "...");
        
        try
        {
            Session hibernateSession = context.getHibernateSession();
            FacetConfigurationEntity facetConfigurationEntity = hibernateSession.load(FacetConfigurationEntity.class, configId.asLong());
            hibernateSession.delete(facetConfigurationEntity);
            hibernateSession.flush();
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "could not delete Facet configuration", e);
        }
        
        if(info)
        {
            StringBuffer msg = new StringBuffer("Facet Configuration ");
            msg.append(configId).append(" was deleted by ").append(securitySession.getUserId());
            log.info(msg.toString());
        }
        
        if(debug) log.debug(">>deleteFacetConfiguration()");
    }
    
    /**
     * Locks the facet configuration for the specified user and throws an exception if the
     * configuration is already locked by another user.
     *
     * @param configId - id of the FacetConfiguration to lock
     * @param context - storage context to use in locking process
     * @param securitySession - the session of the user loocking the FacetConfig
     * @throws BaseTeamsException - on any errors while locking the FacetConfiguration
     */
    public void lockFacetConfiguration(
                TeamsNumberIdentifier configId,
                StorageContext context,
                SecuritySession securitySession)
    throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        long sessionId = securitySession.getId();
        String currentUserId = securitySession.getUserId().asString();
        
        FacetConfigurationEntity entity = null;
        
        try
        {
            entity = hibernateSession.get(FacetConfigurationEntity.class, configId.getTeamsNumberId());
            if (entity == null)
            {
                if(log.isDebugEnabled()) log.debug("LockFacetConfiguration - Facet Configuration [" + configId + "] does not exist.");
                throw new BaseTeamsException("message.error.search.data.not.found", "the Facet configuration primary key [" + configId + "] does not exist.");
            }
            Long lockingId = entity.getFacetConfiguration().getLockingSession();
            if (lockingId != null)
            {
                String lockUserId = getFacetLockUserId(context, configId.getTeamsNumberId());
                if (lockUserId != null && !lockUserId.equals(currentUserId))
                {
                    Map data = new HashMap();
                    data.put("Facet Configuration Id", configId);
                    data.put("Current User Id", currentUserId);
                    throw new BaseTeamsException("message.error.search.is.locked.by.another.user", "The Facet Configuration is locked by a different user.", data);
                }
                if (lockUserId != null && lockUserId.equals(currentUserId))
                {
                    if(log.isDebugEnabled()) log.debug("LockFacetConfiguration - Facet Configuration [" + configId + "] is already locked by current user [" + lockUserId + "].");
                }
            }
            entity.getFacetConfiguration().setLockingSession(new Long(sessionId));
            hibernateSession.save(entity);
            hibernateSession.flush();
            if(log.isDebugEnabled()) log.debug("LockFacetConfiguration - Succeeded for Facet Configuration [" + configId + "].");
        }
        catch(HibernateException e)
        {
            Map data = new HashMap();
            data.put("Facet Configuration Id", configId);
            data.put("Current User Id", currentUserId);
            throw new BaseTeamsException("message.error.search.database.operation", "error locking Facet configuration", data,  e);
        }
    }
    
    /**
     * Unlocks the specified facet configuration.
     *
     * @param configId - id of the FacetConfiguration to unlock
     * @param context - storage context to use in unlocking process
     * @param securitySession - the session of the user updating the FacetConfig
     * @throws BaseTeamsException - on any errors while unlocking the FacetConfiguration
     */
    public void unlockFacetConfiguration(
                TeamsNumberIdentifier configId,
                StorageContext context,
                SecuritySession securitySession)
                throws BaseTeamsException
     {
        Session hibernateSession = context.getHibernateSession();
        if(log.isDebugEnabled()) log.debug("UnLockFacetConfiguration - Attempting unlock of Facet Configuration[" + configId + "]...");
        try 
        {
            FacetConfigurationEntity facetConfigurationEntity = null;
            facetConfigurationEntity = hibernateSession.get(FacetConfigurationEntity.class, configId.getTeamsNumberId());
            if (facetConfigurationEntity == null)
            {
                throw new BaseTeamsException("message.error.search.data.not.found", "LockFacetConfiguration - Facet Configuration [" + configId + "] does not exist.");
            }
            String currentUserId = securitySession.getUserId().asString();
            // Let's make sure that it's really locked first
            Long lockingId = facetConfigurationEntity.getFacetConfiguration().getLockingSession();
            if (lockingId == null)
            {
                if(log.isDebugEnabled()) log.debug("UnLockFacetConfiguration - Facet Configuration [" + configId + "] is not locked. Nothing to do.");
                return;
            }
            // As in unlockSearchConfiguration, a stale lock (null user id) may be cleared.
            String lockUserId = getFacetLockUserId(context, configId.getTeamsNumberId());
            
            // Is the user that locked this facet configuration the same as the current user?
            if (lockUserId != null && !lockUserId.equals(currentUserId) && !securitySession.isSystemAdministrator())
            {
                Map  data = new HashMap();
                data.put("Facet Configuration Id", configId);
                data.put("Current User Id", currentUserId);
                data.put("Lock User Id", lockUserId);
                throw new BaseTeamsException("message.error.search.is.locked.by.another.user", "the user trying to unlock the Facet configuration is different that user who locked the Facet configuration", data);
            }
            facetConfigurationEntity.getFacetConfiguration().setLockingSession(null);
            hibernateSession.update(facetConfigurationEntity);
            hibernateSession.flush();
            if(log.isDebugEnabled()) log.debug("UnLockFacetConfiguration - Unlock of Facet Configuration [" + configId + "] succeeded.");            
        } 
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error unlocking facet configuration", e);
        }
    }
    
    /**
     * Retrieves the Facet configuration for specified id.
     *
     * @param facetConfigurationId - id of Facet configuration to retrieve
     * @param context - storage context
     * @param securitySession - the session of the user retrieving the FacetConfig
     * @throws BaseTeamsException - on any errors while retrieving the FacetConfiguration
     */
    public FacetConfiguration retrieveFacetConfigurationById(
                TeamsNumberIdentifier facetConfigurationId, 
                StorageContext context, 
                SecuritySession securitySession)
     throws BaseTeamsException
    {
        FacetConfiguration returnFacetConfig = null;
        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(RETRIEVE_FACET_CONFIG_BY_ID);
        
        try 
        {
            query.setLong("id", facetConfigurationId.asLong());
            FacetConfigurationEntity facetConfigurationEntity = (FacetConfigurationEntity)query.uniqueResult();
            
            if(facetConfigurationEntity == null)
            {
                return null;
            }
            
            returnFacetConfig = facetConfigurationEntity.getFacetConfiguration();
            // Get the facet fields if there are any associated with this Facet configuration
            if(returnFacetConfig != null)
            {
                // Get facet fields associated with this facet configuration
                returnFacetConfig.setFacetFieldRequestList(retrieveFacetFieldsFromConfig(facetConfigurationId, context, securitySession));
            }
            return returnFacetConfig;
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving facet configuration by id",  e);
        }
    }
    
    /**
     * Retrieves the Facet configuration for specified name.
     *
     * @param facetConfigurationName - name of Facet configuration to retrieve
     * @param context - storage context
     * @param securitySession - the session of the user retrieving the FacetConfig
     * @throws BaseTeamsException - on any errors while retrieving the FacetConfiguration
     */
    public FacetConfiguration retrieveFacetConfigurationByName(
                String facetConfigurationName, 
                StorageContext context, 
                SecuritySession securitySession)
     throws BaseTeamsException
    {
        FacetConfiguration returnFacetConfig = null;
        Session hibernateSession = context.getHibernateSession();
        Query query = hibernateSession.getNamedQuery(RETRIEVE_FACET_CONFIG_BY_NAME);
        
        try 
        {
            query.setParameter("name", facetConfigurationName);
            FacetConfigurationEntity facetConfigurationEntity = (FacetConfigurationEntity)query.uniqueResult();
            
            if(facetConfigurationEntity != null)
            {
                returnFacetConfig = facetConfigurationEntity.getFacetConfiguration();
                // Get the facet fields if there are any associated with this Facet configuration
                if(returnFacetConfig != null)
                {
                    // Get facet fields associated with this facet configuration
                    returnFacetConfig.setFacetFieldRequestList(retrieveFacetFieldsFromConfig(returnFacetConfig.getId(), context, securitySession));
                }
            }
            return returnFacetConfig;
        }
        
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving facet configuration by name",  e);
        }
    }
    
    /**
     * Retrieves a list of Facet configurations.
     *
     * @param getCriteriaFlag - Boolean whether to return criteria information with facet configuration
     * @param context - storage context
     * @param securitySession - the security session of the user retrieving the FacetConfig
     * @throws BaseTeamsException - on any errors while retrieving the FacetConfigurations
     */
    public List<FacetConfiguration> retrieveFacetConfigurations(
                Boolean getCriteriaFlag,
                StorageContext context, 
                SecuritySession securitySession)
     throws BaseTeamsException
    {
        List<FacetConfiguration> returnFacetConfigsList = new ArrayList<FacetConfiguration>();
        FacetConfiguration facetConfiguration = null;
        Session hibernateSession = context.getHibernateSession();
        Query query = null;
        
        try 
        {
            query = hibernateSession.getNamedQuery(RETRIEVE_ALL_FACET_CONFIGS);
            List<FacetConfigurationEntity> entityList = query.list(); 
            
            for(FacetConfigurationEntity facetConfigEntity : entityList)
            {
                facetConfiguration = facetConfigEntity.getFacetConfiguration();
                if(facetConfiguration != null)
                {
                    // Get the facet fields if there are any associated with this Facet configuration
                    if(getCriteriaFlag != null && getCriteriaFlag == true)
                    {
                        // Get the facet fields associated with this facet configuration (criteria)
                        facetConfiguration.setFacetFieldRequestList(retrieveFacetFieldsFromConfig(facetConfiguration.getId(), context, securitySession));
                    }
                    returnFacetConfigsList.add(facetConfiguration);
                }
            }
            return returnFacetConfigsList;
        }
        catch(HibernateException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving facet configuration list",  e);
        }
    }
    
    /**
     * This method is used to retrieve the user id who has the facet configuration locked
     * by querying the database.  A null value is returned if the facet configuration is not
     * currently locked
     *
     * @param context - storage context used in retrieve operation
     * @param facetId - the id of the facet config
     * @throws BaseTeamsException - if the database operation fails
     */
    public String getFacetLockUserId(StorageContext context, long facetId)
            throws BaseTeamsException
    {
        PreparedStatement stmt = null;
        ResultSet rset = null;
        try
        {
            Connection conn = context.getJDBCConnection();
            String stmtStr = "select cs.user_id from client_sessions cs, FACET_CONFIGS f where f.id = ? and f.LOCKING_SESSION = cs.session_id";
            if (log.isDebugEnabled()) log.debug("getFacetLockUserId - Query: " + stmtStr);
            stmt = conn.prepareStatement(stmtStr);
            stmt.setLong(1, facetId);
            rset = stmt.executeQuery();
            if (rset.next())
            {
                String userId = rset.getString(1);
                if (log.isDebugEnabled()) log.debug("getFacetLockUserId - returns userid [" + userId + "].");
                return userId;
            }
            else
            {
                // The facet configuration was not locked
                if (log.isDebugEnabled()) log.debug("GetFacetLockUserId - returns userid [null]. User Group was not locked.");
                return null;
            }
        }
        catch(SQLException e)
        {
            throw new BaseTeamsException("message.error.search.database.operation", "error retrieving user that has facet locked",  e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(stmt, rset);
        }
    }

    /**
     * This method is used to delete Facet fields for the
     * FacetConfiguration
     *
     * @param configId - the id of the FacetConfiguration
     * @param hibernateSession - the session to be used in the delete
     * @throws HibernateException - if the database operation fails
     */
    private void deleteFacetFields(
                Session hibernateSession, 
                TeamsNumberIdentifier configId)
     throws HibernateException
    {
        if(log.isDebugEnabled()) log.debug("Deleting facet fields from facet configuration: " + configId + "...");
        // This is a bulk delete, so Hibernate never sees the removed field entities, and nothing
        // already loaded in the session is updated.
        hibernateSession
            .getNamedQuery(DELETE_FACET_FIELDS_BY_CONFIG_ID)
            .setLong("configId", configId.asLong())
            .executeUpdate();
        hibernateSession.flush();
    }
    
    /**
     * Retrieves a list of Facet fields that are associated with the specified Facet configuration.
     *
     * @param configId - id of Facet configuration to retrieve
     * @param context - storage context
     * @param securitySession - the security session of the user retrieving the FacetConfig
     * @throws BaseTeamsException - on any errors while retrieving the Facet fields
     */
    public List<FacetFieldRequest> retrieveFacetFieldsFromConfig(
                TeamsNumberIdentifier configId,
                StorageContext context,
                SecuritySession securitySession)
     throws BaseTeamsException
    {
        List<FacetFieldRequest> facetFields = new ArrayList<FacetFieldRequest>();
        Session hibernateSession = context.getHibernateSession();
        Query query = null;
        if(securitySession.isSystemAdministrator())
        {
            query = hibernateSession.getNamedQuery(RETRIEVE_FACET_FIELDS_BY_CONFIG_ID);
            query.setLong("configId", configId.asLong());
        }
        else
        {
            List<TeamsIdentifier> restrictedFieldList = SearchUtil.getAllRestrictedMetadataFieldsForUserList(context, securitySession);
            if(restrictedFieldList != null && !restrictedFieldList.isEmpty())
            {
                query = hibernateSession.getNamedQuery(RETRIEVE_FACET_FIELDS_BY_CONFIG_ID_FILTERED);
                query.setLong("configId", configId.asLong());
                query.setParameterList(PARAMETER_RESTRICTED_FIELD_LIST, restrictedFieldList);
            }
            else
            {
                query = hibernateSession.getNamedQuery(RETRIEVE_FACET_FIELDS_BY_CONFIG_ID);
                query.setLong("configId", configId.asLong());
            }
        }
        List<FacetFieldEntity> facetFieldEntities = query.list();
        if(facetFieldEntities != null)
        {
            for (FacetFieldEntity facetFieldEntity : facetFieldEntities)
            {
                FacetFieldRequest facetFieldRequest = null;
                if(facetFieldEntity instanceof FacetSimpleFieldEntity)
                {
                    facetFieldRequest = ((FacetSimpleFieldRequest)facetFieldEntity.getFacetFieldRequest());
                }           
                else if(facetFieldEntity instanceof FacetNumericRangeFieldEntity)
                {
                    facetFieldRequest = ((FacetNumericRangeFieldRequest)facetFieldEntity.getFacetFieldRequest());
                }           
                else if(facetFieldEntity instanceof FacetNumericIntervalFieldEntity)
                {
                    facetFieldRequest = ((FacetNumericIntervalFieldRequest)facetFieldEntity.getFacetFieldRequest());
                }           
                else if(facetFieldEntity instanceof FacetDateRangeFieldEntity)
                {
                    facetFieldRequest = ((FacetDateRangeFieldRequest)facetFieldEntity.getFacetFieldRequest());
                }           
                else if(facetFieldEntity instanceof FacetDateIntervalFieldEntity)
                {
                    facetFieldRequest = ((FacetDateIntervalFieldRequest)facetFieldEntity.getFacetFieldRequest());
                }
                else if(facetFieldEntity instanceof FacetCascadingFieldEntity)
                {
                    facetFieldRequest = ((FacetCascadingFieldRequest)facetFieldEntity.getFacetFieldRequest());
                }
                // Requests of the listed subtypes and all other requests end up in the list the
                // same way; the casts only make sure each entity class returns the matching
                // request class.
                if(facetFieldRequest != null)
                {
                    facetFields.add(facetFieldRequest);
                }
                else
                {
                    facetFields.add(facetFieldEntity.getFacetFieldRequest());
                }
            }
        }
        return facetFields;
    }

    /**
     * Adds Facet fields to the database
     *
     * @param configId - id of Facet configuration to associate with facet fields
     * @param facetFields - the Facet fields to be saved
     * @param context - storage context
     * @throws BaseTeamsException - on any errors while saving the Facet fields
     */
    public void addFacetFieldConfigurations(
                TeamsNumberIdentifier configId,
                List<FacetFieldRequest> facetFields,
                StorageContext context)
      throws BaseTeamsException
    {
        Session hibernateSession = context.getHibernateSession();
        // Facet fields are numbered 1..n in list order, but a request of a type not listed below
        // is neither saved nor given a number.
        Long sequence = 1L;
        
        for (FacetFieldRequest facetFieldRequest : facetFields)
        {
            FacetFieldEntity facetFieldEntity = null;
            if(facetFieldRequest instanceof FacetSimpleFieldRequest)
            {
                facetFieldEntity = new FacetSimpleFieldEntity((FacetSimpleFieldRequest)facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(SIMPLE_ENTITY, facetFieldEntity);
            }
            else if(facetFieldRequest instanceof FacetNumericRangeFieldRequest)
            {
                facetFieldEntity = new FacetNumericRangeFieldEntity((FacetNumericRangeFieldRequest)facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(NUMERIC_ENTITY, facetFieldEntity);
            }
            else if(facetFieldRequest instanceof FacetDateRangeFieldRequest)
            {
                facetFieldEntity = new FacetDateRangeFieldEntity((FacetDateRangeFieldRequest)facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(DATE_ENTITY, facetFieldEntity);
            }
            else if(facetFieldRequest instanceof FacetCascadingFieldRequest)
            {
                facetFieldEntity = new FacetCascadingFieldEntity((FacetCascadingFieldRequest)facetFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(CASCADING_ENTITY, facetFieldEntity);
            }
            else if(facetFieldRequest instanceof FacetNumericIntervalFieldRequest)
            {
                FacetNumericIntervalFieldRequest numericIntervalFieldRequest = (FacetNumericIntervalFieldRequest)facetFieldRequest;
                facetFieldEntity = new FacetNumericIntervalFieldEntity(numericIntervalFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(NUMERIC_INTERVAL_FIELD_ENTITY, facetFieldEntity);
            }
            else if(facetFieldRequest instanceof FacetDateIntervalFieldRequest)
            {
                FacetDateIntervalFieldRequest dateIntervalFieldRequest = (FacetDateIntervalFieldRequest)facetFieldRequest;
                facetFieldEntity = new FacetDateIntervalFieldEntity(dateIntervalFieldRequest);
                facetFieldEntity.setConfigId(configId.asLong());
                facetFieldEntity.setSeq(sequence++);
                hibernateSession.save(DATE_INTERVAL_FIELD_ENTITY, facetFieldEntity);
            }
            // The session is flushed after each field, so a failure partway through leaves the
            // earlier fields already written.
            hibernateSession.flush();
        }
    }
    
    /**
     * Utility to strip all excess search information which is used to drive the search criteria
     * 
     * @param search - the search to copy
     * @return a copy of the search without its conditions
     */
    private Search cloneSearchForSearchConfiguration(Search search)
    {
    	// Only descriptive settings, candidate fields and fixed conditions are copied. User
    	// conditions, fulltext, sort, container filter and facet restrictions are left out, and
    	// the lists are shared with the original, not copied.
    	Search clonedSearch = new Search();
    	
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
