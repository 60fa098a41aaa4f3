package evsara.bulkedit.engine;

import java.io.Serializable;

/**
 * A legacy bulk-edit rule on a scalar field (by legacy field id): type 1 sets the value, other types clear the field; type 3 is refused.
 */
public class ScalarRule implements Serializable {

	private static final long serialVersionUID = 1L;

	private int _fieldId;
	private int _ruleType;
	private String _value;

	public ScalarRule() {
	}

	/** Legacy (FMC) id of the field. */
	public int getFieldId() {
		return _fieldId;
	}

	public void setFieldId(int fieldId) {
		_fieldId = fieldId;
	}

	public int getRuleType() {
		return _ruleType;
	}

	public void setRuleType(int ruleType) {
		_ruleType = ruleType;
	}

	public String getValue() {
		return _value;
	}

	public void setValue(String value) {
		_value = value;
	}

}
