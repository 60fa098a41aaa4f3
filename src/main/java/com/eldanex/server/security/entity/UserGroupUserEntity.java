package com.eldanex.server.security.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.UserGroupUser;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Entity class that wraps a user group user.
 * 
 *
 */
public class UserGroupUserEntity implements TeamsEntity {

    /**
     * User group user
     */
    private UserGroupUser user;

    /**
     * Constructor
     * 
     * @param ugu The user group user object
     */
    public UserGroupUserEntity(UserGroupUser ugu) {
        this.user = ugu;
    }
    
    /**
     * Default constructor
     */
    public UserGroupUserEntity() {
        this.user = new UserGroupUser();
    }

    /**
     * Gets the user group user
     * 
     * @return The user group user
     */
    public UserGroupUser getUserGroupUser() {
        return this.user;
    }
    
    /**
     * Sets the user group user
     * 
     * @param user The user group user
     */
    public void setUserGroupUser(UserGroupUser user) {
        this.user = user;
    }

    /**
     * Gets the group id from user
     * 
     * @return The user group id
     */
    public Long getUserGroupId() {
        // Delegates to the wrapped user, so these accessors throw if setUserGroupUser was given
        // null.
        return user.getUserGroupId();
    }

    /**
     * Sets the group id to the user
     * 
     * @param userGroupId The user group id
     */
    public void setUserGroupId(Long userGroupId) {
        this.user.setUserGroupId(userGroupId);
    }

    /**
     * Gets user id 
     * @return The user id
     */
    public String getUserId() {
        return user.getUserId();
    }
    
    /**
     * Sets user Id
     * @param userId User id to set
     */
    public void setUserId(String userId) {
        this.user.setUserId(userId);
    }
    
    /**
     * Gets administrator
     * @return "Y" if the user is an admin, otherwise "N"
     */
    public String getAdministrator() {
        // Maps the boolean flag to the "Y"/"N" column form; getAdministrator on a null user
        // throws.
        return user.getAdministrator() ? "Y" : "N";
    }
    
    /**
     * Sets the administrator
     * @param admin if "Y" (ignoring case) then the user is admin, else user is not an admin.
     */
    public void setAdministrator(String admin) {
        // Any value other than "Y" or "y", including null, stores false, so a round trip through
        // this setter normalises unknown values to "N".
        this.user.setAdministrator("Y".equalsIgnoreCase(admin));
    }

    /**
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     */
    @Override
    public TeamsIdentifier getEntityId() {
        return null;
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        
        if (!(o instanceof UserGroupUserEntity)) {
          return false;
        }
        UserGroupUserEntity otherEntity = (UserGroupUserEntity)o;
        UserGroupUser otherUser = otherEntity.getUserGroupUser();
        
        // Two entities wrapping null users are equal, and a null user never equals a non-null one;
        // hashCode returns 0 for null to stay consistent with this.
        if(this.user == null && otherUser == null) {
            return true;
        } else if(this.user == null && otherUser != null) {
            return false;
        } else if(this.user != null && otherUser == null) {
            return false;
        }
        
        // Only group id and user id decide equality; the administrator flag is ignored, so entries
        // differing only in that flag collide in sets.
        if(Objects.equals(this.user.getUserGroupId(), otherUser.getUserGroupId()) &&
           Objects.equals(this.user.getUserId(), otherUser.getUserId())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // Keeps hashCode consistent with equals for entities whose user was set to null.
        if(this.user == null) {
            return 0;
        }
        return new HashCodeBuilder(31, 11).
            append(this.user.getUserGroupId()).
            append(this.user.getUserId()).
            toHashCode();
    }
}
