package evsara.bulkedit.engine;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A legacy bulk-edit rule on a metadata table: its columns (legacy field ids) and rows of values;
 * type 3 clears the table.
 */
public class TableRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private int _ruleType;
	private int[] _columns;
	private List<String[]> _rows = new ArrayList<String[]>();

	public TableRule() {
	}

	public int getRuleType() {
		return _ruleType;
	}

	public void setRuleType(int ruleType) {
		_ruleType = ruleType;
	}

	/** Legacy (FMC) ids of the columns. */
	public int[] getColumns() {
		return _columns;
	}

	public void setColumns(int[] columns) {
		_columns = columns;
	}

	public String[] getRow(int index) {
		return _rows.get(index);
	}

	public int numOfRows() {
		return _rows.size();
	}
}
