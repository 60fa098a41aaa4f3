package com.eldanex.server.metadata.util;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.common.sql.SqlStatementData;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.MetadataTableFieldSortCriteria;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.metadata.MetadataFieldsDataMap;
import com.eldanex.server.system.task.SystemSettingTaskHelper;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Static methods to build some of the parameterized SQL statements in this package.
 */
public final class MetadataSqlBuilderUtil {
    
    /** commons logger. */
    private static final Log log = LogFactory.getLog(MetadataSqlBuilderUtil.class);
    
    
    private MetadataSqlBuilderUtil() {
    }
    
    
    /**
     * Creates a parmeterized delete statement to delete rows from the specified
     * table.  The caller must specify a non-empty array of asset id strings
     * so that the statement will be bound correctly.   
     * @param tableName the name of the table from which rows should be deleted 
     * @param ids the ids for the rows to delete: must be non-empty array
     * @return a SqlStatementData instance with the sql and the bound parameter locations
     */
    public static SqlStatementData buildDeleteRowsFromTableSql(String tableName, AssetIdentifier[] ids){
        log.debug(">>buildDeleteRowsFromTableSql()");

        // Initial capacity guess of roughly 45 characters per id. It only sizes the buffer and
        // does not limit the statement.
        StringBuilder sqlBuf = new StringBuilder(40+(ids.length*(36+9)));
        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();

        // The table name is appended as given without validation, unlike the retrieval builders.
        sqlBuf.append("delete from ").append(tableName);
        // The ids are the only bind variables, numbered from 1 in the order of the ids array.
        sqlBuf.append(" where ").append(buildInClauseForIds("UOI_ID", ids, bindParams));
        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());
        ret.setObjectToBoundVariableIndexMap(bindParams);
        
        log.debug("<<buildDeleteRowsFromTableSql()");
        return ret;
    }
    
    
    /**
     * Creates a parameterised sqlStmt statement that selects the <code>UOI_ID</code> column
     * table and all specified columns of a metadata table where the <code>UOI_ID</code> is in the
     * specified id array.  If the SQL is being executed to obtain lock data then an
     * appropriate <code>for update</code> clause is added.   The caller must ensure the
     * bind variables are set in the correct order.
     * @param tableName the name of the table to select fields from.
     * @param fieldList a non-empty list of <code>MetadataField</code> instances with the columns that
     * are to be selected. 
     * @param forMultilingual true if a multilingual table is to be queried in which case the
     * <code>LOCALE</code> column is selected
     * @param ids the list of uoids to use in the in clause
     * @param forUpdate true if the sql should include an <code>for update</code> clause 
     * @returns a SqlStatementData instance with the statement and the index-to-parameter map.
     */
    public static SqlStatementData buildTableSelectSql(String tableName, List fieldList, boolean forMultilingual, AssetIdentifier[] ids, boolean forUpdate) {
        log.debug(">>buildTableSelectSql()");
        
        StringBuilder selectBuf = new StringBuilder(256);
        StringBuilder whereBuf = new StringBuilder(100+(ids.length*(36+9)));
        if(forMultilingual) {
            // Result columns start with UOI_ID, plus LOCALE for multilingual tables, before the
            // field columns, so readers must offset field positions by one or two.
            selectBuf.append("select UOI_ID,LOCALE,");
        } else {
            selectBuf.append("select UOI_ID,");
        }                
        Iterator fieldIterator = fieldList.iterator();
        while(fieldIterator.hasNext()) {
            MetadataField field = (MetadataField) fieldIterator.next();            
            selectBuf.append(field.getColumnName()).append(',');            
        }
        // Removes the comma after the last field. With an empty field list this removes the comma
        // after UOI_ID (or LOCALE) instead.
        selectBuf.deleteCharAt(selectBuf.length() - 1);
        // create where clause
        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();
        whereBuf.append("where ").append(buildInClauseForIds("UOI_ID", ids, bindParams));
        
        // create entire select statement with where clause
        StringBuilder sqlBuf = new StringBuilder(selectBuf.length()+whereBuf.length()+40);
        // The newlines only lay out the SQL for logging; the database ignores them.
        sqlBuf.append(selectBuf.toString()).append("\nfrom ").append(tableName);
        // On SQL Server the row lock is a table hint that must follow the table name in FROM.
        if(forUpdate && DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
            sqlBuf.append("\nWITH (UPDLOCK) ");
            log.debug("included WITH (UPDLOCK) clause");
        }
        sqlBuf.append("\n").append(whereBuf.toString());
        
        // On Oracle, PostgreSQL and HANA the lock is a trailing FOR UPDATE after the WHERE clause.
        // Other database types get no lock clause at all.
        if(forUpdate && (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle) || 
        				 DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql) ||
        				 DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA))) {
            sqlBuf.append("\nFOR UPDATE");
            log.debug("included for update clause");
        }

        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());
        ret.setObjectToBoundVariableIndexMap(bindParams);        
        
        log.debug("<<buildTableSelectSql()");
        return ret;
        
    }
    
    
    /**
     * Creates a parameterized insert statement to add rows to the specified
     * table to hold metadata.  Can be used for scalar and also for Multilingual scalar
     * tables.  The caller must ensure the
     * bind variables are set in the correct order.
     * @param tableName the name of the metadata table 
     * @param fieldList the list (MetadataField instances) of fields for which 
     * data is to be introduced into the metadata table
     * @param withLocaleId true if a multilingual table is to be queried in which case the
     * "locale" column is included.
     * @returns SqlStatementData instance with insert statement and ordered bind parameter references
     */
    public static SqlStatementData buildTableInsertSql(String tableName, List fieldList, boolean withLocaleId){
        log.debug(">>buildTableInsertSql()");
                
        StringBuilder sqlBuf = new StringBuilder(512);
        StringBuilder valuesBuf = new StringBuilder(100);
        
        // Column order is UOI_ID, then LOCALE if requested, then the fields in list order, and the
        // caller must bind values in that same order. No bind map is set on the result.
        sqlBuf.append("insert into ").append(tableName).append("(UOI_ID,");
        valuesBuf.append("?,");
        if(withLocaleId) {
            sqlBuf.append("LOCALE,");
            valuesBuf.append("?,");
        }
        Iterator fields = fieldList.iterator();
        while(fields.hasNext()) {
            MetadataField field = (MetadataField) fields.next();
            sqlBuf.append(field.getColumnName()).append(',');
            valuesBuf.append("?,");
        }
        // With an empty field list and no locale this yields "insert into t(UOI_ID) values (?)".
        sqlBuf.deleteCharAt(sqlBuf.length()-1);
        valuesBuf.deleteCharAt(valuesBuf.length()-1);        
        sqlBuf.append(") values (").append(valuesBuf.toString()).append(')');
        
        if(log.isDebugEnabled()) {
            log.debug("Built SQL: " + sqlBuf.toString());
        }
        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());        
        
        log.debug("<<buildTableInsertSql()");
        return ret;
        
    }
    
    /**
     * Creates a parameterized insert statement to add rows to the specified
     * table with the column SEQ_NUM.  Only columns with a non-null value in the
     * given row are included.
     * @param tableName the name of the metadata table 
     * @param fieldList the list (MetadataTableField instances) of fields for which 
     * data is to be introduced into the metadata table
     * @param rowIndex the index of the row to be saved
     * @param withSeqNum determine if record need to insert with SEQ_NUM value
     * @returns SqlStatementData instance with insert statement and ordered bind parameter references
     */
    public static SqlStatementData buildTableInsertSql(String tableName, List fieldList, int rowIndex, boolean withSeqNum){
        log.debug(">>buildTableInsertSql()");
                
        StringBuilder sqlBuf = new StringBuilder(512);
        StringBuilder valuesBuf = new StringBuilder(100);
        
        sqlBuf.append("insert into ").append(tableName).append("(UOI_ID,");
        valuesBuf.append("?,");
        // When requested, SEQ_NUM is the second placeholder, right after UOI_ID.
        if(withSeqNum) {
            sqlBuf.append("SEQ_NUM").append(',');
            valuesBuf.append("?,");
        }
        Iterator fields = fieldList.iterator();
        while(fields.hasNext()) {
            MetadataTableField field = (MetadataTableField) fields.next();
            // A field is left out of the statement when it has no value at this row index, so the
            // placeholder count changes from row to row. The caller must bind by checking each
            // field the same way.
            if(field.getValues() != null && 
                rowIndex < field.getRowCount() && 
                field.getValues()[rowIndex] != null &&
                field.getValues()[rowIndex].getValue() != null){
	                sqlBuf.append(field.getColumnName()).append(',');
	                valuesBuf.append("?,");
            }
        }
        sqlBuf.deleteCharAt(sqlBuf.length()-1);
        valuesBuf.deleteCharAt(valuesBuf.length()-1);        
        sqlBuf.append(") values (").append(valuesBuf.toString()).append(')');
        
        if(log.isDebugEnabled()) {
            log.debug("Built SQL: " + sqlBuf.toString());
        }
        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());        
        
        log.debug("<<buildTableInsertSql()");
        return ret;
        
    }
    
    /**
     * Creates a parameterized update statement to store modified row values to the specified
     * table to hold metadata.  Can be used for scalar and also for scalar Multilingual
     * tables.   The caller must ensure the
     * bind variables are set in the correct order.
     * @param tableName the name of the metadata table 
     * @param fieldList the non-empty list (MetadataField instances) of fields for which 
     * data is to be introduced into the metadata table
     * @param withLocale true if a multilingual table is to be queried in which case the
     * where condition includes the <code>LOCALE</code> column
     * @returns SqlStatementData instance with update statement
     */
    public static SqlStatementData buildScalarTableUpdateSql(String tableName, List fieldList, boolean withLocale){
        log.debug(">>buildTableUpdateSql()");
        
        // The check is needed because with no fields, deleting the last character would cut "set "
        // and leave malformed SQL.
        if(fieldList.isEmpty()) {
            throw new IllegalArgumentException("Field list argument cannot be empty");
        }
        
        StringBuilder sqlBuf = new StringBuilder(512);
        sqlBuf.append("update ").append(tableName).append(" set ");
        Iterator fields = fieldList.iterator();
        MetadataField field = null;
        while(fields.hasNext()) {
            field = (MetadataField) fields.next();
            sqlBuf.append(field.getColumnName()).append("=?,");
        }
        sqlBuf.deleteCharAt(sqlBuf.length()-1);
        // The SET placeholders come first, in field order, then UOI_ID, then LOCALE if requested.
        // For example, two fields with locale bind as 1 and 2 for the values, 3 for UOI_ID and 4
        // for LOCALE.
        sqlBuf.append("\nwhere UOI_ID = ?");
        if(withLocale) {
            sqlBuf.append(" and LOCALE = ?");
        }        
        if(log.isDebugEnabled()) {
            log.debug("Built SQL: " + sqlBuf.toString());
        }
        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());
        
        log.debug("<<buildTableUpdateSql()");
        return ret;
    }
    
    /**
     * Creates the appropriate SQL for retrieving scalar metadata for a set of assets.
     * The JDBC statement is parameterized with the asset ids; each scalar table other
     * than UOIS is left outer joined to UOIS.
     * @param fieldMap MetadataFieldsDataMap instance with a non-empty set of scalar fields to 
     * be retrieved.
     * @param ids the list of uoids to use in the in clause
     * @returns SqlStatementData instance with the sql to get the scalar metadata
     */
    public static SqlStatementData buildScalarMetadataRetrievalSql(final MetadataFieldsDataMap fieldMap, AssetIdentifier[] ids) {
        if(log.isDebugEnabled()) {
            log.debug(">>buildScalarMetadataRetrievalSql()");
        }
        SqlStatementData ret = new SqlStatementData();
        // Position i in this array holds the field id of result column i+2, because column 1 is
        // U.UOI_ID. Its size must equal the total number of fields that the table loop adds.
        TeamsIdentifier[] resultSetIndexArray = new TeamsIdentifier[fieldMap.getAllScalarFields().size()];
        ret.setResultSetIndexArray(resultSetIndexArray);
        
        StringBuilder selectBuf = new StringBuilder(512);
        StringBuilder whereBuf = new StringBuilder(512);
        StringBuilder fromBuf = new StringBuilder(256);
        StringBuilder sqlBuf = new StringBuilder(1280);
        
        // construct from clause.  base is UOIS tanble and the UOI_ID column.
        fromBuf.append("UOIS U");
        selectBuf.append("U.UOI_ID,");
        
        Set tableNameSet = fieldMap.getScalarTableNames();
        MetadataField fld = null;
        String column = null;
        boolean isUOISTable = false;
        int resultSetFieldIndex = 0;
        int tableIndex = 0;
        String alias = null;
        int fldIndex = 0;
        List fields = null;
        for (Iterator names = tableNameSet.iterator(); names.hasNext();){
            String table = (String)names.next();
            // Fields in the UOIS table are read from the base alias U and need no join. Every
            // other table gets its own alias T0, T1 and so on, in set iteration order.
            isUOISTable = table.equalsIgnoreCase("UOIS");
            alias = "U";
            if(!isUOISTable) {
                alias = new StringBuilder("T").append(tableIndex++).toString();
            }
            fields = fieldMap.getScalarFieldsForTable(table);
            for (fldIndex = 0; fldIndex < fields.size(); fldIndex++){
                fld = (MetadataField)fields.get(fldIndex);
                column = fld.getColumnName();
                selectBuf.append(alias).append('.').append(column).append(',');
                resultSetIndexArray[resultSetFieldIndex++] = fld.getId();
            }
            
            // The outer join keeps each asset row even when a scalar table has no row for it, so
            // those columns come back null.
            if(! isUOISTable) {
                // left outer join using the alias for this scalar table
                fromBuf.append(" left outer join ")
                    .append(table).append(' ').append(alias).append(" ON U.UOI_ID = ")
                    .append(alias).append(".UOI_ID").append(')');
                // Each join is wrapped in parentheses, nesting the earlier joins. For example, two
                // tables give "((UOIS U left outer join A T0 ON ...) left outer join B T1 ON
                // ...)".
                fromBuf.insert(0, '(');
            }
        }
        
        // trim last comma off buffer
        if(selectBuf.charAt(selectBuf.length() - 1) == ',') {
            selectBuf.deleteCharAt(selectBuf.length()-1);
        }      
        
        // create where clause
        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();
        whereBuf.append(buildInClauseForIds("U.UOI_ID", ids, bindParams));
        
        // create entire select statement
        sqlBuf.append("select ").append(selectBuf).append("\nfrom ").append(fromBuf)
            .append("\nwhere ").append(whereBuf);
        
        if(log.isDebugEnabled()) {
            log.debug("Built SQL " + sqlBuf.toString() + " (size of string is "+sqlBuf.length()+")");
            log.debug("<<buildScalarMetadataRetrievalSql()");
        }
        ret.setSql(sqlBuf.toString());
        ret.setObjectToBoundVariableIndexMap(bindParams);
        
        return ret;
    }
    
    /**
     * Creates the appropriate SQL string for retrieving metadata for
     * a tabular table represented by an array of <code>MetadataTableField</code>
     * instances.  The index of the SqlStatementData array contains the
     * <code>TeamsIdentifier</code> id for the corresponding field in the metadata field associated
     * with each index.  
     * 
     * @param tableName the name of the table to retrieve 
     * @param tabularFields list of <code>MetadataTableField</code> instances queried from the
     * database can be empty if the assetIds array is empty.
     * @param assetIds any array of non-null AssetIdentifier instances defining the asset ids for which
     * metadata is to be retrieved - must be non empty
     * @param sortCriteria the criteria for sorting, which ultimately becomes an order by clause in tabular 
     * sql.  The fields that are sorted on must be in the tabularFields list.  The UOI_ID field
     * is always automatically used.  Can be null or empty.  If values are supplied, the 
     * <code>tabularFields</code> list must have all the fields associated with the sort criteria
     * @param containsSequenceColumn true if the table has the <em>seq_num</em> column associated
     * with it.  If it does, each query will be sorted on the sequence column.
     * @throw BaseTeamsException if the table name or a column name is invalid.
     * @returns the SqlStatementData instance with the query retrieving the tabular data
     */
    public static SqlStatementData buildTabularMetadataRetrievalSql(String tableName, List tabularFields, AssetIdentifier[] assetIds, MetadataTableFieldSortCriteria[] sortCriteria, boolean containsSequenceColumn) 
    throws BaseTeamsException {
        log.debug(">>buildTabularMetadataRetrievalSql()");
        
        // Table and column names are spliced directly into the SQL, so each one is checked against
        // the identifier rule before use. An invalid name fails the whole call.
        if(!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)) {
            String msg = new StringBuilder("Database identifier for the table ")
                .append(tableName)
                .append(" is not valid.").toString();
            log.error(msg);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
        }
        SqlStatementData ret = new SqlStatementData();
        // Entry i is the field id of result column i+2; column 1 is U.UOI_ID.
        TeamsIdentifier[] resultSetIndexArray = new TeamsIdentifier[tabularFields.size()];
        ret.setResultSetIndexArray(resultSetIndexArray);
        
        StringBuilder selectBuf = new StringBuilder(512);
        StringBuilder orderByBuf = new StringBuilder(256);
        StringBuilder sqlBuf = new StringBuilder(1280);
        StringBuilder fromBuf = new StringBuilder("UOIS U,").append(tableName).append(" T");
        StringBuilder whereBuf = new StringBuilder(512).append("U.UOI_ID = T.UOI_ID");
        selectBuf.append("U.UOI_ID,");        
        // Rows are always ordered by asset first, then by SEQ_NUM when the table has it, and only
        // then by the sort criteria.
        orderByBuf.append("U.UOI_ID");
        if(containsSequenceColumn) {
            orderByBuf.append(", T.");
            orderByBuf.append("SEQ_NUM");
        }
        boolean setSortCriteria = sortCriteria != null && sortCriteria.length > 0;
        HashMap fieldIdToFieldMap = null;
        if(setSortCriteria) {
            fieldIdToFieldMap = new HashMap(tabularFields.size());            
        }
                        
        // loop over fields and get columns names.  Also determine the set of fields
        // used in sorting the data if there are sort fields. 
        int rsIndex = 0;
        MetadataTableField f;
        MetadataTableField field;
        for(Iterator fields = tabularFields.iterator(); fields.hasNext(); ) {
            field = (MetadataTableField) fields.next();
            if(!SQLQueryCleanser.isValidDatabaseObjectIdentifier(field.getColumnName())) {
                String msg = new StringBuilder("Database identifier for the column ")
                    .append(field.getColumnName())
                    .append(" is not valid.").toString();
                log.error(msg);
                throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
            }
            selectBuf.append("T.").append(field.getColumnName()).append(',');
            resultSetIndexArray[rsIndex++]=field.getId();
            if(setSortCriteria) {
                fieldIdToFieldMap.put(field.getId(), field);
            }
        }
        // trim last comma off buffer
        selectBuf.deleteCharAt(selectBuf.length()-1);
        
        if(setSortCriteria) {
            log.debug("Setting sort criteria");
            for(int i=0; i<sortCriteria.length; i++) {
                // Sort criteria can only refer to fields in tabularFields, because the lookup map
                // is built from that list alone.
                f = (MetadataTableField) fieldIdToFieldMap.get(sortCriteria[i].getMetadataTableFieldId());
                if(f == null) {
                    // was not found
                    if(log.isWarnEnabled()) {
                        StringBuilder msg = new StringBuilder("Tabular sort field with id ")
                            .append(sortCriteria[i])
                            .append(" was not found in the set of tabular fields being retrieved. Ignoring this sort field.");
                        log.warn(msg.toString());
                    }                            
                } else {              
                    if(!SQLQueryCleanser.isValidDatabaseObjectIdentifier(f.getColumnName())) {
                        String msg = new StringBuilder("Database identifier for the column ")
                            .append(f.getColumnName())
                            .append(" is not valid.").toString();
                        log.error(msg);
                        throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
                    }
                    orderByBuf.append(',').append("T.").append(f.getColumnName());
                    
                }
                // The direction is appended even when the field was not found. It then attaches to
                // the previous order-by column: for example, an unknown first criterion with
                // descending sort turns "U.UOI_ID" into "U.UOI_ID desc".
                if(sortCriteria[i].isAscendingSort()) {
                    orderByBuf.append(" asc");
                } else {
                    orderByBuf.append(" desc");
                }
            }            
        }
        
        // set the bind variables
        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();
        // Asset-id bind indexes start at 1, because the query has no other placeholders.
        whereBuf.append("\nAND ").append(buildInClauseForIds("U.UOI_ID", assetIds, bindParams));
                
        sqlBuf.append("select ").append(selectBuf).append("\nfrom ")
            .append(fromBuf)
            .append("\nwhere ").append(whereBuf)
            .append("\norder by ").append(orderByBuf);

        if(log.isDebugEnabled()) {
            log.debug("Built SQL " + sqlBuf.toString());
            log.debug("<<buildTabularMetadataRetrievalSql()");
        }
        ret.setSql(sqlBuf.toString());
        ret.setObjectToBoundVariableIndexMap(bindParams);
        
        return ret;
    } 
    
    
    /**
     * Creates the appropriate SQL string for retrieving metadata for
     * a scalar multilingual table.  The database identifier names of the columns to be retrieved are
     * obtained from the list of <code>MetadataField</code> instances.  
     * @param tableName the name of the table to retrieve 
     * @param multilingualFields List of <code>MetadataField</code> instances queried from the
     * database.
     * @param assetIds any array of non-null AssetIdentifier instances defining the asset ids to be used
     * in a parameterized SQL statement in the SQL execute.   
     * @throw BaseTeamsException if the table name or a column name is invalid.
     * @returns the SqlStatementData instance with the query retrieving the multilingual data
     */
    public static SqlStatementData buildScalarMultilingualMetadataRetrievalSql(String tableName, List<MetadataField> multilingualFields, AssetIdentifier[] assetIds)  
    throws BaseTeamsException {
        log.debug(">>buildScalarMultilingualMetadataRetrievalSql()");
        
        if(!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)) {
            String msg = new StringBuilder("Database identifier for the table ")
                .append(tableName)
                .append(" is not valid.").toString();
            log.error(msg);
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
        }
        SqlStatementData ret = new SqlStatementData();
        TeamsIdentifier[] resultSetIndexArray = new TeamsIdentifier[multilingualFields.size()];
        ret.setResultSetIndexArray(resultSetIndexArray);
        
        StringBuilder selectBuf = new StringBuilder(512);
        StringBuilder sqlBuf = new StringBuilder(1280);
        StringBuilder fromBuf = new StringBuilder("UOIS U,").append(tableName).append(" T");
        StringBuilder whereBuf = new StringBuilder(512).append("U.UOI_ID = T.UOI_ID");
        selectBuf.append("U.UOI_ID,");        
                        
        // loop over fields and get columns names.
        int rsIndex = 0;
        // Result column 2 is always LOCALE, so the entry at index i corresponds to result column
        // i+3.
        selectBuf.append("T.").append("LOCALE").append(',');
        MetadataField field;
        for(Iterator<MetadataField> fields = multilingualFields.iterator(); fields.hasNext(); ) {
            field = fields.next();
            if(!SQLQueryCleanser.isValidDatabaseObjectIdentifier(field.getColumnName())) {
                String msg = new StringBuilder("Database identifier for the column ")
                    .append(field.getColumnName())
                    .append(" is not valid.").toString();
                log.error(msg);
                throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
            }
            selectBuf.append("T.").append(field.getColumnName()).append(',');
            resultSetIndexArray[rsIndex++]=field.getId();
        }
        // trim last comma off buffer
        selectBuf.deleteCharAt(selectBuf.length()-1);
        
        
        // set the bind variables
        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();
        // The asset ids are the only bind variables, numbered from 1.
        whereBuf.append("\nAND ").append(buildInClauseForIds("U.UOI_ID", assetIds, bindParams));
                
        sqlBuf.append("select ").append(selectBuf).append("\nfrom ")
            .append(fromBuf)
            .append("\nwhere ").append(whereBuf);

        if(log.isDebugEnabled()) {
            log.debug("Built SQL " + sqlBuf.toString());
            log.debug("<<buildScalarMultilingualMetadataRetrievalSql()");
        }
        ret.setSql(sqlBuf.toString());
        ret.setObjectToBoundVariableIndexMap(bindParams);
        
        return ret;
    } 
    
    
    
    
    
    /**
     * Builds the SQL in clause for retrieving metadata by asset id.  Fills the given map with
     * the bind variable index and the asset id bound to it.  Note a particular uoid can appear
     * more than once.  The ids are split into several in clauses of at most 1000 entries,
     * joined with OR.
     * @param columnName the column compared with the asset ids
     * @param assetIds array of AssetIdentifier instances to use when creating the
     * where clause.
     * @param bindParams map with the bound variable index and the corresponding asset id
     * @returns the where clause string
     */
    private static String buildInClauseForIds(String columnName, AssetIdentifier[] assetIds, Map<Integer,Object> bindParams) {
        // Bind indexes are 1-based, as JDBC parameter positions are.
        Integer bindIndex = new Integer(1);        
        // A single id gives "col = ?" with no parentheses. An empty array still yields "( col in)
        // )", so callers must pass at least one id.
        if(assetIds.length == 1) {
            StringBuilder buf = new StringBuilder(100);
            buf.append(columnName).append(" = ?");
            bindParams.put(bindIndex, assetIds[0].asString());
            return buf.toString();
        }
        
        StringBuilder whereBuf = new StringBuilder((assetIds.length*(36+7)) + 200);                
        whereBuf.append("( ").append(columnName).append(" in (");
        int clauseCount = 0;
        for(int i=0; i < assetIds.length; i++){
            // No IN list holds more than 1000 entries; further ids start a new list joined with
            // OR. For example, 2500 ids give lists of 1000, 1000 and 500.
            if(clauseCount >= 1000) {
                // Drops the trailing comma of the list just closed before the OR is appended.
                whereBuf.deleteCharAt(whereBuf.length()-1);
                whereBuf.append(") OR ").append(columnName).append(" in (");
                clauseCount = 0;
            }
            whereBuf.append("?,");
            // Indexes run on across all IN lists, so 2500 ids bind positions 1 to 2500 in array
            // order. Duplicate ids each get their own position.
            bindParams.put(bindIndex++, assetIds[i].asString());
            ++clauseCount;
        }        
        whereBuf.deleteCharAt(whereBuf.length()-1);
        // The outer parentheses keep the OR-joined lists together when the clause is ANDed with
        // other conditions.
        whereBuf.append(") )");
        return whereBuf.toString();
    }
    
    /**
    *
    * Search the table of the connection for a column name
    * return true if this column name exists in the table
    * 
    *  @param Connection
    *  @param table - table name
    *  @param columnName - column name for searching
    *  @throw BaseTeamsException - database error	  
    *  @return boolean- true if the column name exist in the table
    * 
    */
   public static boolean containsColumn(Connection conn, String table, String columnName) throws BaseTeamsException{
 	
 	  PreparedStatement stmt = null;
 	  ResultSet rset = null;
 	  boolean bRet = false;
 	  
 	  try{
 		  // The dialect is read from the system setting, not from DatabaseConfiguration.DB_TYPE.
 		  // It is matched case-insensitively, and an unrecognised value returns false instead of
 		  // failing.
 		  String dbType = SystemSettingTaskHelper.getSystemSetting("COMMON","SERVER","DB_TYPE");
 		 
 		  String sqlQuery = null;
 		  
 		  // the database could be SQL Server, Oracle, PostgreSQL or HANA
 		  if (dbType.equalsIgnoreCase("ORACLE"))
 		  {
 			  // The Oracle query uses USER_TAB_COLUMNS, which only sees tables in the connected
 			  // user's schema.
 			  sqlQuery = "SELECT COLUMN_NAME FROM USER_TAB_COLUMNS WHERE COLUMN_NAME=? AND TABLE_NAME=?";
 		  }
 		  else if (dbType.equalsIgnoreCase("SQLSERVER"))
 		  {
 			  sqlQuery = "SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE COLUMN_NAME=? AND TABLE_NAME=?";
 		  }
 		  else if (dbType.equalsIgnoreCase("POSTGRESQL")){
	  			sqlQuery = "SELECT column_name FROM information_schema.columns WHERE column_name=? AND table_name=?";

 		  }
 		  else if (dbType.equalsIgnoreCase("HANA"))
 		  {
 			  sqlQuery = "SELECT COLUMN_NAME FROM \"PUBLIC\".\"TABLE_COLUMNS\"" + " " + " WHERE COLUMN_NAME=? AND TABLE_NAME=?";
 		  }
 		  else
 		  {
			  log.error("Unknown Database Type.  Expected database type of Oracle or SQLServer or PostgreSQL or HANA SAP.");
			  return bRet;
 		  }
 		 
 		  stmt = conn.prepareStatement(sqlQuery);
 		  // The names are bound exactly as given with no case folding. On catalogs that store
 		  // names in upper case, a lower-case argument will not match.
 		  stmt.setString(1, columnName);
 		  stmt.setString(2, table);
 		  rset = stmt.executeQuery();
 	 	  
 		  // Any matching row counts as found, so a column name that appears in more than one
 		  // schema still gives true.
 		  if (rset.next()){
 			  bRet = true;
 		  } 		  

 	  }catch (SQLException se){
 		  // A query failure surfaces as BaseTeamsException, keeping the SQLException as its cause.
 		  throw new BaseTeamsException("message.error.default", "database error", se);		  
 	  }finally{		  
 		  // Errors raised while closing are only logged, so they never hide the result or an
 		  // exception already being thrown.
 		  try{
 			  if (rset != null) {rset.close();}
 			  
 			  if (stmt != null) {stmt.close();}
 		  }catch (SQLException se){
 			  String msg = new StringBuffer( "SQLException while closing statement:" ).append( se ).toString();
 			  log.warn(msg, se);
 		  }
 	  }
 	  
 	return bRet;
     }

    
}
