// Stand-in for javax.rules.RuleServiceProvider of the JSR-94 API (jsr94:jsr94, not on Maven Central): only the members this project calls.
package javax.rules;

import javax.rules.admin.RuleAdministrator;

/**
 * A rule engine vendor's entry point: gives the administrator that registers rule sets.
 */
public abstract class RuleServiceProvider {

	/** The vendor's rule administrator. */
	public abstract RuleAdministrator getRuleAdministrator() throws ConfigurationException;
}
