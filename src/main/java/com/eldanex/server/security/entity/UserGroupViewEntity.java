package com.eldanex.server.security.entity;

import com.eldanex.security.UserGroup;

/**
 * Entity class for the user group view.
 * 
 *
 */
public class UserGroupViewEntity extends UserGroupEntity {

    /**
     * Constructor
     * 
     * @param ug The usergroup that this object represents
     */
    public UserGroupViewEntity(UserGroup ug) {
        // The view entity adds no state, so it behaves exactly like the group entity it extends.
        super(ug);
    }

    /**
     * Default constructor
     */
    public UserGroupViewEntity() {
    }
}
