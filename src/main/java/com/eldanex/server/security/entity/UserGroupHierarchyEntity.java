package com.eldanex.server.security.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.io.Serializable;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Entity class that maps and holds parent group and child group Ids  
 */
public class UserGroupHierarchyEntity implements TeamsEntity, Serializable {

    /** 
     * parent group id 
     */
    private Long parentGroupId = null;

    /**
     * child id 
     */
    private Long childGroupId = null;

    /**
     * Constructor
     * 
     * @param parentGroupId Parent group Id
     * @param childGroupId  Child group id
     */
    public UserGroupHierarchyEntity(Long parentGroupId, Long childGroupId) {
        // Either id may be null here; nothing checks that parent and child differ.
        this.childGroupId = childGroupId;
        this.parentGroupId = parentGroupId;
    }

    /**
     * Default constructor
     */
    public UserGroupHierarchyEntity() {
    }

    /**
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     */
    @Override
    public TeamsIdentifier getEntityId() {
        // Rows carry no single identifier of their own; the parent and child id pair is what tells
        // two rows apart.
        return null;
    }

    /**
     * Gets the parent group Id
     * 
     * @return The parent group Id
     */
    public Long getParentGroupId() {
        return parentGroupId;
    }

    /**
     * Sets the parent group Id
     * 
     * @param parentGroupId The parent group Id
     */
    public void setParentGroupId(Long parentGroupId) {
        this.parentGroupId = parentGroupId;
    }

    /**
     * Gets the child group id
     * 
     * @return  The child group id
     */
    public Long getChildGroupId() {
        return childGroupId;
    }

    /**
     * Sets the child group id
     * 
     * @param childGroupId  The child group id
     */
    public void setChildGroupId(Long childGroupId) {
        this.childGroupId = childGroupId;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        // The hash combines both ids, so it agrees with equals; two entities with the same parent
        // and child hash the same even when either id is null.
        return new HashCodeBuilder(27, 7).append(this.childGroupId).append(this.parentGroupId).toHashCode();
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof UserGroupHierarchyEntity)) {
            return false;
        }

        UserGroupHierarchyEntity other = (UserGroupHierarchyEntity) obj; 

        // Equality is by value on the id pair only, and null ids compare equal to null. A null
        // argument fails the instanceof check and gives false.
        if (Objects.equals(other.getChildGroupId(), this.getChildGroupId())
            && Objects.equals(other.getParentGroupId(), this.getParentGroupId())) {
            return true;
        }

        return false;
    }
}
