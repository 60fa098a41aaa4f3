package com.eldanex.server.security.entity;

import com.eldanex.security.UserGroupImportTemplate;

import evsara.common.engine.TeamsEngine;

/**
 * UserGroupImportTemplateEntity is an entity that wraps a
 * user group to import template mapping.
 * 
 *
 */
public class UserGroupImportTemplateEntity extends TeamsEngine {
    
    /**
     * UserGroupImportTemplate
     */
    private UserGroupImportTemplate userGroupImportTemplate;
    
    /**
     * Gets UserGroupImportTemplate
     * @return userGroupImportTemplate UserGroupImportTemplate
     */
    public UserGroupImportTemplate getUserGroupImportTemplate() {
        return userGroupImportTemplate;
    }

    /**
     * Sets UserGroupImportTemplate
     * @param userGroupImportTemplate UserGroupImportTemplate object
     */
    public void setUserGroupImportTemplate(UserGroupImportTemplate userGroupImportTemplate) {
        this.userGroupImportTemplate = userGroupImportTemplate;
    }

    /**
     * Gets user group id
     * 
     * @return The group id
     */
    public Long getUserGroupId() {
        // Throws NullPointerException if no template has been set, since the wrapped template
        // starts as null.
        return userGroupImportTemplate.getUserGroupId();
    }

    /**
     * Gets import template id
     * 
     * @return import template id
     */
    public String getImportTemplateId() {
        // Same precondition as getUserGroupId: setUserGroupImportTemplate must have been called
        // first.
        return userGroupImportTemplate.getImportTemplateId();
    }
}
