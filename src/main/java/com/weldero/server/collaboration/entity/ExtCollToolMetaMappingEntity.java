/*
 * Holds one field mapping for an external collaboration tool: the tool's Long id, the internal
 * field identifier and the tool-side field id as text. CollaborationStorageManager reads these
 * mappings per tool or for all tools, and saves and deletes them in batches.
 */
package com.weldero.server.collaboration.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

public class ExtCollToolMetaMappingEntity implements TeamsEntity, Serializable {

    private Long toolId;

    private TeamsIdentifier fieldId;

    private String toolFieldId;

    public Long getToolId() {
        return toolId;
    }

    public void setToolId(Long toolId) {
        this.toolId = toolId;
    }

    public TeamsIdentifier getFieldId() {
        return fieldId;
    }

    public void setFieldId(TeamsIdentifier fieldId) {
        this.fieldId = fieldId;
    }

    public String getToolFieldId() {
        return toolFieldId;
    }

    public void setToolFieldId(String toolFieldId) {
        this.toolFieldId = toolFieldId;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        return null;
    }
}
