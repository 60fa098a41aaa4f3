/*
 * Runs asset searches straight against the database and returns matching asset identifiers,
 * optionally limited to a window of row positions. runAssetDirectSearch builds a DatabaseSearch
 * from the Search through a helper. createResultSet then rewrites its SQL with an Oracle rownum or
 * a ROW_NUMBER window and binds, in this order, the security user id, the condition values and the
 * limits. It reads the first column of each row as an asset id. getAssetSearchExpectedHitCount
 * wraps the search SQL in a count query instead, while the other search entry points return null
 * and suggestions throw.
 */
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
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@Deprecated
public class DirectDatabaseSearchPlugin implements DirectSearchPluginInterface {
  
  private static Log log = LogFactory.getLog(DirectDatabaseSearchPlugin.class);
  
  /**
   * Create a new direct database search plugin. 
   */
  public DirectDatabaseSearchPlugin() {
    super();
  }
  
  /**
   * Does nothing beyond trace logging.  
   * 
   * @param attributes not used
   */
  public void initialize(Map attributes) throws BaseTeamsException {
    log.trace(">>initialize()");
    
    log.trace("<<initialize()");
  }

  /**
   * Not supported by this plugin.
   * 
   * @param search the search to run.
   * @param resources the server resources that are available.
   * @return always null.
   */
  public SearchPluginResult runAssetSearch(final Search search, ServerPluginResources resources,
      Integer maxHits, boolean applySecurity) throws BaseTeamsException {
    return null;
  }
  
  /**
   * Builds the search with the direct helper and logs its SQL and condition values when debug is
   * on. It then runs the search through createResultSet with the caller's limits. startPos and
   * endPos only narrow the result when both are positive and endPos is at least startPos.
   */
  public SearchPluginResult runAssetDirectSearch(final Search search, ServerPluginResources resources, 
      Integer maxHits, Integer startPos, Integer endPos, boolean applySecurity)
      throws BaseTeamsException {

    SearchPluginResult searchPluginResult = new SearchPluginResult();

    log.trace(">>runAssetSearch()");
    DatabaseSearch databaseSearch = DirectDatabaseSearchPluginHelper.buildDatabaseSearch(search,
        resources, applySecurity);

    String sqlString = databaseSearch.toSQLString();
    if (log.isDebugEnabled()) {
      log.debug("SQL Statement = " + sqlString);
      List conditionValues = databaseSearch.getConditionValues();
      Iterator iter = conditionValues.iterator();
      while (iter.hasNext()) {
        log.debug(iter.next());
      }
    }
    
    AssetIdentifier[] assetIds = createResultSet(databaseSearch, resources.getStorageContext(),
        resources.getSecuritySession(), maxHits, startPos, endPos, applySecurity);
    
    // Both flags are set to true whatever applySecurity is, and assetIds may be null when no row
    // matched, because createResultSet returns null rather than an empty array.
    searchPluginResult.setSecurityFilterApplied(true);
    searchPluginResult.setSearchResultCreated(true);
    searchPluginResult.setAssetIds(assetIds);
    log.trace("<<runAssetSearch()");
    return searchPluginResult;
  }
  
  /**
   * Returns the number of assets expected to be returned when running a quick search on the client.
   * Does not create and return a result set.
   * 
   * @param search the search to run.
   * @param resources the server resources that are available.
   * @return the number of assets expected to be returned when running the search
   */
  public Integer getAssetSearchExpectedHitCount(final Search search,
      ServerPluginResources resources, boolean applySecurity) throws BaseTeamsException {
    log.trace(">>getAssetSearchExpectedHitCount()");
    StringBuffer countSql = new StringBuffer();
    Long expectedHitCountLong;
    // Uses DatabaseSearchPluginHelper, not the direct helper that runAssetDirectSearch uses, so
    // the counted SQL comes from that helper.
    DatabaseSearch databaseSearch = DatabaseSearchPluginHelper.buildDatabaseSearch(search,
        resources, applySecurity);
    // The search SQL becomes a derived table, as in select count(uoi_id) from ( <search sql> ), so
    // the count covers every row it would return with no window applied.
    countSql.append("select count(uoi_id) from ( ");
    countSql.append (databaseSearch.toSQLString());
    countSql.append (")");
    
    // SQL Server rejects a derived table without an alias, so one is added only there.
    if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
      countSql.append(" TABLEALIAS");
    }
    List conditionValues = databaseSearch.getConditionValues();
    if (log.isDebugEnabled()) {
      log.debug("Count Statement = " + countSql.toString());
      Iterator iter = conditionValues.iterator();
      while (iter.hasNext()) {
        log.debug(iter.next());
      }
    }
    // The same condition values are bound because the inner query keeps their placeholders in the
    // same order, and the long result is narrowed to an int on return.
    expectedHitCountLong = new Long(JDBCUtil.runSqlGetLongWithBindVariables(
        resources.getJDBCConnection(), countSql.toString(), conditionValues));

    log.trace("<<getAssetSearchExpectedHitCount()");
    return new Integer(expectedHitCountLong.intValue());

  }

  /**
   * Bind the search values to the given prepared statement.
   * 
   * @param bindVariables the list of bind variables to apply. These must be in the order specified in the SQL where clause.
   * @param ps the prepared statement to bind the variables to.
   * @throws SQLException 
   */
  private void bindVariablesToStatement(PreparedStatement ps, List bindVariables) throws SQLException {

    log.trace(">>bindVariablestoStatement()");

    boolean debug = log.isDebugEnabled();
    log.debug("Binding variables:");

    ListIterator it = bindVariables.listIterator();
    while (it.hasNext()) {
      // JDBC parameters are 1-based, so the list element at index 0 binds to parameter 1.
      int index = it.nextIndex() + 1;
      Object var = it.next();
      if (debug) {
        if (var instanceof String) {
          log.debug(index + ": " + var);
        } else {
          log.debug(index + ": " + ToStringBuilder.reflectionToString(var, CommonToStringStyle
              .getStyle()));
        }
      }
      // setObject leaves the SQL type to the driver, so each value must be of a type the driver
      // can map.
      ps.setObject(index, var);
    }
    log.trace("<<bindVariablestoStatement()");
  }

  
  /**
   * Builds the windowed query, binds parameters by position and collects asset ids. It returns
   * null, not an empty array, when no row matches. An upper bound applies when maxHits or endPos
   * is positive. A lower bound applies when startPos and endPos are both positive and endPos is at
   * least startPos, so startPos 11 with endPos 20 keeps rows 11 to 20.
   */
  private AssetIdentifier[] createResultSet(DatabaseSearch databaseSearch, StorageContext storageContext,
      SecuritySession securitySession, Integer maxHits, Integer startPos, Integer endPos, boolean applySecurity)
      throws BaseTeamsException {
    PreparedStatement preparedStatement = null;
    List bindParameters = new ArrayList();
    AssetIdentifier[] assetIds = null;
    // The order by is left off so the row-number column can be spliced in before the order by is
    // appended again.
    String queryStr = databaseSearch.toSQLStringWithOutOrderBy();
    StringBuilder query = new StringBuilder();
    // Rows are numbered in the search's own sort order, then by import date, so the pages follow
    // the order the rows are returned in.
    StringBuilder rowOrder = new StringBuilder("ORDER BY ");
    for (DatabaseSearchSortField sortField : databaseSearch.getSortFields()) {
      rowOrder.append(sortField.getTableAlias()).append(".").append(sortField.getColumnName())
          .append(sortField.isSortOrderAscending() ? " asc, " : " desc, ");
    }
    // import_dt closes the list, since each sort field ends with a comma; one ascending field with
    // alias a and column name gives ORDER BY a.name asc, import_dt.
    rowOrder.append("import_dt");
    if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
      // Inserts the Oracle row number as column rn before the first occurrence of the lowercase
      // text from. The selected columns stay ahead of it, so column 1 is still the asset id.
      queryStr = queryStr.replaceFirst("from", ", rownum rn from");
      query.append(queryStr);
      if((maxHits != null && maxHits.intValue() > 0) || (endPos != null && endPos.intValue() > 0)){
        // The limit is joined with and, so the query text must already end in a where clause.
        query.append(" and rownum <= ? ");
      }
      query.append(databaseSearch.buildOrderBy());
      if(startPos != null && startPos.intValue() > 0 && endPos != null && endPos.intValue() > 0 
          && endPos.intValue() >= startPos.intValue()){
        // The outer select can filter on rn because the inner query exposes it as a column, which
        // drops the rows before startPos.
        query = new StringBuilder("select * from (" + query.toString());
        query.append(" ) where rn >= ?");
      }
    }else{
      boolean rownumberAdded = false;
      if((maxHits != null && maxHits.intValue() > 0) || (endPos != null && endPos.intValue() > 0)){
        query.append("select * from (");
        // ROW_NUMBER numbers rows by rowOrder inside the window, and the outer select keeps only
        // rows up to the bound upper limit.
        queryStr = queryStr.replaceFirst("from", ", ROW_NUMBER() over ( " + rowOrder + " ) as RowNumber from");
        query.append(queryStr);
        query.append(databaseSearch.buildOrderBy());
        query.append(") t  where t.RowNumber <= ?");
        rownumberAdded = true;
      }
      if(startPos != null && startPos.intValue() > 0 && endPos != null && endPos.intValue() > 0 
          && endPos.intValue() >= startPos.intValue()){
        if(rownumberAdded){
          // Adds the lower bound to the same outer where, giving a range such as RowNumber <= 20
          // and RowNumber >= 11.
          query.append(" and t.RowNumber >= ? ");
        }else{
          query.append("select * from (");
          queryStr = queryStr.replaceFirst("from", ", ROW_NUMBER() over ( " + rowOrder + " ) as RowNumber from");
          query.append(queryStr);
          query.append(databaseSearch.buildOrderBy());
          query.append(") t  where t.RowNumber between ? and ? ");
          rownumberAdded = true;
        }
      }
      // With no limit at all, the query runs unwrapped with just its order by.
      if(!rownumberAdded){
        query.append(queryStr);
        query.append(databaseSearch.buildOrderBy());
      }
      
      
    }
    try {
      if (log.isDebugEnabled()) {
        log.debug("SQL = " + query);
      }
      preparedStatement = storageContext.getJDBCConnection().prepareStatement(query.toString());
      
      // Binding is positional, so the user id goes first and must match the first placeholder the
      // helper wrote when security applies.
      if(applySecurity){
        bindParameters.add(securitySession.getUserId().toString());
      }
      bindParameters.addAll(databaseSearch.getConditionValues());
      
      if((maxHits != null && maxHits.intValue() > 0) || (endPos != null && endPos.intValue() > 0)){
        // Null limits count as 0. For example, maxHits 100 with endPos 40 binds 40, maxHits 20
        // with endPos 40 binds 20, null maxHits with endPos 40 binds 40, and maxHits 50 with null
        // endPos binds 50.
        int maxHitsValue = maxHits != null ? maxHits.intValue() : 0;
        int endPosValue = endPos != null ? endPos.intValue() : 0;
        // the end position wins when it is set and within max hits, or when max hits is unset
        if((maxHitsValue >= endPosValue && endPosValue > 0) || maxHitsValue <= 0){
          bindParameters.add(endPos);
        }else{
          bindParameters.add(maxHits);
        }
      }
      if(startPos != null && startPos.intValue() > 0 && endPos != null && endPos.intValue() > 0 
          && endPos.intValue() >= startPos.intValue() && endPos.intValue() >= startPos.intValue()){
        // The start position is bound last, matching the rn or RowNumber lower bound that was
        // appended last to the SQL.
        bindParameters.add(startPos);
      }
      
      bindVariablesToStatement(preparedStatement, bindParameters);
      ResultSet searchResult = preparedStatement.executeQuery();
      List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
      while (searchResult.next()) {
        // Column 1 is read by position, and the row-number columns spliced in before from do not
        // displace it.
        String assetIdStr = searchResult.getString(1);
        assetIdsList.add(new AssetIdentifier(assetIdStr));
      }
      if(assetIdsList.size() > 0){//only when at least one asset was found
         assetIds = new AssetIdentifier[assetIdsList.size()];
         assetIds = assetIdsList.toArray(assetIds);
      }
      
      if (log.isDebugEnabled()) {
        log.debug("Found assets for search " + assetIds);
      }
    } catch (SQLException e) {
      // The failed SQL text is carried in the exception, and the finally block closes the
      // statement on both success and failure.
      throw new BaseTeamsException("message.error.search.database.operation", "failed sql: "
          + query, e);
    } finally {
      JDBCUtil.closeStatementWithoutSQLException(preparedStatement);
    }
    return assetIds;
  }

	public SearchPluginResult runPagedAssetSearch(Search search, ServerPluginResources resources,
			Long offset, Long pageSize, boolean applySecurity)
			throws BaseTeamsException {
		// Paged search is not offered here, so callers get null.
		return null;
	}

	/**
	 * Direct retrieval is not offered here either and also returns null.
	 */
	public SearchPluginResult runDirectAssetRetrievalSearch(Search search,
			ServerPluginResources resources, Integer maxHits, Integer startPos,
			Integer endPos, boolean applySecurity) throws BaseTeamsException {
		return null;
	}

   public SearchSuggestionResult retrieveSearchSuggestions(
  		 SearchSuggestionRequest suggestionRequest,
  		 ServerPluginResources resources, Integer maxSuggestions)
  		 throws BaseTeamsException {
  	 // Any call fails with this exception, so callers must not route suggestion requests to this
  	 // plugin.
  	 throw new BaseTeamsException("message.error.search.suggestions.unsupported",
  			 "search suggestions not supported by this plugin");
  }
	 
}
