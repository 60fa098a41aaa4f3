package com.eldanex.server.system.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;

/**
 * Persistence entity associated with Announcement Id and UserGroup Id 
 *
 * @see TeamsEntity
 * 
 */
public class AnnouncementUserGroupEntity implements TeamsEntity, Serializable {

    /** Announcement Id */
    private Long announcementId = null;

    /** User Group Id */
    private Long userGroupId = null;

    /**
     * Default constructor
     */
    public AnnouncementUserGroupEntity() {
        
    }
    
    /**
     * Constructor with announcement Id
     * 
     * @param announcementId Announcement Id 
     */
    public AnnouncementUserGroupEntity(Long announcementId) {
        // Only the announcement id is set here; the user group id stays null until setUserGroupId
        // is called.
        this.announcementId = announcementId;
    }
    
    /**
     * Get Announcement Id
     * 
     * @return Announcement Id
     */
    public Long getAnnouncementId() {
        return announcementId;
    }

    public void setAnnouncementId(Long announcementId) {
        this.announcementId = announcementId;
    }

    /**
     * Get User Group Id
     * 
     * @return User Group Id
     */
    public Long getUserGroupId() {
        return userGroupId;
    }

    public void setUserGroupId(Long userGroupId) {
        this.userGroupId = userGroupId;
    }

    /*
     * (non-Javadoc)
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     */
    @Override
    public TeamsIdentifier getEntityId() {
        // The entity id comes from the announcement id only, so rows for the same announcement
        // with different user groups share one identifier. Returns null while the announcement id
        // is unset.
        if (getAnnouncementId() != null) {
            return new TeamsNumberIdentifier(getAnnouncementId());
        } else {
            return null;
        }
    }
    
}
