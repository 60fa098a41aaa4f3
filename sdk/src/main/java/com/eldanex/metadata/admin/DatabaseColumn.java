package com.eldanex.metadata.admin;

import java.io.Serializable;

/**
 * A column of a database table as the metadata editor sees it: name, database and metadata data types, size, precision and flags.
 */
public class DatabaseColumn implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _columnName;
	private String _databaseDatatype;
	private String _metadataDatatype;
	private int _size;
	private int _precision;
	private boolean _nullable;
	private boolean _primaryKey;
	private boolean _multilingualEnabled;

	public DatabaseColumn() {
	}

	public String getColumnName() {
		return _columnName;
	}

	public void setColumnName(String columnName) {
		_columnName = columnName;
	}

	/** Type as the database names it (VARCHAR2, character varying, ...). */
	public String getDatabaseDatatype() {
		return _databaseDatatype;
	}

	public void setDatabaseDatatype(String databaseDatatype) {
		_databaseDatatype = databaseDatatype;
	}

	/** Metadata data type the column maps to (CHAR, NUMBER, DATE, ...). */
	public String getMetadataDatatype() {
		return _metadataDatatype;
	}

	public void setMetadataDatatype(String metadataDatatype) {
		_metadataDatatype = metadataDatatype;
	}

	/** Length of the column; -1 for unbounded. */
	public int getSize() {
		return _size;
	}

	public void setSize(int size) {
		_size = size;
	}

	/** Decimal places of a numeric column. */
	public int getPrecision() {
		return _precision;
	}

	public void setPrecision(int precision) {
		_precision = precision;
	}

	public boolean isNullable() {
		return _nullable;
	}

	public void setNullable(boolean nullable) {
		_nullable = nullable;
	}

	public boolean isPrimaryKey() {
		return _primaryKey;
	}

	public void setPrimaryKey(boolean primaryKey) {
		_primaryKey = primaryKey;
	}

	/** True when the column keeps values per locale. */
	public boolean isMultilingualEnabled() {
		return _multilingualEnabled;
	}

	public void setMultilingualEnabled(boolean multilingualEnabled) {
		_multilingualEnabled = multilingualEnabled;
	}

}
