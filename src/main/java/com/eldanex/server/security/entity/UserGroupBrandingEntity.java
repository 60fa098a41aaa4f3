/*
 * Wraps a UserGroupBranding that pairs a user group id with a branding id and exposes both ids as
 * flat properties. Equality and hashing are computed from those two ids, not from the wrapped
 * object's own equals.
 */
package com.eldanex.server.security.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.security.UserGroupBranding;
import com.eldanex.server.common.entity.TeamsEntity;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * User Group Branding Entity
 *
 * This class defines the mapping for a UserGroupBranding TeamsEngine class.
 */
public class UserGroupBrandingEntity implements TeamsEntity {

    /**
     * Both constructors leave this non-null, but the setter can replace it with null. The id
     * accessors need it to be non-null, while equals and hashCode handle null.
     */
    private UserGroupBranding userGroupBranding;

    public UserGroupBrandingEntity(UserGroupBranding ugb) {
        userGroupBranding = ugb;
    }

    public UserGroupBrandingEntity() {
        userGroupBranding = new UserGroupBranding();
    }

    public UserGroupBranding getUserGroupBranding() {
        return userGroupBranding;
    }

    public void setUserGroupBranding(UserGroupBranding userGroupBranding) {
        this.userGroupBranding = userGroupBranding;
    }
        
     public Long getUserGroupId() {
        return userGroupBranding.getUserGroupId();
     }

     public void setUserGroupId(Long userGroupId) {
        userGroupBranding.setUserGroupId(userGroupId);
     }

     public String getBrandingId() {
         return userGroupBranding.getBrandingId();
     }

     public void setBrandingId(String brandingId) {
        userGroupBranding.setBrandingId(brandingId);
     }

    public TeamsIdentifier getEntityId() {
        // No TeamsIdentifier is exposed for this entity.
        return null;
    }

    /* (non-Javadoc)
    * @see com.eldanex.server.common.entity.TeamsEntity#equals(java.lang.Object)
    */
    public boolean equals(Object o) {

        if (this == o) {
            return true;

        } else if (!(o instanceof UserGroupBrandingEntity)) {
            return false;

        } else {
            // Instances are equal when their user group id and branding id match.
            UserGroupBrandingEntity other = (UserGroupBrandingEntity) o;
            if (userGroupBranding == null || other.userGroupBranding == null) {
                // When either side wraps null, the two entities are equal only if both do.
                return userGroupBranding == other.userGroupBranding;
            }
            // EqualsBuilder compares each pair with equals and treats two nulls as equal. Entities
            // with matching ids are therefore equal even when they wrap different objects.
            return new EqualsBuilder()
                    .append(userGroupBranding.getUserGroupId(), other.userGroupBranding.getUserGroupId())
                    .append(userGroupBranding.getBrandingId(), other.userGroupBranding.getBrandingId())
                    .isEquals();
        }
    }

     /* (non-Javadoc)
     * @see com.eldanex.server.common.entity.TeamsEntity#hashCode()
     */
     public int hashCode() {
         if (userGroupBranding == null) {
             return 0;
         } else {
            // Seed 31 and multiplier 11 are both odd, as HashCodeBuilder requires. Each append
            // multiplies the running total by 11 and adds the value's hash, and a null adds
            // nothing, so two null ids give 31*11*11 = 3751. Entities that are equal by the rule
            // above always get the same hash.
            HashCodeBuilder builder = new HashCodeBuilder(31, 11);
            return builder.append(userGroupBranding.getUserGroupId())
                          .append(userGroupBranding.getBrandingId())
                          .toHashCode();
         }
     }
 }
