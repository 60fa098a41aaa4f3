package com.eldanex.server.search.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.search.Search;
import com.eldanex.search.SearchFulltextCondition;
import com.eldanex.search.SearchMetadataCondition;
import com.eldanex.search.SearchSortField;
import com.eldanex.search.SearchVocabularyCondition;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.TeamsStorageManager;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.entity.util.SequenceUtil;
import com.eldanex.server.common.plugin.ServerPluginResources;
import com.eldanex.server.metadata.ExternalMetadataCriteria;
import com.eldanex.server.metadata.ExternalMetadataDatasource;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntity;
import com.eldanex.server.metadata.entity.ExtMetaDatasourceEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;
import com.eldanex.server.metadata.entity.MetadataFieldEntity;
import com.eldanex.server.search.util.SearchSqlBuilderUtil;
import com.eldanex.server.search.util.SearchUtil;
import com.eldanex.server.storage.StorageContext;
import com.eldanex.user.UserIdentifier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Goes directly against the search result table (view_elements) without an entity.
 * <P>
 * Builds the search SQL from the search conditions, security criteria and sort fields,
 * and persists the results into the database with position and session specific info.
 */
public final class SearchResultEntityStorageManager implements TeamsStorageManager {


	 private static final Log log = LogFactory.getLog(SearchResultEntityStorageManager.class);

	 private static final String JDBC_SQL_DELETE_SEARCH_RESULT =  "delete from view_elements where view_id = ?";	
	 private static final String JDBC_SQL_INSERT_SEARCH_RESULT_ROW = "insert into view_elements (view_id, element_id, position, session_id) values(?, ?, ?, ?)";
	 private static final String JDBC_SQL_NARROWER_THAN = "select child_node_id from " +
	  "(select * from hierarchies where word_relation = 'BT/NT') " +
	  "connect by prior child_node_id = parent_node_id " +
	  "start with parent_node_id = ?";
 
	private static final String SS_JDBC_SQL_NARROWER_THAN = 
		
			"WITH tree (id, pid) " + 
			"AS " +  
			"(" + 
			"SELECT child_node_id, parent_node_id " + 
			"FROM hierarchies " + 
			"WHERE word_relation = 'BT/NT' AND parent_node_id = ? " + 
			"UNION ALL " + 
			"SELECT child_node_id, parent_node_id " + 
			"FROM hierarchies h INNER JOIN tree AS t " + 
			"ON t.id = h.parent_node_id " + 
			"WHERE word_relation = 'BT/NT' " + 
			") " + 
			"SELECT id child_node_id FROM tree" ;
			
	 private static final String JDBC_SQL_RELATED_TERMS = "select parent_node_id from hierarchies where word_relation = 'RT' and child_node_id = ?"
	 + " union select child_node_id from hierarchies where word_relation = 'RT' and parent_node_id = ?"; 
	
	 private static final String VIEW_ELEMENTS_TYPE_UOI = "UOI";
	 private static final String DB_SEQUENCE_SEARCH = "SEARCH_SEQ";
	 
	 // table aliases, table and column names used in the search sql
	 private static final String VIEW_ELEMENTS_INNER_ALIAS = "ui";
	 private static final String VIEW_ELEMENTS_OUTER_ALIAS = "uo";
	 private static final String NODES_FOR_UOIS_TABLE = "NODES_FOR_UOIS";
	 private static final String NODE_ID_COLUMN = "NODE_ID";
	 private static final String FULLTEXT_SUM_LABEL = "S";
	    private static final String EMPTY_QUERY = "1 <> 1"; // used to simulate a zero row query from the where clause
	 // security section
	    private static final String CONTAINERS_TABLE = "containers";
	 
	    private static final String SECURITY_POLICY_PERMISSIONS_TABLE = "security_policy_permissions";
	    private static final String SECURITY_POLICY_UOIS_TABLE = "security_policy_uois";
	    private static final String SEC_POLICY_ID_COLUMN = "sec_policy_id";
	 
	    private static final String UOI_ID_COLUMN = "uoi_id";
	 
	    private static final String USER_GROUP_USERS_TABLE = "user_group_users";
	    
	    /**
	     * Gets a new id for a search result from the search database sequence.
	     * 
	     * @param storageContext
	     * @return search result id
	     * @throws BaseTeamsException -
	     */
	    public TeamsNumberIdentifier retrieveUniqueSearchResultId(StorageContext storageContext) throws BaseTeamsException {
	    	  long searchResultId = 
	    	   SequenceUtil.getNextValueInSequence(DB_SEQUENCE_SEARCH, 
	    	     storageContext.getJDBCConnection());
	    	  return new TeamsNumberIdentifier(new Long(searchResultId));
	    }
	      
	/**
	 *This method builds the SQL for the search and search template processing. The
	 *necessary field parts, from parts, and where clause parts are built up for the
	 *fulltext and the other conditions.
	 */
	public void buildSelectSql(Search search, StorageContext storageContext, SecuritySession securitySession, List argList, 
    		SearchSqlBuilderUtil selectSql) throws BaseTeamsException {
    	
    	SearchEntity searchEntity = new SearchEntity();
    	searchEntity.setSearch(search);
    	    	
    	// start of ft section
    	buildFulltextConditionOuterSql(searchEntity, selectSql, argList, storageContext);
    	
    	// start of non ft section; match up fields/tables used on the left side of metadata/vocab terms
    	buildNonFulltextConditionSql(searchEntity, selectSql, argList, storageContext, securitySession); 
	}
    
    /**
     * Walks the condition list and builds the from, where, and field clause parts,
     * putting each condition's relational operator between it and the previous one.
     *
     * @param searchEntity - holds the condition list
     * @param selectSql - the sql being built
	 * @param argList - to populate bind variables
	 * @param storageContext - get the connection/transaction
	 * @param securitySession - used for external metadata conditions
	 * @throws BaseTeamsException -
     */
	private void buildNonFulltextConditionSql(SearchEntity searchEntity,  SearchSqlBuilderUtil selectSql, 
	   List argList, StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException {
	  	ArrayList searchConditionList = (ArrayList) searchEntity.getConditionList();	
	    int otherConditionCount = searchConditionList.size();    
	    if (otherConditionCount > 0) {
	   	 SearchOperatorEntityStorageManager operatorStorageMgr  = new SearchOperatorEntityStorageManager();
	   	HashMap searchOperatorHashMap = (HashMap) operatorStorageMgr.retrieveSearchOperatorsAsMap(null, storageContext);
			String displayDateFormat = SearchUtil.retrieveDatabaseDisplayDateFormat();   	
	   	SearchConditionEntity condition;
	   	// walk list, appending to select sql strings 
	        for (int i=0; i<otherConditionCount; ++i)   {
	        	condition = (SearchConditionEntity)searchConditionList.get(i);
	        	if (i > 0) {
	        		addOperatorBetweenConditions(selectSql, condition.getSearchCondition().getRelationalOperator());
	        	}  
	        	selectSql = addCondition(condition, selectSql, 
	        	  searchOperatorHashMap, displayDateFormat, storageContext, securitySession, argList);
	        } // end each condition in list
	    } // end if count > 0 
	}
    
    private void addOperatorBetweenConditions(SearchSqlBuilderUtil selectSql,
    		String relationalOperator) throws BaseTeamsException{
   	if (relationalOperator == null) {
   		throw new BaseTeamsException("message.error.search.missing.relational.operator", 
   		  "the saved search is invalid and cannot be run because one of the conditions besides the first "
   		  + "condition is missing a relational operator");
   	}
    	// Note: leading and trailing space keeps string in where clause parts separate from following and prior parts.
    	selectSql.appendWherePart(" ");
    	selectSql.appendWherePart(relationalOperator);
    	selectSql.appendWherePart(" ");
    }  
     
	/**
	* Adds security criteria to the SQL: the user either owns the container tree
	* or belongs to a group whose security policy grants asset view permission.
	*
	* @param selectSql - builds select sql
	* @param userId - the user running the search
	*/
	public void addSecurityCriteriaToSelectSql(SearchSqlBuilderUtil selectSql, UserIdentifier userId) {
		// add from tables, join core uoi table with containers id and get back alias for it
		String containersAlias = selectSql.addFromTableJoinExplicit(CONTAINERS_TABLE, UOI_ID_COLUMN, true,
				selectSql.getCoreTableAlias(), UOI_ID_COLUMN, true);
		// join core id with policy and get back alias for it
		String spuAlias = selectSql.addFromTableJoinToCoreAssetId(SECURITY_POLICY_UOIS_TABLE, false);
		// now add security policy permissions table, joined on the security policy id
		String sppAlias = selectSql.addFromTableJoinExplicit(SECURITY_POLICY_PERMISSIONS_TABLE, SEC_POLICY_ID_COLUMN, true,
		  spuAlias, SEC_POLICY_ID_COLUMN, true);
		// get group of users table to filter permissions based on groups also
		String userGroupUsersAlias = selectSql.addFromTableNoJoin(USER_GROUP_USERS_TABLE);
		// where clause
		selectSql.appendWherePart(" and ((");
		selectSql.appendWherePart(containersAlias);
		selectSql.appendWherePart(".tree_id = '");
		selectSql.appendWherePart(userId.asString());
		selectSql.appendWherePart("') or (");

		selectSql.appendWherePart(sppAlias);
		selectSql.appendWherePart(".user_group_id = ");
		selectSql.appendWherePart(userGroupUsersAlias);
		selectSql.appendWherePart(".user_group_id AND ");

		selectSql.appendWherePart(userGroupUsersAlias);
		selectSql.appendWherePart(".user_id = '");
		selectSql.appendWherePart(userId.asString());
		selectSql.appendWherePart("'");
		selectSql.appendWherePart(" and ");
		selectSql.appendWherePart(sppAlias);
		selectSql.appendWherePart(".asset_view_perm = 'Y' ))");
	}

	    /**
	    * Adds sort fields to SQL select string handed in.
	    *
	    * Each sort field is selected as b0, b1, ... and an order by clause
	    * ui.b0 a0, ui.b1 a1, ... is added (a being the sort order).
	    * Domained fields are sorted by the display column of their lookup domain.
	    *
	    * @param sortFields - the fields to sort by
	    * @param searchSql - the sql being built
	    * @param storageContext - get the connection/transaction
	    * @param securitySession - used to retrieve the lookup domains
	    * @throws BaseTeamsException -
	    */
	public void addSortCriteriaToSelectSql(SearchSortField[] sortFields, SearchSqlBuilderUtil searchSql, 
    		StorageContext storageContext, SecuritySession securitySession) throws BaseTeamsException {

		TeamsIdentifier[] metadataFieldIds = new TeamsIdentifier[sortFields.length];
		for (int i=0;i<sortFields.length;i++) {
			metadataFieldIds[i] = sortFields[i].getMetadataFieldId();
		}
		MetadataFieldEntity[] metadataFields = MetadataEntityStorageManager.getInstance().retrieveFieldEntities(
				storageContext, metadataFieldIds);
		if (metadataFields.length != sortFields.length) {
			throw new BaseTeamsException("message.error.search.sort.invalid",
					"error retrieving metadata fields for passed in search sort fields");
		}
		// walk tracking iterations, using for position and unique alias
		for (int i=0;i<metadataFields.length;i++) {
			if (metadataFields[i].getMetadataField().isDomained()) {
				LookupDomain domain = MetadataFieldDomainEntityStorageManager.getInstance().retrieveDomainById(
						metadataFields[i].getMetadataField().getDomainId(), storageContext, securitySession).getDomain();
				String domainAlias = searchSql.addFromTableNoJoin(domain.getQueryTableName());
		        // so that display column of lookup is used, not the id column (in sort table in field part)
		     	String lookupAlias = searchSql.addFromTableJoinExplicit(metadataFields[i].getMetadataField().getTableName(), 
		     			metadataFields[i].getMetadataField().getColumnName(), false, domainAlias, domain.getQueryJoinColumnName(), true);
				searchSql.appendFieldPart(", ");
				searchSql.appendFieldPart(domainAlias);
		     	searchSql.appendFieldPart(".");
				searchSql.appendFieldPart(domain.getQueryDisplayColumnName());
				searchSql.appendFieldPart(" b");
				searchSql.appendFieldPart(Integer.toString(i));
				searchSql.addJoinToCoreAssetId(lookupAlias);
			} else {
				String metadataAlias = searchSql.addFromTableJoinToCoreAssetId(
						metadataFields[i].getMetadataField().getTableName(), true);
				searchSql.appendFieldPart(", ");
				searchSql.appendFieldPart(metadataAlias);
				searchSql.appendFieldPart(".");
				searchSql.appendFieldPart(metadataFields[i].getMetadataField().getColumnName());
				searchSql.appendFieldPart(" b");
				searchSql.appendFieldPart(Integer.toString(i));
			}
    		// add tracked sort clause
    		StringBuffer sortClause = new StringBuffer(VIEW_ELEMENTS_INNER_ALIAS);
    		sortClause.append(".b");
    		sortClause.append(i);
    		sortClause.append(" ");
    		sortClause.append(sortFields[i].getSortOrder());
    		searchSql.addSortClause(sortClause.toString());
    	}
    }
    
    /**			
     * Builds the insert statement that copies the search hits into view_elements,
     * depending on the configured database (Oracle, or SQL Server and PostgreSQL).<BR>
     * Statement example<BR>
     *insert into view_elements (
     *     view_id, element_type,
     *     element_id,position,session_id)
     *select id,'UOI',
     *uoi_id, rownum, ?
     *from (select ui.uoi_id from (select ...) ui order by ...)
     *where rownum <= maxHits<br>
     * 
     * @param searchResultId - 
     * @param searchSql - contains from and where clause info and args
     * @param maxHits - limits the number of rows inserted if greater than 0
     * @param sessionId
     * @return the insert sql
     * @throws BaseTeamsException if the database is neither Oracle, SQL Server nor PostgreSQL
     */
    public String buildInsertSql(TeamsNumberIdentifier searchResultId, SearchSqlBuilderUtil searchSql, Integer maxHits, int sessionId)
            throws BaseTeamsException {
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            return buildOracleInsertSql(searchResultId, searchSql, maxHits, sessionId);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer
                || DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            return buildSqlServerInsertSql(searchResultId, searchSql, maxHits, sessionId);
        } else {
            throw new BaseTeamsException("message.error.search.invalid.database.config",
                    "DatabaseConfiguration is neither Oracle nor SqlServer");
        }
    }
    
    /**			
     * Oracle variant: the position comes from rownum and the session id is written into the SQL.
     */
    private String buildOracleInsertSql(TeamsNumberIdentifier searchResultId, SearchSqlBuilderUtil searchSql, Integer maxHits, int sessionId) {
        StringBuffer insertSql = new StringBuffer();
        insertSql.append("insert into VIEW_ELEMENTS (");
        insertSql.append("view_id, element_type, element_id, position, session_id) select ");
        insertSql.append(searchResultId.asString());
        insertSql.append(", '");
        insertSql.append(VIEW_ELEMENTS_TYPE_UOI);
        insertSql.append("', ");
	insertSql.append(UOI_ID_COLUMN);
	insertSql.append(", ");
	insertSql.append("rownum, ");
	insertSql.append(sessionId); // session id written into the sql
	insertSql.append(" from ( select ");
	insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
	insertSql.append(".");
	insertSql.append(UOI_ID_COLUMN);
        insertSql.append(" from ( ");
	insertSql.append(searchSql.getSelectSql());
	insertSql.append(" ) ");
	insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
	insertSql.append(" ");
	if (searchSql.hasSortPart()) {
	    insertSql.append(searchSql.getSortPart());
	}
	insertSql.append(")");
	if (maxHits.intValue() > 0) {
	    insertSql.append(" where rownum <= ");
	    insertSql.append(maxHits);
	}
        return insertSql.toString();
    }
    
    /**			
     * SQL Server (and PostgreSQL) variant: the position comes from Row_Number() over the sort order
     * (or the uoi id if there is none), the hit limit uses a top clause, and the
     * session id is written into the SQL.
     */
    private String buildSqlServerInsertSql(TeamsNumberIdentifier searchResultId, SearchSqlBuilderUtil searchSql, Integer maxHits, int sessionId) {
        StringBuffer insertSql = new StringBuffer();
        insertSql.append("insert into VIEW_ELEMENTS (");
        insertSql.append("view_id, element_type, element_id, position, session_id) select ");
        insertSql.append(searchResultId.asString());
        insertSql.append(", '");
        insertSql.append(VIEW_ELEMENTS_TYPE_UOI);
        insertSql.append("', ");
        insertSql.append(VIEW_ELEMENTS_OUTER_ALIAS);
        insertSql.append(".");
        insertSql.append(UOI_ID_COLUMN);
	insertSql.append(", ");
        insertSql.append(VIEW_ELEMENTS_OUTER_ALIAS);
        insertSql.append(".");
        // SQL server cannot have the word 'rownum' without alias
        insertSql.append("rownum");
	insertSql.append(", ");
	insertSql.append(sessionId); // session id written into the sql
	insertSql.append(" from ( select ");
	// top clause (PostgreSQL: a limit below)
	if (maxHits > 0 && DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.SQLServer) {
	    insertSql.append(" top ");
	    insertSql.append(maxHits);
	    insertSql.append(" ");
	}
	insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
	insertSql.append(".");
	insertSql.append(UOI_ID_COLUMN);
	// SQL server cannot have the word 'rownum' without alias
	insertSql.append(", Row_Number() Over (");
	// order by clause, inner select
	if (searchSql.hasSortPart()) {
	    insertSql.append(searchSql.getSortPart());
	    insertSql.append(") ");
	} else {
	    insertSql.append("Order By ");
	    insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
	    insertSql.append(".");
	    insertSql.append(UOI_ID_COLUMN);
	    insertSql.append(") ");
	}
	insertSql.append("as rownum");
	// query string portion
        insertSql.append(" from ( ");
	insertSql.append(searchSql.getSelectSql());
	insertSql.append(" ) ");
	insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
	insertSql.append(" ");
	if (maxHits > 0) {
	    insertSql.append("order by rownum ");
	}
	if (maxHits > 0 && DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
	    insertSql.append("limit ").append(maxHits).append(" ");
	}
	insertSql.append(")");
	insertSql.append(VIEW_ELEMENTS_OUTER_ALIAS);
	return insertSql.toString();
    }
    
    /**
     * Creates the search result / view_elements persisted list by running the
     * insert sql built from the search sql.
     *
     * @param searchName - used for logging
     * @param storageContext
     * @param argList - to populate bind variables
     * @param searchResultId - the id alias for the rows in view_elements
     * @param searchSql
     * @param maxHits - limits the number of rows inserted if greater than 0
     * @param sessionId - required to distinguish rows among multiple requests for the same search.
     * @return the number of rows inserted
     * @throws BaseTeamsException -
     *
     */
    public long createSearchResult(String searchName, StorageContext storageContext,
    	 List argList, TeamsNumberIdentifier searchResultId,
    	 SearchSqlBuilderUtil searchSql, Integer maxHits, int sessionId) throws BaseTeamsException {
    	String insertSql = buildInsertSql(searchResultId, searchSql, maxHits, sessionId);        
        int rowsInserted = 0;
	PreparedStatement ps = null;        
	boolean info = log.isInfoEnabled();
        try {
            ps = storageContext.getJDBCConnection().prepareStatement(insertSql);
            if (info) {
        	log.info("search name: [" + StringUtils.defaultString(searchName) + "]");
            }
           // get all the bind variables by iterating over the arg list
	    setBindVariables(argList, ps);                
	    if (info) {
		log.info("search select SQL: " + searchSql.getSelectSql());
		log.info("search insert SQL: " + insertSql);
	    }
            rowsInserted = ps.executeUpdate();
            if (info) {
        	log.info("search hits = rows inserted = " + rowsInserted);
            }
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.search.database.operation", 
                "failed sql: " + insertSql, e);
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        return rowsInserted;
    }
    
    /**
     * Builds the insert sql that is run once per asset id; the first bind variable
     * is the position, the following ones belong to the search sql.
     *
     * @param searchResultId - unique id number for this result
     * @param searchSql
     * @param sessionId
     * @return the insert sql
     */
    private String buildInsertSqlOneByOne(TeamsNumberIdentifier searchResultId, SearchSqlBuilderUtil searchSql, int sessionId) {
        StringBuffer insertSql = new StringBuffer();
        insertSql.append("insert into VIEW_ELEMENTS (");
        insertSql.append("view_id, element_type, element_id, position, session_id) select ");
        insertSql.append(searchResultId.asString());
        insertSql.append(", '");
        insertSql.append(VIEW_ELEMENTS_TYPE_UOI);
        insertSql.append("', ");
	insertSql.append(UOI_ID_COLUMN);
	insertSql.append(", ");
	insertSql.append("?"); // bind variable for sequence/row counter
	insertSql.append(", "); 
	insertSql.append(sessionId); // session id written into the sql
	insertSql.append(" from ( select ");
	insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
	insertSql.append(".");
	insertSql.append(UOI_ID_COLUMN);
        insertSql.append(" from ( ");
	insertSql.append(searchSql.getSelectSql());
	insertSql.append(" ) ");
	insertSql.append(VIEW_ELEMENTS_INNER_ALIAS);
	insertSql.append(" ");
        insertSql.append(") ");  // table alias
      	insertSql.append("TABLEALIAS");
        return insertSql.toString();
    }

    /**
     * Runs the create search result insert sql one by one, once for each asset id,
     * until maxHits rows have been inserted (0 means no limit).
     * 
     * The order of the result is the order of the asset ids handed in, not a sort order.
     */
    public int createSearchResultForAssetIds(String searchName, 
            StorageContext storageContext, AssetIdentifier[] assetIds, TeamsNumberIdentifier searchResultId,
            SearchSqlBuilderUtil searchSql, Integer maxHits, int sessionId) throws BaseTeamsException {
        log.trace(">>createSearchResultForAssetIds()");
    	String insertSql = buildInsertSqlOneByOne(searchResultId, searchSql, sessionId);        
        int pos = 0;
        // run the sql for each one asset id
        log.debug("about to run search name: " + searchName);
        log.debug("about to run SQL multiple times: " + insertSql);
        log.debug("number of assets ids to process: " + assetIds.length);
        if (maxHits == 0) {
            maxHits = Integer.MAX_VALUE;
        }
        PreparedStatement ps = null;
        try {
            ps = storageContext.getJDBCConnection().prepareStatement(insertSql);
            for (int i = 0; i < assetIds.length && pos < maxHits; i++) {
                ps.setInt(1, pos + 1); //for row sequence number 
                ps.setString(2, assetIds[i].asString());   //for asset id
                int rowsInserted = ps.executeUpdate();
                if (rowsInserted == 1) {
                    pos++;
                    if (log.isDebugEnabled()) {
                        log.debug("inserted row: pos=" + pos + " asset id=" + assetIds[i].asString());
                    }
                } else if (rowsInserted == 0) {
                    if (log.isDebugEnabled()) {
                        log.debug("user can't see asset or it doesn't exist");
                        log.debug("no row inserted for asset id=" + assetIds[i].asString());
                    }
                } else { // should never happen
                    StringBuffer debugMessage = new StringBuffer("expected 0 or 1 rows to be inserted, but ");
                    debugMessage.append(rowsInserted);
                    debugMessage.append(" rows were inserted; should never happen.");
                    throw new BaseTeamsException("message.error.search.database.operation", 
                        debugMessage.toString());
                }
            }            
            if (log.isDebugEnabled()) {
                log.debug("search hits = rows inserted = " + pos);
            }
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.search.database.operation", 
                "failed sql: " + insertSql, e);
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<createSearchResultForAssetIds()");
        return pos;
    }

    /**
     * Returns the search hit count based on the original search
     * sql. It runs a new sql counting the uoi ids of the search sql
     * (aliased with TABLEALIAS on SQL Server), so the hit count can be
     * checked before running the insert into view_elements.
     * 
     * @param searchSql - select sql to run
     * @param storageContext - for connection
     * @param bindVariablesList - bind variables 
     * @return searchHitCount
     * @throws BaseTeamsException -
     */
    public Integer countExpectedSearchResult(SearchSqlBuilderUtil searchSql, StorageContext storageContext, 
                                            List bindVariablesList) throws BaseTeamsException {
        StringBuffer countSql = new StringBuffer("select count (");
        countSql.append(UOI_ID_COLUMN);
        countSql.append(") from (");
        countSql.append(searchSql.getSelectSql());
        countSql.append(")");
        if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)
                || DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql)) {
            countSql.append(" TABLEALIAS");
        }
        log.debug("about to run this SQL: " + countSql.toString());
        Long expectedHitCountLong = new Long(JDBCUtil.runSqlGetLongWithBindVariables(storageContext.getJDBCConnection(), countSql.toString(), bindVariablesList));
        return new Integer(expectedHitCountLong.intValue());
    }
    
    /**
     * Deletes the search result from the view_elements table
     *
     * @param searchResultId - to be deleted
     * @param context - for connection
     *
     * @throws BaseTeamsException -
     */
    public void deleteSearchResultWithId(long searchResultId, StorageContext context)
            throws BaseTeamsException{
        log.trace(">>deleteSearchResultWithId()");
        PreparedStatement ps = null;
        try {
            ps = context.getJDBCConnection().prepareStatement(JDBC_SQL_DELETE_SEARCH_RESULT);
            ps.setLong(1, searchResultId);
            if (log.isDebugEnabled()){
                log.debug("Executing SQL " + JDBC_SQL_DELETE_SEARCH_RESULT + " with param " +searchResultId);
            }
            int rows = ps.executeUpdate();
            if (log.isDebugEnabled()){
                log.debug("Deleted " + rows + " rows");
            }
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.search.database.operation",
            "Failed SQL: " + JDBC_SQL_DELETE_SEARCH_RESULT, e);
        } finally {
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<deleteSearchResultWithId()");
    }

    /**
     * Create a search result with the given asset IDs. 
     *
     * @param assetIds - The list of asset IDs 
     * @param context - The StorageContext
     * @param securitySession - The SecuritySession
     * @return The TeamsNumberIdentifier for the result
     * 
     * @throws BaseTeamsException If an error occurs during execution
     */
    public TeamsNumberIdentifier createSearchResultWithIds(TeamsIdentifier[] assetIds, StorageContext context, 
           SecuritySession securitySession) throws BaseTeamsException {
        log.trace(">>createSearchResultWithIds()");
        
        boolean debug = log.isDebugEnabled();
        TeamsNumberIdentifier searchResultId = retrieveUniqueSearchResultId(context);
        long idAsLong = searchResultId.getTeamsNumberId();

        if (debug) {
            log.debug("Creating result with id " + searchResultId + " containing these ids: ");
            for (int i = 0; i < assetIds.length; i++) {
                log.debug("ID " + i + ':' + assetIds[i]);
            }
            log.debug("SQL is " + JDBC_SQL_INSERT_SEARCH_RESULT_ROW);
        }
        Connection connection = context.getJDBCConnection();
        PreparedStatement ps = null;
        int batchCount = 0;
        try {
            ps = connection.prepareStatement(JDBC_SQL_INSERT_SEARCH_RESULT_ROW);
            if (debug) {
                log.debug("Param 1:" + searchResultId + ";Param 4:" + securitySession.getId());
            }
            for (int i = 0; i < assetIds.length; i++) {
                ps.setLong(1, idAsLong); 
                ps.setInt(4, securitySession.getId());               
                ps.setString(2, assetIds[i].asString());   // param 2 - asset id
                ps.setInt(3, 1 + i); // param 3 - the position (row sequence number)

                ps.addBatch();
                
                if (debug) {
                    log.debug("Param 2:" + assetIds[i] + ";Param 3:" + (1 + i));
                }
                
                // check if it's time to execute the batch.
                batchCount++;
                if (batchCount == DatabaseConfiguration.BATCH_SIZE_FOR_INSERTS_AND_UPDATES) {
                    log.debug("Executing batch insert...");
                    ps.executeBatch();
                    log.debug("Batch insert complete. Clear the batch...");
                    batchCount = 0;
                    // We want to reset the IDs on the batch.
                    ps.clearBatch();
                    ps.setLong(1, idAsLong); 
                    ps.setInt(4, securitySession.getId());               
                    
                    log.debug("Batch cleared...");
                }
            }            
            if (batchCount > 0) {
                log.debug("Executing batch insert for remaining ids...");
                ps.executeBatch();
                log.debug("Batch insert complete.");
            }
        } catch (SQLException e) {
            throw new BaseTeamsException("message.error.search.database.operation",
            "Failed SQL:" + JDBC_SQL_INSERT_SEARCH_RESULT_ROW, e);
        } finally {
        		if (ps != null) {
        			try {
        				ps.clearBatch();
        			} catch  (SQLException se) {
        				log.warn("Unable to clear the prepared statement batch: " + se, se);
        			}
        		}
            JDBCUtil.closeStatementWithoutSQLException(ps);
        }
        log.trace("<<createSearchResultWithIds()");
        return searchResultId;
    }
    
    /**
     * Runs the search query once for each asset id and collects the matching ids
     * into an array of asset ids, without inserting into view_elements.
     * Returns null if nothing matched.
     */
    public AssetIdentifier[] createDirectSearchResultForAssetIds(String searchName, 
             StorageContext storageContext, AssetIdentifier[] assetIds, TeamsNumberIdentifier searchResultId,
             SearchSqlBuilderUtil searchSql, Integer maxHits, int sessionId) throws BaseTeamsException{
    	 	 	
    	log.trace(">>createSearchResultForAssetIds()");
         int pos = 0;
         AssetIdentifier[] resultAssetIds = null;
         List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
        // run the sql for each one asset id
         log.debug("about to run search name: " + searchName);
         log.debug("about to run SQL multiple times: " + searchSql.getSelectSql());
         log.debug("number of assets ids to process: " + assetIds.length);
         if (maxHits == 0) {
             maxHits = Integer.MAX_VALUE;
         }
         PreparedStatement ps = null;
         try {
        	 ps = storageContext.getJDBCConnection().prepareStatement(searchSql.getSelectSql());
             for (int i = 0; i < assetIds.length && pos < maxHits; i++) {
            	 ps.setString(1, assetIds[i].asString());
                 ResultSet searchResult = ps.executeQuery();
                 if(searchResult.next()){
                	 String assetIdStr = searchResult.getString(1);
                	 assetIdsList.add(new AssetIdentifier(assetIdStr));
                	 if(log.isDebugEnabled()){
                		log.debug(" asset id=" + assetIds[i].asString());
                	 }
                	 pos++;
                 } else  {
                	// 0 is also fine as user may not have permission for this asset id
                     if (log.isDebugEnabled()) {
                         log.debug("user can't see asset or it doesn't exist");
                         log.debug("no row inserted for asset id=" + assetIds[i].asString());
                     }
                 }                     
             }
             if (log.isDebugEnabled()) {
                 log.debug("search hits = rows inserted = " + pos);
             }
         } catch (SQLException e) {
             throw new BaseTeamsException("message.error.search.database.operation",
                 "failed sql: " + searchSql.getSelectSql(), e);
         } finally {
             JDBCUtil.closeStatementWithoutSQLException(ps);
         }
         
         // convert to asset id array
         if(assetIdsList.size() > 0){
        	 resultAssetIds = new AssetIdentifier[assetIdsList.size()];
        	 resultAssetIds =  assetIdsList.toArray(resultAssetIds);        	 
         }
         
         log.trace("<<createSearchResultForAssetIds()");
                 
		 return  resultAssetIds;
     } 
    
    /**
     * Like createSearchResult, but runs the search query directly without inserting
     * into view_elements and returns the matching asset ids (null if there are none).
     *
     * @param searchName - used for logging
     * @param storageContext
     * @param argList - to populate bind variables
     * @param searchResultId
     * @param searchSql
     * @param maxHits
     * @param sessionId
     * @throws BaseTeamsException -
     * @return the asset ids found by the search
     */
    public AssetIdentifier[] createDirectSearchResult(String searchName, StorageContext storageContext,
    	 List argList, TeamsNumberIdentifier searchResultId,
    	 SearchSqlBuilderUtil searchSql, Integer maxHits, int sessionId) throws BaseTeamsException{
    	 
    	 StringBuilder querySql = new StringBuilder();
    	 querySql.append("select ");
    	 querySql.append(VIEW_ELEMENTS_INNER_ALIAS);
    	 querySql.append(".uoi_id from ( ");
    	 querySql.append(searchSql.getSelectSql());
    	 querySql.append(" ) ");
    	 querySql.append(VIEW_ELEMENTS_INNER_ALIAS);
    	 
         if (searchSql.hasSortPart()) {
        	 querySql.append(searchSql.getSortPart());
         }
         
         AssetIdentifier[] assetIds = null;
         
         PreparedStatement ps = null;        
         boolean info = log.isInfoEnabled();
         
         try{
        	 ps = storageContext.getJDBCConnection().prepareStatement(querySql.toString());
        	 
        	 if (info) {
                 log.info("search name: [" + StringUtils.defaultString(searchName) + "]");
             }
         	
 	        // get all the bind variables by iterating over the arg list
 		   setBindVariables(argList, ps);                
 		   if (info) {
 			log.info("search select SQL: " + searchSql.getSelectSql());
 			log.info("search insert SQL: " + querySql);
 		   }
 		   
 		   //run query sql directly
 		   ResultSet searchResult = ps.executeQuery();
 		   
 		   //collect searched result
          List<AssetIdentifier> assetIdsList = new ArrayList<AssetIdentifier>();
          while(searchResult.next()){
         	 String assetIdStr = searchResult.getString(1);
         	 assetIdsList.add(new AssetIdentifier(assetIdStr));
          }
          if(assetIdsList.size() > 0){
         	 assetIds = new AssetIdentifier[assetIdsList.size()];
         	 assetIds =  assetIdsList.toArray(assetIds);        	 
          }
          if(log.isDebugEnabled()){
        	 log.debug("Result assets for search " + assetIds);
          }
          
         }catch(SQLException e) {
             throw new BaseTeamsException("message.error.search.database.operation",
                 "failed sql: " + querySql, e);
         } finally {
             JDBCUtil.closeStatementWithoutSQLException(ps);
         }
         	
         return assetIds;
     }
    
    /******** private methods ************/
    
    /**
     * Method used for setting bind variables in query.
     * @param argList
     * @param ps
     * @throws SQLException
     */
     private void setBindVariables(List argList,
			PreparedStatement ps) throws SQLException {
		for (int i = 0, jdbcIndex = 1; i < argList.size(); i++, jdbcIndex++) {
			final Object o = argList.get(i);
			ps.setObject(jdbcIndex, o);
			if (log.isInfoEnabled()) {
				if (o instanceof String) {
					log.info("bind variable" + jdbcIndex + " = " + (String) o);
				} else {
					log.info("bind variable"
							+ jdbcIndex
							+ " = "
							+ ToStringBuilder.reflectionToString(o,
									CommonToStringStyle.getStyle()));
				}
			}
		}
	}


    /**
     * Adds a metadata or vocabulary search condition to the select sql.
     * 
     * @param searchConditionEntity
     * @param searchSelectSql
     * @param searchOperatorHashMap
     * @param searchScopesDateFormat
     * @param storageContext
     * @param securitySession
     * @param argList - to populate bind variables
     * @return searchSelectSql
     */
    private SearchSqlBuilderUtil addCondition(SearchConditionEntity searchConditionEntity, SearchSqlBuilderUtil searchSelectSql, 
        HashMap searchOperatorHashMap, String searchScopesDateFormat, StorageContext storageContext, 
        SecuritySession securitySession, List argList) throws BaseTeamsException {
    	  if (searchConditionEntity.getSearchCondition() instanceof SearchMetadataCondition) {
    	  	  searchSelectSql = buildMetadataConditionSql(searchConditionEntity, 
    		  searchSelectSql, searchScopesDateFormat, searchOperatorHashMap, storageContext, securitySession, argList);
    	  } else if (searchConditionEntity.getSearchCondition() instanceof SearchVocabularyCondition) {
      	  	  searchSelectSql = buildVocabularyConditionSql((SearchVocabularyConditionEntity)searchConditionEntity, 
    		  searchSelectSql, storageContext, argList);
    	  } else {
    		  //e.g. fulltext condition (this method should not have been called)
    		  throw new BaseTeamsException("message.error.search.condition.type.invalid", 
		  "only support metadata and vocab conditions in condition list; fulltext supported in ft condition list");
    	  }
    	  return searchSelectSql;
    }  
    
    /**
     * Builds select sql for a vocabulary condition, matching the exact node,
     * its narrower terms, or its related terms.
	 *
     * @param vocabularyConditionEntity
     * @param searchSelectSql
     * @param storageContext - get the connection/transaction
     * @param argList - to populate bind variables
     * 
     */
	private SearchSqlBuilderUtil buildVocabularyConditionSql(SearchVocabularyConditionEntity vocabularyConditionEntity, 
	  SearchSqlBuilderUtil searchSelectSql, StorageContext storageContext,
	  List argList) throws BaseTeamsException {

    	SearchVocabularyCondition vCondition = (SearchVocabularyCondition)vocabularyConditionEntity.getSearchCondition();
		searchSelectSql.appendWherePart(StringUtils.defaultString(vCondition.getLeftParen()));
	    if (log.isDebugEnabled()) {
		log.debug("node id = " + vCondition.getNodeId());
	    }
 
	    if (vCondition.getShouldMatchNarrowerThan()) {
	    	log.debug("matching narrower than terms");
	    	// build in clause of the narrower node ids
	    	searchSelectSql = buildVocabularyNarrowerThanSql(vCondition.getNodeId(), searchSelectSql, storageContext, argList);
	    } else if (vCondition.getShouldMatchRelatedTerms()) {
	    	log.debug("matching related terms");
	    	searchSelectSql = buildVocabularyRelatedTermsSql(vCondition.getNodeId(), searchSelectSql, storageContext, argList);
	    } else {
	    	log.debug("match exact vocab term");
	    	String tableAlias = searchSelectSql.addFromTableJoinToCoreAssetId(NODES_FOR_UOIS_TABLE, false); 
	    	searchSelectSql.appendWherePart(tableAlias);
	    	searchSelectSql.appendWherePart(".");
	    	searchSelectSql.appendWherePart(NODE_ID_COLUMN);
	    	searchSelectSql.appendWherePart(" = ?"); 
	   		 // add node id to arg list
	    	argList.add(vCondition.getNodeId().asString());
	    }
	   	searchSelectSql.appendWherePart(StringUtils.defaultString(vCondition.getRightParen()));
	    return searchSelectSql;
   }
 
	private SearchSqlBuilderUtil buildVocabularyNarrowerThanSql(TeamsNumberIdentifier parentNodeId, 
	  SearchSqlBuilderUtil searchSelectSql, StorageContext storageContext, List argList) throws BaseTeamsException {
    Connection connection = storageContext.getJDBCConnection();
    PreparedStatement ps = null;
	  String vocabSql = null;	
	  try {
		 if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
		   vocabSql = JDBC_SQL_NARROWER_THAN;	         
		 } else {
		   vocabSql = SS_JDBC_SQL_NARROWER_THAN;
		 }
	        ps = connection.prepareStatement(vocabSql);
	        ps.setLong(1, parentNodeId.getTeamsNumberId());
	        return buildVocabInClauseSql(parentNodeId, ps, searchSelectSql, argList);            
	    } catch (SQLException e) {
	        JDBCUtil.closeStatementWithoutSQLException(ps);
	        throw new BaseTeamsException("message.error.search.database.operation",
                "Failed SQL: " + vocabSql, e);
	    } 
	}
	
	private SearchSqlBuilderUtil buildVocabularyRelatedTermsSql(TeamsNumberIdentifier parentNodeId, 
	  SearchSqlBuilderUtil searchSelectSql, StorageContext storageContext, List argList) throws BaseTeamsException {
      Connection connection = storageContext.getJDBCConnection();
	  PreparedStatement ps = null;
	  try {
	  	ps = connection.prepareStatement(JDBC_SQL_RELATED_TERMS);
	  	ps.setLong(1, parentNodeId.getTeamsNumberId());
	  	ps.setLong(2, parentNodeId.getTeamsNumberId());
	  	return buildVocabInClauseSql(parentNodeId, ps, searchSelectSql, argList);
	  } catch (SQLException e) {
	  	JDBCUtil.closeStatementWithoutSQLException(ps);
        throw new BaseTeamsException("message.error.search.database.operation",
            "Failed SQL: " + JDBC_SQL_RELATED_TERMS, e);
	  } 
	}

    /**
     * Executes the prepared statement which returns the narrower/related term list
     * and appends the parent node id and all returned node ids as bind variables of
     * IN clauses (at most 1000 per IN clause, joined with OR) to the where clause.
     * The statement is closed afterwards.
     * @param parentNodeId
     * @param ps
     * @param searchSelectSql
     * @param argList
     * @return SearchSqlBuilderUtil
     * @throws BaseTeamsException
     */
    private SearchSqlBuilderUtil buildVocabInClauseSql(TeamsNumberIdentifier parentNodeId, PreparedStatement ps, 
      SearchSqlBuilderUtil searchSelectSql, List argList) throws BaseTeamsException {
      ResultSet rs = null;
      try {
        rs = ps.executeQuery();          
        boolean firstTime = true;
        boolean parentAdded = false;
        String tableAlias = searchSelectSql.addFromTableJoinToCoreAssetId(NODES_FOR_UOIS_TABLE, false);
        boolean moreRowsToProcess = true;
        searchSelectSql.appendWherePart("(");
        while (moreRowsToProcess || firstTime) {
        	if (firstTime) {
        		moreRowsToProcess = rs.next();
        		firstTime = false;
        	} else {
        		searchSelectSql.appendWherePart(" OR ");
        	}
        	searchSelectSql.appendWherePart(tableAlias);
        	searchSelectSql.appendWherePart(".");
        	searchSelectSql.appendWherePart(NODE_ID_COLUMN); 
        	searchSelectSql.appendWherePart(" IN ( ");

        	int inClauseParamCount = 0;
        	if (!parentAdded) {
            searchSelectSql.appendWherePart(" ?");
            argList.add(parentNodeId.asString());
            parentAdded = true;
            inClauseParamCount++;
        	}
        	while (inClauseParamCount < MAX_PARAMETERS_FOR_IN_CLAUSE && moreRowsToProcess) {
            if (inClauseParamCount > 0) {
                searchSelectSql.appendWherePart(", ?");
            } else {
            	searchSelectSql.appendWherePart(" ?");
            }
            argList.add(rs.getString(1));
            moreRowsToProcess = rs.next();
            inClauseParamCount++;
        	}
        	searchSelectSql.appendWherePart(" ) ");
        }
        searchSelectSql.appendWherePart(")");
        return searchSelectSql;    
      } catch (SQLException e) {
        throw new BaseTeamsException("message.error.search.database.operation",
           "Failed SQL: " + searchSelectSql, e);
      } finally {
        JDBCUtil.closeStatementAndResultSetWithoutSQLException(ps, rs);
      }   
    }


	/**
	* Builds select sql for a metadata condition.
	*
	* Builds from/where clause parts. For an external field the plugin of the external
	* datasource is asked for the values to match; otherwise the operator's sql expression
	* is populated for the field's table and column.
	*
	* @param metadataLeafTreeNode - the metadata condition
	* @param searchSelectSql
	* @param searchScopesDateFormat - database display date format
	* @param searchOperatorHashMap
	* @param storageContext - get the connection/transaction
	* @param securitySession - used for the external datasource
	* @param argList - to populate bind variables
	* @return selectSql (pass back in from/whereClause parts handed in plus new addition)
	*/
	private SearchSqlBuilderUtil buildMetadataConditionSql(SearchConditionEntity metadataLeafTreeNode, 
	  SearchSqlBuilderUtil searchSelectSql, String searchScopesDateFormat, HashMap searchOperatorHashMap, 
	  StorageContext storageContext, SecuritySession securitySession, List argList) throws BaseTeamsException {
	    // get metadata field information and operator sql
	    SearchMetadataCondition mdCondition = (SearchMetadataCondition)metadataLeafTreeNode.getSearchCondition();
	    MetadataFieldEntity[] myFields = MetadataEntityStorageManager.getInstance().
	    retrieveFieldEntities(storageContext, mdCondition.getMetadataFieldId().asTeamsIdArray());
	    MetadataField myMetadataField = myFields[0].getMetadataField();
    	searchSelectSql.appendWherePart(StringUtils.defaultString(mdCondition.getLeftParen()));

     	// about to add operator to where conditions
    	if (myMetadataField.isExternal()) {
    		if (log.isDebugEnabled()) {
    			log.debug("processing external condition: " + myMetadataField.getExternalDatasourceId().asString());
    		}
    		// retrieve external metadata datasource and call plugin for ids to match 
    		ExtMetaDatasourceEntityStorageManager extMetadataStorageManager = 
    		  ExtMetaDatasourceEntityStorageManager.getInstance();
    		ExtMetaDatasourceEntity extMetaDatasourceEntity = extMetadataStorageManager.
    		  retrieveDatasourceById(myMetadataField.getExternalDatasourceId(), storageContext, securitySession);
    		
    		ExternalMetadataDatasource externalMetadataDatasource = extMetaDatasourceEntity.getDatasource();
    		ServerPluginResources resources = new ServerPluginResources(storageContext, securitySession);
    		ExternalMetadataCriteria externalMetadataCriteria = null;
    		externalMetadataCriteria = externalMetadataDatasource.retrieveMetadataCriteria(mdCondition,resources);

    		if(externalMetadataCriteria!=null){
    			if (externalMetadataCriteria.getValues()==null||externalMetadataCriteria.getValues().length==0){
    				searchSelectSql.appendWherePart(EMPTY_QUERY);
    			} else {
    				MetadataFieldEntity[] pluginMetadataFields = MetadataEntityStorageManager.getInstance().
    				retrieveFieldEntities(storageContext, externalMetadataCriteria.getMetadataFieldId().asTeamsIdArray());
    				MetadataField pluginMetadataField = pluginMetadataFields[0].getMetadataField();

    				// match the values returned by the plugin with in clauses
    				addExternalKeyDataIndexInClauseToSelectSql(externalMetadataCriteria.getValues(), pluginMetadataField.getTableName(), 
    						pluginMetadataField.getColumnName(), searchSelectSql);
    			}
    		} else {
    			searchSelectSql.appendWherePart(EMPTY_QUERY);
    			log.warn("retrieveMetadataCriteria() call on external datasource returned null ExternalMetadataCriteria. "+ 
    			  "Treating as a zero result query");
    		}
    	} else {  
    		validateSupportedDatatype(myMetadataField.getDataType());
    		// add table and field to sql with mapping based on provided meta data ID
    		String tableAlias = searchSelectSql.addFromTableJoinToCoreAssetId(myMetadataField.getTableName(), false);
    		// note: hash key is operator id;
    		SearchOperatorEntity tbdOperatorEntity = (SearchOperatorEntity)searchOperatorHashMap.get(mdCondition.getRelationalOperatorId());
    		if (tbdOperatorEntity == null) {
    			throw new BaseTeamsException("message.error.search.metadata.operator.not.found", 
    			  "didn't find the operator=[" + mdCondition.getRelationalOperatorId() + "] in list of all valid operators");
    		}
	        StringBuffer tableAliasAndColumn = new StringBuffer(tableAlias);
    		tableAliasAndColumn.append(".");
    		tableAliasAndColumn.append(myMetadataField.getColumnName()); 
    	    String populatedSqlExpression = SearchUtil.populateSqlExpression (tbdOperatorEntity.getEntityId(), 
    		  tbdOperatorEntity.getSearchRelationalOperator().getSqlExpression(), 
    		  tableAliasAndColumn.toString(), 
    		  mdCondition.getValue(),
    		  searchScopesDateFormat, argList);  
    	    searchSelectSql.appendWherePartWithArgs(populatedSqlExpression, argList);
    	}
    	searchSelectSql.appendWherePart(StringUtils.defaultString(mdCondition.getRightParen()));
		return searchSelectSql;
	} // end metadata condition


	/**
	* Builds the full text clause related to the conditions, joined to the core asset id.
	* The conditions are combined with intersect (for "and") or union all, and the
	* scores are summed when there is more than one condition.
	* Unless the search has sort fields, the results are sorted by the score,
	* most relevant result first.
	* 
	* @param searchEntity
	* @param selectSql
	* @param argList - to populate bind variables
	* @param storageContext - get the connection/transaction
	* @throws BaseTeamsException
	*/
	private void buildFulltextConditionOuterSql(SearchEntity searchEntity, SearchSqlBuilderUtil selectSql, List argList,  
	  StorageContext storageContext) throws BaseTeamsException {
	    ArrayList fulltextSearchConditions = 
	  	(ArrayList)searchEntity.getFulltextConditionList();
	    if (fulltextSearchConditions != null) {
	    	if (fulltextSearchConditions.size() > 0) {
	    		// retrieve fulltext search scopes hash table, for lookup later for searchScopeEntity
	    		SearchScopeEntityStorageManager scopeStorageManager  = new SearchScopeEntityStorageManager();
	    		HashMap scopeHashMap = (HashMap)scopeStorageManager.retrieveAllSearchScopesAsMap(storageContext);

	    		StringBuffer ft = new StringBuffer();
	    		ft.append("( select ");
	    		ft.append(UOI_ID_COLUMN); 
	    		ft.append(", ");
	    		if (fulltextSearchConditions.size() == 1) {
	    			ft.append(FULLTEXT_SUM_LABEL);
	    		} else {
	    			ft.append(" sum(");
	    			ft.append(FULLTEXT_SUM_LABEL);
	    			ft.append(") ");
	    			ft.append(FULLTEXT_SUM_LABEL);
	    		}
	    		ft.append(" from ( ");
	    		int ftConditionCount = fulltextSearchConditions.size();
	    		for (int i=0; i<ftConditionCount; i++) {
	    			SearchFulltextConditionEntity ftConditionEntity = (SearchFulltextConditionEntity)fulltextSearchConditions.get(i);
	    			String relationalOperator = ftConditionEntity.getSearchCondition().getRelationalOperator();
	    			if (i != 0) {
	    				if (relationalOperator != null && relationalOperator.equals("and")) {
	    					ft.append(" intersect ");
	    				} else {
	    					ft.append(" union all ");
	    				}
	    			}
	    			// leaf node
	    			buildFulltextConditionInnerSql(ft, (SearchFulltextCondition)ftConditionEntity.getSearchCondition(),
	    				FULLTEXT_SUM_LABEL,  scopeHashMap, argList);              		
	    		}
	    		if (fulltextSearchConditions.size() == 1) {
	    			ft.append("))");
	    		} else {
	    			ft.append(") ");
	    			ft.append("group by ");
	    			ft.append(UOI_ID_COLUMN);
	    			ft.append(")");
	    		}
	    		String tableAlias = selectSql.addFromTableJoinToCoreAssetId(ft.toString(), false);
	    		if (!searchEntity.getSearch().hasSortFields()) {
	    			selectSql.appendFieldPart(", ");
	    			selectSql.appendFieldPart(tableAlias);
	    			selectSql.appendFieldPart(".");
	    			selectSql.appendFieldPart(FULLTEXT_SUM_LABEL);
	    			selectSql.addSortClause(VIEW_ELEMENTS_INNER_ALIAS + "." + FULLTEXT_SUM_LABEL + " desc");
	    		}
	    	}
	    }
	}

	private void buildFulltextConditionInnerSql(StringBuffer ft, SearchFulltextCondition ftCondition, 
	  String fulltextLabel, HashMap searchScopeHashMap, List argList) throws BaseTeamsException {
	    String keyword = ftCondition.getKeyword();
	    if (keyword.equals("*")) {
	      throw new BaseTeamsException("message.error.search.fulltext.asterick.unsupported", "keyword=[" + ftCondition.getKeyword() + "]");
	    }
	    if (keyword.equals("$%") || keyword.equals("%")) {
	        throw new BaseTeamsException("message.error.search.fulltext.be.more.specific", "keyword=[" + ftCondition.getKeyword() + "]");
	    }
	  	SearchScopeEntity scopeEntity = (SearchScopeEntity)searchScopeHashMap.get(ftCondition.getScopeId());
	  	if (scopeEntity == null) {
	      throw new BaseTeamsException("message.error.search.data.not.found", 
	        "while generating the SQL for a fulltext condition, encountered scope id= " +
	    		  ftCondition.getScopeId() + " which was not found in the list of all scopes");
	  	}
	  	ft.append("select ");
	  	ft.append(UOI_ID_COLUMN);
	  	ft.append(", ");
	  	ft.append("score(0)");
	  	ft.append(" ");
	  	ft.append(fulltextLabel);
	  	ft.append(" from ");
	  	ft.append(scopeEntity.getSearchScope().getTableName());
	  	ft.append(" where contains (");
	  	ft.append(scopeEntity.getSearchScope().getColumnName());
	  	ft.append(", ");
		ft.append("?");
		argList.add(ftCondition.getKeyword());
	  	ft.append(", ");
	  	ft.append("0) > 0");
	}

	/**
	* Checks to see if the datatype is supported by the search.
	* <p/>
	* @param datatype
	*/
	private void validateSupportedDatatype(String datatype) throws BaseTeamsException {
		String[] supportedDatatypes = {"CHAR", "DATE", "NUMBER", "FLOAT", "LONG", "INTEGER"};
		if (!ArrayUtils.contains(supportedDatatypes, datatype)) {
			throw new BaseTeamsException("message.error.search.metadata.datatype.unsupported", 
					"run search logic doesn't support searching on datatype=" + datatype);
		}
	}

	/**
     * Modifies argument selectSql with the values returned from the external metadata source,
     * as IN clauses (at most 1000 values each, joined with OR) on the given table and column.
     * String values are quoted; Integer, Long and Float values are written as they are.
     *
     * @param values - values returned by the plugin
     * @param tableName - metadata field table name that in clause will be built against
     * @param columnName - metadata field column name that in clause will be built against
     * @param selectSql
     * @throws BaseTeamsException if a value has an unsupported type
     */
    private void addExternalKeyDataIndexInClauseToSelectSql(Object[] values, String tableName, 
    	String columnName, SearchSqlBuilderUtil selectSql) throws BaseTeamsException {
           
    	StringBuffer inBuffer = new StringBuffer();
    	
    	for (int i=0; i<values.length;) {
    		String tableAlias = selectSql.addFromTableJoinToCoreAssetId(tableName, false); 
            if (i > 0) {
                 inBuffer.append(" OR ");
            }
            inBuffer.append(tableAlias);
            inBuffer.append(".");
            inBuffer.append(columnName);
    		inBuffer.append(" in ( ");
    		for (int j=0;j<MAX_PARAMETERS_FOR_IN_CLAUSE && i < values.length;j++,i++) {
    			if (j > 0) {
    				// result value may be string or number
    				inBuffer.append(", ");
    			}
            if (values[i] instanceof String) {
              inBuffer.append("'");
              // escape quotes so the value stays a single string literal
              inBuffer.append(StringUtils.replace((String) values[i], "'", "''"));
              inBuffer.append("'");
            } else if (values[i] instanceof Integer || values[i] instanceof Long || values[i] instanceof Float) {
              inBuffer.append(values[i]);
            } else {
            	throw new BaseTeamsException("message.error.search.metadata.datatype.unsupported", 
    				"External metadata field does not support the datatype that was returned by plugin");
            }
    		}
    		inBuffer.append(" ) ");
    	}
    	selectSql.appendWherePart("(" + inBuffer.toString() + ")");
    }

}
