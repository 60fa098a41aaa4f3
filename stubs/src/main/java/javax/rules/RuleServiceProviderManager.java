// Stand-in for javax.rules.RuleServiceProviderManager of the JSR-94 API (jsr94:jsr94, not on Maven Central): only the members this project calls.
package javax.rules;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry of rule service providers by URI: a provider class registered under a URI is
 * instantiated once and returned for that URI.
 */
public class RuleServiceProviderManager {

	private static final Map<String, RuleServiceProvider> PROVIDERS = new HashMap<String, RuleServiceProvider>();

	private RuleServiceProviderManager() {
	}

	/** Registers (instantiates) the provider class under the URI. */
	public static synchronized void registerRuleServiceProvider(String uri, Class<?> providerClass) throws ConfigurationException {
		if (uri == null || providerClass == null) {
			throw new ConfigurationException("A provider URI and class are required");
		}
		if (!RuleServiceProvider.class.isAssignableFrom(providerClass)) {
			throw new ConfigurationException(providerClass.getName() + " is not a RuleServiceProvider");
		}
		try {
			PROVIDERS.put(uri, (RuleServiceProvider) providerClass.getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new ConfigurationException("Cannot instantiate " + providerClass.getName(), e);
		}
	}

	/** The provider registered under the URI. */
	public static synchronized RuleServiceProvider getRuleServiceProvider(String uri) throws ConfigurationException {
		RuleServiceProvider provider = PROVIDERS.get(uri);
		if (provider == null) {
			throw new ConfigurationException("No rule service provider registered under " + uri);
		}
		return provider;
	}
}
