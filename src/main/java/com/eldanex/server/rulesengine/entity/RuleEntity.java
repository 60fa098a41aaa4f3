package com.eldanex.server.rulesengine.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.rulesengine.Rule;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Keeps the stored id and the rule's own id in step, whichever of the two setters is called first.
 */
public class RuleEntity implements TeamsEntity {

	private String _id;
	private Rule _rule = null;

	/**
	 * 
	 * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
	 */
	@Override
	public TeamsIdentifier getEntityId() {
		// Throws NullPointerException if no rule has been set.
		return this.getRule().getRuleId();
	}

	/**
	 * Returns the id.
	 * 
	 * @return String
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 *            The id to set
	 */
	public void setId(String id) {
		// When the rule is already present, its id is updated to match.
		_id = id;
		if (_rule != null) {
			_rule.setRuleId(new TeamsIdentifier(_id));
		}

	}

	/**
	 * Returns the rule.
	 * 
	 * @return Rule
	 */
	public Rule getRule() {
		return _rule;
	}

	/**
	 * Method setRule.
	 * 
	 * @param rule
	 *            Rule
	 */
	public void setRule(Rule rule) {
		_rule = rule;
		if (_id != null) {
			// An id set earlier is copied onto the newly attached rule.
			this.getRule().setRuleId(new TeamsIdentifier(_id));
		}
	}

}
