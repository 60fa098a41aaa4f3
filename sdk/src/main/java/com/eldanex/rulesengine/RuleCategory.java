package com.eldanex.rulesengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A metadata category of an asset as the rule engine sees it: scalar values by column name and
 * tables by name.
 */
public class RuleCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _name;
	private Map<String, String> _scalarFields = new LinkedHashMap<String, String>();
	private Map<String, RuleTabularField> _tabularFields = new LinkedHashMap<String, RuleTabularField>();

	public RuleCategory(String id, String name) {
		_id = id;
		_name = name;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	/** Sets the value of a scalar field by its column name (null for no value). */
	public void addScalarField(String columnName, String value) {
		_scalarFields.put(columnName, value);
	}

	/** The value of the scalar field with the column name; null when it has none. */
	public String getScalarField(String columnName) {
		return _scalarFields.get(columnName);
	}

	public void addRuleTabularField(String tableName, RuleTabularField field) {
		_tabularFields.put(tableName, field);
	}

	/** The table with the name; null when the category has none. */
	public RuleTabularField getRuleTabularField(String tableName) {
		return _tabularFields.get(tableName);
	}
}
