/*
 * Every value is stored as given by its setter, and none is computed from another. fullName,
 * firstName and lastName are three independent fields, as are roleId and roleName. Boxed roleId
 * and statusId read back null until set, while the primitive isAdmin starts false. Dates are kept
 * by reference, so the caller's Date object is shared with this entity.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

/**
 * A user of a Creative Review and the metadata associating them with it.
 */
public class CreativeReviewUserEntity implements TeamsEntity, Serializable {

    private TeamsIdentifier _creativeReviewId;
    private UserIdentifier _userId;
    /**
     * Numeric role id; the matching display text lives in _roleName and has its own setter.
     */
    private Integer _roleId;
    /**
     * Start and due dates belong to this user's part in the review and are separate from the job's
     * own dueDate field.
     */
    private Date _startDate;
    private Date _dueDate;
    private Integer _statusId;
    /**
     * Full name is not built from _firstName and _lastName; each must be set on its own.
     */
    private String _fullName;
    private boolean _isAdmin;
    private String _firstName;
    private String _lastName;
    private String _roleName;

    public CreativeReviewUserEntity() {
    }

    public void setCreativeReviewId(TeamsIdentifier crId) {
        _creativeReviewId = crId;
    }
    
    public TeamsIdentifier getCreativeReviewId() {
        return _creativeReviewId;
    }

    public void setUserId(UserIdentifier userId) {
        _userId = userId;
    }

    public UserIdentifier getUserId() {
        return _userId;
    }

    public void setRoleId(Integer roleId) {
        _roleId = roleId;
    }

    public Integer getRoleId() {
        return _roleId;
    }

    public void setStatusId(Integer statusId) {
        _statusId = statusId;
    }

    public Integer getStatusId() {
        return _statusId;
    }

    public void setStartDate(Date date) {
        _startDate = date;
    }

    public Date getStartDate() {
        return _startDate;
    }

    public void setDueDate(Date date) {
        _dueDate = date;
    }

    public Date getDueDate() {
        return _dueDate;
    }
      
    @Override
    public TeamsIdentifier getEntityId() {
        // Returns null instead of a TeamsIdentifier; the review and user ids are read through
        // their own getters.
        return null;
    }

    public void setIsAdmin(boolean isAdmin) {
        _isAdmin = isAdmin;
    }
    
    /**
     * Named getIsAdmin, the counterpart of setIsAdmin, rather than isAdmin.
     */
    public boolean getIsAdmin() {
        return _isAdmin;
    }
    
    public void setFullName(String fullName) {
        _fullName = fullName;
    }
    
    public String getFullName() {
        return _fullName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }
    
    public String getFirstName() {
        return _firstName;
    }
    
    public void setLastName(String lastName) {
        _lastName = lastName;
    }
    
    public String getLastName() {
        return _lastName;
    }

    public String getRoleName() {
        return _roleName;
    }

    public void setRoleName(String roleName) {
        _roleName = roleName;
    }
}
