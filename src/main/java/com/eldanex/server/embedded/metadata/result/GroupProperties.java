/*
 * Holds a named group together with its metadata properties. addMetadataProperty creates the
 * MetadataProperties container on first use, so callers can add entries without calling
 * setMetadataProperties first.
 */
package com.eldanex.server.embedded.metadata.result;

public class GroupProperties {

    private String name;
    private MetadataProperties metadataProperties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public MetadataProperties getMetadataProperties() {
        return metadataProperties;
    }

    public void setMetadataProperties(MetadataProperties metadataProperties) {
        this.metadataProperties = metadataProperties;
    }

    /**
     * If a container was set earlier it is reused, so properties added here go into that same
     * container.
     */
    public void addMetadataProperty(String name, PropertyValue propertyValue) {
        if (metadataProperties == null) {
            metadataProperties = new MetadataProperties();
        }
        metadataProperties.addProperty(name, propertyValue);
    }
}
