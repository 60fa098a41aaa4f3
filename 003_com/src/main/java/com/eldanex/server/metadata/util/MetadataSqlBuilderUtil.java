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

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Helper methods for dynamically constructing SQL statements for manipulating TABLE-type metadata.
 */
public final class MetadataSqlBuilderUtil  {
    private static final Log log = LogFactory.getLog(MetadataSqlBuilderUtil.class);

    /**
     * Static helpers only; the class is never instantiated.
     */
    private MetadataSqlBuilderUtil() {}

    /**
     * Construct the SQL used to delete rows from a database tabular table.
     *  
     * @param tableName Table name in the database
     * @param ids IDs of the assets whose rows are deleted
     * 
     * @return SqlStatementData
     */
    public static SqlStatementData buildDeleteRowsFromTableSql(String tableName,
                                                               AssetIdentifier[] ids) {
        log.debug(">>buildDeleteRowsFromTableSql()");

        // The capacity is only an estimate (about 45 characters per id plus the fixed text). The
        // builder grows if the estimate is exceeded.
        StringBuilder sqlBuf = new StringBuilder(45*ids.length+40);
        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();

        /* Construct SQL statement with bind parameters for the IDs:
         * 
         *     delete from <tablename> 
         *       where UOI_ID = ?   |   where ( UOI_ID in (?,?,...) )
         */
        sqlBuf.append("delete from ").append(tableName).append(" where ").append(buildInClauseForIds("UOI_ID", ids, bindParams));

        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());
        // Bind indexes start at 1 and follow the order of ids, matching the placeholders written
        // by buildInClauseForIds.
        ret.setObjectToBoundVariableIndexMap(bindParams);

        log.debug("<<buildDeleteRowsFromTableSql()");

        return ret;
    }

    /**
     * Construct the SQL used to retrieve UOI_ID and the given columns from a database table for the given IDs.
     * Note that the field list can be empty.
     * 
     * @param tableName Table name in the database
     * @param fieldList List of MetadataField instances
     * @param ids Asset IDs on which to query
     * @param forUpdate Set to true to build-in for update clause and lock data retrieved by this query. For oracle it results in the for update
     *                  clause. For SQL server it results in the WITH (UPDLOCK) clause.
     * 
     * @return SqlStatementData
     */
    public static SqlStatementData buildTableSelectSql(String tableName,
                                                       List fieldList,
                                                       AssetIdentifier[] ids,
                                                       boolean forUpdate) {
        log.debug(">>buildTableSelectSql()");

        StringBuilder selectBuf = new StringBuilder(256);
        StringBuilder whereBuf = new StringBuilder(45*ids.length+100);
        selectBuf.append("select UOI_ID,");

        Iterator fieldIterator = fieldList.iterator();
        while (fieldIterator.hasNext()) {
            MetadataField field = (MetadataField) fieldIterator.next();

            selectBuf.append(field.getColumnName()).append(',');
        }
        // Drops the trailing comma. With an empty field list this removes the comma after UOI_ID,
        // giving "select UOI_ID".
        selectBuf.deleteCharAt(selectBuf.length()-1);

        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();

        /* Construct SQL statement with bind parameters for the IDs:
         * 
         *     select UOI_ID, [col_1_name, col_2_name, ...] 
         *       from <tablename>
         *       where UOI_ID = ?   |   where ( UOI_ID in (?,?,...) )
         */
        whereBuf.append("where ").append(buildInClauseForIds("UOI_ID", ids, bindParams));

        StringBuilder sqlBuf = new StringBuilder(selectBuf.length()+whereBuf.length()+40);
        sqlBuf.append(selectBuf.toString()).append("\nfrom ").append(tableName);
        // The lock hint depends on the database. SQL Server takes WITH (UPDLOCK) right after the
        // table name, before WHERE. Oracle takes FOR UPDATE at the very end. Any other DB_TYPE
        // gets no lock clause, even when forUpdate is true.
        if (forUpdate && DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.SQLServer)) {
            sqlBuf.append("\nWITH (UPDLOCK) ");
            log.debug("included WITH (UPDLOCK) clause");
        }
        // The where clause must come after the SQL Server hint and before the Oracle clause. That
        // is why it is built separately and appended at this point.
        sqlBuf.append("\n").append(whereBuf.toString());       
        if (forUpdate && DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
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
     * Construct the SQL used to insert a row into a database tabular table. Note that the field list can be empty.
     * In this case the only column inserted is the UOI_ID.
     *  
     * @param tableName Table name in the database
     * @param fieldList List of MetadataField instances
     * 
     * @return SqlStatementData
     */
    public static SqlStatementData buildTableInsertSql(String tableName,
                                                       List fieldList) {
        log.debug(">>buildTableInsertSql()");

        StringBuilder sqlBuf = new StringBuilder(512);
        StringBuilder valuesBuf = new StringBuilder(100);

        // UOI_ID is always the first column and the first placeholder. Callers bind it at index 1
        // and the fields at 2 and onward, in list order.
        sqlBuf.append("insert into ").append(tableName).append("(UOI_ID,");
        valuesBuf.append( "?,");
        Iterator fields = fieldList.iterator();
        while (fields.hasNext()) {
            MetadataField field = (MetadataField) fields.next();
            sqlBuf.append(field.getColumnName()).append(',');
            valuesBuf.append("?,");
        }
        // Both trims remove the trailing comma. With no fields the result is "insert into
        // T(UOI_ID) values (?)".
        sqlBuf.deleteCharAt(sqlBuf.length()-1);
        valuesBuf.deleteCharAt(valuesBuf.length()-1);
        sqlBuf.append(") values (").append(valuesBuf.toString()).append(')');

        if (log.isDebugEnabled()) log.debug("Built SQL: " + sqlBuf.toString());

        SqlStatementData ret = new SqlStatementData();
        // No bind map is set here. The caller binds values positionally in the same order as the
        // columns.
        ret.setSql(sqlBuf.toString());

        log.debug("<<buildTableInsertSql()");

        return ret;
    }

    /**
     * Construct the SQL used to insert a row into a database tabular table. Only columns that have a value
     * for the given row are included. Note that the field list can be empty. In this case the only column
     * inserted is the UOI_ID.
     *  
     * @param tableName Table name in the database
     * @param fieldList List of MetadataTableField instances
     * @param rowIndex Row number in the table, starting from index 0. We will insert a row in the
     *                 table for this row index.
     * 
     * @return SqlStatementData
     */
    public static SqlStatementData buildTableInsertSql(String tableName,
                                                       List fieldList,
                                                       int rowIndex) {
        log.debug(">>buildTableInsertSql()");

        StringBuilder sqlBuf = new StringBuilder(512);
        StringBuilder valuesBuf = new StringBuilder(100);

        sqlBuf.append("insert into ").append(tableName).append("(UOI_ID,");
        valuesBuf.append( "?,");
        Iterator fields = fieldList.iterator();
        while (fields.hasNext()) {
            MetadataTableField field = (MetadataTableField) fields.next();
            // A column is written only when the row has a value for it: the row index is below
            // getRowCount, and both the cell and its value are non-null. Callers must skip the
            // same fields when binding, or the placeholders shift. Example: values present only in
            // fields A and C for row 2 give "(UOI_ID,A,C) values (?,?,?)".
            if (field.getValues() != null) {
                // only include the column if this row has a non-null value for it
                if(rowIndex < field.getRowCount() && field.getValues()[rowIndex]!= null && field.getValues()[rowIndex].getValue() != null) {
                    sqlBuf.append(field.getColumnName()).append(',');
                    valuesBuf.append("?,");
                }
            }
        }
        sqlBuf.deleteCharAt(sqlBuf.length()-1);
        valuesBuf.deleteCharAt(valuesBuf.length()-1);
        sqlBuf.append(") values (").append(valuesBuf.toString()).append(')');

        if (log.isDebugEnabled()) log.debug("Built SQL: " + sqlBuf.toString());

        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());

        log.debug("<<buildTableInsertSql()");

        return ret;
    }

    /**
     * Construct the SQL used to update one or more columns of a row in a database table. Note that the given field
     * list cannot be empty.
     *  
     * @param tableName Table name in the database
     * @param fieldList List of MetadataField instances
     * 
     * @return SqlStatementData
     * @throws IllegalArgumentException if the provided list of fields is empty
     */
    public static SqlStatementData buildScalarTableUpdateSql(String tableName,
                                                             List fieldList) {
        log.debug(">>buildTableUpdateSql()");

        // An empty list would produce "update T se" once the trailing character is trimmed, so it
        // is rejected up front.
        if (fieldList.isEmpty()) {
            throw new IllegalArgumentException("Field list argument cannot be empty");
        }

        StringBuilder sqlBuf = new StringBuilder(512);

        sqlBuf.append("update ").append(tableName).append(" set ");
        Iterator fields = fieldList.iterator();
        while (fields.hasNext()) {
            MetadataField field = (MetadataField) fields.next();

            sqlBuf.append(field.getColumnName()).append("=?,");
        }
        sqlBuf.deleteCharAt(sqlBuf.length()-1);
        // The id placeholder comes after all the set placeholders. It is bound at index
        // fieldList.size()+1.
        sqlBuf.append("\nwhere UOI_ID = ?");

        if (log.isDebugEnabled()) log.debug("Built SQL: " + sqlBuf.toString());

        SqlStatementData ret = new SqlStatementData();
        ret.setSql(sqlBuf.toString());

        log.debug("<<buildTableUpdateSql()");

        return ret;
    }

    /**
     * Generate the SQL for retrieving multiple <em>scalar</em> metadata fields for the given assets.
     * All metadata of an asset is returned in a single row from a single SELECT statement.
     * Tabular metadata fields are ignored.
     *
     * @param fieldMap Map of all fields for the model instance in which one or more fields were defined. The
     *                 fields are organized by the table name in the Metadata_Fields column.
     * @param ids IDs of the assets to load metadata for
     *  
     * @return SqlStatementData object
     */
    public static SqlStatementData buildScalarMetadataRetrievalSql(MetadataFieldsDataMap fieldMap,
                                                                   AssetIdentifier[] ids) {
        if (log.isDebugEnabled()) log.debug(">>buildScalarMetadataRetrievalSql()");

        SqlStatementData ret = new SqlStatementData();

        // Maps each result set column after U.UOI_ID to its field id, in SELECT order. It is sized
        // from getAllScalarFields, so that count must equal the sum of the per-table field lists.
        TeamsIdentifier[] resultSetIndexArray = new TeamsIdentifier[fieldMap.getAllScalarFields().size()];
        ret.setResultSetIndexArray(resultSetIndexArray);

        StringBuilder selectBuf = new StringBuilder(512);
        StringBuilder whereBuf = new StringBuilder(512);
        StringBuilder fromBuf = new StringBuilder(256);
        StringBuilder sqlBuf = new StringBuilder(1280);

        fromBuf.append("UOIS U");
        selectBuf.append("U.UOI_ID,");
        Set tableNameSet = fieldMap.getScalarTableNames();
        int resultSetFieldIndex = 0;
        int tableIndex = 0;

        // Build the SELECT clause
        for (Iterator names = tableNameSet.iterator(); names.hasNext();) {
            String table = (String) names.next();

            String alias = null;
            // Fields stored in UOIS itself reuse alias U and need no join. Every other table gets
            // T0, T1, ... in set iteration order.
            boolean isUOISTable = table.equalsIgnoreCase("UOIS");
            if (isUOISTable) {
                alias = "U";
            } else {
                alias = new StringBuilder("T").append(tableIndex++).toString();
            }

            List fields = fieldMap.getScalarFieldsForTable(table);
            for (int fldIndex=0; fldIndex < fields.size(); fldIndex++) {
                MetadataField fld = (MetadataField) fields.get(fldIndex);

                String column = fld.getColumnName();
                selectBuf.append(alias).append('.').append(column).append(',');
                resultSetIndexArray[resultSetFieldIndex++] = fld.getId();
            }

            // Each join closes a parenthesis and opens one at the front, so the joins nest and
            // stay balanced. Example: two tables give "((UOIS U left outer join A T0 ON ...) left
            // outer join B T1 ON ...)".
            if (!isUOISTable) {
                // Left outer joins keep every asset even when a table has no row for it. The
                // columns of that table then come back null.
                fromBuf.append(" left outer join ")
                       .append(table).append(' ').append(alias)
                       .append(" ON U.UOI_ID = ")
                       .append(alias).append(".UOI_ID")
                       .append(')');
                fromBuf.insert(0, '(');
            }
        }

        // Guarded because the select list always ends in a comma. With no fields this trims
        // "U.UOI_ID," to "U.UOI_ID".
        if (selectBuf.charAt(selectBuf.length()-1) == ',') {
            selectBuf.deleteCharAt(selectBuf.length()-1);
        }
        
        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();

        /* Construct the WHERE clause based on IDs, using bind parameters:
         * 
         *      select U.UOI_ID, [T0.col_1_name, T1.col_2_name, ...] 
         *        from ((UOIS U
         *          left outer join <table_0> T0 ON U.UOI_ID = T0.UOI_ID)
         *          left outer join <table_1> T1 ON U.UOI_ID = T1.UOI_ID)
         *       where U.UOI_ID = ?   |   where ( U.UOI_ID in (?,?,...) )
         * 
         */
        
        whereBuf.append(buildInClauseForIds("U.UOI_ID", ids, bindParams));

        sqlBuf.append("select ").append(selectBuf).append("\nfrom ").append(fromBuf).append("\nwhere ").append(whereBuf);

        if (log.isDebugEnabled()) {
            log.debug("Built SQL " + sqlBuf.toString() + " (size of string is " + sqlBuf.length() + ")");
            log.debug("<<buildScalarMetadataRetrievalSql()");
        }

        ret.setSql(sqlBuf.toString());
        ret.setObjectToBoundVariableIndexMap(bindParams);

        return ret;
    }

    /**
     * Generate the SQL for retrieving multiple <em>tabular</em> metadata fields for multiple assets.
     * It performs a pure JOIN between the UOIS table and the tabular metadata table for the specified asset IDs.
     * A list of tabular fields is provided as an argument to this method.
     *
     * @param tableName Name of the tabular metadata table
     * @param tabularFields List of MetadataTableFields for which to retrieve the data
     * @param assetIds IDs of the assets to retrieve data for
     * @param sortCriteria If non-null, the sort fields specified in this array are set
     *                     in the sort ORDER BY clause of the SQL statement generated
     *  
     * @return SqlStatementData object
     * @throws BaseTeamsException if the table name or a column name is not a valid database identifier
     */
    public static SqlStatementData buildTabularMetadataRetrievalSql(String tableName,
                                                                    List tabularFields,
                                                                    AssetIdentifier[] assetIds,
                                                                    MetadataTableFieldSortCriteria[] sortCriteria)
                                                             throws BaseTeamsException {
        log.debug(">>buildTabularMetadataRetrievalSql()");
		// The table and column names are concatenated into the SQL. Each one must pass the
		// identifier check before use, and the first bad name ends the method with an
		// invalid-configuration error.
		if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)) {
			final String msg = "Database identifier for the table " + tableName + " is not valid.";
			log.error(msg);
			throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
		}        
        SqlStatementData ret = new SqlStatementData();

        TeamsIdentifier[] resultSetIndexArray = new TeamsIdentifier[tabularFields.size()];
        ret.setResultSetIndexArray(resultSetIndexArray);

        StringBuilder selectBuf = new StringBuilder(512);
        StringBuilder orderByBuf = new StringBuilder(256);
        StringBuilder sqlBuf = new StringBuilder(1280);

        StringBuilder fromBuf = new StringBuilder("UOIS U,").append(tableName).append(" T");
        // An inner join, so assets with no rows in the tabular table return nothing.
        StringBuilder whereBuf = new StringBuilder(512).append("U.UOI_ID = T.UOI_ID");

        selectBuf.append("U.UOI_ID,");
        // UOI_ID is always the first sort key, so rows stay grouped per asset. Any requested sort
        // fields only order the rows within each asset.
        orderByBuf.append("U.UOI_ID");

        boolean setSortCriteria = ((sortCriteria != null) && (sortCriteria.length > 0));
        HashMap fieldIdToFieldMap = null;

        if (setSortCriteria) {
            // Built only when sorting is requested. It lets sort criteria be matched by field id
            // to the fields being selected.
            fieldIdToFieldMap = new HashMap(tabularFields.size());
        }

        int rsIndex = 0;
        for (Iterator fields = tabularFields.iterator(); fields.hasNext();) {
            MetadataTableField field = (MetadataTableField) fields.next();

			if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(field.getColumnName())) {
				final String msg = "Database identifier for the column " + field.getColumnName() + " is not valid.";
				log.error(msg);
				throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
			}			
            selectBuf.append("T.").append(field.getColumnName()).append(',');
            resultSetIndexArray[rsIndex++] = field.getId();

            if (setSortCriteria) {
                fieldIdToFieldMap.put(field.getId(), field);
            }
        }

        selectBuf.deleteCharAt(selectBuf.length()-1);

        if (setSortCriteria) {
            /* Append sort field specifications to the order by clause if some sortCriteria are set and
             * do the following:
             * 1) If the target metadata field with specified sort criteria is not part of the retrieved 
             *    field set then ignore this sort criteria and don't append it to the SQL.
             * 2) If the target field is in the retrieved field set then include this sort criteria in the
             *    result of this method and append the field column name to the SQL 'order by' clause.
             */

            log.debug("Setting sort criteria");

            for (int i=0; i < sortCriteria.length; i++) {
                MetadataTableField f = (MetadataTableField) fieldIdToFieldMap.get(sortCriteria[i].getMetadataTableFieldId());

                // A sort field that is not among the selected fields is logged and skipped, not
                // treated as an error.
                if (f == null) {
                    if (log.isWarnEnabled()) {
                        StringBuilder msg = new StringBuilder(
                            "Tabular sort field with id ")
                            .append(sortCriteria[i])
                            .append(" was not found in the set of tabular fields being retrieved. Ignoring this sort field.");
                        log.warn(msg.toString());
                    }
                } else {
					// The column is checked again here because the sort field comes from the map
					// built above.
					if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(f.getColumnName())) {
						final String msg = "Database identifier for the column " + f.getColumnName() + " is not valid.";
						log.error(msg);
						throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
					}			
                    orderByBuf.append(',').append("T.").append(f.getColumnName());

                    if (sortCriteria[i].isAscendingSort()) {
                        orderByBuf.append(" asc");
                    } else {
                        orderByBuf.append(" desc");
                    }
                }
            } // end for i
        }

        Map<Integer,Object> bindParams = new HashMap<Integer,Object>();

        /*
         * 
         *      select U.UOI_ID, [T.col_1_name, T.col_2_name, ...] 
         *        from UOIS U, <tablename> T 
         *        where U.UOI_ID = T.UOI_ID
         *          AND U.UOI_ID = ?
         *        order by ... 
         * 
         */
        whereBuf.append("\nAND ").append(buildInClauseForIds("U.UOI_ID", assetIds, bindParams));

        sqlBuf.append("select ").append(selectBuf)
              .append("\nfrom ").append(fromBuf)
              .append("\nwhere ").append(whereBuf)
              .append("\norder by ").append(orderByBuf);

        if (log.isDebugEnabled()) {
            log.debug("Built SQL " + sqlBuf.toString());
            log.debug("<<buildTabularMetadataRetrievalSql()");
        }

        ret.setSql(sqlBuf.toString());
        ret.setObjectToBoundVariableIndexMap(bindParams);

        return ret;
    }

    private static String buildInClauseForIds(String columnName, AssetIdentifier[] assetIds, Map<Integer,Object> bindParams) {

        // Indexes are 1-based to match JDBC parameter positions. Every caller passes an empty map,
        // so the ids occupy 1..n.
        Integer bindIndex = new Integer(1);
        
        // no need for the IN clause for one ID
        if (assetIds.length == 1) {
            StringBuilder buf = new StringBuilder(100);
            buf.append(columnName).append(" = ?");
            bindParams.put(bindIndex, assetIds[0].asString());
            return buf.toString();
        }
        
        // Each IN list holds at most 1000 bind parameters; longer lists of IDs are split
        // into several IN clauses joined by OR.
        
        StringBuilder whereBuf = new StringBuilder(43*assetIds.length+200);
        whereBuf.append("( ").append(columnName).append(" in (");
        int clauseCount = 0;
        for (int i=0; i < assetIds.length; i++) {
            // Opens a new IN list after every 1000 placeholders and joins the lists with OR inside
            // the outer parentheses. Example: 2500 ids give lists of 1000, 1000 and 500
            // placeholders, bound at indexes 1..2500.
            if (clauseCount >= 1000) { // reached max size of IN clause
                // Removes the trailing comma of the full list before ") OR col in (" is appended.
                whereBuf.deleteCharAt(whereBuf.length()-1);
                whereBuf.append(") OR ").append(columnName).append(" in (");
                clauseCount = 0;
            }
            whereBuf.append("?,");
            bindParams.put(new Integer(bindIndex++), assetIds[i].asString());
            clauseCount++;
        }
        
        // Removes the last trailing comma. The final ") )" closes both the last IN list and the
        // outer parenthesis.
        whereBuf.deleteCharAt(whereBuf.length()-1);
        whereBuf.append(") )");

        return whereBuf.toString();
        
    }
    
}
