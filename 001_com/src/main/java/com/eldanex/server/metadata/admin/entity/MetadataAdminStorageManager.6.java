package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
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

public class MetadataAdminStorageManager {

    private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

    /**
     * Builds a custom-format LookupTable, with its id and value columns and their lookup values,
     * for each lookup domain table in SQL Server. Any SQL failure is rethrown as
     * BaseTeamsException with the metadata admin SQL message id.
     */
    private List<LookupTable> getCustomLookupDomainTablesSqlServer(StorageContext context) throws BaseTeamsException {
    	log.trace(">>>getEditableLookupDomainTablesSqlServer");
     	List<LookupTable> tableList =  new ArrayList<LookupTable>();
        
    	// Lists each lookup domain table with its display (value) and join (id) column names. Only
    	// base tables are kept, and tables listed in LOOKUP_TABLE_INCLUSIONS and domains in
    	// excluded_domains are dropped. Table names are compared in upper case, so the exclusion
    	// is case-insensitive.
    	String tableListQuery = "select " 
			+	"   distinct meta_field_domains.query_table_name, table_type, " 
			+	"   meta_field_domains.query_display_column_name AS value, " 
			+	"meta_field_domains.query_join_column_name AS id " 
    		+	"from " 
    		+	"   information_schema.columns " 
        	+   "inner join " 
            +   "   information_schema.tables " 
            +   "on " 
            +   "   information_schema.columns.table_name = " 
            +   "   information_schema.tables.table_name " 
        	+   "inner join meta_field_domains "
            +   "on "
            +   "   meta_field_domains.query_table_name = information_schema.tables.table_name "
            + 	"where table_type = 'BASE TABLE' and " 
            +	"   meta_field_domains.query_table_name IS NOT NULL AND " 
            +	"   UPPER(information_schema.tables.table_name) NOT IN (SELECT UPPER(table_name) FROM LOOKUP_TABLE_INCLUSIONS) AND " 
            +	"   UPPER(meta_field_domains.domain_id) NOT IN (SELECT domain_id FROM excluded_domains) ";
       
    	// Reads only the id and value columns of one table. The inner join to datatype_map drops
    	// any column whose database type has no mapping.
    	String tableQuery =  "select " 
    					+	"   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype " 
                		+	"from " 
                		+	"   information_schema.columns, datatype_map " 
                		+	"where " 
                		+ 	"    table_name = ? AND " 
                		+	"    (column_name = ? OR " 
                		+	"     column_name = ?) "
                		+	"and "
                		+	"   datatype_map.database_datatype = data_type ";
        Connection connection = context.getJDBCConnection();

    	// Primary key columns are loaded once for all tables, keyed by table name, so the lookup
    	// per table is a map access and not a query.
    	Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsSqlServer(connection);
    	Statement tableListStatement = null;
    	ResultSet tableListResultSet = null;
    	PreparedStatement tableStatement = null;
    	ResultSet tableResultSet = null;
    	// Tracks whether the per-table result set is still open. Each loop pass closes it and
    	// clears the flag, so the finally block only closes it again when an exception left it
    	// open mid-iteration.
    	boolean tableResultSetNeedsClose = true;
    	try {
    		tableListStatement = connection.createStatement();

    		tableListResultSet = tableListStatement.executeQuery(tableListQuery);
    		tableStatement = connection.prepareStatement(tableQuery);

    		//For each lookup domain table
    		while (tableListResultSet.next()) {
    			String tableName = tableListResultSet.getString(1);
    			String objectType = tableListResultSet.getString(2);
    			String valueColumnName = tableListResultSet.getString(3);
    			String idColumnName = tableListResultSet.getString(4);

    			if (log.isDebugEnabled()) {
    				log.debug("====================================");
    				log.debug("Table Name [" + tableName + "], isView [" + "VIEW".equals(objectType) + "].");
    			}

    			LookupTable lookupTable = new LookupTable();
    			lookupTable.setCustomFormat(true);
    			lookupTable.setTableName(tableName);
    			lookupTable.setView("VIEW".equals(objectType));

    			//For each table

    			tableStatement.setString(1, tableName);
    			tableStatement.setString(2, valueColumnName);
    			tableStatement.setString(3, idColumnName);
    			tableResultSet = tableStatement.executeQuery();
    			tableResultSetNeedsClose = true;

    			// A null set means the table has no primary key entry, and then no column is
    			// marked as a key.
    			Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);
    			List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
    			//For each column of that table type
    			while (tableResultSet.next()) {
    				String columnName = tableResultSet.getString(1);
    				String nullable = tableResultSet.getString(2);
    				String dataType = tableResultSet.getString(3);
              		int dataLength = tableResultSet.getInt(4);
              		int dataPrecision = tableResultSet.getInt(5);
              		int dataScale = tableResultSet.getInt(6);
              		// Column 7 is read but the result is not used.
              		tableResultSet.getString(7);

              		DatabaseColumn databaseColumn = new DatabaseColumn();
              		databaseColumn.setColumnName(columnName);
              		// Precision is set from the scale value (column 6), not from
              		// numeric_precision; setSize receives both.
              		databaseColumn.setPrecision(dataScale);
              		this.setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
              		
              		setAbstractDatatype(dataType, databaseColumn);
              		databaseColumn.setDatabaseDatatype(dataType);
              		// information_schema reports nullable columns as 'YES'.
              		databaseColumn.setNullable("YES".equals(nullable));
              		if (primaryKeyColumnSet != null) {
              			if (primaryKeyColumnSet.contains(columnName)) {
              				databaseColumn.setPrimaryKey(true);
              			}
              		}
              		columnList.add(databaseColumn);
              		if (log.isDebugEnabled()) {
              			log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
              		}
              	}

    			//Add columns to Lookup Table: id column first, value column second
    			DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
    			for (DatabaseColumn column : columnList) {
    				// The id column always goes to slot 0 and the value column to slot 1, whatever
    				// order the column query returns them in. If the id and value names are the
    				// same, only slot 0 is filled; if a column's data type has no row in
    				// datatype_map, fewer columns are returned and the array may be too short for
    				// index 1, or a slot may stay null.
    				if (column.getColumnName().equals(idColumnName)) {
    					columnArray[0] = column;
    				}
    				else if (column.getColumnName().equals(valueColumnName)) {
    					columnArray[1] = column;
    				}
    			}
    			lookupTable.setColumns(columnArray);

    			// The lookup values are read with the same connection after the columns are set,
    			// so they reflect the id and value column names from this row.
    			LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName, connection);
    			lookupTable.setLookupValues(lookupValues);
    			tableList.add(lookupTable);

    			// The per-table result set is closed here on every pass, because the prepared
    			// statement is reused for the next table and the following executeQuery would
    			// otherwise replace it while it is still open.
    			JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
    			tableResultSetNeedsClose = false;
    		}
    	} catch (SQLException e) {
    		String msgId = "message.error.metadata.admin.sql";
    		throw new BaseTeamsException(msgId, "Sql Error.", e);
    	} finally {
    		JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
    		// The prepared column statement is shared by all tables, so it is closed once here and
    		// not inside the loop.
    		JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
    		if (tableResultSet != null && tableResultSetNeedsClose) {
    			JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
    		}
    	}

    	log.trace("<<<getEditableLookupDomainTablesSqlServer");	
    	return tableList;
    }
    
    /**
     * Returns the SQL Server table with the given name and all of its mapped columns, or null when
     * no such table exists. If several rows match, the last one wins, because databaseTable is
     * replaced on each pass.
     */
    public DatabaseTable getDatabaseTableByNameSqlServer(String tableName, StorageContext context) throws BaseTeamsException {
    	log.trace(">>>getDatabaseTableByNameSqlServer");

    	DatabaseTable databaseTable = null;

    	String tableListQuery = "select " 
            + "information_schema.tables.table_name, table_type " 
            + "from information_schema.tables " 
            + "where information_schema.tables.table_name = ? ";

    	// Matches columns by table_name only, without a schema, so same-named tables in other
    	// schemas add their columns to the result.
    	String tableQuery =  "select " 
            +	"   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype " 
            +	"from " 
            +	"   information_schema.columns, datatype_map " 
            +	"where " 
            + 	"   table_name = ? and " 
            +	"   datatype_map.database_datatype = data_type ";          

    	Connection connection = context.getJDBCConnection();

    	Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsSqlServer(connection);
    	PreparedStatement tableListStatement = null;
    	ResultSet tableListResultSet = null;
    	PreparedStatement tableStatement = null;
    	ResultSet tableResultSet = null;
    	boolean tableResultSetNeedsClose = true;
    	try {
    		tableListStatement = connection.prepareStatement(tableListQuery);
    		tableListStatement.setString(1, tableName);
    		tableListResultSet = tableListStatement.executeQuery();
    		tableStatement = connection.prepareStatement(tableQuery);
    		//For each table
    		while (tableListResultSet.next()) {
    			String name = tableListResultSet.getString(1);
    			String objectType = tableListResultSet.getString(2);

    			if (log.isDebugEnabled()) {
    				log.debug("====================================");
    				log.debug("Table Name [" + tableName + "], isView [" + "VIEW".equals(objectType) + "].");
    			}
    			List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
    			if(name != null) {
    				//For each table
    				databaseTable = new DatabaseTable();
    				// The name passed in by the caller is stored, not the name returned by the
    				// query.
    				databaseTable.setTableName(tableName);
    				databaseTable.setView("VIEW".equals(objectType));
    				
    				//Get all columns for table
    				tableStatement.setString(1, tableName);
    				tableResultSet = tableStatement.executeQuery();
    				tableResultSetNeedsClose = true;
    				Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);
    				//For each column of that table type
    				while (tableResultSet.next()) {
    					String columnName = tableResultSet.getString(1);
    					String nullable = tableResultSet.getString(2);
    					String dataType = tableResultSet.getString(3);
    					int dataLength = tableResultSet.getInt(4);
    					int dataPrecision = tableResultSet.getInt(5);
    					int dataScale = tableResultSet.getInt(6);
    					tableResultSet.getString(7);

    					DatabaseColumn databaseColumn = new DatabaseColumn();
    					databaseColumn.setColumnName(columnName);
    					databaseColumn.setDatabaseDatatype(dataType);
      		                databaseColumn.setPrecision(dataScale);
                              		
    					this.setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
    					setAbstractDatatype(dataType, databaseColumn);
    					databaseColumn.setDatabaseDatatype(dataType);
    					databaseColumn.setNullable("YES".equals(nullable));
    					if (primaryKeyColumnSet != null) {
    						if (primaryKeyColumnSet.contains(columnName)) {
    							databaseColumn.setPrimaryKey(true);
    						}
    					}
    					columnList.add(databaseColumn);
    					if (log.isDebugEnabled()) {
    						log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
    					}
    				}
	
    				//Add columns to table
    				DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
    				columnArray = columnList.toArray(columnArray);
    				databaseTable.setColumns(columnArray);

    				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
    				tableResultSetNeedsClose = false;
    			}
    		}
    	} catch (SQLException e) {
    		String msgId = "message.error.metadata.admin.sql";
    		throw new BaseTeamsException(msgId, "Sql Error.", e);
    	} finally {
    		JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
    		JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
    		if (tableResultSet != null && tableResultSetNeedsClose) {
    			JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
    		}
    	}
    	log.trace("<<<getDatabaseTableByNameSqlServer");
        return databaseTable;
    }

    /**
     * Returns the Oracle table with the given name from the current user's schema (user_tables),
     * or null when it is not found. Views are never matched, because object_type is limited to
     * 'TABLE', so isView is always false here.
     */
    public DatabaseTable getDatabaseTableByNameOracle(String tableName, StorageContext context) throws BaseTeamsException {
    	log.trace(">>>getDatabaseTableByNameOracle");
        
        //Look up the table with the given name
        String tableListQuery = "SELECT "
	        + "   ut.table_name, object_type, tablespace_name "
	        + "FROM "
	        + "   user_objects uo, user_tables ut "
	        + "WHERE "
	        + "   uo.object_name  =  ut.table_name "
	        + "AND "
	        + "   uo.object_type  = 'TABLE' "
	        + "AND "
	        + "   ut.table_name = ? "
	        + "ORDER BY ut.table_name ";               

        DatabaseTable databaseTable = null;
        
    	// Column length comes from char_length, the length in characters, rather than data_length.
    	String tableQuery = "select column_name, nullable, data_type, char_length, data_precision, data_scale, metadata_datatype " 
            + "from user_tab_columns, datatype_map " 
            + "where table_name = ? and " 
            + "datatype_map.database_datatype = data_type ";

        Connection connection = context.getJDBCConnection();

        Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsOracle(connection);

        PreparedStatement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;

        try {
      		tableListStatement = connection.prepareStatement(tableListQuery);
    		tableListStatement.setString(1, tableName);
    		tableListResultSet = tableListStatement.executeQuery();
    		
      		tableStatement = connection.prepareStatement(tableQuery);

        	//For each table
        	while (tableListResultSet.next()) {  
        		String name = tableListResultSet.getString(1);
      			String objectType = tableListResultSet.getString(2);
      			
      			if (log.isDebugEnabled()) {
	      			log.debug("====================================");
	      			log.debug("Table Name [" + tableName + "], isView [" + "VIEW".equals(objectType) + "].");
      			}
      			List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
      			if(name!=null)
      			{
      				//For each table
      				databaseTable = new DatabaseTable();
      				databaseTable.setTableName(tableName);
      				databaseTable.setView("VIEW".equals(objectType));

      				//Get all columns for table
      				tableStatement.setString(1, tableName);
      				tableResultSet = tableStatement.executeQuery();
      				tableResultSetNeedsClose = true;
      				Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);
      				//For each column of that table type
      				while (tableResultSet.next()) {
      					String columnName = tableResultSet.getString(1);
      					String nullable = tableResultSet.getString(2);
      					String dataType = tableResultSet.getString(3);
      					int dataLength = tableResultSet.getInt(4);
      					int dataPrecision = tableResultSet.getInt(5);
      					int dataScale = tableResultSet.getInt(6);
      					tableResultSet.getString(7);
    
      					DatabaseColumn databaseColumn = new DatabaseColumn();
      					databaseColumn.setColumnName(columnName);
      					databaseColumn.setDatabaseDatatype(dataType);
      					databaseColumn.setPrecision(dataScale);
      					
      					this.setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
      					setAbstractDatatype(dataType, databaseColumn);
      					databaseColumn.setDatabaseDatatype(dataType);
      					//Oracle reports nullable columns as 'Y'
      					databaseColumn.setNullable("Y".equals(nullable));
	              		
      					if (primaryKeyColumnSet != null) {
      						if (primaryKeyColumnSet.contains(columnName)) {
      							databaseColumn.setPrimaryKey(true);
      						}
      					}
      					columnList.add(databaseColumn);
      					if (log.isDebugEnabled()) {
      						log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
      					}
      					
      				}

      				//Add columns to table
      				DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
      				columnArray = columnList.toArray(columnArray);
      				databaseTable.setColumns(columnArray);
      				
      				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
      				tableResultSetNeedsClose = false;
      			}
        	}
        }
        
        catch (SQLException e) {
        	String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
   			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
   			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
   			if (tableResultSet != null && tableResultSetNeedsClose) {
   				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
   			}
   		}
        log.trace("<<<getDatabaseTableByNameOracle");
        return databaseTable;  
    }
   
    
    /**
     * Returns the HANA table with the given name in the login user's schema, or null when it is
     * not found. The schema name comes from the database login user in upper case and is
     * concatenated into the SQL text, while the table name is bound as a parameter.
     */
    public DatabaseTable getDatabaseTableByNameHana(String tableName, StorageContext context) throws BaseTeamsException {
    	log.trace(">>>getDatabaseTableByNameHana");
        String dbuser=DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
		String tableListQuery = "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS"
       		 +" WHERE OBJECT_TYPE='TABLE'"
       		 +" AND SCHEMA_NAME='"+dbuser+"'"
       		 +" AND OBJECT_NAME=?"; 
 		DatabaseTable databaseTable = null;
 
 		// Combines view columns and table columns through UNION ALL, so both parameters take the
 		// same name. If a view and a table share that name, their columns are merged into one
 		// list.
 		String tableQuery = "SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME FROM VIEW_COLUMNS COLS, DATA_TYPES DT_MAP "
 			+ "WHERE COLS.VIEW_NAME = ? AND "
 			+ "COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '"+dbuser+"' "
 			+ "UNION ALL "
 			+ "SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME "
 			+ "FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP "
 			+ "WHERE COLS.TABLE_NAME = ? AND "
 			+ "COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '"+dbuser+"'";
 
        Connection connection = context.getJDBCConnection();

 		Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsHana(connection);
       PreparedStatement tableListStatement = null;
       ResultSet tableListResultSet = null;
       PreparedStatement tableStatement = null;
       ResultSet tableResultSet = null;
       boolean tableResultSetNeedsClose = true;

       try {
     		tableListStatement = connection.prepareStatement(tableListQuery);
     		tableListStatement.setString(1, tableName);
     		tableListResultSet = tableListStatement.executeQuery();
     	
       		tableStatement = connection.prepareStatement(tableQuery);

       		//For each table
       		while (tableListResultSet.next()) {  
       			String name = tableListResultSet.getString(1);
       			String objectType = tableListResultSet.getString(2);
     	      			if (log.isDebugEnabled()) {
         			log.debug("====================================");
         			log.debug("Table Name [" + tableName + "], isView [" + "VIEW".equals(objectType) + "].");
       			}
       			List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
       			if(name != null){
       				//For each table
       				databaseTable = new DatabaseTable();
       				databaseTable.setTableName(tableName);
       				databaseTable.setView("VIEW".equals(objectType));

       				//Get all columns for table (view columns and table columns)
       				tableStatement.setString(1, tableName);
       				tableStatement.setString(2, tableName);
       				tableResultSet = tableStatement.executeQuery();
 	              		tableResultSetNeedsClose = true;
         				Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

 	              		//For each column of that table type
 	              		while (tableResultSet.next()) {
 	              			// The column order here differs from the SQL Server and Oracle
 	              			// queries: name, type, length, nullable, scale.
 	              			String columnName = tableResultSet.getString(1);
 	              			String dataType = tableResultSet.getString(2);
 	              			int dataLength = tableResultSet.getInt(3);
 	              			String nullable = tableResultSet.getString(4);  
 	              			int dataScale = tableResultSet.getInt(5);

 	              			DatabaseColumn databaseColumn = new DatabaseColumn();
 	              			databaseColumn.setColumnName(columnName);
 	              		    databaseColumn.setDatabaseDatatype(dataType);
 	              			databaseColumn.setPrecision(dataScale);
	                              		
 	              			// HANA supplies no separate precision, so 0 is passed.
 	              			this.setSize(databaseColumn, dataType, dataScale, dataLength, 0);
 	              			setAbstractDatatype(dataType, databaseColumn);
 	              			databaseColumn.setDatabaseDatatype(dataType);
 	              			// HANA reports nullable columns as 'TRUE'.
 	              			databaseColumn.setNullable("TRUE".equals(nullable));
 	              			if (primaryKeyColumnSet != null) {
             					if (primaryKeyColumnSet.contains(columnName)) {
             						databaseColumn.setPrimaryKey(true);
             					}
             				}
 	              			columnList.add(databaseColumn);
 	              			if (log.isDebugEnabled()) {
 	              				log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size [" + databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] .");
 	              			}
 	              		}
  
 	              		//Add columns to table
 	              		DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
 	              		columnArray = columnList.toArray(columnArray);
 	              		databaseTable.setColumns(columnArray);

 	              		JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
 	              		tableResultSetNeedsClose = false;
       			}
       		}
     	}
     	catch (SQLException e) {
     		String msgId = "message.error.metadata.admin.sql";
     		throw new BaseTeamsException(msgId, "Sql Error.", e);
     	} finally {
     		JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
     		JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
     		if (tableResultSet != null && tableResultSetNeedsClose) {
     			JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
     		}
     	}
     	log.trace("<<<getDatabaseTableByNameHana");
     	return databaseTable;  
     }
    
    
    /**
     * Maps each table name to its primary key column names, keeping only tables that also have a
     * column named UOI_ID. Results are ordered by table name.
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsSqlServer(Connection connection) throws BaseTeamsException {
    	log.trace(">>>GetPrimaryKeyColumnsSqlServer");
    	Map<String, Set<String>> primaryKeyMap = null;
    	
    	String primaryKeyQuery  = " select " 
            + "   information_schema.constraint_column_usage.table_name, " 
            + "   information_schema.constraint_column_usage.column_name " 
    		+ "from " 
    		+ "   information_schema.constraint_column_usage " 
    		+ "inner join " 
    		+ "   information_schema.table_constraints " 
    		+ "on " 
    		+ "   (information_schema.constraint_column_usage.table_name= " 
    		+ "   information_schema.table_constraints.table_name " 
    		+ "   and " 
    		+ "   information_schema.constraint_column_usage.constraint_name= "
    		+ "   information_schema.table_constraints.constraint_name)"
    		+ "inner join " 
    		+ "   information_schema.columns " 
    		+ "on " 
    		+ "   information_schema.constraint_column_usage.table_name=information_schema.columns.table_name where " 
    		+ "   information_schema.table_constraints.constraint_type='PRIMARY KEY' " 
    		+ "   AND " 
    		+ "   information_schema.columns.column_name='UOI_ID' order by " 
    		+ "   information_schema.constraint_column_usage.table_name";  
    					
    	log.trace("<<<GetPrimaryKeyColumnsSqlServer");
    	// The query is run by getPrimaryKeyMap, and this method returns that result unchanged.
    	primaryKeyMap = getPrimaryKeyMap(connection, primaryKeyQuery);
    	
    	log.trace("<<<GetPrimaryKeyColumnsSqlServer");
    	return primaryKeyMap;
    }
    

}
