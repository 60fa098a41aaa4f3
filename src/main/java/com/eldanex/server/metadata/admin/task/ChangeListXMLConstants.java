package com.eldanex.server.metadata.admin.task;

import com.eldanex.common.TeamsConstants;

import java.io.File;

/**
 * Contains constants used when processing an xml file describing metadata
 * objects to create or change.
 */
public class ChangeListXMLConstants
{
    /**
     * The name of the change list xml file.
     */
    public static final String CHANGE_LIST_FILENAME = "MetadataChangeList.xml";

    /**
     * The doc type we use when validating.
     */
    public static final String DOCUMENT_TYPE__PUBLIC_ID = "-//TEAMS//DTD metadata change list//EN";

    /**
     * The name of the DTD file in the classpath.
     */
    public static final String DOCUMENT_TYPE__SYSTEM_ID = "MetadataChangeList.dtd";

    /*---------- Elements --------------*/

    /**
     * The enclosing element.
     */
    public static final String ELEMENT__METADATA_CHANGE_LIST = "MetadataChangeList";

    /**
     * An element describing a change to an individual metadata object. It wraps
     * an element for each type of change.
     */
    public static final String ELEMENT__METADATA_CHANGE_ELEMENT = "MetadataChangeElement";

    /**
     * Describes the information associated with a MetadataModelEntity.
     */
    public static final String ELEMENT__METADATA_MODEL = "MetadataModel";

    /**
     * Describes the information associated with a MetadataCategoryEntity.
     */
    public static final String ELEMENT__METADATA_CATEGORY = "MetadataCategory";

    /**
     * Describes the information associated with a MetadataTableEntity.
     */
    public static final String ELEMENT__METADATA_TABLE = "MetadataTable";

    /**
     * Describes the information associated with a MetadataTableFieldEntity.
     */
    public static final String ELEMENT__METADATA_TABLE_FIELD = "MetadataTableField";

    /**
     * Describes the information associated with a
     * MetadataFieldEntity. Wraps a
     * LookupDomain, SimpleDomain, or CascadingDomain.
     */
    public static final String ELEMENT__METADATA_FIELD = "MetadataField";

    /**
     * Describes the information associated with a LookupDomainEntity. Contains
     * n * ELEMENT__DOMAIN_VALUE elements.
     */
    public static final String ELEMENT__LOOKUP_DOMAIN = "LookupDomain";

    /**
     * Describes the information associated with a Lookup DomainValue.
     */
    public static final String ELEMENT__DOMAIN_VALUE = "DomainValue";

    /**
     * Describes the information associated with a lookup values table.
     */
    public static final String ELEMENT__DATABASE_TABLE = "DatabaseTable";

    /**
     * Describes a database column.
     */
    public static final String ELEMENT__DATABASE_COLUMN = "DatabaseColumn";

    /*---------- ATTRIBUTES --------------*/

    /**
     * The type of operation the change describes. Must be one of Add, Update,
     * or Remove.
     */
    public static final String ATTRIBUTE__OPERATION = "operation";
    
    /**
     * The id of the item the change describes.
     */
    public static final String ATTRIBUTE__ID = "id";

    /**
     * The id of the model.
     */
    public static final String ATTRIBUTE__MODEL_ID = "modelId";

    /**
     * The name/label of an item.
     */
    public static final String ATTRIBUTE__NAME = "name";

    /**
     * The id of the category.
     */
    public static final String ATTRIBUTE__CATEGORY_ID = "categoryId";

    /**
     * The id of the table.
     */
    public static final String ATTRIBUTE__TABLE_ID = "tableId";

    /**
     * The id of the metadata field.
     */
    public static final String ATTRIBUTE__FIELD_ID = "fieldId";

    /**
     * The table name.
     */
    public static final String ATTRIBUTE__TABLE_NAME = "tableName";

    /**
     * The column name.
     */
    public static final String ATTRIBUTE__COLUMN_NAME = "columnName";

    /**
     * The database datatype.
     */
    public static final String ATTRIBUTE__DATA_TYPE = "datatype";

    /**
     * The fields prompt.
     */
    public static final String ATTRIBUTE__PROMPT = "prompt";

    /**
     * The id of the field's metadata table.
     */
    public static final String ATTRIBUTE__META_TABLE_ID = "metaTableId";

    /**
     * The field's sequence within its table.
     */
    public static final String ATTRIBUTE__META_TABLE_SEQUENCE = "metaTableSequence";

    /**
     * The lenght of the field.
     */
    public static final String ATTRIBUTE__DATA_LENGTH = "dataLength";

    /**
     * The id of the domain attached to the field. Used when a constrained field
     * has a LOV defined see MetadataFieldVO.getDomainId.
     */
    public static final String ATTRIBUTE__DOMAIN_ID = "domainId";

    /**
     * The name of an external data source.
     */
    public static final String ATTRIBUTE__EXTERNAL_DATA_SOURCE_ID = "externalDatasourceId";

    /**
     * The fields edit type see MetadataFieldEntity.getEditType.
     */
    public static final String ATTRIBUTE__EDIT_TYPE = "editType";

    /**
     * Whether or not the field is searchable see
     * MetadataFieldEntity.isSearchable.
     */
    public static final String ATTRIBUTE__IS_SEARCHABLE = "isSearchable";

    /**
     * Whether or not the field is enabled see MetadataFieldEntity.isEnabled.
     */
    public static final String ATTRIBUTE__IS_ENABLED = "isEnabled";

    /**
     * Whether or not the field is sortable see MetadataFieldEntity.isSortable.
     */
    public static final String ATTRIBUTE__IS_SORTABLE = "isSortable";

    /**
     * Whether or not constraints are used for the field see
     * MetadataFieldEntity.isDomained.
     */
    public static final String ATTRIBUTE__IS_DOMAINED = "isDomained";

    /**
     * Whether or not the field is displayed in the tabular view. See
     * MetadataFieldEntity.isTabular.
     */
    public static final String ATTRIBUTE__IS_TABULAR = "isTabular";

    /**
     * Whether or not the field is displayable see
     * MetadataFielfEntity.isDisplayable.
     */
    public static final String ATTRIBUTE__IS_DISPLAYABLE = "isDisplayable";

    /**
     * Whether or not the field is required see MetadataFieldEntity.isRequired.
     */
    public static final String ATTRIBUTE__IS_REQUIRED = "isRequired";

    /**
     * Whether or not the field is editable see MetadataFieldEntity.isEditable.
     */
    public static final String ATTRIBUTE__IS_EDITABLE = "isEditable";

    /**
     * Whether or not to cache the domain, see LookupDomain. Ignored if this is
     * a lookup created from a cascading group.
     */
    public static final String ATTRIBUTE__CACHE_DOMAIN = "cacheDomain";

    /**
     * A valid value is one of the ATTRIBUTE_VALUE__* constants. See
     * LookupDomain. Ignored if this is a lookup created from a cascading group.
     */
    public static final String ATTRIBUTE__LOOKUP_VALUES_SOURCE = "lookupValuesSource";

    /**
     * The java class implementing the domain.
     */
    public static final String ATTRIBUTE__IMPLEMENTATION_CLASS = "implementationClass";

    /**
     * The name of the code column.
     */
    public static final String ATTRIBUTE__CODE_COLUMN_NAME = "codeColumnName";

    /**
     * The name of the value column.
     */
    public static final String ATTRIBUTE__VALUE_COLUMN_NAME = "valueColumnName";

    /**
     * The query to retrieve the domain values.
     */
    public static final String ATTRIBUTE__QUERY = "query";

    /**
     * The value's code.
     */
    public static final String ATTRIBUTE__CODE = "code";

    /**
     * The value's value. :)
     */
    public static final String ATTRIBUTE__VALUE = "value";

    /**
     * The name of the tablespace see DatabaseTableEntity.getTableSpaceName.
     */
    public static final String ATTRIBUTE__TABLE_SPACE_NAME = "tableSpaceName";

    /**
     * The tablespace index see DatabaseTableEntity.getTableSpaceIndex.
     */
    public static final String ATTRIBUTE__TABLE_SPACE_INDEX = "tableSpaceIndex";

    /**
     * Whether this table is a view or not see DatabaseTableEntity.isView.
     */
    public static final String ATTRIBUTE__IS_VIEW = "isView";

    /**
     * The size of a column.
     */
    public static final String ATTRIBUTE__SIZE = "size";

    /**
     * Whether a column is a primary key or not.
     */
    public static final String ATTRIBUTE__IS_PRIMARY_KEY = "isPrimaryKey";

    /**
     * Whether a column is nullable or not.
     */
    public static final String ATTRIBUTE__IS_NULLABLE = "isNullable";

    /*---------- ATTRIBUTE VALUES --------------*/
    /**
     * Associated with the TeamsConstants.TEAMS_TRUE value.
     */
    public static final String ATTRIBUTE_VALUE__TRUE = "true";

    /**
     * Associated with the TeamsConstants.TEAMS_FALSE value.
     */
    public static final String ATTRIBUTE_VALUE__FALSE = "false";

    /**
     * Indicates to store the lookup properties in the database. Associated with
     * LookupDomainEntity.DOMAIN_SOURCE_TABLE.
     */
    public static final String ATTRIBUTE_VALUE__DATABASE = "database";

    /**
     * Indicates that the information about the lookup (class name) should be
     * used. This permits using a table look-up in user code. This is associated
     * with LookupDomainEntity.DOMAIN_SOURCE_CLASS
     */
    public static final String ATTRIBUTE_VALUE__JAVA_CLASS = "javaclass";

    /**
     * Generates the {@link File} for the Xml file we're looking for.
     * 
     * @return the change list xml file below the teams home directory.
     */
    public static File getXMLFileLocation()
    {
        // With a home directory H the result is H/data/cs/working_area/MetadataChangeList.xml,
        // using the platform separator.
        String separator = File.separator;
        String relativeFileName = "data" + separator + "cs" + separator
                + "working_area" + separator
                + ChangeListXMLConstants.CHANGE_LIST_FILENAME;
        return new File( TeamsConstants.TEAMS_HOME_DIR, relativeFileName );
    }
}
