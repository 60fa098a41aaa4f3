package evsara.bulkedit.engine;

import java.io.Serializable;

/**
 * The legacy bulk-edit rules on metadata: scalar rules and table rules.
 */
public class ModelRules implements Serializable {

	private static final long serialVersionUID = 1L;

	private ScalarRule[] _scalarRules = new ScalarRule[0];
	private TableRule[] _tableRules = new TableRule[0];

	public ModelRules() {
	}

	public ScalarRule[] getScalarRules() {
		return _scalarRules;
	}

	public void setScalarRules(ScalarRule[] scalarRules) {
		_scalarRules = scalarRules == null ? new ScalarRule[0] : scalarRules;
	}

	public TableRule[] getTableRules() {
		return _tableRules;
	}

	public void setTableRules(TableRule[] tableRules) {
		_tableRules = tableRules == null ? new TableRule[0] : tableRules;
	}

	/** True when there is neither a scalar nor a table rule. */
	public boolean isEmpty() {
		return _scalarRules.length == 0 && _tableRules.length == 0;
	}
}
