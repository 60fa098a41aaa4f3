package com.eldanex.server.embedded.metadata.factory;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.prefs.Preferences;
import com.eldanex.server.embedded.metadata.EmbeddedMetadataService;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Resolves the embedded metadata service implementation named in preferences and creates a fresh
 * instance on each call.
 */
public class EmbeddedMetadataFactory {

    private static final Log log = LogFactory.getLog(EmbeddedMetadataFactory.class);

    public static final String EMBEDDED_METADATA_CONCRETE_CLASS = "EMBEDDED_METADATA_CONCRETE_CLASS";

    public static final String DEFAULT_EMBEDDED_METADATA_SERVICE = "com.eldanex.server.embedded.metadata.ExifEmbeddedMetadataService";

    private static EmbeddedMetadataFactory _instance = new EmbeddedMetadataFactory();

    /**
     * Returns an instance of this factory.
     *
     * @return Instance of this factory.
     */
    public static EmbeddedMetadataFactory getInstance() {
        return _instance;
    }

    /**
     * Return the class name of the Embedded metadata service to be used by
     * TResource from preferences.
     *
     * @return the class name of the Embedded metadata service to be used by TResource.
     */
    protected String getEmbeddedMetadataServiceClassName() {
        // Falls back to the EXIF service class when the IMAGE/CONFIG preference is not set.
        String bpmConcreteClass = Preferences.getPreference("IMAGE", "CONFIG", EMBEDDED_METADATA_CONCRETE_CLASS, DEFAULT_EMBEDDED_METADATA_SERVICE);
        return bpmConcreteClass;
    }

    /**
     * Return the Embedded metadata service to be used by TResource.
     *
     * @return the Embedded metadata service to be used by TResource.
     * @throws BaseTeamsException if there is an error.
     */
    public EmbeddedMetadataService getEmbeddedMetadataService()
            throws BaseTeamsException {
        // The class name is read on every call, so a preference change takes effect on the next
        // lookup without a restart.
        String embeddedMetadataConcreteClass = getEmbeddedMetadataServiceClassName();

        log.debug("EmbeddedMetadataService concreate class: " + embeddedMetadataConcreteClass);
        EmbeddedMetadataService embeddedMetadataService = null;
        Class<?> embeddedMetadataServiceClass = null;
        try {
            //Find the class specified in the TResource configuration.
            embeddedMetadataServiceClass = Class.forName(embeddedMetadataConcreteClass);
        } catch (ClassNotFoundException e) {
            //Throw exception with separate error message specific to class that doesn't exist
            throw new BaseTeamsException("message.error.transformer.unable-to-locate-embeddedmetadataservice-class",
                    "Unable to locate EmbeddedMetadataService class :" + embeddedMetadataConcreteClass, e);
        }
        // Checked before instantiation so a misconfigured class fails with a specific message
        // instead of a ClassCastException later.
        if (!EmbeddedMetadataService.class.isAssignableFrom(embeddedMetadataServiceClass)) {
            //Throw exception with separate error message specific to not having the proper interface.
            throw new BaseTeamsException("message.error.transformer.must-implement-embeddedmetadataservice",
                    "The Embedded metadata service class configured in TResource must implmenet EmbeddedMetadataService. ["
                            + embeddedMetadataConcreteClass + "]");
        }

        // newInstance needs an accessible no-argument constructor; a missing one or an abstract
        // class gives InstantiationException, a non-public one IllegalAccessException, and both
        // map to the same error key.
        try {
            //Instantiate an instance of the specified class.
            embeddedMetadataService = (EmbeddedMetadataService) embeddedMetadataServiceClass.newInstance();
        } catch (InstantiationException e) {
            //thrown if the class can't be instantiated
            throw new BaseTeamsException("message.error.transformer.unable-to-instantiate-embeddedmetadataservice",
                    "Unable to instantiate EmbeddedMetadataService", e);
        } catch (IllegalAccessException e) {
            //thrown if the class or its constructor is not accessible
            throw new BaseTeamsException("message.error.transformer.unable-to-instantiate-embeddedmetadataservice",
                    "Unable to instantiate EmbeddedMetadataService", e);
        }
        return embeddedMetadataService;
    }

}
