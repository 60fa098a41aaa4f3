/*
 * Reads and maintains the admin view of database tables used for metadata, lookup domains and
 * cascading domains, on Oracle, PostgreSQL, HANA or SQL Server. The read entry points check
 * DatabaseConfiguration.DB_TYPE and delegate to a database-specific method. That method builds one
 * SQL string that lists tables and one that lists a table's columns, then either passes them to a
 * shared loader or walks them itself to build DatabaseTable, LookupTable or CascadingLookupTable
 * objects with column types, sizes, primary-key flags and, for lookups, their stored rows. Rows in
 * METADATA_, MULTILINGUAL_, LOOKUP_ and CASCADING_TABLE_INCLUSIONS then add multilingual and
 * tabular settings, and the write methods insert, update or delete those rows. A map cached
 * through CacheManager under METADATA_INFO holds the datatype and scale of each "TABLE-COLUMN" of
 * tables referenced by meta_field_domains, and it is rebuilt from the database on any miss.
 */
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
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.security.SecuritySession;
import java.sql.Statement;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;
import java.text.SimpleDateFormat;
import java.util.Date;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;
import java.util.HashSet;
import com.eldanex.metadata.DomainValue;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntity;
import com.eldanex.server.metadata.entity.MetadataFieldDomainEntityStorageManager;

/**
 * Unchecked warnings are suppressed because the attribute map comes back from CacheManager as an
 * untyped object and is cast to Map<String, LookupDomainTableColumnAttributes> in several places,
 * and the Hibernate query in getTableUsage returns a raw List.
 */
@SuppressWarnings("unchecked")
public class MetadataAdminStorageManager {
    /**
     * Logger instance.
     */
    private static Log log =
            LogFactory.getLog(MetadataAdminStorageManager.class);

    /**
     * Created eagerly when the class loads, so getInstance needs no locking. The class holds no
     * mutable fields of its own: every method works on the StorageContext or Connection it is
     * given, plus the single cache entry named below.
     */
    private static final MetadataAdminStorageManager _instance = new MetadataAdminStorageManager();

    /**
     * Key, inside the METADATA_INFO cache region, of the map from "TABLE-COLUMN" strings to column
     * attributes. The two getters, addNewLookupDomainTableToCache,
     * deleteExistingLookupDomainTableFromCache and
     * initializeLookupDomainTableColumnAttributesCache all reach the same map through this key, so
     * they must keep using the same region and key string.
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
        // The branches cover every DB_TYPE: anything other than Oracle, PostgreSQL or HANA falls
        // through to the SQL Server queries. The per-database methods return tables and views that
        // have a UOI_ID column, with the raw datatype_map value as each column's metadata
        // datatype.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getAllMetadataTablesOracle(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            tableList = getAllMetadataTablesPostgresql(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	tableList = getAllMetadataTablesHana(context);
        } else {
            tableList = getAllMetadataTablesSqlServer(context);
        }

        // Runs after loading because it needs the full list: it marks multilingual columns and
        // tabular tables from the inclusion tables and removes any table that is registered as
        // another table's multilingual companion, so the returned list can be shorter than the one
        // the database query produced.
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
        // The editable variants keep only base tables named in METADATA_TABLE_INCLUSIONS and
        // derive each column's metadata datatype with setAbstractDatatype instead of taking the
        // datatype_map value, so a column can show CHARACTER here where the full list shows the
        // mapped value.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getEditableMetadataTablesOracle(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            tableList = getEditableMetadataTablesPostgresql(context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	tableList = getEditableMetadataTablesHana(context);
        } else {
            tableList = getEditableMetadataTablesSqlServer(context);
        }
        
        // Same overlay as in getAllMetadataTables, applied to the smaller editable list; companion
        // multilingual tables that are themselves registered as editable are removed here too.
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
        // The connection is owned by the StorageContext and is not closed here; only the statement
        // and the result set are closed in the finally block.
        connection = context.getJDBCConnection();
        String mlTableQuery = "SELECT MULTILINGUAL_TABLE_NAME from METADATA_TABLE_INCLUSIONS WHERE TABLE_NAME = ? ";

        ResultSet rs = null;
        PreparedStatement getMlTableStatement = null;
        try {
            getMlTableStatement = connection.prepareStatement(mlTableQuery);
            getMlTableStatement.setString(1, metaTable);
            rs = getMlTableStatement.executeQuery();
            // Only the first row is read. The result stays null when no inclusion row has this
            // TABLE_NAME, and it is also null when the row exists but its MULTILINGUAL_TABLE_NAME
            // is empty, so callers cannot tell those two cases apart.
            if (rs.next()) {
                mlTableName = rs.getString(1);
            }
        } catch (SQLException se) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", se);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(getMlTableStatement, rs);
        }
        log.trace("<<<GetMultilingualTableName");
        return mlTableName;
    }

    /**
     * Returns the metadata datatype stored for one column of a lookup domain table, read from the
     * cached attribute map. A null table name returns null before the cache is touched. The key is
     * built from the arguments exactly as passed, so case matters: table COLORS with column VALUE
     * looks up "COLORS-VALUE" and will not find "colors-value".
     */
    public String getDataTypeOfLookupDomainDisplayValueColumn(String lookupDomainTable, String columnName, StorageContext context) throws BaseTeamsException {

        log.trace(">>>getDataTypeOfLookupDomainDisplayValueColumn");

        if (lookupDomainTable == null) {
            return null;
        }

        // The cached value can be null when the entry was never built or was just cleared by
        // another call; the check below treats that as a miss.
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        String tableColumnKey = lookupDomainTable + "-" + columnName;

        // Any miss reloads the whole map: an absent entry, an empty map, or a map without this
        // key. Setting the entry to null first is what forces the rebuild, because
        // initializeLookupDomainTableColumnAttributesCache only queries the database when it finds
        // no cached map and otherwise returns the stale one.
        if (lookupDomainTableColumnAttributesMap == null || lookupDomainTableColumnAttributesMap.size() == 0 || (!lookupDomainTableColumnAttributesMap.containsKey(tableColumnKey))) {
            CacheManager.getInstance().setCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, null);
            log.info("Unable to find lookup domain table " + lookupDomainTable + " details from cache. Loading it from database.");
            lookupDomainTableColumnAttributesMap = initializeLookupDomainTableColumnAttributesCache(context);
            log.info("Loaded lookup domain table details from database to cache.");
        }

        String dataType = null;
        // After a reload the key can still be absent, for example when the table is not referenced
        // by meta_field_domains or the column's type has no mapping row in the column query. The
        // result is then null, and every later call for that key repeats the full reload.
        LookupDomainTableColumnAttributes attributes = lookupDomainTableColumnAttributesMap.get(tableColumnKey);

        if (attributes != null) {
            dataType = attributes.getDatatype();
        }

        log.trace("<<< getDataTypeOfLookupDomainDisplayValueColumn");

        return dataType;
    }

    /**
     * Same cache walk as getDataTypeOfLookupDomainDisplayValueColumn, but returns the stored
     * precision. That value is the column's scale, because the loaders pass data_scale into
     * setPrecision. The result 0 stands for a null table name, for a key still absent after a
     * reload, and for a real scale of 0 alike.
     */
    public int getPrecisionOfLookupDomainColumn(String lookupDomainTable, String columnName, StorageContext context) throws BaseTeamsException {

        log.trace(">>>getPrecisionOfLookupDomainColumn");

        if (lookupDomainTable == null) {
            return 0;
        }

        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        String tableColumnKey = lookupDomainTable + "-" + columnName;

        // Clearing the entry before the reload is required for the same reason as in the datatype
        // getter: the initializer rebuilds only when no map is cached.
        if (lookupDomainTableColumnAttributesMap == null || lookupDomainTableColumnAttributesMap.size() == 0 || (!lookupDomainTableColumnAttributesMap.containsKey(tableColumnKey))) {
            CacheManager.getInstance().setCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, null);
            log.info("Unable to find lookup domain table " + lookupDomainTable + " details from cache. Loading it from database.");
            lookupDomainTableColumnAttributesMap = initializeLookupDomainTableColumnAttributesCache(context);
            log.info("Loaded lookup domain table details from database to cache.");
        }

        int precision = 0;
        LookupDomainTableColumnAttributes attributes = lookupDomainTableColumnAttributesMap.get(tableColumnKey);

        if (attributes != null) {
            precision = attributes.getPrecision();
        }

        log.trace("<<< getPrecisionOfLookupDomainColumn");

        return precision;
    }

    /**
     * Adds the columns of a newly created lookup domain table to the cached map, so later datatype
     * and precision lookups hit without a reload. The map is changed in place and nothing is
     * written back through setCachedObject, and no map is created here when the entry is absent.
     * Keys already present for the same table and column are overwritten.
     */
    public void addNewLookupDomainTableToCache(DatabaseTable lookupDomainTable) {
        log.trace(">>> addNewLookupDomainTableToCache");

        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        String tableName = lookupDomainTable.getTableName();

        if (log.isDebugEnabled()) {
            log.debug("Adding new lookup domain table " + tableName + " in cache.");
        }

        for (DatabaseColumn column : lookupDomainTable.getColumns()) {

            // Same key form as the initializer: table PRIORITY with column ID becomes
            // "PRIORITY-ID". Using any other separator would make the getters miss and trigger a
            // reload.
            String tableColumnKey = tableName + "-" + column.getColumnName();
            if (log.isDebugEnabled()) {
                log.debug("Putting key: " + tableColumnKey + " datatype : " + column.getMetadataDatatype() + ", precision : " + column.getPrecision());
            }

            // The precision passed in is whatever the DatabaseColumn holds; columns built by the
            // loaders in this class hold the scale there.
            LookupDomainTableColumnAttributes attributes = new LookupDomainTableColumnAttributes(column.getMetadataDatatype(), column.getPrecision());
            lookupDomainTableColumnAttributesMap.put(tableColumnKey, attributes);
        }

        log.trace("<<< addNewLookupDomainTableToCache");
    }

    /**
     * Removes every cached key of one lookup domain table by matching the "TABLE-" prefix. The
     * match is case-sensitive, and the hyphen keeps table ORDERS from also removing keys of
     * ORDERS_ARCHIVE, whose keys start "ORDERS_ARCHIVE-" rather than "ORDERS-". The map is edited
     * in place, as in addNewLookupDomainTableToCache.
     */
    public void deleteExistingLookupDomainTableFromCache(String lookupDomainTable) {
        log.trace(">>> deleteExistingLookupDomainTableFromCache");

        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        List<String> keyListTobeDeleted = new ArrayList<String>();
        // The key set is a live view of the map, which is why removal happens in a second loop
        // over the collected list.
        Set<String> tableColumnKey = lookupDomainTableColumnAttributesMap.keySet();

        if (log.isDebugEnabled()) {
            log.debug("Deleting lookup domain table " + lookupDomainTable + " from cache.");
        }

        // Collect the keys to delete first, so the map is not modified while iterating its key set.
        for (String key : tableColumnKey) {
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
     * Returns the cached attribute map and builds it from the database only when no map is cached.
     * Building walks each table named in meta_field_domains, adds one entry per column, and
     * publishes the new map with setCachedObject. A cached empty map is returned as is, which is
     * why both getters clear the entry before calling here.
     */
    public Map<String, LookupDomainTableColumnAttributes> initializeLookupDomainTableColumnAttributesCache(StorageContext context) throws BaseTeamsException {
        log.trace(">>> initializeLookupDomainTableColumnAttributesCache");
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap = (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        // Two callers that both find the entry null each build and publish their own map; the last
        // setCachedObject wins, and either map has the same content.
        if (lookupDomainTableColumnAttributesMap == null) {
            lookupDomainTableColumnAttributesMap = new HashMap<String, LookupDomainTableColumnAttributes>();

            // Table and column names arrive as the loader stored them: upper-cased on PostgreSQL,
            // as the database reported them elsewhere. Cache keys therefore follow that case, and
            // callers of the getters must use the same case.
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

                    // The datatype is the column's metadata datatype from the DB-datatype loader:
                    // the datatype_map value, or on HANA the type derived in that loader. The
                    // precision is the scale set by setSize.
                    LookupDomainTableColumnAttributes attributes = new LookupDomainTableColumnAttributes(column.getMetadataDatatype(), column.getPrecision());
                    lookupDomainTableColumnAttributesMap.put(tableColumnKey, attributes);

                }

            }
            CacheManager.getInstance().setCachedObject("METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, lookupDomainTableColumnAttributesMap);
        }

        log.trace("<<< initializeLookupDomainTableColumnAttributesCache");

        return lookupDomainTableColumnAttributesMap;
    }

    /**
     * Loads the tables that meta_field_domains points at, with typed columns, for the attribute
     * cache. The list query returns only the table name, so the loader is called with
     * isLoadTableNameOnly true; the tables come back with no tablespace and marked as non-views.
     */
    private List<DatabaseTable> getMetadataFieldedLookupDomainTable(StorageContext context) throws BaseTeamsException {
        log.trace(">>>getMetadataFieldedLookupDomainTable");
        // distinct keeps a table that several domains share from being loaded and added to the
        // cache more than once.
        String tableListQuery = "select distinct query_table_name  from meta_field_domains";

        List<DatabaseTable> tableList;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {

            // Oracle: columns come from the current user's dictionary, and the inner join with
            // datatype_map drops any column whose data_type has no mapping row, so such columns
            // never reach the cache.
            String  tableQuery = "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from "
                                + "user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";

            tableList = retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(), tableListQuery, tableQuery);

        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {

            // PostgreSQL: both sides are compared upper-cased, because the loader upper-cases the
            // table name it reads before binding it here.
            String  tableQuery = "select cols.column_name, cols.data_type, cols.character_maximum_length, cols.is_nullable,"
                                + "cols.numeric_precision, cols.numeric_scale, dt_map.metadata_datatype from information_schema.columns cols,"
                                + " datatype_map dt_map where upper(cols.table_name) = upper(?) and cols.data_type = dt_map.database_datatype";

            tableList = retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(), tableListQuery, tableQuery);

        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	// HANA: the schema filter is the login user, upper-cased and placed into the query
        	// text. The query unions view columns and table columns and has two placeholders; the
        	// loader's HANA branch binds the same table name to both.
        	String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        	
        	// Six columns are selected; the HANA branch of the loader reads the first five and
        	// derives the metadata datatype itself, so CS_DATA_TYPE_NAME is not used.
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

            // SQL Server, the fallback: the column order is name, nullable, type, which is the
            // order the loader's SQL Server branch expects and differs from the Oracle and
            // PostgreSQL queries above.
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
        // Lists all tables and views the catalog query returns, with no inclusion filter; false
        // selects the non-cascading list query in each database method.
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
        // The inclusion overlay runs after loading, as for metadata tables, so tables registered
        // as multilingual companions are removed from the lookup list as well.
        updateDatabaseTableListSettings(tableList, context);
        return tableList;
    }
    
    /**
     * Retrieves a list of cascading lookup domain tables.
     *
     */
    public List<DatabaseTable> getCascadingDomainTables(StorageContext context) throws BaseTeamsException {
        // true restricts the list to tables named in CASCADING_TABLE_ELEMENTS.DOMAIN_TABLE_NAME.
        // Unlike getLookupDomainTables, the list is returned without the inclusion overlay, so no
        // multilingual or tabular settings are applied.
        log.trace(">>>getLookupDomainTables");
        List<DatabaseTable> tableList;

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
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

        // Each database-specific method returns null when no table with this name exists; the
        // multilingual step below then receives that null.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Postgresql) {
            table = getDatabaseTableByNamePostgresql(tableName, context);
        } else if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA) {
        	 table = getDatabaseTableByNameHana(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        // Reads the multilingual companion and column list for this one table. Unlike the list
        // methods, it does not read IS_TABULAR, so the tabular flag is not set here.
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
        // The same per-database lookup as getDatabaseTableByName, without the multilingual step;
        // the columns carry abstract datatypes from setAbstractDatatype.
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

        // The array keeps the table's full column count, but only id (slot 0), value (slot 1) and,
        // when there are exactly three columns, the remaining one (slot 2) are placed. Example:
        // ID, VALUE, DESCRIPTION gives [ID, VALUE, DESCRIPTION]; CODE, VALUE gives [null, VALUE];
        // four columns leave slots 2 and 3 null.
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
        // The table is marked as a base table regardless of what the database reported.
        lookupTable.setView(false);

        // Values come from a fixed query of id, value and description, so this path needs a table
        // with columns of those names.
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
        // The custom format flag marks a table whose key and display columns are named by the
        // lookup domain instead of the fixed id and value names.
        lookupTable.setCustomFormat(true);
        lookupTable.setTableName(table.getTableName());

        // Sized to all columns, but only the domain's join column (slot 0) and display column
        // (slot 1) are placed, with names compared case-insensitively; other slots stay null. When
        // join and display name the same column, only slot 0 is filled because the join test runs
        // first.
        DatabaseColumn[] columnArray = new DatabaseColumn[table.getColumns().length];

        // Order the columns: join column first, display column second

        for (DatabaseColumn column : table.getColumns()) {
            if (column.getColumnName().equalsIgnoreCase(domain.getQueryJoinColumnName())) {
                columnArray[0] = column;
            } else if (column.getColumnName().equalsIgnoreCase(domain.getQueryDisplayColumnName())) {
                columnArray[1] = column;
            }
        }

        lookupTable.setColumns(columnArray);
        lookupTable.setView(false);

        // The value query selects only the join and display columns by name, so these lookup
        // values carry no description.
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

        List<LookupTable> editableTableList;
        // Editable tables are the ones registered in LOOKUP_TABLE_INCLUSIONS. Custom tables are
        // base tables that a meta_field_domains row points at, that are not registered there, and
        // whose domain is not listed in excluded_domains. Editable entries come first in the
        // result, followed by the custom ones.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            editableTableList = getEditableLookupDomainTablesOracle(context);
            List<LookupTable> customTableList = getCustomLookupDomainTablesOracle(context);
            // addAll works because each editable loader returns the ArrayList it built itself.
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


	/**
	 * Returns the base tables registered in CASCADING_TABLE_INCLUSIONS as CascadingLookupTable
	 * objects, with columns in table order, their cascading elements and their lookup values. The
	 * session is used only by the value loading in CascadingGroupEntityStorageManager.
	 */
	public List<CascadingLookupTable> getEditableCascadingDomainTables(StorageContext context, SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>getEditableCascadingDomainTables");
		List<CascadingLookupTable> editableTableList;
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
	 * Oracle list of the user's tables and views that have a UOI_ID column, with names containing
	 * $ left out, sorted by name.
	 */
	public List<DatabaseTable> getAllMetadataTablesOracle(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>GetAllMetadataTablesOracle");
		// The outer join (+) on user_tables keeps views in the list, since they have no
		// user_tables row; their tablespace then reads as null.
		String tableListQuery =
				"select utc.table_name, object_type, tablespace_name from user_tab_columns utc, user_objects uo, user_tables ut where uo.object_name  =  utc.table_name "
						+"and utc.column_name =  'UOI_ID' and  uo.object_type  in ('TABLE', 'VIEW') and  ut.table_name (+)= utc.table_name "
						+" and utc.table_name not like '%$%'"
						+" order by utc.table_name ";
		// Columns whose data_type has no datatype_map row drop out of the join and are not
		// returned.
		String tableQuery =
				"select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
		// false tells the loader that the list query also returns object type and tablespace in
		// columns 2 and 3.
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false,context.getJDBCConnection(), tableListQuery, tableQuery);
		log.trace("<<<GetAllMetadataTablesOracle");
		return tableList;
	}

	
	public List<DatabaseTable> getAllMetadataTablesPostgresql(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>GetAllMetadataTablesPostgresql");
		// Joins columns to tables to keep only objects that have a UOI_ID column, and left-joins
		// pg_tables so views stay in the list with a null tablespace. There is no schema filter in
		// this list query.
		String tableListQuery =
				"select tables.table_name, tables.table_type, pgtables.tablespace  from information_schema.tables tables "
				+"INNER JOIN information_schema.columns cols on tables.table_name=cols.table_name "
				+"LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename where upper(cols.column_name)='UOI_ID' and tables.table_type in ('BASE TABLE', 'VIEW')" 
				+" order by tables.table_name";
		// Names and data types are compared upper-cased on both sides, which matters because the
		// loader binds the upper-cased table name.
		String tableQuery =
				"select cols.column_name, cols.data_type, cols.character_maximum_length, cols.is_nullable, cols.numeric_precision, cols.numeric_scale, dt_map.metadata_datatype "
				+"from information_schema.columns cols, datatype_map dt_map where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		List<DatabaseTable> tableList= retrieveDatabaseTablesWithDBDatatypes(false,context.getJDBCConnection(), tableListQuery, tableQuery);
		log.trace("<<<GetAllMetadataTablesPostgresql");
		return tableList;
	}

	
	public List<DatabaseTable> getAllMetadataTablesHana(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>getAllMetadataTablesHana");
		
		// The login user name, upper-cased, is the schema searched by every query in this method.
		String dbuser=DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();		

		// OBJECTS supplies only name and type, so HANA tables get no tablespace. An object
		// qualifies when either VIEW_COLUMNS or TABLE_COLUMNS lists a UOI_ID column for it.
		String tableListQuery =
				 "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS WHERE SCHEMA_NAME = '" +dbuser+"' AND OBJECT_TYPE IN ('VIEW','TABLE') AND ((OBJECT_NAME IN("
				+"SELECT VIEW_NAME FROM VIEW_COLUMNS WHERE SCHEMA_NAME = '" +dbuser+"' AND COLUMN_NAME='UOI_ID')) OR (OBJECT_NAME IN("
				+"SELECT TABLE_NAME FROM TABLE_COLUMNS WHERE SCHEMA_NAME='" +dbuser+"' AND COLUMN_NAME='UOI_ID'))) ORDER BY OBJECT_NAME";
						


		// Two placeholders, one for the view branch and one for the table branch of the union; the
		// loader's HANA branch binds the same name to both.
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
	 * Shared loader: runs tableListQuery once, then for each returned name runs tableQuery to
	 * build the table's columns and flags primary-key columns from the database's key map. The
	 * metadata datatype is the query's seventh column, except on HANA where it is derived from the
	 * native type. Each database branch reads its own column positions and nullable encoding, so a
	 * caller's queries must match the branch for DB_TYPE.
	 */
	private List<DatabaseTable> retrieveDatabaseTablesWithDBDatatypes(boolean isLoadTableNameOnly,Connection connection, String tableListQuery, String tableQuery)
	throws BaseTeamsException
	{
		List<DatabaseTable> tableList = new ArrayList<DatabaseTable>();
		Statement tableListStatement = null;
		ResultSet tableListResultSet = null;
		PreparedStatement tableStmt = null;
		ResultSet tableResultSet = null;
		// True while the current table's result set is open: set when its columns are queried,
		// cleared once they are closed at the end of that table. The finally block closes it only
		// when an exception left it open in the middle of the loop, which avoids closing it twice.
		boolean tableResultSetNeedsClose = true;
		try
		{
			// The four branches run the same table-then-columns walk; they differ in key source,
			// column positions, name case and how nullable is encoded.
			if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle))
			{
				// The primary-key map is loaded once per call, before the loop, and looked up by
				// table name for each table.
				Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsOracle(connection);
				tableListStatement = connection.createStatement();
				tableListResultSet = tableListStatement.executeQuery(tableListQuery);
				// Prepared once and re-bound to each table name inside the loop.
				tableStmt = connection.prepareStatement(tableQuery);
				while (tableListResultSet.next())
				{
					String tableNameStr = tableListResultSet.getString(1);
					String objectType = null;
					String tableSpace = null;
					// With isLoadTableNameOnly the list query has a single column; objectType and
					// tableSpace stay null, so the table is reported as not a view and with no
					// tablespace.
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
					// Null when the table has no primary key or was not picked up by the key
					// query, which on Oracle only covers tables that have a UOI_ID column; no
					// column is flagged then.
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
						String metadataDatatype = tableResultSet.getString(7);
						DatabaseColumn databaseColumn = new DatabaseColumn();
						databaseColumn.setColumnName(columnName);
						databaseColumn.setDatabaseDatatype(dataType);
						databaseColumn.setMetadataDatatype(metadataDatatype);
						// Precision becomes the scale; size is the length, replaced by the
						// precision for NUMBER columns with a declared precision. Example:
						// NUMBER(10,2) gives size 10 and precision 2.
						setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
						// Oracle reports nullable as Y or N.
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
					tableResultSetNeedsClose = false;
				}
			}
			else if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.HANA))
			{
				// The HANA list queries return no tablespace column, so only the object type is
				// read.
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
					// The HANA column query unions view columns and table columns, so the same
					// name is bound to both placeholders.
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
						// HANA queries return no precision column; scale is column 5 and 0 is
						// passed as precision, so setSize keeps the length as the size.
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
							// Character types map to CHAR here, while setAbstractDatatype maps the
							// same HANA types to CHARACTER.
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
							// Any other HANA type name, such as INTEGER, is kept unchanged as the
							// metadata datatype.
							databaseColumn.setMetadataDatatype(dataType);
						}
						
						setSize(databaseColumn, dataType, dataScale, dataLength, 0);
						// HANA reports nullable as the text TRUE or FALSE.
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
				// getPrimaryKeyColumnsPostgresql only looks in the public schema, so tables
				// elsewhere get no primary-key flags.
				Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsPostgresql(connection);
				tableListStatement = connection.createStatement();
				tableListResultSet = tableListStatement.executeQuery(tableListQuery);
				tableStmt = connection.prepareStatement(tableQuery);
				while (tableListResultSet.next())
				{
					// Upper-cased so it matches the upper-cased keys of the primary-key map; the
					// column query upper-cases both sides, so binding this form still finds the
					// table.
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
						// Upper-cased for the same reason: the key map holds upper-case column
						// names.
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
						// information_schema reports nullable as YES or NO.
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
				// SQL Server branch, also used for any DB_TYPE that is not Oracle, PostgreSQL or
				// HANA.
				Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsSqlServer(connection);
				tableListStatement = connection.createStatement();
				tableListResultSet = tableListStatement.executeQuery(tableListQuery);
				tableStmt = connection.prepareStatement(tableQuery);
				while (tableListResultSet.next())
				{
					// The name is used as returned. The key map holds upper-case names, so primary
					// keys are flagged only when the database already reports the name in upper
					// case.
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
						// SQL Server queries place is_nullable second and data_type third, the
						// reverse of the Oracle and PostgreSQL order.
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
			// Returning from inside try still runs the finally block, which closes the list
			// statement, the prepared column statement and any result set left open.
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
	 * Sets precision to the scale and size to the length, then replaces the size with the
	 * precision for NUMBER or NUMERIC columns (any case) whose precision is non-zero. Example:
	 * NUMERIC with precision 12, scale 2, length 9 ends as size 12, precision 2; VARCHAR with
	 * length 40 and no scale ends as size 40, precision 0, since getInt reads SQL NULL as 0.
	 */
	private void setSize(DatabaseColumn databaseColumn, String dataType, int dataScale, int dataLength, int dataPrecision)
	{
		databaseColumn.setPrecision(dataScale);
		databaseColumn.setSize(dataLength);
		// A zero precision, as with an undeclared NUMBER, keeps the length as the size instead of
		// storing a size of 0.
		if (((dataType.equalsIgnoreCase("NUMBER")) || (dataType.equalsIgnoreCase("NUMERIC"))) && (dataPrecision != 0))
		{
			databaseColumn.setSize(dataPrecision);
		}
	}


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
		// The seventh column is returned but not used by the abstract loader, which derives the
		// datatype itself.
		String tableQuery =
				"select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
		// Abstract loader: the datatype comes from setAbstractDatatype, and the list query must
		// return object type and tablespace in columns 2 and 3.
		List<DatabaseTable> tableList= retrieveDatabaseTablesWithAbstractDatatypes(context.getJDBCConnection(), tableListQuery, tableQuery);
		log.trace("<<<getEditableMetadataTablesOracle");
		return tableList;
	}

	private List<DatabaseTable> getEditableMetadataTablesHana(StorageContext context) throws BaseTeamsException
	{
		log.trace(">>>getEditableMetadataTablesHana");
		
		// The login user name, upper-cased, is the schema filter in both queries.
		String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
		
        // TABLE_NAME is compared with upper-cased inclusion names, so only tables whose HANA name
        // is upper case can match.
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
        
        
        // Two placeholders again, bound to the same name by the HANA branch of the abstract
        // loader.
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
	 * Counterpart of retrieveDatabaseTablesWithDBDatatypes for the editable metadata view: the
	 * same table-then-columns walk and key flagging, but the metadata datatype always comes from
	 * setAbstractDatatype. The list query must return object type in column 2 and, on Oracle and
	 * PostgreSQL, tablespace in column 3, since this loader has no name-only mode.
	 */
	private List<DatabaseTable> retrieveDatabaseTablesWithAbstractDatatypes(Connection connection, String tableListQuery, String tableQuery)
			throws BaseTeamsException
	{
		List<DatabaseTable> tableList = new ArrayList<DatabaseTable>();
        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;
        try
        {
        	// As in the DB-datatype loader, the key map is read once and the column statement is
        	// prepared once per call.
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

  	            // A null set means no flags, as when the table has no primary key or no UOI_ID
  	            // column on Oracle.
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

  	                // Oracle nullable text is Y or N.
  	                databaseColumn.setNullable("Y".equals(nullable));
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
  	            databaseTable.setColumns(columnArray);

  	            tableList.add(databaseTable);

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
  	              // The same name feeds both halves of the view-and-table union.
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
  	                  // Scale is column 5 on HANA; precision is passed to setSize as 0.
  	                  int dataScale = tableResultSet.getInt(5);

  	                  DatabaseColumn databaseColumn = new DatabaseColumn();
  	                  databaseColumn.setColumnName(columnName);
  	                  databaseColumn.setPrecision(dataScale);
  	                  setSize(databaseColumn, dataType, dataScale, dataLength, 0);
  	                  setAbstractDatatype(dataType, databaseColumn);
  	                  databaseColumn.setDatabaseDatatype(dataType);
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
  	            // Upper-cased to match the key map and the upper-cased comparison in the
  	            // PostgreSQL column query.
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
                    // Column names are upper-cased too, so the key-set lookup matches.
                    columnName = columnName.toUpperCase();
  	                String dataType = tableResultSet.getString(2);
  	                int dataLength = tableResultSet.getInt(3);
  	                String nullable = tableResultSet.getString(4);
  	                int dataPrecision = tableResultSet.getInt(5);
  	                int dataScale = tableResultSet.getInt(6);
  	                // Read but not used; the abstract datatype replaces the datatype_map value.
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
  	        // SQL Server fallback branch, reading name, nullable, type in that order.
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
  	                String nullable = tableResultSet.getString(2);
  	                String dataType = tableResultSet.getString(3);
  	                int dataLength = tableResultSet.getInt(4);
  	                int dataPrecision = tableResultSet.getInt(5);
  	                int dataScale = tableResultSet.getInt(6);
  	                // Read but not used; the abstract datatype replaces it.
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
            // The list statement and column statement are closed on both the success and the
            // failure path.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement, tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);

            if (tableResultSet != null && tableResultSetNeedsClose) {
              JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
          }

      }

      // Reached only when the try completes; a SQLException is rethrown as BaseTeamsException
      // instead.
      return tableList;
	}

    
	/**
	 * Oracle list of the user's tables and views for lookup domains. With cascadingTable true,
	 * only objects named (upper-cased) in CASCADING_TABLE_ELEMENTS.DOMAIN_TABLE_NAME are returned.
	 */
	public List<DatabaseTable> getAllLookupDomainTablesOracle(boolean cascadingTable, StorageContext context) throws BaseTeamsException {
	    log.trace(">>>getAllLookupDomainTablesOracle");
	    
	    String tableListQuery;
	    if (!cascadingTable) {
	        // distinct is needed because joining user_tab_columns yields one row per column; it
	        // collapses them to one row per object.
	        tableListQuery = "select distinct utc.table_name, object_type, tablespace_name from user_tab_columns utc, user_objects uo, user_tables ut where uo.object_name  =  utc.table_name and uo.object_type  in ('TABLE', 'VIEW') and  ut.table_name (+)= utc.table_name  order by utc.table_name ";
	    } else {
	        tableListQuery = "select distinct utc.table_name, object_type, tablespace_name from user_tab_columns utc, user_objects uo, user_tables ut where uo.object_name  =  utc.table_name and uo.object_type  in ('TABLE', 'VIEW') and  utc.table_name in (select distinct upper(DOMAIN_TABLE_NAME) from CASCADING_TABLE_ELEMENTS) and  ut.table_name (+)= utc.table_name  order by utc.table_name ";
	    }
	    
		// Columns whose type lacks a datatype_map row are left out of the table.
		String tableQuery = "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
		
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
		
		log.trace("<<<getAllLookupDomainTablesOracle");
		return tableList;
	}

	
	public List<DatabaseTable> getAllLookupDomainTablesHana(boolean cascadingTable, StorageContext context) throws BaseTeamsException {
		log.trace(">>>getAllLookupDomainTablesHana");
		
		String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
		
		String tableListQuery;
		// HANA lists all tables and views in the login schema, with no column condition.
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
			// Cascading variant: only objects whose name matches an upper-cased DOMAIN_TABLE_NAME.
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
		
		// Two placeholders for the view and table halves of the union.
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
							   		
		List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
		
		log.trace("<<<getAllLookupDomainTablesHana");		
		return tableList;
	}


    /**
     * Builds a LookupTable, with its stored rows, for each base table listed in
     * LOOKUP_TABLE_INCLUSIONS. Columns get abstract datatypes and primary-key flags from
     * getLookupPrimaryKeyColumnsOracle, are reordered so id is slot 0 and value slot 1, and then
     * retrieveLookupValues reads the rows.
     */
    private List<LookupTable> getEditableLookupDomainTablesOracle(StorageContext context ) throws BaseTeamsException
    {
        log.trace(">>>getEditableLookupDomainTablesOracle");
        Connection connection = context.getJDBCConnection();
        // The lookup key map covers the registered lookup tables, not the UOI_ID tables used by
        // the metadata loaders.
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsOracle(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        // distinct collapses the one-row-per-column join to one row per table; the outer join
        // keeps the tablespace column available.
        String tableListQuery = "select distinct utc.table_name, object_type, tablespace_name "
        +   "from user_tab_columns utc, user_objects uo, user_tables ut "
	    +   "where uo.object_name  =  utc.table_name "
	    +   "and uo.object_type = 'TABLE' "
	    +     "and  ut.table_name (+)= utc.table_name  "
	    +  "and upper(ut.table_name) IN (SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS ) " 
	    +   "order by utc.table_name ";
                        
        // Column order here is name, type, length, nullable, precision, scale, matching the reads
        // below.
        String tableQuery  = "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype " +
        "from user_tab_columns, datatype_map " +
        "where table_name = ? " +
        "and datatype_map.database_datatype = data_type ";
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
                    int dataLength = tableResultSet.getInt(3);
                    String nullable = tableResultSet.getString(4);
                    int dataPrecision = tableResultSet.getInt(5);
                    int dataScale = tableResultSet.getInt(6);
                    // Column 7 is read and discarded; the datatype comes from setAbstractDatatype.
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
                // id column first, value column second, any third column last
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                // Columns other than id and value land in slot 2 only when there are exactly
                // three; with ID, VALUE, DESCRIPTION, STATUS the array is [ID, VALUE, null, null].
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
                // The rows are loaded on the same connection while the list result set is still
                // open; retrieveLookupValues validates the table before querying it.
                LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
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
        log.trace("<<<getEditableLookupDomainTablesOracle");
        return tableList;
    }

    
    private List<LookupTable> getEditableLookupDomainTablesHana(StorageContext context ) throws BaseTeamsException
    {
        log.trace(">>>getEditableLookupDomainTablesHana");
        Connection connection = context.getJDBCConnection();
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        // The HANA lookup key map covers registered lookup tables that also have a constraint on a
        // UOI_ID column.
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsHana(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        // Inclusion names are upper-cased before comparison, so only upper-case HANA table names
        // match.
        String tableListQuery = "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS "
        					+"WHERE SCHEMA_NAME = '"+dbuser+ "'"
        						+ " AND OBJECT_TYPE ='TABLE' AND OBJECT_NAME IN (SELECT UPPER(TABLE_NAME) FROM LOOKUP_TABLE_INCLUSIONS)"
        							+" ORDER BY OBJECT_NAME";
        					
                        
        // Two placeholders, for the view and table halves of the union.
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
                // Bound twice because the same name feeds both halves of the union.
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
                    setSize(databaseColumn, dataType, dataScale, dataLength, 0);
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);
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
                // Same slot rule as the Oracle editable loader: id, value, and a third column only
                // when exactly three exist.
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
     * Builds LookupTables for base tables that a meta_field_domains row points at but that are not
     * registered in LOOKUP_TABLE_INCLUSIONS, skipping domains listed in excluded_domains. Each row
     * of the list query carries the domain's display (value) and join (id) column names, and only
     * those two columns are loaded and read.
     */
    private List<LookupTable> getCustomLookupDomainTablesOracle(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getCustomLookupDomainTablesOracle");
        Connection connection = context.getJDBCConnection();
        // The lookup key map only covers registered lookup tables, and these tables are not
        // registered, so their columns are not flagged as primary keys.
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsOracle(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        // distinct runs over table plus the two column names: a table used by two domains with
        // different column pairs yields two LookupTables, one per pair.
        String tableListQuery 
        = "SELECT DISTINCT mfd.query_table_name, object_type, tablespace_name,    mfd.query_display_column_name AS value, mfd.query_join_column_name AS id "
          +"FROM    user_tab_columns utc, user_objects uo, user_tables ut, meta_field_domains mfd WHERE    uo.object_name  =  utc.table_name "
          +"AND    uo.object_type = 'TABLE' AND    ut.table_name (+)= utc.table_name  AND    mfd.query_table_name = ut.table_name AND    "
          +"mfd.query_table_name IS NOT NULL AND    UPPER(ut.table_name) NOT IN (SELECT UPPER(table_name) FROM LOOKUP_TABLE_INCLUSIONS) "
          +"AND    UPPER(mfd.domain_id) NOT IN (SELECT domain_id FROM excluded_domains) ORDER BY mfd.query_table_name ";
      
                
        // The column filter keeps only the value and id columns; the placeholders are table, then
        // the two names.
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
                lookupTable.setCustomFormat(true);
                lookupTable.setTableName(tableNameStr);
                lookupTable.setTablespaceName(tableSpace);
                lookupTable.setView("VIEW".equals(objectType));
                // Value is bound to the second placeholder and id to the third; the order does not
                // matter because the query ORs the two names.
                tableStmt.setString(1, tableNameStr);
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
                // Slots follow the domain's column names, not the query order; if join and display
                // name the same column, only slot 0 is filled.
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
                // The value query selects the id and value columns by name, after checking that
                // the table and both names are valid identifiers.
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


    private List<LookupTable> getCustomLookupDomainTablesHana(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getCustomLookupDomainTablesHana");
        Connection connection = context.getJDBCConnection();
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsHana(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        // HANA has no tablespace column; tables are matched to domains through OBJECTS in the
        // login schema.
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
        // Only TABLE_COLUMNS is queried here, so only one placeholder pair is needed: table name,
        // then the two column names.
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
                // Value into the second placeholder and id into the third, as in the Oracle
                // version.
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
                    int dataScale = tableResultSet.getInt(5);
                    DatabaseColumn databaseColumn = new DatabaseColumn();
                    databaseColumn.setColumnName(columnName);
                    databaseColumn.setPrecision(dataScale);
                    setSize(databaseColumn, dataType, dataScale, dataLength, 0);
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);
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
                // Join column to slot 0 and display column to slot 1, compared case-insensitively.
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
                tableResultSetNeedsClose = false;
            }
        }
        catch (SQLException e)
        {
            String msgId = "message.error.metadata.admin.sql";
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
     * Maps a native column type to the metadata vocabulary used by the editable views: numeric
     * types become NUMBER, character types CHARACTER and the date or timestamp type DATE, with
     * separate name lists per database. Any other type name is stored unchanged. Matching ignores
     * case, so varchar2 and VARCHAR2 both give CHARACTER, while PostgreSQL integer stays integer.
     */
    private void setAbstractDatatype(String dataType, DatabaseColumn databaseColumn)
    {
    	// The branch is chosen by DB_TYPE, not by the type name, so the same name can map
    	// differently on different databases.
    	if(DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle))
    	{
    		// NUMBER already is the metadata name on Oracle, so it is stored as is.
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
    		// HANA: DECIMAL is the numeric type mapped to NUMBER; other numeric types such as
    		// INTEGER pass through unchanged.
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
    		// PostgreSQL names are matched as information_schema spells them, such as "character
    		// varying" and "timestamp without time zone".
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
    		// SQL Server and any other database: only the listed names are mapped, so a type such
    		// as datetime2 is kept unchanged.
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
     * Primary-key columns of the user's tables that have a UOI_ID column, grouped by table through
     * getPrimaryKeyMap.
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsOracle(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetPrimaryKeyColumnsOracle");
        Map<String, Set<String>> primaryKeyMap = null;
        // The join to user_tab_columns is filtered to UOI_ID, so each key column appears once per
        // table; ordering by position keeps key columns in declared order in the rows, though the
        // set built from them does not keep it.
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
     * Primary-key columns in the login schema, restricted to tables that have some constraint on a
     * UOI_ID column.
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsHana(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetPrimaryKeyColumnsHana");
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        Map<String, Set<String>> primaryKeyMap = null;
        // The schema is placed into the text twice, once for the outer query and once for the
        // subquery.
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
     * Primary-key columns of the tables listed in LOOKUP_TABLE_INCLUSIONS, compared
     * case-insensitively, with no UOI_ID condition.
     */
    public Map<String, Set<String>> getLookupPrimaryKeyColumnsOracle(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetLookupPrimaryKeyColumnsOracle");
        // The join to user_tab_columns has no column filter, so each key column repeats once per
        // table column; the set in getPrimaryKeyMap absorbs the duplicates.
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

    
    public Map<String, Set<String>> getLookupPrimaryKeyColumnsHana(Connection connection) throws BaseTeamsException
    {
        log.trace(">>>GetLookupPrimaryKeyColumnsHana");
        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        // The innermost subquery upper-cases inclusion names, so only upper-case HANA table names
        // qualify.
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
     * SQL Server list of tables and views with a UOI_ID column.
     */
    public List<DatabaseTable> getAllMetadataTablesSqlServer(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>GetAllMetadataTablesSqlServer");
        // No ORDER BY, so the table order is whatever the database returns.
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

        // The CASE reports nvarchar and varchar columns with maximum length -1, which is how SQL
        // Server reports the max size, as CLOB instead of the mapped datatype.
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
        // false: the list query supplies table_type in column 2, read by the SQL Server branch.
        List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
        log.trace("<<<GetAllMetadataTablesSqlServer");
        return tableList;
    }

    private List<DatabaseTable> getEditableMetadataTablesSqlServer(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>GetAllMetadataTablesSqlServer");
        // Only base tables with UOI_ID whose names, upper-cased, appear in
        // METADATA_TABLE_INCLUSIONS.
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
        // The abstract loader replaces the metadata_datatype column with setAbstractDatatype.
        List<DatabaseTable> tableList = retrieveDatabaseTablesWithAbstractDatatypes(context.getJDBCConnection(), tableListQuery, tableQuery);
        log.trace("<<<GetAllMetadataTablesSqlServer");
        return tableList;
    }


    public List<DatabaseTable> getAllLookupDomainTablesSqlServer(boolean cascadingTable, StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getAllLookupDomainTablesSqlServer");
        String tableListQuery;
        // The non-cascading query has no WHERE clause, so every table and view in
        // information_schema is listed.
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
                // distinct collapses the one-row-per-column join to one row per table.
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
        // false: table_type is read from column 2.
        List<DatabaseTable> tableList = retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(), tableListQuery, tableQuery);
        log.trace("<<<getAllLookupDomainTablesSqlServer");
        return tableList;
    }


    private List<LookupTable> getEditableLookupDomainTablesSqlServer(StorageContext context) throws BaseTeamsException
    {
        log.trace(">>>getEditableLookupDomainTablesSqlServer");
        List<LookupTable> tableList = new ArrayList<LookupTable>();
        // Only base tables registered in LOOKUP_TABLE_INCLUSIONS.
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
        // The lookup key map has no UOI_ID condition, so primary keys of the registered tables are
        // flagged.
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsSqlServer(connection);
        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;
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
                // Names are used as returned; keys in the map are upper case, so flags appear only
                // for upper-case names.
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
                    int dataPrecision = tableResultSet.getInt(5);
                    int dataScale = tableResultSet.getInt(6);
                    tableResultSet.getString(7);
                    DatabaseColumn databaseColumn = new DatabaseColumn();
                    databaseColumn.setColumnName(columnName);
                    databaseColumn.setPrecision(dataScale);
                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                    setAbstractDatatype(dataType, databaseColumn);          
                    databaseColumn.setDatabaseDatatype(dataType);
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
                // Same slot rule as the other editable loaders: id, value, and a third column only
                // when exactly three exist.
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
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
                LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);
                // Close the resultset
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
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


    private List<LookupTable> getCustomLookupDomainTablesSqlServer(StorageContext context) throws BaseTeamsException {
    	log.trace(">>>getEditableLookupDomainTablesSqlServer");
     	List<LookupTable> tableList =  new ArrayList<LookupTable>();
        
    	// The inner join with meta_field_domains ties each table to the domains that use it; value
    	// and id are the display and join column names of that domain.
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
       
    	// The column filter keeps only the id and value columns; comparison is by the database
    	// collation.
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

    	// The lookup key map covers registered tables, which this list excludes, so these columns
    	// are usually not flagged.
    	Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsSqlServer(connection);
    	Statement tableListStatement = null;
    	ResultSet tableListResultSet = null;
    	PreparedStatement tableStatement = null;
    	ResultSet tableResultSet = null;
    	boolean tableResultSetNeedsClose = true;
    	try {
    		tableListStatement = connection.createStatement();

    		tableListResultSet = tableListStatement.executeQuery(tableListQuery);
    		tableStatement = connection.prepareStatement(tableQuery);

    		//For each lookup domain table
    		while (tableListResultSet.next()) {
    			// No ORDER BY in the list query, so the order of custom tables is not fixed.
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
    			// Value into the second placeholder and id into the third; the OR makes the order
    			// irrelevant.
    			tableStatement.setString(2, valueColumnName);
    			tableStatement.setString(3, idColumnName);
    			tableResultSet = tableStatement.executeQuery();
    			tableResultSetNeedsClose = true;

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
              		tableResultSet.getString(7);

              		DatabaseColumn databaseColumn = new DatabaseColumn();
              		databaseColumn.setColumnName(columnName);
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

    			//Add columns to Lookup Table: id column first, value column second
    			DatabaseColumn[] columnArray = new DatabaseColumn[Math.max(2, columnList.size())];
    			for (DatabaseColumn column : columnList) {
    				// The id column always goes to slot 0 and the value column to slot 1, whatever
    				// order the column query returns them in. If the id and value names are the
    				// same, only slot 0 is filled; if a column's data type has no row in
    				// datatype_map, fewer columns are returned and a slot may stay null.
    				if (column.getColumnName().equals(idColumnName)) {
    					columnArray[0] = column;
    				}
    				else if (column.getColumnName().equals(valueColumnName)) {
    					columnArray[1] = column;
    				}
    			}
    			lookupTable.setColumns(columnArray);

    			LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName, connection);
    			lookupTable.setLookupValues(lookupValues);
    			tableList.add(lookupTable);

    			JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
    			tableResultSetNeedsClose = false;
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

    	log.trace("<<<getEditableLookupDomainTablesSqlServer");	
    	return tableList;
    }

    
    /**
     * Loads one table or view by exact name with abstract datatypes and primary-key flags. It
     * returns null when information_schema has no such table. Each returned row rebuilds the
     * table, so if several schemas hold the name, the last row's type wins.
     */
    public DatabaseTable getDatabaseTableByNameSqlServer(String tableName, StorageContext context) throws BaseTeamsException {
    	log.trace(">>>getDatabaseTableByNameSqlServer");

    	DatabaseTable databaseTable = null;

    	// No table_type filter, so a view of that name is found too, unlike the Oracle and HANA
    	// versions.
    	String tableListQuery = "select " 
            + "information_schema.tables.table_name, table_type " 
            + "from information_schema.tables " 
            + "where information_schema.tables.table_name = ? ";

    	// Column order is name, nullable, type, matching the reads below.
    	String tableQuery =  "select " 
            +	"   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype " 
            +	"from " 
            +	"   information_schema.columns, datatype_map " 
            +	"where " 
            + 	"   table_name = ? and " 
            +	"   datatype_map.database_datatype = data_type ";          

    	Connection connection = context.getJDBCConnection();

    	// The key map covers tables with a UOI_ID column only.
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
    			// The stored table name is the caller's argument, not the name returned by the
    			// query.
    			if(name != null) {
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
        // Null when no row matched the name.
        return databaseTable;
    }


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

        // Stays null when no TABLE object has this exact name; views are not found by this method.
        DatabaseTable databaseTable = null;
        
    	// Column order here is name, nullable, type, unlike the Oracle list-loader queries, and
    	// the reads below follow it.
    	String tableQuery = "select column_name, nullable, data_type, char_length, data_precision, data_scale, metadata_datatype " 
            + "from user_tab_columns, datatype_map " 
            + "where table_name = ? and " 
            + "datatype_map.database_datatype = data_type ";

        Connection connection = context.getJDBCConnection();

        // Only tables with a UOI_ID column have entries in this key map.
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
      			// Each row rebuilds the table; the name filter normally yields at most one.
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
        // Null when the user owns no table by that name.
        return databaseTable;  
    }

   
    
    public DatabaseTable getDatabaseTableByNameHana(String tableName, StorageContext context) throws BaseTeamsException {
    	log.trace(">>>getDatabaseTableByNameHana");
        String dbuser=DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
		// Only TABLE objects in the login schema, matched by exact name.
		String tableListQuery = "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS"
       		 +" WHERE OBJECT_TYPE='TABLE'"
       		 +" AND SCHEMA_NAME='"+dbuser+"'"
       		 +" AND OBJECT_NAME=?"; 
 		DatabaseTable databaseTable = null;
 
 		// Two placeholders for the view and table halves of the union.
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
       				// The same name goes into both halves of the union.
       				tableStatement.setString(2, tableName);
       				tableResultSet = tableStatement.executeQuery();
 	              		tableResultSetNeedsClose = true;
         				Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

 	              		//For each column of that table type
 	              		while (tableResultSet.next()) {
 	              			String columnName = tableResultSet.getString(1);
 	              			String dataType = tableResultSet.getString(2);
 	              			int dataLength = tableResultSet.getInt(3);
 	              			String nullable = tableResultSet.getString(4);  
 	              			int dataScale = tableResultSet.getInt(5);

 	              			DatabaseColumn databaseColumn = new DatabaseColumn();
 	              			databaseColumn.setColumnName(columnName);
 	              		    databaseColumn.setDatabaseDatatype(dataType);
 	              			databaseColumn.setPrecision(dataScale);
	                              		
 	              			this.setSize(databaseColumn, dataType, dataScale, dataLength, 0);
 	              			setAbstractDatatype(dataType, databaseColumn);
 	              			databaseColumn.setDatabaseDatatype(dataType);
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
     * Primary-key columns of SQL Server tables that have a UOI_ID column, grouped by table.
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsSqlServer(Connection connection) throws BaseTeamsException {
    	log.trace(">>>GetPrimaryKeyColumnsSqlServer");
    	Map<String, Set<String>> primaryKeyMap = null;
    	
    	// The join to information_schema.columns is filtered to UOI_ID, which keeps only tables
    	// that have it and gives one row per key column.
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
    	primaryKeyMap = getPrimaryKeyMap(connection, primaryKeyQuery);
    	
    	log.trace("<<<GetPrimaryKeyColumnsSqlServer");
    	return primaryKeyMap;
    }


	//Returns Primary Key scoped for lookup table inclusions 
	public Map<String, Set<String>> getLookupPrimaryKeyColumnsSqlServer(Connection connection) throws BaseTeamsException
	{
		log.trace(">>>GetLookupPrimaryKeyColumnsSqlServer");

		// Unlike getPrimaryKeyColumnsSqlServer, there is no UOI_ID condition; tables qualify by
		// being listed in lookup_table_inclusions, compared upper-cased.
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
	 * Returns the metadata datatype names stored in metadata_datatypes, in the order the database
	 * returns them; an empty table gives an empty list.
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
	 * Returns a new list of the eight supported edit types each time, so callers can change it
	 * without affecting others.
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
	 * Returns the external datasources whose implementation class can be loaded. Rows whose class
	 * is missing are logged and left out, so the result can be shorter than the table.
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
				// The class name is read as stored; Class.forName with a null name throws
				// NullPointerException, which is not caught here.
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
					// A missing class affects only that row; a SQLException aborts the whole read.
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
	 * Registers or updates a table in METADATA_TABLE_INCLUSIONS. For a new record it inserts the
	 * name plus either the multilingual table name or IS_TABULAR = 'Y'. For an existing record it
	 * updates one of those two columns. A multilingual table also gets a
	 * MULTILINGUAL_TABLE_INCLUSIONS row first, on both paths.
	 */
	public void updateMetadataInclusionTable(DatabaseTable table , boolean newRecord ,StorageContext context ) throws BaseTeamsException
	{
		log.trace(">>>updateMetadataInclusionTable");
		// Default parameter positions for the insert statements; the update branches swap them
		// because the WHERE clause puts the table name last.
		int tableIndex = 1;
		int mlTableIndex = 2;
		int isTabularIndex = 2;
		int rowsInserted = 0;
		Connection connection = context.getJDBCConnection();

		// Runs before the METADATA_TABLE_INCLUSIONS statement, and for existing records too, so an
		// update inserts a new companion row each time it is called for a multilingual table.
		if (table.isMultilingualEnabled()) 
		{		
			addMultilingualInclusionRecord(table, "METADATA_TABLE", context);			
		}
		
		String insertSql = null;
		if (newRecord) 
		{
			// Multilingual takes precedence: a table that is both multilingual and tabular is
			// inserted with only the companion name, and IS_TABULAR is left unset.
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
			// An existing table that is neither multilingual nor tabular needs no update, so the
			// method returns without touching the database.
			if (!table.isMultilingualEnabled() && !table.isTabular()) return;

			if (!table.isMultilingualEnabled())
			{
				// $JL-SQL$
				insertSql = "update METADATA_TABLE_INCLUSIONS set IS_TABULAR = ? WHERE TABLE_NAME = ?";
				// Example: existing tabular table ASSETS gives "update ... set IS_TABULAR = ?
				// WHERE TABLE_NAME = ?" with "Y" bound at 1 and ASSETS at 2.
				isTabularIndex = 1;
				tableIndex = 2;
			}
			else
			{
				// $JL-SQL$
				insertSql = "update METADATA_TABLE_INCLUSIONS set MULTILINGUAL_TABLE_NAME = ? WHERE TABLE_NAME = ?";
				// Example: existing multilingual table PRODUCTS with companion PRODUCTS_ML binds
				// PRODUCTS_ML at 1 and PRODUCTS at 2.
				tableIndex = 2;
				mlTableIndex = 1;
			}
		}

		PreparedStatement insertStatement = null;

		try {
			insertStatement = connection.prepareStatement(insertSql);

			// For a new plain table only this parameter exists, and the branches below bind
			// nothing more.
			insertStatement.setString(tableIndex, table.getTableName());
			// The same precedence as when choosing the SQL: multilingual first, then tabular.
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
	 * Inserts the MULTILINGUAL_TABLE_INCLUSIONS row for a metadata table: the companion table
	 * name, IS_SCALAR 'Y' and the comma-separated multilingual column list.
	 */
	private void addMultilingualInclusionRecord(DatabaseTable table, String MetadataTableType, StorageContext context ) throws BaseTeamsException
	{
		log.trace(">>> AddMultilingualInclusionRecord");

		Connection connection = context.getJDBCConnection();

		// Only the METADATA_TABLE type writes a row; any other type returns without doing
		// anything.
		if (!MetadataTableType.equals("METADATA_TABLE"))  return;

		// $JL-SQL$
		String insertSql = "insert into MULTILINGUAL_TABLE_INCLUSIONS (TABLE_NAME, IS_SCALAR, COLUMNS ) values( ?,?,? )";					

		// The list can be empty when no column is both multilingual and of type CHARACTER; an
		// empty string is then stored.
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
	 * Rewrites the COLUMNS list of an existing multilingual companion row after column settings
	 * change.
	 */
	public void updateMultilingualInclusionRecord (DatabaseTable table , String MetadataTableType , StorageContext context) throws BaseTeamsException 
	{
		log.trace(">>>UpdateMultilingualInclusionRecord");

		Connection connection = context.getJDBCConnection();

		// Both guards return silently: non-metadata types and tables that are not multilingual are
		// left alone.
		if (!MetadataTableType.equals("METADATA_TABLE"))  return;
		if (!table.isMultilingualEnabled()) return;

		// $JL-SQL$
		String updateSql = "UPDATE MULTILINGUAL_TABLE_INCLUSIONS Set COLUMNS = ? WHERE TABLE_NAME = ?";		
		String columnList = generateMLColumnList(table);
		String multilingualTableName = table.getMultilingualTableName();
		// Falls back to the companion name stored in METADATA_TABLE_INCLUSIONS when the table
		// object does not carry one.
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
	 * Looks up the table's companion in the inclusion tables and marks its multilingual columns; a
	 * table with no companion row is left unchanged.
	 */
	private void updateTableMultilingualSettings(DatabaseTable table, StorageContext context) throws BaseTeamsException 
	{
		Connection connection = context.getJDBCConnection();
		PreparedStatement multilingualStatement = null;
		ResultSet multilingualInfo = null;
		// $JL-SQL$
		String multilingualQuery = "SELECT  li.table_name, li.columns from  METADATA_TABLE_INCLUSIONS mi, MULTILINGUAL_TABLE_INCLUSIONS li  WHERE mi.multilingual_table_name=li.table_name AND mi.table_name = ? ";

		try {
			// Only the first matching row is used.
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
	 * Applies inclusion settings to a loaded list: each table with a companion row gets its
	 * multilingual columns marked, each table whose IS_TABULAR is 'Y' (any case) is marked
	 * tabular, and each table that is some other table's companion is removed. Example: row
	 * (PRODUCTS, PRODUCTS_ML, null, "NAME") marks PRODUCTS.NAME multilingual and drops PRODUCTS_ML
	 * from the list.
	 */
	private void updateDatabaseTableListSettings(List<DatabaseTable> tableList, StorageContext context) 
	throws BaseTeamsException 
	{
		Connection connection = context.getJDBCConnection();
		PreparedStatement inclusionStatement = null;
		ResultSet inclusionInfo = null;
		// Companions are collected here and removed after the loop, because the list is still
		// being iterated inside it.
		List<DatabaseTable> mlTableList = new ArrayList<DatabaseTable>();
		// $JL-SQL$
		StringBuilder inclusionQueryBuilder = new StringBuilder("SELECT mi.table_name, mi.multilingual_table_name, mi.is_tabular, li.columns from ");
		inclusionQueryBuilder.append(" METADATA_TABLE_INCLUSIONS mi");
		inclusionQueryBuilder.append(" LEFT OUTER JOIN MULTILINGUAL_TABLE_INCLUSIONS li ON mi.multilingual_table_name=li.table_name");
		// Only rows that carry a setting are read: tabular tables or tables with a companion name.
		inclusionQueryBuilder.append(" WHERE mi.is_tabular='Y' OR mi.multilingual_table_name IS NOT NULL");
		try {
			inclusionStatement = connection.prepareStatement(inclusionQueryBuilder.toString());
			inclusionInfo = inclusionStatement.executeQuery();
			// Each inclusion row is compared with every table in the list, so the work grows with
			// rows times tables.
			while (inclusionInfo.next()) 
			{
				String tableName = inclusionInfo.getString(1);
				String multilingualTableName = inclusionInfo.getString(2);
				String isTabular = inclusionInfo.getString(3);
				String columns = inclusionInfo.getString(4);
				// Table names are compared case-insensitively with both the inclusion name and the
				// companion name.
				for (DatabaseTable table:tableList) {
					if (table.getTableName().equalsIgnoreCase(tableName)) {
						// columns is null when the companion has no MULTILINGUAL_TABLE_INCLUSIONS
						// row (left outer join); the multilingual step is then skipped, even if a
						// companion name exists.
						if (columns != null)
						{
							setMetadataTableMultilingualColumns(table, multilingualTableName, columns);
						}	
						// IS_TABULAR compares case-insensitively, so "Y" and "y" both mark the
						// table.
						if ("y".equalsIgnoreCase(isTabular)) 
						{
							table.setTabular(true);
						}
					}
					else if (table.getTableName().equalsIgnoreCase(multilingualTableName)) 
					{
						// A table is dropped only when it differs from the row's own table name,
						// since the first branch wins.
						mlTableList.add(table);
					}
				}
			}
			// removeAll removes every list element equal to a collected companion.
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
	 * Records the companion name and flags the named columns as multilingual. Names are split on
	 * commas without trimming, so "NAME, DESCRIPTION" gives " DESCRIPTION", which matches no
	 * column. Matching ignores case, and each name flags at most the first matching column.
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
				// Stops at the first match; duplicate names in the list only flag the same column
				// again.
				if (tableCol.getColumnName().equalsIgnoreCase(colName)) 
				{
					tableCol.setMultilingualEnabled(true);
					break;
				}
			}
		}
		// The columns were changed in place; setting the array back keeps the table's own
		// reference current.
		table.setColumns(tableColumns);
	}


	/**
	 * Builds the comma-separated list of multilingual columns whose metadata datatype is exactly
	 * CHARACTER, in table order. Example: NAME (CHARACTER, multilingual), CODE (NUMBER,
	 * multilingual) and DESCRIPTION (CHARACTER, multilingual) give "NAME,DESCRIPTION".
	 */
	private String generateMLColumnList(DatabaseTable table) 
	{
		StringBuilder columnList = new StringBuilder();
		DatabaseColumn[] tableColumns = table.getColumns();
		int i = 0; 
		for (DatabaseColumn col:tableColumns) 
		{
			// The comparison is exact and case-sensitive, so a column whose datatype reads CHAR is
			// not included.
			if (col.isMultilingualEnabled() && "CHARACTER".equals(col.getMetadataDatatype())) 
			{
				// i counts columns already written, so the comma goes only between names and never
				// at the start.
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
	 * Deletes the METADATA_TABLE_INCLUSIONS row with this exact table name; a name with no row
	 * deletes nothing and raises no error.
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


	/**
	 * Deletes the companion row by its own table name; deleting nothing is not an error.
	 */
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
			// The insert has no column list, so LOOKUP_TABLE_INCLUSIONS must have exactly one
			// column for it to succeed.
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
	 * Returns the lookup map (field value to domain value) of the domain that the given cascading
	 * element takes its display values from.
	 */
	public Map<Object, DomainValue> retrieveCascadingDomainLookupMap(CascadingElement element, StorageContext context,
			SecuritySession session) throws BaseTeamsException
	{
		log.trace(">>>retrieveCascadingDomainLookupMap");
		// Two steps on MetadataFieldDomainEntityStorageManager: the domain is found by the
		// element's domain id, then its field-value-to-domain-value map is built from that entity.
		MetadataFieldDomainEntity domainEntity = MetadataFieldDomainEntityStorageManager.getInstance()
				.retrieveDomainById(element.getDomainId(), context, session);
		Map<Object, DomainValue> lookupMap = MetadataFieldDomainEntityStorageManager.getInstance()
				.retrieveFieldValueToDomainValueMap(domainEntity, context, session);
		log.trace("<<<retrieveCascadingDomainLookupMap");
		return lookupMap;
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

			// As with LOOKUP_TABLE_INCLUSIONS, the insert names no columns and binds only the
			// table name.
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
		// Deletes the cascading inclusion row with this exact name; deleting nothing is not an
		// error.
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


	/**
	 * Deletes the lookup inclusion row with this exact name; deleting nothing is not an error.
	 */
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
	 * Reads every row of a lookup table as id, value and description strings. The table must have
	 * columns with exactly those names. Date values are formatted as dd-MMM-yyyy, and any other
	 * value goes through String.valueOf, so a SQL NULL becomes the text "null".
	 */
	private LookupValue[] retrieveLookupValues(LookupTable lookupTable, Connection connection) throws BaseTeamsException 
	{
		List<LookupValue> lookupValues = new ArrayList<LookupValue>();
		Statement lookupValueStatement = null;
		ResultSet resultSet = null;
		String tableName = lookupTable.getTableName();
		// The table name is placed into the query text, so it is validated first; a non-null
		// message means invalid and stops the read with a configuration error.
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
			// A plain Statement, since nothing is bound; the table name is already part of the
			// query text.
			lookupValueStatement = connection.createStatement();
			if(log.isDebugEnabled()) log.debug("retrieveLookupValues > " + tableName + " query : " + valueQuery);
			resultSet = lookupValueStatement.executeQuery(valueQuery);

			while (resultSet.next())
			{
				LookupValue lookupValue = new LookupValue();
				Object id = resultSet.getObject(1);
				Object value = resultSet.getObject(2);
				Object description = resultSet.getObject(3);
				// java.sql.Date and Timestamp are subclasses of java.util.Date, so both take the
				// formatted path.
				if (value instanceof Date)
				{
					lookupValue.setValue(getStringValue(value));
				}
				else 
				{
					// String.valueOf on a null Object returns "null", so empty cells show that
					// text rather than an empty string.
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
		finally
		{
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(lookupValueStatement, resultSet);
		}
		// Rows keep the order the database returned, since the query has no ORDER BY.
		LookupValue[] values = new LookupValue[lookupValues.size()];
		values = lookupValues.toArray(values);
		return values;
	}


	/**
	 * Formats the date object as dd-MMM-yyyy.
	 */
	private String getStringValue(Object obj) 
	{
		// Returns an empty string for null input.
		String str = "";
		if (obj != null) 
		{
			// A new formatter per call, because SimpleDateFormat is not thread-safe and this
			// singleton is shared; the month abbreviation follows the JVM default locale.
			SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
			str = format.format(obj);
		}

		return str;
	}

    
    /**
     * Reads every row of a custom lookup table as id and value strings, using the domain's join
     * and display column names. No description is set. NULL cells become the text "null", and
     * dates are not specially formatted here.
     */
    private LookupValue[] retrieveCustomLookupValues(LookupTable lookupTable,
                                                     String idColumnName,
                                                     String valueColumnName,
                                                     Connection connection)
            throws BaseTeamsException
    {
        List<LookupValue> lookupValues = new ArrayList<LookupValue>();

        String tableName = lookupTable.getTableName();
        // All three names are placed into the query text, so each is checked as a database
        // identifier first; any invalid name stops the read with a configuration error.
        if (!SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)
                || !SQLQueryCleanser.isValidDatabaseObjectIdentifier(idColumnName)
                || !SQLQueryCleanser.isValidDatabaseObjectIdentifier(valueColumnName))
        {
            log.error("Database identifiers provided for the table " + tableName + " is not valid.");
            String msg = "Database identifiers provided for the table " + tableName + " is not valid.";
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
        }

        StringBuffer valueQuery = new StringBuffer();
        // Example: id CODE, value LABEL and table COUNTRY give "select CODE, LABEL from COUNTRY".
        valueQuery.append("select ")
                  .append(idColumnName)
                  .append(", ")
                  .append(valueColumnName)
                  .append(" from ")
                  .append(tableName);

        Statement lookupValueStatement = null;
        ResultSet resultSet = null;
        try
        {
            lookupValueStatement = connection.createStatement();
            
            resultSet = lookupValueStatement.executeQuery(valueQuery.toString());

            while(resultSet.next())
            {
                LookupValue lookupValue = new LookupValue();
                Object id = resultSet.getObject(1);
                Object value = resultSet.getObject(2);
                // Values go through String.valueOf, so a date appears in its toString form, not
                // dd-MMM-yyyy.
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
        finally
        {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(lookupValueStatement, resultSet);
        }
        LookupValue[] values = new LookupValue[lookupValues.size()];
        values = lookupValues.toArray(values);
        return values;
    }
    

    /**
     * Returns the lookup domain whose query table has this exact name, built from the first
     * meta_field_domains row only. If several domains use the table, the others are ignored. It
     * returns null when no row matches.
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
            if (resultSet.next())
            {
                tableNameString = resultSet.getString(1);
                String valueName = resultSet.getString(2);
                String idName = resultSet.getString(3);
                String domainId = resultSet.getString(4);
                String dataType = resultSet.getString(5);
                lookupDomain = new LookupDomain();
                // The domain id is wrapped in a TeamsIdentifier as read.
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

        // The lookup key map covers LOOKUP_TABLE_INCLUSIONS tables, so cascading tables get
        // primary-key flags only when they are registered there too.
        Map<String, Set<String>> primaryKeyMap =
                        getLookupPrimaryKeyColumnsOracle(connection);

        // Base tables listed in CASCADING_TABLE_INCLUSIONS, compared upper-cased; distinct
        // collapses the per-column join rows.
        String tableListQuery =
                "select distinct utc.table_name, object_type, tablespace_name from user_tab_columns utc, " +
                "user_objects uo, user_tables ut " +
                "where uo.object_name  =  utc.table_name and uo.object_type = 'TABLE' " +
                "and  ut.table_name (+)= utc.table_name  and upper(ut.table_name) IN " +
                "(SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS ) " +
                "order by utc.table_name ";

        // order by column_id keeps columns in table order. Column order is name, nullable, type,
        // the layout the shared loader reads for non-HANA databases.
        String tableQuery = "select column_name, nullable, data_type, char_length, "
                + " data_precision, data_scale, metadata_datatype from user_tab_columns, "
                + "datatype_map where table_name = ? and "
                + "datatype_map.database_datatype = data_type order by column_id";
       
        List<CascadingLookupTable> tableList = loadEditableCascadingLookupTables(context, tableListQuery, tableQuery,
                primaryKeyMap, session);
        log.trace("<<<getEditableCascadingLookupDomainTablesOracle");

        return tableList;
    }

    
    /**
     * HANA form of the editable cascading list: registered tables in the login schema, with
     * columns in position order.
     */
    private List<CascadingLookupTable> getEditableCascadingLookupDomainTablesHana(StorageContext context, SecuritySession session)
            throws BaseTeamsException
    {
        log.trace(">>>getEditableCascadingLookupDomainTablesHana");

        String dbuser = DatabaseLoginData.getDatabaseLoginData().getUser().toUpperCase();
        Connection connection = context.getJDBCConnection();

        Map<String, Set<String>> primaryKeyMap =
                        getLookupPrimaryKeyColumnsHana(connection);

        // Inclusion names are upper-cased, so only upper-case HANA table names qualify.
        String tableListQuery = "SELECT OBJECT_NAME,OBJECT_TYPE FROM OBJECTS WHERE SCHEMA_NAME = '" + dbuser + "' AND OBJECT_TYPE ='TABLE' AND OBJECT_NAME IN" 
                                + "(SELECT TABLE_NAME FROM TABLE_COLUMNS WHERE SCHEMA_NAME='" + dbuser + "' AND TABLE_NAME IN "
                                + "(SELECT UPPER(TABLE_NAME) FROM CASCADING_TABLE_INCLUSIONS)) ORDER BY OBJECT_NAME";

        // ORDER BY POSITION applies to the whole union, and the column layout (name, type, length,
        // nullable, scale) matches the loader's HANA branch.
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

        // Base tables in CASCADING_TABLE_INCLUSIONS, compared upper-cased.
        String tableListQuery = "select    distinct information_schema.columns.table_name, " +
                "table_type " +
                "from    information_schema.columns " +
                "inner join    information_schema.tables " +
                "on    information_schema.columns.table_name =    information_schema.tables.table_name   " +
                " where table_type = 'BASE TABLE' and    upper(information_schema.tables.table_name) " +
                "in (SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS) ";

        
        // order by ordinal_position keeps columns in table order; the layout is name, nullable,
        // type for the loader's non-HANA branch.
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
     * Shared loader for editable cascading tables. It lists tables, loads each table's columns
     * with abstract datatypes and key flags, then asks CascadingGroupEntityStorageManager for the
     * table's elements and lookup values. The column query must follow the loader's layout: the
     * HANA layout when DB_TYPE is HANA, the name-nullable-type layout otherwise.
     */
    private List<CascadingLookupTable> loadEditableCascadingLookupTables(StorageContext context,
                                                                         String tableListQuery,
                                                                         String tableQuery,
                                                                         Map<String, Set<String>> primaryKeyMap,
                                                                         SecuritySession session)
            throws BaseTeamsException
    {
        List<CascadingLookupTable> tableList = new ArrayList<CascadingLookupTable>();

        // The same connection the callers used for the key map, taken again from the context.
        Connection connection = context.getJDBCConnection();

        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;

        boolean tableResultSetNeedsClose = true;

        try
        {
            tableListStatement = connection.createStatement();

            tableListResultSet = tableListStatement.executeQuery(tableListQuery);

            tableStatement = connection.prepareStatement(tableQuery);
            
            while(tableListResultSet.next())
            {
                // Upper-cased for the key-map lookup and the cascading calls; HANA binds it to
                // both placeholders below.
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
                // Only the HANA column query has a second placeholder, for the table half of its
                // union.
                if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
                {
                    tableStatement.setString(2,tableName);
                }

                tableResultSet = tableStatement.executeQuery();
                tableResultSetNeedsClose = true;    // make sure we close this query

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
                    // reports "TRUE", Oracle "Y", the others are tested against "YES". Any other value counts
                    // as not nullable.
                    if( DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.HANA)
                    {
                        // HANA column names are not upper-cased, unlike the other databases below.
                        columnName = tableResultSet.getString(1);
                        dataType = tableResultSet.getString(2);
                        dataLength = tableResultSet.getInt(3);
                        String nullable = tableResultSet.getString(4);
                        dataScale = tableResultSet.getInt(5);
                        databaseColumn.setNullable("TRUE".equals(nullable));
                        dataPrecision = 0;
                    }
                    else
                    {
                        // Upper-cased so the key-map lookup matches its upper-case keys.
                        columnName = tableResultSet.getString(1).toUpperCase();
                        String nullable = tableResultSet.getString(2);
                        dataType = tableResultSet.getString(3);
                        dataLength = tableResultSet.getInt(4);
                        dataPrecision = tableResultSet.getInt(5);
                        dataScale = tableResultSet.getInt(6);
                        databaseColumn.setNullable("YES".equals(nullable) || "Y".equals(nullable));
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

                // Elements are keyed by an Integer from the cascading storage manager, looked up
                // by the upper-cased table name.
                Map<Integer, CascadingElement> elements =
                        CascadingGroupEntityStorageManager.getInstance().retrieveCascadingElementsMap(
                                lookupTable.getTableName(), context);
                lookupTable.setElements(elements);

                // Values are loaded with the same flag getCascadingLookupTableByName passes.
                Map<Object, CascadingDomainValue> lookupValues =
                        CascadingGroupEntityStorageManager.getInstance().retrieveCascadingLookupValues(
                                lookupTable.getTableName(), true, context, session);
                lookupTable.setLookupValues(lookupValues);
                // add the lookup table to the list
                tableList.add(lookupTable);

                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null,
                        tableResultSet);
                // Cleared so the finally block does not close this result set a second time.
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


    public CascadingLookupTable getCascadingLookupTableByName(String tableName, StorageContext context, SecuritySession session) throws BaseTeamsException
    {
         log.trace(">>>getLookupTableByName");

            // The per-database lookups return null when no table by this name exists.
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
            lookupTable.setTableName(table.getTableName());
            // Columns are used in the order the database returned them, with no id and value
            // reordering.
            lookupTable.setColumns(table.getColumns());
            lookupTable.setView(false);
            // The lookup values come from CascadingGroupEntityStorageManager, not from reading the
            // table here.
            Map<Object, CascadingDomainValue> lookupValues =
                        CascadingGroupEntityStorageManager.getInstance().retrieveCascadingLookupValues(
                                lookupTable.getTableName(), true, context, session);
            lookupTable.setLookupValues(lookupValues);
            log.trace("<<<getLookupDomainTables");

        return lookupTable;
    }

    
    /**
     * Counts how many entities a named Hibernate query returns for a table. The query must declare
     * a parameter named tableName. The count is the size of the full result list, so every match
     * is loaded to count it; for example, 3 entities give 3.
     */
    public int getTableUsage(String query, String tableName, StorageContext storageContext) throws BaseTeamsException{
        log.trace(">>>getTableUsage");
        int count = 0;
        Session hiberSession = storageContext.getHibernateSession();
        try {
            Query q = hiberSession.getNamedQuery(query);
            q.setParameter("tableName", tableName);
            List entities = q.list();
            // A null list counts as 0.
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
        // The ids are returned as stored; the custom lookup queries compare upper-cased domain ids
        // against these.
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

        // Object types are returned in the order the database gives them.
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

        // Limited to the public schema and to tables that have a UOI_ID column. The join to
        // columns filters on UOI_ID, so there is one row per key column. The third selected column
        // is not read by getPrimaryKeyMap.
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

        // Keys and column names are upper-cased by getPrimaryKeyMap, which is why the PostgreSQL
        // loaders upper-case names before lookup.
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


        // No schema filter here, unlike getPrimaryKeyColumnsPostgresql; tables qualify by being
        // listed in lookup_table_inclusions.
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


	/**
	 * Loads one PostgreSQL base table from the public schema by name, matched case-insensitively,
	 * with abstract datatypes and key flags. It returns null when no such table exists.
	 */
	public DatabaseTable getDatabaseTableByNamePostgresql(
			String tableName,
			StorageContext context) throws BaseTeamsException {

		log.trace(">>>getDatabaseTableByNamePostgresql");
		DatabaseTable databaseTable = null;

		// The inner join with pg_tables and the BASE TABLE filter mean views are not found by this
		// method.
		String tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace  " +
				"from information_schema.tables tables, pg_tables pgtables " +
				"where tables.table_name=pgtables.tablename and tables.table_schema='public' and tables.table_type='BASE TABLE' " +
				"and upper(tables.table_name)=upper(?) ";
		
		// Column layout is name, nullable, type, matching the reads below.
		String tableQuery = "select cols.column_name, cols.is_nullable, " +
				"cols.data_type, cols.character_maximum_length, " +
				"cols.numeric_precision, cols.numeric_scale, " +
				"dt_map.metadata_datatype " +
				"from information_schema.columns cols, datatype_map dt_map " +
				"where upper(cols.table_name) = upper(?) and upper(cols.data_type) = upper(dt_map.database_datatype)";

		Connection connection = context.getJDBCConnection();
		
		// primary keys
		Map<String, Set<String>> primaryKeyMap = null;
		// Only tables with a UOI_ID column have entries in this key map.
		primaryKeyMap = getPrimaryKeyColumnsPostgresql(connection);

		PreparedStatement tableListStatement = null;
		ResultSet tableListResultSet = null;
		PreparedStatement tableStatement = null;
		ResultSet tableResultSet = null;
		boolean tableResultSetNeedsClose = true;
		try {

			// get all tables codes.
			tableListStatement = connection.prepareStatement(tableListQuery);
			tableListStatement.setString(1, tableName);
			tableListResultSet = tableListStatement.executeQuery();

			// prepare the column statement once and execute it multiple times
			tableStatement = connection.prepareStatement(tableQuery);

			while (tableListResultSet.next()) {

				String name = tableListResultSet.getString(1);
				// The upper-cased name is only checked for null; the table keeps the caller's
				// spelling.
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
					// Stored with the caller's name, so the returned table uses whatever case was
					// passed in.
					databaseTable.setTableName(tableName);
					databaseTable.setView("VIEW".equals(objectType));

					// load the columns
					tableStatement.setString(1, tableName);
					tableResultSet = tableStatement.executeQuery();
					tableResultSetNeedsClose = true;

					// Looked up with the caller's argument; the map keys are upper case, so flags
					// appear only when the argument is upper case.
					Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

					while (tableResultSet.next()) {
						String columnName = tableResultSet.getString(1);
						columnName = columnName.toUpperCase();

						String nullable = tableResultSet.getString(2);
						String dataType = tableResultSet.getString(3);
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
		}
		finally {
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(
					tableListStatement, tableListResultSet);
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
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
		
		// Non-cascading: all tables and views of the public schema, with tablespace from a left
		// join so views remain.
		if(!cascadingTable) {
		tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace "
				+ "from information_schema.tables tables LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename "
				+ "where tables.table_type in ('BASE TABLE', 'VIEW') " 
				+ "and tables.table_schema " + " = 'public' "
				+ "order by tables.table_name ";
		}
		else {
			// Cascading: only tables named in CASCADING_TABLE_ELEMENTS. The extra fourth column,
			// table_schema, is not read by the loader.
			tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace, tables.table_schema "
					+ "from information_schema.tables tables LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename "
					+ "where tables.table_type in ('BASE TABLE', 'VIEW') " 
					+ "and tables.table_schema" + "='public' "
					+ "and upper(tables.table_name) in (select distinct upper(DOMAIN_TABLE_NAME) from CASCADING_TABLE_ELEMENTS) "
					+ "order by tables.table_name ";
		}
		
		// Layout name, type, length, nullable, precision, scale, metadata_datatype, as the
		// loader's PostgreSQL branch reads.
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
		// The lookup key map covers registered lookup tables, which this custom list excludes.
		primaryKeyMap = getLookupPrimaryKeyColumnsPostgresql(connection);

		List<LookupTable> tableList = new ArrayList<LookupTable>();
		// Unlike the other databases, the excluded-domain check upper-cases both sides, so
		// excluded ids match regardless of case.
		String tableListQuery = "SELECT DISTINCT mfd.query_table_name, tables.table_type, pgtables.tablespace, "
				+ "mfd.query_display_column_name AS value, mfd.query_join_column_name AS id "
				+ "FROM meta_field_domains mfd inner join information_schema.tables on upper(mfd.query_table_name)=upper(tables.table_name) "
				+ "left outer join pg_tables pgtables on tables.table_name=pgtables.tablename "
				+ "WHERE tables.table_type = 'BASE TABLE' AND mfd.query_table_name IS NOT NULL "
				+ "AND upper(tables.table_name) NOT IN (SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS) "
				+ "AND upper(mfd.domain_id) NOT IN (SELECT upper(domain_id) FROM excluded_domains) "
				+ "ORDER BY mfd.query_table_name";

		// Names are compared upper-cased on both sides, so the upper-cased table name and the
		// domain's column names match in any case.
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
				// Upper-cased for the key-map lookup and the column query.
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
				// Value into the second placeholder and id into the third; the OR makes the order
				// irrelevant.
				tableStmt.setString(2, valueColumnName);
				tableStmt.setString(3, idColumnName);
				tableResultSet = tableStmt.executeQuery();
				tableResultSetNeedsClose = true;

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
				
				// Join column to slot 0 and display column to slot 1, compared case-insensitively
				// with the upper-cased column names.
				for (DatabaseColumn column : columnList) {
					
					if(column.getColumnName().equalsIgnoreCase(idColumnName)) {
						columnArray[0] = column;
					}
					else if(column.getColumnName().equalsIgnoreCase(valueColumnName)) {
						columnArray[1] = column;
					}

				}
				
				lookupTable.setColumns(columnArray);

				LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName, connection);
				lookupTable.setLookupValues(lookupValues);

				tableList.add(lookupTable);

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

	
	/**
	 * Builds a LookupTable, with its rows, for each PostgreSQL base table in the public schema
	 * that is registered in LOOKUP_TABLE_INCLUSIONS.
	 */
	private List<LookupTable> getEditableLookupDomainTablesPostgresql(StorageContext context) throws BaseTeamsException {
		log.trace(">>>getEditableLookupDomainTablesPostgresql");

		Connection connection = context.getJDBCConnection();
		
		// primary keys
		Map<String, Set<String>> primaryKeyMap = null;
		primaryKeyMap = getLookupPrimaryKeyColumnsPostgresql(connection);

		List<LookupTable> tableList = new ArrayList<LookupTable>();
		
		// distinct and the left join keep one row per table with its tablespace.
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
				// Upper-cased so it matches the key map; the column query compares upper-cased on
				// both sides.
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
					
					// Column names were upper-cased above, so comparing with ID and VALUE behaves
					// the same as the lower-case checks elsewhere.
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
		primaryKeyMap = getLookupPrimaryKeyColumnsPostgresql(connection);

		// Base tables in the public schema registered in CASCADING_TABLE_INCLUSIONS, compared
		// upper-cased.
		String tableListQuery = "select distinct tables.table_name, tables.table_type, pgtables.tablespace " +
				"from information_schema.tables tables LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename " +
				"where tables.table_type = 'BASE TABLE' "
				+ "and upper(tables.table_name) in (SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS) " +
				"and tables.table_schema  = 'public' " +
				"order by tables.table_name ";
		
		// Layout name, nullable, type in ordinal order, which the shared cascading loader expects
		// for non-HANA databases.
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

		// Base tables with a UOI_ID column registered in METADATA_TABLE_INCLUSIONS; the left join
		// keeps the tablespace column available.
		String tableListQuery = "select tables.table_name, tables.table_type, pgtables.tablespace  " +
				"from information_schema.tables tables INNER JOIN information_schema.columns cols on tables.table_name=cols.table_name " +
				"LEFT OUTER JOIN pg_tables pgtables on tables.table_name=pgtables.tablename " +
				"where upper(cols.column_name)='UOI_ID' and tables.table_type='BASE TABLE' "
				+ "and upper(tables.table_name) in (SELECT upper(table_name) FROM METADATA_TABLE_INCLUSIONS) "
				+ "order by tables.table_name";
				
		// The seventh column is returned but ignored by the abstract loader.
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
	 * Runs a primary-key query whose first two columns are table name and column name and groups
	 * the rows into a map from upper-cased table name to a set of upper-cased column names.
	 * Example: rows (orders, id) and (ORDERS, line_no) give {ORDERS: {ID, LINE_NO}}. With no rows,
	 * the map is empty, not null.
	 */
	private Map<String, Set<String>> getPrimaryKeyMap(Connection connection, String primaryKeyQuery)
	throws BaseTeamsException {

		Statement primaryKeyStmt = null;
		ResultSet primaryKeyResultSet = null;
		// A HashSet per table drops repeated rows, which the lookup queries that join column
		// tables without a filter produce.
		Map<String, Set<String>> primaryKeyMap = new HashMap<String, Set<String>>();
		try {


			// get all primary keys codes.
			primaryKeyStmt = connection.createStatement();
			primaryKeyResultSet = primaryKeyStmt.executeQuery(primaryKeyQuery);

			while (primaryKeyResultSet.next()) {

				String tableName = primaryKeyResultSet.getString(1);
				// Upper-casing here is the reason callers upper-case names before calling get or
				// contains.
				tableName = tableName.toUpperCase();

				String columnName = primaryKeyResultSet.getString(2);
				columnName = columnName.toUpperCase();

				if (log.isDebugEnabled()) {
					log.debug("Primary Key - "
							+ "Table [" + tableName + "], "
							+ "Column [" + columnName + "]." );
				}

				// The first row for a table creates its set; later rows add to it.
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
			JDBCUtil.closeStatementAndResultSetWithoutSQLException(
					primaryKeyStmt, primaryKeyResultSet);
		}
		// The sets do not keep the key-column order that the queries sort by.
		return primaryKeyMap;
	}
}
