package com.eldanex.search;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A full text scope: the table and column whose text a keyword is matched in.
 */
public class SearchScope implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier id;
	private String name;
	private String description;
	private String tableName;
	private String columnName;

	/** Returns the id. */
	public TeamsIdentifier getId() {
		return id;
	}

	/** Sets the id. */
	public void setId(TeamsIdentifier id) {
		this.id = id;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Sets the name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the description. */
	public String getDescription() {
		return description;
	}

	/** Sets the description. */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the tableName. */
	public String getTableName() {
		return tableName;
	}

	/** Sets the tableName. */
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	/** Returns the columnName. */
	public String getColumnName() {
		return columnName;
	}

	/** Sets the columnName. */
	public void setColumnName(String columnName) {
		this.columnName = columnName;
	}

}
