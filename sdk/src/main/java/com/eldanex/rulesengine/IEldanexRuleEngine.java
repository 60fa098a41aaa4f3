package com.eldanex.rulesengine;

import java.util.ArrayList;

/**
 * A rule engine: made ready once (initialize), it runs a rule file over facts and returns the
 * failures found.
 */
public interface IEldanexRuleEngine {

	/** Registers and prepares the engine. */
	void initialize() throws Exception;

	/** Runs the rules of the file over the facts. */
	RuleFailure validate(ArrayList<BaseRule> baseRuleList, String ruleFile) throws Exception;
}
