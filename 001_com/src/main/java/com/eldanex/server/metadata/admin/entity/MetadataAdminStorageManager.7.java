package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads and writes the inclusion tables that mark which database tables are metadata, lookup,
 * cascading or multilingual tables. Every method uses the JDBC connection it is given or takes
 * from the StorageContext, and closes only the statements and result sets it opens. Every
 * SQLException is rethrown as a BaseTeamsException carrying the shared SQL error message id.
 */
public class MetadataAdminStorageManager 
{
	private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

	//Returns Primary Key scoped for lookup table inclusions 
	public Map<String, Set<String>> getLookupPrimaryKeyColumnsSqlServer(Connection connection) throws BaseTeamsException
	{
		log.trace(">>>GetLookupPrimaryKeyColumnsSqlServer");

		Map<String, Set<String>> primaryKeyMap = null;
		// $JL-SQL$
		String primaryKeyQuery = "select " +
				"   information_schema.constraint_column_usage.table_name, " +
				"   information_schema.constraint_column_usage.column_name " +
				"from " +
				"   information_schema.constraint_column_usage " +
				"inner join " +
				"   information_schema.table_constraints on " +
				"   (information_schema.constraint_column_usage.table_name= " +
				"   information_schema.table_constraints.table_name " +
				"   and " +
				"   information_schema.constraint_column_usage.constraint_name= " +
				"   information_schema.table_constraints.constraint_name) " + 
				"      where    " +
				"      information_schema.table_constraints.constraint_type='PRIMARY KEY' and " +
				"         upper(information_schema.constraint_column_usage.table_name) in (select upper(table_name) from lookup_table_inclusions) " +
				"      order by    " +
				"      information_schema.constraint_column_usage.table_name ";
		log.trace("<<<GetLookupPrimaryKeyColumnsSqlServer");
		primaryKeyMap = getPrimaryKeyMap(connection,primaryKeyQuery);
		log.trace("<<<GetLookupPrimaryKeyColumnsSqlServer");
		return primaryKeyMap;

	}


	/**
	 * Returns the datatype names in the order the database gives them. An empty table gives an
	 * empty list, never null.
	 */
	public List<String> retrieveMetadataDatatypes(Connection connection) throws BaseTeamsException
	{
		log.trace(">>>RetrieveMetadataDatatypes");

		List<String> datatypes = new ArrayList<String>();

		String query = "select datatype from metadata_datatypes";
		Statement queryStmt = null;
		ResultSet resultSet = null;

		try
		{
			queryStmt = connection.createStatement();
			resultSet = queryStmt.executeQuery(query);
			while (resultSet.next())
			{
				String datatype = resultSet.getString(1);
				datatypes.add(datatype);
				if (log.isDebugEnabled())
				{
					log.debug("Metadata datatype [" + datatype + "].");
				}
			}
		}
		catch (SQLException e)
		{
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt, resultSet);
		}

		log.trace("<<<RetrieveMetadataDatatypes");

		return datatypes;
	}

	/**
	 * The fixed set of edit types, in a fixed order. The debug message repeats this list, so keep
	 * the two in step when adding a type.
	 */
	public List<String> retrieveMetadataEditTypes()
	{
		List<String> edittypes = new ArrayList<String>();
		edittypes.add("COMBO");
		edittypes.add("COMBO_NOTNULL");
		edittypes.add("DATE");
		edittypes.add("SIMPLE");
		edittypes.add("TEXTAREA");
		edittypes.add("TYPE_AHEAD");
		edittypes.add("CASCADING");
		edittypes.add("CASCADING_TYPE_AHEAD");
		if (log.isDebugEnabled())
		{
			log.debug("Metadata edit types [COMBO, COMBO_NOTNULL, DATE, SIMPLE, TEXTAREA, TYPE_AHEAD, CASCADING,CASCADING_TYPE_AHEAD].");
		}
		return edittypes;
	}

	/**
	 * Only datasources whose implementation class can be loaded are returned. A row naming a
	 * missing class is logged as a warning and skipped, so the list may be shorter than the table.
	 */
	public List<ExtMetaDatasource> retrieveExternalMetadataDatasources(Connection connection) throws BaseTeamsException
	{
		log.trace(">>>RetrieveExternalMetadataDatasources");

		List<ExtMetaDatasource> dataSources = new ArrayList<ExtMetaDatasource>();

		String query = "select " +
				"datasource_id, name, implementation_class from ext_meta_datasources";
		Statement queryStmt = null;
		ResultSet resultSet = null;

		try
		{
			queryStmt = connection.createStatement();
			resultSet = queryStmt.executeQuery(query);
			while (resultSet.next())
			{
				String datasourceId = resultSet.getString(1);
				String name = resultSet.getString(2);
				String implementationClass = resultSet.getString(3);

				try
				{
					// check if the class for the implementation exists or not, if yes, add this datasource, otherwise, don't add it
					Class.forName(implementationClass);
					ExtMetaDatasource datasource = new ExtMetaDatasource(datasourceId, name,
							implementationClass);
					dataSources.add(datasource);
					if (log.isDebugEnabled())
					{
						log.debug("External Metadata Datasource Id [" + datasourceId + "], Name [" + name + "], Class [" + implementationClass + "].");
					}

				}
				catch (ClassNotFoundException e)
				{
					log.warn("External Metadata Datasource implementation class " + implementationClass
							+ " doesn't exist in the system, please check the TEAMS plugins folder, you need to put the corresponding jar file in the plugins folder. ");
				}
			}
		}
		catch (SQLException e)
		{
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		}
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt, resultSet);
		}



		log.trace("<<<RetrieveExternalMetadataDatasources");
		return dataSources;
	}
	
	/**
	 * Records a table in METADATA_TABLE_INCLUSIONS. A multilingual table is written with its
	 * multilingual table name, a tabular one with IS_TABULAR, and any other with its name alone.
	 * Multilingual takes precedence over tabular throughout. When newRecord is false and the table
	 * is neither multilingual nor tabular, there is nothing to update and the method returns
	 * early. A multilingual table also gets its MULTILINGUAL_TABLE_INCLUSIONS row first, on
	 * updates as well as inserts.
	 */
	public void updateMetadataInclusionTable(DatabaseTable table , boolean newRecord ,StorageContext context ) throws BaseTeamsException
	{
		log.trace(">>>updateMetadataInclusionTable");
		// Default parameter positions match the insert statements, where the table name is
		// parameter 1 and the second column is parameter 2. Both update statements put the SET
		// value first and the table name in the WHERE clause, so those branches swap the indexes.
		int tableIndex = 1;
		int mlTableIndex = 2;
		int isTabularIndex = 2;
		int rowsInserted = 0;
		Connection connection = context.getJDBCConnection();

		if (table.isMultilingualEnabled()) 
		{		
			addMultilingualInclusionRecord(table, "METADATA_TABLE", context);			
		}
		
		String insertSql = null;
		if (newRecord) 
		{
			if (table.isMultilingualEnabled()) {
				// $JL-SQL$
				insertSql = "insert into METADATA_TABLE_INCLUSIONS (TABLE_NAME, MULTILINGUAL_TABLE_NAME) values( ?, ? )";
			}
			else if (table.isTabular()) {
				// $JL-SQL$
				insertSql = "insert into METADATA_TABLE_INCLUSIONS (TABLE_NAME, IS_TABULAR) values( ?, ? )";
			}
			else {
				// $JL-SQL$
				insertSql = "insert into METADATA_TABLE_INCLUSIONS (TABLE_NAME) values (?)";
			}

		}
		else 
		{
			if (!table.isMultilingualEnabled() && !table.isTabular()) return;

			if (table.isTabular())
			{
				// $JL-SQL$
				insertSql = "update METADATA_TABLE_INCLUSIONS set IS_TABULAR = ? WHERE TABLE_NAME = ?";
				isTabularIndex = 1;
				tableIndex = 2;
			}
			else
			{
				// $JL-SQL$
				insertSql = "update METADATA_TABLE_INCLUSIONS set MULTILINGUAL_TABLE_NAME = ? WHERE TABLE_NAME = ?";
				tableIndex = 2;
				mlTableIndex = 1;
			}
		}

		PreparedStatement insertStatement = null;

		try {
			insertStatement = connection.prepareStatement(insertSql);

			// The table name is always bound, and at most one of the multilingual name or the "Y"
			// tabular flag. The plain insert has one parameter, so neither of those branches runs
			// for it.
			insertStatement.setString(tableIndex, table.getTableName());
			if (table.isMultilingualEnabled())
			{
				insertStatement.setString(mlTableIndex, table.getMultilingualTableName());
			}
			else if (table.isTabular())
			{
				insertStatement.setString(isTabularIndex, "Y");
			}
			rowsInserted = insertStatement.executeUpdate();

		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(insertStatement, null);
		}

		log.trace("<<<updateMetadataInclusionTable");
	}


	/**
	 * Inserts the multilingual row for a table: its multilingual table name, IS_SCALAR fixed to
	 * "Y", and the comma-joined list of multilingual character columns. Table types other than
	 * "METADATA_TABLE" are ignored.
	 */
	private void addMultilingualInclusionRecord(DatabaseTable table, String MetadataTableType, StorageContext context ) throws BaseTeamsException
	{
		log.trace(">>> AddMultilingualInclusionRecord");

		Connection connection = context.getJDBCConnection();

		if (!MetadataTableType.equals("METADATA_TABLE"))  return;

		// $JL-SQL$
		String insertSql = "insert into MULTILINGUAL_TABLE_INCLUSIONS (TABLE_NAME, IS_SCALAR, COLUMNS ) values( ?,?,? )";					

		String columnList = generateMLColumnList(table);

		PreparedStatement insertStatement = null;

		try {			
			insertStatement = connection.prepareStatement(insertSql);

			insertStatement.setString(1, table.getMultilingualTableName());
			insertStatement.setString(2, "Y");
			insertStatement.setString(3, columnList);
			insertStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(insertStatement, null);					
		}

		log.trace("<<<AddMultilingualInclusionRecord");
	}


	/**
	 * Rewrites the column list of an existing multilingual row. When the table object does not
	 * carry its multilingual table name, the name is looked up from the base table name before
	 * binding.
	 */
	public void updateMultilingualInclusionRecord (DatabaseTable table , String MetadataTableType , StorageContext context) throws BaseTeamsException 
	{
		log.trace(">>>UpdateMultilingualInclusionRecord");

		Connection connection = context.getJDBCConnection();

		if (!MetadataTableType.equals("METADATA_TABLE"))  return;
		if (!table.isMultilingualEnabled()) return;

		// $JL-SQL$
		String updateSql = "UPDATE MULTILINGUAL_TABLE_INCLUSIONS Set COLUMNS = ? WHERE TABLE_NAME = ?";		
		String columnList = generateMLColumnList(table);
		String multilingualTableName = table.getMultilingualTableName();
		if (multilingualTableName == null) 
			multilingualTableName = getMultilingualTableName(table.getTableName(), context);

		PreparedStatement updateStatement = null;

		try {			
			updateStatement = connection.prepareStatement(updateSql);

			updateStatement.setString(1, columnList);
			updateStatement.setString(2, multilingualTableName);

			updateStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(updateStatement, null);					
		}

		log.trace("<<<UpdateMultilingualInclusionRecord");
	}

	/**
	 * Reads the multilingual table name and column list joined to this table and applies them to
	 * it. When no row matches, the table is left unchanged. Only the first row is used.
	 */
	private void updateTableMultilingualSettings(DatabaseTable table, StorageContext context) throws BaseTeamsException 
	{
		Connection connection = context.getJDBCConnection();
		PreparedStatement multilingualStatement = null;
		ResultSet multilingualInfo = null;
		// $JL-SQL$
		String multilingualQuery = "SELECT  li.table_name, li.columns from  METADATA_TABLE_INCLUSIONS mi, MULTILINGUAL_TABLE_INCLUSIONS li  WHERE mi.multilingual_table_name=li.table_name AND mi.table_name = ? ";

		try {
			multilingualStatement = connection.prepareStatement(multilingualQuery);
			multilingualStatement.setString(1, table.getTableName());
			multilingualInfo = multilingualStatement.executeQuery();
			if (multilingualInfo.next()) 
			{
				String multilingualTableName = multilingualInfo.getString(1);
				String columns = multilingualInfo.getString(2);
				setMetadataTableMultilingualColumns(table, multilingualTableName, columns);
			}
		}
		catch (SQLException se) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", se);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(multilingualStatement, multilingualInfo);
		}
	}


	/**
	 * Applies the inclusion settings to each table in the list: the multilingual columns and the
	 * tabular flag. The outer join keeps tabular tables that have no multilingual row; their
	 * columns come back null and the multilingual settings are skipped. A table in the list whose
	 * name is some row's multilingual table name is a companion table. It is removed from the list
	 * the caller passed in, so afterwards only base tables remain. All name matches ignore case.
	 */
	private void updateDatabaseTableListSettings(List<DatabaseTable> tableList, StorageContext context) 
	throws BaseTeamsException 
	{
		Connection connection = context.getJDBCConnection();
		PreparedStatement inclusionStatement = null;
		ResultSet inclusionInfo = null;
		List<DatabaseTable> mlTableList = new ArrayList<DatabaseTable>();
		// $JL-SQL$
		StringBuilder inclusionQueryBuilder = new StringBuilder("SELECT mi.table_name, mi.multilingual_table_name, mi.is_tabular, li.columns from ");
		inclusionQueryBuilder.append(" METADATA_TABLE_INCLUSIONS mi");
		inclusionQueryBuilder.append(" LEFT OUTER JOIN MULTILINGUAL_TABLE_INCLUSIONS li ON mi.multilingual_table_name=li.table_name");
		inclusionQueryBuilder.append(" WHERE mi.is_tabular='Y' OR mi.multilingual_table_name IS NOT NULL");
		try {
			inclusionStatement = connection.prepareStatement(inclusionQueryBuilder.toString());
			inclusionInfo = inclusionStatement.executeQuery();
			while (inclusionInfo.next()) 
			{
				String tableName = inclusionInfo.getString(1);
				String multilingualTableName = inclusionInfo.getString(2);
				String isTabular = inclusionInfo.getString(3);
				String columns = inclusionInfo.getString(4);
				for (DatabaseTable table:tableList) {
					if (table.getTableName().equalsIgnoreCase(tableName)) {
						if (columns != null)
						{
							setMetadataTableMultilingualColumns(table, multilingualTableName, columns);
						}	
						if (isTabular.equalsIgnoreCase("y")) 
						{
							table.setTabular(true);
						}
					}
					else if (table.getTableName().equalsIgnoreCase(multilingualTableName)) 
					{
						mlTableList.add(table);
					}
				}
			}
			// Removal waits until the loop ends, because removing from tableList while iterating
			// over it would throw ConcurrentModificationException.
			if (mlTableList.size() > 0)
			{
				tableList.removeAll(mlTableList);
			}
		}
		catch (SQLException se) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", se);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(inclusionStatement, inclusionInfo);
		}
	}
	
	/**
	 * Marks each column named in the comma-separated list as multilingual, matching names without
	 * regard to case. A name with no matching column is ignored. Columns not named are not reset,
	 * so flags already set stay set. Spaces around commas are not trimmed, so "A, B" would fail to
	 * match B.
	 */
	private void setMetadataTableMultilingualColumns(DatabaseTable table,
			String mlTableName,
			String columns) 
	{
		table.setMultilingualTableName(mlTableName);
		String[] columnNames = columns.split(",");
		DatabaseColumn[] tableColumns = table.getColumns();
		for (String colName:columnNames) 
		{
			for (DatabaseColumn tableCol:tableColumns) 
			{
				if (tableCol.getColumnName().equalsIgnoreCase(colName)) 
				{
					tableCol.setMultilingualEnabled(true);
					break;
				}
			}
		}
		table.setColumns(tableColumns);
	}

	/**
	 * Joins the names of the columns that are multilingual and have the CHARACTER datatype, in
	 * column order, with commas and no spaces. For example, multilingual character columns TITLE
	 * and DESCR give "TITLE,DESCR". If no column qualifies, the result is an empty string, not
	 * null. This is the same format setMetadataTableMultilingualColumns splits.
	 */
	private String generateMLColumnList(DatabaseTable table) 
	{
		StringBuilder columnList = new StringBuilder();
		DatabaseColumn[] tableColumns = table.getColumns();
		int i = 0; 
		for (DatabaseColumn col:tableColumns) 
		{
			if (col.isMultilingualEnabled() && "CHARACTER".equals(col.getMetadataDatatype())) 
			{
				// The counter counts only columns that were appended, so skipped columns never
				// produce a leading or doubled comma.
				if (i > 0) {
					columnList.append(",");
				}
				columnList.append(col.getColumnName());
				i++;
			}
		}
		return columnList.toString();
	}

	/**
	 * Deletes by exact table name. Deleting a name that has no row is not an error.
	 */
	public void removeMetadataInclusionRecord(String table, StorageContext context) throws BaseTeamsException 
	{
		log.trace(">>>removeMetadataInclusionTable");

		Connection connection = context.getJDBCConnection();

		// $JL-SQL$
		String deleteSql = "delete from METADATA_TABLE_INCLUSIONS where table_name = ?";

		PreparedStatement deleteStatement = null;

		try {
			deleteStatement = connection.prepareStatement(deleteSql);
			deleteStatement.setString(1, table);
			deleteStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(deleteStatement, null);
		}

		log.trace("<<<removeMetadataInclusionTable");
	}

	public void removeMultilingualInclusionRecord(String table, StorageContext context) throws BaseTeamsException 
	{
		log.trace(">>>removeMultilingualInclusionRecord");

		Connection connection = context.getJDBCConnection();

		// $JL-SQL$
		String deleteSql = "delete from MULTILINGUAL_TABLE_INCLUSIONS where table_name = ?";

		PreparedStatement deleteStatement = null;

		try {			
			deleteStatement = connection.prepareStatement(deleteSql);

			deleteStatement.setString(1, table);
			deleteStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(deleteStatement, null);					
		}

		log.trace("<<<removeMultilingualInclusionRecord");
	}

	public void updateLookupInclusionTable(DatabaseTable table ,StorageContext context ) throws BaseTeamsException
	{
		log.trace(">>>updateLookupInclusionTable");

		Connection connection = context.getJDBCConnection();

		// $JL-SQL$
		String insertSql = "insert into LOOKUP_TABLE_INCLUSIONS values( ? )";

		PreparedStatement insertStatement = null;

		try {			
			insertStatement = connection.prepareStatement(insertSql);

			insertStatement.setString(1, table.getTableName());
			insertStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(insertStatement, null);					
		}

		log.trace("<<<updateLookupInclusionTable");
	}
	
	/**
	 * Update Cascading Table Inclusion table with new added table
	 */
	public void updateCascadingInclusionTable(DatabaseTable table ,StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>updateCascadingInclusionTable");

		Connection connection = context.getJDBCConnection();

		// $JL-SQL$
		String insertSql = "insert into CASCADING_TABLE_INCLUSIONS values( ? )";

		PreparedStatement insertStatement = null;

		try {			
			insertStatement = connection.prepareStatement(insertSql);

			insertStatement.setString(1, table.getTableName());
			insertStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(insertStatement, null);					
		}

		log.trace("<<<updateCascadingInclusionTable");
	}

	// remove Cascading Table from the cascading inclusion table
	public void removeCascadingInclusionRecord(String table, StorageContext context) throws BaseTeamsException 
	{
		log.trace(">>>removeCascadingInclusionRecord");

		Connection connection = context.getJDBCConnection();

		// $JL-SQL$
		String deleteSql = "delete from CASCADING_TABLE_INCLUSIONS where table_name = ?";

		PreparedStatement deleteStatement = null;

		try {			
			deleteStatement = connection.prepareStatement(deleteSql);

			deleteStatement.setString(1, table);
			deleteStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(deleteStatement, null);					
		}

		log.trace("<<<removeCascadingInclusionRecord");
	}

	public void removeLookupInclusionRecord(String table, StorageContext context) throws BaseTeamsException 
	{
		log.trace(">>>removeLookupInclusionRecord");

		Connection connection = context.getJDBCConnection();

		// $JL-SQL$
		String deleteSql = "delete from LOOKUP_TABLE_INCLUSIONS where table_name = ?";

		PreparedStatement deleteStatement = null;

		try {			
			deleteStatement = connection.prepareStatement(deleteSql);

			deleteStatement.setString(1, table);
			deleteStatement.executeUpdate();
		}
		catch (SQLException e) {
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error.", e);
		} finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(deleteStatement, null);					
		}

		log.trace("<<<removeLookupInclusionRecord");
	}

	/**
	 * Reads the id, value and description of every row of a lookup table. The table name is put
	 * straight into the SQL text, so it is validated first, and an invalid name throws before any
	 * query runs.
	 */
	private LookupValue[] retrieveLookupValues(LookupTable lookupTable, Connection connection) throws BaseTeamsException 
	{
		List<LookupValue> lookupValues = new ArrayList<LookupValue>();
		String tableName = lookupTable.getTableName();
		String validationMessage = DatabaseTableUtil.validateDatabaseTable(lookupTable);

		if (validationMessage != null) 
		{
			log.error("Database identifier provided is not valid." + validationMessage);
			throw new BaseTeamsException("message.error.common.invalid-configuration", validationMessage);
		}    

		// $JL-SQL$
		String valueQuery = "select id, value, description from " + tableName;					
		try 
		{
			Statement lookupValueStatement = connection.createStatement();
			if(log.isDebugEnabled()) log.debug("retrieveLookupValues > " + tableName + " query : " + valueQuery);
			ResultSet resultSet = lookupValueStatement.executeQuery(valueQuery);			

			while (resultSet.next())
			{
				LookupValue lookupValue = new LookupValue();
				Object id = resultSet.getObject(1);
				Object value = resultSet.getObject(2);
				Object description = resultSet.getObject(3);
				// Date values are formatted as dd-MMM-yyyy. Other values go through
				// String.valueOf, so a SQL NULL becomes the text "null" rather than an empty
				// string.
				if (value instanceof Date)
				{
					lookupValue.setValue(getStringValue(value));
				}
				else 
				{
					lookupValue.setValue(String.valueOf(value));
				} 

				if (id instanceof Date)
				{
					lookupValue.setId(getStringValue(id));
				}
				else 
				{
					lookupValue.setId(String.valueOf(id));
				}

				if (description instanceof Date)
				{
					lookupValue.setDescription(getStringValue(description));
				}
				else 
				{
					lookupValue.setDescription(String.valueOf(description));   
				}

				lookupValues.add(lookupValue);			
			}
		}
		catch (SQLException ex)
		{
			String msgId = "message.error.metadata.admin.sql";
			throw new BaseTeamsException(msgId, "Sql Error while retrieving lookup table " + tableName, ex);				
		} 
		// Copying into a sized array gives an empty array, not null, when the table has no rows.
		LookupValue[] values = new LookupValue[lookupValues.size()];
		values = lookupValues.toArray(values);
		return values;
	}

	/**
	 * Formats the date object as dd-MMM-yyyy.
	 */
	private String getStringValue(Object obj) 
	{
		String str = "";
		if (obj != null) 
		{
			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
			str = format.format(obj);
		}

		return str;
	}
}
