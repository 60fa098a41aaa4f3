package com.eldanex.metadata;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * A metadata field: its definition (table and column, data type, editor, domain, flags) and, when it
 * travels with an asset, its value.
 */
public class MetadataField extends MetadataElement {

	private static final long serialVersionUID = 1L;

	private MetadataValue _value;
	private String _tableName;
	private String _columnName;
	private String _dataType;
	private int _dataLength;
	private int _scale;
	private String _defaultValue;
	private String _description;
	private String _instructions;
	private String _prompt;
	private String _editType;
	private String _options;
	private String _validationRule;
	private TeamsIdentifier _domainId;
	private TeamsIdentifier _cascadingGroupId;
	private TeamsIdentifier _externalDatasourceId;
	private TeamsNumberIdentifier _restrictionId;
	private String _searchableScopeId;
	private String _multilingualTableName;
	private boolean _domained;
	private boolean _displayable;
	private boolean _editable;
	private boolean _enabled;
	private boolean _facetable;
	private boolean _required;
	private boolean _searchable;
	private boolean _sortable;
	private boolean _triggerField;
	private boolean _analytics;

	public MetadataField() {
	}

	public MetadataField(TeamsIdentifier id) {
		super(id);
	}

	public MetadataField(TeamsIdentifier id, String name) {
		super(id, name);
	}

	@Override
	public boolean isField() {
		return true;
	}

	/** The field's value; null when no value has been set. */
	public MetadataValue getValue() {
		return _value;
	}

	public void setValue(MetadataValue value) {
		checkMutable();
		_value = value;
	}

	/** Sets any value object (String, Number, Date, DomainValue, MetadataValue, ...); null clears the value. */
	public void setValue(Object value) {
		if (value instanceof MetadataValue) {
			setValue((MetadataValue) value);
		} else {
			setValue(value == null ? null : new MetadataValue(value));
		}
	}

	/**
	 * The setter JSON reading uses for "value" (the two public setValue overloads leave Jackson undecided,
	 * so no type holding a field, e.g. a transformation service response, could be read).
	 */
	@JsonSetter("value")
	private void setJsonValue(MetadataValue value) {
		setValue(value);
	}

	/** True when the field has no value or its value holds nothing. */
	public boolean hasNullValue() {
		return _value == null || _value.isNullValue();
	}

	/** True when the field's values come from an external data source. */
	public boolean isExternal() {
		return _externalDatasourceId != null;
	}

	/** True when the field keeps a value per locale. */
	public boolean isMultilingual() {
		return _multilingualTableName != null && _multilingualTableName.trim().length() > 0;
	}

	public boolean getDomained() {
		return isDomained();
	}

	public boolean getEnabled() {
		return isEnabled();
	}

	public boolean getSearchable() {
		return isSearchable();
	}

	/** Database table holding the field's values. */
	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String tableName) {
		checkMutable();
		_tableName = tableName;
	}

	/** Database column holding the field's values. */
	public String getColumnName() {
		return _columnName;
	}

	public void setColumnName(String columnName) {
		checkMutable();
		_columnName = columnName;
	}

	/** Data type name (CHAR, NUMBER, DATE, ...). */
	public String getDataType() {
		return _dataType;
	}

	public void setDataType(String dataType) {
		checkMutable();
		_dataType = dataType;
	}

	/** Maximum length of the value. */
	public int getDataLength() {
		return _dataLength;
	}

	public void setDataLength(int dataLength) {
		checkMutable();
		_dataLength = dataLength;
	}

	/** Decimal places of a numeric value. */
	public int getScale() {
		return _scale;
	}

	public void setScale(int scale) {
		checkMutable();
		_scale = scale;
	}

	/** Value a new asset starts with. */
	public String getDefaultValue() {
		return _defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		checkMutable();
		_defaultValue = defaultValue;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		checkMutable();
		_description = description;
	}

	public String getInstructions() {
		return _instructions;
	}

	public void setInstructions(String instructions) {
		checkMutable();
		_instructions = instructions;
	}

	/** Label shown to users. */
	public String getPrompt() {
		return _prompt;
	}

	public void setPrompt(String prompt) {
		checkMutable();
		_prompt = prompt;
	}

	/** Editor used for the field (SIMPLE, COMBO, CASCADING_TYPE_AHEAD, ...). */
	public String getEditType() {
		return _editType;
	}

	public void setEditType(String editType) {
		checkMutable();
		_editType = editType;
	}

	/** Editor options. */
	public String getOptions() {
		return _options;
	}

	public void setOptions(String options) {
		checkMutable();
		_options = options;
	}

	/** Regular expression a value must match. */
	public String getValidationRule() {
		return _validationRule;
	}

	public void setValidationRule(String validationRule) {
		checkMutable();
		_validationRule = validationRule;
	}

	/** Lookup domain the values come from. */
	public TeamsIdentifier getDomainId() {
		return _domainId;
	}

	public void setDomainId(TeamsIdentifier domainId) {
		checkMutable();
		_domainId = domainId;
	}

	/** Cascading domain group the field belongs to. */
	public TeamsIdentifier getCascadingGroupId() {
		return _cascadingGroupId;
	}

	public void setCascadingGroupId(TeamsIdentifier cascadingGroupId) {
		checkMutable();
		_cascadingGroupId = cascadingGroupId;
	}

	/** External data source the field reads its values from. */
	public TeamsIdentifier getExternalDatasourceId() {
		return _externalDatasourceId;
	}

	public void setExternalDatasourceId(TeamsIdentifier externalDatasourceId) {
		checkMutable();
		_externalDatasourceId = externalDatasourceId;
	}

	/** Restriction that limits who may see the field. */
	public TeamsNumberIdentifier getRestrictionId() {
		return _restrictionId;
	}

	public void setRestrictionId(TeamsNumberIdentifier restrictionId) {
		checkMutable();
		_restrictionId = restrictionId;
	}

	/** Search scope the field is searchable in. */
	public String getSearchableScopeId() {
		return _searchableScopeId;
	}

	public void setSearchableScopeId(String searchableScopeId) {
		checkMutable();
		_searchableScopeId = searchableScopeId;
	}

	/** Table holding the field's values per locale; null for a field that is not multilingual. */
	public String getMultilingualTableName() {
		return _multilingualTableName;
	}

	public void setMultilingualTableName(String multilingualTableName) {
		checkMutable();
		_multilingualTableName = multilingualTableName;
	}

	public boolean isDomained() {
		return _domained;
	}

	public void setDomained(boolean domained) {
		checkMutable();
		_domained = domained;
	}

	public boolean isDisplayable() {
		return _displayable;
	}

	public void setDisplayable(boolean displayable) {
		checkMutable();
		_displayable = displayable;
	}

	public boolean isEditable() {
		return _editable;
	}

	public void setEditable(boolean editable) {
		checkMutable();
		_editable = editable;
	}

	public boolean isEnabled() {
		return _enabled;
	}

	public void setEnabled(boolean enabled) {
		checkMutable();
		_enabled = enabled;
	}

	public boolean isFacetable() {
		return _facetable;
	}

	public void setFacetable(boolean facetable) {
		checkMutable();
		_facetable = facetable;
	}

	public boolean isRequired() {
		return _required;
	}

	public void setRequired(boolean required) {
		checkMutable();
		_required = required;
	}

	public boolean isSearchable() {
		return _searchable;
	}

	public void setSearchable(boolean searchable) {
		checkMutable();
		_searchable = searchable;
	}

	public boolean isSortable() {
		return _sortable;
	}

	public void setSortable(boolean sortable) {
		checkMutable();
		_sortable = sortable;
	}

	public boolean isTriggerField() {
		return _triggerField;
	}

	public void setTriggerField(boolean triggerField) {
		checkMutable();
		_triggerField = triggerField;
	}

	public boolean isAnalytics() {
		return _analytics;
	}

	public void setAnalytics(boolean analytics) {
		checkMutable();
		_analytics = analytics;
	}
}
