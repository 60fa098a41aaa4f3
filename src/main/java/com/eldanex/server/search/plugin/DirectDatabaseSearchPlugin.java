package com.eldanex.server.search.plugin;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.search.Search;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.plugin.helper.DatabaseSearch;
import com.eldanex.server.search.plugin.helper.DatabaseSearchPluginHelper;
import com.eldanex.server.search.plugin.helper.DatabaseSearchSortField;
import com.eldanex.server.search.plugin.helper.DirectDatabaseSearchPluginHelper;
import com.eldanex.server.storage.StorageContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Searches against the Metadata database using direct search plugin, returning
 * the matching asset identifiers directly.
 */
@Deprecated
public class DirectDatabaseSearchPlugin implements DirectSearchPluginInterface
{
  /**
   * The log instance for this class
   */
  private static Log log = LogFactory.getLog(DirectDatabaseSearchPlugin.class);

  /**
   * Entry point for loading this plugin.
   */
   @Override
   public void initialize(Map attributes) throws BaseTeamsException {
     log.trace(">>initialize()");
     log.trace("<<initialize()");
   }
  
  /**
   * Needs to be overridden but would not implement.
   */
  @Override
  public SearchPluginResult runAssetSearch(
  Search search,
  ServerPluginResources resources,
  Integer maxHits,
  boolean applySecurity)
  throws BaseTeamsException
  {
    return null;
  }
  
  /**
   * This method does the actual work of running the specified query
   * against the Metadata database.
   */
  @Override
  public SearchPluginResult runAssetDirectSearch(
  Search search,
  ServerPluginResources resources,
  Integer maxHits,
  Integer startPos,
  Integer endPos,
  boolean applySecurity)
  throws BaseTeamsException
  {
    SearchPluginResult searchPluginResult = new SearchPluginResult();
    log.trace(">>runAssetSearch()");
    // Uses the direct helper, while the hit count uses DatabaseSearchPluginHelper, so the two may
    // build different SQL for the same search.
    DatabaseSearch databaseSearch = DirectDatabaseSearchPluginHelper.buildDatabaseSearch(search, resources, applySecurity);

    String sqlString = databaseSearch.toSQLString();
    if (log.isDebugEnabled())
    {
      log.debug("SQL Statement = " + sqlString);
      List conditionValues = databaseSearch.getConditionValues();
      for (Object o: conditionValues)
      {
        log.debug(o);
      }
    }
    AssetIdentifier[] assetIds = createResultSet(
    databaseSearch,
    resources.getStorageContext(),
    resources.getSecuritySession(), maxHits, startPos, endPos, applySecurity);  
    // Marked as filtered because createResultSet binds the user id for the security clause
    // whenever applySecurity is set.
    searchPluginResult.setSecurityFilterApplied(true);
    searchPluginResult.setSearchResultCreated(true);
    searchPluginResult.setAssetIds(assetIds);
    log.trace("<<runAssetSearch()");
    return searchPluginResult;
  }

  /**
   * Counts the hits of the search by wrapping its SQL in a count query.
   */
  @Override
  public Integer getAssetSearchExpectedHitCount(
  Search search,
  ServerPluginResources resources,
  boolean applySecurity)
  throws BaseTeamsException
  {
    log.trace(">>getAssetSearchExpectedHitCount()");
    StringBuffer countSql = new StringBuffer();
    DatabaseSearch databaseSearch = DatabaseSearchPluginHelper.buildDatabaseSearch(search, resources, applySecurity);
    // Wraps the search SQL as a derived table, so the count covers whatever the search's security
    // and conditions select.
    countSql.append("select count(uoi_id) from ( ");
    countSql.append(databaseSearch.toSQLString());
    countSql.append(")");
    if(com.eldanex.server.common.entity.DatabaseConfiguration.DB_TYPE.equals(com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType.SQLServer)
        || com.eldanex.server.common.entity.DatabaseConfiguration.DB_TYPE.equals(com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType.Postgresql)) {
		// SQL Server and PostgreSQL require an alias on a derived table, and the other databases
		// here are given none.
		countSql.append(" TABLEALIAS");
	}
    // Get bind variables and debug.
    List conditionValues = databaseSearch.getConditionValues();
    if (log.isDebugEnabled())
    {
      log.debug("Count Statement = " + countSql.toString());
      for (Object o: conditionValues)
      {
        log.debug(o);
      }      
    }
    // The count is read as a long and then narrowed to int, so counts above Integer.MAX_VALUE wrap
    // around.
    Long expectedHitCountLong = new Long(JDBCUtil.runSqlGetLongWithBindVariables(resources.getJDBCConnection(), countSql.toString(), conditionValues));
    log.trace("<<getAssetSearchExpectedHitCount()");
    return new Integer(expectedHitCountLong.intValue());
  }

  /**
   * Simple utility that will convert bind variable list to real bind
   * variables in statement.
   */
  private void bindVariablesToStatement(PreparedStatement ps, List bindVariables) throws SQLException
  {
    log.trace(">>bindVariablestoStatement()");
    boolean debug = log.isDebugEnabled();
    log.debug("Binding variables:");
    ListIterator it = bindVariables.listIterator();
    while (it.hasNext()) 
    {
      // JDBC parameter indexes start at 1, while list indexes start at 0.
      int index = it.nextIndex() + 1;
      Object bindVariable = it.next();
      if (debug)
      {
        if (bindVariable instanceof String) log.debug(index + ": " + bindVariable);
        else log.debug(index + ": " + ToStringBuilder.reflectionToString(bindVariable, CommonToStringStyle.getStyle()));
      }
      ps.setObject(index, bindVariable);
    }
    log.trace("<<bindVariablestoStatement()");
  }
  
  /**
   * Builds the paged query for the configured database and returns the ids from the first result
   * column. Returns null, not an empty array, when no rows match. Bind order must match
   * placeholder order: user id when security is applied, then the search's condition values, then
   * the row limit, then the start position.
   */
  private AssetIdentifier[] createResultSet(
  DatabaseSearch databaseSearch,
  StorageContext storageContext,
  SecuritySession securitySession, Integer maxHits, Integer startPos, Integer endPos, boolean applySecurity)
  throws BaseTeamsException
  {
    PreparedStatement preparedStatement = null;
    // Used to hold the final bind variables that will be bound to the
    // final statement.
    List bindParameters = new ArrayList();
    AssetIdentifier[] assetIds = null;
    String query_str = databaseSearch.toSQLStringWithOutOrderBy();
    StringBuilder query = new StringBuilder();
    // Rows are numbered in the search's own sort order, then by import date, so the pages follow
    // the order the rows are returned in.
    StringBuilder rowOrder = new StringBuilder("ORDER BY ");
    for (DatabaseSearchSortField sortField : databaseSearch.getSortFields()) {
      rowOrder.append(sortField.getTableAlias()).append(".").append(sortField.getColumnName())
          .append(sortField.isSortOrderAscending() ? " asc, " : " desc, ");
    }
    rowOrder.append("import_dt");
    // Oracle sorts the search in a subquery, then adds rownum as column rn and limits with
    // "rownum <= ?" outside it, so the limit applies after sorting. The outer "rn >= ?" then
    // drops rows before the start position.
    if(com.eldanex.server.common.entity.DatabaseConfiguration.DB_TYPE.equals(com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType.Oracle)) {
    	 //expose rownum as rn so that paging can filter on it after the "order by" is applied.
	    query.append("select t.*, rownum rn from (");
	    query.append(query_str);
   	    //add the Order by clause
	    query.append( databaseSearch.buildOrderBy());
	    query.append(") t");
	    //limit the rows when maxHits or end pos is specified
	    if((maxHits != null && maxHits>0) || (endPos!=null && endPos>0)){
	    	query.append(" where rownum <= ? ");
	    }
    	//skip the rows before start pos
    	if((startPos!=null && startPos>0) && (endPos!=null && endPos>0) && endPos >= startPos){
    	    query = new StringBuilder("select * from ("+query.toString());
    	    query.append( " ) where rn >= ?");
    	}
    }
    else if(com.eldanex.server.common.entity.DatabaseConfiguration.DB_TYPE.equals(com.eldanex.server.common.entity.DatabaseConfiguration.DatabaseType.Postgresql)) {
    	boolean rownumberAdded = false;
    	if((maxHits != null && maxHits>0) || (endPos!=null && endPos>0)){
    		//number the rows in a subquery so that the outer query can filter on them
    		query.append("select * from (");
    		query_str = query_str.replaceFirst("from", ", ROW_NUMBER() over ( " + rowOrder + " ) as RowNumber from");
    		query.append(query_str);
    		query.append( databaseSearch.buildOrderBy());
    		// The row limit placeholder comes before the start placeholder, matching the bind
    		// order below.
    		query.append(") t  where t.RowNumber <= ?");
    		rownumberAdded = true;
    	}
    	if((startPos!=null && startPos>0) && (endPos!=null && endPos>0) && endPos >= startPos){
      		if(rownumberAdded){
    			query.append(" and t.RowNumber >= ? ");
    		}else{
    			//number the rows in a subquery so that the outer query can filter on them
        		query.append("select * from (");
        		query_str = query_str.replaceFirst("from", ", ROW_NUMBER() over ( " + rowOrder + " ) as RowNumber from");
        		query.append(query_str);
        		query.append( databaseSearch.buildOrderBy());
        		// "between ? and ?" takes the end position first and the start position second,
        		// because the limit is bound before the start in the bind list.
        		query.append(") t  where t.RowNumber between ? and ? ");
        		rownumberAdded = true;
    		}
    	}
    	if(!rownumberAdded){
		    query.append(query_str);
		  //add the Order by clause
		    query.append( databaseSearch.buildOrderBy());
		}
    }
    else {//SQL Server and other databases
    	// Same paging as the Postgresql branch: both use ROW_NUMBER in a subquery aliased t.
    	boolean rownumberAdded = false;
    	if((maxHits != null && maxHits>0) || (endPos!=null && endPos>0)){
    		//number the rows in a subquery so that the outer query can filter on them
    		query.append("select * from (");
    		query_str = query_str.replaceFirst("from", ", ROW_NUMBER() over ( " + rowOrder + " ) as RowNumber from");
    		query.append(query_str);
    		query.append(") t  where t.RowNumber <= ?");
    		rownumberAdded = true;
    	}
    	if((startPos!=null && startPos>0) && (endPos!=null && endPos>0) && endPos >= startPos){
      		if(rownumberAdded){
    			query.append(" and t.RowNumber >= ? ");
    		}else{
    			//number the rows in a subquery so that the outer query can filter on them
        		query.append("select * from (");
        		query_str = query_str.replaceFirst("from", ", ROW_NUMBER() over ( " + rowOrder + " ) as RowNumber from");
        		query.append(query_str);
        		query.append(") t  where t.RowNumber between ? and ? ");
        		rownumberAdded = true;
    		}
    	}
    	if(!rownumberAdded){
		    query.append(query_str);
		  //add the Order by clause
		    query.append( databaseSearch.buildOrderBy());
		} else {
		    query.append(" order by t.RowNumber");
		}
    }
    try
    {
      if (log.isDebugEnabled()) log.debug("SQL = " + query);
      preparedStatement = storageContext.getJDBCConnection().prepareStatement(query.toString());
      if (applySecurity) 
        bindParameters.add(securitySession.getUserId().toString());
      bindParameters.addAll(databaseSearch.getConditionValues());      
      if((maxHits != null && maxHits>0) || (endPos!=null && endPos>0)) {
        // bind the row limit: end pos when it is the tighter one or maxHits is not set
        int maxHitsValue = maxHits != null ? maxHits.intValue() : 0;
        int endPosValue = endPos != null ? endPos.intValue() : 0;
        // The end position is bound when it is set and no larger than maxHits, or when maxHits is
        // unset. For example maxHits 100 and endPos 20 bind 20, and maxHits 0 and endPos 50 bind
        // 50.
        if ((maxHitsValue >= endPosValue && endPosValue > 0) || maxHitsValue <= 0) {
        	// When maxHits is positive and endPos is not, this binds endPos as null.
        	bindParameters.add(endPos);
        } else{
        	bindParameters.add(maxHits);
        }
      }
      if((startPos!=null && startPos>0) && (endPos!=null && endPos>0) && endPos >= startPos){
    	  if (endPos < startPos) {
    		  
    	  }else{
    		  bindParameters.add(startPos);
    	  }
      }     
      bindVariablesToStatement(preparedStatement, bindParameters);
      ResultSet searchResult = preparedStatement.executeQuery();
      List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>(); 
      while (searchResult.next())
      {
        String assetIdStr = searchResult.getString(1);
        assetIdsList.add(new AssetIdentifier(assetIdStr));
      }
      if(assetIdsList.size()>0){
        assetIds = new AssetIdentifier[assetIdsList.size()];
        assetIds = assetIdsList.toArray(assetIds);
      }
      // Logs the array reference, or null, not the individual ids.
      if (log.isDebugEnabled()) log.debug("Found assets for search " + assetIds);
    }
    catch (SQLException e)
    {
      // The full SQL is put into the exception message to help diagnose failures.
      throw new BaseTeamsException("message.error.search.database.operation", "failed sql: " + query, e);
    }
    finally
    {
      // Closes the statement on both success and failure. The connection belongs to the storage
      // context and is not closed here.
      JDBCUtil.closeStatementWithoutSQLException(preparedStatement);
    }
    return assetIds;
  }

  @Override
  public SearchPluginResult runPagedAssetSearch(Search search,
          ServerPluginResources resources, Long offset, Long pageSize,
          boolean applySecurity) throws BaseTeamsException {
    return null;
  }

  @Override
  public SearchPluginResult runDirectAssetRetrievalSearch(Search search,
      ServerPluginResources resources, Integer maxHits, Integer startPos,
      Integer endPos, boolean applySecurity) throws BaseTeamsException {
    return null;
  }
  
  /**
   * Database Search Plugin does not support this operation.
   */
  @Override
  public SearchSuggestionResult retrieveSearchSuggestions(SearchSuggestionRequest suggestionRequest,
                                                                 ServerPluginResources resources,
                                                                 Integer maxSuggestions)
                                                          throws BaseTeamsException
  {
    throw new BaseTeamsException("message.error.search.suggestions.unsupported", "search suggestions not supported by this plugin");
  }

}
