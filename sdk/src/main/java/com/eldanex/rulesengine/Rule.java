package com.eldanex.rulesengine;

import com.eldanex.entity.TeamsIdentifier;
import java.io.Serializable;

/**
 * A configured validation rule: its name, type (ASSET or CONTAINER) and the rule file the engine runs.
 */
public class Rule implements Serializable {

	private static final long serialVersionUID = 1L;

	private TeamsIdentifier _ruleId;
	private String _ruleName;
	private String _ruleType;
	private String _ruleFileLocation;
	private String _description;

	public Rule() {
	}

	public TeamsIdentifier getRuleId() {
		return _ruleId;
	}

	public void setRuleId(TeamsIdentifier ruleId) {
		_ruleId = ruleId;
	}

	public String getRuleName() {
		return _ruleName;
	}

	public void setRuleName(String ruleName) {
		_ruleName = ruleName;
	}

	/** ASSET or CONTAINER. */
	public String getRuleType() {
		return _ruleType;
	}

	public void setRuleType(String ruleType) {
		_ruleType = ruleType;
	}

	/** Path of the rule file. */
	public String getRuleFileLocation() {
		return _ruleFileLocation;
	}

	public void setRuleFileLocation(String ruleFileLocation) {
		_ruleFileLocation = ruleFileLocation;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String description) {
		_description = description;
	}

}
