package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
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

public class MetadataAdminStorageManager
{
	private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

    /**
     * Builds one LookupTable per table listed in LOOKUP_TABLE_INCLUSIONS, with its columns and
     * current values. Any SQLException is rethrown as a BaseTeamsException with the message id
     * below, and the finally block closes every JDBC object opened here.
     */
    private List<LookupTable> getEditableLookupDomainTablesOracle(StorageContext context ) throws BaseTeamsException
    {
        log.trace(">>>getEditableLookupDomainTablesOracle");
        Connection connection = context.getJDBCConnection();
        // Primary key columns for all lookup tables are loaded once up front. Each table then
        // takes its set by name, so a table missing from the map gets no primary key flags.
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsOracle(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        // The (+) is an Oracle outer join on user_tables, so a row from user_tab_columns stays
        // even when user_tables has no matching row. DISTINCT then cuts the one-row-per-column
        // result down to one row per table.
        String tableListQuery = "select distinct utc.table_name, object_type, tablespace_name "
        +   "from user_tab_columns utc, user_objects uo, user_tables ut "
	    +   "where uo.object_name  =  utc.table_name "
	    +   "and uo.object_type = 'TABLE' "
	    +     "and  ut.table_name (+)= utc.table_name  "
	    +  "and upper(ut.table_name) IN (SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS ) " 
	    +   "order by utc.table_name ";
                        
        String tableQuery  = "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype " +
        "from user_tab_columns, datatype_map " +
        "where table_name = ? " +
        "and datatype_map.database_datatype = data_type ";
        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStmt = null;
        ResultSet tableResultSet = null;
        // Tracks whether the current per-table result set is still open. It is set once per table
        // and cleared after the close at the end of each pass, so the finally block only closes a
        // result set that an exception left open, never one already closed.
        boolean tableResultSetNeedsClose = true;
        try
        {
            tableListStmt = connection.createStatement();
            tableListResultSet = tableListStmt.executeQuery(tableListQuery);
            // One prepared statement is reused for every table; only its parameter changes per
            // pass.
            tableStmt = connection.prepareStatement(tableQuery);
            while (tableListResultSet.next())
            {
                String tableNameStr = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                String tableSpace = tableListResultSet.getString(3);

                if (log.isDebugEnabled())
                {
                    log.debug("===============================");
                    log.debug("Table Name ["+tableNameStr+"], isView ["+("VIEW".equals(objectType))+"], Table Space ["+tableSpace+"].");
                }
                LookupTable lookupTable = new LookupTable();
                lookupTable.setTableName(tableNameStr);
                lookupTable.setTablespaceName(tableSpace);
                lookupTable.setView("VIEW".equals(objectType));
                tableStmt.setString(1, tableNameStr);
                tableResultSet = tableStmt.executeQuery();
                tableResultSetNeedsClose = true;
                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);
                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
                while (tableResultSet.next())
                {
                    String columnName = tableResultSet.getString(1);
                    String dataType = tableResultSet.getString(2);
                    // getInt returns 0 for SQL NULL, so a column with no char_length, precision or
                    // scale arrives here as 0.
                    int dataLength = tableResultSet.getInt(3);
                    String nullable = tableResultSet.getString(4);
                    int dataPrecision = tableResultSet.getInt(5);
                    int dataScale = tableResultSet.getInt(6);
                    tableResultSet.getString(7);
                    DatabaseColumn databaseColumn = new DatabaseColumn();
                    databaseColumn.setColumnName(columnName);
                    databaseColumn.setPrecision(dataScale);
                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);
                    // Oracle reports nullability as 'Y' or 'N', and only 'Y' counts as nullable.
                    databaseColumn.setNullable("Y".equals(nullable));
                    if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName) )
                    {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);
                    if (log.isDebugEnabled())
                    {
                        log.debug("   Column Name ["+databaseColumn.getColumnName()+"], Type ["+databaseColumn.getDatabaseDatatype()+"], Size ["+databaseColumn.getSize()+"], isNullable ["+databaseColumn.isNullable()+"], isPrimaryKey ["+databaseColumn.isPrimaryKey()+"] .");
                    }
                }
                // id column first, value column second, any third column last
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                for(DatabaseColumn column : columnList)
                {
                	if(column.getColumnName().equalsIgnoreCase("id"))
                	{
                		columnArray[0] = column;
                	}else if(column.getColumnName().equalsIgnoreCase("value"))
                	{
                		columnArray[1] = column;
                	}	
                	else if(columnList.size() == 3)
                	{
                		columnArray[2] = column;
                	}
                }
                lookupTable.setColumns(columnArray);
                LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);
                // Closing here, rather than only in finally, keeps just one per-table result set
                // open at a time while the outer table list is still being read.
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId,"Sql Error.",e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt, tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
            if (tableResultSet != null && tableResultSetNeedsClose)
            {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
        log.trace("<<<getEditableLookupDomainTablesOracle");
        return tableList;
    }
    
    /**
     * HANA version of the Oracle listing. It lists only tables in the login user's schema,
     * upper-cased to match the catalog, that are named in LOOKUP_TABLE_INCLUSIONS.
     */
    private List<LookupTable> getEditableLookupDomainTablesHana(StorageContext context ) throws BaseTeamsException
    {
        log.trace(">>>getEditableLookupDomainTablesHana");
        Connection connection = context.getJDBCConnection();
        // HANA catalog names are compared in upper case, so the login user is upper-cased before
        // it is used as SCHEMA_NAME.
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsHana(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        String tableListQuery = "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS "
        					+"WHERE SCHEMA_NAME = '"+dbuser+ "'"
        						+ " AND OBJECT_TYPE ='TABLE' AND OBJECT_NAME IN (SELECT UPPER(TABLE_NAME) FROM LOOKUP_TABLE_INCLUSIONS)"
        							+" ORDER BY OBJECT_NAME";
        					
                        
        // The UNION ALL reads column data from both the view catalog and the table catalog, so the
        // statement takes two parameters, and both are the same object name.
        String tableQuery  = "SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME FROM VIEW_COLUMNS COLS, DATA_TYPES DT_MAP "+
        					"WHERE COLS.VIEW_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '"+dbuser+"'"+
        					" UNION ALL"+
        					" SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP "+
        					"WHERE COLS.TABLE_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '"+dbuser+"'";
        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStmt = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;
        try
        {
            tableListStmt = connection.createStatement();
            tableListResultSet = tableListStmt.executeQuery(tableListQuery);
            tableStmt = connection.prepareStatement(tableQuery);
            while (tableListResultSet.next())
            {
                String tableNameStr = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                if (log.isDebugEnabled())
                {
                    log.debug("===============================");
                    log.debug("Table Name ["+tableNameStr+"], isView ["+("VIEW".equals(objectType))+"].");
                }
                LookupTable lookupTable = new LookupTable();
                lookupTable.setTableName(tableNameStr);
                lookupTable.setView("VIEW".equals(objectType));
                tableStmt.setString(1, tableNameStr);
                // Both placeholders get the table name, one for each half of the union.
                tableStmt.setString(2, tableNameStr);
                tableResultSet = tableStmt.executeQuery();
                tableResultSetNeedsClose = true;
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
                    databaseColumn.setPrecision(dataScale);
                    // The HANA query fetches no precision, so 0 is passed in its place.
                    setSize(databaseColumn, dataType, dataScale, dataLength, 0);
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);
                    // HANA reports IS_NULLABLE as 'TRUE' or 'FALSE', unlike Oracle's 'Y' and 'N'.
                    databaseColumn.setNullable("TRUE".equals(nullable));
                    if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName) )
                    {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);
                    if (log.isDebugEnabled())
                    {
                        log.debug("   Column Name ["+databaseColumn.getColumnName()+"], Type ["+databaseColumn.getDatabaseDatatype()+"], Size ["+databaseColumn.getSize()+"], isNullable ["+databaseColumn.isNullable()+"], isPrimaryKey ["+databaseColumn.isPrimaryKey()+"] .");
                    }
                }
                // id column first, value column second, any third column last
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                for(DatabaseColumn column : columnList)
                {
                	if(column.getColumnName().equalsIgnoreCase("id"))
                	{
                		columnArray[0] = column;
                	}else if(column.getColumnName().equalsIgnoreCase("value"))
                	{
                		columnArray[1] = column;
                	}	
                	else if(columnList.size() == 3)
                	{
                		columnArray[2] = column;
                	}	
                }
                lookupTable.setColumns(columnArray);
                LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);
                // The per-table result set is closed on each pass, as in the Oracle version, and
                // the flag is cleared to match.
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId,"Sql Error.",e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt, tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
            if (tableResultSet != null && tableResultSetNeedsClose)
            {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
        log.trace("<<<getEditableLookupDomainTablesHana");
        return tableList;
    }

    /**
     * Builds lookup tables from field domains in meta_field_domains that point at a query table.
     * Tables listed in LOOKUP_TABLE_INCLUSIONS and domains listed in excluded_domains are left
     * out, so these tables never overlap the editable ones. The id and value column names come
     * from each domain rather than from fixed column names.
     */
    private List<LookupTable> getCustomLookupDomainTablesOracle(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getCustomLookupDomainTablesOracle");
        Connection connection = context.getJDBCConnection();
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsOracle(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        // One row per distinct combination of table, display column and join column. A table used
        // by domains with different column pairs can therefore appear more than once.
        String tableListQuery 
        = "SELECT DISTINCT mfd.query_table_name, object_type, tablespace_name,    mfd.query_display_column_name AS value, mfd.query_join_column_name AS id "
          +"FROM    user_tab_columns utc, user_objects uo, user_tables ut, meta_field_domains mfd WHERE    uo.object_name  =  utc.table_name "
          +"AND    uo.object_type = 'TABLE' AND    ut.table_name (+)= utc.table_name  AND    mfd.query_table_name = ut.table_name AND    "
          +"mfd.query_table_name IS NOT NULL AND    UPPER(ut.table_name) NOT IN (SELECT UPPER(table_name) FROM LOOKUP_TABLE_INCLUSIONS) "
          +"AND    UPPER(mfd.domain_id) NOT IN (SELECT domain_id FROM excluded_domains) ORDER BY mfd.query_table_name ";
      
                
        // Only the two columns a domain names are read, so at most two DatabaseColumns come back
        // per table.
        String tableQuery  = " SELECT column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype " +
                             " FROM     user_tab_columns, datatype_map " +
                             "    WHERE     table_name = ? AND " +
                             "    (column_name = ? OR  " +
                             "    column_name = ?) and " + 
                             "    datatype_map.database_datatype = data_type ";
        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStmt = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;
        try
        {
            tableListStmt = connection.createStatement();
            tableListResultSet = tableListStmt.executeQuery(tableListQuery);
            tableStmt = connection.prepareStatement(tableQuery);
            
            while (tableListResultSet.next())
            {
                String tableNameStr = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                String tableSpace = tableListResultSet.getString(3);
                String valueColumnName = tableListResultSet.getString(4);
                String idColumnName = tableListResultSet.getString(5);

                if (log.isDebugEnabled())
                {
                    log.debug("===============================");
                    log.debug("Table Name ["+tableNameStr+"], isView ["+("VIEW".equals(objectType))+"], Table Space ["+tableSpace+"].");
                }
                LookupTable lookupTable = new LookupTable();
                // Marks the table as custom so that its id and value columns are taken from the
                // domain, not from columns named "id" and "value".
                lookupTable.setCustomFormat(true);
                lookupTable.setTableName(tableNameStr);
                lookupTable.setTablespaceName(tableSpace);
                lookupTable.setView("VIEW".equals(objectType));
                tableStmt.setString(1, tableNameStr);
                // The parameter order must match the query: table name first, then the value
                // column, then the id column.
                tableStmt.setString(2, valueColumnName);
                tableStmt.setString(3, idColumnName);
                tableResultSet = tableStmt.executeQuery();
                tableResultSetNeedsClose = true;
                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);
                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
                while (tableResultSet.next())
                {
                    String columnName = tableResultSet.getString(1);
                    String dataType = tableResultSet.getString(2);
                    int dataLength = tableResultSet.getInt(3);
                    String nullable = tableResultSet.getString(4);
                    int dataPrecision = tableResultSet.getInt(5);
                    int dataScale = tableResultSet.getInt(6);
                    tableResultSet.getString(7);
                    DatabaseColumn databaseColumn = new DatabaseColumn();
                    databaseColumn.setColumnName(columnName);
                    databaseColumn.setPrecision(dataScale);
                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);
                    databaseColumn.setNullable("Y".equals(nullable));
                    if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName) )
                    {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);
                    if (log.isDebugEnabled())
                    {
                        log.debug("   Column Name ["+databaseColumn.getColumnName()+"], Type ["+databaseColumn.getDatabaseDatatype()+"], Size ["+databaseColumn.getSize()+"], isNullable ["+databaseColumn.isNullable()+"], isPrimaryKey ["+databaseColumn.isPrimaryKey()+"] .");
                    }
                }
                // id column first, value column second
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                for(DatabaseColumn column : columnList)
                {
                	if(column.getColumnName().equalsIgnoreCase(idColumnName))
                	{
                		columnArray[0] = column;
                	}else if(column.getColumnName().equalsIgnoreCase(valueColumnName))
                	{
                		columnArray[1] = column;
                	}	
                }
                lookupTable.setColumns(columnArray);
                // Values are read through the domain's own id and value column names rather than
                // the column array.
                LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName,connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId,"Sql Error.",e);
        }
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt, tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
            if (tableResultSet != null && tableResultSetNeedsClose)
            {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
        log.trace("<<<getCustomLookupDomainTablesOracle");
        return tableList;
    }
}
