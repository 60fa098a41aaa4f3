package com.eldanex.server.metadata.admin.entity;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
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

/**
 * Reads table and column descriptions from the database catalog and turns them into metadata admin
 * lookup and table objects. Separate methods handle HANA, Oracle and SQL Server, because each
 * catalog uses its own views and column names.
 */
public class MetadataAdminStorageManager
{
    private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

    /**
     * Builds one LookupTable for each custom lookup domain table in the login user's schema. A
     * table is skipped if it is listed in LOOKUP_TABLE_INCLUSIONS or if its domain is in
     * EXCLUDED_DOMAINS. Each table gets only its id and value columns, plus the values those
     * columns hold. Any SQLException is wrapped in a BaseTeamsException.
     */
    private List<LookupTable> getCustomLookupDomainTablesHana(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getCustomLookupDomainTablesHana");
        Connection connection = context.getJDBCConnection();
        // The key sets are loaded once before the loop. They are then looked up by the exact table
        // name the list query returns.
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsHana(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        // HANA catalog views store schema names in upper case, so the login user name is
        // upper-cased before it is compared with SCHEMA_NAME.
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        // The id and value column names come from META_FIELD_DOMAINS for each table. DISTINCT
        // removes repeated rows when several domains point at the same table with the same
        // columns.
        String tableListQuery =
                "SELECT DISTINCT MFD.QUERY_TABLE_NAME," +
                "OBJECT_TYPE," +
                "MFD.QUERY_DISPLAY_COLUMN_NAME AS VALUE, " +
                "MFD.QUERY_JOIN_COLUMN_NAME AS ID " +
                "FROM OBJECTS, META_FIELD_DOMAINS MFD " +
                "WHERE MFD.QUERY_TABLE_NAME = OBJECT_NAME AND OBJECT_TYPE='TABLE' AND SCHEMA_NAME='" + dbuser + "' " +
                "AND MFD.QUERY_TABLE_NAME IS NOT NULL " +
                "AND UPPER(OBJECT_NAME) NOT IN (SELECT UPPER(TABLE_NAME) FROM LOOKUP_TABLE_INCLUSIONS) " +
                "AND  UPPER(MFD.DOMAIN_ID) NOT IN (SELECT DOMAIN_ID FROM EXCLUDED_DOMAINS) " +
                "ORDER BY MFD.QUERY_TABLE_NAME ";
        // Restricts the columns to the two named in the domain definition, so at most two rows
        // come back for each table. The join to DATA_TYPES drops any column whose type name has no
        // entry there.
        String tableQuery =
                "SELECT DISTINCT(COLS.COLUMN_NAME), " +
                "COLS.DATA_TYPE_NAME, " +
                "COLS.LENGTH," +
                "COLS.IS_NULLABLE," +
                "COLS.SCALE, " +
                "CS_DATA_TYPE_NAME " +
                "FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP " +
                "WHERE COLS.TABLE_NAME = ? " +
                "AND (COLS.COLUMN_NAME =? OR COLS.COLUMN_NAME=?) " +
                "AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME " +
                "AND COLS.SCHEMA_NAME = '" + dbuser + "'";
        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStmt = null;
        ResultSet tableResultSet = null;
        // Records whether the current per-table result set is still open, so the finally block
        // closes it only if the loop left it open.
        boolean tableResultSetNeedsClose = true;
        try
        {
            tableListStmt = connection.createStatement();
            tableListResultSet = tableListStmt.executeQuery(tableListQuery);
            // The column query is prepared once and re-executed for each table with new
            // parameters.
            tableStmt = connection.prepareStatement(tableQuery);
            while (tableListResultSet.next())
            {
                String tableNameStr = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                String valueColumnName = tableListResultSet.getString(3);
                String idColumnName = tableListResultSet.getString(4);
                if (log.isDebugEnabled())
                {
                    log.debug("===============================");
                    log.debug("Table Name [" + tableNameStr + "], isView ["
                            + "VIEW".equals(objectType) + "].");
                }
                LookupTable lookupTable = new LookupTable();
                lookupTable.setCustomFormat(true);
                lookupTable.setTableName(tableNameStr);
                lookupTable.setView("VIEW".equals(objectType));
                tableStmt.setString(1, tableNameStr);
                tableStmt.setString(2, valueColumnName);
                tableStmt.setString(3, idColumnName);
                tableResultSet = tableStmt.executeQuery();
                // Set again for each table, because the previous table's result set was closed at
                // the end of its pass.
                tableResultSetNeedsClose = true;
                // A null set means the table has no primary key entry in the map, so none of its
                // columns are flagged as keys.
                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);
                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
                while (tableResultSet.next())
                {
                    String columnName = tableResultSet.getString(1);
                    String dataType = tableResultSet.getString(2);
                    int dataLength = tableResultSet.getInt(3);
                    String nullable = tableResultSet.getString(4);
                    int dataScale = tableResultSet.getInt(5);
                    DatabaseColumn databaseColumn = new DatabaseColumn();
                    databaseColumn.setColumnName(columnName);
                    // The precision field is filled from the scale value, not from a precision
                    // value.
                    databaseColumn.setPrecision(dataScale);
                    // HANA's query provides no separate numeric precision, so 0 is passed in its
                    // place.
                    setSize(databaseColumn, dataType, dataScale, dataLength, 0);
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);
                    // HANA reports IS_NULLABLE as 'TRUE' or 'FALSE'; any other value counts as not
                    // nullable.
                    databaseColumn.setNullable("TRUE".equals(nullable));
                    if (primaryKeyColumnSet != null &&
                            primaryKeyColumnSet.contains(columnName))
                    {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);
                    if (log.isDebugEnabled())
                    {
                        log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type ["
                                + databaseColumn.getDatabaseDatatype() + "], Size ["
                                + databaseColumn.getSize() + "], isNullable ["
                                + databaseColumn.isNullable() + "], isPrimaryKey ["
                                + databaseColumn.isPrimaryKey() + "] .");
                    }
                }
                // The id column goes first, the value column second
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                // The match is case-insensitive. If a returned column matches neither name, its
                // slot in the array stays null. Slot 1 also stays null when the id and value names
                // are the same column.
                for(DatabaseColumn column : columnList)
                {
                    if (column.getColumnName().equalsIgnoreCase(idColumnName))
                        columnArray[0] = column;
                    else if (column.getColumnName().equalsIgnoreCase(valueColumnName))
                        columnArray[1] = column;
                }
                lookupTable.setColumns(columnArray);
                LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName, connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);
                // Close the resultset
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                // The result set was closed just above, so the flag is cleared to stop the finally
                // block from closing it a second time.
                tableResultSetNeedsClose = false;
            }
        }
        catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            // Every SQL failure is reported under the same message id, with the SQLException as
            // the cause.
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt, tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
            if (tableResultSet != null && tableResultSetNeedsClose) JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
        }
        log.trace("<<<getEditableLookupDomainTablesHana");
        return tableList;
    }
    
    /**
     * Maps a native database type name to the abstract metadata type (NUMBER, CHARACTER or DATE),
     * using the configured DB_TYPE. Names are compared without regard to case. Any type not listed
     * is stored unchanged, so an Oracle NUMBER stays NUMBER and an unknown type such as BLOB
     * passes through as is.
     */
    private void setAbstractDatatype(String dataType, DatabaseColumn databaseColumn)
    {
    	if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle))
    	{
    		if(dataType.equalsIgnoreCase("NUMBER"))
		    {
    			databaseColumn.setMetadataDatatype(dataType);
		    }
		    else if(dataType.equalsIgnoreCase("VARCHAR2"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("CHAR"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("DATE"))
		    {
		    	databaseColumn.setMetadataDatatype("DATE");
		    }
		    else
		    {
			    databaseColumn.setMetadataDatatype(dataType);
		    }	
    	}
    	else if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA))
    	{
    		if(dataType.equalsIgnoreCase("DECIMAL"))
		    {
    			databaseColumn.setMetadataDatatype("NUMBER");
		    }
		    else if(dataType.equalsIgnoreCase("NVARCHAR"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("VARCHAR"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("STRING"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("TIMESTAMP"))
		    {
		    	databaseColumn.setMetadataDatatype("DATE");
		    }
		    else
		    {
			    databaseColumn.setMetadataDatatype(dataType);
		    }
    	}
    	else if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql))
    	{
    		// PostgreSQL catalog names are matched in their long form. For example, "character
    		// varying" maps to CHARACTER and "timestamp without time zone" maps to DATE.
    		if(dataType.equalsIgnoreCase("NUMERIC"))
		    {
    			databaseColumn.setMetadataDatatype("NUMBER");
		    }		    
		    else if(dataType.equalsIgnoreCase("character varying"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("bpchar"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("timestamp without time zone"))
		    {
		    	databaseColumn.setMetadataDatatype("DATE");
		    }
		    else
		    {
			    databaseColumn.setMetadataDatatype(dataType);
		    }
    	}
    	else
    	{
    		if(dataType.equalsIgnoreCase("NUMERIC"))
		    {
    			databaseColumn.setMetadataDatatype("NUMBER");
		    }
		    else if(dataType.equalsIgnoreCase("VARCHAR"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("NVARCHAR"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("CHAR"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("NCHAR"))
		    {
		    	databaseColumn.setMetadataDatatype("CHARACTER");
		    }
		    else if(dataType.equalsIgnoreCase("DATETIME"))
		    {
		    	databaseColumn.setMetadataDatatype("DATE");
		    }
		    else
		    {
			    databaseColumn.setMetadataDatatype(dataType);
		    }
    	} 	
    }

    /**
     * Returns a map from table name to its primary key columns for every table in the user's
     * schema that has a UOI_ID column. The query orders rows by key position, so the columns for
     * each table arrive in key order.
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsOracle(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetPrimaryKeyColumnsOracle");
        Map<String, Set<String>> primaryKeyMap = null;
        String primaryKeyQuery = "select uc.table_name, ucc.column_name " +
        		"from user_cons_columns ucc, " +
        			  "user_constraints uc, " +
        			  "user_tables ut, " +
        			  "user_tab_columns utc " +
        		"where uc.constraint_type  = 'P' " +
        		"and ucc.table_name      = uc.table_name " +
        		"and ucc.constraint_name = uc.constraint_name " +
        		"and ut.table_name       = uc.table_name " +
        		"and utc.table_name      = ut.table_name  " +
        		"and utc.column_name     = 'UOI_ID' " +
        		"order by uc.table_name, position";
        primaryKeyMap = getPrimaryKeyMap(connection, primaryKeyQuery);
        log.trace("<<<GetPrimaryKeyColumnsOracle");
        return primaryKeyMap;
    }
    
    /**
     * The HANA version of the UOI_ID primary key lookup. It is limited to the login user's schema,
     * which is matched in upper case.
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsHana(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetPrimaryKeyColumnsHana");
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        Map<String, Set<String>> primaryKeyMap = null;
        String primaryKeyQuery = 
        		"SELECT CON.TABLE_NAME," +
        		"CON.COLUMN_NAME " +
        		"FROM CONSTRAINTS CON " +
        		"WHERE SCHEMA_NAME='"+dbuser+"' AND IS_PRIMARY_KEY='TRUE' " +
        		"AND TABLE_NAME IN (SELECT TABLE_NAME FROM CONSTRAINTS " +
        		"WHERE SCHEMA_NAME='"+dbuser+"' AND COLUMN_NAME='UOI_ID') " +
        		"ORDER BY TABLE_NAME";
        primaryKeyMap = getPrimaryKeyMap(connection, primaryKeyQuery);
        log.trace("<<<GetPrimaryKeyColumnsHana");
        return primaryKeyMap;
    }
    
    /**
     * Like the UOI_ID lookup, but limited to tables named in LOOKUP_TABLE_INCLUSIONS. The
     * comparison is case-insensitive.
     */
    public Map<String, Set<String>> getLookupPrimaryKeyColumnsOracle(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetLookupPrimaryKeyColumnsOracle");
        String primaryKeyQuery = 
        		"select uc.table_name, ucc.column_name " +
        			"from user_cons_columns ucc, user_constraints uc, user_tables ut, user_tab_columns utc " +
        		    "where uc.constraint_type  = 'P' " +
        		    "and ucc.table_name      = uc.table_name " +
        		    "and ucc.constraint_name = uc.constraint_name " +
        		    "and ut.table_name       = uc.table_name " +
        		    "and utc.table_name      = ut.table_name  " +
        		    "and upper(ut.table_name) in (select upper(table_name) from lookup_table_inclusions) " +
        		    "order by uc.table_name, position";
        Map<String, Set<String>> primaryKeyMap = getPrimaryKeyMap(connection, primaryKeyQuery);
        log.trace("<<<GetLookupPrimaryKeyColumnsOracle");
        return primaryKeyMap;
    }
    
    /**
     * Only tables in LOOKUP_TABLE_INCLUSIONS that also have a UOI_ID constraint column are
     * included. The inclusion names are upper-cased before they are compared.
     */
    public Map<String, Set<String>> getLookupPrimaryKeyColumnsHana(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetLookupPrimaryKeyColumnsHana");
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        String primaryKeyQuery = 
        		"SELECT CON.TABLE_NAME," +
        				"CON.COLUMN_NAME " +
        		"FROM CONSTRAINTS CON " +
        		"WHERE SCHEMA_NAME='"+dbuser+"' AND IS_PRIMARY_KEY='TRUE' AND " +
        		   "TABLE_NAME IN (SELECT TABLE_NAME FROM CONSTRAINTS " +
        		   				   "WHERE SCHEMA_NAME='"+dbuser+"' AND " +
        		   				   "COLUMN_NAME='UOI_ID' AND " +
        		   				   "TABLE_NAME IN (SELECT UPPER(TABLE_NAME) FROM LOOKUP_TABLE_INCLUSIONS)) " +
        		"ORDER BY TABLE_NAME";
        Map<String, Set<String>> primaryKeyMap = getPrimaryKeyMap(connection, primaryKeyQuery);
        log.trace("<<<GetLookupPrimaryKeyColumnsHana");
        return primaryKeyMap;
    }

    /**
     * Lists every table or view that has a UOI_ID column, together with its columns and their
     * database type names.
     */
    public List<DatabaseTable> getAllMetadataTablesSqlServer(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>GetAllMetadataTablesSqlServer");
        String tableListQuery =
                "select " +
                "   information_schema.columns.table_name, " +
                "table_type " +
                "from " +
                "   information_schema.columns inner join " +
                "   information_schema.tables on " +
                "   information_schema.columns.table_name =" +
                "   information_schema.tables.table_name " +
                "where " +
                "   column_name = 'UOI_ID'";

        String tableQuery =
                "select " +
                        "   column_name, " +
                        "is_nullable, " +
                        "data_type, " +
                        "character_maximum_length, " +
                        "numeric_precision, " +
                        "numeric_scale, " +
                        "case when ((DATA_TYPE = 'nvarchar' or DATA_TYPE = 'varchar') and CHARACTER_MAXIMUM_LENGTH = -1 ) then 'CLOB' else metadata_datatype end as " +
                        "metadata_datatype " +
                        "from " +
                        "   information_schema.columns, " +
                        "datatype_map " +
                        "where " +
                        "   table_name = ? and " +
                        "   datatype_map.database_datatype = data_type ";
        List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
        log.trace("<<<GetAllMetadataTablesSqlServer");
        return tableList;
    }
    /**
     * Lists only the base tables with a UOI_ID column that are named in METADATA_TABLE_INCLUSIONS.
     * The name comparison is case-insensitive.
     */
    private List<DatabaseTable> getEditableMetadataTablesSqlServer(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>GetAllMetadataTablesSqlServer");
        String tableListQuery =
                "select " +
                        "   information_schema.columns.table_name, " +
                        "table_type " +
                        "from " +
                        "   information_schema.columns inner join " +
                        "   information_schema.tables on " +
                        "   information_schema.columns.table_name =" +
                        "   information_schema.tables.table_name " +
                        "where " +
                        "   column_name = 'UOI_ID' " +
                        " and " +
                        "   table_type = 'BASE TABLE' and " +
                        "   upper(information_schema.tables.table_name) in (SELECT upper(table_name) FROM METADATA_TABLE_INCLUSIONS) ";
        String tableQuery =
                "select " +
                        "   column_name, " +
                        "is_nullable, " +
                        "data_type, " +
                        "character_maximum_length, " +
                        "numeric_precision, " +
                        "numeric_scale, " +
                        "metadata_datatype " +
                        "from " +
                        "   information_schema.columns, " +
                        "datatype_map " +
                        "where " +
                        "   table_name = ? and " +
                        "   datatype_map.database_datatype = data_type ";
        List<DatabaseTable> tableList = retrieveDatabaseTablesWithAbstractDatatypes(context.getJDBCConnection(), tableListQuery, tableQuery);
        log.trace("<<<GetAllMetadataTablesSqlServer");
        return tableList;
    }

    /**
     * When cascadingTable is false, every table and view is listed. When it is true, only those
     * named as DOMAIN_TABLE_NAME in CASCADING_TABLE_ELEMENTS are listed, compared in upper case.
     */
    public List<DatabaseTable> getAllLookupDomainTablesSqlServer(boolean cascadingTable, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getAllLookupDomainTablesSqlServer");
        String tableListQuery;
        if (!cascadingTable){
            tableListQuery =
                "select " +
                "   distinct information_schema.columns.table_name, " +
                "table_type " +
                "from " +
                "   information_schema.columns inner join " +
                "   information_schema.tables on " +
                "   information_schema.columns.table_name =" +
                "   information_schema.tables.table_name ";
        }
        else
        {
                tableListQuery = "select " +
                "   distinct information_schema.columns.table_name, " +
                "table_type " +
                "from " +
                "   information_schema.columns inner join " +
                "   information_schema.tables on " +
                "   information_schema.columns.table_name =" +
                "   information_schema.tables.table_name " +
                "   where information_schema.columns.table_name in (select distinct upper(DOMAIN_TABLE_NAME) from CASCADING_TABLE_ELEMENTS) ";
                
        }
        String tableQuery =
                "select " +
                        "   column_name, " +
                        "is_nullable, " +
                        "data_type, " +
                        "character_maximum_length, " +
                        "numeric_precision, " +
                        "numeric_scale, " +
                        "metadata_datatype " +
                        "from " +
                        "   information_schema.columns, " +
                        "datatype_map " +
                        "where " +
                        "   table_name = ? and " +
                        "   datatype_map.database_datatype = data_type ";
        List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
        log.trace("<<<getAllLookupDomainTablesSqlServer");
        return tableList;
    }

    /**
     * Builds LookupTables for the base tables in LOOKUP_TABLE_INCLUSIONS. Each table's columns go
     * in a fixed order, and its values are loaded after the columns. Any SQLException is wrapped
     * in a BaseTeamsException.
     */
    private List<LookupTable> getEditableLookupDomainTablesSqlServer(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getEditableLookupDomainTablesSqlServer");
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        String tableListQuery =
                "select " +
                        "   distinct information_schema.columns.table_name, " +
                        "table_type " +
                        "from " +
                        "   information_schema.columns inner join " +
                        "   information_schema.tables on " +
                        "   information_schema.columns.table_name =" +
                        "   information_schema.tables.table_name " +
                        "   where table_type = 'BASE TABLE' and " +
                        "   upper(information_schema.tables.table_name) in (SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS) ";
        String tableQuery =
                "select " +
                        "   column_name, " +
                        "is_nullable, " +
                        "data_type, " +
                        "character_maximum_length, " +
                        "numeric_precision, " +
                        "numeric_scale, " +
                        "metadata_datatype " +
                        "from " +
                        "   information_schema.columns, " +
                        "datatype_map " +
                        "where " +
                        "   table_name = ? and " +
                        "   datatype_map.database_datatype = data_type ";

        Connection connection = context.getJDBCConnection();
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsSqlServer(connection);
        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;
        // Works the same way as the HANA method: the flag tracks whether the current table's
        // result set is still open for the finally block.
        boolean tableResultSetNeedsClose = true;
        try
        {
            // Get a list of all domain tables first. Loop through each item
            // in the result set.
            tableListStatement = connection.createStatement();
            tableListResultSet = tableListStatement.executeQuery(tableListQuery);
            tableStatement = connection.prepareStatement(tableQuery);
            while (tableListResultSet.next())
            {
                String tableName = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                if (log.isDebugEnabled())
                {
                    log.debug("====================================");
                    log.debug("Table Name [" + tableName + "], isView ["
                            + "VIEW".equals(objectType) + "].");
                }
                LookupTable lookupTable = new LookupTable();
                lookupTable.setTableName(tableName);
                lookupTable.setView("VIEW".equals(objectType));
                tableStatement.setString(1, tableName);
                tableResultSet = tableStatement.executeQuery();
                tableResultSetNeedsClose = true;
                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);
                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
                while (tableResultSet.next())
                {
                    String columnName = tableResultSet.getString(1);
                    String nullable = tableResultSet.getString(2);
                    String dataType = tableResultSet.getString(3);
                    int dataLength = tableResultSet.getInt(4);
                    // For SQL Server, precision and scale are read as separate values and both are
                    // passed to setSize.
                    int dataPrecision = tableResultSet.getInt(5);
                    int dataScale = tableResultSet.getInt(6);
                    tableResultSet.getString(7);
                    DatabaseColumn databaseColumn = new DatabaseColumn();
                    databaseColumn.setColumnName(columnName);
                    databaseColumn.setPrecision(dataScale);
                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                    setAbstractDatatype(dataType, databaseColumn);          
                    databaseColumn.setDatabaseDatatype(dataType);
                    // SQL Server's information_schema reports is_nullable as 'YES' or 'NO'.
                    databaseColumn.setNullable("YES".equals(nullable));
                    if (primaryKeyColumnSet != null &&
                            primaryKeyColumnSet.contains(columnName))
                    {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);
                    if (log.isDebugEnabled())
                    {
                        log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type ["
                                + databaseColumn.getDatabaseDatatype() + "], Size ["
                                + databaseColumn.getSize() + "], isNullable ["
                                + databaseColumn.isNullable() + "], isPrimaryKey ["
                                + databaseColumn.isPrimaryKey() + "] .");
                    }
                }
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                // Columns named id and value go in slots 0 and 1, ignoring case. Any other column
                // fills slot 2 only when the table has exactly three columns. Example: with
                // columns id, value and parent, parent lands in slot 2. With four columns, the
                // extra columns are not placed, and the slots left over stay null.
                for(DatabaseColumn column : columnList)
                {
                    if (column.getColumnName().equalsIgnoreCase("id"))
                        columnArray[0] = column;
                    else if (column.getColumnName().equalsIgnoreCase("value"))
                        columnArray[1] = column;
                    else if (columnList.size() == 3)
                        columnArray[2] = column;
                }
                lookupTable.setColumns(columnArray);
                // The values are read after the columns are set, because the lookup values are
                // loaded from the table described by those columns.
                LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);
                // Close the resultset
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                // Cleared after the explicit close so that the finally block does not close this
                // result set again.
                tableResultSetNeedsClose = false;
            }
        }
        catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
            if (tableResultSet != null && tableResultSetNeedsClose) JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
        }
        log.trace("<<<getEditableLookupDomainTablesSqlServer");
        return tableList;
    }

}
