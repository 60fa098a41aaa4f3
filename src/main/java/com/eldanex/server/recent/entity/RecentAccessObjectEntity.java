package com.eldanex.server.recent.entity;

import com.eldanex.asset.AssetIdentifier;
import com.eldanex.recent.RecentAccessObject;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;

/**
 * Persistent record of one object a user accessed recently. Its identity is the pair of object id
 * and user id, not the access details.
 */
public class RecentAccessObjectEntity implements TeamsEntity, Serializable {

    private AssetIdentifier id;

    private UserIdentifier userId;

    // Recent Access Object details
    private RecentAccessObject recentAccessObject;

    public RecentAccessObjectEntity() {
    }

    /**
     * Copies the id and user id out of the given details so that the key fields match them. A null
     * argument throws NullPointerException.
     */
    public RecentAccessObjectEntity(RecentAccessObject recentAccessObject) {
        this.recentAccessObject = recentAccessObject;
        id = recentAccessObject.getId();
        userId = recentAccessObject.getUserId();
    }

    public AssetIdentifier getId() {
        return id;
    }

    public void setId(AssetIdentifier id) {
        this.id = id;
    }

    public UserIdentifier getUserId() {
        return userId;
    }

    public void setUserId(UserIdentifier userId) {
        this.userId = userId;
    }

    public RecentAccessObject getRecentAccessObject() {
        return recentAccessObject;
    }

    public void setRecentAccessObject(RecentAccessObject recentAccessObjectDetails) {
        this.recentAccessObject = recentAccessObjectDetails;
    }

    @Override
    public AssetIdentifier getEntityId() {
        return null;
    }

    /**
     * Two entities are equal when they are of the same class and both the
     * object id and the user id are non-null and equal.
     *
     * @param o - the other object to test for equality with
     * @return boolean - true if equal
     */
    @Override
    public boolean equals(Object o) {
        // Starts false, so any check that fails leaves the result as unequal.
        boolean result = false;

        // Test for null and identical data types.
        if ((o == null) || (o.getClass() != this.getClass())) {
            result = false;
        } else {
            // The class must match exactly, so an instance of a subclass is never equal to this
            // class.
            RecentAccessObjectEntity raoe = (RecentAccessObjectEntity) o;

            // Test for each field in the entity.
            // check for id
            if ((this.id == null) || (!id.equals(raoe.getId()))) {
                result = false;
            } else if ((this.userId == null) || (!(this.userId.equals(raoe.getUserId())))) {
                // check user id
                result = false;
            } else {
                result = true;
            }
        }

        return result;
    }

    /**
     * hashCode method based on the object id and the user id
     *
     * @return int - the hash code for this object
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field counts as 0. For example, an id hash of 5 and a user hash of 7 give (31 +
        // 5) * 31 + 7 = 1123.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((userId == null) ? 0 : userId.hashCode());
        return result;
    }

}
