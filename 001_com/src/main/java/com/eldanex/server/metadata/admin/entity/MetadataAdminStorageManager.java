package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.metadata.admin.LookupDomainTableColumnAttributes;
import com.eldanex.server.storage.DatabaseLoginData;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("unchecked")
public class MetadataAdminStorageManager {

    private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

    /**
     * The single instance is created eagerly when the class loads, so getInstance needs no
     * locking. The instance holds no state of its own; the cached map is kept in CacheManager
     * under METADATA_INFO.
     */
    private static final MetadataAdminStorageManager _instance = new MetadataAdminStorageManager();

    /**
     * This is the CacheManager key for the map from table and column to column attributes. It is
     * always used in the METADATA_INFO cache group.
     */
    private static final String LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP = "LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP";

    /**
     * Private to prevent instantiation of this class.
     * Call getInstance() to get the singleton object
     */
    private MetadataAdminStorageManager() {

    }

    /**
     * Retrieves the Singleton instance.
     *
     * @return MetadataAdminStorageManager
     */
    public static MetadataAdminStorageManager getInstance() {
        return _instance;
    }

    /**
     * This method will return all uneditable and editable metadata tables.
     *
     * @param context The Storage Context
     * @return A list of database tables
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getAllMetadataTables(StorageContext context) throws BaseTeamsException {
        log.trace(">>>GetAllMetadataTables");

        List<DatabaseTable> tableList = null;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getAllMetadataTablesOracle(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            tableList = getAllMetadataTablesPostgresql(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	tableList = getAllMetadataTablesHana(context);
        } else {
            tableList = getAllMetadataTablesSqlServer(context);
        }

        // Table settings are applied after the database-specific list is built, so every database
        // type returns tables in the same form.
        updateDatabaseTableListSettings(tableList, context);        
        
        log.trace("<<<GetAllMetadataTables");
        return tableList;
    }

    /**
     * This method will return all editable metadata tables.
     *
     */
    public List<DatabaseTable> getEditableMetadataTables(StorageContext context) throws BaseTeamsException {
        log.trace(">>>GetEditableMetadataTables");
        
        List<DatabaseTable> tableList;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getEditableMetadataTablesOracle(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            tableList = getEditableMetadataTablesPostgresql(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	tableList = getEditableMetadataTablesHana(context);
        } else {
            tableList = getEditableMetadataTablesSqlServer(context);
        }
        
        updateDatabaseTableListSettings(tableList, context);
        
        log.trace("<<<GetEditableMetadataTables");
    	return tableList;
    }

    /**
     * Gets the multilingual table name.
     *
     */
    public String getMultilingualTableName(String metaTable, StorageContext context) throws BaseTeamsException {
        log.trace(">>>GetMultilingualTableName");
        Connection connection = null;

        String mlTableName = null;
        connection = context.getJDBCConnection();
        // This returns null when the table has no row in METADATA_TABLE_INCLUSIONS. If more than
        // one row matches, only the first is used.
        String mlTableQuery = "SELECT MULTILINGUAL_TABLE_NAME from METADATA_TABLE_INCLUSIONS WHERE TABLE_NAME = ? ";

        ResultSet rs = null;
        PreparedStatement getMlTableStatement = null;
        try {
            getMlTableStatement = connection.prepareStatement(mlTableQuery);
            getMlTableStatement.setString(1, metaTable);
            rs = getMlTableStatement.executeQuery();
            if (rs.next()) {
                mlTableName = rs.getString(1);
            }
        } catch (SQLException se) {
            String msgId = "message.error.metadata.admin.sql";
            // SQL failures are wrapped in BaseTeamsException with the metadata admin SQL message
            // id, so callers handle a single exception type.
            throw new BaseTeamsException(msgId, "Sql Error.", se);
        } finally {
            // The statement and result set are closed here, but the connection comes from the
            // context and is not closed.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(getMlTableStatement, rs);
        }
        log.trace("<<<GetMultilingualTableName");
        return mlTableName;
    }

    public String getDataTypeOfLookupDomainDisplayValueColumn(String lookupDomainTable, String columnName, StorageContext context) throws BaseTeamsException {

        log.trace(">>>getDataTypeOfLookupDomainDisplayValueColumn");

        // A null table name returns null before the cache is read, so no reload is triggered for
        // it.
        if (lookupDomainTable == null) {
            return null;
        }

        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        // Cache keys are the table name and column name joined by a hyphen. For example, table
        // LKP_COLOR and column VALUE give "LKP_COLOR-VALUE". The add, delete and initialize
        // methods build keys the same way, so the format must stay in step across all of them.
        String tableColumnKey = lookupDomainTable + "-" + columnName;

        // The cache is reloaded when the map is missing, empty, or has no entry for this table and
        // column. Clearing the cached map first is needed because
        // initializeLookupDomainTableColumnAttributesCache only queries the database when it finds
        // null in the cache. Without the clear, a map that exists but lacks the key would be
        // returned unchanged.
        if (lookupDomainTableColumnAttributesMap == null || lookupDomainTableColumnAttributesMap.size() == 0 || (!lookupDomainTableColumnAttributesMap.containsKey(tableColumnKey))) {
            CacheManager.getInstance().setCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, null);
            log.info("Unable to find lookup domain table " + lookupDomainTable + " details from cache. Loading it from database.");
            lookupDomainTableColumnAttributesMap = initializeLookupDomainTableColumnAttributesCache(context);
            log.info("Loaded lookup domain table details from database to cache.");
        }

        // Null is returned when the column is still absent after a reload, as well as when the
        // table name is null.
        String dataType = null;
        LookupDomainTableColumnAttributes attributes = lookupDomainTableColumnAttributesMap.get(tableColumnKey);

        if (attributes != null) {
            dataType = attributes.getDatatype();
        }

        log.trace("<<< getDataTypeOfLookupDomainDisplayValueColumn");

        return dataType;
    }

    public int getPrecisionOfLookupDomainColumn(String lookupDomainTable, String columnName, StorageContext context) throws BaseTeamsException {

        log.trace(">>>getPrecisionOfLookupDomainColumn");

        // A null table name returns zero without touching the cache.
        if (lookupDomainTable == null) {
            return 0;
        }

        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        String tableColumnKey = lookupDomainTable + "-" + columnName;

        // This uses the same reload rule as the datatype lookup. The cached map is set to null so
        // the initializer rebuilds it from the database instead of returning the stale map.
        if (lookupDomainTableColumnAttributesMap == null || lookupDomainTableColumnAttributesMap.size() == 0 || (!lookupDomainTableColumnAttributesMap.containsKey(tableColumnKey))) {
            CacheManager.getInstance().setCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, null);
            log.info("Unable to find lookup domain table " + lookupDomainTable + " details from cache. Loading it from database.");
            lookupDomainTableColumnAttributesMap = initializeLookupDomainTableColumnAttributesCache(context);
            log.info("Loaded lookup domain table details from database to cache.");
        }

        // Zero is returned when the key is still absent after a reload, so callers cannot tell an
        // unknown column from a precision of zero.
        int precision = 0;
        LookupDomainTableColumnAttributes attributes = lookupDomainTableColumnAttributesMap.get(tableColumnKey);

        if (attributes != null) {
            precision = attributes.getPrecision();
        }

        log.trace("<<< getPrecisionOfLookupDomainColumn");

        return precision;
    }

    public void addNewLookupDomainTableToCache(DatabaseTable lookupDomainTable) {
        log.trace(">>> addNewLookupDomainTableToCache");

        // The new table's columns are put straight into the cached map instance, using the same
        // key format as the initializer. Existing keys for the same table and column are
        // overwritten.
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        String tableName = lookupDomainTable.getTableName();

        if (log.isDebugEnabled()) {
            log.debug("Adding new lookup domain table " + tableName + " in cache.");
        }

        // Each column gets its own key, so a table with three columns adds three entries.
        for (DatabaseColumn column : lookupDomainTable.getColumns()) {

            String tableColumnKey = tableName + "-" + column.getColumnName();
            if (log.isDebugEnabled()) {
                log.debug("Putting key: " + tableColumnKey + " datatype : " + column.getMetadataDatatype() + ", precision : " + column.getPrecision());
            }

            LookupDomainTableColumnAttributes attributes = new LookupDomainTableColumnAttributes(column.getMetadataDatatype(), column.getPrecision());
            lookupDomainTableColumnAttributesMap.put(tableColumnKey, attributes);
        }

        log.trace("<<< addNewLookupDomainTableToCache");
    }

    public void deleteExistingLookupDomainTableFromCache(String lookupDomainTable) {
        log.trace(">>> deleteExistingLookupDomainTableFromCache");

        // This changes the cached map in place and does not set it in the cache again. The change
        // is visible to later readers only because they get this same map instance back from the
        // cache.
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        List<String> keyListTobeDeleted = new ArrayList<String>();
        Set<String> tableColumnKey = lookupDomainTableColumnAttributesMap.keySet();

        if (log.isDebugEnabled()) {
            log.debug("Deleting lookup domain table " + lookupDomainTable + " from cache.");
        }

        // Collect the keys to delete first, so the map is not modified while iterating its key set.
        for (String key : tableColumnKey) {
            // The hyphen is part of the prefix so that deleting table "A" does not also remove
            // keys of table "AB". For example, "A-" matches "A-ID" but not "AB-ID".
            if (key.startsWith(lookupDomainTable + "-")) {

                if (log.isDebugEnabled()) {
                    log.debug("Removing key : " + key + " from cache.");
                }

                keyListTobeDeleted.add(key);
            }
        }

        // Remove the keys from cache by iterating through the list of keys to be deleted.
        for (String deleteKeyId : keyListTobeDeleted) {
            lookupDomainTableColumnAttributesMap.remove(deleteKeyId);
        }

        log.trace("<<< deleteExistingLookupDomainTableFromCache");
    }

    /**
     * The map is built from the database only when no map is cached. Otherwise the cached map is
     * returned as it stands, even if it is empty. Callers that need a rebuild must first set the
     * cached entry to null, as the datatype and precision lookups do.
     */
    public Map<String, LookupDomainTableColumnAttributes> initializeLookupDomainTableColumnAttributesCache(StorageContext context) throws BaseTeamsException {
        log.trace(">>> initializeLookupDomainTableColumnAttributesCache");
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        if (lookupDomainTableColumnAttributesMap == null) {
            lookupDomainTableColumnAttributesMap = new HashMap<String, LookupDomainTableColumnAttributes>();

            // This loads the tables named in meta_field_domains, one entry for each distinct query
            // table, with their column datatypes and precision.
            List<DatabaseTable> tableList = getMetadataFieldedLookupDomainTable(context);
            for (DatabaseTable table : tableList) {

                if (log.isDebugEnabled()) {
                    log.debug("Adding lookup domain table " + table.getTableName() + " in cache.");
                }

                for (DatabaseColumn column : table.getColumns()) {

                    String tableColumnKey = table.getTableName() + "-" + column.getColumnName();
                    if (log.isDebugEnabled()) {
                        log.debug("Putting key: " + tableColumnKey + " datatype : " + column.getMetadataDatatype() + ", precision : " + column.getPrecision());
                    }

                    LookupDomainTableColumnAttributes attributes = new LookupDomainTableColumnAttributes(column.getMetadataDatatype(), column.getPrecision());
                    lookupDomainTableColumnAttributesMap.put(tableColumnKey, attributes);

                }

            }
            // The map is stored only after every table and column has been added, so other readers
            // never see a partly filled map through the cache.
            CacheManager.getInstance().setCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, lookupDomainTableColumnAttributesMap);
        }

        log.trace("<<< initializeLookupDomainTableColumnAttributesCache");

        return lookupDomainTableColumnAttributesMap;
    }

    /**
     * Each database type supplies its own column catalog query, while the list of tables always
     * comes from meta_field_domains. Each column query takes the table name as a parameter and
     * joins a datatype mapping to produce the metadata datatype.
     */
    private List<DatabaseTable> getMetadataFieldedLookupDomainTable(StorageContext context) throws BaseTeamsException {
        log.trace(">>>getMetadataFieldedLookupDomainTable");
        String tableListQuery = "select distinct query_table_name  from meta_field_domains";

        List<DatabaseTable> tableList;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {

            String  tableQuery = "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from "
                                + "user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";

            tableList = retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(), tableListQuery, tableQuery);

        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {

            String  tableQuery = "select cols.column_name, cols.data_type, cols.character_maximum_length, cols.is_nullable,"
                                + "cols.numeric_precision, cols.numeric_scale, dt_map.metadata_datatype from information_schema.columns cols,"
                                + " datatype_map dt_map where cols.table_name = ? and cols.data_type = dt_map.database_datatype";

            tableList = retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(), tableListQuery, tableQuery);

        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	// HANA column catalogs are filtered by schema, so the login user is upper-cased to
        	// match the schema name as HANA stores it.
        	String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        	
        	// The HANA query reads columns from both views and tables with UNION ALL, so the table
        	// name parameter has to be bound twice.
        	String  tableQuery = "SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,"+
        						 "COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME"+
        						 " FROM VIEW_COLUMNS COLS, DATA_TYPES DT_MAP "+ 
                                 "WHERE COLS.VIEW_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME"+
        						 " AND COLS.SCHEMA_NAME = '"+dbuser+"' "+
        						 "UNION ALL SELECT DISTINCT(COLS.COLUMN_NAME), COLS.DATA_TYPE_NAME, COLS.LENGTH,"+
        						 "COLS.IS_NULLABLE,COLS.SCALE, CS_DATA_TYPE_NAME"+
        						 " FROM TABLE_COLUMNS COLS, DATA_TYPES DT_MAP "+ 
                                 "WHERE COLS.TABLE_NAME = ? AND COLS.DATA_TYPE_NAME = DT_MAP.TYPE_NAME"+
                                 " AND COLS.SCHEMA_NAME = '"+dbuser+"'";
        	                                
        	tableList = retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(), tableListQuery, tableQuery);
           
        } else {

            String  tableQuery = "select    column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype " + "from    information_schema.columns, datatype_map " + "where    table_name = ? " + "and    datatype_map.database_datatype = data_type ";

            tableList = retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(), tableListQuery, tableQuery);
        }

        log.trace("<<<getMetadataFieldedLookupDomainTable");
        return tableList;
    }

    /**
     * Retrieves a list of lookup domain tables.
     *
     */
    public List<DatabaseTable> getLookupDomainTables(StorageContext context) throws BaseTeamsException {
        log.trace(">>>getLookupDomainTables");
        List<DatabaseTable> tableList;

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getAllLookupDomainTablesOracle(false,context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            tableList = getAllLookupDomainTablesPostgresql(false, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	 tableList = getAllLookupDomainTablesHana(false,context);
         } else {
            tableList = getAllLookupDomainTablesSqlServer(false,context);
        }

        log.trace("<<<getLookupDomainTables");
        // Settings are applied to plain lookup domain tables. The cascading variant below returns
        // its list without this step.
        updateDatabaseTableListSettings(tableList, context);
        return tableList;
    }
    
    /**
     * Retrieves a list of cascading lookup domain tables.
     *
     */
    public List<DatabaseTable> getCascadingDomainTables(StorageContext context) throws BaseTeamsException {
        log.trace(">>>getLookupDomainTables");
        List<DatabaseTable> tableList;

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            // The boolean argument picks cascading lookup domain tables. The plain lookup list
            // passes false.
            tableList = getAllLookupDomainTablesOracle(true,context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            tableList = getAllLookupDomainTablesPostgresql(true, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	tableList = getAllLookupDomainTablesHana(true,context);
        } else {
            tableList = getAllLookupDomainTablesSqlServer(true,context);
        }

        log.trace("<<<getLookupDomainTables");
        return tableList;
    }

    /**
     * Gets a database table specifying the database table name,
     * with its multilingual settings applied.
     *
     */
    public DatabaseTable getDatabaseTableByName(String tableName, StorageContext context) throws BaseTeamsException {
        log.trace(">>>getDatabaseTableByName");

        DatabaseTable table;

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            table = getDatabaseTableByNamePostgresql(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	 table = getDatabaseTableByNameHana(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        // Multilingual settings are applied only here. The lookup table methods below fetch the
        // same table without this step.
        updateTableMultilingualSettings(table, context);

        log.trace("<<<getLookupDomainTables");
        return table;
    }

    
    /**
     * Retrieves a lookup domain table given the database table name
     * This method returns the lookuptable object.  This means that this method
     * returns the list of lookupvalues of the specified table
     *
     * @param tableName The name of the table
     * @param context   The Storage context
     * @return The Lookup Table
     * @throws BaseTeamsException
     */
    public LookupTable getLookupTableByName(String tableName, StorageContext context) throws BaseTeamsException {
        log.trace(">>>getLookupTableByName");
        DatabaseTable table;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            table = getDatabaseTableByNamePostgresql(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	table = getDatabaseTableByNameHana(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        LookupTable lookupTable = new LookupTable();
        lookupTable.setTableName(table.getTableName());

        // The array is sized to the table's column count, and the fixed positions set below rely
        // on that. An "id" column goes to slot 0 and a "value" column to slot 1, in any letter
        // case. Any other column fills slot 2 only when the table has exactly three columns. A
        // slot with no matching column stays null.
        DatabaseColumn[] columnArray = new DatabaseColumn[table.getColumns().length];

        // Order the columns: id first, value second, any third column last

        for (DatabaseColumn column : table.getColumns()) {
            if (column.getColumnName().equalsIgnoreCase("id")) {
                columnArray[0] = column;
            } else if (column.getColumnName().equalsIgnoreCase("value")) {
                columnArray[1] = column;
            } else if (table.getColumns().length == 3) {
                columnArray[2] = column;
            }
        }

        lookupTable.setColumns(columnArray);
        lookupTable.setView(false);

        LookupValue[] lookupValues = retrieveLookupValues(lookupTable, context.getJDBCConnection());
        lookupTable.setLookupValues(lookupValues);

        log.trace("<<<getLookupDomainTables");
        return lookupTable;
    }

    /**
     * Retrieves a lookup domain table given the database table name
     * This method returns the lookuptable object.  This means that this method
     * returns the list of lookupvalues of the specified table
     *
     * @param tableName The name of the table
     * @param context   The Storage context
     * @param domain    The lookup domain giving the join and display columns
     * @return The Lookup Table
     * @throws BaseTeamsException
     */
    public LookupTable getCustomLookupTableByName(String tableName, StorageContext context, LookupDomain domain) throws BaseTeamsException {
        log.trace(">>>getCustomLookupTableByName");
        DatabaseTable table;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            table = getDatabaseTableByNamePostgresql(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	table = getDatabaseTableByNameHana(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        LookupTable lookupTable = new LookupTable();
        // Custom format marks this table as keyed by the domain's own join and display columns
        // rather than by the fixed "id" and "value" columns.
        lookupTable.setCustomFormat(true);
        lookupTable.setTableName(table.getTableName());

        DatabaseColumn[] columnArray = new DatabaseColumn[table.getColumns().length];

        // Order the columns: join column first, display column second

        for (DatabaseColumn column : table.getColumns()) {
            // Columns are placed by the domain's join and display column names, in any letter
            // case. Only slots 0 and 1 are filled. Any other columns leave the remaining slots
            // null.
            if (column.getColumnName().equalsIgnoreCase(domain.getQueryJoinColumnName())) {
                columnArray[0] = column;
            } else if (column.getColumnName().equalsIgnoreCase(domain.getQueryDisplayColumnName())) {
                columnArray[1] = column;
            }
        }

        lookupTable.setColumns(columnArray);
        lookupTable.setView(false);

        // The lookup values are read with the domain's join and display column names, so these
        // must match the column order set above.
        LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable, domain.getQueryJoinColumnName(), domain.getQueryDisplayColumnName(), context.getJDBCConnection());
        lookupTable.setLookupValues(lookupValues);

        log.trace("<<<getCustomLookupTableByName");
        return lookupTable;
    }

    /**
     * This method will return all editable lookup domain tables,
     * followed by the custom lookup domain tables.
     *
     */
    public List<LookupTable> getEditableLookupDomainTables(StorageContext context) throws BaseTeamsException {
        log.trace(">>>getEditableLookupDomainTables");

        // On every database type, the editable tables come first and the custom tables are
        // appended after them. Appending works only because the editable list returned by the
        // database-specific method can be modified.
        List<LookupTable> editableTableList;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            editableTableList = getEditableLookupDomainTablesOracle(context);
            List<LookupTable> customTableList = getCustomLookupDomainTablesOracle(context);
            editableTableList.addAll(customTableList);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            editableTableList = getEditableLookupDomainTablesPostgresql(context);
            List<LookupTable> customTableList = getCustomLookupDomainTablesPostgresql(context);
            editableTableList.addAll(customTableList);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	editableTableList = getEditableLookupDomainTablesHana(context);
        	List<LookupTable> customTableList = getCustomLookupDomainTablesHana(context);
            editableTableList.addAll(customTableList);
        } else {
            editableTableList = getEditableLookupDomainTablesSqlServer(context);
            List<LookupTable> customTableList = getCustomLookupDomainTablesSqlServer(context);
            editableTableList.addAll(customTableList);
        }
        log.trace("<<<getEditableLookupDomainTables");
        return editableTableList;
    }
}
