package com.eldanex.server.metadata.admin.entity;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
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

public class MetadataAdminStorageManager
{
	/**
	 * Lists tables in the login user's schema that have a UOI_ID column and whose name appears,
	 * upper-cased, in METADATA_TABLE_INCLUSIONS. OBJECT_TYPE is restricted to 'TABLE', so views
	 * are never returned.
	 */
	private List<DatabaseTable> getEditableMetadataTablesHana(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>getEditableMetadataTablesHana");
		
		// The schema name is upper-cased to match the form HANA's catalog uses for unquoted
		// identifiers.
		String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
		
        String tableListQuery = "SELECT "
        								+ "OBJECT_NAME,OBJECT_TYPE "
        		+ "FROM "
        								+ "OBJECTS "
        		+ "WHERE "
        						+ "SCHEMA_NAME = '" + dbuser + "' AND "
        						+ "OBJECT_TYPE ="
        								+ "'TABLE' AND "
        						+ "OBJECT_NAME IN"
        								+ "(SELECT "
        										+ "TABLE_NAME "
        								+ "FROM "
        										+ "TABLE_COLUMNS "
        								+ "WHERE "
        										+ "SCHEMA_NAME='"+dbuser+"' "
        								+"AND COLUMN_NAME='UOI_ID' "
        								+"AND TABLE_NAME IN "
        										+"(SELECT UPPER(TABLE_NAME)"
        								+ " FROM "
        										+ "METADATA_TABLE_INCLUSIONS)) "
        		+ "ORDER BY "
        						+ "OBJECT_NAME";
        
        
        // This query uses two placeholders, and both are bound by the HANA branch of
        // retrieveDatabaseTablesWithAbstractDatatypes.
        String tableQuery = "SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME "+
        							"FROM VIEW_COLUMNS COLS, DATA_TYPES DT_MAP "+
			        				"WHERE COLS.VIEW_NAME = ? "+ 
			        				"AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME "+
			        				"AND COLS.SCHEMA_NAME = '"+dbuser+"' "+
    			        "UNION ALL SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME "+
    			        				"FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP "+
    			        				"WHERE COLS.TABLE_NAME = ? "+ 
    			        				"AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME "+
    			        				"AND COLS.SCHEMA_NAME = '"+dbuser+"'";
        
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithAbstractDatatypes(context.getJDBCConnection(),
				tableListQuery, tableQuery);		

		log.trace("<<<getEditableMetadataTablesHana");

		return tableList;
	}
	
	
	/**
	 * Builds one DatabaseTable per row of tableListQuery and runs tableQuery once per table to
	 * fill in its columns. The branch is chosen by DatabaseConfiguration.DB_TYPE, and any type
	 * other than Oracle, HANA or PostgreSQL takes the last branch. Tables come back in the order
	 * of the list query.
	 */
	private List<DatabaseTable> retrieveDatabaseTablesWithAbstractDatatypes(Connection connection, String tableListQuery, String tableQuery)
			throws BaseTeamsException
	{
		List<DatabaseTable> tableList = new ArrayList<DatabaseTable>();
        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;
        // This flag is true while a per-table column result set is open and false once it has been
        // closed in the loop. The finally block checks it so a result set is not closed twice,
        // while one left open by an exception is still closed.
        boolean tableResultSetNeedsClose = true;
        try
        {
        	// The dialect branches differ in the column order of both queries, so each query must
        	// match the branch it reaches. The HANA list query returns only name and type, so only
        	// the Oracle and PostgreSQL branches read a third, tablespace column.
        	if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
  	        Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsOracle(connection);
  	        
  	        tableListStatement = connection.createStatement();
  	        tableListResultSet = tableListStatement.executeQuery(tableListQuery);
  	        tableStatement = connection.prepareStatement(tableQuery);
  	        while (tableListResultSet.next()) {
  	            String tableNameStr = tableListResultSet.getString(1);
  	            String objectType = tableListResultSet.getString(2);
  	            String tableSpace = tableListResultSet.getString(3);

  	            if (log.isDebugEnabled()) {
  	                log.debug("===============================");
  	                log.debug("Table Name [" + tableNameStr + "], isView [" + "VIEW".equals(objectType) + "], Table Space [" + tableSpace + "].");
  	            }

  	            DatabaseTable databaseTable = new DatabaseTable();
  	            databaseTable.setTableName(tableNameStr);
  	            databaseTable.setTablespaceName(tableSpace);
  	            databaseTable.setView("VIEW".equals(objectType));

  	            tableStatement.setString(1, tableNameStr);

  	            tableResultSet = tableStatement.executeQuery();
  	            tableResultSetNeedsClose = true;

  	            // If the map has no entry for the table, the set is null and no column is marked
  	            // as a primary key.
  	            Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);

  	            List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
  	            while (tableResultSet.next()) {
  	                DatabaseColumn databaseColumn = new DatabaseColumn();

  	                String columnName = tableResultSet.getString(1);
  	                String dataType = tableResultSet.getString(2);
  	                int dataLength = tableResultSet.getInt(3);
  	                String nullable = tableResultSet.getString(4);
  	                int dataPrecision = tableResultSet.getInt(5);
  	                int dataScale = tableResultSet.getInt(6);

  	                databaseColumn.setNullable("YES".equals(nullable));
  	                databaseColumn.setColumnName(columnName);
  	                databaseColumn.setPrecision(dataScale);
  	                setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
  	                setAbstractDatatype(dataType, databaseColumn);
  	                databaseColumn.setDatabaseDatatype(dataType);

  	                if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName)) {
  	                    databaseColumn.setPrimaryKey(true);
  	                }

  	                columnList.add(databaseColumn);
  	                if (log.isDebugEnabled()) {
  	                    log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
  	                }
  	            }

  	            DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
  	            columnArray = columnList.toArray(columnArray);
  	            // The columns are kept in the order the column query returns them. A table with no
  	            // matching rows gets an empty array, not null.
  	            databaseTable.setColumns(columnArray);

  	            tableList.add(databaseTable);

  	            // Only the result set is closed here. The prepared statement is reused for every
  	            // table and is closed once, in the finally block.
  	            JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
  	            tableResultSetNeedsClose = false;
  	        }
  	      }else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA)) {
  	          Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsHana(connection);

  	          tableListStatement = connection.createStatement();
  	          tableListResultSet = tableListStatement.executeQuery(tableListQuery);
  	          tableStatement = connection.prepareStatement(tableQuery);
  	          while (tableListResultSet.next()) {
  	              String tableNameStr = tableListResultSet.getString(1);
  	              String objectType = tableListResultSet.getString(2);

  	              if (log.isDebugEnabled()) {
  	                  log.debug("===============================");
  	                  log.debug("Table Name [" + tableNameStr + "], isView [" + "VIEW".equals(objectType) + "].");
  	              }

  	              DatabaseTable databaseTable = new DatabaseTable();
  	              databaseTable.setTableName(tableNameStr);
  	              databaseTable.setView("VIEW".equals(objectType));

  	              tableStatement.setString(1, tableNameStr);
  	              // The HANA column query is a UNION ALL of VIEW_COLUMNS and TABLE_COLUMNS with
  	              // one placeholder in each half. Both placeholders get the same name: a view's
  	              // rows come from the first half and a table's rows from the second.
  	              tableStatement.setString(2, tableNameStr);
  	              tableResultSet = tableStatement.executeQuery();
  	              tableResultSetNeedsClose = true;

  	              Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);

  	              List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
  	              while (tableResultSet.next()) {
  	                  String columnName = tableResultSet.getString(1);
  	                  String dataType = tableResultSet.getString(2);
  	                  int dataLength = tableResultSet.getInt(3);
  	                  String nullable = tableResultSet.getString(4);
  	                  int dataScale = tableResultSet.getInt(5);

  	                  DatabaseColumn databaseColumn = new DatabaseColumn();
  	                  databaseColumn.setColumnName(columnName);
  	                  databaseColumn.setPrecision(dataScale);
  	                  // The HANA column query has no precision column, so 0 is passed in its
  	                  // place.
  	                  setSize(databaseColumn, dataType, dataScale, dataLength, 0);
  	                  setAbstractDatatype(dataType, databaseColumn);
  	                  databaseColumn.setDatabaseDatatype(dataType);
  	                  // HANA reports IS_NULLABLE as 'TRUE' or 'FALSE'; the other branches compare
  	                  // against 'YES'.
  	                  databaseColumn.setNullable("TRUE".equals(nullable));

  	                  if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName)) {
  	                      databaseColumn.setPrimaryKey(true);
  	                  }

  	                  columnList.add(databaseColumn);

  	                  if (log.isDebugEnabled()) {
  	                      log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
  	                  }
  	              }

  	              DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
  	              columnArray = columnList.toArray(columnArray);
  	              databaseTable.setColumns(columnArray);

  	              tableList.add(databaseTable);

  	              JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
  	              tableResultSetNeedsClose = false;
  	          }
  	      }else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql)) {
  	        Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsPostgresql(connection);
  	        
  	        tableListStatement = connection.createStatement();
  	        tableListResultSet = tableListStatement.executeQuery(tableListQuery);
  	        tableStatement = connection.prepareStatement(tableQuery);
  	      
  	        while (tableListResultSet.next()) {
  	            String tableNameStr = tableListResultSet.getString(1);
  	            // The name is upper-cased before it is logged, bound to the column query and used
  	            // as the primary key map key. The bind value, the lookup key and the stored table
  	            // name are therefore all in upper case.
  	            tableNameStr = tableNameStr.toUpperCase();
  	            String objectType = tableListResultSet.getString(2);
  	            String tableSpace = tableListResultSet.getString(3);

  	            if (log.isDebugEnabled()) {
  	                log.debug("===============================");
  	                log.debug("Table Name [" + tableNameStr + "], isView [" + "VIEW".equals(objectType) + "], Table Space [" + tableSpace + "].");
  	                
  	            }

  	            DatabaseTable databaseTable = new DatabaseTable();
  	            databaseTable.setTableName(tableNameStr);
  	            databaseTable.setTablespaceName(tableSpace);
  	            databaseTable.setView("VIEW".equals(objectType));

  	            tableStatement.setString(1, tableNameStr);

  	            tableResultSet = tableStatement.executeQuery();
  	            tableResultSetNeedsClose = true;

  	            Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);

  	            List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
  	            while (tableResultSet.next()) {
  	                DatabaseColumn databaseColumn = new DatabaseColumn();

  	                String columnName = tableResultSet.getString(1);
                    // The column name is upper-cased before the primary key check, so it matches
                    // in the same case as the table name above.
                    columnName = columnName.toUpperCase();
  	                String dataType = tableResultSet.getString(2);
  	                int dataLength = tableResultSet.getInt(3);
  	                String nullable = tableResultSet.getString(4);
  	                int dataPrecision = tableResultSet.getInt(5);
  	                int dataScale = tableResultSet.getInt(6);
  	                String abstractDataType = tableResultSet.getString(7);

  	                databaseColumn.setColumnName(columnName);
  	                databaseColumn.setPrecision(dataScale);
  	                setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
  	                setAbstractDatatype(dataType, databaseColumn);
  	                databaseColumn.setDatabaseDatatype(dataType);
  	                databaseColumn.setNullable("YES".equals(nullable));

  	                if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName)) {
  	                    databaseColumn.setPrimaryKey(true);
  	                }

  	                columnList.add(databaseColumn);
  	                if (log.isDebugEnabled()) {
  	                    log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
  	                }
  	            }

  	            DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
  	            columnArray = columnList.toArray(columnArray);
  	            databaseTable.setColumns(columnArray);

  	            tableList.add(databaseTable);

  	            JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
  	            tableResultSetNeedsClose = false;
  	        }
  	      }else {
  	        Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsSqlServer(connection);
  	        
  	        tableListStatement = connection.createStatement();
  	        tableListResultSet = tableListStatement.executeQuery(tableListQuery);
  	        tableStatement = connection.prepareStatement(tableQuery);
  	      
  	        while (tableListResultSet.next()) {
  	            String tableName = tableListResultSet.getString(1);
  	            String objectType = tableListResultSet.getString(2);

  	            if (log.isDebugEnabled()) {
  	                log.debug("====================================");
  	                log.debug("Table Name [" + tableName + "], isView [" + "VIEW".equals(objectType) + "].");
  	            }

  	            DatabaseTable databaseTable = new DatabaseTable();
  	            databaseTable.setTableName(tableName);
  	            databaseTable.setView("VIEW".equals(objectType));

  	            tableStatement.setString(1, tableName);

  	            tableResultSet = tableStatement.executeQuery();
  	            tableResultSetNeedsClose = true;

  	            Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

  	            List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
  	            while (tableResultSet.next()) {
  	                DatabaseColumn databaseColumn = new DatabaseColumn();

  	                String columnName = tableResultSet.getString(1);
  	                // In this branch nullable comes second and the data type third, unlike the
  	                // other branches.
  	                String nullable = tableResultSet.getString(2);
  	                String dataType = tableResultSet.getString(3);
  	                int dataLength = tableResultSet.getInt(4);
  	                int dataPrecision = tableResultSet.getInt(5);
  	                int dataScale = tableResultSet.getInt(6);
  	                String abstractDataType = tableResultSet.getString(7);

  	                databaseColumn.setColumnName(columnName);
  	                databaseColumn.setPrecision(dataScale);
  	                setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
  	                setAbstractDatatype(dataType, databaseColumn);
  	                databaseColumn.setDatabaseDatatype(dataType);
  	                databaseColumn.setNullable("YES".equals(nullable));

  	                if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName)) {
  	                    databaseColumn.setPrimaryKey(true);
  	                }

  	                columnList.add(databaseColumn);
  	                if (log.isDebugEnabled()) {
  	                    log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
  	                }
  	            }

  	            DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
  	            columnArray = columnList.toArray(columnArray);
  	            databaseTable.setColumns(columnArray);

  	            tableList.add(databaseTable);

  	            JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
  	            tableResultSetNeedsClose = false;
  	        }
  	      } 
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            // The list statement and the shared prepared statement are closed whether the loop
            // finished or failed.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);

            if (tableResultSet != null && tableResultSetNeedsClose) {
              JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
          }

      }

      return tableList;
	}
    
	/**
	 * Lists tables and views owned by the current Oracle user. When cascadingTable is true, only
	 * those named in CASCADING_TABLE_ELEMENTS.DOMAIN_TABLE_NAME are listed, compared upper-cased.
	 */
	public List<DatabaseTable> getAllLookupDomainTablesOracle(boolean cascadingTable, StorageContext context) throws BaseTeamsException {
	    log.trace(">>>getAllLookupDomainTablesOracle");
	    
	    String tableListQuery;
	    if (!cascadingTable) {
	        // The outer join to user_tables keeps views, which have no row there, and gives them a
	        // null tablespace.
	        tableListQuery = "select distinct utc.table_name, object_type, tablespace_name from user_tab_columns utc, user_objects uo, user_tables ut where uo.object_name  =  utc.table_name and uo.object_type  in ('TABLE', 'VIEW') and  ut.table_name (+)= utc.table_name  order by utc.table_name ";
	    } else {
	        tableListQuery = "select distinct utc.table_name, object_type, tablespace_name from user_tab_columns utc, user_objects uo, user_tables ut where uo.object_name  =  utc.table_name and uo.object_type  in ('TABLE', 'VIEW') and  utc.table_name in (select distinct upper(DOMAIN_TABLE_NAME) from CASCADING_TABLE_ELEMENTS) and  ut.table_name (+)= utc.table_name  order by utc.table_name ";
	    }
	    
		// Columns whose data_type has no row in datatype_map are dropped by the join.
		String tableQuery = "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
		
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
		
		log.trace("<<<getAllLookupDomainTablesOracle");
		return tableList;
	}
	
	/**
	 * Lists tables and views in the login user's HANA schema. When cascadingTable is true, only
	 * those named in CASCADING_TABLE_ELEMENTS are listed, with the same upper-case comparison as
	 * the Oracle version.
	 */
	public List<DatabaseTable> getAllLookupDomainTablesHana(boolean cascadingTable, StorageContext context) throws BaseTeamsException {
		log.trace(">>>getAllLookupDomainTablesHana");
		
		String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
		
		String tableListQuery;
		if (!cascadingTable) {
			tableListQuery = "SELECT "
					+				"OBJECT_NAME,OBJECT_TYPE "
					+"FROM "
							+"OBJECTS "
					+"WHERE "
							+"SCHEMA_NAME = '"+dbuser+"' "
					+"AND OBJECT_TYPE IN "+ " "
							+"('TABLE','VIEW') "
					+"ORDER BY OBJECT_NAME";
		} else {
			tableListQuery = "SELECT "
					+  "OBJECT_NAME,OBJECT_TYPE "
					+"FROM "
							+"OBJECTS "
					+"WHERE "
							+ "SCHEMA_NAME = '"+dbuser+"' "
					+"AND OBJECT_TYPE IN "+" "
							+ "('TABLE','VIEW') "
					+"AND OBJECT_NAME IN "
							+"(SELECT DISTINCT UPPER(DOMAIN_TABLE_NAME) FROM CASCADING_TABLE_ELEMENTS) "
					+"ORDER BY OBJECT_NAME";
		}
		
		// This is the same two-placeholder view/table UNION ALL as the editable-table query. Both
		// halves are bound to the same name, and only the half that matches the object's kind
		// returns rows.
		String tableQuery = "SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME "+
							"FROM VIEW_COLUMNS COLS, DATA_TYPES DT_MAP "+
							"WHERE COLS.VIEW_NAME = ? "+ 
							"AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME "+
							"AND COLS.SCHEMA_NAME = '"+dbuser+"' "+
				        "UNION ALL SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME "+
				        				"FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP "+
				        				"WHERE COLS.TABLE_NAME = ? "+ 
				        				"AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME "+
				        				"AND COLS.SCHEMA_NAME = '"+dbuser+"'";
							   		
		// The first argument is false here, as in the Oracle lookup query.
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
		
		log.trace("<<<getAllLookupDomainTablesHana");		
		return tableList;
	}
	
	private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);
}
