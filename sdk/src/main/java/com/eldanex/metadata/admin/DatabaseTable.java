package com.eldanex.metadata.admin;

import java.io.Serializable;

/**
 * A database table (or view) that metadata may be stored in, with its columns and settings.
 */
public class DatabaseTable implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _tableName;
	private String _tablespaceName;
	private String _indexTablespaceName;
	private String _multilingualTableName;
	private boolean _view;
	private boolean _tabular;
	private boolean _multilingualEnabled;
	private DatabaseColumn[] _columns;

	public DatabaseTable() {
	}

	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String tableName) {
		_tableName = tableName;
	}

	public String getTablespaceName() {
		return _tablespaceName;
	}

	public void setTablespaceName(String tablespaceName) {
		_tablespaceName = tablespaceName;
	}

	public String getIndexTablespaceName() {
		return _indexTablespaceName;
	}

	public void setIndexTablespaceName(String indexTablespaceName) {
		_indexTablespaceName = indexTablespaceName;
	}

	/** Table holding the per-locale values; null when the table is not multilingual. */
	public String getMultilingualTableName() {
		return _multilingualTableName;
	}

	public void setMultilingualTableName(String multilingualTableName) {
		_multilingualTableName = multilingualTableName;
	}

	/** True for a view. */
	public boolean isView() {
		return _view;
	}

	public void setView(boolean view) {
		_view = view;
	}

	/** True for a table holding the rows of a metadata table (several rows per asset). */
	public boolean isTabular() {
		return _tabular;
	}

	public void setTabular(boolean tabular) {
		_tabular = tabular;
	}

	/** True when the table keeps values per locale. */
	public boolean isMultilingualEnabled() {
		return _multilingualEnabled;
	}

	public void setMultilingualEnabled(boolean multilingualEnabled) {
		_multilingualEnabled = multilingualEnabled;
	}

	public DatabaseColumn[] getColumns() {
		return _columns;
	}

	public void setColumns(DatabaseColumn[] columns) {
		_columns = columns;
	}

	/** The column with the given name (case-insensitive); null when the table has none. */
	public DatabaseColumn getColumn(String columnName) {
		if (_columns != null && columnName != null) {
			for (DatabaseColumn column : _columns) {
				if (columnName.equalsIgnoreCase(column.getColumnName())) {
					return column;
				}
			}
		}
		return null;
	}
}
