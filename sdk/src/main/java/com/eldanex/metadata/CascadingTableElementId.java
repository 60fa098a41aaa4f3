/*
 * Pairs a table name with a column name as a value key, with equals and hashCode built on exactly
 * these two fields. Once an id sits in a hashed map or set, leave its names alone, since a setter
 * call changes its hash.
 */
package com.eldanex.metadata;

import java.io.Serializable;
import java.util.Objects;

/**
 * Key of a cascading element: the domain table and the column of that table the level reads.
 */
public class CascadingTableElementId implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _tableName;
	private String _columnName;

	public CascadingTableElementId() {
	}

	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String tableName) {
		_tableName = tableName;
	}

	public String getColumnName() {
		return _columnName;
	}

	public void setColumnName(String columnName) {
		_columnName = columnName;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof CascadingTableElementId)) {
			return false;
		}
		CascadingTableElementId other = (CascadingTableElementId) obj;
		// Objects.equals counts two null names as equal, so two freshly built ids are equal.
		return Objects.equals(_tableName, other._tableName) && Objects.equals(_columnName, other._columnName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_tableName, _columnName);
	}

	@Override
	public String toString() {
		// A null part prints as "null", so table T with no column gives "T/null".
		return _tableName + "/" + _columnName;
	}
}
