/*
 * Chooses which ActivatorHelper implementation to build from the APPLICATION_SERVER entry of
 * /appedition.properties on the classpath. getInstance lazily creates one shared factory, whose
 * constructor reads the file once and settles the variant to EAP or COMMUNITY. It falls back to
 * EAP when the file, key or value is missing or unrecognized. getActivatorHelper maps that variant
 * to a same-package class name and instantiates it reflectively, returning a new helper on each
 * call.
 */
package com.eldanex.server.ha.singleton;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class reads the application edition properties to identify the JBoss appserver variant that is being used.
 */
public class ActivatorHelperFactory {

    private static final Log log = LogFactory.getLog(ActivatorHelperFactory.class);
    private static final String APPSERVER_KEY = "APPLICATION_SERVER";
    private static final String EAP_VARIANT = "EAP";
    private static final String COMMUNITY_VARIANT = "COMMUNITY";
    private static final String EAP_ACTIVATOR_CLASS_NAME = ActivatorHelperFactory.class.getPackage().getName() + "." + "EAPActivatorHelper";
    private static final String COMMUNITY_ACTIVATOR_CLASS_NAME = ActivatorHelperFactory.class.getPackage().getName() + "." + "CommunityActivatorHelper";
    private static ActivatorHelperFactory singletonInstance;
    /**
     * Maps each normalized variant key to the fully qualified name of its helper class, filled
     * once by the static block below.
     */
    private static final Map<String, String> activatorsMap = new HashMap<String, String>();
    private String appServerVariant;

    static {
        activatorsMap.put(EAP_VARIANT, EAP_ACTIVATOR_CLASS_NAME);
        activatorsMap.put(COMMUNITY_VARIANT, COMMUNITY_ACTIVATOR_CLASS_NAME);
    }

    private ActivatorHelperFactory() {
        try {
            Properties properties = new Properties();
            InputStream propertiesStream = getClass().getResourceAsStream("/appedition.properties");
            if (propertiesStream == null) {
                throw new IOException("appedition.properties not found on classpath");
            }
            properties.load(propertiesStream);
            appServerVariant = properties.getProperty(APPSERVER_KEY);
            if (appServerVariant != null) {
                // Matching ignores case, so "eap" is accepted, and each branch stores the constant
                // itself so the later map lookup matches exactly.
                if (appServerVariant.equalsIgnoreCase(EAP_VARIANT)) {
                    log.info("Assuming the app server to be EAP.");
                    appServerVariant = EAP_VARIANT;
                } else if (appServerVariant.equalsIgnoreCase(COMMUNITY_VARIANT)) {
                    log.info("Assuming the app server to be Community.");
                    appServerVariant = COMMUNITY_VARIANT;
                } else {
                    log.warn("Unrecognized appserver variant - " + appServerVariant + " specified. Should be either " + EAP_VARIANT + " or " + COMMUNITY_VARIANT);
                    // An unknown value also falls back to EAP rather than failing.
                    appServerVariant = EAP_VARIANT;
                }
            } else {
                log.warn("Application server variant not specified. Defaulting to EAP");
                appServerVariant = EAP_VARIANT;
            }
        } catch (IOException ex) {
            log.warn("Unable to load activator.properties from classpath. Will assume the AppServer variant to be EAP", ex);
            appServerVariant = EAP_VARIANT;
        }

    }

    /**
     * Returns the ActivatorHelperFactory Singleton instance
     */
    public synchronized static ActivatorHelperFactory getInstance() {
        // The method-level lock keeps two first callers from each building a factory and reading
        // the file twice.
        if (singletonInstance == null) {
            singletonInstance = new ActivatorHelperFactory();
        }
        return singletonInstance;
    }

    /**
     * Returns the appropriate ActivatorHelper for the configured JBoss application server. For example, if the configured JBoss
     * variant is EAP, this method will return an instance of EAPActivatorHelper. For Community, this would return an instance of
     * CommunityActivatorHelper.
     */
    public ActivatorHelper getActivatorHelper() {
        try {
            // After construction the variant is always one of the two map keys, so the lookup
            // yields a class name.
            Class activatorClass = Class.forName(activatorsMap.get(appServerVariant));
            // Needs a public no-argument constructor on the helper class.
            return (ActivatorHelper)activatorClass.newInstance();
        } catch (Exception ex) {
            log.error(ex);
            // Reflective failures such as a missing class are logged, then rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }
}
