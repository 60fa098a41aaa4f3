/*
 * Runs searches directly against the relational database by turning each Search into SQL through
 * the helper's DatabaseSearch and executing it over the JDBC connection from the plugin resources.
 * There are two result modes. runAssetSearch inserts the matching ids into view_elements under a
 * new sequence id, using per-dialect insert SQL. Paged and direct retrieval go through runSearch,
 * which selects one window of ids with row numbers and a total count. Optional per-type and group
 * counts reuse the same DatabaseSearch in separate queries. Every statement binds its parameters
 * in one fixed order (insert-only values, then the user id when security is applied, then
 * condition values, then row limits), and that order must match the placeholder order in the
 * generated SQL.
 */
package com.eldanex.server.search.plugin;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.Search;
import com.eldanex.search.SearchSuggestionRequest;
import com.eldanex.search.SearchSuggestionResult;
import com.eldanex.search.SearchTypeCounts;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.search.SearchPluginInterface;
import com.eldanex.server.search.SearchPluginResult;
import com.eldanex.server.search.plugin.helper.DatabaseSearch;
import com.eldanex.server.search.plugin.helper.DatabaseSearchPluginHelper;
import com.eldanex.server.search.plugin.helper.DatabaseSearchSortField;
import com.eldanex.server.storage.StorageContext;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps no instance fields; each call builds its own DatabaseSearch, statement and bind list, and
 * only the static logger and SQL constants are shared.
 */
public class DatabaseSearchPlugin implements SearchPluginInterface {
	private static Log log = LogFactory.getLog(DatabaseSearchPlugin.class);

	/**
	 * Alias of the derived table that wraps the search SQL inside the insert statements; the
	 * selected uoi_id column is qualified with it.
	 */
	private static final String VIEW_ELEMENTS_INNER_ALIAS ="ui";

	/**
	 * Alias of the outer derived table in the SQL Server and PostgreSQL inserts, whose rownum
	 * column supplies the position and, for PostgreSQL, the hit cap.
	 */
	private static final String VIEW_ELEMENTS_OUTER_ALIAS ="uo";

	/**
	 * Database sequence that supplies the view_id of each result set stored by runAssetSearch.
	 */
	private static final String DB_SEQUENCE_SEARCH = "SEARCH_SEQ";


	public DatabaseSearchPlugin() {

	}


	/**
	 * Reads nothing from the attributes map; settings come from the per-call resources and the
	 * static DatabaseConfiguration.
	 */
	public void initialize(Map attributes) throws BaseTeamsException {
		log.trace(">>initialize()");
		// NO INITIALIZATION REQUIRED
		log.trace("<<initialize()");
	}


	/**
	 * Shared path for paged and direct retrieval: nothing is written to view_elements, the page of
	 * ids and the total come from one windowed query, and type counts and group counts run their
	 * own queries only when the Search asks for them. maxHits, startPos and endPos pass unchanged
	 * to createResultSetForDirectSearch, which chooses the row-number filter.
	 */
	private SearchPluginResult runSearch(Search search,
			ServerPluginResources resources, Integer maxHits, Integer startPos, Integer endPos,
			boolean applySecurity) throws BaseTeamsException {

		SearchPluginResult searchPluginResult = new SearchPluginResult();

		log.trace(">>runDirectAssetRetrievalSearch()");

		// get the sql statement
		DatabaseSearch databaseSearch = DatabaseSearchPluginHelper
				.buildDatabaseSearch(search, resources, applySecurity);
		// Rendered here only for debug logging; the paging query uses the ORDER BY-free variant
		// instead.
		String sqlString = databaseSearch.toSQLString();
		if (log.isDebugEnabled()) {
			log.debug("SQL Statement = " + sqlString);
			List conditionValues = databaseSearch.getConditionValues();
			for (Object conditionValue : conditionValues) {
				log.debug(conditionValue);
			}
		}

		searchPluginResult = createResultSetForDirectSearch(databaseSearch,
							resources.getStorageContext()
							, resources.getSecuritySession()
							, maxHits
							, startPos
							, endPos
							, applySecurity);

		// search counts by type
		if (search.isTypeCountsRequested()) {
			searchPluginResult.setSearchTypeCounts(getSearchTypeCountForDBSearch(
					databaseSearch, resources.getStorageContext(), resources
							.getSecuritySession(), applySecurity));
		}
		if(search.getGroupBy() != null){
			// The group-by is set on the shared DatabaseSearch only after the page query has run,
			// and getGroupCount builds its grouping SQL from it.
			databaseSearch.setGroupBy(search.getGroupBy());
			searchPluginResult.setGroupCountMap(getGroupCount(
					databaseSearch, resources.getStorageContext(), resources
							.getSecuritySession(), applySecurity));
		}

		log.trace("<<runDirectAssetRetrievalSearch()");

		return searchPluginResult;

	}

	/**
	 * Stores the full result set server-side instead of returning ids: a new sequence value
	 * becomes the view_id of the inserted rows, and the result carries that id plus the inserted
	 * row count. maxHits caps the insert, and zero means no cap. Only type counts are offered
	 * here; the Search's group-by is not evaluated on this path.
	 */
	public SearchPluginResult runAssetSearch(Search search,
			ServerPluginResources resources, Integer maxHits,
			boolean applySecurity) throws BaseTeamsException {

		SearchPluginResult searchPluginResult = new SearchPluginResult();

		log.trace(">>runAssetSearch()");

		// get the sql statement
		DatabaseSearch databaseSearch = DatabaseSearchPluginHelper
				.buildDatabaseSearch(search, resources, applySecurity);
		String sqlString = databaseSearch.toSQLString();
		if (log.isDebugEnabled()) {
			log.debug("SQL Statement = " + sqlString);
			List conditionValues = databaseSearch.getConditionValues();
			for (Object conditionValue : conditionValues) {
				log.debug(conditionValue);
			}
		}
		// get the sequence
		long searchResultId = SequenceUtil.getNextValueInSequence(DB_SEQUENCE_SEARCH,
				resources.getStorageContext().getJDBCConnection());

		// create the result set
		long rowsInserted = createResultSet(databaseSearch, searchResultId,
				resources.getSecuritySession().getId(),
				resources.getStorageContext(), resources.getSecuritySession(),
				maxHits, applySecurity);
		// initialize the search result
		searchPluginResult.setSearchResultId(new TeamsNumberIdentifier(
				new Long(searchResultId)));
		// Equals the rows actually inserted, so it already reflects the maxHits cap.
		searchPluginResult.setHitCount(new Long(rowsInserted));
		searchPluginResult.setSecurityFilterApplied(true);
		searchPluginResult.setSearchResultCreated(true);

		// search counts by type
		if (search.isTypeCountsRequested()) {
			searchPluginResult.setSearchTypeCounts(getSearchTypeCountForDBSearch(
					databaseSearch, resources.getStorageContext(), resources
							.getSecuritySession(), applySecurity));
		}

		log.trace("<<runAssetSearch()");

		return searchPluginResult;
	}

	/**
	 * Counts matches without storing or fetching them by wrapping the search SQL as a derived
	 * table and counting uoi_id. The bind list mirrors the search SQL alone: the user id string
	 * first when security is applied, then the condition values. The long result is narrowed to
	 * int with intValue.
	 */
	public Integer getAssetSearchExpectedHitCount(Search search,
			ServerPluginResources resources, boolean applySecurity)
			throws BaseTeamsException {
		log.trace(">>getAssetSearchExpectedHitCount()");
		StringBuffer countSql = new StringBuffer();

		// get the sql string
		DatabaseSearch databaseSearch = DatabaseSearchPluginHelper
				.buildDatabaseSearch(search, resources, applySecurity);
		// adjust the sql to be a count statement
		countSql.append("select count(uoi_id) from ( ");
		countSql.append(databaseSearch.toSQLString());
		countSql.append(")");

		// if running against sql server, a table alias is required
		if (DatabaseConfiguration.DB_TYPE
				.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
			// SQL Server requires a name on a derived table in FROM; nothing is appended for other
			// database types.
			countSql.append(" TABLEALIAS");
		}

		// create the bind variable list
		List bindParameters = new ArrayList();
		if (applySecurity) {
			bindParameters.add(resources.getSecuritySession().getUserId()
					.toString());
		}
		bindParameters.addAll(databaseSearch.getConditionValues());

		// execute the count
		if (log.isDebugEnabled()) {
			log.debug("Count Statement = " + countSql.toString());
			for (Object bindParameter : bindParameters) {
				log.debug(bindParameter);
			}
		}
		Long expectedHitCountLong = new Long(JDBCUtil
				.runSqlGetLongWithBindVariables(resources.getJDBCConnection(),
						countSql.toString(), bindParameters));

		log.trace("<<getAssetSearchExpectedHitCount()");

		return new Integer(expectedHitCountLong.intValue());
	}

	/**
	 * Binds values positionally with setObject, so the list order must match the order of the ?
	 * placeholders in the prepared SQL.
	 */
	private void bindVariablesToStatement(PreparedStatement ps,
			List bindVariables) throws SQLException {

		log.trace(">>bindVariablestoStatement()");

		// create string builder for logging
		boolean debug = log.isDebugEnabled();
		log.debug("Binding variables:");
		// loop through in order of variables in condition
		for (ListIterator it = bindVariables.listIterator(); it.hasNext();) {
			// nextIndex is read before next() advances the iterator, which gives the 0-based
			// position, while JDBC parameters start at 1. For [42, 7, "u1"] the calls are
			// setObject(1, 42), setObject(2, 7) and setObject(3, "u1").
			int index = it.nextIndex() + 1;
			Object bindVariable = it.next();
			if (debug) {
				// Strings are logged as they are; other values are expanded field by field with
				// reflectionToString.
				if (bindVariable instanceof String) {
					log.debug(index + ": " + bindVariable);
				} else {
					log.debug(index
							+ ": "
							+ ToStringBuilder.reflectionToString(bindVariable,
									CommonToStringStyle.getStyle()));
				}
			}
			ps.setObject(index, bindVariable);
		}

		log.trace("<<bindVariablestoStatement()");
	}

	/**
	 * Creates a result set for the specified database search.  Each search is assigned a search result id.
	 * Result rows map to the following columns: view_id, element_type, element_id, position, session_id.
	 * @param databaseSearch the search which results will be imported to the result set
	 * @param searchResultId 	the id to be used for this result set (view_id in the view_elements table)
	 * @param sessionId			the id of the session that is importing this result set into the database
	 * @param storageContext	the storage context
	 * @param securitySession	the security session
	 * @param maxHits			the maximum allowable hits that will be placed in this result set
	 * @param applySecurity		<code>true</code> if security is applied to this search
	 * @return	the number of rows placed in the result set
	 * @throws BaseTeamsException
	 */
	private long createResultSet(DatabaseSearch databaseSearch,
			long searchResultId, int sessionId, StorageContext storageContext,
			SecuritySession securitySession, Integer maxHits,
			boolean applySecurity) throws BaseTeamsException {

		String insertSql = null;
		PreparedStatement preparedStatement = null;
		List bindParameters = new ArrayList();
		int rowsInserted = 0;

		// build the insert sql into the view_elements table
		if (DatabaseConfiguration.DB_TYPE
				.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
			// Oracle takes both the position and the cap from its rownum pseudo-column, with the
			// cap bound as the trailing variable.
			insertSql = buildOracleInsertSql(databaseSearch, maxHits);
		} else if (DatabaseConfiguration.DB_TYPE
				.equals(DatabaseConfiguration.DatabaseType.Postgresql)) {
			// PostgreSQL has no top: the SQL Server statement without it, capped on the row numbers
			insertSql = buildSqlServerInsertSql(databaseSearch, new Integer(0)) + (maxHits.intValue() > 0
					? " where " + VIEW_ELEMENTS_OUTER_ALIAS + ".rownum <= " + maxHits : "");
		} else {
			// Any other database type uses the Row_Number form, with the cap written into the SQL
			// as top N.
			insertSql = buildSqlServerInsertSql(databaseSearch, maxHits);
		}

		try {
			if (log.isDebugEnabled()) {
				log.debug("Insert SQL = " + insertSql);
			}
			preparedStatement = storageContext.getJDBCConnection()
					.prepareStatement(insertSql);

			// These fill the two ? placeholders in the insert's select list (view_id, then
			// session_id), which precede every placeholder of the embedded search SQL, so they
			// must be added first.
			bindParameters.add(new Long(searchResultId));
			bindParameters.add(new Long(sessionId));

			// this part of the sql will only be in place if applying security
			if (applySecurity) {
				bindParameters.add(securitySession.getUserId().toString());
			}

			bindParameters.addAll(databaseSearch.getConditionValues());

			if (DatabaseConfiguration.DB_TYPE
					.equals(DatabaseConfiguration.DatabaseType.Oracle)
					&& maxHits.intValue() > 0) {
				// Only Oracle's statement ends with rownum <= ?; the other forms write the cap as
				// literal text and have no placeholder for it.
				bindParameters.add(maxHits);
			}

			bindVariablesToStatement(preparedStatement, bindParameters);

			// The inserted row count returned here becomes the hit count.
			rowsInserted = preparedStatement.executeUpdate();

			if (log.isInfoEnabled()) {
				log.info("Found " + rowsInserted + " assets for search "
						+ searchResultId);
			}

		} catch (SQLException e) {
			throw new BaseTeamsException(
					"message.error.search.database.operation", "failed sql: "
							+ insertSql, e);
		} finally {
			// Runs on success and on failure, so the statement is released either way; the
			// connection is not closed here.
			JDBCUtil.closeStatementWithoutSQLException(preparedStatement);
		}

		return rowsInserted;
	}

	/**
	 * Builds insert ... select ?, 'UOI', uoi_id, rownum, ? from (select ui.uoi_id from (search)
	 * ui), so rows are numbered in the search's own order. With maxHits 100 the statement ends in
	 * where rownum <= ? and 100 is bound last; with 0 there is no cap.
	 */
	private String buildOracleInsertSql(DatabaseSearch databaseSearch,
			Integer maxHits) {

		StringBuffer insertSql = new StringBuffer();

		insertSql.append("insert into view_elements (");
		insertSql
				.append("view_id, element_type, element_id, position, session_id) select ");
		insertSql.append(" ?, 'UOI', ");
		insertSql.append(" uoi_id, rownum, ");
		insertSql.append(" ? ");
		insertSql.append(" from ( select ");
		insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
		insertSql.append(".uoi_id from ( ");
		insertSql.append(databaseSearch.toSQLString());
		insertSql.append(" ) ");
		insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
		insertSql.append(" ");
		insertSql.append(")");

		if (maxHits.intValue() > 0) {
			insertSql.append(" where rownum <= ? ");
		}

		return insertSql.toString();
	}

	/**
	 * Numbers rows with Row_Number() in an inner select aliased ui and reads uoi_id and that
	 * number through the outer alias uo. Unlike the Oracle form, the cap goes in as text: maxHits
	 * 50 yields select top 50 ui.uoi_id, Row_Number() Over (Order By ui.uoi_id ) as rownum ...,
	 * while 0 omits top.
	 */
	private String buildSqlServerInsertSql(DatabaseSearch databaseSearch,
			Integer maxHits) {

		StringBuffer insertSql = new StringBuffer();

		insertSql.append("insert into view_elements (");
		insertSql
				.append("view_id, element_type, element_id, position, session_id) select ");
		insertSql.append(" ?, 'UOI', ");

		// get uoi id and position from the inner select
		insertSql.append(VIEW_ELEMENTS_OUTER_ALIAS);
		insertSql.append(".uoi_id, ");
		insertSql.append(VIEW_ELEMENTS_OUTER_ALIAS);
		insertSql.append(".rownum, ? ");

		// start inner select
		insertSql.append("from ( select ");

		if (maxHits.intValue() > 0) {
			insertSql.append(" top ");
			insertSql.append(maxHits);
			insertSql.append(" ");
		}

		insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
		insertSql.append(".uoi_id, ");
		insertSql.append("Row_Number() Over (");

		// order by clause of inner select
		DatabaseSearchSortField[] sortFields = databaseSearch.getSortFields();
		// With sort fields the search's ORDER BY clause drives the numbering; otherwise uoi_id
		// does, so Row_Number always has the ordering it requires.
		if (sortFields.length > 0) {
			insertSql.append(databaseSearch.getOrderByClause());
			insertSql.append(") ");
		} else {

			insertSql.append("Order By ");
			insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
			insertSql.append(".uoi_id ) ");
		}

		insertSql.append("as rownum from ( ");
		insertSql.append(databaseSearch.toStringForSQLServerInsert());
		insertSql.append(" ) ");
		insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
		insertSql.append(" ");
		insertSql.append(")");

		// end inner select
		insertSql.append(VIEW_ELEMENTS_OUTER_ALIAS);

		return insertSql.toString();
	}

	@Override
	public SearchPluginResult runPagedAssetSearch(Search search,
			ServerPluginResources resources, Long offset, Long pageSize,
			boolean applySecurity) throws BaseTeamsException {
		// Maps a page to row-number bounds with no hit cap. Offset 50 and pageSize 25 give
		// startPos 50 and endPos 75, which return rows 51 to 75. Offset 0 with pageSize 25 gives
		// only RowNumber <= 25. Offset 50 with pageSize 0 makes both bounds equal and returns
		// every row after 50.
		SearchPluginResult result = runSearch(search, resources, new Integer(0),new Integer(offset.intValue()), new Integer(offset.intValue()+pageSize.intValue()), applySecurity);
		return result;
	}

	@Override
	public SearchPluginResult runDirectAssetRetrievalSearch(Search search,
			ServerPluginResources resources, Integer maxHits, Integer startPos,
			Integer endPos, boolean applySecurity) throws BaseTeamsException {
		// Pass-through; unlike runPagedAssetSearch, the caller supplies maxHits and raw positions.
		return runSearch(search, resources, maxHits, startPos, endPos, applySecurity);
	}

	/**
	 * Fetches one window of ids in a single query: the inner select adds a total over the whole
	 * match set and a row number, and the outer where keeps the requested range. Both window
	 * functions are evaluated before the outer filter, so total_row_count is the full match count
	 * even when only one page comes back.
	 */
	private SearchPluginResult createResultSetForDirectSearch(DatabaseSearch databaseSearch,
			StorageContext storageContext
			,SecuritySession securitySession, Integer maxHits, Integer startPos,
			Integer endPos, boolean applySecurity)
	throws BaseTeamsException{

		PreparedStatement preparedStatement = null;
		List bindParameters = new ArrayList();
		SearchPluginResult searchPluginResult = new SearchPluginResult();
		AssetIdentifier[] assetIds = null;
		Long HitCount = new Long(0);
		String queryStr = databaseSearch.toSQLStringWithOutOrderBy();
		StringBuilder query = new StringBuilder();
		// count over (partition by null) puts the same total on every row, so any returned row
		// carries the full match count.
		query.append("select * from (select UOI_ID, count(UOI_ID) over (partition by null) total_row_count, ROW_NUMBER() over ("+databaseSearch.buildOrderForSQLDirectSearch()+") as RowNumber from (");
		if(databaseSearch.getSortFields() != null && databaseSearch.getSortFields().length > 0) {
			StringBuilder sorColumns = new StringBuilder();
			String tableAlias = null;
			for(int i = 0 ; i <  databaseSearch.getSortFields().length; i++){
				sorColumns.append(",");
				tableAlias = databaseSearch.getSortFields()[i].getTableAlias();
				sorColumns.append(((tableAlias != null && !"".equals(tableAlias))? tableAlias+"." :"")+databaseSearch.getSortFields()[i].getColumnName());
			}
			// Each sort column is spliced in before the first lowercase "from" of the search SQL,
			// so the derived table rcount selects it; a column with an alias becomes alias.column,
			// giving for example ",a.NAME from".
			queryStr = queryStr.replaceFirst("from", sorColumns.toString()+" from");
		} else {
			// Without sort fields, IMPORT_DT is added the same way.
			queryStr = queryStr.replaceFirst("from", ", IMPORT_DT from");
		}
		query.append(queryStr);
		query.append(") rcount ) t");
		boolean rownumberAdded = false;
		// One filter is chosen, tried in this order: a range when both bounds are positive and
		// endPos is above startPos; else an upper bound from a positive maxHits or a usable
		// endPos; else all rows after startPos when the bounds are equal and positive. If none
		// applies, every matching row is returned.
		if(startPos!=null && startPos.intValue() > 0
				&& endPos!=null && endPos.intValue() > 0 && endPos.intValue() > startPos.intValue()){
			query.append(" where t.RowNumber > ? and t.RowNumber <= ? ");
			rownumberAdded = true;
		}else if((maxHits!=null && maxHits.intValue() > 0)
				|| (endPos!=null && endPos.intValue() > 0 && (startPos == null || endPos.intValue() > startPos.intValue()))){
			query.append(" where t.RowNumber <= ?" );
			rownumberAdded = true;
		}else if(startPos!=null && startPos.intValue() > 0 &&
				endPos!=null && endPos.intValue() == startPos.intValue()){
			query.append(" where t.RowNumber > ?" );
			rownumberAdded = true;
		}

		try{
			if (log.isDebugEnabled()) {
				log.debug("SQL = " + query);
			}
			log.info("SQL = " + query);

			preparedStatement = storageContext.getJDBCConnection()
			.prepareStatement(query.toString());

			if (applySecurity){
				bindParameters.add(securitySession.getUserId().toString());
			}

			bindParameters.addAll(databaseSearch.getConditionValues());

			// Row limits go after the condition values because the row-number filter follows the
			// whole search SQL in the statement.
			if (rownumberAdded) {
				if (startPos!=null && startPos.intValue() > 0 &&
						endPos!=null && endPos.intValue() > 0 && endPos.intValue() > startPos.intValue()){
					// The range case binds startPos for RowNumber > ?, then reaches the block
					// below, which binds the upper bound.
					bindParameters.add(startPos);
				}
				if (startPos != null && startPos.intValue() > 0
						&& endPos != null && endPos.intValue() == startPos.intValue()) {
					bindParameters.add(startPos);
				}
				else if((maxHits != null && maxHits.intValue() > 0)||(endPos!=null && endPos.intValue() > 0)){
					// A null or non-positive maxHits binds endPos; a null endPos binds maxHits;
					// otherwise the smaller positive bound is bound.
					if(maxHits == null || maxHits.intValue() <= 0
							|| (endPos != null && maxHits.intValue() >= endPos.intValue() && endPos.intValue()>0)) {
						// For example, endPos 30 binds 30 when maxHits is 0 or 40, and binds 25
						// when maxHits is 25; with startPos 20 the last case returns rows 21 to
						// 25.
						bindParameters.add(endPos);
					} else {
						bindParameters.add(maxHits);
					}
				}
			}

			for (Object bindParameter : bindParameters) {
				log.info("bind parameter : " + bindParameter.toString());
			}

			bindVariablesToStatement(preparedStatement, bindParameters);

			ResultSet searchResult = preparedStatement.executeQuery();

			List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
			// Column 1 is UOI_ID and column 2 is total_row_count. The total is read again on every
			// row but holds the same value, and it stays 0 when no row comes back.
			while(searchResult.next()){
				String assetIdStr = searchResult.getString(1);
				HitCount = searchResult.getLong(2);
				assetIdsList.add(new AssetIdentifier(assetIdStr));
			}

			// With no rows, assetIds stays null rather than an empty array, and the hit count
			// below becomes 0.
			if(assetIdsList.size() > 0 ){
				assetIds = new AssetIdentifier[assetIdsList.size()];
				assetIds = assetIdsList.toArray(assetIds);
			}

			if (log.isDebugEnabled()) {
				log.debug("Found assets for search "
						+ assetIds);
			}
		}catch (SQLException e) {
			throw new BaseTeamsException(
					"message.error.search.database.operation", "failed sql: "
							+ query, e);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(preparedStatement);
		}

		// Unlike runAssetSearch, nothing is stored in view_elements, so the created flag is false
		// and the ids travel in the result itself.
		searchPluginResult.setSecurityFilterApplied(true);
		searchPluginResult.setSearchResultCreated(false);
		searchPluginResult.setAssetIds(assetIds);
		// The total hit count is the whole match count; the hit count covers only the ids on this
		// page.
		searchPluginResult.setTotalHitCount(HitCount);
		if(assetIds != null){
			searchPluginResult.setHitCount(new Long(assetIds.length));
		}else{
			searchPluginResult.setHitCount(0L);
		}

		return searchPluginResult;

	}

	/**
	 * Runs the helper's type-count SQL with the same bind order as the search itself and reads
	 * rows of (type, count).
	 */
	private SearchTypeCounts getSearchTypeCountForDBSearch(DatabaseSearch databaseSearch,
			StorageContext storageContext ,SecuritySession securitySession, boolean applySecurity)
		throws BaseTeamsException{

		SearchTypeCounts retSearchTypeCounts = new SearchTypeCounts();
		PreparedStatement preparedStatement = null;
		List bindParameters = new ArrayList();
		String query = databaseSearch.toAssetTypeCountSQLString();

		try{
			if (log.isDebugEnabled()) {
				log.debug("SQL = " + query);
			}
			log.info("SQL = " + query);

			preparedStatement = storageContext.getJDBCConnection()
					.prepareStatement(query.toString());

			if (applySecurity){
				bindParameters.add(securitySession.getUserId().toString());
			}

			bindParameters.addAll(databaseSearch.getConditionValues());

			for (Object bindParameter : bindParameters) {
				log.info("bind parameter : " + bindParameter.toString());
			}

			bindVariablesToStatement(preparedStatement, bindParameters);

			ResultSet countResultSet = preparedStatement.executeQuery();

			while(countResultSet.next()){
				String objectType = countResultSet.getString(1);
				Long objectCount = countResultSet.getLong(2);
				// Only ASSET, CONTAINER and USER rows are recorded, with CONTAINER going to the
				// folder count; null and other types are skipped, and a type with no row leaves
				// its count unset.
				if(objectType != null){
					if("ASSET".equals(objectType)){
						retSearchTypeCounts.setAssetCount(objectCount);
					}
					if("CONTAINER".equals(objectType)){
						retSearchTypeCounts.setFolderCount(objectCount);
					}
					if("USER".equals(objectType)){
						retSearchTypeCounts.setUserCount(objectCount);
					}
				}
			}


		}catch (SQLException e) {
			throw new BaseTeamsException(
					"message.error.search.database.operation", "failed sql: "
							+ query, e);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(preparedStatement);
		}

		return retSearchTypeCounts;

	}
	
	/**
	 * Counts matches per value of the group-by that runSearch sets on the DatabaseSearch just
	 * before calling this; the bind order is the same as for the search.
	 */
	private Map<String, Long> getGroupCount(DatabaseSearch databaseSearch,
			StorageContext storageContext ,SecuritySession securitySession, boolean applySecurity)
		throws BaseTeamsException{

		new SearchTypeCounts();
		PreparedStatement preparedStatement = null;
		List bindParameters = new ArrayList();
		String query = databaseSearch.toGrroupAssetCountSQLString(databaseSearch.getGroupBy());
		Map<String, Long>  groupCountMap = new HashMap<String, Long>();

		try{
			if (log.isDebugEnabled()) {
				log.debug("SQL = " + query);
			}
			log.info("SQL = " + query);

			preparedStatement = storageContext.getJDBCConnection()
					.prepareStatement(query.toString());

			if (applySecurity){
				bindParameters.add(securitySession.getUserId().toString());
			}

			bindParameters.addAll(databaseSearch.getConditionValues());

			for (Object bindParameter : bindParameters) {
				log.info("bind parameter : " + bindParameter.toString());
			}

			bindVariablesToStatement(preparedStatement, bindParameters);

			ResultSet countResultSet = preparedStatement.executeQuery();

			// column 1 holds the count, column 2 the group value
			while(countResultSet.next()){
				String objectType = countResultSet.getString(2);
				Long objectCount = countResultSet.getLong(1);
				// The HashMap keeps the last count for a repeated group value and accepts a null
				// group value as a key.
				groupCountMap.put(objectType, objectCount);
			}


		}catch (SQLException e) {
			throw new BaseTeamsException(
					"message.error.search.database.operation", "failed sql: "
							+ query, e);
		} finally {
			JDBCUtil.closeStatementWithoutSQLException(preparedStatement);
		}

		return groupCountMap;

	}

	/**
	 * Always throws, so this plugin never returns search suggestions.
	 */
	public SearchSuggestionResult retrieveSearchSuggestions(
			SearchSuggestionRequest suggestionRequest, ServerPluginResources resources,
			Integer maxSuggestions) throws BaseTeamsException {
		throw new BaseTeamsException("message.error.search.suggestions.unsupported", "search suggestions not supported by this plugin");
	}

}
