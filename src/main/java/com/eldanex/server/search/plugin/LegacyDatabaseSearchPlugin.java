/*
 * Runs an asset search through the database with SQL assembled by
 * SearchResultEntityStorageManager. It binds the collected values in order and reads the UOI_ID
 * column of every row into asset identifiers. The expected hit count runs that full search and
 * counts the ids returned. Both result flags stay false. Paged search and direct retrieval return
 * null, and suggestions throw.
 */
package com.eldanex.server.search.plugin;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConstants;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.entity.SearchResultEntityStorageManager;
import com.eldanex.server.search.util.SearchSqlBuilderUtil;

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

public class LegacyDatabaseSearchPlugin implements SearchPluginInterface {

  private static Log log = LogFactory.getLog(LegacyDatabaseSearchPlugin.class);
  private static final TeamsIdentifier PLUGIN_ID = SearchConstants.DATABASE_SEARCH_PLUGIN_ID;

  /**
   * The column label read from each row, so the select built by the manager must return a column
   * with this name.
   */
  private final static String UOI_ID = "UOI_ID";

  public LegacyDatabaseSearchPlugin() {
    super();
  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.search.SearchPluginInterface#initialize(java.util.Map)
   */
  public void initialize(Map attributes) throws BaseTeamsException {
    log.trace(">>initialize()");

    log.trace("<<initialize()");
  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.search.SearchPluginInterface#runAssetSearch(com.eldanex.search.Search,
   *      com.eldanex.server.common.plugin.ServerPluginResources, java.lang.Integer, boolean)
   */
  public SearchPluginResult runAssetSearch(Search search, ServerPluginResources resources,
      Integer maxHits, boolean applySecurity) throws BaseTeamsException {
    log.trace(">>runAssetSearch()");


    SearchPluginResult searchPluginResult = new SearchPluginResult();
    searchPluginResult.setSecurityFilterApplied(false);
    searchPluginResult.setSearchResultCreated(false);

    // delegate to SearchResultEntityStorageManager
    SearchResultEntityStorageManager sMgr = new SearchResultEntityStorageManager();

    // constructing query
    SearchSqlBuilderUtil searchSql = new SearchSqlBuilderUtil();
    List bindVariableList = new ArrayList();
    // buildSelectSql fills both bindVariableList and searchSql. The list order must match the
    // placeholders in the select text, because binding is positional.
    sMgr.buildSelectSql(search, resources.getStorageContext(), resources.getSecuritySession(),
        bindVariableList, searchSql);
    String selectSql = searchSql.getSelectSql();

    // running sql
    AssetIdentifier[] result = null;
    PreparedStatement ps = null;
    try {
      ps = resources.getStorageContext().getJDBCConnection().prepareStatement(selectSql);
      bindVariablesToStatement(ps, bindVariableList);
      log.info("Running database query: " + selectSql);
      ResultSet rs = ps.executeQuery();
      // Zero rows yield an empty array, so result.length on the next line works even when nothing
      // matched.
      result = convertResultSetToArray(rs);
      log.info("Found " + result.length + " items");

    } catch (SQLException e) {
      // The failed SQL goes into the exception, and the finally block closes the statement either
      // way.
      throw new BaseTeamsException("message.error.search.database.operation", "failed sql: "
          + selectSql, e);
    } finally {
      JDBCUtil.closeStatementWithoutSQLException(ps);
    }
    log.trace("<<runAssetSearch()");
    
    searchPluginResult.setAssetIds(result);
    return searchPluginResult;
  }

  /*
   * (non-Javadoc)
   * @see com.eldanex.server.search.SearchPluginInterface#getAssetSearchExpectedHitCount(com.eldanex.search.Search,
   *      com.eldanex.server.common.plugin.ServerPluginResources, boolean)
   */
  public Integer getAssetSearchExpectedHitCount(Search search, ServerPluginResources resources,
      boolean applySecurity) throws BaseTeamsException {
    log.trace(">>getAssetSearchExpectedHitCount()");

    // counts the results of a full search
    AssetIdentifier[] result = runAssetSearch(search, resources, new Integer(0), applySecurity)
        .getAssetIds();

    log.trace("<<getAssetSearchExpectedHitCount()");
    return result.length;
  }

  /**
   * Bind the search values to the given prepared statement.
   * 
   * @param bindVariables
   *          the list of bind variables to apply. These must be in the order specified in the SQL
   *          where clause.
   * @param ps
   *          the prepared statement to bind the variables to.
   * @throws SQLException
   */
  private void bindVariablesToStatement(PreparedStatement ps, List bindVariables)
      throws SQLException {

    log.trace(">>bindVariablestoStatement()");
    // The variables and their values are logged at info level, not only when debug is enabled.
    log.info("Binding variables:");

    ListIterator it = bindVariables.listIterator();
    while (it.hasNext()) {
      // JDBC parameters are 1-based, so list index 0 binds to parameter 1.
      int index = it.nextIndex() + 1;
      Object var = it.next();
      if (var instanceof String) {
        log.info(index + ": " + var);
      } else {
        log.info(index + ": "
            + ToStringBuilder.reflectionToString(var, CommonToStringStyle.getStyle()));
      }
      ps.setObject(index, var);
    }

    log.trace("<<bindVariablestoStatement()");
  }

  /**
   * Converts the given result set into an array of UoiIds.
   * 
   * @param rs
   *          the result set containing the uoi Ids to convert.
   * @return the array with the UoiId's loaded.
   * @throws SQLException
   */
  private AssetIdentifier[] convertResultSetToArray(ResultSet rs) throws SQLException {

    log.trace(">>convertResultSetToArray()");

    List list = new ArrayList();
    AssetIdentifier[] result;

    log.debug("Converting ResultSet to Array:");
    int i = 0;
    while (rs.next()) {
      // Reads by column label rather than position, so the column order in the select does not
      // matter here.
      String val = rs.getString(UOI_ID);
      log.debug(i + ": " + val);
      list.add(new AssetIdentifier(val));
      i++;
    }

    // Convert the ArrayList to an Array.
    result = new AssetIdentifier[list.size()];
    result = (AssetIdentifier[]) list.toArray(result);

    log.trace("<<convertResultSetToArray()");
    return result;
  }

	public SearchPluginResult runPagedAssetSearch(Search search, ServerPluginResources resources,
			Long offset, Long pageSize, boolean applySecurity)
			throws BaseTeamsException {
		// Paged search is not offered here, so callers get null.
		return null;
	}
	public SearchPluginResult runDirectAssetRetrievalSearch(Search search, ServerPluginResources resources,
			Integer maxHits, Integer startPos, Integer endPos, boolean applySecurity)
			throws BaseTeamsException {
		// Direct retrieval is not offered here either and also returns null.
		return null;
	}
 public SearchSuggestionResult retrieveSearchSuggestions(
		 SearchSuggestionRequest suggestionRequest,
		 ServerPluginResources resources, Integer maxSuggestions)
		throws BaseTeamsException {
	 // Any call fails with this exception, so suggestion requests must go elsewhere.
	 throw new BaseTeamsException("message.error.search.suggestions.unsupported",
			 "search suggestions not supported by this plugin");
}
 
}
