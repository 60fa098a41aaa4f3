// Stand-in for org.drools.jsr94.rules.RuleServiceProviderImpl of org.drools:drools-jsr94 (on Maven Central, but
// built against the JSR-94 API jsr94:jsr94, which is not: the API's stand-in lives in the deployment, where a
// library of WildFly's global directory cannot link to it): only the members this project calls.
package org.drools.jsr94.rules;

import javax.rules.RuleServiceProvider;
import javax.rules.admin.RuleAdministrator;

/**
 * Drools' JSR-94 rule service provider: hands out its rule administrator (DroolsRuleEngineImpl registers
 * the provider and keeps the administrator; the rules themselves are compiled and run by drools-compiler).
 */
public class RuleServiceProviderImpl extends RuleServiceProvider {

	private final RuleAdministrator ruleAdministrator = new RuleAdministrator() {
	};

	@Override
	public RuleAdministrator getRuleAdministrator() {
		return ruleAdministrator;
	}
}
