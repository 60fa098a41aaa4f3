package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages database table and lookup metadata on PostgreSQL: loads tables,
 * columns and lookup values, and builds primary key maps.
 */
public class MetadataAdminStorageManager {

	private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

	public DatabaseTable getDatabaseTableByNamePostgresql(
			String tableName,
			StorageContext context) throws BaseTeamsException {

		log.trace(">>>getDatabaseTableByNamePostgresql");
		DatabaseTable databaseTable = null;

		// Matches the name without regard to case and only among base tables in the public schema.
		// If nothing matches, the method returns null.
		String tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace  " +
				"from information_schema.tables tables, pg_tables pgtables " +
				"where tables.table_name=pgtables.tablename and tables.table_schema='public' and tables.table_type='BASE TABLE' " +
				"and upper(tables.table_name)=upper(?) ";
		
		// The inner join with datatype_map means columns whose database type has no mapping entry
		// are silently left out of the table.
		String tableQuery = "select cols.column_name, cols.is_nullable, " +
				"cols.data_type, cols.character_maximum_length, " +
				"cols.numeric_precision, cols.numeric_scale, " +
				"dt_map.metadata_datatype " +
				"from information_schema.columns cols, datatype_map dt_map " +
				"where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		Connection connection = context.getJDBCConnection();
		
		// primary keys
		Map<String, Set<String>> primaryKeyMap = null;
		// Primary keys are loaded once for the whole call. The map is keyed by upper-cased table
		// name, and each set holds upper-cased column names.
		primaryKeyMap = getPrimaryKeyColumnsPostgresql(connection);

		PreparedStatement tableListStatement = null;
		ResultSet tableListResultSet = null;
		PreparedStatement tableStatement = null;
		ResultSet tableResultSet = null;
		// Tracks whether the current column result set is still open. The loop clears it after
		// closing each set, so the finally block closes a set only when an exception left it open.
		boolean tableResultSetNeedsClose = true;
		try {

			// get all tables codes.
			tableListStatement = connection.prepareStatement(tableListQuery);
			tableListStatement.setString(1, tableName);
			tableListResultSet = tableListStatement.executeQuery();

			// prepare the column statement once and execute it multiple times
			tableStatement = connection.prepareStatement(tableQuery);

			// The name is matched without regard to case, so more than one row can come back. Each
			// row replaces databaseTable, and the last one is returned.
			while (tableListResultSet.next()) {

				String name = tableListResultSet.getString(1);
				name = name.toUpperCase();
				String objectType = tableListResultSet.getString(2);

				if (log.isDebugEnabled()) {
					log.debug("====================================");
					log.debug("Table Name [" + tableName + "], "
							+ "isView [" + ("VIEW".equals(objectType)) + "]." );
				}

				List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
				if (name != null) {

					databaseTable = new DatabaseTable();
					databaseTable.setTableName(tableName);
					databaseTable.setView("VIEW".equals(objectType));

					// load the columns
					tableStatement.setString(1, tableName);
					tableResultSet = tableStatement.executeQuery();
					tableResultSetNeedsClose = true;

					Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

					while (tableResultSet.next()) {
						String columnName = tableResultSet.getString(1);
						columnName = columnName.toUpperCase();

						String nullable = tableResultSet.getString(2);
						String dataType = tableResultSet.getString(3);
						// getInt returns 0 for SQL NULL, so a length, precision or scale that does
						// not apply to the type reads as 0.
						int dataLength = tableResultSet.getInt(4);
						int dataPrecision = tableResultSet.getInt(5);
						int dataScale = tableResultSet.getInt(6);
						// the mapped metadata datatype is read but not used
						tableResultSet.getString(7);

						DatabaseColumn databaseColumn = new DatabaseColumn();
						databaseColumn.setColumnName(columnName);
						databaseColumn.setDatabaseDatatype(dataType);
						databaseColumn.setPrecision(dataScale);
						setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
						setAbstractDatatype(dataType, databaseColumn);
						// The database type is set again after setSize and setAbstractDatatype, so
						// it holds the raw type whatever those calls did.
						databaseColumn.setDatabaseDatatype(dataType);
						databaseColumn.setNullable("YES".equals(nullable));

						// A table with no primary key entry gives a null set, and none of its
						// columns is marked as a key.
						if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName)) {
							databaseColumn.setPrimaryKey(true);
						}

						columnList.add(databaseColumn);

						if (log.isDebugEnabled()) {
							log.debug("   Column Name [" + databaseColumn.getColumnName() + "], "
									+ "Type [" + databaseColumn.getDatabaseDatatype() + "], "
									+ "Size [" + databaseColumn.getSize() + "], "
									+ "isNullable [" + databaseColumn.isNullable() + "], "
									+ "isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] ." );
						}
					}

					DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
					columnArray = columnList.toArray(columnArray);
					databaseTable.setColumns(columnArray);

					// Close each table's column result set before the next table reuses the
					// prepared statement.
					JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
					tableResultSetNeedsClose = false;
				}

			}

		}
		catch (SQLException e) {
			// Every SQLException is wrapped with the same message id, and the original is kept as
			// the cause.
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(
					tableListStatement, tableListResultSet);
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
			// Closes the column result set only if an exception interrupted the loop before it was
			// closed there; otherwise the same set would be closed twice.
			if (tableResultSet != null && tableResultSetNeedsClose) {
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
			}
		}

		log.trace("<<<getDatabaseTableByNamePostgresql");
		return databaseTable;
	}
	
	public List<DatabaseTable> getAllLookupDomainTablesPostgresql(boolean cascadingTable, StorageContext context)
			throws BaseTeamsException {

		log.trace(">>>getAllLookupDomainTablesPostgresql");
		String tableListQuery = null;
		
		// Plain lookup domains list every public base table and view. The cascading variant
		// restricts this to tables named in CASCADING_TABLE_ELEMENTS and adds the schema as a
		// fourth column.
		if(!cascadingTable) {
		tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace "
				+ "from information_schema.tables tables LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename "
				+ "where tables.table_type in ('BASE TABLE', 'VIEW') " 
				+ "and tables.table_schema " + " = 'public' "
				+ "order by tables.table_name ";
		}
		else {
			tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace, tables.table_schema "
					+ "from information_schema.tables tables LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename "
					+ "where tables.table_type in ('BASE TABLE', 'VIEW') " 
					+ "and tables.table_schema" + "='public' "
					+ "and upper(tables.table_name) in (select distinct upper(DOMAIN_TABLE_NAME) from CASCADING_TABLE_ELEMENTS) "
					+ "order by tables.table_name ";
		}
		
		// Column order here is name, type, length, nullable, precision, scale. This differs from
		// the query in getDatabaseTableByNamePostgresql, so the readers of this result must use
		// these positions.
		String tableQuery = "select cols.column_name, " +
				"cols.data_type, cols.character_maximum_length, cols.is_nullable, " +
				"cols.numeric_precision, cols.numeric_scale, " +
				"dt_map.metadata_datatype " +
				"from information_schema.columns cols, datatype_map dt_map " +
				"where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
				
		log.trace("<<<getAllLookupDomainTablesPostgresql");
		return tableList;
	}

	private List<LookupTable> getCustomLookupDomainTablesPostgresql(StorageContext context) throws BaseTeamsException {
		log.trace(">>>getCustomLookupDomainTablesPostgresql");

		Connection connection = context.getJDBCConnection();
		
		// primary keys
		Map<String, Set<String>> primaryKeyMap = null;
		// Loaded once for all lookup tables. Keys and column names are upper-cased, which matches
		// the upper-cased table and column names used for the lookups below.
		primaryKeyMap = getLookupPrimaryKeyColumnsPostgresql(connection);

		List<LookupTable> tableList = new ArrayList<LookupTable>();
		// Custom lookup tables are those named by field domains that are not in
		// LOOKUP_TABLE_INCLUSIONS and whose domain is not excluded. Each row carries the display
		// and join column names used as value and id.
		String tableListQuery = "SELECT DISTINCT mfd.query_table_name, tables.table_type, pgtables.tablespace, "
				+ "mfd.query_display_column_name AS value, mfd.query_join_column_name AS id "
				+ "FROM meta_field_domains mfd inner join information_schema.tables on upper(mfd.query_table_name)=upper(tables.table_name) "
				+ "left outer join pg_tables pgtables on tables.table_name=pgtables.tablename "
				+ "WHERE tables.table_type = 'BASE TABLE' AND mfd.query_table_name IS NOT NULL "
				+ "AND upper(tables.table_name) NOT IN (SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS) "
				+ "AND upper(mfd.domain_id) NOT IN (SELECT upper(domain_id) FROM excluded_domains) "
				+ "ORDER BY mfd.query_table_name";

		// Fetches only the two columns given by the domain, the display and the join column. The
		// join with datatype_map drops any column whose type has no mapping.
		String tableQuery = "select cols.column_name, cols.data_type, cols.character_maximum_length, cols.is_nullable," 
				+ "cols.numeric_precision, cols.numeric_scale, dt_map.metadata_datatype from information_schema.columns cols, datatype_map dt_map where upper(cols.table_name) = upper(?) and ( upper(cols.column_name) = upper(?) OR upper(cols.column_name)=upper(?)) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		Statement tableListStmt = null;
		ResultSet tableListResultSet = null;

		PreparedStatement tableStmt = null;
		ResultSet tableResultSet = null;
		boolean tableResultSetNeedsClose = true;
		try {

			// get all tables codes.
			tableListStmt = connection.createStatement();
			tableListResultSet = tableListStmt.executeQuery(tableListQuery);

			// prepare the column statement once and execute it multiple times
			tableStmt = connection.prepareStatement(tableQuery);

			while (tableListResultSet.next()) {

				String tableNameStr = tableListResultSet.getString(1);
				tableNameStr = tableNameStr.toUpperCase();
				String objectType = tableListResultSet.getString(2);
				String tableSpace = tableListResultSet.getString(3);
				String valueColumnName = tableListResultSet.getString(4);
				String idColumnName = tableListResultSet.getString(5);

				if (log.isDebugEnabled()) {
					log.debug("===============================");
					log.debug("Table Name [" + tableNameStr + "], "
							+ "isView [" + ("VIEW".equals(objectType)) + "], "
							+ "Table Space [" + tableSpace + "]." );
				}

				LookupTable lookupTable = new LookupTable();
				lookupTable.setCustomFormat(true);
				lookupTable.setTableName(tableNameStr);
				lookupTable.setTablespaceName(tableSpace);
				lookupTable.setView("VIEW".equals(objectType));

				// load the columns
				tableStmt.setString(1, tableNameStr);
				// Parameter order has to follow the query: table name, then value column, then id
				// column.
				tableStmt.setString(2, valueColumnName);
				tableStmt.setString(3, idColumnName);
				tableResultSet = tableStmt.executeQuery();
				tableResultSetNeedsClose = true;

				// The name is upper-cased, so it matches the upper-cased keys in the primary key
				// map.
				Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);

				List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
				while (tableResultSet.next()) {
					String columnName = tableResultSet.getString(1);
					columnName = columnName.toUpperCase();

					String dataType = tableResultSet.getString(2);
					int dataLength = tableResultSet.getInt(3);
					String nullable = tableResultSet.getString(4);
					int dataPrecision = tableResultSet.getInt(5);
					int dataScale = tableResultSet.getInt(6);
					// the mapped metadata datatype is read but not used
					tableResultSet.getString(7);

					DatabaseColumn databaseColumn = new DatabaseColumn();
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
						log.debug("   Column Name [" + databaseColumn.getColumnName() + "], "
								+ "Type [" + databaseColumn.getDatabaseDatatype() + "], "
								+ "Size [" + databaseColumn.getSize() + "], "
								+ "isNullable [" + databaseColumn.isNullable() + "], "
								+ "isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] ." );
					}
				}

				DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
				
				for (DatabaseColumn column : columnList) {
					
					// The id column always goes to slot 0 and the value column to slot 1, whatever
					// order the column query returned them in; the array is sized from the rows
					// found, so it has two slots when both columns match.
					if(column.getColumnName().equalsIgnoreCase(idColumnName)) {
						columnArray[0] = column;
					}
					else if(column.getColumnName().equalsIgnoreCase(valueColumnName)) {
						columnArray[1] = column;
					}

				}
				
				lookupTable.setColumns(columnArray);

				// Values are read with the domain's own id and value column names, not with fixed
				// names.
				LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName, connection);
				lookupTable.setLookupValues(lookupValues);

				tableList.add(lookupTable);

				// Close this table's column result set here so the shared statement can run again
				// for the next table.
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
				tableResultSetNeedsClose = false;
			}

		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt, tableListResultSet);
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
			if (tableResultSet != null && tableResultSetNeedsClose) {
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
			}
		}
		log.trace("<<<getEditableLookupDomainTablesPostgresql");
		return tableList;
	}
	
	private List<LookupTable> getEditableLookupDomainTablesPostgresql(StorageContext context) throws BaseTeamsException {
		log.trace(">>>getEditableLookupDomainTablesPostgresql");

		Connection connection = context.getJDBCConnection();
		
		// primary keys
		Map<String, Set<String>> primaryKeyMap = null;
		// Loaded once for all lookup tables. Keys and column names are upper-cased, which matches
		// the upper-cased table and column names used for the lookups below.
		primaryKeyMap = getLookupPrimaryKeyColumnsPostgresql(connection);

		List<LookupTable> tableList = new ArrayList<LookupTable>();
		
		// Editable lookup tables are exactly the public base tables listed in
		// LOOKUP_TABLE_INCLUSIONS, matched without regard to case.
		String tableListQuery = "select distinct tables.table_name, tables.table_type, pgtables.tablespace " +
				"from information_schema.tables tables LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename " +
				"where tables.table_type = 'BASE TABLE' " + "and upper(tables.table_name) in (SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS) " +
				"and tables.table_schema " + " = 'public' " + "order by tables.table_name ";

		String tableQuery = "select cols.column_name, cols.data_type, cols.character_maximum_length, cols.is_nullable, " +
				"cols.numeric_precision, cols.numeric_scale, dt_map.metadata_datatype from information_schema.columns cols, datatype_map dt_map where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		Statement tableListStmt = null;
		ResultSet tableListResultSet = null;

		PreparedStatement tableStmt = null;
		ResultSet tableResultSet = null;
		boolean tableResultSetNeedsClose = true;
		try {

			// get all tables codes.
			tableListStmt = connection.createStatement();
			tableListResultSet = tableListStmt.executeQuery(tableListQuery);

			// prepare the column statement once and execute it multiple times
			tableStmt = connection.prepareStatement(tableQuery);

			while (tableListResultSet.next()) {

				String tableNameStr = tableListResultSet.getString(1);
				tableNameStr = tableNameStr.toUpperCase();
				String objectType = tableListResultSet.getString(2);
				String tableSpace = tableListResultSet.getString(3);
				if (log.isDebugEnabled()) {
					log.debug("===============================");
					log.debug("Table Name [" + tableNameStr + "], "
							+ "isView [" + ("VIEW".equals(objectType)) + "], "
							+ "Table Space [" + tableSpace + "]." );
				}

				LookupTable lookupTable = new LookupTable();
				lookupTable.setTableName(tableNameStr);
				lookupTable.setTablespaceName(tableSpace);
				lookupTable.setView("VIEW".equals(objectType));

				// load the columns
				tableStmt.setString(1, tableNameStr);
				tableResultSet = tableStmt.executeQuery();
				tableResultSetNeedsClose = true;

				// The name is upper-cased, so it matches the upper-cased keys in the primary key
				// map.
				Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);

				List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
				while (tableResultSet.next()) {
					String columnName = tableResultSet.getString(1);
					columnName = columnName.toUpperCase();

					String dataType = tableResultSet.getString(2);
					int dataLength = tableResultSet.getInt(3);
					String nullable = tableResultSet.getString(4);
					int dataPrecision = tableResultSet.getInt(5);
					int dataScale = tableResultSet.getInt(6);
					// the mapped metadata datatype is read but not used
					tableResultSet.getString(7);

					DatabaseColumn databaseColumn = new DatabaseColumn();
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
						log.debug("   Column Name [" + databaseColumn.getColumnName() + "], "
								+ "Type [" + databaseColumn.getDatabaseDatatype() + "], "
								+ "Size [" + databaseColumn.getSize() + "], "
								+ "isNullable [" + databaseColumn.isNullable() + "], "
								+ "isPrimaryKey [" + databaseColumn.isPrimaryKey() + "] ." );
					}
				}

				DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
				
				for (DatabaseColumn column : columnList) {
					
					// Editable lookup tables are laid out by fixed names: ID in slot 0, VALUE in
					// slot 1, and any third column in slot 2. A third column is placed only when
					// the table has exactly three columns.
					if(column.getColumnName().equalsIgnoreCase("ID")) {
						columnArray[0] = column;
					}
					else if(column.getColumnName().equalsIgnoreCase("VALUE")) {
						columnArray[1] = column;
					}
					else if (columnList.size() == 3){
						columnArray[2] = column;
					}

				}
				lookupTable.setColumns(columnArray);

				LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
				lookupTable.setLookupValues(lookupValues);

				tableList.add(lookupTable);

				// Close this table's column result set here so the shared statement can run again
				// for the next table.
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
				tableResultSetNeedsClose = false;
			}

		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt, tableListResultSet);
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
			if (tableResultSet != null && tableResultSetNeedsClose) {
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
			}
		}
		log.trace("<<<getEditableLookupDomainTablesPostgresql");
		return tableList;
	}

	private List<CascadingLookupTable> getEditableCascadingLookupDomainTablesPostgresql(
			StorageContext context, SecuritySession session) throws BaseTeamsException {
		log.trace(">>>getEditableCascadingLookupDomainTablesPostgresql");

		Connection connection = context.getJDBCConnection();
		
		// primary keys
		Map<String, Set<String>> primaryKeyMap = null;
		// Loaded once and passed to the cascading loader, so primary keys are not queried again
		// for each table.
		primaryKeyMap = getLookupPrimaryKeyColumnsPostgresql(connection);

		// Cascading editable tables are the public base tables listed in
		// CASCADING_TABLE_INCLUSIONS.
		String tableListQuery = "select distinct tables.table_name, tables.table_type, pgtables.tablespace " +
				"from information_schema.tables tables LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename " +
				"where tables.table_type = 'BASE TABLE' "
				+ "and upper(tables.table_name) in (SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS) " +
				"and tables.table_schema  = 'public' " +
				"order by tables.table_name ";
		
		// Rows are ordered by ordinal_position, so the cascading loader sees the columns in table
		// definition order.
		String tableQuery = "select cols.column_name, cols.is_nullable, " +
				"cols.data_type, cols.character_maximum_length, " +
				"cols.numeric_precision, cols.numeric_scale, " +
				"dt_map.metadata_datatype " +
				"from information_schema.columns cols, datatype_map dt_map " +
				"where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype) order by ordinal_position" ;


		List<CascadingLookupTable> tableList = loadEditableCascadingLookupTables(context, tableListQuery,
				tableQuery, primaryKeyMap, session);
		
		log.trace("<<<getEditableCascadingLookupDomainTablesPostgresql");
		return tableList;
	}


	private List<DatabaseTable> getEditableMetadataTablesPostgresql(StorageContext context) throws BaseTeamsException {
		log.trace(">>>getEditableMetadataTablesPostgresql");

		// Only tables that have a UOI_ID column and are listed in METADATA_TABLE_INCLUSIONS count
		// as editable metadata tables.
		String tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace  " +
				"from information_schema.tables tables INNER JOIN information_schema.columns cols on tables.table_name=cols.table_name " +
				"LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename " +
				"where upper(cols.column_name)='UOI_ID' and tables.table_type='BASE TABLE' "
				+ "and upper(tables.table_name) in (SELECT upper(table_name) FROM METADATA_TABLE_INCLUSIONS) "
				+ "order by tables.table_name";
				
		String tableQuery = "select cols.column_name, " +
				"cols.data_type, cols.character_maximum_length, cols.is_nullable, " +
				"cols.numeric_precision, cols.numeric_scale, " +
				"dt_map.metadata_datatype " +
				"from information_schema.columns cols, datatype_map dt_map " +
				"where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		/// Get Metadata Table Abstract Datatypes
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithAbstractDatatypes(
				context.getJDBCConnection(), tableListQuery, tableQuery);
		
		log.trace("<<<getEditableMetadataTablesPostgresql");
		return tableList;
	}



	/**
	 * Builds a map from upper-cased table name to its set of upper-cased primary key column names.
	 * The query must return the table in column 1 and the column in column 2. A composite key
	 * collects several columns under one table, duplicate rows collapse in the set, and an empty
	 * result gives an empty map.
	 */
	private Map<String, Set<String>> getPrimaryKeyMap(Connection connection, String primaryKeyQuery)
	throws BaseTeamsException {

		Statement primaryKeyStmt = null;
		ResultSet primaryKeyResultSet = null;
		Map<String, Set<String>> primaryKeyMap = new HashMap<String, Set<String>>();
		try {


			// get all primary keys codes.
			primaryKeyStmt = connection.createStatement();
			primaryKeyResultSet = primaryKeyStmt.executeQuery(primaryKeyQuery);

			while (primaryKeyResultSet.next()) {

				String tableName = primaryKeyResultSet.getString(1);
				// A null table or column name in the result would throw here, because toUpperCase
				// is called without a check.
				tableName = tableName.toUpperCase();

				String columnName = primaryKeyResultSet.getString(2);
				columnName = columnName.toUpperCase();

				if (log.isDebugEnabled()) {
					log.debug("Primary Key - "
							+ "Table [" + tableName + "], "
							+ "Column [" + columnName + "]." );
				}

				Set<String> columnSet = primaryKeyMap.get(tableName);
				if (columnSet == null) {
					columnSet = new HashSet<String>();
					columnSet.add(columnName);
					primaryKeyMap.put(tableName, columnSet);
				}
				else {
					columnSet.add(columnName);
				}

			}

		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		}
		finally {
			// Closes the statement and result set on success and on failure alike, without
			// throwing on close.
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(
					primaryKeyStmt, primaryKeyResultSet);
		}
		return primaryKeyMap;
	}

}
