package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.storage.DatabaseLoginData;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

public class MetadataAdminStorageManager
{
    /**
     * Logger instance.
     */
    private static Log log =
            LogFactory.getLog(MetadataAdminStorageManager.class);
    
    /**
     * Reads every row of a custom lookup table as id/value pairs. Column 1 of the result is the id
     * and column 2 is the display value, so the order of the select list matters.
     */
    private LookupValue[] retrieveCustomLookupValues(LookupTable lookupTable,
                                                     String idColumnName,
                                                     String valueColumnName,
                                                     Connection connection)
            throws BaseTeamsException
    {
        List<LookupValue> lookupValues = new ArrayList<LookupValue>();

        String tableName = lookupTable.getTableName();
        // Table and column names are concatenated into the SQL text below because identifiers
        // cannot be bound as statement parameters. Checking all three first keeps arbitrary text
        // out of the query. Any one invalid name fails the whole call as a configuration error.
        if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)
                || !SQLQueryCleanser.isValidDatabaseObjectIdentifier(idColumnName)
                || !SQLQueryCleanser.isValidDatabaseObjectIdentifier(valueColumnName))
        {
            log.error("Database identifiers provided for the table " + tableName + " is not valid.");
            String msg = "Database identifiers provided for the table " + tableName + " is not valid.";
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
        }

        StringBuffer valueQuery = new StringBuffer();
        valueQuery.append("select ")
                  .append(idColumnName)
                  .append(", ")
                  .append(valueColumnName)
                  .append(" from ")
                  .append(tableName);

        try
        {
            Statement lookupValueStatement = connection.createStatement();
            
            ResultSet resultSet = lookupValueStatement.executeQuery(valueQuery.toString());

            while(resultSet.next())
            {
                LookupValue lookupValue = new LookupValue();
                Object id = resultSet.getObject(1);
                Object value = resultSet.getObject(2);
                // String.valueOf turns a SQL NULL into the four-character text "null", not a Java
                // null. Callers therefore see "null" for empty cells.
                lookupValue.setValue(String.valueOf(value));
                lookupValue.setId(String.valueOf(id));

                lookupValues.add(lookupValue);
            }
        }
        catch (SQLException ex)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.",ex);
        }
        // An empty table yields a zero-length array, never null.
        LookupValue[] values = new LookupValue[lookupValues.size()];
        values = lookupValues.toArray(values);
        return values;
    }    

    /**
     * Looks up the field domain whose query table matches tableName exactly; the comparison is
     * case-sensitive in SQL. Returns null when no domain references the table.
     */
    public LookupDomain retrieveLookupDomainForTable(String tableName, Connection connection) throws BaseTeamsException
    {
        StringBuffer domainQuery = new StringBuffer();
        LookupDomain lookupDomain = null;
        domainQuery.append("SELECT query_table_name, query_display_column_name AS value, query_join_column_name AS id, domain_id, datatype ");
        domainQuery.append("FROM meta_field_domains ");
        domainQuery.append("WHERE query_table_name = ? ");
        String tableNameString = "";
        try
        {
            PreparedStatement statement = connection.prepareStatement(domainQuery.toString());
            statement.setString(1, tableName);
            ResultSet resultSet = statement.executeQuery();
            // Only the first matching row is used. If several domains share a query table, which
            // one wins depends on the database's row order.
            if (resultSet.next())
            {
                tableNameString = resultSet.getString(1);
                String valueName = resultSet.getString(2);
                String idName = resultSet.getString(3);
                String domainId = resultSet.getString(4);
                String dataType = resultSet.getString(5);
                lookupDomain = new LookupDomain();
                // domain_id is read as a string and wrapped in a TeamsIdentifier; a NULL column
                // passes null to the constructor.
                lookupDomain.setDomainId(new TeamsIdentifier(domainId));
                lookupDomain.setQueryDisplayColumnName(valueName);
                lookupDomain.setQueryJoinColumnName(idName);
                lookupDomain.setQueryTableName(tableNameString);
                lookupDomain.setDatatype(dataType);
            }
            return lookupDomain;
        }
        catch (SQLException ex)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", ex);
        }

    }    
    
    /**
     * Retrieve a list of editable cascading lookup tables.
     *
     * @return A List of CascadingLookupTable objects.
     */
    private List<CascadingLookupTable> getEditableCascadingLookupDomainTablesOracle(StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>getEditableCascadingLookupDomainTablesOracle");

        Connection connection = context.getJDBCConnection();

        Map<String, Set<String>> primaryKeyMap =
                        getLookupPrimaryKeyColumnsOracle(connection);

        // Uses the Oracle (+) outer-join syntax on user_tables. Only tables listed in
        // CASCADING_TABLE_INCLUSIONS are returned, and names are compared upper-cased so the
        // inclusion list is case-insensitive. Column 1 must be the table name and column 2 the
        // object type, as loadEditableCascadingLookupTables expects.
        String tableListQuery =
                "select distinct utc.table_name, object_type, tablespace_name from user_tab_columns utc, " +
                "user_objects uo, user_tables ut " +
                "where uo.object_name  =  utc.table_name and uo.object_type = 'TABLE' " +
                "and  ut.table_name (+)= utc.table_name  and upper(ut.table_name) IN " +
                "(SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS ) " +
                "order by utc.table_name ";

        // The join to datatype_map drops any column whose data_type has no mapping row, so such
        // columns never appear in the result. The select-list order is the non-HANA layout read by
        // the loader.
        String tableQuery = "select column_name, nullable, data_type, char_length, "
                + " data_precision, data_scale, metadata_datatype from user_tab_columns, "
                + "datatype_map where table_name = ? and "
                + "datatype_map.database_datatype = data_type order by column_id";
       
        List<CascadingLookupTable> tableList = loadEditableCascadingLookupTables(context, tableListQuery, tableQuery,
                primaryKeyMap, session);
        log.trace("<<<getEditableCascadingLookupDomainTablesOracle");

        return tableList;
    }
    
    private List<CascadingLookupTable> getEditableCascadingLookupDomainTablesHana(StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>getEditableCascadingLookupDomainTablesHana");

        // The login user name, upper-cased, is used as the schema filter for both HANA queries
        // below.
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        Connection connection = context.getJDBCConnection();

        Map<String, Set<String>> primaryKeyMap =
                        getLookupPrimaryKeyColumnsHana(connection);

        // Column 1 is the object name and column 2 the object type, matching what the shared
        // loader reads.
        String tableListQuery = "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS WHERE SCHEMA_NAME = '" + dbuser + "' AND OBJECT_TYPE ='TABLE' AND OBJECT_NAME IN" 
                                + "(SELECT TABLE_NAME FROM TABLE_COLUMNS WHERE SCHEMA_NAME='" + dbuser + "' AND TABLE_NAME IN "
                                + "(SELECT UPPER(TABLE_NAME) FROM CASCADING_TABLE_INCLUSIONS)) ORDER BY OBJECT_NAME";

        // This query has two placeholders, one for the view branch and one for the table branch of
        // the UNION ALL. The loader binds both with the same table name when the database type is
        // HANA. Its column order differs from the other databases, so the loader has a
        // HANA-specific read path.
        String tableQuery = "SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME,POSITION FROM VIEW_COLUMNS COLS, DATA_TYPES DT_MAP "
                + "WHERE COLS.VIEW_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '" + dbuser + "' "
                + "UNION ALL SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME,POSITION FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP "
                + "WHERE COLS.TABLE_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '" + dbuser + "' ORDER BY POSITION";
        
        List<CascadingLookupTable> tableList = loadEditableCascadingLookupTables(context, tableListQuery, tableQuery,
                primaryKeyMap, session);
        log.trace("<<<getEditableCascadingLookupDomainTablesHana");


        return tableList;
    }
    
    
    /**
     * Retrieve a list of editable cascading lookup tables.
     *
     * @return A List of CascadingLookupTable objects.
     */
    private List<CascadingLookupTable> getEditableCascadingLookupDomainTablesSqlServer(StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>getEditableLookupDomainTablesSqlServer");

        Connection connection = context.getJDBCConnection();

        Map<String, Set<String>> primaryKeyMap =
                        getLookupPrimaryKeyColumnsSqlServer(connection);

        // Only base tables named in CASCADING_TABLE_INCLUSIONS are listed, compared
        // case-insensitively. Column 2, table_type, is never "VIEW" here, so every result is
        // marked as not a view.
        String tableListQuery = "select    distinct information_schema.columns.table_name, " +
                "table_type " +
                "from    information_schema.columns " +
                "inner join    information_schema.tables " +
                "on    information_schema.columns.table_name =    information_schema.tables.table_name   " +
                " where table_type = 'BASE TABLE' and    upper(information_schema.tables.table_name) " +
                "in (SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS) ";

        
        // As with Oracle, the datatype_map join hides columns with unmapped types. Rows are
        // ordered by ordinal_position so columns keep their declared order.
        String tableQuery = "select    column_name, is_nullable, data_type, character_maximum_length, " +
                "numeric_precision, numeric_scale, metadata_datatype " +
                "from    information_schema.columns, " +
                "datatype_map " +
                "where    table_name = ? and    " +
                "datatype_map.database_datatype = data_type " +
                "order by ordinal_position";      
       
        List<CascadingLookupTable> tableList = loadEditableCascadingLookupTables(context, tableListQuery, tableQuery,
                primaryKeyMap, session);

        log.trace("<<<getEditableLookupDomainTablesSqlServer");

        return tableList;
    }

    /**
     * Shared loader for all databases. It runs tableListQuery once, then runs tableQuery once per
     * listed table to build its columns. It then attaches the cascading elements and lookup values
     * for each table.
     */
    private List<CascadingLookupTable> loadEditableCascadingLookupTables(StorageContext context,
                                                                         String tableListQuery,
                                                                         String tableQuery,
                                                                         Map<String, Set<String>> primaryKeyMap,
                                                                         SecuritySession session)
            throws BaseTeamsException
    {
        List<CascadingLookupTable> tableList = new ArrayList<CascadingLookupTable>();

        Connection connection = context.getJDBCConnection();

        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;

        // Tracks whether the per-table result set is still open. Each result set is closed at the
        // end of its loop iteration and the flag is cleared. If an exception leaves the loop
        // early, the flag stays true and the finally block closes it.
        boolean tableResultSetNeedsClose = true;

        try
        {
            tableListStatement = connection.createStatement();

            tableListResultSet = tableListStatement.executeQuery(tableListQuery);

            // One prepared statement is reused for every table. Only its parameters change between
            // iterations.
            tableStatement = connection.prepareStatement(tableQuery);
            
            while(tableListResultSet.next())
            {
                // The name is upper-cased before it is used for the column query, the primary key
                // lookup and the cascading lookups. Keys in primaryKeyMap must be upper-case to
                // match.
                String tableName = tableListResultSet.getString(1).toUpperCase();
                String objectType = tableListResultSet.getString(2);

                if (log.isDebugEnabled())
                {
                    log.debug("====================================");
                    log.debug("Table Name ["+tableName+"], isView ["+
                            "VIEW".equals(objectType)+"].");
                }

                CascadingLookupTable lookupTable = new CascadingLookupTable();
                lookupTable.setTableName(tableName);
                lookupTable.setView("VIEW".equals(objectType));
                
                tableStatement.setString(1,tableName);
                // Only the HANA column query has a second placeholder. Binding index 2 on the
                // other databases would fail because their queries have one.
                if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
                {
                    tableStatement.setString(2,tableName);
                }

                tableResultSet = tableStatement.executeQuery();
                tableResultSetNeedsClose = true;    // make sure we close this query

                // Null when the table has no primary key entry; then no column is flagged as a
                // key.
                Set<String> primaryKeyColumnSet =
                        primaryKeyMap.get(tableName);

                List<DatabaseColumn> columnList =
                        new ArrayList<DatabaseColumn>();

                while(tableResultSet.next())
                {
                    DatabaseColumn databaseColumn = new DatabaseColumn();
                    
                    String columnName;
                    int dataLength;
                    String dataType;
                    int dataPrecision;
                    int dataScale;
                    // The column positions and the nullable encoding differ per database. HANA
                    // reports "TRUE", the others are tested against "YES". Any other value counts
                    // as not nullable.
                    if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
                    {
                        columnName = tableResultSet.getString(1);
                        dataType = tableResultSet.getString(2);
                        dataLength = tableResultSet.getInt(3);
                        String nullable = tableResultSet.getString(4);
                        dataScale = tableResultSet.getInt(5);
                        databaseColumn.setNullable("TRUE".equals(nullable));
                        // The HANA query returns no precision column, so 0 is passed to setSize.
                        dataPrecision = 0;
                    }
                    else
                    {
                        // Non-HANA column names are upper-cased so they match the primary key set.
                        // HANA names are compared as returned.
                        columnName = tableResultSet.getString(1).toUpperCase();
                        String nullable = tableResultSet.getString(2);
                        dataType = tableResultSet.getString(3);
                        dataLength = tableResultSet.getInt(4);
                        dataPrecision = tableResultSet.getInt(5);
                        dataScale = tableResultSet.getInt(6);
                        databaseColumn.setNullable("YES".equals(nullable));
                    }

                    databaseColumn.setColumnName(columnName);
                    databaseColumn.setPrecision(dataScale);

                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                    
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);
 
                    if (primaryKeyColumnSet != null &&
                        primaryKeyColumnSet.contains(columnName))
                    {
                        databaseColumn.setPrimaryKey(true);
                    }

                    columnList.add(databaseColumn);
                    if (log.isDebugEnabled())
                    {
                        log.debug("   Column Name ["+
                                databaseColumn.getColumnName()+"], Type ["+
                                databaseColumn.getDatabaseDatatype()+"], Size ["+
                                databaseColumn.getSize()+"], isNullable ["+
                                databaseColumn.isNullable()+"], isPrimaryKey ["+
                                databaseColumn.isPrimaryKey()+"] .");
                    }
                }

                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];

                columnArray = columnList.toArray(columnArray);

                lookupTable.setColumns(columnArray);

                // These run once per table against the same context, so the cost grows with the
                // number of included tables.
                Map<Integer, CascadingElement> elements =
                        CascadingGroupEntityStorageManager.getInstance().retrieveCascadingElementsMap(
                                lookupTable.getTableName(), context);
                lookupTable.setElements(elements);

                Map<Object, CascadingDomainValue> lookupValues =
                        CascadingGroupEntityStorageManager.getInstance().retrieveCascadingLookupValues(
                                lookupTable.getTableName(), true, context, session);
                lookupTable.setLookupValues(lookupValues);
                // add the lookup table to the list
                tableList.add(lookupTable);

                // Passing null as the statement closes only the result set and keeps the shared
                // prepared statement open for the next table.
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null,
                        tableResultSet);
                tableResultSetNeedsClose = false;
            }
        }
        catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.",e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            // The shared prepared statement is closed only here, after all tables are processed.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement,
                    null);
            if (tableResultSet != null && tableResultSetNeedsClose)
            {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null,
                        tableResultSet);
            }
        }
        return tableList;
    }

    /**
     * Builds a single cascading lookup table with its columns and lookup values, but no cascading
     * elements. Any database type not matched below is handled as SQL Server.
     */
    public CascadingLookupTable getCascadingLookupTableByName(String tableName, StorageContext context, SecuritySession session) throws BaseTeamsException
    {
         log.trace(">>>getLookupTableByName");

            DatabaseTable table = null;
            if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle )
            {
                table = getDatabaseTableByNameOracle(tableName,context);
            }
            else if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
            {
                table = getDatabaseTableByNamePostgresql(tableName,context);
            }
            else if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
            {
                table = getDatabaseTableByNameHana(tableName,context);
            }
            else
            {
                table = getDatabaseTableByNameSqlServer(tableName,context);
            }           
           
            CascadingLookupTable lookupTable = new CascadingLookupTable();
            // This dereferences table directly, so a null result from the per-database lookup
            // raises a NullPointerException here.
            lookupTable.setTableName(table.getTableName());
            lookupTable.setColumns(table.getColumns());
            // Always marked as not a view, whatever the underlying object is.
            lookupTable.setView(false);
            Map<Object, CascadingDomainValue> lookupValues =
                        CascadingGroupEntityStorageManager.getInstance().retrieveCascadingLookupValues(
                                lookupTable.getTableName(), true, context, session);
            lookupTable.setLookupValues(lookupValues);
            log.trace("<<<getLookupDomainTables");

        return lookupTable;
    }
    
    /**
     * Runs the named Hibernate query with a "tableName" parameter and returns the number of rows
     * it yields, or 0 if the list is null. The query must declare that named parameter.
     */
    public int getTableUsage(String query, String tableName, StorageContext storageContext) throws BaseTeamsException{
        log.trace(">>>getTableUsage");
        int count = 0;
        Session hiberSession = storageContext.getHibernateSession();
        try {
            Query q = hiberSession.getNamedQuery(query);
            q.setParameter("tableName", tableName);
            List entities = q.list();
            count = entities != null ? entities.size() : 0;
        }
        catch(HibernateException he) {
            throw new BaseTeamsException("message.error.metadata.admin.table.usage.query",
                    "Error running the query to check the usage of the table : "+he, he);
        }
        log.trace("<<<getTableUsage");
        return count;
    }

    public List<String> getExcludedLookupDomainIds(StorageContext context)
            throws BaseTeamsException
    {
        // Every row's domain_id is returned as-is. Duplicates and nulls are kept.
        String tableListQuery =
                "SELECT domain_id FROM excluded_domains";

        List<String> excludedDomainIds = new ArrayList<String>();
        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;

        Connection connection = context.getJDBCConnection();

         try
        {
            tableListStmt = connection.createStatement();

            tableListResultSet = tableListStmt.executeQuery(tableListQuery);

            while(tableListResultSet.next())
            {
                excludedDomainIds.add(tableListResultSet.getString(1));
            }
        }
        catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.",e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt,
                    tableListResultSet);
        }

        return excludedDomainIds;
    }

    /**
     * Retrieves the metadata model object types.
     *
     * @param connection the JDBC connection to query
     * @return A List of Strings object types
     * @throws BaseTeamsException if the query fails
     */
    public List<String> retrieveModelObjectTypes(Connection connection)
            throws BaseTeamsException
    {
        log.trace(">>>retrieveModelObjectTypes");

        List<String> modelObjectTypes =
            new ArrayList<String>();

        String query =
                "select object_type from model_object_types";

        Statement queryStmt = null;
        ResultSet resultSet = null;

         try
        {
            queryStmt = connection.createStatement();

            resultSet = queryStmt.executeQuery(query);

            while(resultSet.next())
            {
                String objectType = resultSet.getString(1);

                modelObjectTypes.add(objectType);

                if (log.isDebugEnabled())
                {
                    log.debug("Metadata model object_type [" + objectType + "].");
                }
            }
        }
        catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.",e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt,
                    resultSet);
        }

        log.trace("<<<retrieveModelObjectTypes");

        return modelObjectTypes;
    }

    /**
     * Retrieves the primary key columns of the tables that have a UOI_ID column,
     * keyed by table name.
     *
     * @param connection the JDBC connection to query
     * @return the primary key columns per table
     * @throws BaseTeamsException if the query fails
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsPostgresql(
                    Connection connection)
            throws BaseTeamsException
    {
        log.trace(">>>getPrimaryKeyColumnsPostgresql");

        Map<String, Set<String>> primaryKeyMap = null;

        // Limited to the public schema and to tables that have a UOI_ID column, matched
        // case-insensitively. Ordering by ordinal_position keeps composite key columns in key
        // order within each table.
        String primaryKeyQuery =
            "select kcu.table_name, kcu.column_name, tc.constraint_type" +
            " from information_schema.key_column_usage kcu," +
                    " information_schema.table_constraints tc," +
                    " information_schema.columns c " +
            " where kcu.table_schema='public'" +
                    " and kcu.constraint_name=tc.constraint_name" +
                    " and kcu.table_name=tc.table_name" +
                    " and c.table_name=tc.table_name" +
                    " and upper(c.column_name)='UOI_ID'" +
                    " and tc.constraint_type='PRIMARY KEY'" +
            " order by kcu.table_name, kcu.ordinal_position";

        primaryKeyMap = getPrimaryKeyMap(connection, primaryKeyQuery);

        log.trace("<<<getPrimaryKeyColumnsPostgresql");

        return primaryKeyMap;
    }

    /**
     * Retrieves the primary key columns of the included lookup tables,
     * keyed by table name.
     *
     * @param connection the JDBC connection to query
     * @return the primary key columns per table
     * @throws BaseTeamsException if the query fails
     */
    public Map<String, Set<String>> getLookupPrimaryKeyColumnsPostgresql(
                    Connection connection)
            throws BaseTeamsException
    {
        log.trace(">>>getLookupPrimaryKeyColumnsPostgresql");


        // Unlike the query above, this one is not limited to a schema. The table filter comes from
        // lookup_table_inclusions, compared case-insensitively, not from the cascading inclusion
        // table.
        String primaryKeyQuery =
            "select kcu.table_name, kcu.column_name, tc.constraint_type" +
            " from information_schema.key_column_usage kcu," +
                    " information_schema.table_constraints tc" +
            " where kcu.constraint_name=tc.constraint_name" +
                    " and kcu.table_name=tc.table_name" +
                    " and tc.constraint_type='PRIMARY KEY'" +
                    " and upper(tc.table_name) in (select upper(table_name) from lookup_table_inclusions)" +
            " order by kcu.table_name, kcu.ordinal_position";

         Map<String, Set<String>> primaryKeyMap =
                 getPrimaryKeyMap(connection, primaryKeyQuery);

        log.trace("<<<getLookupPrimaryKeyColumnsPostgresql");

        return primaryKeyMap;
    }

}
