package com.eldanex.rulesengine;

import javax.rules.RuleServiceProvider;
import javax.rules.admin.RuleAdministrator;

/**
 * Base of rule engines run through the JSR-94 API: keeps the rule service provider and its
 * administrator once initialize has registered them.
 */
public abstract class BaseRuleEngineImpl implements IEldanexRuleEngine {

	private RuleServiceProvider _serviceProvider;
	private RuleAdministrator _ruleAdmin;

	public RuleServiceProvider getServiceProvider() {
		return _serviceProvider;
	}

	public void setServiceProvider(RuleServiceProvider serviceProvider) {
		_serviceProvider = serviceProvider;
	}

	public RuleAdministrator getRuleAdmin() {
		return _ruleAdmin;
	}

	public void setRuleAdmin(RuleAdministrator ruleAdmin) {
		_ruleAdmin = ruleAdmin;
	}

	/** True once initialize has registered the provider. */
	public boolean isInitialized() {
		return _serviceProvider != null;
	}
}
