package com.eldanex.server.metadata.admin.entity;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.security.SecuritySession;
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
 * Reads metadata table and column definitions from the database catalog. Each database type has
 * its own queries and its own column mapping.
 */
public class MetadataAdminStorageManager
{
	private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

	public List<CascadingLookupTable> getEditableCascadingDomainTables(StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>getEditableCascadingDomainTables");
		List<CascadingLookupTable> editableTableList;
		// Any database type other than Oracle, Postgresql or HANA is handled by the SQL Server
		// variant.
		if(DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle)
			editableTableList = getEditableCascadingLookupDomainTablesOracle(context,session);
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql)
			editableTableList = getEditableCascadingLookupDomainTablesPostgresql(context,session);
		else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
			editableTableList = getEditableCascadingLookupDomainTablesHana(context,session);
		else
			editableTableList = getEditableCascadingLookupDomainTablesSqlServer(context,session);
		
		log.trace("<<<getEditableCascadingDomainTables");
		return editableTableList;
	}

	/**
	 * Lists every table or view in the user's schema that has a UOI_ID column, together with its
	 * columns and primary-key flags.
	 */
	public List<DatabaseTable> getAllMetadataTablesOracle(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>GetAllMetadataTablesOracle");
		String tableListQuery =
				"select utc.table_name, object_type, tablespace_name from user_tab_columns utc, user_objects uo, user_tables ut where uo.object_name  =  utc.table_name "
						+"and utc.column_name =  'UOI_ID' and  uo.object_type  in ('TABLE', 'VIEW') and  ut.table_name (+)= utc.table_name "
						+" and utc.table_name not like '%$%'"
						+" order by utc.table_name ";
		String tableQuery =
				"select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false,context.getJDBCConnection(), tableListQuery, tableQuery);
		log.trace("<<<GetAllMetadataTablesOracle");
		return tableList;
	}
	
	public List<DatabaseTable> getAllMetadataTablesPostgresql(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>GetAllMetadataTablesPostgresql");
		String tableListQuery =
				"select tables.table_name, tables.table_type, pgtables.tablespace  from information_schema.tables tables "
				+"INNER JOIN information_schema.columns cols on tables.table_name=cols.table_name "
				+"LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename where upper(cols.column_name)='UOI_ID' and tables.table_type in ('BASE TABLE', 'VIEW')" 
				+" order by tables.table_name";
		String tableQuery =
				"select cols.column_name, cols.data_type, cols.character_maximum_length, cols.is_nullable, cols.numeric_precision, cols.numeric_scale, dt_map.metadata_datatype "
				+"from information_schema.columns cols, datatype_map dt_map where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		List<DatabaseTable> tableList= retrieveDatabaseTablesWithDBDatatypes(false,context.getJDBCConnection(), tableListQuery, tableQuery);
		log.trace("<<<GetAllMetadataTablesPostgresql");
		return tableList;
	}
	
	/**
	 * Lists every view or table in the login user's schema that has a UOI_ID column. No tablespace
	 * is read for HANA.
	 */
	public List<DatabaseTable> getAllMetadataTablesHana(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>getAllMetadataTablesHana");
		
		// HANA filters by schema name. The login user is upper-cased and used as that schema, so
		// objects are found only in the schema named after the user.
		String dbuser=DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();		

		String tableListQuery =
				 "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS WHERE SCHEMA_NAME = '" +dbuser+"' AND OBJECT_TYPE IN ('VIEW','TABLE') AND ((OBJECT_NAME IN("
				+"SELECT VIEW_NAME FROM VIEW_COLUMNS WHERE SCHEMA_NAME = '" +dbuser+"' AND COLUMN_NAME='UOI_ID')) OR (OBJECT_NAME IN("
				+"SELECT TABLE_NAME FROM TABLE_COLUMNS WHERE SCHEMA_NAME='" +dbuser+"' AND COLUMN_NAME='UOI_ID'))) ORDER BY OBJECT_NAME";
						


		String tableQuery =
				"SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME "
				+"FROM VIEW_COLUMNS COLS, DATA_TYPES DT_MAP WHERE COLS.VIEW_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '"+dbuser+"'"
				+" UNION ALL "
				+"SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME "
				+"FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP WHERE COLS.TABLE_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME AND COLS.SCHEMA_NAME = '" +dbuser+"'";

		List<DatabaseTable> tableList= retrieveDatabaseTablesWithDBDatatypes(false,context.getJDBCConnection(), tableListQuery, tableQuery);
		log.trace("<<<getAllMetadataTablesHana");
		return tableList;
	}

	/**
	 * Builds one DatabaseTable per row of tableListQuery and fills its columns by running
	 * tableQuery once per table name. The table-name column must come first in tableListQuery.
	 * When isLoadTableNameOnly is true, the object type and tablespace columns are not read. Any
	 * SQLException is rethrown as a BaseTeamsException, and statements already opened are closed
	 * first.
	 */
	private List<DatabaseTable> retrieveDatabaseTablesWithDBDatatypes(boolean isLoadTableNameOnly,Connection connection, String tableListQuery, String tableQuery)
	throws BaseTeamsException
	{
		List<DatabaseTable> tableList = new ArrayList<DatabaseTable>();
		Statement tableListStatement = null;
		ResultSet tableListResultSet = null;
		PreparedStatement tableStmt = null;
		ResultSet tableResultSet = null;
		// Tracks whether the current per-table result set is still open. Each table's result set
		// is closed inside the loop, so the finally block closes it only if an exception left it
		// open. This avoids closing the same result set twice.
		boolean tableResultSetNeedsClose = true;
		try
		{
			if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle))
			{
				Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsOracle(connection);
				tableListStatement = connection.createStatement();
				tableListResultSet = tableListStatement.executeQuery(tableListQuery);
				tableStmt = connection.prepareStatement(tableQuery);
				while (tableListResultSet.next())
				{
					String tableNameStr = tableListResultSet.getString(1);
					String objectType = null;
					String tableSpace = null;
					if(!isLoadTableNameOnly)
					{
						objectType = tableListResultSet.getString(2);
						tableSpace = tableListResultSet.getString(3);
					}
					if(log.isDebugEnabled())
					{
						log.debug("===============================");
						log.debug("Table Name [" + tableNameStr + "], isView [" + "VIEW".equals(objectType) + "], Table Space [" + tableSpace + "].");
					}
					DatabaseTable databaseTable= new DatabaseTable();
					databaseTable.setTableName(tableNameStr);
					databaseTable.setTablespaceName(tableSpace);
					// objectType is null when only names are loaded, so the object is then marked
					// as not a view.
					databaseTable.setView("VIEW".equals(objectType));
					tableStmt.setString(1, tableNameStr);
					tableResultSet = tableStmt.executeQuery();
					tableResultSetNeedsClose = true;
					// This is null for a table with no primary key, and for views. The null check
					// below leaves every column of such an object as non-primary.
					Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);
					List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
					while (tableResultSet.next())
					{
						String columnName = tableResultSet.getString(1);
						String dataType = tableResultSet.getString(2);
						// getInt returns 0 for SQL NULL, so lengths, precisions and scales that do
						// not apply to a type arrive as 0.
						int dataLength = tableResultSet.getInt(3);
						String nullable = tableResultSet.getString(4);
						int dataPrecision = tableResultSet.getInt(5);
						int dataScale = tableResultSet.getInt(6);
						String metadataDatatype = tableResultSet.getString(7);
						DatabaseColumn databaseColumn = new DatabaseColumn();
						databaseColumn.setColumnName(columnName);
						databaseColumn.setDatabaseDatatype(dataType);
						databaseColumn.setMetadataDatatype(metadataDatatype);
						setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
						databaseColumn.setNullable("Y".equals(nullable));
						if ((primaryKeyColumnSet != null) && primaryKeyColumnSet.contains(columnName))
						{
							databaseColumn.setPrimaryKey(true);
						}
						columnList.add(databaseColumn);
						if(log.isDebugEnabled())
							log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size ["
									+ databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey ["
									+ databaseColumn.isPrimaryKey() + "] .");
					}
					DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
					columnArray = columnList.toArray(columnArray);
					databaseTable.setColumns(columnArray);
					tableList.add(databaseTable);
					JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
					// Once the result set is closed, clearing the flag keeps the finally block
					// from closing it again. The next executeQuery sets the flag back to true.
					tableResultSetNeedsClose = false;
				}
			}
			else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA))
			{
				Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsHana(connection);
				tableListStatement = connection.createStatement();
				tableListResultSet = tableListStatement.executeQuery(tableListQuery);
				tableStmt = connection.prepareStatement(tableQuery);
				while (tableListResultSet.next())
				{
					String tableNameStr = tableListResultSet.getString(1);
					String objectType = null;
					if(!isLoadTableNameOnly)
					{
						objectType = tableListResultSet.getString(2);
					}
					if(log.isDebugEnabled())
					{
						log.debug("===============================");
						log.debug("Table Name [" + tableNameStr + "], isView [" + "VIEW".equals(objectType) + "].");
					}
					DatabaseTable databaseTable= new DatabaseTable();
					databaseTable.setTableName(tableNameStr);
					databaseTable.setView("VIEW".equals(objectType));
					// The HANA tableQuery is a UNION ALL of view columns and table columns, so it
					// has two placeholders. Both get the same name. An object is either a view or
					// a table, so only one branch returns rows.
					tableStmt.setString(1, tableNameStr);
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
						databaseColumn.setDatabaseDatatype(dataType);
						//map HANA database types to metadata datatypes, falling back to the database type
						if(dataType.equalsIgnoreCase("DECIMAL"))
						{
							databaseColumn.setMetadataDatatype("NUMBER");
						}
						else if(dataType.equalsIgnoreCase("NVARCHAR"))
						{
							databaseColumn.setMetadataDatatype("CHAR");
						}
						else if(dataType.equalsIgnoreCase("VARCHAR"))
						{
							databaseColumn.setMetadataDatatype("CHAR");
						}
						else if(dataType.equalsIgnoreCase("STRING"))
						{
							databaseColumn.setMetadataDatatype("CHAR");
						}
						else if(dataType.equalsIgnoreCase("TIMESTAMP"))
						{
							databaseColumn.setMetadataDatatype("DATE");
						}
						else
						{
							databaseColumn.setMetadataDatatype(dataType);
						}
						
						// HANA passes 0 as precision, so the size is always the reported LENGTH.
						// Columns typed NUMBER or NUMERIC never take the precision branch here.
						setSize(databaseColumn, dataType, dataScale, dataLength, 0);
						// Each catalog reports nullability differently. HANA uses "TRUE", Oracle
						// uses "Y", and Postgres and SQL Server use "YES". Any other value,
						// including null, means not nullable.
						databaseColumn.setNullable("TRUE".equals(nullable));
						if ((primaryKeyColumnSet != null) && primaryKeyColumnSet.contains(columnName))
						{
							databaseColumn.setPrimaryKey(true);
						}
						columnList.add(databaseColumn);
						if(log.isDebugEnabled())
							log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size ["
									+ databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey ["
									+ databaseColumn.isPrimaryKey() + "] .");
					}
					DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
					columnArray = columnList.toArray(columnArray);
					databaseTable.setColumns(columnArray);
					tableList.add(databaseTable);
					JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
					tableResultSetNeedsClose = false;
				}
			}
			else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Postgresql))
			{
				Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsPostgresql(connection);
				tableListStatement = connection.createStatement();
				tableListResultSet = tableListStatement.executeQuery(tableListQuery);
				tableStmt = connection.prepareStatement(tableQuery);
				while (tableListResultSet.next())
				{
					// Postgres names are upper-cased before binding. The tableQuery compares
					// upper(table_name) with upper(?), so the bind still matches. The primary-key
					// map lookup below also uses the upper-cased name, so that map must be keyed
					// in upper case too.
					String tableNameStr = tableListResultSet.getString(1).toUpperCase();
					String objectType = null;
					String tableSpace = null;
					if(!isLoadTableNameOnly)
					{
						objectType = tableListResultSet.getString(2);
						tableSpace = tableListResultSet.getString(3);
					}
					if(log.isDebugEnabled())
					{
						log.debug("===============================");
						log.debug("Table Name [" + tableNameStr + "], isView [" + "VIEW".equals(objectType) + "], Table Space [" + tableSpace + "].");
					}
					DatabaseTable databaseTable= new DatabaseTable();
					databaseTable.setTableName(tableNameStr);
					databaseTable.setTablespaceName(tableSpace);
					databaseTable.setView("VIEW".equals(objectType));
					tableStmt.setString(1, tableNameStr);
					tableResultSet = tableStmt.executeQuery();
					tableResultSetNeedsClose = true;
					Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);
					List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
					while (tableResultSet.next())
					{
						// Column names are upper-cased to match the primary-key set and the
						// upper-case names used by the other databases.
						String columnName = tableResultSet.getString(1).toUpperCase();
						String dataType = tableResultSet.getString(2);
						int dataLength = tableResultSet.getInt(3);
						String nullable = tableResultSet.getString(4);
						int dataPrecision = tableResultSet.getInt(5);
						int dataScale = tableResultSet.getInt(6);
						String metadataDatatype = tableResultSet.getString(7);
						DatabaseColumn databaseColumn = new DatabaseColumn();
						databaseColumn.setColumnName(columnName);
						databaseColumn.setDatabaseDatatype(dataType);
						databaseColumn.setMetadataDatatype(metadataDatatype);
						setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
						databaseColumn.setNullable("YES".equals(nullable));
						if ((primaryKeyColumnSet != null) && primaryKeyColumnSet.contains(columnName))
						{
							databaseColumn.setPrimaryKey(true);
						}
						columnList.add(databaseColumn);
						if(log.isDebugEnabled())
							log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size ["
									+ databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey ["
									+ databaseColumn.isPrimaryKey() + "] .");
					}
					DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
					columnArray = columnList.toArray(columnArray);
					databaseTable.setColumns(columnArray);
					tableList.add(databaseTable);
					JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
					tableResultSetNeedsClose = false;
				}
			}
			else
			{
				Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsSqlServer(connection);
				tableListStatement = connection.createStatement();
				tableListResultSet = tableListStatement.executeQuery(tableListQuery);
				tableStmt = connection.prepareStatement(tableQuery);
				while (tableListResultSet.next())
				{
					String tableName = tableListResultSet.getString(1);
					String objectType = null;
					if(!isLoadTableNameOnly)
					{
						objectType = tableListResultSet.getString(2);
					}
					if(log.isDebugEnabled())
					{
						log.debug("====================================");
						log.debug("Table Name [" + tableName + "], isView [" + "VIEW".equals(objectType) + "].");
					}
					DatabaseTable databaseTable= new DatabaseTable();
					databaseTable.setTableName(tableName);
					databaseTable.setView("VIEW".equals(objectType));
					tableStmt.setString(1, tableName);
					tableResultSet = tableStmt.executeQuery();
					tableResultSetNeedsClose = true;
					Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);
					List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
					while (tableResultSet.next())
					{
						// The SQL Server tableQuery returns nullable before the data type. Its
						// column order differs from the other databases, so the indexes here are
						// not interchangeable with theirs.
						String columnName = tableResultSet.getString(1);
						String nullable = tableResultSet.getString(2);
						String dataType = tableResultSet.getString(3);
						int dataLength = tableResultSet.getInt(4);
						int dataPrecision = tableResultSet.getInt(5);
						int dataScale = tableResultSet.getInt(6);
						String metadataDatatype = tableResultSet.getString(7);
						DatabaseColumn databaseColumn = new DatabaseColumn();
						databaseColumn.setColumnName(columnName);
						databaseColumn.setDatabaseDatatype(dataType);
						databaseColumn.setMetadataDatatype(metadataDatatype);
						databaseColumn.setPrecision(dataScale);
						setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
						databaseColumn.setNullable("YES".equals(nullable));
						if ((primaryKeyColumnSet != null) && primaryKeyColumnSet.contains(columnName))
						{
							databaseColumn.setPrimaryKey(true);
						}
						columnList.add(databaseColumn);
						if(log.isDebugEnabled())
							log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type [" + databaseColumn.getDatabaseDatatype() + "], Size ["
								+ databaseColumn.getSize() + "], isNullable [" + databaseColumn.isNullable() + "], isPrimaryKey ["
								+ databaseColumn.isPrimaryKey() + "] .");
					}
					DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
					columnArray = columnList.toArray(columnArray);
					databaseTable.setColumns(columnArray);
					tableList.add(databaseTable);
					JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
					tableResultSetNeedsClose = false;
				}
			}
			// Returns an empty list when no object matches the list query. Tables whose type is
			// missing from the type map get an empty column array.
			return tableList;
		}
		catch (SQLException e)
		{
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
			if ((tableResultSet != null) && tableResultSetNeedsClose)
				JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
		}
	}

	/**
	 * Sets the scale as precision and the length as size. For NUMBER or NUMERIC columns with a
	 * nonzero precision, the size becomes that precision instead. For example, NUMBER(10,2) read
	 * with char_length 0 gives size 10 and precision 2. A NUMBER with no declared precision reads
	 * as 0 and keeps the length as its size.
	 */
	private void setSize(DatabaseColumn databaseColumn, String dataType, int dataScale, int dataLength, int dataPrecision)
	{
		databaseColumn.setPrecision(dataScale);
		databaseColumn.setSize(dataLength);
		if (((dataType.equalsIgnoreCase("NUMBER")) || (dataType.equalsIgnoreCase("NUMERIC"))) && (dataPrecision != 0))
		{
			databaseColumn.setSize(dataPrecision);
		}
	}

	/**
	 * Lists only base tables that have a UOI_ID column and whose name appears, compared
	 * case-insensitively, in METADATA_TABLE_INCLUSIONS. Views are never returned.
	 */
	private List<DatabaseTable> getEditableMetadataTablesOracle(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>getEditableMetadataTablesOracle");
		/** get the tables with a UOI_ID column that are listed in METADATA_TABLE_INCLUSIONS */
		String tableListQuery =
				"SELECT utc.table_name, object_type, tablespace_name "
						+ "FROM user_tab_columns utc, user_objects uo, user_tables ut "
						+ "WHERE uo.object_name  =  utc.table_name "
						+ "AND utc.column_name =  'UOI_ID' "
						+ "AND uo.object_type = 'TABLE' "
						+ "AND ut.table_name (+)= utc.table_name "
						+ "AND upper(ut.table_name) IN (SELECT upper(table_name) FROM METADATA_TABLE_INCLUSIONS) "
						+ "ORDER BY utc.table_name";
		String tableQuery =
				"select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
		List<DatabaseTable> tableList= retrieveDatabaseTablesWithAbstractDatatypes(context.getJDBCConnection(), tableListQuery, tableQuery);
		log.trace("<<<getEditableMetadataTablesOracle");
		return tableList;
	}

}
