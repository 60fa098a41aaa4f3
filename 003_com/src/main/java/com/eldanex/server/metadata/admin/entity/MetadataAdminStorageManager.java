/*
 * Reads and maintains catalog information for metadata administration: which tables and views may
 * hold metadata or serve as lookup, custom lookup or cascading domains, their columns with native
 * and metadata datatypes, size, nullability and primary keys, and the rows of lookup tables. Each
 * public entry point checks DatabaseConfiguration.DB_TYPE and routes either to an Oracle variant
 * over the user_* dictionary views or to a SQL Server variant over information_schema. Most
 * variants feed shared loops that run one table-list query and then one prepared column query per
 * table. The eager singleton has no mutable fields; its shared state is a table-hyphen-column map
 * in the CacheManager region METADATA_INFO.
 */
package com.eldanex.server.metadata.admin.entity;

import com.eldanex.common.cache.CacheManager;
import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.security.util.SQLQueryCleanser;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingDomainValue;
import com.eldanex.metadata.CascadingElement;
import com.eldanex.metadata.ExtMetaDatasource;
import com.eldanex.metadata.admin.CascadingLookupTable;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.LookupTable;
import com.eldanex.metadata.admin.LookupValue;
import com.eldanex.security.SecuritySession;
import com.eldanex.server.common.entity.DatabaseConfiguration;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.metadata.admin.LookupDomainTableColumnAttributes;
import com.eldanex.server.metadata.admin.util.DatabaseTableUtil;
import com.eldanex.server.metadata.cascading.entity.CascadingGroupEntityStorageManager;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.Session;

/**
 * This class provides methods to perform storage operations for metadata
 * administration.
 * 
 */
public class MetadataAdminStorageManager {

    /** For logging */
    private static Log log = LogFactory.getLog(MetadataAdminStorageManager.class);

    /**
     * Created eagerly when the class loads. The class has no instance state, so this one instance
     * can serve every caller, and everything it changes lives in the database or in the
     * CacheManager.
     */
    private static final MetadataAdminStorageManager _instance = new MetadataAdminStorageManager();

    /**
     * Key, within the METADATA_INFO cache region, of the map from table-hyphen-column keys to
     * column datatype and precision. Every cache method below reads or writes the map under this
     * same key.
     */
    private static final String LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP = "LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP";

    /**
     * Private, so the only instance comes from getInstance.
     */
    private MetadataAdminStorageManager() {

    }

    /**
     * Returns the instance created with the class; no lazy creation or locking is involved.
     */
    public static MetadataAdminStorageManager getInstance() {

        return _instance;
    }

    /**
     * This method is used to retrieve tables available in the system. Only
     * those tables will be retrieved which have a UOI_ID column.
     * 
     * 
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getAllMetadataTables(StorageContext context) throws BaseTeamsException {

        log.trace(">>>GetAllMetadataTables");
        List<DatabaseTable> tableList = null;
        // Only Oracle is matched explicitly; any other configured database type is served by the
        // information_schema queries of the SQL Server variant.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getAllMetadataTablesOracle(context);
        } else {
            tableList = getAllMetadataTablesSqlServer(context);
        }
        log.trace("<<<GetAllMetadataTables");
        return tableList;
    }

    /**
     * Lists metadata tables that users may edit. Unlike getAllMetadataTables, it keeps only base
     * tables named in METADATA_TABLE_INCLUSIONS, and their columns carry a metadata datatype that
     * setAbstractDatatype derives from the native type rather than the datatype_map value.
     */
    public List<DatabaseTable> getEditableMetadataTables(StorageContext context) throws BaseTeamsException {

        log.trace(">>>GetAllMetadataTables");
        List<DatabaseTable> tableList = null;
        // Same dispatch rule as getAllMetadataTables: Oracle explicitly, everything else through
        // information_schema.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getEditableMetadataTablesOracle(context);
        } else {
            tableList = getEditableMetadataTablesSqlServer(context);
        }
        log.trace("<<<GetAllMetadataTables");
        return tableList;
    }

    /**
     * Method to get the data type of display value of a lookup domain table.
     * 
     * @param lookupDomainTable
     *            - the table name.
     * @param columnName
     *            - display value column of the table. (e.g. value)
     * @param context
     *            - the storage context object.
     * @return the data type of the display value.
     * @throws BaseTeamsException
     *             - if error occurs while retrieving data from DB or cache.
     */
    public String getDataTypeOfLookupDomainDisplayValueColumn(String lookupDomainTable,
            String columnName, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getDataTypeOfLookupDomainDisplayValueColumn");

        // A null table name returns null before the cache is read, so no reload is triggered. A
        // null columnName is not checked and becomes the text null inside the key.
        if (lookupDomainTable == null) {
            return null;
        }

        // The cached map is null when it has never been built, or after a miss in this method or
        // in getPrecisionOfLookupDomainColumn reset it. The unchecked cast relies on
        // initializeLookupDomainTableColumnAttributesCache being the only code that stores a
        // non-null value under this key.
        @SuppressWarnings("unchecked")
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap =
                (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject(
                        "METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        // Keys join table and column with a hyphen, the same format the cache builders write. For
        // example, table COLORS and column VALUE give COLORS-VALUE, with names used in the case
        // given.
        String tableColumnKey = lookupDomainTable + "-" + columnName;

        // If the map is not initialized or lacks the key, reload it from the database
        if (lookupDomainTableColumnAttributesMap == null
                || lookupDomainTableColumnAttributesMap.size() == 0
                || !lookupDomainTableColumnAttributesMap.containsKey(tableColumnKey)) {
            // Clearing the cached map first is what forces a rebuild.
            // initializeLookupDomainTableColumnAttributesCache only queries the database when the
            // cached value is null; otherwise it would hand back the same stale map.
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                    LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, null);

            log.info("Unable to find lookup domain table " + lookupDomainTable
                    + " details from cache. Loading it from database.");

            // The rebuilt map can still lack the key, for instance when no meta_field_domains row
            // names the table or the column's native type has no datatype_map row. The result
            // below is then null, and every later call for that key repeats the full reload.
            lookupDomainTableColumnAttributesMap = initializeLookupDomainTableColumnAttributesCache(context);

            log.info("Loaded lookup domain table details from database to cache.");
        }

        String dataType = null;
        LookupDomainTableColumnAttributes attributes =
                lookupDomainTableColumnAttributesMap.get(tableColumnKey);

        // A missing entry yields null rather than an exception, so callers must handle an unknown
        // datatype.
        if (attributes != null) {
            dataType = attributes.getDatatype();
        }

        log.trace("<<< getDataTypeOfLookupDomainDisplayValueColumn");

        return dataType;
    }

    /**
     * Method to get the precision of display value of a lookup domain table.
     * 
     * @param lookupDomainTable
     *            - the table name.
     * @param columnName
     *            - display value column of the table. (e.g. value)
     * @param context
     *            - the storage context object.
     * @return the precision of the display value.
     * @throws BaseTeamsException
     *             - if error occurs while retrieving data from DB or cache.
     */
    public int getPrecisionOfLookupDomainColumn(String lookupDomainTable,
            String columnName, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getPrecisionOfLookupDomainColumn");

        // Mirrors the datatype lookup, except that a null table name yields 0 instead of null.
        if (lookupDomainTable == null) {
            return 0;
        }

        @SuppressWarnings("unchecked")
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap =
                (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject(
                        "METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        String tableColumnKey = lookupDomainTable + "-" + columnName;

        // If the map is not initialized or lacks the key, reload it from the database
        if (lookupDomainTableColumnAttributesMap == null
                || lookupDomainTableColumnAttributesMap.size() == 0
                || !lookupDomainTableColumnAttributesMap.containsKey(tableColumnKey)) {
            // Same reset-then-rebuild step as in getDataTypeOfLookupDomainDisplayValueColumn.
            // Without the reset, the initializer would return the existing map unchanged.
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                    LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP, null);

            log.info("Unable to find lookup domain table " + lookupDomainTable
                    + " details from cache. Loading it from database.");

            lookupDomainTableColumnAttributesMap = initializeLookupDomainTableColumnAttributesCache(context);

            log.info("Loaded lookup domain table details from database to cache.");
        }

        // The stored precision is the column's scale, because setSize copies the scale into the
        // precision field; for a NUMBER(10,2) column this returns 2. A missing entry returns 0,
        // the same as a column with no scale.
        int precision = 0;
        LookupDomainTableColumnAttributes attributes =
                lookupDomainTableColumnAttributesMap.get(tableColumnKey);

        if (attributes != null) {
            precision = attributes.getPrecision();
        }

        log.trace("<<< getPrecisionOfLookupDomainColumn");

        return precision;
    }

    /**
     * Method to load the newly added table information to cache.
     * 
     * @param lookupDomainTable
     */
    public void addNewLookupDomainTableToCache(DatabaseTable lookupDomainTable) {

        log.trace(">>> addNewLookupDomainTableToCache");

        // Expects the map to be in the cache already, for example built earlier by
        // initializeLookupDomainTableColumnAttributesCache. The map is changed in place and not
        // stored back, so the update takes effect through the cached reference.
        @SuppressWarnings("unchecked")
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap =
                (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject(
                        "METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        String tableName = lookupDomainTable.getTableName();

        if (log.isDebugEnabled()) {
            log.debug("Adding new lookup domain table " + tableName + " in cache.");
        }

        // Each column adds or replaces one entry. Re-adding a table overwrites its existing keys
        // with the new datatype and precision, while keys for columns the table no longer has stay
        // in the map.
        for (DatabaseColumn column : lookupDomainTable.getColumns()) {
            String tableColumnKey = tableName + "-" + column.getColumnName();

            if (log.isDebugEnabled()) {
                log.debug("Putting key: " + tableColumnKey + " datatype : "
                        + column.getMetadataDatatype() + ", precision : " + column.getPrecision());
            }

            // Values come from the DatabaseColumn as supplied. The column must therefore already
            // carry its metadata datatype and have its scale in the precision field to match
            // entries built from the database.
            LookupDomainTableColumnAttributes attributes =
                    new LookupDomainTableColumnAttributes(column.getMetadataDatatype(),
                            column.getPrecision());

            lookupDomainTableColumnAttributesMap.put(tableColumnKey, attributes);
        }

        log.trace("<<< addNewLookupDomainTableToCache");
    }

    /**
     * Method to delete an existing lookup domain table from cache.
     * 
     * @param lookupDomainTable
     */
    public void deleteExistingLookupDomainTableFromCache(String lookupDomainTable) {

        log.trace(">>> deleteExistingLookupDomainTableFromCache");

        @SuppressWarnings("unchecked")
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap =
                (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject(
                        "METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        // Matching keys are collected first and removed in a second loop. Removing entries from
        // the map during the for-each over its key set would make the HashMap iterator throw
        // ConcurrentModificationException.
        List<String> keyListTobeDeleted = new ArrayList<String>();

        Set<String> tableColumnKey = lookupDomainTableColumnAttributesMap.keySet();

        if (log.isDebugEnabled()) {
            log.debug("Deleting lookup domain table " + lookupDomainTable + " from cache.");
        }

        for (String key : tableColumnKey) {
            // Prefix match on the table name plus a hyphen: deleting COLORS removes COLORS-ID and
            // COLORS-VALUE but leaves COLORSET-ID.
            if (key.startsWith(lookupDomainTable + "-")) {
                if (log.isDebugEnabled()) {
                    log.debug("Removing key : " + key + " from cache.");
                }

                keyListTobeDeleted.add(key);
            }
        }

        for (String deleteKeyId : keyListTobeDeleted) {
            lookupDomainTableColumnAttributesMap.remove(deleteKeyId);
        }

        log.trace("<<< deleteExistingLookupDomainTableFromCache");
    }

    /**
     * Method to initialize the cache for lookup domain table attributes.
     * 
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public Map<String, LookupDomainTableColumnAttributes> initializeLookupDomainTableColumnAttributesCache(
            StorageContext context) throws BaseTeamsException {
        log.trace(">>> initializeLookupDomainTableColumnAttributesCache");

        @SuppressWarnings("unchecked")
        Map<String, LookupDomainTableColumnAttributes> lookupDomainTableColumnAttributesMap =
                (Map<String, LookupDomainTableColumnAttributes>) CacheManager.getInstance().getCachedObject(
                        "METADATA_INFO", LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP);

        // Builds only when nothing is cached. An existing map, even an empty one, is returned
        // as-is without touching the database, which is why the lookup methods clear the cache
        // before calling this.
        if (lookupDomainTableColumnAttributesMap == null) {

            // Initialize the map
            lookupDomainTableColumnAttributesMap =
                    new HashMap<String, LookupDomainTableColumnAttributes>();

            // The source is every distinct table named in meta_field_domains, loaded with columns
            // and datatype_map types but without object type or tablespace.
            List<DatabaseTable> tableList = getMetadataFieldedLookupDomainTable(context);

            for (DatabaseTable table : tableList) {

                if (log.isDebugEnabled()) {
                    log.debug("Adding lookup domain table " + table.getTableName()
                            + " in cache.");
                }

                for (DatabaseColumn column : table.getColumns()) {
                    // Same table-hyphen-column key format as the lookup methods and
                    // addNewLookupDomainTableToCache; a table with columns ID and VALUE adds two
                    // keys.
                    String tableColumnKey = table.getTableName() + "-" + column.getColumnName();

                    if (log.isDebugEnabled()) {
                        log.debug("Putting key: " + tableColumnKey + " datatype : "
                                + column.getMetadataDatatype() + ", precision : "
                                + column.getPrecision());
                    }

                    LookupDomainTableColumnAttributes attributes =
                            new LookupDomainTableColumnAttributes(column.getMetadataDatatype(),
                                    column.getPrecision());

                    lookupDomainTableColumnAttributesMap.put(tableColumnKey, attributes);
                }

            }

            // Set the new map to cache
            CacheManager.getInstance().setCachedObject("METADATA_INFO",
                    LOOKUPDOMAIN_TABLECOLUMN_ATTRIBUTES_MAP,
                    lookupDomainTableColumnAttributesMap);
        }

        log.trace("<<< initializeLookupDomainTableColumnAttributesCache");

        return lookupDomainTableColumnAttributesMap;
    }

    /**
     * This method returns the list of lookup domain table used by metadata
     * field definitions.
     * 
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    private List<DatabaseTable> getMetadataFieldedLookupDomainTable(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getMetadataFieldedLookupDomainTable");

        // The list query returns only the table name, which is why both branches pass true for
        // isLoadTableNameOnly; reading columns 2 and 3 of this result would fail.
        String tableListQuery =
                "select distinct query_table_name  from meta_field_domains";

        String tableQuery;
        List<DatabaseTable> tableList = null;

        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            // Column order here, with nullable fourth, matches the Oracle branch of
            // retrieveDatabaseTablesWithDBDatatypes. The datatype_map join drops columns whose
            // native type is not mapped.
            tableQuery =
                    "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
            tableList =
                    retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(),
                            tableListQuery, tableQuery);
        } else {
            // SQL Server layout with is_nullable second, matching the other branch of the shared
            // reader. The reader picks its branch from DB_TYPE, not from this query text.
            tableQuery =
                    "select "
                            + "   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype "
                            + "from " + "   information_schema.columns, datatype_map where "
                            + "   table_name = ? and " + "   datatype_map.database_datatype = data_type ";

            tableList =
                    retrieveDatabaseTablesWithDBDatatypes(true, context.getJDBCConnection(),
                            tableListQuery, tableQuery);
            log.trace("<<<getAllLookupDomainTablesSqlServer");
        }

        log.trace("<<<getMetadataFieldedLookupDomainTable");

        return tableList;
    }

    /**
     * This method is used to retrieve tables that can be included in metadata
     * domains.
     * 
     * @param context
     * @return table list
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getLookupDomainTables(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getLookupDomainTables");

        List<DatabaseTable> tableList = null;
        // false selects the unrestricted list of all tables and views. getCascadingDomainTables
        // passes true to keep only tables named in CASCADING_TABLE_ELEMENTS.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getAllLookupDomainTablesOracle(false, context);
        } else {
            tableList = getAllLookupDomainTablesSqlServer(false, context);
        }

        log.trace("<<<getLookupDomainTables");

        return tableList;
    }

    /**
     * This method is used to retrieve tables that can be used in the cascading
     * lookup domains.
     * 
     * @param context
     * @return table list
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getCascadingDomainTables(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getLookupDomainTables");

        List<DatabaseTable> tableList = null;
        // true restricts the list to tables whose names appear in CASCADING_TABLE_ELEMENTS.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            tableList = getAllLookupDomainTablesOracle(true, context);
        } else {
            tableList = getAllLookupDomainTablesSqlServer(true, context);
        }

        log.trace("<<<getLookupDomainTables");

        return tableList;
    }

    /**
     * Retrieve and return a single database table used in a metadata domain.
     * 
     * @param tableName
     * @param context
     * 
     * @return table
     * 
     * @throws BaseTeamsException
     */
    public DatabaseTable getDatabaseTableByName(String tableName, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getDatabaseTableByName");

        DatabaseTable table = null;
        // Both variants return null when no matching object is found. The Oracle one matches only
        // object type TABLE, while the SQL Server one also finds views.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        log.trace("<<<getLookupDomainTables");

        return table;
    }

    /**
     * @param tableName
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public LookupTable getLookupTableByName(String tableName, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getLookupTableByName");

        DatabaseTable table = null;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        // Requires the named table to exist, since the lookup result is used directly to build the
        // LookupTable.
        LookupTable lookupTable = new LookupTable();
        lookupTable.setTableName(table.getTableName());
        // Columns are arranged by role rather than catalog order: id goes to slot 0 and value to
        // slot 1, matched case-insensitively. A table with columns DESCRIPTION, ID, VALUE becomes
        // [ID, VALUE, DESCRIPTION].
        DatabaseColumn[] columnArray = new DatabaseColumn[table.getColumns().length];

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
        // The view flag is forced to false, whatever the catalog lookup reported.
        lookupTable.setView(false);

        // The value query needs columns named id, value and description, so the table must follow
        // that fixed layout.
        LookupValue[] lookupValues = retrieveLookupValues(lookupTable, context.getJDBCConnection());
        lookupTable.setLookupValues(lookupValues);

        log.trace("<<<getLookupDomainTables");

        return lookupTable;
    }

    /**
     * Retrieve and return a single custom formatted lookup table.
     * 
     * @param tableName
     * @param context
     * @return the lookup table
     * @throws BaseTeamsException
     */
    public LookupTable getCustomLookupTableByName(String tableName, StorageContext context,
            LookupDomain domain)
            throws BaseTeamsException {

        log.trace(">>>getCustomLookupTableByName");

        DatabaseTable table = null;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        // Custom-format tables take their key and display column names from the LookupDomain
        // rather than the fixed id and value names, so domain must not be null.
        LookupTable lookupTable = new LookupTable();
        lookupTable.setCustomFormat(true);
        lookupTable.setTableName(table.getTableName());
        // The array is sized to all table columns, but only slots 0 and 1 are filled; a table with
        // five columns yields three trailing null slots.
        DatabaseColumn[] columnArray = new DatabaseColumn[table.getColumns().length];

        for (DatabaseColumn column : table.getColumns()) {
            // The join column goes to slot 0 and the display column to slot 1, compared
            // case-insensitively; a column matching neither is left out.
            if (column.getColumnName().equalsIgnoreCase(domain.getQueryJoinColumnName())) {
                columnArray[0] = column;
            } else if (column.getColumnName().equalsIgnoreCase(domain.getQueryDisplayColumnName())) {
                columnArray[1] = column;
            }
        }
        lookupTable.setColumns(columnArray);
        lookupTable.setView(false);

        // The same domain column names are checked by SQLQueryCleanser before being concatenated
        // into the value query.
        LookupValue[] lookupValues = retrieveCustomLookupValues(lookupTable,
                domain.getQueryJoinColumnName(), domain.getQueryDisplayColumnName(),
                context.getJDBCConnection());
        lookupTable.setLookupValues(lookupValues);

        log.trace("<<<getCustomLookupTableByName");

        return lookupTable;
    }

    /**
     * This method is used to retrieve only editable lookup domain tables.
     * 
     * @param context
     * @return table list
     * @throws BaseTeamsException
     */
    public List<LookupTable> getEditableLookupDomainTables(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getEditableLookupDomainTables");

        List<LookupTable> editableTableList;
        // The result is the editable list from LOOKUP_TABLE_INCLUSIONS followed by the
        // custom-format tables from meta_field_domains. The custom query excludes included tables,
        // so an included table is not repeated as custom.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            editableTableList = getEditableLookupDomainTablesOracle(context);
            List<LookupTable> customTableList = getCustomLookupDomainTablesOracle(context);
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
     * This method is used to retrieve only editable cascading lookup domain
     * tables.
     * 
     * @param context
     * @return table list
     * @throws BaseTeamsException
     */
    public List<CascadingLookupTable> getEditableCascadingDomainTables(StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        log.trace(">>>getEditableCascadingDomainTables");

        List<CascadingLookupTable> editableTableList;
        // The security session is passed through to the per-table cascading value retrieval.
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            editableTableList = getEditableCascadingLookupDomainTablesOracle(context, session);
        } else {
            editableTableList = getEditableCascadingLookupDomainTablesSqlServer(context, session);
        }
        log.trace("<<<getEditableCascadingDomainTables");

        return editableTableList;
    }

    /**
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getAllMetadataTablesOracle(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>GetAllMetadataTablesOracle");

        // Returns one row per table or view that has a UOI_ID column. The outer join to
        // user_tables keeps views, which get a null tablespace, and names containing a dollar sign
        // are left out.
        String tableListQuery =
                "select utc.table_name, object_type, tablespace_name "
                        + "from user_tab_columns utc, user_objects uo, user_tables ut "
                        + "where uo.object_name  =  utc.table_name "
                        + "and utc.column_name =  'UOI_ID' "
                        + "and  uo.object_type  in ('TABLE', 'VIEW') "
                        + "and  ut.table_name (+)= utc.table_name  "
                        + "and utc.table_name not like '%$%' " + "order by utc.table_name ";
        String tableQuery =
                "select column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? and datatype_map.database_datatype = data_type ";
        // false makes the reader also take object type and tablespace from columns 2 and 3.
        List<DatabaseTable> tableList =
                retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(),
                        tableListQuery, tableQuery);

        log.trace("<<<GetAllMetadataTablesOracle");

        return tableList;
    }

    /**
     * Generic method to retrieve tables along with their database datatypes.
     * 
     * @param isLoadTableNameOnly
     * @param connection
     * @param tableListQuery
     * @param tableQuery
     * @return table list
     * @throws BaseTeamsException
     */
    private List<DatabaseTable> retrieveDatabaseTablesWithDBDatatypes(boolean isLoadTableNameOnly,
            Connection connection, String tableListQuery, String tableQuery)
            throws BaseTeamsException {

        // Runs tableListQuery once, then runs tableQuery for each returned table with the name
        // bound as its only parameter. Each resulting DatabaseTable has columns that keep both the
        // native type and the datatype_map metadata type. Both queries must follow the column
        // layout of the branch chosen by DB_TYPE. An empty list query gives an empty list, and any
        // SQLException is wrapped in BaseTeamsException.
        List<DatabaseTable> tableList = new ArrayList<DatabaseTable>();
        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStmt = null;
        ResultSet tableResultSet = null;
        // Tracks whether the per-table result set is still open. It is set when a result set opens
        // and cleared once that table's result set is closed, so finally closes it only when an
        // exception interrupted the inner loop.
        boolean tableResultSetNeedsClose = true;

        try {

            if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
                // Primary keys are fetched once for all tables. This map has entries only for
                // tables with a UOI_ID column, so columns of other tables are never marked as
                // keys.
                Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsOracle(connection);
                tableListStatement = connection.createStatement();
                tableListResultSet = tableListStatement.executeQuery(tableListQuery);
                // Prepared once and re-bound for each table in the loop rather than prepared per
                // table.
                tableStmt = connection.prepareStatement(tableQuery);

                while (tableListResultSet.next()) {

                    String tableNameStr = tableListResultSet.getString(1);
                    String objectType = null;
                    String tableSpace = null;
                    // When only names are loaded, objectType and tableSpace stay null, so such
                    // tables are reported as non-views with no tablespace.
                    if (!isLoadTableNameOnly) {
                        objectType = tableListResultSet.getString(2);
                        tableSpace = tableListResultSet.getString(3);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("===============================");
                        log.debug("Table Name [" + tableNameStr + "], isView ["
                                + "VIEW".equals(objectType) + "], Table Space [" + tableSpace
                                + "].");
                    }

                    DatabaseTable databaseTable = new DatabaseTable();
                    databaseTable.setTableName(tableNameStr);
                    databaseTable.setTablespaceName(tableSpace);
                    databaseTable.setView("VIEW".equals(objectType));

                    tableStmt.setString(1, tableNameStr);

                    tableResultSet = tableStmt.executeQuery();
                    tableResultSetNeedsClose = true;

                    // Null when the table has no primary-key entry; the null check below then
                    // leaves every column as non-key.
                    Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);

                    List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

                    // One row per column whose native type has a datatype_map row; unmapped
                    // columns are absent from the result.
                    while (tableResultSet.next()) {

                        String columnName = tableResultSet.getString(1);
                        String dataType = tableResultSet.getString(2);
                        // getInt returns 0 for SQL NULL, so an unset length, precision or scale
                        // arrives as 0. setSize relies on this for precision.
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
                        // Oracle reports nullability as Y or N.
                        databaseColumn.setNullable("Y".equals(nullable));

                        if ((primaryKeyColumnSet != null)
                                && primaryKeyColumnSet.contains(columnName)) {
                            databaseColumn.setPrimaryKey(true);
                        }
                        columnList.add(databaseColumn);

                        if (log.isDebugEnabled()) {
                            log.debug("   Column Name [" + databaseColumn.getColumnName()
                                    + "], Type [" + databaseColumn.getDatabaseDatatype()
                                    + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                    + databaseColumn.isNullable() + "], isPrimaryKey ["
                                    + databaseColumn.isPrimaryKey() + "] .");
                        }
                    }

                    DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                    columnArray = (DatabaseColumn[]) columnList.toArray(columnArray);
                    databaseTable.setColumns(columnArray);
                    tableList.add(databaseTable);
                    // The per-table result set is closed here so tableStmt can be re-executed for
                    // the next table. Clearing the flag keeps finally from closing it a second
                    // time.
                    JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                    tableResultSetNeedsClose = false;
                }
            } else {
                // SQL Server branch: the same flow, but the list query supplies no tablespace and
                // the column query has is_nullable second.
                Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsSqlServer(connection);
                tableListStatement = connection.createStatement();
                tableListResultSet = tableListStatement.executeQuery(tableListQuery);
                tableStmt = connection.prepareStatement(tableQuery);

                while (tableListResultSet.next()) {

                    String tableName = tableListResultSet.getString(1);
                    String objectType = null;
                    if (!isLoadTableNameOnly) {
                        objectType = tableListResultSet.getString(2);
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("====================================");
                        log.debug("Table Name [" + tableName + "], isView ["
                                + "VIEW".equals(objectType) + "].");
                    }

                    DatabaseTable databaseTable = new DatabaseTable();
                    databaseTable.setTableName(tableName);
                    databaseTable.setView("VIEW".equals(objectType));

                    tableStmt.setString(1, tableName);
                    tableResultSet = tableStmt.executeQuery();
                    tableResultSetNeedsClose = true;

                    Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

                    List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

                    while (tableResultSet.next()) {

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
                        // information_schema reports nullability as YES or NO.
                        databaseColumn.setNullable("YES".equals(nullable));

                        if ((primaryKeyColumnSet != null)
                                && primaryKeyColumnSet.contains(columnName)) {
                            databaseColumn.setPrimaryKey(true);
                        }
                        columnList.add(databaseColumn);

                        if (log.isDebugEnabled()) {
                            log.debug("   Column Name [" + databaseColumn.getColumnName()
                                    + "], Type [" + databaseColumn.getDatabaseDatatype()
                                    + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                    + databaseColumn.isNullable() + "], isPrimaryKey ["
                                    + databaseColumn.isPrimaryKey() + "] .");
                        }
                    }

                    DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                    columnArray = (DatabaseColumn[]) columnList.toArray(columnArray);
                    databaseTable.setColumns(columnArray);
                    tableList.add(databaseTable);
                    JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                    tableResultSetNeedsClose = false;
                }
            }

            // Returning inside try still runs finally, which closes the list statement, its result
            // set and the prepared statement.
            return tableList;
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            // Every SQLException is wrapped with the shared metadata admin message id, with the
            // original kept as the cause.
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
    }

    /**
     * Set that actual size of the column.
     * 
     * @param databaseColumn
     * @param dataType
     * @param dataScale
     * @param dataLength
     * @param dataPrecision
     */
    private void setSize(DatabaseColumn databaseColumn, String dataType, int dataScale,
            int dataLength, int dataPrecision) {
        // Precision always receives the scale, and size starts as the passed length. For dataType
        // NUMBER, dataPrecision 10, dataScale 2 and dataLength 0, precision becomes 2 and size 10.
        databaseColumn.setPrecision(dataScale);
        databaseColumn.setSize(dataLength);

        // Only NUMBER and NUMERIC columns take their numeric precision as size, and only when it
        // is non-zero. A zero precision, and every other type, even a numeric one such as int,
        // keeps dataLength as size.
        if (((dataType.equalsIgnoreCase("NUMBER") || (dataType
                .equalsIgnoreCase("NUMERIC"))))
                && (dataPrecision != 0)) {
            databaseColumn.setSize(dataPrecision);
        }
    }

    /**
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    private List<DatabaseTable> getEditableMetadataTablesOracle(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>getEditableMetadataTablesOracle");

        // Keeps only base tables, not views, that have a UOI_ID column and whose upper-cased name
        // is listed in METADATA_TABLE_INCLUSIONS.
        String tableListQuery =
                "SELECT utc.table_name, object_type, tablespace_name "
                        + "FROM user_tab_columns utc, user_objects uo, user_tables ut "
                        + "WHERE uo.object_name  =  utc.table_name "
                        + "AND utc.column_name =  'UOI_ID' "
                        + "AND uo.object_type = 'TABLE' "
                        + "AND ut.table_name (+)= utc.table_name "
                        + "AND upper(ut.table_name) IN "
                        + "(SELECT upper(table_name) FROM METADATA_TABLE_INCLUSIONS) "
                        + "ORDER BY utc.table_name";
        String tableQuery =
                "select column_name, data_type, char_length, "
                        + "nullable, data_precision, data_scale, metadata_datatype "
                        + "from user_tab_columns, datatype_map where table_name = ? "
                        + "and datatype_map.database_datatype = data_type ";
        // Uses the reader that sets metadata datatypes through setAbstractDatatype, not from
        // datatype_map.
        List<DatabaseTable> tableList =
                retrieveDatabaseTablesWithAbstractDatatypes(context.getJDBCConnection(),
                        tableListQuery, tableQuery);

        log.trace("<<<getEditableMetadataTablesOracle");

        return tableList;
    }

    /**
     * Generic method to retrieve tables along with their abstract (metadata)
     * datatypes.
     * 
     * @param connection
     * @param tableListQuery
     * @param tableQuery
     * @return table list
     * @throws BaseTeamsException
     */
    private List<DatabaseTable> retrieveDatabaseTablesWithAbstractDatatypes(Connection connection,
            String tableListQuery, String tableQuery) throws BaseTeamsException {

        // Same two-query flow as retrieveDatabaseTablesWithDBDatatypes, but it always reads the
        // object type, and on Oracle also the tablespace, from the list query, so tableListQuery
        // must return them. Each column's metadata datatype comes from setAbstractDatatype. The
        // datatype_map join in tableQuery still limits columns to mapped native types.
        List<DatabaseTable> tableList = new ArrayList<DatabaseTable>();
        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;

        try {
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
                        log.debug("Table Name [" + tableNameStr + "], isView ["
                                + "VIEW".equals(objectType) + "], Table Space [" + tableSpace
                                + "].");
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
                        // The metadata datatype is derived here from the native type name, for
                        // example VARCHAR2 becomes CHARACTER, rather than taken from the
                        // datatype_map column.
                        setAbstractDatatype(dataType, databaseColumn);
                        databaseColumn.setDatabaseDatatype(dataType);
                        databaseColumn.setNullable("Y".equals(nullable));

                        if ((primaryKeyColumnSet != null)
                                && primaryKeyColumnSet.contains(columnName)) {
                            databaseColumn.setPrimaryKey(true);
                        }
                        columnList.add(databaseColumn);

                        if (log.isDebugEnabled()) {
                            log.debug("   Column Name [" + databaseColumn.getColumnName()
                                    + "], Type [" + databaseColumn.getDatabaseDatatype()
                                    + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                    + databaseColumn.isNullable() + "], isPrimaryKey ["
                                    + databaseColumn.isPrimaryKey() + "] .");
                        }
                    }

                    DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                    columnArray = (DatabaseColumn[]) columnList.toArray(columnArray);
                    databaseTable.setColumns(columnArray);
                    tableList.add(databaseTable);
                    JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                    tableResultSetNeedsClose = false;
                }
            } else {
            	// SQL Server branch, with is_nullable second and no tablespace in the list query.
            	Map<String, Set<String>> primaryKeyMap = getPrimaryKeyColumnsSqlServer(connection);
            	tableListStatement = connection.createStatement();
            	tableListResultSet = tableListStatement.executeQuery(tableListQuery);
            	tableStatement = connection.prepareStatement(tableQuery);

            	while (tableListResultSet.next()) {
            		String tableName = tableListResultSet.getString(1);
            		String objectType = tableListResultSet.getString(2);

            		if (log.isDebugEnabled()) {
            			log.debug("====================================");
            			log.debug("Table Name [" + tableName + "], isView ["
            					+ "VIEW".equals(objectType) + "].");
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
            			// YES marks a nullable column in information_schema.
            			databaseColumn.setNullable("YES".equals(nullable));

            			if ((primaryKeyColumnSet != null)
            					&& primaryKeyColumnSet.contains(columnName)) {
            				databaseColumn.setPrimaryKey(true);
            			}
            			columnList.add(databaseColumn);

            			if (log.isDebugEnabled()) {
            				log.debug("   Column Name [" + databaseColumn.getColumnName()
            						+ "], Type [" + databaseColumn.getDatabaseDatatype()
            						+ "], Size [" + databaseColumn.getSize() + "], isNullable ["
            						+ databaseColumn.isNullable() + "], isPrimaryKey ["
            						+ databaseColumn.isPrimaryKey() + "] .");
            			}
            		}

            		DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
            		columnArray = (DatabaseColumn[]) columnList.toArray(columnArray);
            		databaseTable.setColumns(columnArray);
            		tableList.add(databaseTable);
            		JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            		tableResultSetNeedsClose = false;
            	}
            }

            return tableList;
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
    }

    /**
     * @param cascadingTable
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getAllLookupDomainTablesOracle(boolean cascadingTable,
            StorageContext context) throws BaseTeamsException {

        log.trace(">>>getAllLookupDomainTablesOracle");

        String tableListQuery;
        // Every table and view in the schema. distinct collapses the one-row-per-column join with
        // user_tab_columns to one row per object.
        if (!cascadingTable) {
            tableListQuery =
                    "select distinct utc.table_name, object_type, tablespace_name "
                            + "from user_tab_columns utc, user_objects uo, user_tables ut "
                            + "where uo.object_name  =  utc.table_name "
                            + "and uo.object_type  in ('TABLE', 'VIEW') "
                            + "and  ut.table_name (+)= utc.table_name  " + "order by utc.table_name ";
        } else {
            // The cascading variant keeps only objects whose name equals an upper-cased
            // DOMAIN_TABLE_NAME from CASCADING_TABLE_ELEMENTS.
            tableListQuery =
                    "select distinct utc.table_name, object_type, tablespace_name "
                            + "from user_tab_columns utc, user_objects uo, user_tables ut "
                            + "where uo.object_name  =  utc.table_name "
                            + "and uo.object_type  in ('TABLE', 'VIEW') "
                            + "and  utc.table_name in "
                            + "(select distinct upper(DOMAIN_TABLE_NAME) from CASCADING_TABLE_ELEMENTS) "
                            + "and  ut.table_name (+)= utc.table_name  " + "order by utc.table_name ";
        }

        String tableQuery =
                "select column_name, data_type, char_length, nullable, "
                        + "data_precision, data_scale, metadata_datatype "
                        + "from user_tab_columns, datatype_map where table_name = ? "
                        + "and datatype_map.database_datatype = data_type ";
        // Primary keys come from getPrimaryKeyColumnsOracle inside the reader, which covers only
        // tables with UOI_ID, so lookup tables without that column come back with no key columns.
        List<DatabaseTable> tableList =
                retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(),
                        tableListQuery, tableQuery);

        log.trace("<<<getAllLookupDomainTablesOracle");

        return tableList;
    }

    /**
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    private List<LookupTable> getEditableLookupDomainTablesOracle(StorageContext context)
            throws BaseTeamsException {

        // Builds a LookupTable for each base table listed in LOOKUP_TABLE_INCLUSIONS, with columns
        // arranged as id, value, extra and all rows loaded through retrieveLookupValues. Each
        // table opens one more statement for its values while the table list is still being read.
        LookupTable lookupTable;
        log.trace(">>>getEditableLookupDomainTablesOracle");

        Connection connection = context.getJDBCConnection();
        // Primary keys are limited to tables in lookup_table_inclusions, with no UOI_ID condition.
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsOracle(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();

        String tableListQuery =
                "select distinct utc.table_name, object_type, tablespace_name "
                        + "from user_tab_columns utc, user_objects uo, user_tables ut "
                        + "where uo.object_name  =  utc.table_name "
                        + "and uo.object_type = 'TABLE' "
                        + "and  ut.table_name (+)= utc.table_name  "
                        + "and upper(ut.table_name) IN (SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS ) "
                        + "order by utc.table_name ";
        // Oracle layout with nullable fourth, as the loop below reads it.
        String tableQuery =
                "select column_name, data_type, char_length, nullable, "
                        + "data_precision, data_scale, metadata_datatype "
                        + "from user_tab_columns, datatype_map where table_name = ? "
                        + "and datatype_map.database_datatype = data_type ";

        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStmt = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;

        try {
            tableListStmt = connection.createStatement();
            tableListResultSet = tableListStmt.executeQuery(tableListQuery);
            tableStmt = connection.prepareStatement(tableQuery);

            while (tableListResultSet.next()) {
                String tableNameStr = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                String tableSpace = tableListResultSet.getString(3);

                if (log.isDebugEnabled()) {
                    log.debug("===============================");
                    log.debug("Table Name [" + tableNameStr + "], isView ["
                            + "VIEW".equals(objectType) + "], Table Space [" + tableSpace + "].");
                }

                lookupTable = new LookupTable();
                lookupTable.setTableName(tableNameStr);
                lookupTable.setTablespaceName(tableSpace);
                lookupTable.setView("VIEW".equals(objectType));

                tableStmt.setString(1, tableNameStr);

                tableResultSet = tableStmt.executeQuery();
                tableResultSetNeedsClose = true;

                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);
                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

                while (tableResultSet.next()) {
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

                    // Load the abstract datatype
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);

                    databaseColumn.setNullable("Y".equals(nullable));

                    if (primaryKeyColumnSet != null && primaryKeyColumnSet.contains(columnName)) {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);

                    if (log.isDebugEnabled()) {
                        log.debug("   Column Name [" + databaseColumn.getColumnName() + "], Type ["
                                + databaseColumn.getDatabaseDatatype() + "], Size ["
                                + databaseColumn.getSize() + "], isNullable ["
                                + databaseColumn.isNullable() + "], isPrimaryKey ["
                                + databaseColumn.isPrimaryKey() + "] .");
                    }
                }

                // Same role-based placement as getLookupTableByName: id to slot 0, value to slot
                // 1, and another column to slot 2 only for three-column tables. With other shapes,
                // some slots stay null.
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                for (DatabaseColumn column : columnList) {
                    if (column.getColumnName().equalsIgnoreCase("id")) {
                        columnArray[0] = column;
                    } else if (column.getColumnName().equalsIgnoreCase("value")) {
                        columnArray[1] = column;
                    } else if (columnList.size() == 3) {
                        columnArray[2] = column;
                    }
                }
                lookupTable.setColumns(columnArray);
                // Throws invalid-configuration when the table fails DatabaseTableUtil validation,
                // which aborts the whole list.
                LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);

                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);

            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }

        log.trace("<<<getEditableLookupDomainTablesOracle");

        return tableList;
    }

    /**
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    private List<LookupTable> getCustomLookupDomainTablesOracle(StorageContext context)
            throws BaseTeamsException {

        // Finds custom-format lookup tables. These are base tables referenced by
        // meta_field_domains that are not in LOOKUP_TABLE_INCLUSIONS and whose domain is not
        // excluded. Each is loaded with only its join and display columns and the values of those
        // two columns.
        LookupTable lookupTable;
        log.trace(">>>getCustomLookupDomainTablesOracle");

        Connection connection = context.getJDBCConnection();
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsOracle(connection);
        List<LookupTable> tableList = new ArrayList<LookupTable>();

        // Each row carries the domain's display column as value and its join column as id.
        // distinct covers all five columns, so one table used by two domains with different column
        // pairs appears twice. excluded_domains entries match only if stored in upper case, since
        // domain_id is upper-cased.
        String tableListQuery =
                "SELECT DISTINCT mfd.query_table_name, object_type, tablespace_name,    mfd.query_display_column_name AS value, mfd.query_join_column_name AS id FROM    user_tab_columns utc, user_objects uo, user_tables ut, meta_field_domains mfd WHERE    uo.object_name  =  utc.table_name AND    uo.object_type = 'TABLE' AND    ut.table_name (+)= utc.table_name  AND    mfd.query_table_name = ut.table_name AND    mfd.query_table_name IS NOT NULL AND    UPPER(ut.table_name) NOT IN (SELECT UPPER(table_name) FROM LOOKUP_TABLE_INCLUSIONS) AND    UPPER(mfd.domain_id) NOT IN (SELECT domain_id FROM excluded_domains) ORDER BY mfd.query_table_name ";
        // Restricts the column query to the two named columns, so the built table never has more
        // than two columns.
        String tableQuery =
                " SELECT column_name, data_type, char_length, nullable, data_precision, data_scale, metadata_datatype  FROM     user_tab_columns, datatype_map     WHERE     table_name = ? AND     (column_name = ? OR      column_name = ?) and     datatype_map.database_datatype = data_type ";

        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStmt = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;

        try {
            tableListStmt = connection.createStatement();
            tableListResultSet = tableListStmt.executeQuery(tableListQuery);
            tableStmt = connection.prepareStatement(tableQuery);

            while (tableListResultSet.next()) {
                String tableNameStr = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                String tableSpace = tableListResultSet.getString(3);
                String valueColumnName = tableListResultSet.getString(4);
                String idColumnName = tableListResultSet.getString(5);

                if (log.isDebugEnabled()) {
                    log.debug("===============================");
                    log.debug("Table Name [" + tableNameStr + "], isView ["
                            + "VIEW".equals(objectType) + "], Table Space [" + tableSpace + "].");
                }

                lookupTable = new LookupTable();
                lookupTable.setCustomFormat(true);
                lookupTable.setTableName(tableNameStr);
                lookupTable.setTablespaceName(tableSpace);
                lookupTable.setView("VIEW".equals(objectType));

                // The value column is bound before the id column; because the query joins them
                // with OR, the binding order does not change the result.
                tableStmt.setString(1, tableNameStr);
                tableStmt.setString(2, valueColumnName);
                tableStmt.setString(3, idColumnName);
                tableResultSet = tableStmt.executeQuery();
                tableResultSetNeedsClose = true;

                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableNameStr);
                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

                while (tableResultSet.next()) {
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

                    if ((primaryKeyColumnSet != null)
                            && primaryKeyColumnSet.contains(columnName)) {
                        databaseColumn.setPrimaryKey(true);
                    }

                    columnList.add(databaseColumn);

                    if (log.isDebugEnabled()) {
                        log.debug("   Column Name [" + databaseColumn.getColumnName()
                                + "], Type [" + databaseColumn.getDatabaseDatatype()
                                + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                + databaseColumn.isNullable() + "], isPrimaryKey ["
                                + databaseColumn.isPrimaryKey() + "] .");
                    }
                }

                // The join column goes to slot 0 and the display column to slot 1, compared
                // case-insensitively.
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                for (DatabaseColumn column : columnList) {
                    if (column.getColumnName().equalsIgnoreCase(idColumnName)) {
                        columnArray[0] = column;
                    } else if (column.getColumnName().equalsIgnoreCase(valueColumnName)) {
                        columnArray[1] = column;
                    }
                }

                lookupTable.setColumns(columnArray);
                // Values are read with the domain's column names, which SQLQueryCleanser checks
                // before they are used.
                LookupValue[] lookupValues =
                        retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName,
                                connection);

                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);

                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStmt, null);
            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
        log.trace("<<<getEditableLookupDomainTablesOracle");
        return tableList;
    }

    /**
     * Sets the column's metadata datatype from its native type for the configured database,
     * matching names case-insensitively. For example, Oracle VARCHAR2 and CHAR, and SQL Server
     * varchar, nvarchar, char and nchar all become CHARACTER. Any type not listed is copied
     * through unchanged, so a SQL Server int column gets metadata datatype int.
     */
    private void setAbstractDatatype(String dataType, DatabaseColumn databaseColumn) {
        if (DatabaseConfiguration.DB_TYPE.equals(DatabaseConfiguration.DatabaseType.Oracle)) {
            // NUMBER keeps the text as reported rather than a fixed spelling.
            if (dataType.equalsIgnoreCase("NUMBER")) {
                databaseColumn.setMetadataDatatype(dataType);
            } else if (dataType.equalsIgnoreCase("VARCHAR2")) {
                databaseColumn.setMetadataDatatype("CHARACTER");
            } else if (dataType.equalsIgnoreCase("CHAR")) {
                databaseColumn.setMetadataDatatype("CHARACTER");
            } else if (dataType.equalsIgnoreCase("DATE")) {
                databaseColumn.setMetadataDatatype("DATE");
            } else {
                databaseColumn.setMetadataDatatype(dataType);
            }
        } else {
            // SQL Server numeric maps to NUMBER and datetime to DATE. Types such as decimal or
            // date fall through to the final branch and keep their own names.
            if (dataType.equalsIgnoreCase("NUMERIC")) {
                databaseColumn.setMetadataDatatype("NUMBER");
            } else if (dataType.equalsIgnoreCase("VARCHAR") || dataType.equalsIgnoreCase("NVARCHAR")) {
                databaseColumn.setMetadataDatatype("CHARACTER");
            } else if (dataType.equalsIgnoreCase("CHAR") || dataType.equalsIgnoreCase("NCHAR")) {
                databaseColumn.setMetadataDatatype("CHARACTER");
            }else if (dataType.equalsIgnoreCase("DATETIME")) {
                databaseColumn.setMetadataDatatype("DATE");
            }
            else {
                databaseColumn.setMetadataDatatype(dataType);
            }
        }
    }

    /**
     * This method is used to retrieve the primary key columns of available
     * tables.
     * 
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsOracle(Connection connection)
            throws BaseTeamsException {

        log.trace(">>>GetPrimaryKeyColumnsOracle");

        Map<String, Set<String>> primaryKeyMap = new HashMap<String, Set<String>>();
        // Primary key columns, limited to tables that also have a UOI_ID column. The ORDER BY
        // position is lost because columns are collected into a HashSet.
        String primaryKeyQuery = "select uc.table_name, ucc.column_name "
                + "from user_cons_columns ucc, user_constraints uc, user_tables ut, "
                + "user_tab_columns utc " + "where uc.constraint_type  = 'P' "
                + "and ucc.table_name      = uc.table_name "
                + "and ucc.constraint_name = uc.constraint_name "
                + "and ut.table_name       = uc.table_name "
                + "and utc.table_name      = ut.table_name  "
                + "and utc.column_name     = 'UOI_ID' "
                + "order by uc.table_name, position";

        Statement primaryKeyStmt = null;
        ResultSet primaryKeyResultSet = null;

        try {
            primaryKeyStmt = connection.createStatement();
            primaryKeyResultSet = primaryKeyStmt.executeQuery(primaryKeyQuery);

            while (primaryKeyResultSet.next()) {
                String tableName = primaryKeyResultSet.getString(1);
                String columnName = primaryKeyResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("Primary Key - Table [" + tableName + "], Column [" + columnName
                            + "].");
                }

                // Groups columns by table; a composite key adds one entry per column to the same
                // set.
                Set<String> columnSet = (Set<String>) primaryKeyMap.get(tableName);
                if (columnSet == null) {
                    columnSet = new HashSet<String>();
                    columnSet.add(columnName);
                    primaryKeyMap.put(tableName, columnSet);
                } else {
                    columnSet.add(columnName);
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(primaryKeyStmt,
                    primaryKeyResultSet);
        }

        log.trace("<<<GetPrimaryKeyColumnsOracle");

        return primaryKeyMap;
    }

    /**
     * This method is used to retrieve the primary key columns of LOOKUP
     * available tables in the lookup_table_inclusions table.
     * 
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public Map<String, Set<String>> getLookupPrimaryKeyColumnsOracle(Connection connection)
            throws BaseTeamsException {

        log.trace(">>>GetPrimaryKeyColumnsOracle");

        Map<String, Set<String>> primaryKeyMap = new HashMap<String, Set<String>>();
        // Same grouping as getPrimaryKeyColumnsOracle, but limited to tables listed in
        // lookup_table_inclusions, compared in upper case, with no UOI_ID condition.
        String primaryKeyQuery = "select uc.table_name, ucc.column_name "
                + "from user_cons_columns ucc, user_constraints uc, user_tables ut, "
                + "user_tab_columns utc " + "where uc.constraint_type  = 'P' "
                + "and ucc.table_name      = uc.table_name "
                + "and ucc.constraint_name = uc.constraint_name "
                + "and ut.table_name       = uc.table_name "
                + "and utc.table_name      = ut.table_name  "
                + "and upper(ut.table_name) in ("
                + "select upper(table_name) from lookup_table_inclusions) "
                + "order by uc.table_name, position";

        Statement primaryKeyStmt = null;
        ResultSet primaryKeyResultSet = null;

        try {
            primaryKeyStmt = connection.createStatement();
            primaryKeyResultSet = primaryKeyStmt.executeQuery(primaryKeyQuery);

            while (primaryKeyResultSet.next()) {
                String tableName = primaryKeyResultSet.getString(1);
                String columnName = primaryKeyResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("Primary Key - Table [" + tableName + "], Column [" + columnName
                            + "].");
                }

                Set<String> columnSet = (Set<String>) primaryKeyMap.get(tableName);
                if (columnSet == null) {
                    columnSet = new HashSet<String>();
                    columnSet.add(columnName);
                    primaryKeyMap.put(tableName, columnSet);
                } else {
                    columnSet.add(columnName);
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(primaryKeyStmt,
                    primaryKeyResultSet);
        }

        log.trace("<<<GetPrimaryKeyColumnsOracle");

        return primaryKeyMap;
    }

    /**
     * This method is used to retrieve tables available in the database which
     * have a UOI_ID column.
     * 
     * 
     * @param context
     * @return table list
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getAllMetadataTablesSqlServer(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>GetAllMetadataTablesSqlServer");

        // One row per table or view that has a UOI_ID column, with table_type as the object type;
        // views report VIEW and tables report BASE TABLE.
        String tableListQuery = "select "
                + "   information_schema.columns.table_name, table_type "
                + "from "
                + "   information_schema.columns "
                + "inner join "
                + "   information_schema.tables on "
                + "   information_schema.columns.table_name = "
                + "   information_schema.tables.table_name "
                + "where "
                + "   column_name = 'UOI_ID'";

        // The seven-column SQL Server layout shared by the readers: name, is_nullable, type,
        // length, precision, scale, mapped type.
        String tableQuery = "select "
                + "   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype "
                + "from " + "   information_schema.columns, datatype_map where "
                + "   table_name = ? and " + "   datatype_map.database_datatype = data_type ";

        List<DatabaseTable> tableList =
                retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(),
                        tableListQuery, tableQuery);

        log.trace("<<<GetAllMetadataTablesSqlServer");
        return tableList;
    }

    private List<DatabaseTable> getEditableMetadataTablesSqlServer(StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>GetAllMetadataTablesSqlServer");

        // Adds two filters to the all-tables query: base tables only, and names listed in
        // METADATA_TABLE_INCLUSIONS, compared in upper case.
        String tableListQuery = "select "
                + "   information_schema.columns.table_name, table_type "
                + "from "
                + "   information_schema.columns "
                + "inner join "
                + "   information_schema.tables on "
                + "   information_schema.columns.table_name = "
                + "   information_schema.tables.table_name "
                + "where "
                + "   column_name = 'UOI_ID' "
                + " and " + "   table_type = 'BASE TABLE' "
                + "and " + "   upper(information_schema.tables.table_name) in "
                + "(SELECT upper(table_name) FROM METADATA_TABLE_INCLUSIONS) ";

        String tableQuery = "select "
                + "   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype "
                + "from " + "   information_schema.columns, datatype_map where "
                + "   table_name = ? and " + "   datatype_map.database_datatype = data_type ";

        // Reads with metadata datatypes set by setAbstractDatatype.
        List<DatabaseTable> tableList =
                retrieveDatabaseTablesWithAbstractDatatypes(context.getJDBCConnection(),
                        tableListQuery, tableQuery);

        log.trace("<<<GetAllMetadataTablesSqlServer");

        return tableList;
    }

    /**
     * This method is used to retrieve tables that can be included as lookup
     * domains.
     * 
     * 
     * @param cascadingTable
     * @param context
     * @return table information.
     * @throws BaseTeamsException
     */
    public List<DatabaseTable> getAllLookupDomainTablesSqlServer(boolean cascadingTable,
            StorageContext context) throws BaseTeamsException {

        log.trace(">>>getAllLookupDomainTablesSqlServer");

        String tableListQuery;
        if (!cascadingTable) {
            // Without the cascading flag, every table and view qualifies; distinct reduces the
            // per-column join to one row per object.
            tableListQuery = "select "
                    + "   distinct information_schema.columns.table_name, table_type "
                    + "from "
                    + "   information_schema.columns "
                    + "inner join "
                    + "   information_schema.tables on "
                    + "   information_schema.columns.table_name = "
                    + "   information_schema.tables.table_name ";

        } else {

            // Only tables whose catalog name equals an upper-cased DOMAIN_TABLE_NAME from
            // CASCADING_TABLE_ELEMENTS match.
            tableListQuery = "select "
                    + "   distinct information_schema.columns.table_name, table_type "
                    + "from "
                    + "   information_schema.columns "
                    + "inner join "
                    + "   information_schema.tables on "
                    + "   information_schema.columns.table_name = "
                    + "   information_schema.tables.table_name "
                    + "   where information_schema.columns.table_name in "
                    + "(select distinct upper(DOMAIN_TABLE_NAME) from CASCADING_TABLE_ELEMENTS) ";

        }

        String tableQuery = "select "
                + "   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype "
                + "from " + "   information_schema.columns, datatype_map where "
                + "   table_name = ? and " + "   datatype_map.database_datatype = data_type ";

        // Primary key marking again depends on the UOI_ID-limited map used inside the reader.
        List<DatabaseTable> tableList =
                retrieveDatabaseTablesWithDBDatatypes(false, context.getJDBCConnection(),
                        tableListQuery, tableQuery);

        log.trace("<<<getAllLookupDomainTablesSqlServer");

        return tableList;
    }

    /**
     * Retrieve Editable Lookup tables for sql server.
     * 
     * @param context
     * @return table information
     * @throws BaseTeamsException
     */
    private List<LookupTable> getEditableLookupDomainTablesSqlServer(StorageContext context)
            throws BaseTeamsException {

        // SQL Server counterpart of getEditableLookupDomainTablesOracle: base tables in
        // LOOKUP_TABLE_INCLUSIONS, with columns arranged as id, value, extra and values loaded per
        // table.
        LookupTable lookupTable;
        log.trace(">>>getEditableLookupDomainTablesSqlServer");

        List<LookupTable> tableList = new ArrayList<LookupTable>();

        String tableListQuery = "select "
                + "   distinct information_schema.columns.table_name, table_type "
                + "from " + "   information_schema.columns "
                + "inner join "
                + "   information_schema.tables on "
                + "   information_schema.columns.table_name = "
                + "   information_schema.tables.table_name "
                + "   where table_type = 'BASE TABLE' "
                + "and " + "   upper(information_schema.tables.table_name) in "
                + "(SELECT upper(table_name) FROM LOOKUP_TABLE_INCLUSIONS) ";

        String tableQuery = "select "
                + "   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype "
                + "from " + "   information_schema.columns, datatype_map where "
                + "   table_name = ? and " + "   datatype_map.database_datatype = data_type ";
        Connection connection = context.getJDBCConnection();
        // Primary keys of included lookup tables, independent of UOI_ID.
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

            while (tableListResultSet.next()) {
                String tableName = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("====================================");
                    log.debug("Table Name [" + tableName + "], isView ["
                            + "VIEW".equals(objectType) + "].");
                }

                lookupTable = new LookupTable();
                lookupTable.setTableName(tableName);
                lookupTable.setView("VIEW".equals(objectType));

                tableStatement.setString(1, tableName);

                tableResultSet = tableStatement.executeQuery();
                tableResultSetNeedsClose = true;

                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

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
                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);

                    // Add the new abstract datatype
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);

                    databaseColumn.setNullable("YES".equals(nullable));

                    if ((primaryKeyColumnSet != null)
                            && primaryKeyColumnSet.contains(columnName)) {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);

                    if (log.isDebugEnabled()) {
                        log.debug("   Column Name [" + databaseColumn.getColumnName()
                                + "], Type [" + databaseColumn.getDatabaseDatatype()
                                + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                + databaseColumn.isNullable() + "], isPrimaryKey ["
                                + databaseColumn.isPrimaryKey() + "] .");
                    }
                }

                // Role-based slots: id to 0, value to 1, and a third column to 2 only when the
                // table has exactly three columns.
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                for (DatabaseColumn column : columnList) {
                    if (column.getColumnName().equalsIgnoreCase("id")) {
                        columnArray[0] = column;
                    } else if (column.getColumnName().equalsIgnoreCase("value")) {
                        columnArray[1] = column;
                    } else if (columnList.size() == 3) {
                        columnArray[2] = column;
                    }
                }
                lookupTable.setColumns(columnArray);

                // Runs select id, value, description on the table, so an included table must have
                // those columns.
                LookupValue[] lookupValues = retrieveLookupValues(lookupTable, connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);

                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }

        log.trace("<<<getEditableLookupDomainTablesSqlServer");

        return tableList;
    }

    /**
     * Retrieve Custom Lookup tables for sql server.
     * 
     * @param context
     * @return a list of lookup tables
     * @throws BaseTeamsException
     */
    private List<LookupTable> getCustomLookupDomainTablesSqlServer(StorageContext context)
            throws BaseTeamsException {

        // SQL Server counterpart of getCustomLookupDomainTablesOracle. Its list query returns the
        // table name, table type, display column and join column.
        LookupTable lookupTable;
        log.trace(">>>getEditableLookupDomainTablesSqlServer");

        List<LookupTable> tableList = new ArrayList<LookupTable>();

        // Joins meta_field_domains on table name; distinct collapses the per-column join with
        // information_schema.columns. excluded_domains is compared against UPPER(domain_id), so
        // stored ids must be upper case to exclude a domain.
        String tableListQuery =
                "select " + "   distinct meta_field_domains.query_table_name, table_type, "
                        + "   meta_field_domains.query_display_column_name AS value, "
                        + "meta_field_domains.query_join_column_name AS id " + "from "
                        + "   information_schema.columns " + "inner join "
                        + "   information_schema.tables on "
                        + "   information_schema.columns.table_name = "
                        + "   information_schema.tables.table_name "
                        + "inner join meta_field_domains on "
                        + "   meta_field_domains.query_table_name = "
                        + "information_schema.tables.table_name "
                        + "where table_type = 'BASE TABLE' " + "and "
                        + "   meta_field_domains.query_table_name IS NOT NULL AND "
                        + "   UPPER(information_schema.tables.table_name) NOT IN "
                        + "(SELECT UPPER(table_name) FROM LOOKUP_TABLE_INCLUSIONS) AND "
                        + "   UPPER(meta_field_domains.domain_id) NOT IN "
                        + "(SELECT domain_id FROM excluded_domains) ";

        String tableQuery =
                "select " + "   column_name, is_nullable, data_type, character_maximum_length, "
                        + "numeric_precision, numeric_scale, metadata_datatype " + "from "
                        + "   information_schema.columns, datatype_map where "
                        + "    table_name = ? AND "
                        + "    (column_name = ? OR "
                        + "     column_name = ?) and "
                        + "   datatype_map.database_datatype = data_type ";

        Connection connection = context.getJDBCConnection();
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

            while (tableListResultSet.next()) {
                String tableName = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);
                // Column 3 is the display column, aliased value, and column 4 is the join column,
                // aliased id.
                String valueColumnName = tableListResultSet.getString(3);
                String idColumnName = tableListResultSet.getString(4);

                if (log.isDebugEnabled()) {
                    log.debug("====================================");
                    log.debug("Table Name [" + tableName + "], isView ["
                            + "VIEW".equals(objectType) + "].");
                }

                lookupTable = new LookupTable();
                lookupTable.setCustomFormat(true);
                lookupTable.setTableName(tableName);
                lookupTable.setView("VIEW".equals(objectType));

                // Binds the table, then the value and id column names; only these two columns are
                // returned.
                tableStatement.setString(1, tableName);
                tableStatement.setString(2, valueColumnName);
                tableStatement.setString(3, idColumnName);
                tableResultSet = tableStatement.executeQuery();
                tableResultSetNeedsClose = true;

                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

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
                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                    // Add the new abstract datatype
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);

                    databaseColumn.setNullable("YES".equals(nullable));

                    if ((primaryKeyColumnSet != null)
                            && primaryKeyColumnSet.contains(columnName)) {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);

                    if (log.isDebugEnabled()) {
                        log.debug("   Column Name [" + databaseColumn.getColumnName()
                                + "], Type [" + databaseColumn.getDatabaseDatatype()
                                + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                + databaseColumn.isNullable() + "], isPrimaryKey ["
                                + databaseColumn.isPrimaryKey() + "] .");
                    }
                }

                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                for (DatabaseColumn column : columnList) {
                    // Uses an exact, case-sensitive name match, unlike the equalsIgnoreCase in the
                    // Oracle variant.
                    if (column.getColumnName().equals(idColumnName)) {
                        columnArray[0] = column;
                    } else if (column.getColumnName().equals(valueColumnName)) {
                        columnArray[1] = column;
                    }
                }
                lookupTable.setColumns(columnArray);

                LookupValue[] lookupValues =
                        retrieveCustomLookupValues(lookupTable, idColumnName, valueColumnName,
                                connection);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);

                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }

        log.trace("<<<getEditableLookupDomainTablesSqlServer");

        return tableList;
    }

    /**
     * Retieve a database table with the provided name for sql server. (Table
     * Name should be the exact name in the DB).
     * 
     * @param tableName
     * @param context
     * @return the table
     * @throws BaseTeamsException
     */
    public DatabaseTable getDatabaseTableByNameSqlServer(String tableName, StorageContext context)
            throws BaseTeamsException {

        // Looks up one table or view by exact name in information_schema.tables and loads its
        // columns, with metadata datatypes from setAbstractDatatype. Returns null when the name
        // matches nothing.
        log.trace(">>>getDatabaseTableByNameSqlServer");

        DatabaseTable databaseTable = null;

        // The name is bound as a parameter and matched exactly, so the caller must pass the
        // catalog spelling; both tables and views qualify.
        String tableListQuery =
                "select information_schema.tables.table_name, table_type "
                        + "from information_schema.tables where information_schema.tables.table_name = ? ";

        String tableQuery = "select "
                + "   column_name, is_nullable, data_type, character_maximum_length, numeric_precision, numeric_scale, metadata_datatype "
                + "from " + "   information_schema.columns, datatype_map where "
                + "   table_name = ? and " + "   datatype_map.database_datatype = data_type ";

        Connection connection = context.getJDBCConnection();

        // Uses the UOI_ID-limited primary key map, so only tables with a UOI_ID column get key
        // columns marked.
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

            // If the name occurs in more than one row, each row rebuilds databaseTable and the
            // last one is returned.
            while (tableListResultSet.next()) {
                String name = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("====================================");
                    log.debug("Table Name [" + tableName + "], isView ["
                            + "VIEW".equals(objectType) + "].");
                }

                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

                if (name != null) {
                    databaseTable = new DatabaseTable();
                    databaseTable.setTableName(tableName);
                    databaseTable.setView("VIEW".equals(objectType));

                    tableStatement.setString(1, tableName);
                    tableResultSet = tableStatement.executeQuery();
                    tableResultSetNeedsClose = true;

                    Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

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
                        setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                        setAbstractDatatype(dataType, databaseColumn);
                        databaseColumn.setDatabaseDatatype(dataType);
                        databaseColumn.setNullable("YES".equals(nullable));

                        if ((primaryKeyColumnSet != null)
                                && primaryKeyColumnSet.contains(columnName)) {
                            databaseColumn.setPrimaryKey(true);
                        }

                        columnList.add(databaseColumn);

                        if (log.isDebugEnabled()) {
                            log.debug("   Column Name [" + databaseColumn.getColumnName()
                                    + "], Type [" + databaseColumn.getDatabaseDatatype()
                                    + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                    + databaseColumn.isNullable() + "], isPrimaryKey ["
                                    + databaseColumn.isPrimaryKey() + "] .");
                        }
                    }

                    DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                    columnArray = (DatabaseColumn[]) columnList.toArray(columnArray);
                    databaseTable.setColumns(columnArray);

                    JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                    tableResultSetNeedsClose = false;
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
        log.trace("<<<getDatabaseTableByNameSqlServer");

        return databaseTable;
    }

    /**
     * Retieve a database table with the provided name for oracle. (Table Name
     * should be the exact name in the DB),
     * 
     * @param tableName
     * @param context
     * @return the table
     * @throws BaseTeamsException
     */
    public DatabaseTable getDatabaseTableByNameOracle(String tableName, StorageContext context)
            throws BaseTeamsException {

        // Oracle counterpart of getDatabaseTableByNameSqlServer, limited to objects of type TABLE,
        // so a view name returns null. The name must match the dictionary exactly.
        log.trace(">>>getDatabaseTableByNameOracle");

        String tableListQuery = "SELECT " + "   ut.table_name, object_type, tablespace_name "
                + "FROM " + "   user_objects uo, user_tables ut " + "WHERE "
                + "   uo.object_name  =  ut.table_name AND "
                + "   uo.object_type  = 'TABLE' AND " + "   ut.table_name = ? "
                + "ORDER BY ut.table_name ";

        DatabaseTable databaseTable = null;
        // Unlike the other Oracle column queries, nullable comes second here and char_length
        // fourth, matching the reads below.
        String tableQuery =
                "select column_name, nullable, data_type, char_length, "
                        + "data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where "
                        + "table_name = ? " + "and datatype_map.database_datatype = data_type ";

        Connection connection = context.getJDBCConnection();

        // Primary keys are marked only for tables with a UOI_ID column.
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

            while (tableListResultSet.next()) {
                String name = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("====================================");
                    log.debug("Table Name [" + tableName + "], isView ["
                            + "VIEW".equals(objectType) + "].");
                }

                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();
                if (name != null) {
                    databaseTable = new DatabaseTable();
                    databaseTable.setTableName(tableName);
                    databaseTable.setView("VIEW".equals(objectType));

                    tableStatement.setString(1, tableName);
                    tableResultSet = tableStatement.executeQuery();
                    tableResultSetNeedsClose = true;

                    Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

                    while (tableResultSet.next()) {
                        String columnName = tableResultSet.getString(1);
                        // This query selects nullable second, matching the layout used here. The
                        // comparison below is against Y.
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
                        setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);
                        setAbstractDatatype(dataType, databaseColumn);
                        databaseColumn.setDatabaseDatatype(dataType);
                        databaseColumn.setNullable("Y".equals(nullable));

                        if ((primaryKeyColumnSet != null)
                                && primaryKeyColumnSet.contains(columnName)) {
                            databaseColumn.setPrimaryKey(true);
                        }

                        columnList.add(databaseColumn);

                        if (log.isDebugEnabled()) {
                            log.debug("   Column Name [" + databaseColumn.getColumnName()
                                    + "], Type [" + databaseColumn.getDatabaseDatatype()
                                    + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                    + databaseColumn.isNullable() + "], isPrimaryKey ["
                                    + databaseColumn.isPrimaryKey() + "] .");
                        }
                    }

                    DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                    columnArray = (DatabaseColumn[]) columnList.toArray(columnArray);
                    databaseTable.setColumns(columnArray);

                    JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                    tableResultSetNeedsClose = false;
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);
            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
        log.trace("<<<getDatabaseTableByNameSqlServer");

        return databaseTable;
    }

    /**
     * This method is used to retrieve the primary key columns of available
     * tables.
     * 
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public Map<String, Set<String>> getPrimaryKeyColumnsSqlServer(Connection connection)
            throws BaseTeamsException {

        log.trace(">>>GetPrimaryKeyColumnsSqlServer");

        Map<String, Set<String>> primaryKeyMap = new HashMap<String, Set<String>>();
        // The leading IF @@TRANCOUNT > 0 COMMIT TRAN commits any transaction open on the caller's
        // connection before reading, so the caller's pending work is committed as a side effect of
        // this call.
        String primaryKeyQuery =
                " IF @@TRANCOUNT > 0 COMMIT TRAN;  "
                        + "select "
                        + "   information_schema.constraint_column_usage.table_name, "
                        + "   information_schema.constraint_column_usage.column_name "
                        + "from "
                        + "   information_schema.constraint_column_usage "
                        + "inner join "
                        + "   information_schema.table_constraints on "
                        + "   (information_schema.constraint_column_usage.table_name= "
                        + "   information_schema.table_constraints.table_name "
                        + "   and "
                        + "   information_schema.constraint_column_usage.constraint_name= "
                        + "   information_schema.table_constraints.constraint_name)"
                        + "inner join "
                        + "   information_schema.columns on "
                        + "   information_schema.constraint_column_usage.table_name="
                        + "information_schema.columns.table_name "
                        + "where "
                        + "   information_schema.table_constraints.constraint_type='PRIMARY KEY' "
                        + "   AND "
                        + "   information_schema.columns.column_name='UOI_ID' "
                        + "order by " + "   information_schema.constraint_column_usage.table_name";

        log.trace("<<<GetPrimaryKeyColumnsSqlServer");
        Statement primaryKeyStmt = null;
        ResultSet primaryKeyResultSet = null;

        try {
            primaryKeyStmt = connection.createStatement();
            primaryKeyResultSet = primaryKeyStmt.executeQuery(primaryKeyQuery);

            while (primaryKeyResultSet.next()) {
                String tableName = primaryKeyResultSet.getString(1);
                String columnName = primaryKeyResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("Primary Key - Table [" + tableName + "], Column [" + columnName
                            + "].");
                }

                // Groups key columns per table, one set entry per column of a composite key.
                Set<String> columnSet = primaryKeyMap.get(tableName);
                if (columnSet == null) {
                    columnSet = new HashSet<String>();
                    columnSet.add(columnName);
                    primaryKeyMap.put(tableName, columnSet);
                } else {
                    columnSet.add(columnName);
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(primaryKeyStmt,
                    primaryKeyResultSet);
        }

        log.trace("<<<GetPrimaryKeyColumnsSqlServer");

        return primaryKeyMap;
    }

    /**
     * This method is used to retrieve the primary key columns of available
     * lookup based tables.
     * 
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public Map<String, Set<String>> getLookupPrimaryKeyColumnsSqlServer(Connection connection)
            throws BaseTeamsException {

        log.trace(">>>GetLookupPrimaryKeyColumnsSqlServer");

        Map<String, Set<String>> primaryKeyMap = new HashMap<String, Set<String>>();
        // Lookup variant: primary keys of tables listed in lookup_table_inclusions, compared in
        // upper case, with no UOI_ID join and no leading commit.
        String primaryKeyQuery =
                "select "
                        + "   information_schema.constraint_column_usage.table_name, "
                        + "   information_schema.constraint_column_usage.column_name "
                        + "from "
                        + "   information_schema.constraint_column_usage "
                        + "inner join "
                        + "   information_schema.table_constraints on "
                        + "   (information_schema.constraint_column_usage.table_name= "
                        + "   information_schema.table_constraints.table_name "
                        + "   and "
                        + "   information_schema.constraint_column_usage.constraint_name= "
                        + "   information_schema.table_constraints.constraint_name)"
                        + "       where "
                        + "         information_schema.table_constraints.constraint_type='PRIMARY KEY' and "
                        + "         upper(information_schema.constraint_column_usage.table_name) in "
                        + "(select upper(table_name) from lookup_table_inclusions) "
                        + "      order by "
                        + "         information_schema.constraint_column_usage.table_name ";

        log.trace("<<<GetPrimaryKeyColumnsSqlServer");
        Statement primaryKeyStmt = null;
        ResultSet primaryKeyResultSet = null;

        try {
            primaryKeyStmt = connection.createStatement();
            primaryKeyResultSet = primaryKeyStmt.executeQuery(primaryKeyQuery);

            while (primaryKeyResultSet.next()) {
                String tableName = primaryKeyResultSet.getString(1);
                String columnName = primaryKeyResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("Primary Key - Table [" + tableName + "], Column [" + columnName
                            + "].");
                }

                Set<String> columnSet = primaryKeyMap.get(tableName);
                if (columnSet == null) {
                    columnSet = new HashSet<String>();
                    columnSet.add(columnName);
                    primaryKeyMap.put(tableName, columnSet);
                } else {
                    columnSet.add(columnName);
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Test Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(primaryKeyStmt,
                    primaryKeyResultSet);
        }

        log.trace("<<<GetLookupPrimaryKeyColumnsSqlServer");

        return primaryKeyMap;
    }

    /**
     * This method will be used to retrieve metadata datatypes.
     * 
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public List<String> retrieveMetadataDatatypes(Connection connection)
            throws BaseTeamsException {

        log.trace(">>>RetrieveMetadataDatatypes");

        List<String> datatypes = new ArrayList<String>();
        // Returns the datatype names in the order the database returns them, since no ORDER BY is
        // given.
        String query = "select datatype from metadata_datatypes";

        Statement queryStmt = null;
        ResultSet resultSet = null;

        try {
            queryStmt = connection.createStatement();
            resultSet = queryStmt.executeQuery(query);

            while (resultSet.next()) {
                String datatype = resultSet.getString(1);
                datatypes.add(datatype);

                if (log.isDebugEnabled()) {
                    log.debug("Metadata datatype [" + datatype + "].");
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt, resultSet);
        }

        log.trace("<<<RetrieveMetadataDatatypes");

        return datatypes;
    }

    /**
     * Returns a fixed list of seven edit types, built fresh on each call so a caller may change it
     * without affecting others. Nothing is read from the database.
     */
    public List<String> retrieveMetadataEditTypes() {

        List<String> edittypes = new ArrayList<String>();

        edittypes.add("COMBO");
        edittypes.add("COMBO_NOTNULL");
        edittypes.add("DATE");
        edittypes.add("SIMPLE");
        edittypes.add("TEXTAREA");
        edittypes.add("TYPE_AHEAD");
        edittypes.add("CASCADING");

        if (log.isDebugEnabled()) {
            log.debug("Metadata edit types [COMBO, COMBO_NOTNULL, DATE, SIMPLE, TEXTAREA, TYPE_AHEAD, CASCADING].");
        }

        return edittypes;
    }

    /**
     * This method will be used to retrieve external metadata datasources.
     * 
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public List<ExtMetaDatasource> retrieveExternalMetadataDatasources(Connection connection)
            throws BaseTeamsException {

        log.trace(">>>RetrieveExternalMetadataDatasources");

        List<ExtMetaDatasource> dataSources = new ArrayList<ExtMetaDatasource>();
        // Each row gives an id, a display name and an implementation class name.
        String query = "select datasource_id, name, implementation_class from ext_meta_datasources";

        Statement queryStmt = null;
        ResultSet resultSet = null;

        try {
            queryStmt = connection.createStatement();
            resultSet = queryStmt.executeQuery(query);

            while (resultSet.next()) {
                String datasourceId = resultSet.getString(1);
                String name = resultSet.getString(2);
                String implementationClass = resultSet.getString(3);

                try {
                    // Loading the class checks that it is on the classpath. Class.forName also
                    // initializes it, running its static initializers, but no instance is created
                    // here.
                    Class.forName(implementationClass);
                    ExtMetaDatasource datasource = new ExtMetaDatasource(datasourceId, name, implementationClass);
                    dataSources.add(datasource);

                    if (log.isDebugEnabled()) {
                        log.debug("External Metadata Datasource Id [" + datasourceId + "], Name ["
                                + name + "], Class [" + implementationClass + "].");
                    }

                } catch (ClassNotFoundException e) {
                    // A missing class only drops that datasource with a warning; the remaining
                    // rows are still returned.
                    log.warn("External Metadata Datasource implementation class "
                            + implementationClass
                            + " doesn't exist in the system, please check the TEAMS plugins folder, you need to put the corresponding jar file in the plugins folder. ");
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt, resultSet);
        }

        log.trace("<<<RetrieveExternalMetadataDatasources");

        return dataSources;
    }

    /**
     * This method is used to update METADATA_TABLE_INCLUSIONS table to reflect
     * the changes that a new table has been arrived.
     * 
     * This method is called after a new metadata table has been created
     * successfully.
     * 
     * @param table
     *            : the new added table information.
     * @param context
     *            : Storage Context information.
     * @throws BaseTeamsException
     */
    public void updateMetadataInclusionTable(DatabaseTable table, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>updateMetadataInclusionTable");

        Connection connection = context.getJDBCConnection();
        // An insert without a column list requires METADATA_TABLE_INCLUSIONS to have exactly one
        // column. The name is stored as given, and the list queries compare it in upper case.
        String insertSql = "insert into METADATA_TABLE_INCLUSIONS values( ? )";

        PreparedStatement insertStatement = null;

        try {
            insertStatement = connection.prepareStatement(insertSql);
            insertStatement.setString(1, table.getTableName());

            insertStatement.executeUpdate();
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(insertStatement, null);
        }

        log.trace("<<<updateMetadataInclusionTable");
    }

    /**
     * This is called when a metadata table has been deleted.
     * 
     * @param table
     *            : the deleted table information.
     * @param context
     *            : Storage Context information.
     * @throws BaseTeamsException
     */
    public void removeMetadataInclusionRecord(String table, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>removeMetadataInclusionTable");

        Connection connection = context.getJDBCConnection();
        // Exact-match delete; a name that is not present removes nothing and raises no error.
        String deleteSql = "delete from METADATA_TABLE_INCLUSIONS where table_name = ?";

        PreparedStatement deleteStatement = null;

        try {
            deleteStatement = connection.prepareStatement(deleteSql);
            deleteStatement.setString(1, table);

            deleteStatement.executeUpdate();
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(deleteStatement, null);
        }

        log.trace("<<<removeMetadataInclusionTable");
    }

    /**
     * This method is used to update LOOKUP_TABLE_INCLUSIONS table to reflect
     * the changes that a new table has been arrived.
     * 
     * This method is called after a new lookup domain table has been created
     * successfully.
     * 
     * @param table
     *            : the new added table information.
     * @param context
     *            : Storage Context information.
     * @throws BaseTeamsException
     */
    public void updateLookupInclusionTable(DatabaseTable table, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>updateMetadataInclusionTable");

        Connection connection = context.getJDBCConnection();
        // Same single-column insert for LOOKUP_TABLE_INCLUSIONS, which
        // getEditableLookupDomainTables reads to pick editable lookup tables and which the custom
        // lookup queries exclude.
        String insertSql = "insert into LOOKUP_TABLE_INCLUSIONS values( ? )";

        PreparedStatement insertStatement = null;

        try {
            insertStatement = connection.prepareStatement(insertSql);
            insertStatement.setString(1, table.getTableName());

            insertStatement.executeUpdate();
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(insertStatement, null);
        }

        log.trace("<<<updateMetadataInclusionTable");
    }

    /**
     * This method is used to update CASCADING_TABLE_INCLUSIONS table to
     * reflect the changes that a new table has been arrived.
     * 
     * This method is called after a new cascading table has been created
     * successfully.
     * 
     * @param table
     *            : the new added table information.
     * @param context
     *            : Storage Context information.
     * @throws BaseTeamsException
     */
    public void updateCascadingInclusionTable(DatabaseTable table, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>updateCascadingInclusionTable");

        Connection connection = context.getJDBCConnection();
        // Single-column insert into CASCADING_TABLE_INCLUSIONS, the table the editable cascading
        // queries filter on.
        String insertSql = "insert into CASCADING_TABLE_INCLUSIONS values( ? )";

        PreparedStatement insertStatement = null;

        try {
            insertStatement = connection.prepareStatement(insertSql);
            insertStatement.setString(1, table.getTableName());

            insertStatement.executeUpdate();
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(insertStatement, null);
        }

        log.trace("<<<updateCascadingInclusionTable");
    }

    /**
     * This is called when a cascading table has been deleted.
     * 
     * @param table
     *            : the deleted table information.
     * @param context
     *            : Storage Context information.
     * @throws BaseTeamsException
     */
    public void removeCascadingInclusionRecord(String table, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>removeCascadingInclusionRecord");

        Connection connection = context.getJDBCConnection();
        // Exact-match delete from CASCADING_TABLE_INCLUSIONS; zero matching rows is not an error.
        String deleteSql = "delete from CASCADING_TABLE_INCLUSIONS where table_name = ?";

        PreparedStatement deleteStatement = null;

        try {
            deleteStatement = connection.prepareStatement(deleteSql);
            deleteStatement.setString(1, table);

            deleteStatement.executeUpdate();
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(deleteStatement, null);
        }

        log.trace("<<<removeCascadingInclusionRecord");
    }

    /**
     * This is called when a lookup domain table has been deleted from metadata
     * specification.
     * 
     * @param table
     *            : the deleted table information.
     * @param context
     *            : Storage Context information.
     * @throws BaseTeamsException
     */
    public void removeLookupInclusionRecord(String table, StorageContext context)
            throws BaseTeamsException {

        log.trace(">>>removeLookupInclusionRecord");

        Connection connection = context.getJDBCConnection();
        // Exact-match delete. Afterwards the table is no longer listed as editable and, if a
        // non-excluded domain still uses it, can appear among the custom lookup tables instead.
        String deleteSql = "delete from LOOKUP_TABLE_INCLUSIONS where table_name = ?";

        PreparedStatement deleteStatement = null;

        try {
            deleteStatement = connection.prepareStatement(deleteSql);
            deleteStatement.setString(1, table);

            deleteStatement.executeUpdate();
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(deleteStatement, null);
        }

        log.trace("<<<removeLookupInclusionRecord");
    }

    /**
     * @param lookupTable
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    private LookupValue[] retrieveLookupValues(LookupTable lookupTable, Connection connection)
            throws BaseTeamsException {

        // Reads every row of a lookup table in the fixed id, value, description layout and turns
        // each field into a string. The table name is validated first because it is concatenated
        // into the SQL text.
        List<LookupValue> lookupValues = new ArrayList<LookupValue>();

        String tableName = lookupTable.getTableName();
        // A non-null message means validation failed, and the method throws before any SQL is
        // built.
        String validationMessage = DatabaseTableUtil.validateDatabaseTable(lookupTable);

        if (validationMessage != null) {
            log.error("Database identifier provided is not valid." + validationMessage);

            throw new BaseTeamsException("message.error.common.invalid-configuration", validationMessage);
        }

        // The table name is concatenated because identifiers cannot be bound as parameters. The
        // column names are fixed, so any lookup table read here must have id, value and
        // description columns.
        String valueQuery = "select id, value, description from " + tableName;

        Statement lookupValueStatement = null;
        ResultSet resultSet = null;

        try {
            lookupValueStatement = connection.createStatement();
            resultSet = lookupValueStatement.executeQuery(valueQuery);

            while (resultSet.next()) {
                LookupValue lookupValue = new LookupValue();

                Object id = resultSet.getObject(1);
                Object value = resultSet.getObject(2);
                Object description = resultSet.getObject(3);

                // JDBC date and timestamp values extend java.util.Date and are formatted by
                // getStringValue; all other types go through String.valueOf.
                if (value instanceof Date) {
                    lookupValue.setValue(getStringValue(value));
                } else {
                    // String.valueOf on a SQL NULL gives the four-letter text null, not an empty
                    // string.
                    lookupValue.setValue(String.valueOf(value));
                }

                if (id instanceof Date) {
                    lookupValue.setId(getStringValue(id));
                } else {
                    lookupValue.setId(String.valueOf(id));
                }

                if (description instanceof Date) {
                    lookupValue.setDescription(getStringValue(description));
                } else {
                    lookupValue.setDescription(String.valueOf(description));
                }

                lookupValues.add(lookupValue);
            }
        } catch (SQLException ex) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", ex);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(lookupValueStatement, resultSet);
        }

        // Copies into a correctly sized array; an empty table gives a zero-length array.
        LookupValue[] values = new LookupValue[lookupValues.size()];
        values = lookupValues.toArray(values);

        return values;
    }

    /**
     * Formats a date with the pattern dd-MMM-yyyy: a two-digit day, the month abbreviation in the
     * default locale, and a four-digit year. Null gives an empty string. A new SimpleDateFormat
     * per call avoids sharing that non-thread-safe class between threads.
     */
    private String getStringValue(Object obj) {
        String str = "";
        if (obj != null) {
            SimpleDateFormat format = new SimpleDateFormat("dd-MMM-yyyy");
            str = format.format(obj);
        }

        return str;
    }

    /**
     * Generic method to query the id and value columns of a custom formatted
     * lookup domain table.
     * 
     * @param lookupTable
     *            : The domain object.
     * @param idColumnName
     *            : The id column of the table.
     * @param valueColumnName
     *            : The value column of the table.
     * @param connection
     *            : The connection object.
     * @return a list of values query by this.
     * @throws BaseTeamsException
     *             : if the identifiers are invalid or a sql error occurs.
     */
    private LookupValue[] retrieveCustomLookupValues(LookupTable lookupTable, String idColumnName,
            String valueColumnName, Connection connection) throws BaseTeamsException {

        List<LookupValue> lookupValues = new ArrayList<LookupValue>();

        String tableName = lookupTable.getTableName();

        // All three identifiers must pass SQLQueryCleanser before they are concatenated into the
        // query. A failure on any one leads to the invalid-configuration exception in the else
        // branch.
        if (SQLQueryCleanser.isValidDatabaseObjectIdentifier(tableName)
                && SQLQueryCleanser.isValidDatabaseObjectIdentifier(idColumnName)
                && SQLQueryCleanser.isValidDatabaseObjectIdentifier(valueColumnName)) {

            StringBuffer valueQuery = new StringBuffer();
            // For table COLORS with id column CODE and value column LABEL, this builds select
            // CODE, LABEL from COLORS.
            valueQuery.append("select ").append(idColumnName).append(", ")
                    .append(valueColumnName).append(" from ").append(tableName);

            Statement lookupValueStatement = null;
            ResultSet resultSet = null;

            try {
                lookupValueStatement = connection.createStatement();
                resultSet = lookupValueStatement.executeQuery(valueQuery.toString());

                while (resultSet.next()) {
                    LookupValue lookupValue = new LookupValue();

                    Object id = resultSet.getObject(1);
                    Object value = resultSet.getObject(2);

                    // Unlike retrieveLookupValues, dates get no special formatting and no
                    // description is read; NULL values become the text null.
                    lookupValue.setValue(String.valueOf(value));
                    lookupValue.setId(String.valueOf(id));

                    lookupValues.add(lookupValue);
                }
            } catch (SQLException ex) {
                String msgId = "message.error.metadata.admin.sql";
                throw new BaseTeamsException(msgId, "Sql Error.", ex);
            } finally {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(lookupValueStatement, resultSet);
            }

            LookupValue[] values = new LookupValue[lookupValues.size()];
            values = lookupValues.toArray(values);

            return values;
        } else {
            // Logs and then throws; no query is run for an identifier that fails the check.
            log.error("Database identifiers provided for the table " + tableName
                    + " is not valid.");

            String msg = "Database identifiers provided for the table " + tableName
                    + " is not valid.";

            // Throw the validation exception
            throw new BaseTeamsException("message.error.common.invalid-configuration", msg);
        }
    }

    /**
     * @param tableName
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public LookupDomain retrieveLookupDomainForTable(String tableName, Connection connection)
            throws BaseTeamsException {

        // Returns the domain definition from the first meta_field_domains row whose
        // query_table_name equals tableName exactly, or null when none matches. With no ORDER BY,
        // which row comes first is not fixed when several domains use the table.
        StringBuffer domainQuery = new StringBuffer();
        LookupDomain lookupDomain = null;

        domainQuery
                .append("SELECT query_table_name, query_display_column_name AS value, query_join_column_name AS id, domain_id ");
        domainQuery.append("FROM meta_field_domains ");
        domainQuery.append("WHERE query_table_name = ? ");

        PreparedStatement statement = null;
        ResultSet resultSet = null;

        try {
            statement = connection.prepareStatement(domainQuery.toString());
            statement.setString(1, tableName);

            resultSet = statement.executeQuery();
            
            if(resultSet.next()) {
                String tableNameString = resultSet.getString(1);
                String valueName = resultSet.getString(2);
                String idName = resultSet.getString(3);
                String domainId = resultSet.getString(4);
                
                lookupDomain = new LookupDomain();
                // Builds a TeamsIdentifier from the raw domain_id string.
                lookupDomain.setDomainId(new TeamsIdentifier(domainId));
                lookupDomain.setQueryDisplayColumnName(valueName);
                lookupDomain.setQueryJoinColumnName(idName);
                lookupDomain.setQueryTableName(tableNameString);
            }
            
            // Returning inside try still lets finally close the statement and result set.
            return lookupDomain;
        } catch (SQLException ex) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", ex);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(statement, resultSet);
        }
    }

    /**
     * This method is used to retrieve only editable cascading lookup domain
     * tables.
     * 
     * @param context
     * @return table list
     * @throws BaseTeamsException
     */
    private List<CascadingLookupTable> getEditableCascadingLookupDomainTablesOracle(StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        // Oracle editable cascading tables are the base tables listed in
        // CASCADING_TABLE_INCLUSIONS, loaded by loadEditableCascadingLookupTables. Key columns are
        // marked only for tables that are also in lookup_table_inclusions, since the map comes
        // from getLookupPrimaryKeyColumnsOracle.
        log.trace(">>>getEditableLookupDomainTablesOracle");

        Connection connection = context.getJDBCConnection();
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsOracle(connection);
        String tableListQuery =
                "select distinct utc.table_name, object_type, tablespace_name "
                        + "from user_tab_columns utc, user_objects uo, user_tables ut "
                        + "where uo.object_name  =  utc.table_name "
                        + "and uo.object_type = 'TABLE' "
                        + "and  ut.table_name (+)= utc.table_name  "
                        + "and upper(ut.table_name) IN (SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS ) "
                        + "order by utc.table_name ";
        // Nullable is placed second, in the SQL Server position, because the shared loader reads
        // columns by position with nullable at index 2 for both databases.
        String tableQuery =
                "select column_name, nullable, data_type, char_length,  "
                        + "data_precision, data_scale, metadata_datatype from user_tab_columns, datatype_map where table_name = ? "
                        + "and datatype_map.database_datatype = data_type ";

        List<CascadingLookupTable> tableList = loadEditableCascadingLookupTables(context, tableListQuery, tableQuery, primaryKeyMap, session);
        
        log.trace("<<<getEditableLookupDomainTablesOracle");
        
        return tableList;
    }
    
    /**
     * Retrieve Editable Cascading Lookup tables for sql server.
     * 
     * @param context
     * @return table information
     * @throws BaseTeamsException
     */
    private List<CascadingLookupTable> getEditableCascadingLookupDomainTablesSqlServer(StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        // SQL Server editable cascading tables: base tables listed in CASCADING_TABLE_INCLUSIONS,
        // with keys from getLookupPrimaryKeyColumnsSqlServer, loaded by the shared loader.
        log.trace(">>>getEditableLookupDomainTablesSqlServer");
        
        Connection connection = context.getJDBCConnection();
        Map<String, Set<String>> primaryKeyMap = getLookupPrimaryKeyColumnsSqlServer(connection);
        String tableListQuery = 
            "select "
                    + "   distinct information_schema.columns.table_name, table_type "
                    + "from " 
                    + "   information_schema.columns "
                    + "inner join "
                    + "   information_schema.tables on "
                    + "   information_schema.columns.table_name = "
                    + "   information_schema.tables.table_name "
                    + "   where table_type = 'BASE TABLE' "
                    + "and " 
                    + "   upper(information_schema.tables.table_name) in "
                    + "(SELECT upper(table_name) FROM CASCADING_TABLE_INCLUSIONS) ";

        // The standard SQL Server layout, which already has is_nullable second as the shared
        // loader expects.
        String tableQuery = "select "
                + "   column_name, is_nullable, data_type, character_maximum_length, "
                + "numeric_precision, numeric_scale, metadata_datatype "
                + "from " 
                + "   information_schema.columns, datatype_map where "
                + "   table_name = ? and " 
                + "   datatype_map.database_datatype = data_type ";


        List<CascadingLookupTable> tableList = loadEditableCascadingLookupTables(context, tableListQuery, tableQuery, primaryKeyMap, session);
        
        log.trace("<<<getEditableLookupDomainTablesSqlServer");

        return tableList;
    }

    
    /**
     * Shared loader for both databases. It reads positions 1 and 2 of the list query and the fixed
     * seven-column layout of tableQuery, so both callers must supply queries in that shape. For
     * each table it builds the columns in query order, then asks
     * CascadingGroupEntityStorageManager for the table's elements and values using the same
     * context.
     */
    private List<CascadingLookupTable> loadEditableCascadingLookupTables(StorageContext context, String tableListQuery, String tableQuery, Map<String, Set<String>> primaryKeyMap, SecuritySession session)
            throws BaseTeamsException {

        List<CascadingLookupTable> tableList = new ArrayList<CascadingLookupTable>();

        Connection connection = context.getJDBCConnection();
        Statement tableListStatement = null;
        ResultSet tableListResultSet = null;
        PreparedStatement tableStatement = null;
        ResultSet tableResultSet = null;
        boolean tableResultSetNeedsClose = true;

        try {
            tableListStatement = connection.createStatement();
            tableListResultSet = tableListStatement.executeQuery(tableListQuery);
            tableStatement = connection.prepareStatement(tableQuery);

            // Only the name and object type are read, so the tablespace column of the Oracle list
            // query is ignored.
            while (tableListResultSet.next()) {
                String tableName = tableListResultSet.getString(1);
                String objectType = tableListResultSet.getString(2);

                if (log.isDebugEnabled()) {
                    log.debug("====================================");
                    log.debug("Table Name [" + tableName + "], isView ["
                            + "VIEW".equals(objectType) + "].");
                }

                CascadingLookupTable lookupTable = new CascadingLookupTable();
                lookupTable.setTableName(tableName);
                lookupTable.setView("VIEW".equals(objectType));

                tableStatement.setString(1, tableName);

                tableResultSet = tableStatement.executeQuery();
                tableResultSetNeedsClose = true;

                // Null when the table is absent from the supplied key map, leaving every column as
                // non-key.
                Set<String> primaryKeyColumnSet = primaryKeyMap.get(tableName);

                List<DatabaseColumn> columnList = new ArrayList<DatabaseColumn>();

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
                    setSize(databaseColumn, dataType, dataScale, dataLength, dataPrecision);

                    // Add the new abstract datatype
                    setAbstractDatatype(dataType, databaseColumn);
                    databaseColumn.setDatabaseDatatype(dataType);

                    // YES (SQL Server) or Y (Oracle) marks a column nullable, since Oracle's
                    // catalog returns Y or N for this column.
                    databaseColumn.setNullable("YES".equals(nullable) || "Y".equals(nullable));

                    if ((primaryKeyColumnSet != null)
                            && primaryKeyColumnSet.contains(columnName)) {
                        databaseColumn.setPrimaryKey(true);
                    }
                    columnList.add(databaseColumn);

                    if (log.isDebugEnabled()) {
                        log.debug("   Column Name [" + databaseColumn.getColumnName()
                                + "], Type [" + databaseColumn.getDatabaseDatatype()
                                + "], Size [" + databaseColumn.getSize() + "], isNullable ["
                                + databaseColumn.isNullable() + "], isPrimaryKey ["
                                + databaseColumn.isPrimaryKey() + "] .");
                    }
                }

                // Columns keep query order here; there is no role-based slot placement as with
                // plain lookup tables.
                DatabaseColumn[] columnArray = new DatabaseColumn[columnList.size()];
                columnArray = (DatabaseColumn[]) columnList.toArray(columnArray);
                lookupTable.setColumns(columnArray);
                
                // Elements come keyed by Integer from CascadingGroupEntityStorageManager for this
                // table name.
                Map<Integer, CascadingElement> elements = CascadingGroupEntityStorageManager.getInstance().retrieveCascadingElementsMap(lookupTable.getTableName(), context);
                lookupTable.setElements(elements);
                
                // Values depend on the security session passed down from
                // getEditableCascadingDomainTables.
                Map<Object, CascadingDomainValue> lookupValues = CascadingGroupEntityStorageManager.getInstance()
                        .retrieveCascadingLookupValues(lookupTable.getTableName(), context, session);
                lookupTable.setLookupValues(lookupValues);
                tableList.add(lookupTable);

                // Closed per table so tableStatement can be re-executed for the next one.
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
                tableResultSetNeedsClose = false;
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStatement,
                    tableListResultSet);
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableStatement, null);

            if (tableResultSet != null && tableResultSetNeedsClose) {
                JDBCUtil.closeStatementAndResultSetWithoutSQLException(null, tableResultSet);
            }
        }
        
        return tableList;
    }
    
    /**
     * @param tableName
     * @param context
     * @param session
     * @return
     * @throws BaseTeamsException
     */
    public CascadingLookupTable getCascadingLookupTableByName(String tableName, StorageContext context, SecuritySession session)
            throws BaseTeamsException {

        // Loads one cascading table by exact name, with its columns in catalog order and its
        // values. Unlike the list loader, it does not set elements. On Oracle only base tables are
        // found, and the table must exist.
        log.trace(">>>getLookupTableByName");

        DatabaseTable table = null;
        if (DatabaseConfiguration.DB_TYPE == DatabaseConfiguration.DatabaseType.Oracle) {
            table = getDatabaseTableByNameOracle(tableName, context);
        } else {
            table = getDatabaseTableByNameSqlServer(tableName, context);
        }

        CascadingLookupTable lookupTable = new CascadingLookupTable();
        lookupTable.setTableName(table.getTableName());
        // The column array is passed on as returned by the table lookup, not rearranged.
        lookupTable.setColumns(table.getColumns());
        lookupTable.setView(false);

        // Values are loaded with the caller's security session.
        Map<Object, CascadingDomainValue> lookupValues = CascadingGroupEntityStorageManager.getInstance()
                .retrieveCascadingLookupValues(lookupTable.getTableName(), context, session);
        lookupTable.setLookupValues(lookupValues);

        log.trace("<<<getLookupDomainTables");

        return lookupTable;
    }
    
    /**
     * 
     * @param query
     * @param tableName
     * @param storageContext
     * @return
     * @throws BaseTeamsException
     */
    public int getTableUsage(String query, String tableName, StorageContext storageContext)throws BaseTeamsException {
        
        // Counts the results of a named Hibernate query that takes a tableName parameter. The
        // query name must exist in the Hibernate mappings and declare that parameter; otherwise
        // Hibernate throws and the exception is wrapped.
        log.trace(">>>getTableUsage");
        
        int count= 0;
        Session hiberSession = storageContext.getHibernateSession();
        
        try {
            
            // getNamedQuery throws HibernateException for an unknown name, which the catch below
            // wraps.
            Query q = hiberSession.getNamedQuery(query);
            q.setParameter("tableName", tableName);
            
            List entities = q.list();
            // All rows are loaded just to count them; a null list counts as zero.
            count = (entities != null) ? entities.size() : 0;
            
        } catch (HibernateException he) {
            throw new BaseTeamsException("message.error.metadata.admin.table.usage.query", "Error running the query to check the usage of the table : " + he, he);
        }
        
        log.trace("<<<getTableUsage");
        
        return count;
    }
    
    /**
     * 
     * @param context
     * @return
     * @throws BaseTeamsException
     */
    public List<String> getExcludedLookupDomainIds(StorageContext context)
    	throws BaseTeamsException {

        // Returns every domain_id in excluded_domains as stored, in database order. The custom
        // lookup queries compare these against UPPER(domain_id).
        String tableListQuery =
            "SELECT domain_id FROM excluded_domains";
    	
        List<String> excludedDomainIds = new ArrayList<String>();
        Statement tableListStmt = null;
        ResultSet tableListResultSet = null;
        
        Connection connection = context.getJDBCConnection();

        try {
        	tableListStmt = connection.createStatement();
            tableListResultSet = tableListStmt.executeQuery(tableListQuery);

            // One string per row, with no trimming or case change.
            while (tableListResultSet.next()) {
            	excludedDomainIds.add(tableListResultSet.getString(1));
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(tableListStmt,
            		tableListResultSet);
        }
	
    	return excludedDomainIds;
    }
    
    /**
     * 
     * @param connection
     * @return
     * @throws BaseTeamsException
     */
    public List<String> retrieveModelObjectTypes(Connection connection)
            throws BaseTeamsException {

        // Reads the object_type values from model_object_types in database order and wraps any SQL
        // failure in BaseTeamsException.
        log.trace(">>>retrieveModelObjectTypes");

        List<String> modelObjectTypes = new ArrayList<String>();
        String query = "select object_type from model_object_types";

        Statement queryStmt = null;
        ResultSet resultSet = null;

        try {
            queryStmt = connection.createStatement();
            resultSet = queryStmt.executeQuery(query);

            while (resultSet.next()) {
                String objectType = resultSet.getString(1);
                modelObjectTypes.add(objectType);

                if (log.isDebugEnabled()) {
                    log.debug("Metadata model object_type [" + objectType + "].");
                }
            }
        } catch (SQLException e) {
            String msgId = "message.error.metadata.admin.sql";
            throw new BaseTeamsException(msgId, "Sql Error.", e);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStmt, resultSet);
        }

        log.trace("<<<retrieveModelObjectTypes");

        return modelObjectTypes;
    }
}
