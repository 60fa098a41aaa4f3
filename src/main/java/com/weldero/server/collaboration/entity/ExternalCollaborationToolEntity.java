/*
 * Wraps an ExternalCollaborationTool value with a Long id for storage. CollaborationStorageManager
 * registers, updates, deletes and loads it by that id, and matches names through the wrapped
 * tool's name property.
 */
package com.weldero.server.collaboration.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.weldero.collaboration.ExternalCollaborationTool;

public class ExternalCollaborationToolEntity implements TeamsEntity {

    private Long id;
    private ExternalCollaborationTool externalCollaborationTool;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ExternalCollaborationTool getExternalCollaborationTool() {
        return externalCollaborationTool;
    }

    public void setExternalCollaborationTool(ExternalCollaborationTool externalCollaborationTool) {
        this.externalCollaborationTool = externalCollaborationTool;
    }

    /**
     * Builds a fresh TeamsNumberIdentifier on each call instead of deriving one from the id field.
     */
    @Override
    public TeamsIdentifier getEntityId() {
        return new TeamsNumberIdentifier();
    }

}
