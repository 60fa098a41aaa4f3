// Stand-in for javax.rules.ConfigurationException of the JSR-94 API (jsr94:jsr94, not on Maven Central): only the members this project calls.
package javax.rules;

/**
 * A rule service provider could not be registered, found or configured.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}
}
