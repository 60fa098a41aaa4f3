/*
 * Carries the data of one creative review job: its id, name, folder, description, type, priority,
 * mode and status, and the dates and users tied to its creation, start, completion, close and
 * deletion. Each setter stores the reference it is given without copying it, so a Date that the
 * caller changes later changes this job too. The id can be passed to the constructor or set later
 * through setId, which is how CreativeReviewEntity keeps it equal to its own string id.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class CreativeReviewJobEntity implements TeamsEntity, Serializable {
    
    /*The id to represent this review */
    private TeamsIdentifier id;
    
    /*The name of the review*/
    private String name;
    
    /*The owner user id of this review*/
    private UserIdentifier ownerUserId;
    
    /*Name of the person who initiated this job.*/
    private String initiatorName;

    /**
     * Identifier of the reviewed item, kept separate from this job's own id.
     */
    private TeamsIdentifier reviewItemId;
    private String folderName;
    private String description;
    /**
     * Type, priority, status and mode are boxed Integers, so they read back null until set rather
     * than zero.
     */
    private Integer type;
    private Integer priority;
    
    /**
     * created, completed, dueDate, started and deleted are independent; no setter checks their
     * order against one another.
     */
    private Date created;
    private Date completed;
    private Date dueDate;
        
    /*This is the status of the Creative Review session.*/
    private Integer status;
    
    /*Voting or not*/
    private Integer mode;
    
    /**
     * Primitive, so a new job reads as not deleted (false) until setIsDeleted runs. The deleted
     * date and deleteUserId are set separately, and nothing here ties them to this flag.
     */
    private boolean isDeleted;
    private String closingComments;
    
    /**
     * closeUserId, deleteUserId and startUserId hold user identifiers, while startedUser and
     * initiatorName hold name strings. The two kinds are set independently, so an id and its name
     * are not derived from each other.
     */
    private UserIdentifier closeUserId;    
    private UserIdentifier deleteUserId;    
    private UserIdentifier startUserId;    
    private String startedUser;
 
    private Date started;
    private Date deleted;
   
    /**
     * Leaves every reference field null and isDeleted false; the id stays null until setId is
     * called.
     */
    public CreativeReviewJobEntity() {    
    }
    
    /**
     * Sets only the id; all other fields start null or false as in the no-argument constructor.
     */
    public CreativeReviewJobEntity(TeamsIdentifier id) {
        this.id = id;
    }
    
    public TeamsIdentifier getId() {
        return id;
    }
    
    public void setId(TeamsIdentifier id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public UserIdentifier getOwnerUserId() {
        return ownerUserId;
    }
    
    public void setOwnerUserId(UserIdentifier ownerUserId) {
        this.ownerUserId = ownerUserId;
    }
    
    public TeamsIdentifier getReviewItemId() {
        return reviewItemId;
    }

    public void setReviewItemId(TeamsIdentifier reviewItemId) {
        this.reviewItemId = reviewItemId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getType() {
        return type;
    }
    
    public void setType(Integer type) {
        this.type = type;
    }

    public Integer getPriority() {
        return priority;
    }
    
    public void setPriority(Integer priority) {
        this.priority = priority;
    }
        
    public Date getDueDate() {
        return dueDate;
    }
    
    
    public void setCreated(Date created) {
        this.created = created;
    }
    
    public Date getCreated() {
        return created;
    }

    public void setCompleted(Date completed) {
        this.completed = completed;
    }
    
    public Date getCompleted() {
        return completed;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }    
    
    public Integer getStatus() {
        return status;
    }
    
    public void setStatus(Integer status) {
        this.status = status;
    }

    public Integer getMode() {
        return mode;
    }
    
    public void setMode(Integer mode) {
        this.mode = mode;
    }

    /**
     * Accessor pair is named getIsDeleted and setIsDeleted rather than isDeleted.
     */
    public boolean getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }
    
    public String getClosingComments() {
        return closingComments;
    }
    
    public void setClosingComments(String closingComments) {
        this.closingComments = closingComments;
    }

    public UserIdentifier getCloseUserId() {
        return closeUserId;
    }

    public void setCloseUserId(UserIdentifier closeUserId) {
        this.closeUserId = closeUserId;
    }

    public UserIdentifier getDeleteUserId() {
        return deleteUserId;
    }

    public void setDeleteUserId(UserIdentifier deleteUserId) {
        this.deleteUserId = deleteUserId;
    }

    public UserIdentifier getStartUserId() {
        return startUserId;
    }

    public void setStartUserId(UserIdentifier startUserId) {
        this.startUserId = startUserId;
    }

    public void setStarted(Date started) {
        this.started = started;
    }

    public Date getStarted() {
        return started;
    }

    public void setDeleted(Date deleted) {
        this.deleted = deleted;
    }

    public Date getDeleted() {
        return deleted;
    }

    public String getStartedUser() {
        return startedUser;
    }

    public void setStartedUser(String fullName) {
        this.startedUser = fullName;
    }

    public String getFolderName() {
        return folderName;
    }
    
    public void setFolderName(String name) {
        this.folderName = name;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public void setInitiatorName(String fullName) {
        this.initiatorName = fullName;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        // Returns null, not the id field; read this job's identifier through getId.
        return null;
    }
}
