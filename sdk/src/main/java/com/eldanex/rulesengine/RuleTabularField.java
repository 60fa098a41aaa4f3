package com.eldanex.rulesengine;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * A metadata table as the rule engine sees it: cell values (as strings) by column name and row.
 */
public class RuleTabularField implements Serializable {

	private static final long serialVersionUID = 1L;

	private String _id;
	private String _name;
	private Map<String, Map<Integer, String>> _columns = new LinkedHashMap<String, Map<Integer, String>>();

	public RuleTabularField(String id, String name) {
		_id = id;
		_name = name;
	}

	public String getId() {
		return _id;
	}

	public String getName() {
		return _name;
	}

	/** Sets the value of a cell (replacing an earlier one). */
	public void addTableCellValue(String columnName, int row, String value) {
		Map<Integer, String> column = _columns.get(columnName);
		if (column == null) {
			column = new TreeMap<Integer, String>();
			_columns.put(columnName, column);
		}
		column.put(row, value);
	}

	/** Number of rows: one more than the highest row holding a cell. */
	public int getRowCount() {
		int rows = 0;
		for (Map<Integer, String> column : _columns.values()) {
			if (!column.isEmpty()) {
				rows = Math.max(rows, ((TreeMap<Integer, String>) column).lastKey() + 1);
			}
		}
		return rows;
	}
}
