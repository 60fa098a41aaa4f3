package com.eldanex.server.search.bean;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.search.SearchFilter;
import com.eldanex.search.SearchPagedResult;
import com.eldanex.search.SearchRelationalOperator;
import com.eldanex.search.SearchResultSummary;
import com.eldanex.search.SearchScope;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.facet.FacetConfiguration;
import com.eldanex.search.interfaces.AssetSearchService;
import com.eldanex.search.interfaces.AssetSearchServiceLocal;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.bean.TeamsSessionBean;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.search.entity.SearchOperatorEntity;
import com.eldanex.server.search.entity.SearchScopeEntity;
import com.eldanex.server.search.task.CreateFacetConfigurationTask;
import com.eldanex.server.search.task.CreateSavedSearchTask;
import com.eldanex.server.search.task.CreateSearchConfigurationTask;
import com.eldanex.server.search.task.DeleteFacetConfigurationTask;
import com.eldanex.server.search.task.DeleteSavedSearchTask;
import com.eldanex.server.search.task.DeleteSearchConfigurationTask;
import com.eldanex.server.search.task.DeleteSearchResultsTask;
import com.eldanex.server.search.task.ExecuteSavedPageSearchTask;
import com.eldanex.server.search.task.ExecuteSavedSearchTask;
import com.eldanex.server.search.task.LockFacetConfigurationTask;
import com.eldanex.server.search.task.LockSavedSearchTask;
import com.eldanex.server.search.task.LockSearchConfigurationTask;
import com.eldanex.server.search.task.RetrieveAssetSearchExpectedHitCountTask;
import com.eldanex.server.search.task.RetrieveFacetConfigurationByIdTask;
import com.eldanex.server.search.task.RetrieveFacetConfigurationByNameTask;
import com.eldanex.server.search.task.RetrieveFacetConfigurationListTask;
import com.eldanex.server.search.task.RetrieveSavedSearchListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSavedSearchListByModelIdTask;
import com.eldanex.server.search.task.RetrieveSavedSearchTask;
import com.eldanex.server.search.task.RetrieveSavedSearchesTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByModelIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationTask;
import com.eldanex.server.search.task.RetrieveSearchFiltersForUserTask;
import com.eldanex.server.search.task.RetrieveSearchOperatorsTask;
import com.eldanex.server.search.task.RetrieveSearchScopesTask;
import com.eldanex.server.search.task.RetrieveSearchSuggestionsTask;
import com.eldanex.server.search.task.RunAssetDirectSearchTask;
import com.eldanex.server.search.task.RunAssetSearchTask;
import com.eldanex.server.search.task.RunPagedAssetSearchTask;
import com.eldanex.server.search.task.SavedSearchTask;
import com.eldanex.server.search.task.UnlockFacetConfigurationTask;
import com.eldanex.server.search.task.UnlockSavedSearchTask;
import com.eldanex.server.search.task.UnlockSearchConfigurationTask;
import com.eldanex.server.search.task.UpdateFacetConfigurationTask;
import com.eldanex.server.search.task.UpdateSavedSearchTask;
import com.eldanex.server.search.task.UpdateSearchConfigurationTask;

import java.util.List;

import javax.annotation.Resource;
import javax.annotation.Resources;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Stateless;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.sql.DataSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jboss.ejb3.annotation.Clustered;

/**
 * Stateless session bean, clustered, exposed through both the local and remote search interfaces.
 * Every public method builds one task and hands it to the inherited executeTask, so the work
 * itself lives in the task classes.
 */
@Stateless
@Resources(
	{
		// These entries bind the JNDI names of the database, the XA JMS connection factory and the
		// event destination into this bean's environment.
		@Resource(type=DataSource.class, name="jdbc/teamsdb", mappedName="java:/jdbc/teamsdb"),
		@Resource(type=ConnectionFactory.class, name="jms/eldanex/XAConnectionFactory", mappedName="java:/JmsXA"),
		@Resource(type=Destination.class, name="jms/eldanex/EventDest", mappedName="java:global/jms/TEAMS/events")
	}
)
@Clustered
@Local({AssetSearchServiceLocal.class})
@Remote({AssetSearchService.class})
public class AssetSearchBean 	
	extends TeamsSessionBean 
{
	// Trace logging marks entry with ">>" and exit with "<<" around each operation.
	private static final Log log = LogFactory.getLog(AssetSearchBean.class); 
	/**
	 * Retrieves an array of search scopes.
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * 
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public SearchScope[] retrieveSearchScopes(
			SecuritySession securitySession) 
	throws BaseTeamsException 
	{
		// Entry trace, paired with the exit trace at the end of the method.
		log.trace(">>retrieveSearchScopes()");
		
		//session is required
		if ( securitySession == null ){ 
			// The null session check runs before any task is built, so a missing session fails
			// fast with IllegalArgumentException rather than a BaseTeamsException.
			throw new IllegalArgumentException("security session argument cannot be null"); 
		}
		
		//execute task
		RetrieveSearchScopesTask task = new RetrieveSearchScopesTask();
		// The task result is expected to hold a List of SearchScopeEntity.
		TaskResult taskResult = this.executeTask( task, securitySession);
		
		//get results from task
		List searchScopeEntityList = (List) taskResult.getResultDetails().getResultObject();
		// The returned array has exactly one slot per entity. An empty list gives a zero-length
		// array.
		int listSize = searchScopeEntityList.size();
		// Each slot is filled in list order, so the array keeps the order in which the task
		// returned the entities.
		SearchScope[] searchScopeArray = new SearchScope[listSize];
		for ( int i = 0; i <  listSize; i++ )
		{
			// Any element that is not a SearchScopeEntity throws ClassCastException here.
			SearchScopeEntity sse = (SearchScopeEntity) searchScopeEntityList.get(i);
			searchScopeArray[i] = sse.getSearchScope();
		}
		
		// The array is created above, so by this point it is not null on any path through the
		// loop.
		if ( searchScopeArray == null )
		{ 
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.retrieving.scopes",
					"task returned null list of scopes; empty array is ok, but null should never happen"); 
		}

		// Exit trace, only reached when the conversion succeeded.
		log.trace("<<retrieveSearchScopes()");
		// Callers receive the unwrapped SearchScope values, not the entities.
		return searchScopeArray;
	}
	
	/**
	 * Retrieves array of relational operator objects by data type.
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * 
	 * @param datatypes
	 * @param securitySession
	 * @return array of operators supported by the search service.
	 * @throws BaseTeamsException
	 */
	public SearchRelationalOperator[] retrieveSearchRelationalOperators(
			String[] datatypes, 
			SecuritySession securitySession) 
	throws BaseTeamsException 
	{
		// Entry trace for operator retrieval.
		log.trace(">>retrieveSearchRelationalOperators()");

		//session is required
		if ( securitySession == null ){ throw new IllegalArgumentException("security session argument cannot be null"); }
		
		//execute task
		//use the constructor with datatypes enabled
		RetrieveSearchOperatorsTask task = new RetrieveSearchOperatorsTask( datatypes );
		// The datatypes array goes to the task unchanged. Any filtering by type happens in the
		// task.
		TaskResult taskResult = this.executeTask( task, securitySession);
		//get results from task
		List searchOperatorEntityList = (List) taskResult.getResultDetails().getResultObject();
		// One operator slot per entity. An empty list gives a zero-length array.
		int listSize = searchOperatorEntityList.size();
		// Entries are unwrapped in list order, the same way as for search scopes.
		SearchRelationalOperator[] searchRelationalOperatorsArray = new SearchRelationalOperator[listSize];
		for ( int i = 0; i < listSize; i++ )
		{
			// Each element must be a SearchOperatorEntity, or a ClassCastException is thrown.
			SearchOperatorEntity soe = (SearchOperatorEntity) searchOperatorEntityList.get(i);
			searchRelationalOperatorsArray[i] = soe.getSearchRelationalOperator();
		}
		
		// The array is always allocated above, so this branch is not reached.
		if ( searchRelationalOperatorsArray == null )
		{ 
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.retrieving.operators",
					"task returned null list of operators; " +
					"empty array is ok, but null should never happen"); 
		}
		
		// Exit trace for operator retrieval.
		log.trace("<<retrieveSearchRelationalOperators()");
		// Callers receive the unwrapped SearchRelationalOperator values.
		return searchRelationalOperatorsArray;
	}
	
	/**
	 * Runs the asset search.
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  
	 * @param search the search object
	 * @param maxHits max number of hits to return.
	 * @param applySecurityFilterForAdmin
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public SearchResultSummary runAssetSearch(
			Search search, 
			Integer maxHits, 
			boolean applySecurityFilterForAdmin,
			SecuritySession securitySession) 
	throws BaseTeamsException 
	{
		// Entry trace for the non-paged asset search.
		log.trace(">>runAssetSearch()");

		//session is required
		if ( securitySession == null ){ 
			// Thrown before the task exists, so no search work starts without a session.
			throw new IllegalArgumentException("security session argument cannot be null"); 
		}

		//execute task and get results.
		RunAssetSearchTask task = new RunAssetSearchTask( search, maxHits, applySecurityFilterForAdmin);
		// The security-filter flag is passed through to the task as given.
		TaskResult taskResult = this.executeTask(task, securitySession);
		// The summary is read from the result details, not from result.getResultObject().
		SearchResultSummary searchResultSummary = (SearchResultSummary) taskResult.getResultDetails().getResultObject();
		// A null summary is turned into a BaseTeamsException, so callers never receive null from
		// this method.
		if ( searchResultSummary == null )
		{
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.running",
					"task returned null search result summary; should never happen"); 
		}
		
		// Exit trace, only reached when a non-null summary was produced.
		log.trace("<<runAssetSearch()");
		// Returns the summary exactly as the task produced it.
		return searchResultSummary;
	}
	
	/**
	 * Runs the asset search and returns one page of results.
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  
	 * @param search the search object
	 * @param offset the offset of the first result of the page
	 * @param pageSize the number of results in the page
	 * @param applySecurityFilterForAdmin
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public SearchPagedResult runPagedAssetSearch(
			Search search, 
			Long offset, 
			Long pageSize, 
			boolean applySecurityFilterForAdmin,
			SecuritySession securitySession) 
	throws BaseTeamsException 
	{
		// Entry trace for the paged asset search.
		log.trace(">>runPagedAssetSearch()");

		//session is required
		if ( securitySession == null ){ 
			// Thrown before the task exists, so no search work starts without a session.
			throw new IllegalArgumentException("security session argument cannot be null"); 
		}

		//execute task and get results.
		RunPagedAssetSearchTask task = new RunPagedAssetSearchTask( search, offset, pageSize, applySecurityFilterForAdmin);
		// offset and pageSize are passed to the task unchanged. Their range is decided by the
		// task, not here.
		TaskResult taskResult = this.executeTask(task, securitySession);
		// The paged result is read from the result details, like the non-paged search.
		SearchPagedResult searchPagedResult = (SearchPagedResult) taskResult.getResultDetails().getResultObject();
		// A null page is turned into a BaseTeamsException, so callers never receive null from this
		// method.
		if ( searchPagedResult == null )
		{
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.running",
					"task returned null search result summary; should never happen"); 
		}
		
		// Exit trace for the paged asset search.
		log.trace("<<runPagedAssetSearch()");
		// Returns the page exactly as the task produced it.
		return searchPagedResult;
	}
	
	// Runs a stored search by id and returns one page. Unlike runPagedAssetSearch, there is no
	// session null check or null-result check here; the result object is returned as is.
	public SearchPagedResult executePagedSavedSearch(TeamsNumberIdentifier searchId, Long offset, Long pageSize, SecuritySession securitySession) 
	throws BaseTeamsException
	{
		//execute task and get results.
		ExecuteSavedPageSearchTask executeSavedSearchTask = new ExecuteSavedPageSearchTask( searchId, offset, pageSize );
		// Uses result.getResultObject() directly rather than the result details.
		TaskResult result = super.executeTask(executeSavedSearchTask, securitySession);
		// There is no entry trace, and the exit trace reuses the executeSavedSearch name.
		log.trace("<<executeSavedSearch()");
		// This cast fails if the task returns anything other than a SearchPagedResult.
		return (SearchPagedResult)result.getResultObject();
	}

	/**
	 * Runs the asset search for getting an expected hit count.  
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  
	 * @param search the search object
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public Integer retrieveAssetSearchExpectedHitCount(
			Search search, 
			SecuritySession securitySession) 
	throws BaseTeamsException 
	{
		// Entry trace for the expected hit count.
		log.trace(">>retrieveAssetSearchExpectedHitCount()");

		//session is required
		if ( securitySession == null ){ 
			// Thrown before the task exists, so no count is requested without a session.
			throw new IllegalArgumentException("security session argument cannot be null"); 
		}

		//execute task and get results
		RetrieveAssetSearchExpectedHitCountTask task = new RetrieveAssetSearchExpectedHitCountTask( search);
		// The count comes back as a boxed Integer in the result details.
		TaskResult taskResult = this.executeTask(task, securitySession);
		Integer expectedHitCount = (Integer) taskResult.getResultDetails().getResultObject();
		// A null count is turned into a BaseTeamsException, so callers always get a non-null
		// Integer.
		if ( expectedHitCount == null )
		{ 
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.retrieving.hit.count",
					"task returned null hit count; " +
					"should never happen"); 
		}
		
		// Exit trace for the expected hit count.
		log.trace("<<retrieveAssetSearchExpectedHitCount()");
		// Returns the count as the task produced it.
		return expectedHitCount;
	}
	
	// Deletes stored search results by their numeric ids. Any unsuccessful task result becomes a
	// BaseTeamsException.
	public void deleteSearchResults(long[] searchResultIds, SecuritySession session)
	throws BaseTeamsException 
	{
		// Entry trace for result deletion.
		log.trace(">>deleteSearchResults()");
		// The id array is handed over unchanged. Empty or duplicate ids are left to the task to
		// handle.
		DeleteSearchResultsTask deleteTask = new DeleteSearchResultsTask(searchResultIds);
		// There is no explicit session check here; the null-session case is left to executeTask.
		TaskResult result = super.executeTask(deleteTask, session);
		// This checks the success flag, not whether a result object is present.
		if ( !result.isResultSuccessful() ){
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.delete.results",
					"task returned failure.  unable to delete search results."); 
		}
		// Exit trace, only reached when the task reported success.
		log.trace("<<deleteSearchResults()");
	}
	
	/**
	 * Persists the passed in search object.
	 * The name of the search must not exist.  Other required fields must be populated. 
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * enterprise right: CREATE SAVED SEARCH
	 * 
	 * @param search
	 * @param session
	 * @throws BaseTeamsException
	 */
	public Search createSavedSearch(Search search, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for saved search creation.
		log.trace(">>createSavedSearch()");
		// The variable is declared as the SavedSearchTask supertype; the concrete type is
		// CreateSavedSearchTask.
		SavedSearchTask createSavedSearchTask = new CreateSavedSearchTask(search);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(createSavedSearchTask, session);
		// A task that does not report success is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to create saved search."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<createSavedSearch()");
		// Returns the persisted Search produced by the task, not the argument that was passed in.
		return (Search)result.getResultObject();
	}
	
	/**
	 * Persists the passed in search configuration object.
	 * The name of the search configuration must not exist.  Other required fields must be populated. 
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * enterprise right: CREATE ADVANCED SEARCH
	 * 
	 * @param config
	 * @param session
	 * @throws BaseTeamsException
	 */
	public SearchConfiguration createSearchConfiguration(SearchConfiguration config, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for search configuration creation.
		log.trace(">>createSearchConfiguration()");
		CreateSearchConfigurationTask createSearchConfigurationTask = 
			new CreateSearchConfigurationTask( config );
		// The configuration is persisted through the task; this method adds only the success
		// check.
		TaskResult result = super.executeTask(createSearchConfigurationTask, session);
		// A task that does not report success is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// This shares its message key with saved search creation; only the detail text
			// differs.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to create search configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<createSearchConfiguration()");
		// Returns the configuration object produced by the task.
		return (SearchConfiguration)result.getResultObject();
	}
	
	/**
	 * Retrieves a persisted saved search object based on the internal id of the 
	 * saved search object in TEAMS.
	 *  
	 * raises error if the searchId can not be found or if the user does not have sufficient privileges
	 * to access the object.
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * must have view rights on the search (depending on whether user or group)
	 *
	 * @param searchId
	 * @param session
	 * @return the Search object persisted with the corresponding searchId.
	 * @throws BaseTeamsException
	 */
	public Search retrieveSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for saved search retrieval.
		log.trace(">>retrieveSavedSearch()");
		RetrieveSavedSearchTask retrieveSavedSearchTask = new RetrieveSavedSearchTask(searchId);
		// No success or null check is made here, so whatever object the task produced is returned.
		TaskResult result = super.executeTask(retrieveSavedSearchTask, session);
		// Exit trace for saved search retrieval.
		log.trace("<<retrieveSavedSearch()");
		// The cast fails if the task returns anything other than a Search.
		return (Search)result.getResultObject();
	}
	
	/**
	 * Retrieves the saved searches and search filters of the given type.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed
	 * must have view rights on the search (depending on whether user or group).
	 * If getCriteriaFlag is true, view rights on all search conditions are required.
	 * 
	 * @param typeFilter specifies the type of searches to return, saved searches or search filters.  Set to 
	 * Search.SEARCH_TYPE_SEARCH to return saved searches only or set to null to return all.  Search.SEARCH_TYPE_FILTER for search filters.
	 * @param getCriteriaFlag if true, the search condition objects will be constructed also.  if
	 * false, and array of SearchCriteria objects will be returned on each search object.
	 * @param session
	 * @return Search[] object with the corresponding type attribute set.
	 * @throws BaseTeamsException
	 */
	public Search[] retrieveSavedSearchesByType(String typeFilter, 
			Boolean getCriteriaFlag, 
			SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for retrieval by type.
		log.trace(">>retrieveSavedSearchesByType()");
		// Passing null ids with a type selects by type. A null typeFilter returns all types, per
		// the parameter notes above.
		RetrieveSavedSearchesTask retrieveSavedSearchesTask = 
			new RetrieveSavedSearchesTask( null, typeFilter, getCriteriaFlag );
		// Executed with the default task request, not the read-only one.
		TaskResult result = super.executeTask(retrieveSavedSearchesTask, session);
		// Exit trace for retrieval by type.
		log.trace("<<retrieveSavedSearchesByType()");
		// The cast fails if the task returns anything other than a Search array.
		return (Search[])result.getResultObject();
	}
	
	/**
	 * Retrieves the saved searches and search filters using the array of searchIds.  The searchIds
	 * param can have one or many entries.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed
	 * must have view rights on the search (depending on whether user or group)
	 * If getCriteriaFlag is true, view rights on all search conditions are required.
	 * 
	 * @param searchIds
	 * @param getCriteriaFlag if true, the search condition objects will be constructed also.  if
	 * false, and array of SearchCriteria objects will be returned on each search object.
	 * @param session
	 * @return Search[] object with the corresponding type attribute set.
	 * @throws BaseTeamsException
	 */
	public Search[] retrieveSavedSearchesByIds(TeamsNumberIdentifier[] searchIds, 
			Boolean getCriteriaFlag, 
			SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for retrieval by ids.
		log.trace(">>retrieveSavedSearchesByIds()");
		// Passing ids with a null type selects by id. This is the mirror image of
		// retrieveSavedSearchesByType.
		RetrieveSavedSearchesTask retrieveSavedSearchesTask = 
			new RetrieveSavedSearchesTask( searchIds, null, getCriteriaFlag);
		// Executed with the default task request, not the read-only one.
		TaskResult result = super.executeTask(retrieveSavedSearchesTask, session);
		// Exit trace for retrieval by ids.
		log.trace("<<retrieveSavedSearchesByIds()");
		// The cast fails if the task returns anything other than a Search array.
		return (Search[])result.getResultObject();
	}
	
	/**
	 * Updates the search if found.  Raises an error if the searchId can not be found or if 
	 * the user does not have sufficient privileges to update the search object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * write access on the search is required.
	 * enterprise right: CREATE SAVED SEARCH
	 * 
	 * @param search
	 * @param session
	 * @return the Search object persisted with the corresponding searchId.
	 * @throws BaseTeamsException
	 */
	public Search updateSavedSearch(Search search, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for saved search update.
		log.trace(">>updateSavedSearch()");
		UpdateSavedSearchTask updateSavedSearchTask = new UpdateSavedSearchTask(search);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(updateSavedSearchTask, session);
		// An unsuccessful update is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.update.saved",
					"task returned failure.  unable to update saved search."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<updateSavedSearch()");
		// Returns the object produced by the task rather than the argument.
		return (Search)result.getResultObject();
	}
	
	/**
	 * Updates the advanced search configuration if found.  Raises an error if the object can not be found or if 
	 * the user does not have sufficient privileges to update the object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * write access on the search configuration is required.
	 * enterprise right: CREATE ADVANCED SEARCH
	 * 
	 * @param config
	 * @param session
	 * @return the object persisted with the corresponding configId.
	 * @throws BaseTeamsException
	 */
	public SearchConfiguration updateSearchConfiguration(SearchConfiguration config, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for search configuration update.
		log.trace(">>updateSearchConfiguration()");
		UpdateSearchConfigurationTask updateSearchConfigurationTask = new UpdateSearchConfigurationTask(config);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(updateSearchConfigurationTask, session);
		// An unsuccessful update is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// This shares its message key with saved search update; only the detail text differs.
			throw new BaseTeamsException(
					"message.error.search.update.saved",
					"task returned failure.  unable to update an advanced search configuration."); 
		}
		// The exit trace carries the updateSavedSearch name.
		log.trace("<<updateSavedSearch()");
		// Returns the configuration produced by the task.
		return (SearchConfiguration)result.getResultObject();
	}
	
	/**
	 * Deletes the saved search with the searchId passed in.  Raises an error if the searchId can not be found or if 
	 * the user does not have sufficient privileges to delete the saved search.
	 * 
	 * Required privileges:
	 *  
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * write access on the search is required.
	 * enterprise right: CREATE SAVED SEARCH
	 * 
	 * @param searchId of search object to be deleted
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void deleteSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for saved search deletion.
		log.trace(">>deleteSavedSearch()");
		DeleteSavedSearchTask deleteSavedSearchTask = new DeleteSavedSearchTask(searchId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(deleteSavedSearchTask, session);
		// An unsuccessful delete is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.delete.saved",
					"task returned failure.  unable to create saved search."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<deleteSavedSearch()");
	}
	
	/**
	 * Deletes the search configuration with the configId passed in.  Raises an error if the configId can not be found or if 
	 * the user does not have sufficient privileges to delete the search configuration.
	 * 
	 * Required privileges:
	 *  
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * write access on the search is required.
	 * enterprise right: CREATE ADVANCED SEARCH
	 * 
	 * @param configId of search object to be deleted
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void deleteSearchConfiguration(TeamsNumberIdentifier configId, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for search configuration deletion.
		log.trace(">>deleteSearchConfiguration()");
		DeleteSearchConfigurationTask deleteSearchConfigurationTask = new DeleteSearchConfigurationTask(configId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(deleteSearchConfigurationTask, session);
		// An unsuccessful delete is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// This shares its message key with saved search deletion; only the detail text
			// differs.
			throw new BaseTeamsException(
					"message.error.search.delete.saved",
					"task returned failure.  unable to delete search configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<deleteSearchConfiguration()");
	}
	
	/**
	 * Locks the search with the search id passed in.
	 * 
	 * raises error if the searchId can not be found or if the user does not have sufficient privileges
	 * to modify the object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * 	group1 level write privileges required, or admin
	 * 
	 * @param searchId id of search object to be locked
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void lockSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for locking a saved search.
		log.trace(">>lockSavedSearch()");
		LockSavedSearchTask lockSavedSearchTask = new LockSavedSearchTask(searchId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(lockSavedSearchTask, session);
		// A lock that is not reported as successful is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.lock.saved",
					"task returned failure.  unable to lock saved search."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<lockSavedSearch()");
	}

	/**
	 * Unlocks the search with the search id passed in.
	 * 
	 * raises error if the searchId can not be found or if the user does not have sufficient privileges
	 * to modify the object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * group1 level write privileges required, or admin
	 * 
	 * @param searchId id of search object to be unlocked
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void unlockSavedSearch(TeamsNumberIdentifier searchId, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for unlocking a saved search.
		log.trace(">>unlockSavedSearch()");
		UnlockSavedSearchTask unlockSavedSearchTask = new UnlockSavedSearchTask(searchId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(unlockSavedSearchTask, session);
		// An unlock that is not reported as successful is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// The message key is passed first and the detail text second.
			throw new BaseTeamsException(
					"message.error.search.unlock.saved",
					"task returned failure.  unable to unlock saved search."); 
		}
		// The exit trace carries the lockSavedSearch name.
		log.trace("<<lockSavedSearch()");
	}
	
	/**
	 * Locks the search configuration with the id passed in.
	 * 
	 * raises error if the configId can not be found or if the user does not have sufficient privileges
	 * to modify the object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * group1 level write privileges required, or admin
	 * 
	 * @param configId id of search configuration to be locked
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void lockSearchConfiguration(TeamsNumberIdentifier configId, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for locking a search configuration.
		log.trace(">>lockSearchConfiguration()");
		LockSearchConfigurationTask lockSearchConfigurationTask = new LockSearchConfigurationTask(configId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(lockSearchConfigurationTask, session);
		// A lock that is not reported as successful is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// This shares its message key with saved search locking.
			throw new BaseTeamsException(
					"message.error.search.lock.saved",
					"task returned failure.  unable to lock search configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<lockSearchConfiguration()");
	}

	/**
	 * Unlocks the search configuration with the id passed in.
	 * 
	 * raises error if the configId can not be found or if the user does not have sufficient privileges
	 * to modify the object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * group1 level write privileges required, or admin
	 * 
	 * @param configId id of search configuration to be unlocked
	 * @param session
	 * @throws BaseTeamsException
	 */
	public void unlockSearchConfiguration(TeamsNumberIdentifier configId, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for unlocking a search configuration.
		log.trace(">>unlockSearchConfiguration()");
		UnlockSearchConfigurationTask unlockSearchConfigurationTask = new UnlockSearchConfigurationTask(configId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(unlockSearchConfigurationTask, session);
		// An unlock that is not reported as successful is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// This shares its message key with saved search unlocking.
			throw new BaseTeamsException(
					"message.error.search.unlock.saved",
					"task returned failure.  unable to unlock search configuration."); 
		}
		// The exit trace carries the lockSearchConfiguration name.
		log.trace("<<lockSearchConfiguration()");
	}

	/**
	 * Executes the saved search with the searchId passed in.
	 * 
	 * Required privileges:
	 *  
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * read access on the search is required.
	 * 
	 * @param searchId of search object to be executed
	 * @param maxHits max number of hits to return
	 * @param session
	 * @throws BaseTeamsException
	 */
	public SearchResultSummary executeSavedSearch(TeamsNumberIdentifier searchId, Integer maxHits, SecuritySession session)
	throws BaseTeamsException
	{
		// Entry trace for running a saved search.
		log.trace(">>executeSavedSearch()");
		// maxHits is passed to the task unchanged.
		ExecuteSavedSearchTask executeSavedSearchTask = new ExecuteSavedSearchTask(searchId, maxHits);
		// No success or null check is made here, so the task's result is returned as is.
		TaskResult result = super.executeTask(executeSavedSearchTask, session);
		// Exit trace for running a saved search.
		log.trace("<<executeSavedSearch()");
		// The cast fails if the task returns anything other than a SearchResultSummary.
		return (SearchResultSummary)result.getResultObject();
	}

	/**
	 * Retrieves a particular saved advanced search configuration. 
	 * 
	 * Raises an error if the id can not be found.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *
	 * @param searchConfigurationId - id of the search configuration to be retrieved
	 * @param session
	 * @return the configuration object
	 * @throws BaseTeamsException
	 */
	public SearchConfiguration retrieveSearchConfiguration(
			TeamsNumberIdentifier searchConfigurationId, SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for search configuration retrieval.
		log.trace(">>retrieveSearchConfiguration()");
		RetrieveSearchConfigurationTask retrieveSearchConfigurationTask = 
			new RetrieveSearchConfigurationTask( searchConfigurationId );
		// This read goes through the read-only task request, unlike the saved search reads above.
		TaskResult result = super.executeTask( retrieveSearchConfigurationTask, super.buildReadOnlyTaskRequest(), session);
		// Exit trace for search configuration retrieval.
		log.trace("<<retrieveSearchConfiguration()");
		// Returns whatever object the task produced; no null check is made.
		return (SearchConfiguration)result.getResultObject();
	}
	
	/**
	 * Retrieves a list of all persisted search configurations in the system.  
	 * Object criteria flag will construct the criteria objects also.  If false, 
	 * they will not be constructed.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  enterprise right: RETREIVE SEARCH CONFIGURATIONS
	 *
	 * @param getCriteriaFlag determines whether or not to construct the search condition objects
	 * @param session
	 * @return the search configuration list
	 * @throws BaseTeamsException
	 */
	public List<SearchConfiguration> retrieveSearchConfigurationList(
			Boolean getCriteriaFlag, 
			SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for the full configuration list.
		log.trace(">>retrieveSearchConfigurationList()");
		RetrieveSearchConfigurationListTask retrieveSearchConfigurationListTask = 
			new RetrieveSearchConfigurationListTask( getCriteriaFlag );
		// The list is read through the read-only task request.
		TaskResult result = super.executeTask( retrieveSearchConfigurationListTask, 
				super.buildReadOnlyTaskRequest(), session);
		// Exit trace for the full configuration list.
		log.trace("<<retrieveSearchConfigurationList()");
		// This is an unchecked cast; element types are not verified until callers use them.
		return (List<SearchConfiguration>)result.getResultObject();
	}
	
	/**
	 * Retrieves a list of all persisted search configurations in the system using
	 * a metadata field id.  
	 * Object criteria flag will construct the criteria objects also.  If false, 
	 * they will not be constructed.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  enterprise right: RETREIVE SEARCH CONFIGURATIONS
	 *
	 * @param metadataFieldId - the field id to be used to retrieve the search config list
	 * @param getCriteriaFlag determines whether or not to construct the search condition objects
	 * @param session
	 * @return the search configuration list
	 * @throws BaseTeamsException
	 */
	public List<SearchConfiguration> retrieveSearchConfigurationListByFieldId(
			TeamsIdentifier metadataFieldId, 
			Boolean getCriteriaFlag, 
			SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for configurations by field id.
		log.trace(">>retrieveSearchConfigurationListByFieldId()");
		RetrieveSearchConfigurationListByFieldIdTask retrieveSearchConfigurationListByFieldIdTask = 
			new RetrieveSearchConfigurationListByFieldIdTask( metadataFieldId, getCriteriaFlag );
		// The list is read through the read-only task request.
		TaskResult result = super.executeTask( retrieveSearchConfigurationListByFieldIdTask, 
				super.buildReadOnlyTaskRequest(), session);
		// Exit trace for configurations by field id.
		log.trace("<<retrieveSearchConfigurationListByFieldId()");
		// This is an unchecked cast to the list type.
		return (List<SearchConfiguration>)result.getResultObject();
	}
	
	/**
	 * Retrieves a list of all persisted search configurations in the system using
	 * a metadata model id.  
	 * Object criteria flag will construct the criteria objects also.  If false, 
	 * they will not be constructed.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  enterprise right: RETREIVE SEARCH CONFIGURATIONS
	 *  
	 *
	 * @param modelId - the model id to be used to retrieve the search config list
	 * @param getCriteriaFlag determines whether or not to construct the search condition objects
	 * @param session
	 * @return the search configuration list
	 * @throws BaseTeamsException
	 */
	public List<SearchConfiguration> retrieveSearchConfigurationListByModelId(
			TeamsIdentifier modelId, 
			Boolean getCriteriaFlag, 
			SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for configurations by model id.
		log.trace(">>retrieveSearchConfigurationListByModelId()");
		RetrieveSearchConfigurationListByModelIdTask retrieveSearchConfigurationListByModelIdTask = 
			new RetrieveSearchConfigurationListByModelIdTask( modelId, getCriteriaFlag );
		// The list is read through the read-only task request.
		TaskResult result = super.executeTask( retrieveSearchConfigurationListByModelIdTask, 
				super.buildReadOnlyTaskRequest(), session);
		// Exit trace for configurations by model id.
		log.trace("<<retrieveSearchConfigurationListByModelId()");
		// This is an unchecked cast to the list type.
		return (List<SearchConfiguration>)result.getResultObject();
	}
	
	/**
	 * Retrieves a list of all persisted saved searches in the system using
	 * a metadata field id.  
	 * An optional condition type parameter can be used to filter the search criteria 
	 * that will be returned by their type.
	 * Object criteria flag will construct the criteria objects also.  If false, 
	 * they will not be constructed.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  enterprise right: RETREIVE SEARCH CONFIGURATIONS
	 *  level 1 view access on the results is also enforced
	 *
	 * @param metadataFieldId - the field id to be used to retrieve the saved search list
	 * @param conditionType optional filter param that specifies which type of search criteria objects
	 * to use
	 * @param getCriteriaFlag determines whether or not to construct the search condition objects
	 * @param session
	 * @return the saved search list
	 * @throws BaseTeamsException
	 */
	public List<Search> retrieveSavedSearchListByFieldId(
			TeamsIdentifier metadataFieldId, 
			String conditionType, 
			Boolean getCriteriaFlag, 
			SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for saved searches by field id.
		log.trace(">>retrieveSavedSearchListByFieldId()");
		// conditionType may be null, which means no type filtering, per the parameter notes above.
		RetrieveSavedSearchListByFieldIdTask retrieveSavedSearchListByFieldIdTask = 
			new RetrieveSavedSearchListByFieldIdTask( 
					metadataFieldId, conditionType, getCriteriaFlag );
		// The list is read through the read-only task request.
		TaskResult result = super.executeTask( retrieveSavedSearchListByFieldIdTask, 
				super.buildReadOnlyTaskRequest(), session);
		// Exit trace for saved searches by field id.
		log.trace("<<retrieveSavedSearchListByFieldId()");
		// This is an unchecked cast to the list type.
		return (List<Search>)result.getResultObject();
	}
	
	/**
	 * Retrieves a list of all persisted saved searches in the system using
	 * a metadata model id.  
	 * An optional condition type parameter can be used to filter the search criteria 
	 * that will be returned by their type.
	 * Object criteria flag will construct the criteria objects also.  If false, 
	 * they will not be constructed.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  enterprise right: RETREIVE SEARCH CONFIGURATIONS
	 *  level 1 view access on the results is also enforced
	 *
	 * @param modelId - the model id to be used to retrieve the saved search list
	 * @param conditionType optional filter param that specifies which type of search criteria objects
	 * to use
	 * @param getCriteriaFlag determines whether or not to construct the search condition objects
	 * @param session
	 * @return the saved search list
	 * @throws BaseTeamsException
	 */
	public List<Search> retrieveSavedSearchListByModelId(
			TeamsIdentifier modelId, 
			String conditionType, 
			Boolean getCriteriaFlag, 
			SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for saved searches by model id.
		log.trace(">>retrieveSavedSearchListByModelId()");
		// conditionType may be null, which means no type filtering, per the parameter notes above.
		RetrieveSavedSearchListByModelIdTask retrieveSavedSearchListByModelIdTask = 
			new RetrieveSavedSearchListByModelIdTask( 
					modelId, conditionType, getCriteriaFlag );
		// The list is read through the read-only task request.
		TaskResult result = super.executeTask( retrieveSavedSearchListByModelIdTask, 
				super.buildReadOnlyTaskRequest(), session);
		// Exit trace for saved searches by model id.
		log.trace("<<retrieveSavedSearchListByModelId()");
		// This is an unchecked cast to the list type.
		return (List<Search>)result.getResultObject();
	}
	
	/**
	 * Retrieves all persisted search filters for the user.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *
	 * @param session
	 * @return the search filter list
	 * @throws BaseTeamsException
	 */
	public List<SearchFilter> retrieveSearchFiltersForUser(
			SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for the user's search filters.
		log.trace(">>retrieveSearchFiltersForUser()");
		// The task takes no arguments; the user is taken from the session at execution time.
		RetrieveSearchFiltersForUserTask task = 
			new RetrieveSearchFiltersForUserTask();
		// The result object is read directly from executeTask's result, without a success check.
		List<SearchFilter> searchFilterList = 
			super.executeTask( task, session).getResultObject();
		// Exit trace for the user's search filters.
		log.trace("<<retrieveSearchFiltersForUser()");
		// The list may be null if the task produced no object.
		return searchFilterList;
	}
	
	/**
	 * Retrieves search suggestions.
	 * 
	 * Required privileges:
	 * 	session must have a valid, authenticated user attached in order for this call to succeed. 
	 *
	 * @param suggestionRequest suggestion request to get search suggestions for
	 * @param maxSuggestions max list of suggestions to return
	 * @param session
	 * @return the search suggestion result
	 * @throws BaseTeamsException
	 */
	public SearchSuggestionResult retrieveSearchSuggestions(
			SearchSuggestionRequest suggestionRequest, 
			Integer maxSuggestions,
			SecuritySession session )
	throws BaseTeamsException
	{
		// Entry trace for search suggestions.
		log.trace(">>retrieveSearchSuggestions()");
		// maxSuggestions is passed to the task unchanged.
		RetrieveSearchSuggestionsTask task = 
			new RetrieveSearchSuggestionsTask( 
					suggestionRequest, maxSuggestions );
		// No success or null check is made on the suggestion result.
		SearchSuggestionResult suggestionResult = 
			super.executeTask( task, session).getResultObject();
		// Exit trace for search suggestions.
		log.trace("<<retrieveSearchSuggestions()");
		// Returns the task's result as is.
		return suggestionResult;
	}
	
	/**
	 * Persists the passed in facet configuration object.
	 * The name of the facet configuration must not exist.  
	 * Other required fields must be populated. 
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * enterprise right: CREATE FACET CONFIGURATIONS
	 * 
	 * @param config
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public FacetConfiguration createFacetConfiguration(
			FacetConfiguration config, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for facet configuration creation.
		log.trace(">>createFacetConfiguration()");
		CreateFacetConfigurationTask createFacetConfigurationTask = 
			new CreateFacetConfigurationTask(config);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(createFacetConfigurationTask, securitySession);
		// A task that does not report success is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// All the facet operations below share this one message key.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to create facet configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<createFacetConfiguration()");
		// Returns the persisted facet configuration produced by the task.
		return (FacetConfiguration)result.getResultObject();
	}

	/**
	 * Updates the facet configuration if found.  Raises an error if the 
	 * configId can not be found or if 
	 * the user does not have sufficient privileges to update the facet configuration.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * write access on the facet configuration is required.
	 * enterprise right: CREATE FACET CONFIGURATIONS
	 * 
	 * @param config
	 * @param securitySession
	 * @return the object persisted with the corresponding configId.
	 * @throws BaseTeamsException
	 */
	public FacetConfiguration updateFacetConfiguration(
			FacetConfiguration config, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for facet configuration update.
		log.trace(">>updateFacetConfiguration()");
		UpdateFacetConfigurationTask updateFacetConfigurationTask = 
			new UpdateFacetConfigurationTask(config);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(updateFacetConfigurationTask, securitySession);
		// An unsuccessful update is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// Same message key and detail text as creation.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to create facet configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<updateFacetConfiguration()");
		// Returns the configuration produced by the task.
		return (FacetConfiguration)result.getResultObject();
	}

	// Deletes a facet configuration by id. An unsuccessful task result becomes a
	// BaseTeamsException.
	public void deleteFacetConfiguration(
			TeamsNumberIdentifier configId, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for facet configuration deletion.
		log.trace(">>deleteFacetConfiguration()");
		DeleteFacetConfigurationTask deleteFacetConfigurationTask = 
			new DeleteFacetConfigurationTask(configId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(deleteFacetConfigurationTask, securitySession);
		// An unsuccessful delete is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// Same message key and detail text as creation.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to create facet configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<deleteFacetConfiguration()");
	}
	
	/**
	 * Locks the facet configuration with the id passed in.
	 * 
	 * raises error if the configId can not be found or if the user does not have sufficient privileges
	 * to modify the object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * 	group1 level write privileges required, or admin
	 * 
	 * @param configId id of facet configuration to be locked
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void lockFacetConfiguration(
			TeamsNumberIdentifier configId, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for locking a facet configuration.
		log.trace(">>lockFacetConfiguration()");
		LockFacetConfigurationTask lockFacetConfigurationTask = 
			new LockFacetConfigurationTask(configId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(lockFacetConfigurationTask, securitySession);
		// A lock that is not reported as successful is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// Same message key and detail text as creation.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to create facet configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<lockFacetConfiguration()");
	}

	/**
	 * Unlocks the facet configuration with the id passed in.
	 * 
	 * raises error if the configId can not be found or if the user does not have sufficient privileges
	 * to modify the object.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * 	group1 level write privileges required, or admin
	 * 
	 * @param configId id of facet configuration to be unlocked
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public void unlockFacetConfiguration(
			TeamsNumberIdentifier configId, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for unlocking a facet configuration.
		log.trace(">>unlockFacetConfiguration()");
		UnlockFacetConfigurationTask unlockFacetConfigurationTask = 
			new UnlockFacetConfigurationTask(configId);
		// Any failure either throws from executeTask or is reported through the success flag
		// checked next.
		TaskResult result = super.executeTask(unlockFacetConfigurationTask, securitySession);
		// An unlock that is not reported as successful is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// Same message key and detail text as creation.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to create facet configuration."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<unlockFacetConfiguration()");
	}
	
	/**
	 * Retrieves the facet configuration that is identified by the passed
	 * in facet configuration id.
	 * 
	 * Raises error if the configuration does not exist.
	 * 
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 * group1 level read access required on the facet configuration
	 * 
	 * @param facetConfigurationId id of facet configuration to retrieve
	 * @param securitySession
	 * @throws BaseTeamsException
	 */
	public FacetConfiguration retrieveFacetConfigurationById(
			TeamsNumberIdentifier facetConfigurationId, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for facet retrieval by id.
		log.trace(">>retrieveFacetConfigurationById()");
		RetrieveFacetConfigurationByIdTask retrieveFacetConfigurationByIdTask = 
			new RetrieveFacetConfigurationByIdTask(facetConfigurationId);
		// This read uses the default task request, not the read-only one used for search
		// configurations.
		TaskResult result = super.executeTask(retrieveFacetConfigurationByIdTask, securitySession);
		// An unsuccessful retrieval is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// Same message key as creation; only the detail text differs.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to retrieve facet configuration by id"); 
		}
		// Exit trace, only reached on success.
		log.trace("<<retrieveFacetConfigurationById()");
		// Returns the configuration produced by the task.
		return (FacetConfiguration)result.getResultObject();
	}

	// Looks a facet configuration up by name. An unsuccessful task result becomes a
	// BaseTeamsException.
	public FacetConfiguration retrieveFacetConfigurationByName(
			String facetConfigurationName, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for facet retrieval by name.
		log.trace(">>retrieveFacetConfigurationByName()");
		RetrieveFacetConfigurationByNameTask retrieveFacetConfigurationByNameTask = 
			new RetrieveFacetConfigurationByNameTask(facetConfigurationName);
		// Executed with the default task request.
		TaskResult result = super.executeTask(retrieveFacetConfigurationByNameTask, securitySession);
		// An unsuccessful retrieval is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// Same message key as creation; only the detail text differs.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to retrieve facet configuration by name"); 
		}
		// Exit trace, only reached on success.
		log.trace("<<retrieveFacetConfigurationByName()");
		// Returns the configuration produced by the task.
		return (FacetConfiguration)result.getResultObject();
	}

	// Lists all facet configurations. getCriteriaFlag is passed through to the task.
	public List<FacetConfiguration> retrieveFacetConfigurationList(
			Boolean getCriteriaFlag, 
			SecuritySession securitySession)
	throws BaseTeamsException
	{
		// Entry trace for the facet configuration list.
		log.trace(">>retrieveFacetConfigurationList()");
		RetrieveFacetConfigurationListTask retrieveFacetConfigurationListTask = 
			new RetrieveFacetConfigurationListTask(getCriteriaFlag);
		// Executed with the default task request.
		TaskResult result = super.executeTask(retrieveFacetConfigurationListTask, securitySession);
		// An unsuccessful retrieval is turned into a BaseTeamsException.
		if ( !result.isResultSuccessful() ){
			// Same message key as creation; only the detail text differs.
			throw new BaseTeamsException(
					"message.error.search.create.saved",
					"task returned failure.  unable to retrieve facet configuration list."); 
		}
		// Exit trace, only reached on success.
		log.trace("<<retrieveFacetConfigurationList()");
		// This is an unchecked cast to the list type.
		return (List<FacetConfiguration>)result.getResultObject();
	}
	
	/**
	 * Runs the asset search and returns the identifiers of the matching assets
	 * between startPos and endPos.
	 * Required privileges:
	 * 
	 * session must have a valid, authenticated user attached in order for this call to succeed. 
	 *  
	 * @param search the search object
	 * @param maxHits max number of hits to return.
	 * @param applySecurityFilterForAdmin
	 * @param startPos
	 * @param endPos
	 * @param securitySession
	 * @return
	 * @throws BaseTeamsException
	 */
	public AssetIdentifier[] runAssetDirectSearch(
			Search search, 
			Integer maxHits, 
			boolean applySecurityFilterForAdmin,
			Integer startPos,
			Integer endPos,
			SecuritySession securitySession) 
	throws BaseTeamsException 
	{
		// The entry and exit traces carry the runAssetSearch name.
		log.trace(">>runAssetSearch()");

		//session is required
		if ( securitySession == null ){ 
			// Thrown before the positions are unboxed, so a null session is reported first.
			throw new IllegalArgumentException("security session argument cannot be null"); 
		}

		//execute task and get results.
		RunAssetDirectSearchTask task = new RunAssetDirectSearchTask( 
				search, maxHits, startPos.intValue(), endPos.intValue(), applySecurityFilterForAdmin);
		// startPos and endPos are unboxed while building the task on the line above, so a null
		// value for either throws NullPointerException before the task runs. maxHits is passed as
		// a boxed Integer and is not unboxed here.
		TaskResult taskResult = this.executeTask(task, securitySession);
		// No null check is made, so a null array from the task reaches the caller unchanged.
		AssetIdentifier[] assetIds = 
			(AssetIdentifier[])taskResult.getResultDetails().getResultObject();
		
		// Exit trace for the direct search.
		log.trace("<<runAssetSearch()");
		// Returns only the asset identifiers between startPos and endPos, not a result summary.
		return assetIds;
	}
}
