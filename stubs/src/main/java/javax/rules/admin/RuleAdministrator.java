// Stand-in for javax.rules.admin.RuleAdministrator of the JSR-94 API (jsr94:jsr94, not on Maven Central): only the members this project calls.
package javax.rules.admin;

/**
 * Registers and deregisters rule execution sets of a rule service provider.
 */
public interface RuleAdministrator {
}
