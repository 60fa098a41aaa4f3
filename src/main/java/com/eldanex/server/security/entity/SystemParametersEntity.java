/*
 * Adapts a SystemParameters value object (category, name, value) into a TeamsEntity. Each property
 * accessor reads or writes straight through to the wrapped object, and equality and hashing are
 * delegated to it. SystemStorageManager looks these entities up by category and name, then updates
 * or saves them.
 */
package com.eldanex.server.security.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.SystemParameters;
import com.eldanex.server.common.entity.TeamsEntity;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SystemParametersEntity implements TeamsEntity {


    private static final Log log = LogFactory.getLog(SystemParametersEntity.class);

    /**
     * The one-argument constructor and the setter store the given reference, so later changes to
     * that object show through this entity. Every delegating accessor below needs it to be
     * non-null.
     */
    private SystemParameters systemParameters = null;

    public SystemParametersEntity() {
        log.debug("SystemParametersEntity no arg constructor.");
        // Gives the no-argument form an empty object so the delegating setters have something to
        // write into.
        systemParameters = new SystemParameters();
    }

    public SystemParametersEntity(SystemParameters param) {
        systemParameters = param;
    }

    public SystemParameters getSystemParameters() {
        return systemParameters;
    }

    public void setSystemParameters(SystemParameters systemParameters) {
        this.systemParameters = systemParameters;
    }

    public String getCategory() {
        return systemParameters.getCategory();
    }

    public void setCategory(String category) {
        systemParameters.setCategory(category);
    }

    public String getName() {
        return systemParameters.getName();
    }

    public void setName(String name) {
        systemParameters.setName(name);
    }

    public String getValue() {
        return systemParameters.getValue();
    }

    public void setValue(String value) {
        systemParameters.setValue(value);
    }

    /* (non-Javadoc)
    * @see com.eldanex.server.common.entity.TeamsEntity#equals(java.lang.Object)
    */
    public boolean equals(Object o) {

        if (this == o) {
            return true;

        } else if (!(o instanceof SystemParametersEntity)) {
            return false;

        } else {
            SystemParametersEntity that = (SystemParametersEntity) o;

            // Two entities match when both wrap null or when SystemParameters.equals says the
            // wrapped objects are equal. hashCode follows the same rule and returns 0 for null.
            if (this.systemParameters != null ? !this.systemParameters.equals(that.systemParameters) : that.systemParameters != null) return false;
            return true;
        }
    }

    /* (non-Javadoc)
    * @see com.eldanex.server.common.entity.TeamsEntity#hashCode()
    */
    public int hashCode() {
        return this.systemParameters != null ? this.systemParameters.hashCode() : 0;
    }

    /* (non-Javadoc)
    * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
    */
    public TeamsIdentifier getEntityId() {

        // No TeamsIdentifier is exposed for this entity; SystemStorageManager finds rows by
        // category and name.
        return null;
    }
}
