/*
 * Checks a metadata configuration for internal consistency and against the live database, and
 * collects coded messages. validateMetadata first clears the shared state and rebuilds the lookup
 * maps: category↔field, category↔model, category→meta table, field id→field, and
 * table/column→fields. It then runs the group, mapping, domain, tabular-field, scalar-field and
 * model-deletion checks in a fixed order. Each check reports through addValidationMessage, which
 * appends to _validationMessages and clears _isMetadataValid on an ERROR. Several checks run SQL
 * or search tasks through the storage context, so a storage context must be set before validating.
 */
package com.eldanex.server.metadata.validation;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.metadata.CascadingGroup;
import com.eldanex.metadata.MetadataCategoryFieldMap;
import com.eldanex.metadata.MetadataConstants;
import com.eldanex.metadata.MetadataField;
import com.eldanex.metadata.MetadataModel;
import com.eldanex.metadata.MetadataModelCategoryMap;
import com.eldanex.metadata.MetadataTable;
import com.eldanex.metadata.MetadataTableField;
import com.eldanex.metadata.admin.DatabaseColumn;
import com.eldanex.metadata.admin.DatabaseTable;
import com.eldanex.metadata.admin.LookupDomain;
import com.eldanex.metadata.admin.MetadataConfiguration;
import com.eldanex.metadata.admin.MetadataReferenceData;
import com.eldanex.metadata.validation.MetadataValidationMessage;
import com.eldanex.search.Search;
import com.eldanex.search.SearchConfiguration;
import com.eldanex.security.SecuritySession;
import com.eldanex.security.field.FieldRestriction;
import com.eldanex.server.common.entity.util.JDBCUtil;
import com.eldanex.server.common.task.TaskRequest;
import com.eldanex.server.common.task.TaskResult;
import com.eldanex.server.metadata.admin.entity.MetadataAdminStorageManager;
import com.eldanex.server.search.task.RetrieveSavedSearchListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSavedSearchListByModelIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByFieldIdTask;
import com.eldanex.server.search.task.RetrieveSearchConfigurationListByModelIdTask;
import com.eldanex.server.storage.StorageContext;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Validates a metadata configuration against itself and against the data in the database.
 * If a validation error/warning is found, a new MetadataValidationMessage is added to the message list.
 */
public class EldanexMetadataValidator implements MetadataValidator {
    //===============================================================================
    // Static members:
    //===============================================================================

    private static final Log log = LogFactory.getLog(EldanexMetadataValidator.class);
    /**
     * Column name that is exempt from the not-null mapping warning (107) and that an editable
     * field may not map to (309); compared case-insensitively.
     */
    public static final String COLUMN_NAME_UOI_ID = "UOI_ID";
    /**
     * Database type string that validateColumnDataType treats as unsupported, reported as error
     * 304.
     */
    public static final String DATA_TYPE_UNDEFINED = "UNDEFINED";

    /**
     * Session passed to the last validateMetadata call; the search-usage checks read it later and
     * skip their work when it is null.
     */
    private SecuritySession session=null;
    /** Constructor.
     */
    public EldanexMetadataValidator() {

    }

        /** Constructor.
         * @param storageContext the storage context used for database checks
         */
        public EldanexMetadataValidator(StorageContext storageContext) {
            // The storage context supplies the JDBC connection for every database check, so it
            // must be set before validateMetadata runs.
            _storageContext = storageContext;
        }

    /**
     * @return current meta data storage.
     */
    public StorageContext getStorageContext() {
        // Returns whatever was last given to the constructor or the setter; it is null after the
        // no-argument constructor until setStorageContext is called.
        return _storageContext;
    }

    /**
     * sets StorageContext.
     *
     * @param context current meta data storage.
     */
    public void setStorageContext(StorageContext context) {
        // Replaces the context used by later database checks; a validation already under way reads
        // the field each time it needs a connection.
        _storageContext = context;
    }

    /**
     * Field ids matched with String.contains on this comma-separated text, so any id that is a
     * substring of it counts as reserved. Reserved fields are exempt from warning 312 and have
     * INTEGER rewritten to NUMBER.
     */
    public static final String RESERVED_FIELD_IDS =
            "ELDANEX.FIELD.RIGHT HOLDER NAME, "
            + "ELDANEX.FIELD.RIGHT HOLDER TYPE, "
            + "ELDANEX.FIELD.OBJECT MIME TYPE";

    /**
     * Domain ids matched by substring in the same way; a matching query domain declared INTEGER is
     * rewritten to NUMBER before its join column type is checked.
     */
    public static final String RESERVED_DOMAIN_IDS =
            "ELDANEX.DOMAIN.RIGHT_HOLDER_TYPES, "
            + "ELDANEX.DOMAIN.RIGHT_HOLDERS, "
            + "ELDANEX.DOMAIN.MIME_TYPES";

    /**
     * Checks for metadata validation among configuration and database objects. Returns validation (success/failure)
     * and appropriate error/warning messages, when applicable/failure.
     * @return validation result
     */
    @Override
    public boolean validateMetadata(
            MetadataConfiguration configuration,
            MetadataReferenceData refData,
            SecuritySession session
    )

    {
        // Configuration and reference data are kept in fields because every private check reads
        // them rather than taking them as parameters.
        _configuration = configuration;
        _referenceData = refData;
        this.session=session;

        // Clearing must come before initializeLookupCollections, because that call can already add
        // 603 messages while it builds the category/model maps.
        _validationMessages.clear();
        // The table/column/model set is filled across all validateMetadataField calls in this run,
        // so it has to start empty for each run.
        _tableColumnModelSet.clear();
        // Only an ERROR message sets this back to false; warnings never change the result.
        _isMetadataValid = true;

        // Every later check relies on these maps, for example _fieldToCategoryMap and
        // _tableColumnMap, so this call must come first.
        initializeLookupCollections();

        //Cascading group cross validation:
        validateCascadingGroups();

        //Cross reference validation:
        validateGlobalMappings();
        // Model mapping checks also read the database table list from reference data to find
        // not-null columns a model leaves unmapped.
        validateModelMappings();

        //Domain validation
        validateLookupDomain();

        //Field and table validation:
        validateTabularMetadataFields();
        // Tabular fields are validated before scalar fields, and both share _tableColumnModelSet,
        // so on a 310 collision the scalar field is the one reported.
        validateScalarMetadataFields();
        // Model deletions are checked last; this step queries the MODELS and UOIS tables and may
        // start search tasks for each deleted model.
        validateModelDeletions();



        // Every collected message is logged at info level, including warnings, before the result
        // is returned.
        for (MetadataValidationMessage message : _validationMessages) {
            log.info(message.toString());
        }
        // True only if no ERROR message was added during this run.
        return _isMetadataValid;
    }
    /**
     * @return list of MetadataValidationMessages, which may have been added during the last call to validateMetadata().
     */
    @Override
    public List<MetadataValidationMessage> getValidationMessages() {
        // Returns the live list, not a copy; the next validateMetadata call clears and refills it.
        return _validationMessages;
    }
    //===============================================================================
    // Internal methods:
    //===============================================================================
    /**
     * Creates an appropriate message according to the msgCode and adds it to the list
     * to be returned as part of the validation response. If the message is an error,
     * _isMetadataValid will be set to 'false'.
     */
    private void addValidationMessage(int messageCode,
            MetadataValidationMessage.Severity severity,
            Object[] messageParams) {
        // The text is looked up by the code rendered as a string, for example code 311 becomes key
        // "311".
        MetadataValidationMessage message =
                new MetadataValidationMessage(messageCode,
                MetadataValidationMessage.getString(messageCode + ""),
                severity);

        // With null parameters the message is kept without any arguments set.
        if (messageParams != null) {
            message.setMessageParams(messageParams);
        }

        _validationMessages.add(message);

        // Severity is compared by identity, which is exact for an enum constant.
        if (severity == MetadataValidationMessage.Severity.ERROR) {
            _isMetadataValid = false;
        }
    }

    //===============================================================================
    // Validation methods:
    //===============================================================================
    /**
     * Validates that no database table/column combination is mapped to both
     * a tabular and a scalar field.
     */
    private void validateGlobalMappings() {
        // _tableColumnMap holds every tabular and scalar field that has both a table and a column,
        // grouped by that pair.
        for (Iterator<TableColumnKey> keys = _tableColumnMap.keySet().iterator();
                keys.hasNext();) {
            // Reset for each table/column pair, so each pair yields at most one 311 error.
            boolean errorExists = false;
            TableColumnKey tcKey = keys.next();
            ArrayList<MetadataField> fields = _tableColumnMap.get(tcKey);

            // A pair with one field cannot mix kinds, so only shared pairs are examined.
            if (fields.size() > 1) {
                //check mappings for a tabular field mixed with a scalar field.
                StringBuffer fieldNames = new StringBuffer(100);
                boolean containsScalarField = false;
                boolean containsTabularField = false;

                for (Iterator<MetadataField> fieldItr = fields.iterator();
                        fieldItr.hasNext();) {
                    MetadataField field = fieldItr.next();
                    // Each name is followed by ", "; the trailing separator is removed when the
                    // message is built.
                    fieldNames.append(field.getId().asString() + ", ");

                    // The loop breaks at the first field whose kind differs from one seen earlier.
                    // For example, with [A scalar, B scalar, C tabular] it stops at C after
                    // listing "A, B, C".
                    if (field.isTabular()) {
                        containsTabularField = true;

                        if (containsScalarField) {
                            //not equivalent, error condition found:
                            errorExists = true;
                            break;
                        }
                    } else {
                        containsScalarField = true;

                        if (containsTabularField) {
                            //not equivalent, error condition found:
                            errorExists = true;
                            break;
                        }
                    }
                }

                if (errorExists) {
                    // Dropping the last two characters removes the final ", ", so "A, B, C, "
                    // becomes "A, B, C".
                    String errorFields = fieldNames.substring(0,
                            fieldNames.length() - 2);
                    // Arguments are table, column and the field names collected up to the break.
                    Object[] args = {tcKey._tableId, tcKey._columnId, errorFields};
                    addValidationMessage(311,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
            }
        }
    }

    /**
     * Validates the category, field and meta table mappings of each model, including that
     * each prompt name is unique within a model.
     */
    private void validateModelMappings() {
        // Shared by all models; the key combines model id and category id, so a category listed
        // twice for the same model is reported as 601.
        HashSet modelIdCategoryName = new HashSet(20); //key = model ID + category name
        // A null model array skips every model mapping check, including the not-null column
        // warnings.
        MetadataModel[] models = _configuration.getModels();

        if (models != null) {
            // Shared across models but keyed by model id as well, so prompt names need only be
            // unique within one model.
            HashSet<ModelFieldPromptKey> modelFieldPromptSet =
                    new HashSet<ModelFieldPromptKey>(200); //key = model ID + field prompt name;
            // get table->Not Null columns map
            DatabaseTable[] dbTableArray = _referenceData.getMetadataTables();
            // Maps each database table name to its non-nullable column names. The map is built
            // once from reference data and reused for every model.
            Map<String, List<String>> tableToNotNullColumns = new HashMap<String, List<String>>();

            // A null table array is treated as empty, so no 107 warnings can come from this map.
            for (DatabaseTable table : dbTableArray != null ? dbTableArray : new DatabaseTable[0]) {
                if (table != null) {
                    DatabaseColumn[] columns = table.getColumns();
                    List<String> notNullColumns = new ArrayList<String>();

                    for (DatabaseColumn column : columns) {
                        if (!column.isNullable()) {
                            notNullColumns.add(column.getColumnName());
                        }
                    }

                    // Keyed by the exact table name string, so a later lookup by a field's table
                    // name must match it case for case.
                    tableToNotNullColumns.put(table.getTableName(), notNullColumns);
                }
            }

            // Per model, gathers the table/column pairs its fields use and the meta tables reached
            // through its categories.
            for (MetadataModel model : models) {
                // Per model: a meta table reached through two of the model's categories is
                // reported as error 103.
                HashSet<String> modelMetaTableIds = new HashSet<String>(10);
                // Built per model from the fields of its categories. Later, each mapped table's
                // not-null columns are compared against the columns listed here.
                Map<String, List<String>> tableToAssociatedColumns = new HashMap<String, List<String>>();
                String modelId = model.getId().asString();
                // Categories come from the model/category map entries; a model with no entry skips
                // the category checks but still reaches the not-null check with nothing mapped.
                ArrayList<String> categories = _modelToCategoryMap.get(modelId);

                if (categories != null) {
                    for (String categoryId : categories) {
                        //Verify that the same category is not mapped to the same model more than once:
                        ModelCategoryNameKey modelCatNameKey = new ModelCategoryNameKey(modelId,
                                categoryId);

                        // HashSet.add returns false on a repeat, which is how the duplicate is
                        // detected.
                        if (!modelIdCategoryName.add(modelCatNameKey)) {
                            //Category assigned to model more than once:
                            Object[] args = {modelId, categoryId};
                            addValidationMessage(601,
                                    MetadataValidationMessage.Severity.ERROR, args);
                        }

                        //validate category has fields:
                        ArrayList<String> fields =
                                _categoryToFieldsMap.get(categoryId);

                        // A category with no field entries yields only a warning (600), and
                        // nothing from it is added to the model's mapped columns.
                        if (fields == null) {
                            Object[] args = {modelId, categoryId};
                            addValidationMessage(600,
                                    MetadataValidationMessage.Severity.WARNING, args);
                        } else {
                            //Validate fields mapped to the category:
                            for (String fieldId : fields) {
                                //Verify that the prompt name is not used more than once in the model:
                                MetadataField field = null;
                                // The field is looked up among scalar fields first, then tabular
                                // fields; an id found in neither still takes part in the prompt
                                // check with an empty prompt.
                                field = _scalarFieldMap.get(fieldId);

                                if (field == null) {
                                    field = _tabularFieldMap.get(fieldId);
                                }

                                // collect the mapped tables & columns
                                if (field != null) {
                                    // Appends the column to the list for the field's table; the
                                    // same column may appear more than once if several fields map
                                    // it.
                                    List<String> mappedColumns = tableToAssociatedColumns.get(field.getTableName());

                                    if (mappedColumns == null) {
                                        mappedColumns = new ArrayList<String>();
                                    }

                                    mappedColumns.add(field.getColumnName());
                                    tableToAssociatedColumns.put(field.getTableName(), mappedColumns);
                                }

                                // An unknown field contributes prompt "", so two unknown field ids
                                // in one model collide and produce 605.
                                ModelFieldPromptKey mfpkey = new ModelFieldPromptKey(modelId,
                                        (field != null) ? field.getPrompt() : "");

                                // A repeated model/prompt pair means two fields of the model share
                                // a prompt name; the second one reported is the later field in
                                // category order.
                                if (!modelFieldPromptSet.add(mfpkey)) {
                                    Object[] args = {(field != null) ? field.getPrompt() : "", fieldId, modelId};
                                    addValidationMessage(605,
                                            MetadataValidationMessage.Severity.ERROR, args);
                                }
                            }
                        }

                        // Filled by initializeMetaTableMaps from the categories of each tabular
                        // field.
                        HashSet<String> metaTableIdList =
                                _categoryToMetaTableMap.get(categoryId);

                        if (metaTableIdList != null) {
                            for (String metaTableId : metaTableIdList) {
                                // The model's meta table set is shared across all of its
                                // categories, so the same meta table through two categories of one
                                // model triggers 103.
                                if (!modelMetaTableIds.add(metaTableId)) {
                                    //a categories meta table is mapped to the same model more than once:
                                    Object[] args = {metaTableId, modelId};
                                    addValidationMessage(103,
                                            MetadataValidationMessage.Severity.ERROR, args);
                                }
                            }
                        }
                    }
                }

                // validate against not null columns
                String defaultModels = "ELDANEX.MODEL.DEFAULT, ELDANEX.MODEL.PROJECT, ELDANEX.MODEL.PARTICIPANT, ELDANEX.MODEL.COMMENTS, ELDANEX.MODEL.BASIC FOLDER";
                // Checked with String.contains on this list, so any model id that is a substring
                // of it skips the not-null column warnings.
                boolean isDefault = false;
                isDefault = defaultModels.contains(modelId);

                // For other models, each mapped table except UOIS is compared to that table's
                // not-null columns.
                if (!isDefault) {
                    Set<String> mappedTables = tableToAssociatedColumns.keySet();

                    if (mappedTables != null) {
                        for (String table : mappedTables) {
                            // UOIS is skipped by name without regard to case.
                            if (table != null && !table.equalsIgnoreCase("UOIS")) {
                                List<String> mappedColumns = tableToAssociatedColumns.get(table);
                                // The lookup uses the field's table name exactly; a table name
                                // that differs only in case finds no entry and produces no
                                // warning.
                                List<String> notNullColumns = tableToNotNullColumns.get(table);

                                if (notNullColumns != null) {
                                    for (String notNullColumn : notNullColumns) {
                                        // A not-null column other than UOI_ID that no field of
                                        // this model maps produces warning 107. Column names are
                                        // compared to the mapped list case-sensitively.
                                        if (notNullColumn != null && !mappedColumns.contains(notNullColumn) && !notNullColumn.equalsIgnoreCase(COLUMN_NAME_UOI_ID)) {
                                            // Arguments are model, table, how many column mappings
                                            // the model has for that table, and the unmapped
                                            // not-null column.
                                            Object[] args = {modelId, table, mappedColumns.size(), notNullColumn};
                                            addValidationMessage(107,
                                                    MetadataValidationMessage.Severity.WARNING, args);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return;
    }

    /**
     * Checks each configured lookup domain. For query domains, the join column's database type
     * must fit the declared type and the query must pass validateDomainQuery. For class domains,
     * the class must load.
     */
    private void validateLookupDomain() {
        LookupDomain[] domains = _configuration.getLookupDomains();

        if (domains != null) {
            for (LookupDomain domain : domains) {
                // Null entries in the domain array are skipped.
                if (domain == null) {
                    continue;
                }

                // A blank or missing implementation class marks a query-based domain; a non-blank
                // one takes the class-loading branch below.
                if ((domain.getImplementationClass() == null)
                        || (domain.getImplementationClass().trim().equals(""))) {
                    // An incomplete query definition is reported as 403 by validateDomainedField.
                    if (domain.getQueryTableName() == null || domain.getQueryJoinColumnName() == null
                            || domain.getDatatype() == null || domain.getQuery() == null) {
                        // Query domains missing a table, join column, datatype or query are
                        // skipped here without a message.
                        continue;
                    }
                	
                	//set datatype= NUMBER for reserved domains
                	
                	if((RESERVED_DOMAIN_IDS.contains(domain.getDomainId().asString()) &
                			(domain.getDatatype().equalsIgnoreCase("INTEGER")))){
                		// Rewrites the datatype on the configuration object itself, so later
                		// checks such as validateDomainedField's 406 comparison see NUMBER.
                		domain.setDatatype("NUMBER");
                	}
                	
                    // Stays null when the column lookup fails or finds nothing; the type
                    // comparison is then skipped, but the query is still validated.
                    String dataType = null;
                    ResultSet resultSet = null;

                    try {
                        // Reads column metadata through JDBC rather than a query on the table.
                        // Table and column names are lowercased before the lookup.
                        DatabaseMetaData metadata = _storageContext.getJDBCConnection().getMetaData();
                        resultSet =
                                metadata.getColumns(null, null, domain.getQueryTableName().toLowerCase(),
                                domain.getQueryJoinColumnName().toLowerCase());

                        // Only the first matching column row is used; null catalog and schema
                        // arguments can match the same table in several schemas.
                        if (resultSet.next()) {
                            String name = resultSet.getString("COLUMN_NAME");
                            dataType = resultSet.getString("TYPE_NAME");
                            log.debug(" Requested for Column name: [" + name + "]; type: [" + dataType + "]; for table [" +
                                    domain.getQueryTableName().toUpperCase() + "]");
                        }
                    } catch (BaseTeamsException sql) {
                        log.error("Error while retrieving metadata domain validation with join column [" +
                                domain.getQueryJoinColumnName() + "] from Table [" +
                                domain.getQueryTableName() + "]");
                    } catch (SQLException sql) {
                        log.error(
                                "Error while retrieving data type for join column [" +
                                domain.getQueryJoinColumnName() + "] from Table [" + domain.getQueryTableName() +
                                "]");
                    } finally {
                        // DatabaseMetaData uses no statement of its own, so only the result set is
                        // closed here.
                        JDBCUtil.closeStatementAndResultSetWithoutSQLException(null,
                                resultSet);
                    }

                    boolean invalid = false;

                    // Each declared type has its own set of accepted database type names; for
                    // example, a CHAR domain on a NUMBER column is flagged as invalid.
                    if (dataType != null) {
                        if (domain.getDatatype().equalsIgnoreCase("CHAR")) {
                            if (!(("CHAR".equalsIgnoreCase(dataType)) ||
                                    ("VARCHAR".equalsIgnoreCase(dataType)) ||
                                    ("VARCHAR2".equalsIgnoreCase(dataType)) ||
                                    ("NVARCHAR2".equalsIgnoreCase(dataType)) ||
                                    ("NVARCHAR".equalsIgnoreCase(dataType)) ||
                                    ("NCHAR".equalsIgnoreCase(dataType)))) {
                                invalid = true;
                            }

                        } else if ("INTEGER".equalsIgnoreCase(domain.getDatatype()) ||
                                "LONG".equalsIgnoreCase(domain.getDatatype()) ||
                                "NUMBER".equalsIgnoreCase(domain.getDatatype()) ||
                                "FLOAT".equalsIgnoreCase(domain.getDatatype())) {
                            // Integer-like declared types accept only NUMBER, NUMERIC, BIGINT or
                            // INT column types.
                            if (!(dataType.equalsIgnoreCase("NUMBER") ||
                                    dataType.equalsIgnoreCase("NUMERIC") ||
                                    dataType.equalsIgnoreCase("BIGINT") ||
                                    dataType.equalsIgnoreCase("INT"))) {
                                invalid = true;
                            }
                        } else {
                            if ("CLOB".equalsIgnoreCase(domain.getDatatype())) {
                                if (!dataType.equalsIgnoreCase("CLOB")) {
                                    invalid = true;
                                }
                            } else if ("BLOB".equalsIgnoreCase(domain.getDatatype())) {
                                if (!dataType.equalsIgnoreCase("BLOB")) {
                                    invalid = true;
                                }
                            } else if ("DATE".equalsIgnoreCase(domain.getDatatype())) {
                                // A DATE domain accepts DATE, DATETIME or TIMESTAMP columns.
                                if (!(dataType.equalsIgnoreCase("DATE") ||
                                        dataType.equalsIgnoreCase("DATETIME") ||
                                        dataType.equalsIgnoreCase("TIMESTAMP"))) {
                                    invalid = true;
                                }
                            } else {
                                // A declared type outside the known set is only logged; invalid
                                // stays false, so no 407 is produced.
                                log.error("Lookup domain [" + domain.getDomainId() +
                                        "] is having data type of '" + domain.getDatatype() +
                                        "' which is not supported for assigned join ID column [" +
                                        domain.getQueryJoinColumnName() + "] of data type '" +
                                        dataType + "' from Table [" + domain.getQueryTableName() +
                                        "].");
                            }
                        }

                        // Arguments are the domain id, the declared datatype and the column type
                        // reported by the database.
                        if (invalid) {
                            Object[] args = {domain.getDomainId(),
                                domain.getDatatype(), dataType};
                            addValidationMessage(407,
                                    MetadataValidationMessage.Severity.ERROR, args);
                        }
                    }
                    // The domain id is passed where validateDomainQuery expects a field id, so its
                    // messages name the domain.
                    validateDomainQuery(domain.getDomainId().asString(), domain.getQuery(), domain.getQueryTableName());
                } else {
                    //implementation class based domain: the class must be loadable
                    String className = domain.getImplementationClass();

                    // Class.forName loads and initializes the class; a failure to find it and a
                    // linkage failure are both reported as 408.
                    try {
                        Class.forName(className);
                    } catch (ClassNotFoundException cnf) {
                        Object[] args = {domain.getDomainId(), className};
                        addValidationMessage(408,
                                MetadataValidationMessage.Severity.ERROR, args);
                    } catch (LinkageError le) {
                        Object[] args = {domain.getDomainId(), className};
                        addValidationMessage(408,
                                MetadataValidationMessage.Severity.ERROR, args);
                    }
                }
            }
        }
    }

    /**
     * Validates every meta table. A meta table with no fields gets a warning; otherwise its fields
     * are checked together and one by one.
     */
    private void validateTabularMetadataFields() {
        MetadataTable[] metadataTables =
                _configuration.getAllMetadataTables();

        if (metadataTables != null) {
            // Shared across all meta tables, so two meta tables that use the same database table
            // are caught as 109.
            Map<String, String> tableNameToTableIdMap = new HashMap<String, String>();

            for (MetadataTable metadataTable : metadataTables) {
                String metadataTableId = metadataTable.getId().toString();
                MetadataField[] fields =
                        metadataTable.getAllMetadataFields();

                // A null or empty field array yields warning 102, and the table is not registered
                // in the name map.
                if ((fields == null) || (fields.length == 0)) {
                    //meta table contains no fields, display warning:
                    Object[] args = {metadataTableId};
                    addValidationMessage(102,
                            MetadataValidationMessage.Severity.WARNING, args);
                } else {
                    validateMetadataTableFields(metadataTableId, fields, tableNameToTableIdMap);
                }
            }
        }
    }

    /**
     * Validations on tabular fields of a meta table.
     * @param metaTableId
     * @param metaTableFields
     * @param tableNameToTableIdMap this map is used to ensure that different meta tables do not use the same database table.
     */
    private void validateMetadataTableFields(
            String metaTableId,
            MetadataField[] metaTableFields,
            Map<String, String> tableNameToTableIdMap
    ) {
        // Per meta table: a category, meta table and sequence may be used by only one field; a
        // repeat is 604.
        HashSet<CategoryIdMetaTableIdMetaSequenceKey> categoryIdMetaTableIdMetaSeqSet =
                new HashSet<CategoryIdMetaTableIdMetaSequenceKey>(50);

        // The flags make each problem kind (100 and 101/108) reported at most once per meta table.
        boolean categoryProblemFound = false;
        boolean databaseTableProblemFound = false;
        // Category list of the first field that has one; every later field must hold the same set
        // of categories.
        ArrayList categoryList = null;
        // Database table taken from the first field; every later field must use it, compared
        // case-insensitively.
        String databaseTable = null;

        for (MetadataField metaTableField : metaTableFields) {
            //Verify that all fields have the same category mapping:
            if (!categoryProblemFound) {
                String metaFieldId = metaTableField.getId().asString();
                ArrayList fieldCategories =
                        _fieldToCategoryMap.get(metaFieldId);

                // If the first field has no category list, the reference stays null and the next
                // field's list becomes the reference.
                if (categoryList == null) {
                    categoryList = fieldCategories;
                } else {
                    //check for equivalency:
                    //Fields contained in the metadata table do not all
                    //relate to the same category ID.
                    //All fields within a table work together to display a metadata table's tabular fields,
                    //all fields within a metadata table should have the same category mapping.
                    if ((fieldCategories == null) || (fieldCategories.size() != categoryList.size()) ||
                            !categoryList.containsAll(fieldCategories)) {
                        // Equal means the same size and every category contained; for example,
                        // [c1, c2] matches [c2, c1].
                        Object[] args = {metaTableId};
                        addValidationMessage(100,
                                MetadataValidationMessage.Severity.ERROR, args);
                        categoryProblemFound = true;
                    }
                }
            }

            if (!databaseTableProblemFound) {
                // The custom table check runs only for the first field, because only then is
                // databaseTable still null.
                if (databaseTable == null) {
                    databaseTable = metaTableField.getTableName();

                    // A custom table matched by exact name that is not marked tabular is error 108
                    // for a tabular field.
                    for (DatabaseTable customTable : _customTables) {
                        if (customTable.getTableName().equals(databaseTable)) {
                            // The loop stops at the first name match whether or not an error was
                            // found.
                            if (customTable.isTabular() == false) {
                                Object[] args = {metaTableField.getId(), databaseTable};
                                addValidationMessage(108,
                                        MetadataValidationMessage.Severity.ERROR, args);
                                databaseTableProblemFound = true;
                            }
                            break;
                        }
                    }
                } else {
                    // A later field on another database table gives 101 once; further differences
                    // in the same meta table are not reported.
                    if (!databaseTable.equalsIgnoreCase(metaTableField.getTableName())) {
                        Object[] args = {metaTableId};
                        addValidationMessage(101,
                                MetadataValidationMessage.Severity.ERROR, args);
                        databaseTableProblemFound = true;
                    }
                }
            }

            // Fields returned by a meta table are cast to the tabular field type; a field of
            // another type would throw ClassCastException here.
            MetadataTableField tableField = (MetadataTableField) metaTableField;
            String fieldId = tableField.getId().asString();

            //validate meta table id and sequence:
            ArrayList<String> categoryIdList = _fieldToCategoryMap.get(metaTableField.getId().asString());
            // Fields with no category skip the sequence uniqueness check.
            if(categoryIdList!=null) {
                for (String categoryId : categoryIdList) {
                    //Verify that the metaTableSequence and metaTableID not used by more than one field:
                    Integer metaTableSeq = tableField.getMetaTableSeq();
                    // Fields without a sequence take no part in the uniqueness check.
                    if (metaTableSeq != null) {
                        CategoryIdMetaTableIdMetaSequenceKey key = new CategoryIdMetaTableIdMetaSequenceKey(categoryId,
                                    metaTableId, metaTableSeq.toString());
                        // A repeat means another field in this meta table already holds that
                        // category and sequence; both field and category appear in the 604
                        // message.
                        if (!categoryIdMetaTableIdMetaSeqSet.add(key)) {
                            Object[] args = {fieldId, metaTableId, categoryId};
                            addValidationMessage(604,
                                    MetadataValidationMessage.Severity.ERROR, args);
                        }
                    }
                }
            }

            // A parent table id and a sequence must be given together: a parent without a sequence
            // is 106, and a sequence without a parent is 105.
            if ((tableField.getParentTableId() != null) &&
                    (tableField.getMetaTableSeq() == null)) {
                //Table seq missing for parent table:
                Object[] args = {fieldId};
                addValidationMessage(106,
                        MetadataValidationMessage.Severity.ERROR, args);
            }

            if ((tableField.getParentTableId() == null) &&
                    (tableField.getMetaTableSeq() != null)) {
                //Table sequence provided, but parent table ID is null:
                Object[] args = {fieldId};
                addValidationMessage(105,
                        MetadataValidationMessage.Severity.ERROR, args);
            }

            // A tabular field marked sortable is always error 104.
            if (tableField.isSortable()) {
                //Tabular fields should not be sortable:
                Object[] args = {fieldId};
                addValidationMessage(104,
                        MetadataValidationMessage.Severity.ERROR, args);
            }

            // Passing false routes the field through the tabular branch of validateMetadataField,
            // which rejects multilingual settings with 1205.
            validateMetadataField(metaTableField, false);
        }

        // databaseTable comes from the first field, or is null if it had no table name.
        String tableId = tableNameToTableIdMap.get(databaseTable);

        // The first meta table to claim a database table is recorded; any later one gets 109
        // naming both meta tables.
        if (tableId == null) {
            tableNameToTableIdMap.put(databaseTable, metaTableId);
        } else {
            //a different meta table uses the same database table.
            Object[] args = {databaseTable, metaTableId, tableId};
            // For example, meta tables T1 then T2 on database table X give arguments (X, T2, T1).
            addValidationMessage(109,
                    MetadataValidationMessage.Severity.ERROR, args);
        }
    }

    /**
     * Validates each scalar metadata field.
     */
    private void validateScalarMetadataFields() {
        // Scalar fields are validated after tabular ones, so 310 collisions with tabular fields
        // are reported against the scalar field.
        MetadataField[] fields = _configuration.getAllScalarMetadataFields();

        if (fields != null) {
            for (MetadataField field : fields) {
                validateMetadataField(field, true);
            }
        }
    }

    /**
     * Validates the model mappings, domain, cascading group, restriction, database mapping,
     * edit type, search usage and multilingual settings of a scalar or tabular field.
     * @param field the field to validate
     * @param isScalar true for a scalar field, false for a tabular field
     */
    private void validateMetadataField(MetadataField field, boolean isScalar) {
        // A new set for each call, so 602 fires only when one field reaches the same model through
        // two of its categories.
        HashSet<ModelFieldKey> modelFieldSet =
                new HashSet<ModelFieldKey>(200); //key = model ID + field ID concatenation

        String fieldId = field.getId().asString();
        // Substring match on the reserved list; such a field declared INTEGER is rewritten to
        // NUMBER on the configuration object before any type checks.
        if ((RESERVED_FIELD_IDS.contains(fieldId)) &
        		(field.getDataType().equalsIgnoreCase("INTEGER"))) {
        	//For reserved fields dataType set as NUMBER
        	field.setDataType("NUMBER");
        	
        }

        // Fields not listed in any category skip both the duplicate-model and the
        // table/column/model checks.
        ArrayList<String> categoryIdList =
                _fieldToCategoryMap.get(fieldId);

        //fields without a category skip the model checks:
        if (categoryIdList != null) {
            // Collects the distinct models the field reaches through its categories, for the 310
            // check below.
            HashSet<String> modelIdSet =
                    new HashSet<String>(5);

            for (String categoryId : categoryIdList) {
                //Verify that the field is not mapped to the categories/model combination more than once:
                ArrayList<String> modelIdList =
                        _categoryToModelMap.get(categoryId);

                if (modelIdList != null) {
                    for (String modelId : modelIdList) {
                        modelIdSet.add(modelId);

                        // For example, field F in categories A and B that both map to model M adds
                        // (M, F) twice, so the second add fails and 602 is reported with category
                        // B.
                        ModelFieldKey key = new ModelFieldKey(modelId, fieldId);

                        if (!modelFieldSet.add(key)) {
                            //Field/categories pair mapped to the model more than once:
                            Object[] args = {fieldId, modelId, categoryId};
                            addValidationMessage(602,
                                    MetadataValidationMessage.Severity.ERROR, args);
                        }
                    }
                }
            }

            // Runs once per distinct model, so the 310 check ignores the duplicate paths already
            // reported as 602.
            for (String modelId : modelIdSet) {
                //validate model:
                if (field.getTableName() != null &&
                        field.getColumnName() != null &&
                        field.getTableName().length() > 0 &&
                        field.getColumnName().length() > 0) {
                    //            Verify that no database column/model combination is mapped to more than one scalar or tabular field:
                    TableColumnModelKey key = new TableColumnModelKey(field.getTableName(),
                            field.getColumnName(),
                            modelId);

                    // The set spans all fields in this run, so a second field mapping the same
                    // table, column and model is reported as 310.
                    if (!_tableColumnModelSet.add(key)) {
                        //Field is mapped to a table/category pair belonging to a model already used by another field:
                        Object[] args = {field.getTableName(), field.getColumnName(), modelId};
                        addValidationMessage(310,
                                MetadataValidationMessage.Severity.ERROR, args);
                    }
                }
            }
        }

        /** cascading validation about groups and domains*/
        if (field.getCascadingGroupId() != null &&
                !field.getCascadingGroupId().getTeamsId().equals("")) {
            // Runs only when the cascading group id has a non-empty value.
            validateCascadingField(field);
        }

        // Runs when the field is marked domained or names a non-empty domain id;
        // validateDomainedField sorts out which one is missing.
        if (field.isDomained() ||
                (field.getDomainId() != null &&
                !field.getDomainId().getTeamsId().equals(""))) {
            /** field should have a valid domain*/
            validateDomainedField(field);
        }

        //Validating field restriction
        if (field.getRestrictionId() != null) {
        	// A restriction id that is empty after trimming is treated as no restriction.
        	if(!field.getRestrictionId().getTeamsId().trim().equals("")){
        		validateRestrictedField(field);
        	}
        }

        //validate field properties:
        if (field.isEnabled()) {
            // The edit type, database and search checks below apply only to enabled fields.
            validateFieldEditTypes(field);

            // External fields skip the table and column checks, including the lookup in the
            // database table list.
            if (!field.isExternal()) {
                // A missing table name (302) and a missing column name (303) are reported
                // separately; the database check below may add a 301 too.
                if (field.getTableName() == null) {
                    //Field has no table name:
                    Object[] args = {fieldId};
                    addValidationMessage(302,
                            MetadataValidationMessage.Severity.ERROR, args);
                }

                if (field.getColumnName() == null) {
                    //Field has no column name:
                    Object[] args = {fieldId};
                    addValidationMessage(303,
                            MetadataValidationMessage.Severity.ERROR, args);
                }

                // Runs even when the names are missing, so a null table with a column given yields
                // an extra 301.
                validateDatabaseTableAndColumn(field);
            }


            if (field.isEditable()) {
                String columnName = field.getColumnName();

                // An editable field mapped to the UOI_ID column is error 309.
                if ((columnName != null) && columnName.equalsIgnoreCase(COLUMN_NAME_UOI_ID)) {
                    //Error condition, Object taxonomy columns should not be editable:
                    Object[] args = {fieldId, field.getTableName()};
                    addValidationMessage(309,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
            }

            // Only enabled, non-searchable fields trigger the search lookup, which opens a new
            // storage context per field.
            if(!field.isSearchable()){
               // Uses the session saved by validateMetadata; without one this always returns false
               // and no warning is added.
               if(isFieldUsedInSearches(field.getId(),session)){
                   // Scalar fields get warning 704, tabular fields 705.
                   if(!field.isTabular()){
                       Object[] args = {field.getId()};
                       addValidationMessage(704,
                         MetadataValidationMessage.Severity.WARNING, args);
                   }else{
                       Object[] args = {field.getId()};
                       addValidationMessage(705,
                          MetadataValidationMessage.Severity.WARNING, args);
                   }
               }
            }

            // Scalar fields go through the full multilingual checks; tabular fields may not be
            // multilingual at all.
            if (isScalar) {
                validateMultilingualMetadataSettings(field);
            } else {
                if (field.isMultilingual()) {
                    Object[] args = {"tabular", field.getId()};
                    addValidationMessage(1205,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
            }
        } else {
            // A disabled field that is still displayable gets warning 500; a disabled field gets
            // no other checks in this block.
            if (field.isDisplayable()) {
                //Field displayed but not enabled. Allowed, but displays warning:
                Object[] args = {fieldId};
                addValidationMessage(500,
                        MetadataValidationMessage.Severity.WARNING, args);
            }
        }

    }

    /**
     * All of the validations related to multilingual metadata settings of a scalar field.
     * Check for the following:
     * 1. A multilingual field must not be external and its table must be a multilingual enabled custom table
     * 2. The table/column mappings are checked against the MULTILINGUAL_TABLE_INCLUSIONS table
     *
     * Backward compatibility check:
     * 3. Multilingual table defined in metadata field, but field is marked as non-multilingual
     *
     * @param field Metadata field object
     */
    private void validateMultilingualMetadataSettings(MetadataField field) {
        // Set whenever an earlier problem makes the database table/column check pointless, or the
        // field is not multilingual.
        boolean skipTableColumnValidation = false;

        if (field.isMultilingual()) {
            DatabaseTable thisMlTable = null;

            // The else branch covers both external fields and fields with no table name, and
            // reports both as 1205 with "external".
            if (field.isExternal() == false && field.getTableName() != null) {
                /* =====
                 * Check for MULTILINGUAL; attributes should be defined
                 * in the corresponding custom table.
                 * ====== */
                for (DatabaseTable multi : _customTables) {
                    // Matches the custom table by name ignoring case and stops at the first match;
                    // a match that is not multilingual-enabled leaves thisMlTable null.
                    if (multi.getTableName().equalsIgnoreCase(field.getTableName())) {
                        if (multi.isMultilingualEnabled()) {
                            thisMlTable = multi;
                        }

                        break;
                    }
                }

                // No custom table, or one not enabled for multilingual data, gives 1202, and the
                // database check is skipped.
                if (thisMlTable == null) {
                    Object[] args = {field.getId(), field.getTableName()};
                    addValidationMessage(1202,
                            MetadataValidationMessage.Severity.ERROR, args);
                    skipTableColumnValidation = true;
                }
            } else {
                Object[] args = {"external", field.getId()};
                addValidationMessage(1205,
                        MetadataValidationMessage.Severity.ERROR, args);
                skipTableColumnValidation = true;
            }

        } else {
            // A non-multilingual field that still names a multilingual table gets warning 1204
            // only.
            if (field.getMultilingualTableName() != null) {
                /*
                 * Multilingual table set on a non-multilingual field: only a warning.
                 */
                Object[] args = {field.getId(), field.getMultilingualTableName()};
                addValidationMessage(1204,
                        MetadataValidationMessage.Severity.WARNING, args);
            }

            skipTableColumnValidation = true;
        }

        // Only multilingual, internal fields on a multilingual-enabled custom table reach the
        // database check.
        if (!skipTableColumnValidation) {
            validateMultilingualMetadataTableAndColumn(field);
        }

    }

    /**
     *
     * Check the METADATA_TABLE_INCLUSIONS and MULTILINGUAL_TABLE_INCLUSIONS tables to make sure
     * that the multilingual table and column of the field match the database definition.
     * A missing multilingual table name on the field is filled in from the database.
     *
     * @param field Metadata field object
     */
    private void validateMultilingualMetadataTableAndColumn(MetadataField field) {
        /* ==========================================================
         * Check METADATA_TABLE_INCLUSIONS table to make sure that the
         * implicit relationship b/w multilingual table/columns are correct.
         * ========================================================== */
        String multilingualTableName = field.getMultilingualTableName();
        // The field's own table name is the query parameter; its multilingual table is found
        // through METADATA_TABLE_INCLUSIONS.
        String fieldTableName = field.getTableName();
        String fieldColumn = field.getColumnName();

        // The caller has already checked this, so the early return only matters for other callers.
        if (!field.isMultilingual()) {
            /*
             * Nothing to verify here; this field is not marked as multilingual
             */
            return;
        }

        // **************
        // Validation query
        // **************
        StringBuilder multilingualTableQuery = new StringBuilder();
        // Joins the two inclusion tables on the multilingual table name to get that table and its
        // column list for the field's table.
        multilingualTableQuery.append("SELECT mli.table_name, mli.columns FROM MULTILINGUAL_TABLE_INCLUSIONS mli");
        multilingualTableQuery.append(", METADATA_TABLE_INCLUSIONS mdi ");
        multilingualTableQuery.append(" WHERE mdi.multilingual_table_name=mli.table_name AND mdi.table_name= ?");

        // **************
        // Query execution
        // *************
        PreparedStatement queryStatement = null;
        ResultSet queryResult = null;


        try {
            // The connection is not closed here; only the statement and result set are released in
            // finally.
            Connection connection = _storageContext.getJDBCConnection();
            queryStatement = connection.prepareStatement(
                multilingualTableQuery.toString());

            // The table name is bound as a parameter, so it is never spliced into the SQL text.
            queryStatement.setString(1, fieldTableName);

            queryResult = queryStatement.executeQuery();

            boolean columnMatches = false;
            // Only the first row is examined; further rows for the same table are ignored.
            if (queryResult.next()) {
                String mlTableName = queryResult.getString(1);
                String mlColumns = queryResult.getString(2);

                /*
                 * Check if explicit multilingual table specification matches with
                 * the implicit mapping in the definition table
                 */
                if ((multilingualTableName != null) && (!multilingualTableName.equalsIgnoreCase(mlTableName))) {
                    // An explicit multilingual table that differs from the database definition,
                    // ignoring case, is error 1200.
                    Object[] args = {field.getId(), multilingualTableName, mlTableName};
                    addValidationMessage(1200,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
                
                // When the field names no multilingual table, the one from the database is written
                // back onto the field.
                if(multilingualTableName==null) {
                	field.setMultilingualTableName(mlTableName);
                }

                /*
                 * Scalar field specified column must be within a list of multilingual
                 * table columns exists in the MULTILINGUAL_TABLE_INCLUSIONS table
                 */
                String[] columnNames = mlColumns.split(",");

                // The column list is split on commas and entries are not trimmed; for example,
                // "TITLE,DESCRIPTION" matches column "description", but "TITLE, DESCRIPTION" does
                // not.
                if (fieldColumn != null) {
                    for (String colName : columnNames) {
                        if (colName.equalsIgnoreCase(fieldColumn)) {
                            columnMatches = true;
                            break;
                        }
                    }
                }

                // A null field column never matches, so it is reported as 1201 too.
                if (!columnMatches) {
                    Object[] args = {field.getId(), fieldColumn};
                    addValidationMessage(1201, MetadataValidationMessage.Severity.ERROR, args);
                }

            } else {
                // No inclusion row gives 1200 with "NULL" as the found table and the table name
                // plus "_L" as the expected one; for example, "ASSET_META" gives "ASSET_META_L".
                Object[] args = {field.getId(), "NULL",
                    fieldTableName + "_L"};
                addValidationMessage(1200,
                        MetadataValidationMessage.Severity.ERROR, args);
            }

        } catch (Exception e) {
            // Any exception, SQL or otherwise, becomes error 1203 with the query text and the
            // exception text.
            Object[] args = {field.getId(), multilingualTableQuery.toString(),
                e.toString()};
            addValidationMessage(1203, MetadataValidationMessage.Severity.ERROR, args);

        } finally {
            // Statement and result set are closed on every path, including after a message was
            // added.
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(queryStatement, queryResult);
        }

    }

    /**
     * Checks that the domained flag and the domain id agree, that the id names a configured
     * domain, that the domain is complete, and that its query and datatype fit the field.
     */
    private void validateDomainedField(MetadataField field) {
        String fieldId = field.getId().asString();

        TeamsIdentifier domainId = field.getDomainId();

        // Marked domained but with no domain id is 400; the checks below then do nothing further.
        if (field.isDomained()) {
            if (domainId == null) {
                //Field has domained parameters without a domain name:
                Object[] args = {fieldId};
                addValidationMessage(400,
                        MetadataValidationMessage.Severity.ERROR, args);
            }
        }

        // Domained fields may not be multilingual (1205 with "domain").
        if (field.isMultilingual()) {
            Object[] args = {"domain", fieldId};
            addValidationMessage(1205,
                    MetadataValidationMessage.Severity.ERROR, args);
        }

        // A domain id without the domained flag is 401, and the remaining domain checks still run.
        if ((domainId != null) && !field.isDomained()) {
            //field maps to a domain, but is not marked as 'domained':
            Object[] args = {fieldId};
            addValidationMessage(401,
                    MetadataValidationMessage.Severity.ERROR, args);
        }

        if (domainId != null) {
            //validate that the domain matches an existing domain specification:
            LookupDomain[] domains = _configuration.getLookupDomains();

            // With no domains configured at all, 402 is reported and the method stops, skipping
            // 403 to 406.
            if (domains == null) {
                //No domains configured, but field specifies a domain id:
                Object[] args = {fieldId, domainId};
                addValidationMessage(402,
                        MetadataValidationMessage.Severity.ERROR, args);

                return;
            }

            boolean validDomain = false;
            LookupDomain fieldDomain = null;

            // Matches by TeamsIdentifier equality and takes the first matching domain.
            for (LookupDomain domain : domains) {
                if (domain.getDomainId().equals(domainId)) {
                    validDomain = true;
                    fieldDomain = domain;
                    break;
                }
            }

            // An unknown domain id is 402 and ends the checks for this field.
            if (!validDomain) {
                //domain id is not within the set of configured domains:
                Object[] args = {fieldId, domainId};
                addValidationMessage(402,
                        MetadataValidationMessage.Severity.ERROR, args);

                return;
            }

            // A domain with no implementation class must have a join column, table, display column
            // and query; any missing one is 403.
            if ((fieldDomain.getImplementationClass() == null) &&
                    ((fieldDomain.getQueryJoinColumnName() == null) ||
                    (fieldDomain.getQueryTableName() == null) ||
                    (fieldDomain.getQueryDisplayColumnName() == null) ||
                    (fieldDomain.getQuery() == null))) {
                //query,queryTableName,queryDisplay,queryJoin
                //should all be specified for a query based domain:
                Object[] args = {fieldId};
                addValidationMessage(403,
                        MetadataValidationMessage.Severity.ERROR, args);
            }

            //Retrieve the data and display a warning if no data is returned:
            String domainQuery = fieldDomain.getQuery();

            // The domain query is run with the field id, so a field sharing a domain repeats
            // validateLookupDomain's query check under its own id.
            if (domainQuery != null) {
                validateDomainQuery(fieldId,
                        fieldDomain.getQuery(),
                        fieldDomain.getQueryTableName());
            }

            // A domain with no datatype skips the 406 comparison.
            String domainDataType = fieldDomain.getDatatype();

            // Compared ignoring case against the field type; for example, a NUMBER domain on a
            // CHAR field gives 406 with (field, CHAR, NUMBER).
            if ((domainDataType != null) &&
                    !domainDataType.equalsIgnoreCase(field.getDataType())) {
                //Field datatype does not match the domains datatype:
                Object[] args = {fieldId,
                    field.getDataType(),
                    fieldDomain.getDatatype()};
                addValidationMessage(406,
                        MetadataValidationMessage.Severity.ERROR, args);
            }
        }
    }


     /**
      * Reports a restricted field that is also required, and a restriction id not found in the
      * reference data.
      */
     private void validateRestrictedField(MetadataField field) {
        String fieldId = field.getId().asString();

        // A restricted field may not be required (1190); the restriction lookup still runs.
        if (field.isRequired()) {
            //Field has restricted parameter which is also required:
            Object[] args = {fieldId};
            addValidationMessage(1190,
                    MetadataValidationMessage.Severity.ERROR, args);
        }
         //validate that the restriction matches an existing restriction specification:
        FieldRestriction[] restirctions = _referenceData.getFieldRestrictions();
        field.getRestrictionId().getTeamsNumberId();
        // Set only by an id equal to the field's restriction id; otherwise 1191 names the unknown
        // restriction.
        boolean valid = false;

        // The restriction list comes from reference data, not from the configuration.
        for(FieldRestriction restr : restirctions){
            if(restr.getId().equals(field.getRestrictionId())){
                valid =true;
                break;
            }
        }

        if(!valid){
            //field references an unknown restriction:
            Object[] args = {fieldId, field.getRestrictionId().asString()};
            addValidationMessage(1191,
                    MetadataValidationMessage.Severity.ERROR, args);
        }
     }

    /**
     * Checks a field that names a cascading group: it must not be domained or multilingual, its
     * group must exist, and it must be CHAR with a cascading edit type.
     */
    private void validateCascadingField(MetadataField field) {
        String fieldId = field.getId().asString();

        TeamsIdentifier cascadingGroupId = field.getCascadingGroupId();

        // Cascading and domained settings exclude each other (1170).
        if (field.isDomained()) {
            //Field has cascading parameter which is also domain one:
            Object[] args = {fieldId};
            addValidationMessage(1170,
                    MetadataValidationMessage.Severity.ERROR, args);
        }

        // Cascading fields may not be multilingual (1205 with "cascading domain").
        if (field.isMultilingual()) {
            Object[] args = {"cascading domain", fieldId};
            addValidationMessage(1205,
                    MetadataValidationMessage.Severity.ERROR, args);
        }

        //===================================================
        //validate that the cascading group matches an existing cascading group:
        CascadingGroup cascadingGroups[];
        cascadingGroups = _configuration.getCascadingGroups();
        // No configured groups means any group id is unknown: 1177, and the type checks are
        // skipped.
        if(cascadingGroups== null){
                 //No cascading groups configured, but field specifies one:
                Object[] args = {fieldId, cascadingGroupId};
                addValidationMessage(1177,
                        MetadataValidationMessage.Severity.ERROR, args);
                 return;
        }
         boolean validCascadingGroup=false;
         CascadingGroup cascadingGroup = null;
         // Matches by TeamsIdentifier equality on the group id and stops at the first match.
         for(CascadingGroup group: cascadingGroups){
                if(group.getId().equals(cascadingGroupId)){
                    validCascadingGroup = true;
                    cascadingGroup = group;
                    break;
                }
         }
         // An unknown group is 1177; the type and edit type checks below then do not run.
         if(!validCascadingGroup){
                //field references unknown cascading group
                Object[] args = {fieldId, cascadingGroupId};
                addValidationMessage(1177,
                        MetadataValidationMessage.Severity.ERROR, args);

         }
         // validateFieldEditTypes repeats the 1178 and 1179 checks for editable fields, so one
         // field can carry each code twice.
         if(validCascadingGroup){
            //For cascading field, dataType should be CHAR
             if(!field.getDataType().equalsIgnoreCase("CHAR")){
                    Object[] args = {fieldId};
                    addValidationMessage(1178,
                                      MetadataValidationMessage.Severity.ERROR, args);
             }
             // A null edit type passes here; validateFieldEditTypes reports it as 200 when the
             // field is editable.
             if(field.getEditType()!=null){
                  if(!field.getEditType().equalsIgnoreCase("CASCADING")
                          && !field.getEditType().equalsIgnoreCase("CASCADING_TYPE_AHEAD")){
                    Object[] args = {fieldId};
                    addValidationMessage(1179,
                                      MetadataValidationMessage.Severity.ERROR, args);
                   }
             }
         }
    }

    /**
     * The first argument is a field id or a domain id, depending on the caller, and it is used
     * only in messages.
     */
    private void validateDomainQuery(String fieldId, String domainQuery, String domainTableName) {
        PreparedStatement domainQueryStatement = null;
        ResultSet domainQueryResult = null;
        // verify the validity of query
        if (!domainQuery.toLowerCase().trim().startsWith("select")) {
            log.error("Look up domain query should be a read-only query. It should start with select.");
            String msg = "Look up domain query should be a read-only query. It should start with select."
                + "Lookup query for " + fieldId + " is not valid.";
            Object[] args = {fieldId, domainQuery, msg};
            addValidationMessage(404,
                MetadataValidationMessage.Severity.ERROR, args);
            return;
        }
        // Takes the word right after the first "from" in the lowercased query. For example,
        // "select id, name from lookup_t where x" gives " lookup_t where x", then "lookup_t". The
        // query must have one space after "from", and this line sits outside the try.
        String tableName = domainQuery.toLowerCase().split("from")[1].split(" ")[1];

        // The parsed table must equal the domain's configured table name ignoring case; otherwise
        // 404 with an explanatory text.
        if (!tableName.equalsIgnoreCase(domainTableName)) {
            log.error("Look up domain query should use table mentioned in Database Table column.");
            String msg = "Look up domain query should use table mentioned in Database Table column."
                + "Lookup query for " + fieldId + " is not valid.";
            Object[] args = {fieldId, domainQuery, msg};
            addValidationMessage(404,
                MetadataValidationMessage.Severity.ERROR, args);
            return;
        }
        // The configured query is executed as written, so it runs with this connection's rights.
        try {
            Connection connection = _storageContext.getJDBCConnection();
            domainQueryStatement = connection.prepareStatement(domainQuery);
            domainQueryResult = domainQueryStatement.executeQuery();

            boolean domainQueryResturnsValues = false;

            // Only the first row is fetched; one row is enough to show that the query returns
            // data.
            if (domainQueryResult.next()) {
                domainQueryResturnsValues = true;
            }

            // An empty result is only a warning (405).
            if (!domainQueryResturnsValues) {
                //domain query returns no data:
                Object[] args = {fieldId, domainQuery};
                addValidationMessage(405,
                        MetadataValidationMessage.Severity.WARNING, args);
            }

        } catch (Exception e) {
            // Any failure while preparing or running the query is error 404 with the exception
            // text.
            Object[] args = {fieldId, domainQuery, e.toString()};
            addValidationMessage(404, MetadataValidationMessage.Severity.ERROR, args);
        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(domainQueryStatement, domainQueryResult);
        }
    }

    /** retrieves the list of models stored in the database.
     *  On a database error the models read so far are returned.
     */
    private List<MetadataModel> retreiveMetadataModelsinDB() {
        PreparedStatement modelQueryStatement = null;
        ResultSet modelQueryResult = null;
        // Reads every model stored in the database; validateModelDeletions compares this list with
        // the configured models.
        String modelQuery = "SELECT MODEL_ID,NAME FROM MODELS";
        List<MetadataModel> modelIdList = new ArrayList<MetadataModel>(10);

        try {
            Connection connection = _storageContext.getJDBCConnection();
            modelQueryStatement = connection.prepareStatement(modelQuery);
            modelQueryResult = modelQueryStatement.executeQuery();

            // Each row becomes a MetadataModel built from its id and name, for comparison with the
            // configured models.
            while (modelQueryResult.next()) {
                String modelId = modelQueryResult.getString(1);
                String modelName = modelQueryResult.getString(2);
                modelIdList.add(new MetadataModel(new TeamsIdentifier(modelId), modelName));
            }

        } catch (Exception e) {
            // On failure, the models read before the error are returned, so a partial list leads
            // to fewer deletion checks, never to more.
            log.error("ERROR retrieving list of model Ids: " + e);

            return modelIdList;

        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(modelQueryStatement, modelQueryResult);
        }

        return modelIdList;
    }
	/**
	 * Queries the UOIS table and checks whether modelId is used there
	 * @param modelId
	 * @return true if at least one UOIS row uses the model
	 */
    private boolean isModelInUse(String modelId) {
        // Stays false if the query fails, so a database error means the model is treated as
        // unused.
        boolean modelInUse = false;
        PreparedStatement modelQueryStatement = null;
        ResultSet modelUsageQueryResult = null;
        // Counts UOIS rows for the model; the id is bound as a parameter.
        String modelUsageQuery = "SELECT COUNT(*) FROM UOIS WHERE META_MODEL_ID = ?";
        List<String> modelIdList = new ArrayList<String>(10);

        try {
            Connection connection = _storageContext.getJDBCConnection();
            modelQueryStatement = connection.prepareStatement(modelUsageQuery);
            modelQueryStatement.setString(1,modelId);
            modelUsageQueryResult = modelQueryStatement.executeQuery();

            // COUNT(*) gives one row; its value is read as a string and parsed, and any count
            // above zero means in use.
            while (modelUsageQueryResult.next()) {

                String strCount = modelUsageQueryResult.getString(1);
                // A parse failure is caught by the generic handler below, and the method returns
                // false.
                int  count =  Integer.parseInt(strCount);
                if(count>0){
                    modelInUse =true;
                 }
            }

        } catch (Exception e) {
            log.error("ERROR retrieving model usage: " + e);

            // Returning here still runs the finally block, which closes the statement and result
            // set.
            return modelInUse;

        } finally {
            JDBCUtil.closeStatementAndResultSetWithoutSQLException(modelQueryStatement, modelUsageQueryResult);
        }
        return modelInUse;
    }
    /**
     * Checks whether model used in any of the search configurations or saved searches
     * @param modelId
     * @param session
     * @return true if the model is used; false otherwise or on error
     */
    private boolean isModelUsedInSearches(TeamsIdentifier modelId,SecuritySession session) {
               // Without a session no search task runs, and the model counts as unused in
               // searches.
               if(session==null) {
                   log.warn("isModelUsedInSearches>>Since Session is passed as null, method doesn't proceed further");
                   return false;
               }
               List<SearchConfiguration> searchConfigurations = null;
               List<Search> searches = null;
               TaskRequest request = null;
               try {
                      // Each call builds its own read-only internal storage context, separate from
                      // _storageContext, and closes it in finally.
                      StorageContext context = new com.eldanex.server.storage.internal.StorageContext();
                      context.setReadOnlyMode(true);
                      request = new TaskRequest(context);
                      RetrieveSearchConfigurationListByModelIdTask retrieveSearchConfigurationListByModelIdTask =
                              new RetrieveSearchConfigurationListByModelIdTask(modelId, false);
                               // Search configurations are checked first; saved searches are
                               // queried only when none are found.
                               TaskResult result = retrieveSearchConfigurationListByModelIdTask.execute(request, session);
                               searchConfigurations = (List<SearchConfiguration>) result.getResultObject();
                               // Any non-empty list means the model is used; the finally block
                               // still closes the context before returning.
                               if (searchConfigurations != null && searchConfigurations.size() > 0) {
                                   return true;
                               } else {
                                   // The saved search task is built with the model id, "fixed" and
                                   // false, reusing the same request and context.
                                   RetrieveSavedSearchListByModelIdTask retrieveSavedSearchListByModelIdTask =
                                           new RetrieveSavedSearchListByModelIdTask(modelId, "fixed", false);
                                            result = retrieveSavedSearchListByModelIdTask.execute(request, session);
                                            searches = (List<Search>) result.getResultObject();
                                   if (searches != null && searches.size() > 0) {
                                                 return true;
                                   }
                            }
               } catch (BaseTeamsException bte) {
                       log.error("Error while searching using model : "+modelId.asString()+" session "+session);
                       return false;
               }finally {
                        // Closing failures are logged at debug level only, so they never change
                        // the result.
                        try {
                               request.getStorageContext().close();
                             } catch (BaseTeamsException e) {
                              log.debug("caught BaseTeamsException while closing connection "+e);
                             }
                         }
                 return false;
       }
    /**
     * Checks whether field used in any of the search configurations or saved searches
     * @param fieldId
     * @param session
     * @return true if the field is used; false otherwise or on error
     */
    public boolean isFieldUsedInSearches(TeamsIdentifier fieldId,SecuritySession session) {
           // The field-level twin of isModelUsedInSearches, with the same order and close
           // behavior, but it uses the field-id tasks; it is public.
           List<SearchConfiguration> searchConfigurations = null;
           List<Search> searches = null;
           // A null session returns false, so callers add no 704/705 warning.
           if(session==null) {
                 log.warn("Since Session is passed as null, method doesn't proceed further");
                 return false;
           }
           TaskRequest request = null;
           try {
                   // Each call opens a new read-only context, so validating many non-searchable
                   // fields opens many contexts in turn.
                   StorageContext context = new com.eldanex.server.storage.internal.StorageContext();
                   context.setReadOnlyMode(true);
                   request = new TaskRequest(context);
                   RetrieveSearchConfigurationListByFieldIdTask retrieveSearchConfigurationListByFieldIdTask =
                                new RetrieveSearchConfigurationListByFieldIdTask(fieldId, false);

                   // The result object is cast to a list of search configurations; a non-empty
                   // list ends the check with true.
                   TaskResult result = retrieveSearchConfigurationListByFieldIdTask.execute(request, session);
                   searchConfigurations = (List<SearchConfiguration>) result.getResultObject();
                   if (searchConfigurations != null && searchConfigurations.size() > 0) {
                       return true;
                   } else {
                        // Saved searches are consulted only when no configuration uses the field.
                        RetrieveSavedSearchListByFieldIdTask retrieveSavedSearchListByFieldIdTask =
                                new RetrieveSavedSearchListByFieldIdTask(fieldId, "fixed", false);
                                result = retrieveSavedSearchListByFieldIdTask.execute(request, session);
                                searches = (List<Search>) result.getResultObject();
                        if (searches != null && searches.size() > 0) {
                            return true;
                        }
                 }
            } catch (BaseTeamsException bte) {
                 log.error("isFieldUsedInSearches>>Error while searching using field : "+fieldId.asString()+" session "+session+" error is "+bte.getMessage());
                 return false;
            }finally {
                try {
                   // Runs on every path, including the early returns inside the try.
                   request.getStorageContext().close();
                  } catch (BaseTeamsException e) {
                  log.debug("caught BaseTeamsException while closing connection "+e);
                 }
            }
            return false;
    }
    /**
     * Compares a field's table and column with the database tables in reference data, then checks
     * the column type through validateColumnDataType.
     */
    private void validateDatabaseTableAndColumn(MetadataField field) {
        String fieldId = field.getId().asString();
        DatabaseTable[] dbTableArray = _referenceData.getMetadataTables();

        // Without reference table data nothing is checked and no message is added.
        if (dbTableArray == null) {
            return;
        }

        String columnName = field.getColumnName();
        String tableName = field.getTableName();
        boolean dbTableExists = false;
        boolean dbColumnExists = false;

        if (tableName != null) {
            for (DatabaseTable dbTable : dbTableArray) {
                // Table names match ignoring case; the loop continues after a match, so duplicate
                // table entries are each examined.
                if (dbTable.getTableName().equalsIgnoreCase(tableName)) {
                    dbTableExists = true;

                    DatabaseColumn[] dbColumnArray = dbTable.getColumns();

                    if (columnName != null) {
                        for (DatabaseColumn dbColumn : dbColumnArray) {
                            // Each column matching ignoring case is type-checked; there is no
                            // break, so duplicates are checked repeatedly.
                            if (dbColumn.getColumnName().equalsIgnoreCase(columnName)) {
                                dbColumnExists = true;
                                validateColumnDataType(dbColumn, field, tableName);
                            }
                        }
                    }
                }
            }

            // A missing table gives 300, and since no column was found, 301 as well.
            if (!dbTableExists) {
                //field maps to a database table that doesn't exist:
                Object[] args = {fieldId, tableName};
                addValidationMessage(300,
                        MetadataValidationMessage.Severity.ERROR, args);
            }

            // Also fires when the table exists but the field has no column name, with a null
            // column in the message.
            if (!dbColumnExists) {
                //field maps to a database column that doesn't exist:
                Object[] args = {fieldId, columnName, tableName};
                addValidationMessage(301,
                        MetadataValidationMessage.Severity.ERROR, args);
            }
        } else {
            // A column given without a table is 301 with "null" as the table.
            if (columnName != null) {
                //tableName not specified for column name.
                Object[] args = {fieldId, columnName, "null"};
                addValidationMessage(301,
                        MetadataValidationMessage.Severity.ERROR, args);
            }
        }
    }

    /**
     * Verifies that the dataType of the column (varchar, integer, date), is compatible
     * with the field's dataType (string, number, date). For example, the date data type
     * can be stored in a datetime datatype column, but not in a varchar column if it is
     * to be treated as a date. Also warns when a not null column is mapped to a field
     * that is not required.
     *
     * @param column - database column that the field is mapped to
     * @param field - metadata field that maps to the column
     * @param tableName - name of the table that contains the column
     */
    private void validateColumnDataType(DatabaseColumn column,
            MetadataField field,
            String tableName) {
        String fieldId = field.getId().asString();
        String columnDataType = column.getDatabaseDatatype();
        String fieldDataType = field.getDataType();

        // UNDEFINED is the database side's marker for an unsupported type; it is error 304, and
        // the type comparisons are skipped.
        if (columnDataType.equalsIgnoreCase(DATA_TYPE_UNDEFINED)) {
            //Database column does not support this datatype, display error:
            Object[] args = {fieldId, column.getColumnName(), tableName};
            addValidationMessage(304,
                    MetadataValidationMessage.Severity.ERROR, args);
        } else {
            // Field types are matched ignoring case, each against its own MetadataConstants test;
            // types outside these branches are not checked.
            if (fieldDataType.equalsIgnoreCase("CLOB")) {
                // The CLOB test also takes the column size into account.
                if (!MetadataConstants.isClobDatabaseType(columnDataType, column.getSize())) {
                    //incompatible data type.
                    Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
                    addValidationMessage(305,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
            } else if (fieldDataType.equalsIgnoreCase("BLOB")) {
                if (!MetadataConstants.isBlobDatabaseType(columnDataType)) {
                    //incompatible data type.
                    Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
                    addValidationMessage(305,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
            } else if (fieldDataType.equalsIgnoreCase("DATE")) {
                if (!MetadataConstants.isDateDatabaseType(columnDataType)) {
                    //incompatible data type.
                    Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
                    addValidationMessage(305,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
            } else if (fieldDataType.equalsIgnoreCase("CHAR")) {
                if (!MetadataConstants.isCharacterDatabaseType(columnDataType)) {
                    //incompatible data type.
                    Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
                    addValidationMessage(306,
                            MetadataValidationMessage.Severity.ERROR, args);
                }

                // Size is checked only for non-domained CHAR fields; for example, a field length
                // of 100 on a column of size 50 gives 307 with (…, 100, 50).
                if (!field.isDomained()) {
                    //incompatible data size.
                    int fieldLength = field.getDataLength();

                    if (fieldLength > column.getSize()) {
                        Object[] args = {fieldId, column.getColumnName(), tableName, fieldLength, column.getSize()};
                        addValidationMessage(307,
                                MetadataValidationMessage.Severity.ERROR, args);
                    }
                }
            } else if (fieldDataType.equalsIgnoreCase("NUMBER") ||
                    fieldDataType.equalsIgnoreCase("FLOAT") ||
                    fieldDataType.equalsIgnoreCase("INTEGER") ||
                    fieldDataType.equalsIgnoreCase("LONG")) {
                // All four numeric field types share the same numeric column test and the code
                // 308.
                if (!MetadataConstants.isNumericDatabaseType(columnDataType)) {
                    //incompatible data type.
                    Object[] args = {fieldId, column.getColumnName(), tableName, columnDataType};
                    addValidationMessage(308,
                            MetadataValidationMessage.Severity.ERROR, args);
                }
            }
        }

        // Runs after the type checks for every matched column. A not-null column mapped to a field
        // that is neither required nor reserved is warning 312, labeled "Tabular" or "Scalar".
        if ((!RESERVED_FIELD_IDS.contains(field.getId().asString())
                && !column.isNullable() && !field.isRequired())) {
            String fieldType = null;

            if (field.isTabular()) {
                fieldType = "Tabular";
            } else {
                fieldType = "Scalar";
            }

            Object[] args = {fieldType, fieldId, column.getColumnName(), tableName};
            addValidationMessage(312,
                    MetadataValidationMessage.Severity.WARNING, args);
        }
    }

    /**
     * Verifies that the edit type assigned to the metadata field is supported and valid
     * for it's datatype.
     */
    private void validateFieldEditTypes(MetadataField field) {
        //Validations that do not require a table parameter are performed (i.e. combo box, text area):
        String fieldId = field.getId().asString();
        // One argument array is shared by every message that takes only the field id; 205 and 206
        // build their own.
        Object[] args = {fieldId};

        // Non-editable fields get no edit type checks at all.
        if (field.isEditable()) {
            // Editable but not displayable is only warning 501.
            if (!field.isDisplayable()) {
                addValidationMessage(501,
                        MetadataValidationMessage.Severity.WARNING, args);
            }

            String dataType = field.getDataType();
            String editType = field.getEditType();

            // BLOB, CLOB and LONG fields skip all edit type checks, so LONG never reaches the
            // numeric branch below.
            if (dataType.equalsIgnoreCase("BLOB") ||
                    dataType.equalsIgnoreCase("CLOB") ||
                    dataType.equalsIgnoreCase("LONG")) {
                //editType is ignored for blob, clob and long datatypes.
            } else {
                // Other types must have an edit type (200); the remaining checks run only when one
                // is given.
                if (editType == null) {
                    //editType cannot be null:
                    addValidationMessage(200,
                            MetadataValidationMessage.Severity.ERROR, args);
                } else {
                    // The branches are tried in order: cascading, then domained, then the field's
                    // datatype. A cascading field that is also domained is judged only by the
                    // cascading rules here.
                    if (field.getCascadingGroupId() != null &&
                            !field.getCascadingGroupId().getTeamsId().equals("")) {
                        if (!editType.equalsIgnoreCase("CASCADING") &&
                                !editType.equalsIgnoreCase("CASCADING_TYPE_AHEAD")) {
                            addValidationMessage(1179,
                                    MetadataValidationMessage.Severity.ERROR, args);
                        }
                        if (!dataType.equalsIgnoreCase("CHAR")) {
                            addValidationMessage(1178,
                                    MetadataValidationMessage.Severity.ERROR, args);
                        }
                    } else if (field.isDomained()) {
                        // Domained fields accept COMBO, COMBO_NOTNULL or TYPE_AHEAD, compared
                        // ignoring case.
                        if (!editType.equalsIgnoreCase("COMBO") &&
                                !editType.equalsIgnoreCase("COMBO_NOTNULL") &&
                                !editType.equalsIgnoreCase("TYPE_AHEAD")) {
                            //domained fields should be COMBO, COMBO_NOTNULL or TYPE_AHEAD:
                            addValidationMessage(201,
                                    MetadataValidationMessage.Severity.ERROR, args);
                        }
                    } else {
                        // Non-domained numbers must be SIMPLE; LONG is already excluded above.
                        if (dataType.equalsIgnoreCase("NUMBER") ||
                                dataType.equalsIgnoreCase("INTEGER") ||
                                dataType.equalsIgnoreCase("FLOAT") ||
                                dataType.equalsIgnoreCase("LONG")) {
                            //editType for numbers (non-domained fields) should always be simple:
                            if (!editType.equalsIgnoreCase("SIMPLE")) {
                                addValidationMessage(202,
                                        MetadataValidationMessage.Severity.ERROR, args);
                            }
                        } else {
                            // Non-domained dates must use the DATE edit type.
                            if (dataType.equalsIgnoreCase("DATE")) {
                                if (!editType.equalsIgnoreCase("DATE")) {
                                    //editType for date (non-domained fields) should always be date:
                                    addValidationMessage(203,
                                            MetadataValidationMessage.Severity.ERROR, args);
                                }
                            } else {
                                // Non-domained CHAR fields accept five edit types. Other datatypes
                                // reaching here get no edit type rule.
                                if (dataType.equalsIgnoreCase("CHAR")) {
                                    if (!editType.equalsIgnoreCase("SIMPLE") &&
                                            !editType.equalsIgnoreCase("TEXTAREA") &&
                                            !editType.equalsIgnoreCase("COMBO") &&
                                            !editType.equalsIgnoreCase("COMBO_NOTNULL") &&
                                            !editType.equalsIgnoreCase("TYPE_AHEAD")) {
                                        //editType for strings (non-domained fields) should be simple, textarea, combo or type ahead:
                                        addValidationMessage(204,
                                                MetadataValidationMessage.Severity.ERROR, args);
                                    }
                                }
                            }
                        }
                    }

                    // Runs after the branch above, so a non-domained CHAR field with COMBO passes
                    // 204 but still gets 205.
                    if ((editType.equalsIgnoreCase("COMBO") || editType.equalsIgnoreCase("COMBO_NOTNULL")) &&
                            !field.isDomained()) {
                        Object[] params = {fieldId, editType};
                        addValidationMessage(205,
                                MetadataValidationMessage.Severity.ERROR, params);
                    }

                    // TYPE_AHEAD without a domain is 206, and the message says whether the field
                    // is tabular or scalar.
                    if (editType.equalsIgnoreCase("TYPE_AHEAD") &&
                            !field.isDomained()) {
                        String fieldType = null;

                        if (field.isTabular()) {
                            fieldType = "tabular";
                        } else {
                            fieldType = "scalar";
                        }

                        Object[] params = {fieldType, fieldId, editType};
                        addValidationMessage(206,
                                MetadataValidationMessage.Severity.ERROR, params);
                    }
                }
            }
        }
    }

    /** Validates that any deleted models are not in use */
    private void validateModelDeletions() {
        // Database models are compared with the configured ones; a model found only in the
        // database counts as deleted.
        List<MetadataModel> existingModelIdList = retreiveMetadataModelsinDB();
        List<MetadataModel> deletedModels =
                new ArrayList<MetadataModel>(5); //list of configuration deleted models
        List<MetadataModel> configModelList = null; //models defined in the configuration
        MetadataModel[] models = _configuration.getModels();

        if (models != null) {
            // Arrays.asList gives a fixed-size view of the configured models, used only for
            // contains.
            configModelList = Arrays.asList(models);
        }

        if (existingModelIdList != null) {
            for (MetadataModel model : existingModelIdList) {
                if (configModelList != null) {
                    // Membership uses MetadataModel.equals between database-built and configured
                    // models.
                    if (!configModelList.contains(model)) {
                        deletedModels.add(model);
                    }
                } else {
                    // With no models configured, every database model counts as deleted.
                    deletedModels.add(model); //There are no models defined in config
                }
            }
        }

        for (MetadataModel deletedModel : deletedModels) {
            String modelId = deletedModel.getId().asString();

            // A deleted model still used by UOIS rows is error 700; its search usage is checked as
            // well.
            if (isModelInUse(modelId)) {
                Object[] args = {modelId};
                addValidationMessage(700,
                        MetadataValidationMessage.Severity.ERROR, args);
            }
            // Search usage only warns (701), and it needs the session saved by validateMetadata.
            if (isModelUsedInSearches(deletedModel.getId(),session)) {
                Object[] args = {modelId};
                addValidationMessage(701,
                        MetadataValidationMessage.Severity.WARNING, args);
            }
        }
    }

    /**
     * Cross validation for cascading groups
     */
    private void validateCascadingGroups() {
        // Checks that each cascading group's domain table exists and that the group names an
        // implementation class or a domain table.
        CascadingGroup[] cascadingGroups = _configuration.getCascadingGroups();
        if(cascadingGroups!=null){
            for(CascadingGroup cascadingGroup : cascadingGroups){
                String groupId = cascadingGroup.getId().asString();
                //check presence of cascading tables
                DatabaseTable[] dbTableArray = _referenceData.getCascadingTables();
                // The cascading table list is read once per group; if it is null, 1182 is reported
                // for the current group and the method returns, so later groups are not checked.
                if (dbTableArray == null) {
                    Object[] args = {groupId, cascadingGroup.getDomainTableName()};
                    addValidationMessage(1182,
                            MetadataValidationMessage.Severity.ERROR, args);
                    return;
                }
                String tableName = cascadingGroup.getDomainTableName();
                boolean dbTableExists = false;
                boolean dbColumnExists = false;
                // A group with no domain table skips the existence check; the 1176 check below
                // covers a group with neither table nor class.
                if(tableName!=null && tableName.length()>0){
                    for (DatabaseTable dbTable : dbTableArray) {
                        if (dbTable.getTableName().equalsIgnoreCase(tableName)) {
                            dbTableExists = true;
                        }
                    }

                    if (!dbTableExists) {
                        Object[] args = {groupId, tableName};
                        addValidationMessage(1182,
                                MetadataValidationMessage.Severity.ERROR, args);
                    }
                }

                // A group needs at least one of an implementation class and a domain table, each
                // non-empty; missing both is 1176.
                if((cascadingGroup.getImplementationClass()==null ||
                        cascadingGroup.getImplementationClass().length()==0) &&
                        (cascadingGroup.getDomainTableName()==null ||
                        cascadingGroup.getDomainTableName().length()==0)
                ) {
                    //Neither implementation class nor domain table is given:
                    Object[] args = {cascadingGroup.getId().asString()};
                    addValidationMessage(1176,
                                MetadataValidationMessage.Severity.ERROR, args);
                }

            }
        }

    }
    /*--------------------------------
     * Helper methods and inner classes
     --------------------------------*/
    /**
     * Initializes all helper collections.
     */
    private void initializeLookupCollections() {
        //Clear helper collections:
        _categoryToFieldsMap.clear();
        // All maps are cleared so that nothing from an earlier run stays behind.
        _fieldToCategoryMap.clear();
        _categoryToModelMap.clear();
        _modelToCategoryMap.clear();
        _tabularFieldMap.clear();
        _categoryToMetaTableMap.clear();
        _metaTableMap.clear();
        _scalarFieldMap.clear();
        _promptToFieldMap.clear();
        _tableColumnMap.clear();
        _customTables.clear();

        // Order matters: meta table mapping reads _fieldToCategoryMap, which this call fills.
        initializeFieldCategoryMaps();
        // May add 603 messages for repeated model/sequence pairs while it builds the maps.
        initializeCategoryModelMaps();
        // Also registers each tabular field in the field maps and the table/column map.
        initializeMetaTableMaps();
        // Scalar fields are added to the same table/column map, which validateGlobalMappings later
        // checks for mixed kinds.
        initializeScalarFieldMap();
        // Runs last; if it fails, the custom table list stays empty after the clear above.
        initializeCustomTableList();
    }

    /**
     * Fills in maps that map fields to categories, and categories to fields.
     */
    private void initializeFieldCategoryMaps() {
        // Each entry links one field to one category; repeated entries are kept as repeats in both
        // lists.
        MetadataCategoryFieldMap[] catFieldMapArray =
                _configuration.getMetadataCategoryFieldMap();

        if (catFieldMapArray != null) {
            // Builds both directions at once: category to its fields, and field to its categories.
            for (MetadataCategoryFieldMap mcf : catFieldMapArray) {
                String fieldId = mcf.getFieldId();
                String categoryId = mcf.getCategoryId();
                String sequence = mcf.getFieldSequence().toString();
                // Lists are created on first use; the initial capacities only size the lists.
                ArrayList<String> fields = _categoryToFieldsMap.get(categoryId);

                if (fields == null) {
                    fields = new ArrayList<String>(20);
                    _categoryToFieldsMap.put(categoryId, fields);
                }

                fields.add(fieldId);

                ArrayList<String> categories = _fieldToCategoryMap.get(fieldId);

                if (categories == null) {
                    categories = new ArrayList<String>(3);
                    _fieldToCategoryMap.put(fieldId, categories);
                }

                categories.add(categoryId);
            }
        }
    }

    /**
     * Fills in maps that map categories to models and models to categories.
     */
    private void initializeCategoryModelMaps() {
        // Holds model and sequence pairs; two categories at the same sequence in one model are
        // error 603.
        HashSet<ModelIdSequenceKey> modelCategorySequenceSet =
                new HashSet<ModelIdSequenceKey>(50);
        MetadataModelCategoryMap[] modelCatMapArray =
                _configuration.getMetadataModelCategoryMap();

        if (modelCatMapArray != null) {
            for (MetadataModelCategoryMap mcm : modelCatMapArray) {
                String modelId = mcm.getModelId();
                String categoryId = mcm.getCategoryId();
                String sequence = mcm.getCategorySequence().toString();

                // For example, model M with category A at sequence 1 and category B at sequence 1
                // gives 603 with (B, M) for the second entry.
                ModelIdSequenceKey key = new ModelIdSequenceKey(modelId, sequence);

                if (!modelCategorySequenceSet.add(key)) {
                    //model sequence is used for more than one category.
                    Object[] args = {categoryId, modelId};
                    addValidationMessage(603,
                            MetadataValidationMessage.Severity.ERROR, args);
                }

                // Filled even when 603 is reported, so later checks still see both categories.
                ArrayList<String> models = _categoryToModelMap.get(categoryId);

                if (models == null) {
                    models = new ArrayList<String>(20);
                    _categoryToModelMap.put(categoryId, models);
                }

                models.add(modelId);

                // Read by validateModelMappings to walk each model's categories in configuration
                // order.
                ArrayList<String> categories = _modelToCategoryMap.get(modelId);

                if (categories == null) {
                    categories = new ArrayList<String>(3);
                    _modelToCategoryMap.put(modelId, categories);
                }

                categories.add(categoryId);
            }
        }
    }

    /**
     * Fills in map of meta table ids and the meta tables associated with that id.
     */
    private void initializeMetaTableMaps() {
        // Tabular fields are found only through the meta tables; each is registered as tabular.
        MetadataTable[] metaTables = _configuration.getAllMetadataTables();

        if (metaTables != null) {
            for (MetadataTable metaTable : metaTables) {
                MetadataField[] fields = metaTable.getAllMetadataFields();

                if (fields != null) {
                    for (MetadataField field : fields) {
                        String fieldId = field.getId().asString();

                        // Registers the field before the category lookup; the category map must
                        // already be filled at this point.
                        populateFieldMaps(field, true);

                        ArrayList<String> categoryIdList =
                                _fieldToCategoryMap.get(fieldId);

                        // Each category of the field is linked to this meta table, which feeds the
                        // 103 check in validateModelMappings.
                        if (categoryIdList != null) {
                            for (String categoryId : categoryIdList) {
                                HashSet<String> metaTablesSet = _categoryToMetaTableMap.get(categoryId);

                                if (metaTablesSet == null) {
                                    metaTablesSet = new HashSet<String>(3);
                                    _categoryToMetaTableMap.put(categoryId,
                                            metaTablesSet);
                                }

                                metaTablesSet.add(metaTable.getId().asString());
                            }
                        }
                    }
                }

                // Every meta table is recorded by id, including those with no fields.
                _metaTableMap.put(metaTable.getId().asString(), metaTable);
            }
        }
    }

    /**
     * Fills in the field maps for all scalar fields.
     */
    private void initializeScalarFieldMap() {
        // Scalar fields are registered as non-tabular, so validateModelMappings can look them up
        // first.
        MetadataField[] scalarFields = _configuration.getAllScalarMetadataFields();

        if (scalarFields != null) {
            for (MetadataField field : scalarFields) {
                populateFieldMaps(field, false);
            }
        }
    }

    /**
     * Fills in list of custom tables for lookup.
     */
    private void initializeCustomTableList() {
        // (no comment)
        try {
            // Replaces the cleared list with the editable tables from the admin storage manager,
            // read through the current storage context.
            _customTables = MetadataAdminStorageManager.getInstance().getEditableMetadataTables(_storageContext);
        } catch (BaseTeamsException bse) {
            // On failure only a log entry is written. The list stays empty, so every multilingual
            // field then gets 1202.
            log.error(
                    "Error while retrieving multilingual metadata table list." + bse.getMessage());
        }
    }

    /**
     * Adds field information to appropriate map collections.
     */
    private void populateFieldMaps(MetadataField field, boolean isTabular) {
        // (no comment)
        MetadataField existingField = null;
        String fieldId = field.getId().asString();

        //Add to tabular or scalar field map:
        if (isTabular) {
            // A field id used by both a tabular and a scalar field lands in both maps under the
            // same key.
            _tabularFieldMap.put(fieldId, field);
        } else {
            _scalarFieldMap.put(fieldId, field);
        }

        // Only fields with both a table and a column enter the table/column map.
        if ((field.getTableName() != null) && (field.getColumnName() != null)) {
            // Keys compare exact strings, so table or column names that differ only in case form
            // separate groups.
            TableColumnKey tcKey = new TableColumnKey(field.getTableName(), field.getColumnName());
            ArrayList<MetadataField> fields = _tableColumnMap.get(tcKey);

            if (fields == null) {
                fields = new ArrayList<MetadataField>(3);
                _tableColumnMap.put(tcKey, fields);
            }

            fields.add(field);
        }
    }

    //===============================================================================
    // Inner classes
    //===============================================================================
    /**
     * Identifies the combination of a database table, column and model.
     */
    class TableColumnModelKey {
        //===============================================================================
        // Members variables:
        //===============================================================================

        private String _tableId;
        /**
         * Nulls are replaced by "" in the constructor, so equals and hashCode never see a null.
         */
        private String _columnId;
        private String _modelId;

        //===============================================================================
        // Constructor:
        //===============================================================================
        public TableColumnModelKey(String tableId, String colId, String modelId) {
            //Cannot create a null string, pass empty string instead:
            _tableId = ((tableId != null) ? tableId : "");
            // (no comment)
            _columnId = ((colId != null) ? colId : "");
            _modelId = ((modelId != null) ? modelId : "");
        }

        //===============================================================================
        // Methods overridden from Object class:
        //===============================================================================

        /** Two TableColumnModelKey objects are the same if the tableID, columnID and modelID are the same. */
        @Override
        public boolean equals(Object o) {
            // Compares all three strings exactly, case-sensitively.
            boolean isEqual = false;

            if (o instanceof TableColumnModelKey) {
                TableColumnModelKey testKey = (TableColumnModelKey) o;

                if (testKey._tableId.equals(_tableId) && testKey._columnId.equals(_columnId) && testKey._modelId.equals(_modelId)) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        /** Hashcode value is the sum of the table, column and model hash codes. */
        @Override
        public int hashCode() {
            // The sum depends only on the parts' hashes, so keys with swapped parts share a hash;
            // equals still tells them apart.
            return _tableId.hashCode() + _columnId.hashCode() + _modelId.hashCode();
        }
    }

    /**
     * Identifies the combination of a database table and column.
     */
    class TableColumnKey {
        //===============================================================================
        // Members variables:
        //===============================================================================

        private String _tableId;
        /**
         * Normalized to "" like the table id, so a null column groups with an empty one.
         */
        private String _columnId;

        //===============================================================================
        // Constructor:
        //===============================================================================
        public TableColumnKey(String tableId, String colId) {
            //Cannot create a null string, pass empty string instead:
            _tableId = ((tableId != null) ? tableId : "");
            // (no comment)
            _columnId = ((colId != null) ? colId : "");
        }

        //===============================================================================
        // Methods overridden from Object class:
        //===============================================================================

        /** Two TableColumnKey objects are the same if both the tableID and columnID are the same. */
        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if (o instanceof TableColumnKey) {
                TableColumnKey testKey = (TableColumnKey) o;

                // Equality is exact on both strings; for example, ("T","C") and ("t","C") are
                // different keys.
                if (testKey._tableId.equals(_tableId) && testKey._columnId.equals(_columnId)) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        /** Hashcode value is the sum of the table and column hash codes. */
        @Override
        public int hashCode() {
            // Hash is the sum of both parts' hashes and agrees with equals.
            return _tableId.hashCode() + _columnId.hashCode();
        }
    }

    /**
     * This class is used to verify that the same field is not mapped to a category/model
     * combination more than once.
     */
    class ModelFieldKey {
        /**
         * Used only in a per-field set inside validateMetadataField, so its scope is a single
         * field.
         */
        private String _modelId;
        private String _fieldId;

        /**
         * Nulls become "", so a null model id and an empty one are equal keys.
         */
        public ModelFieldKey(String modelId, String fieldId) {
            //Cannot create a null string, pass empty string instead:
            _modelId = ((modelId != null) ? modelId : "");
            _fieldId = ((fieldId != null) ? fieldId : "");
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if (o instanceof ModelFieldKey) {
                ModelFieldKey testKey = (ModelFieldKey) o;

                // (no comment)
                if (testKey._modelId.equals(_modelId) &&
                        testKey._fieldId.equals(_fieldId)) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        /** Hashcode value is the sum of the model and field hash codes. */
        @Override
        public int hashCode() {
            // (no comment)
            return _modelId.hashCode() + _fieldId.hashCode();
        }
    }

    /**
     * Key of model id and prompt text, used to keep prompt names unique within a model; a null
     * prompt is stored as "", so missing prompts collide with each other.
     */
    class ModelFieldPromptKey {
        /**
         * (no comment)
         */
        private String _modelId;
        private String _fieldPrompt;

        /**
         * (no comment)
         */
        public ModelFieldPromptKey(String modelId, String fieldPrompt) {
            //Cannot create a null string, pass empty string instead:
            _modelId = ((modelId != null) ? modelId : "");
            _fieldPrompt = ((fieldPrompt != null) ? fieldPrompt : "");
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            // Prompt comparison is case-sensitive, so "Title" and "title" do not collide.
            if (o instanceof ModelFieldPromptKey) {
                ModelFieldPromptKey testKey = (ModelFieldPromptKey) o;

                if (testKey._modelId.equals(_modelId) &&
                        testKey._fieldPrompt.equals(_fieldPrompt)) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        /** Hashcode value is the sum of the model and prompt hash codes. */
        @Override
        public int hashCode() {
            // (no comment)
            return _modelId.hashCode() + _fieldPrompt.hashCode();
        }
    }

    /**
     * Key of model id and category id (named category name here), used to detect a category mapped
     * to one model more than once (601).
     */
    class ModelCategoryNameKey {
        private String _modelId;
        private String _categoryName;

        /**
         * (no comment)
         */
        public ModelCategoryNameKey(String modelId, String categoryName) {
            //Cannot create a null string, pass empty string instead:
            _modelId = ((modelId != null) ? modelId : "");
            _categoryName = ((categoryName != null) ? categoryName : "");
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if (o instanceof ModelCategoryNameKey) {
                ModelCategoryNameKey testKey = (ModelCategoryNameKey) o;

                if (testKey._modelId.equals(_modelId) &&
                        testKey._categoryName.equals(_categoryName)) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        /** Hashcode value is the sum of the model and category hash codes. */
        @Override
        public int hashCode() {
            // (no comment)
            return _modelId.hashCode() + _categoryName.hashCode();
        }
    }

    /**
     * Key of model id and category sequence text, used to detect two categories at one sequence in
     * a model (603).
     */
    class ModelIdSequenceKey {
        private String _modelId;
        private String _sequence;

        /**
         * The sequence arrives as text from Integer.toString, so "1" and "01" cannot both arise
         * from the same number.
         */
        public ModelIdSequenceKey(String modelId, String sequence) {
            //Cannot create a null string, pass empty string instead:
            _modelId = ((modelId != null) ? modelId : "");
            _sequence = ((sequence != null) ? sequence : "");
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if (o instanceof ModelIdSequenceKey) {
                ModelIdSequenceKey testKey = (ModelIdSequenceKey) o;

                if (testKey._modelId.equals(_modelId) &&
                        testKey._sequence.equals(_sequence)) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        /** Hashcode value is the sum of the model and sequence hash codes. */
        @Override
        public int hashCode() {
            // (no comment)
            return _modelId.hashCode() + _sequence.hashCode();
        }
    }

    /**
     * Key of category, meta table and sequence for the 604 check. Unlike the other keys it does
     * not replace nulls, so all three must be non-null for equals and hashCode to work.
     */
    class CategoryIdMetaTableIdMetaSequenceKey {
        /**
         * (no comment)
         */
        private String _categoryId;
        private String _metaTableId;
        private String _metaTableSeq;

        /**
         * Callers pass a category id from the category map, the meta table id and a sequence's
         * toString, all of which are non-null there.
         */
        public CategoryIdMetaTableIdMetaSequenceKey(String categoryId, String metaTableId, String metaTableSeq) {
            _categoryId = categoryId;
            _metaTableId = metaTableId;
            _metaTableSeq = metaTableSeq;
        }

        @Override
        public boolean equals(Object o) {
            boolean isEqual = false;

            if (o instanceof CategoryIdMetaTableIdMetaSequenceKey) {
                CategoryIdMetaTableIdMetaSequenceKey testKey = (CategoryIdMetaTableIdMetaSequenceKey) o;

                // (no comment)
                if (testKey._metaTableId.equals(_metaTableId) &&
                        testKey._categoryId.equals(_categoryId) &&
                        testKey._metaTableSeq.equals(_metaTableSeq)
                ) {
                    isEqual = true;
                }
            }

            return isEqual;
        }

        /** Hash code value is the sum of the meta table, category and sequence hash codes. */
        @Override
        public int hashCode() {
            // (no comment)
            return _metaTableId.hashCode() + _categoryId.hashCode() + _metaTableSeq.hashCode();
        }
    }

    //===============================================================================
    // Private members:
    //===============================================================================
    private MetadataConfiguration _configuration;
    /**
     * Reference data supplies the database tables, cascading tables and field restrictions used by
     * the cross checks.
     */
    private MetadataReferenceData _referenceData;
    /**
     * Source of the JDBC connection for the domain, multilingual and model queries; the search
     * tasks use their own contexts.
     */
    private StorageContext _storageContext;

    /**
     * Category id to field ids, filled from the category/field map; repeats are kept.
     */
    Map<String, ArrayList> _categoryToFieldsMap = new HashMap<String, ArrayList>(40);
    /**
     * Field id to category ids; the main source for each field's model and sequence checks.
     */
    Map<String, ArrayList> _fieldToCategoryMap = new HashMap<String, ArrayList>(400);
    /**
     * Category id to model ids, filled from the model/category map.
     */
    Map<String, ArrayList> _categoryToModelMap = new HashMap<String, ArrayList>(40);
    /**
     * Model id to category ids in configuration order.
     */
    Map<String, ArrayList> _modelToCategoryMap = new HashMap<String, ArrayList>(10);
    /**
     * Tabular fields by id, filled from the meta tables.
     */
    Map<String, MetadataField> _tabularFieldMap = new HashMap<String, MetadataField>(200);
    /**
     * Scalar fields by id; validateModelMappings checks this map before the tabular one.
     */
    Map<String, MetadataField> _scalarFieldMap = new HashMap<String, MetadataField>(200);
    /**
     * Meta tables by id, filled in initializeMetaTableMaps.
     */
    Map<String, MetadataTable> _metaTableMap = new HashMap<String, MetadataTable>(30);
    /**
     * Category id to the ids of meta tables that hold fields of that category.
     */
    Map<String, HashSet> _categoryToMetaTableMap = new HashMap<String, HashSet>(40);
    /**
     * Table, column and model keys gathered across all fields of one run, for error 310; cleared
     * at the start of validateMetadata.
     */
    HashSet<TableColumnModelKey> _tableColumnModelSet = new HashSet<TableColumnModelKey>(200);

    //=========
    //Map of prompt names to fields
    Map<String, MetadataField> _promptToFieldMap = new HashMap<String, MetadataField>(200);
    /**
     * Fields grouped by exact table and column, used to find one column mapped by both tabular and
     * scalar fields (311).
     */
    HashMap<TableColumnKey, ArrayList> _tableColumnMap = new HashMap<TableColumnKey, ArrayList>(200);

    // List of custom tables
    List<DatabaseTable> _customTables = new ArrayList();
    /**
     * Messages from the last run in the order they were added; getValidationMessages returns this
     * same list.
     */
    List<MetadataValidationMessage> _validationMessages =
            new ArrayList<MetadataValidationMessage>(20);
    /**
     * Result flag of the current run; set to true at the start and to false by the first ERROR
     * message.
     */
    private boolean _isMetadataValid = true;
}
