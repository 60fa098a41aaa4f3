/*
 * Holds a review job task as a Serializable entity and converts it to and from a ReviewJobTask.
 * populateEntityFromObject copies a task's fields in, while populateObjectFromEntity builds a new
 * ReviewJobTask and adds a ReviewJobSummary of the parent job only when setReviewJobEntity has
 * supplied a parent entity with a job. The task identity is stored as a string, which setId
 * mirrors into a TeamsIdentifier, and equality rests on that string alone.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJob;
import com.eldanex.reviewjob.ReviewJobConstants;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobPriority;
import com.eldanex.reviewjob.ReviewJobSummary;
import com.eldanex.reviewjob.ReviewJobTask;
import com.eldanex.reviewjob.ReviewJobTaskStatus;
import com.eldanex.reviewjob.ReviewJobTaskType;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

/**
 * Entity for <code>ReviewJobTask</code>
 */
public class ReviewJobTaskEntity
        implements TeamsEntity, Serializable {
    private String _id;
    /**
     * Derived from _id by setId and has no setter of its own, so it always reflects the id most
     * recently passed to setId.
     */
    private TeamsIdentifier _taskId;
    private TeamsIdentifier _reviewJobId;
    private String _name;
    private String _description;
    private ReviewJobTaskType _taskType;
    private ReviewJobTaskStatus _taskStatus;
    private ReviewJobPriority _priority;
    private Date _dueDate;
    private Date _createDate;
    private UserIdentifier _userId;
    /**
     * Defaults to false, so a new entity counts as not deleted until setIsDeleted or
     * populateEntityFromObject changes it.
     */
    private boolean _isDeleted = false;
    private TeamsIdentifier _thumbnailOriginalId;
    /**
     * Only set through setReviewJobEntity; populateEntityFromObject leaves it untouched, and
     * without it populateObjectFromEntity attaches no parent job information.
     */
    private ReviewJobEntity _parentJobEntity;

    /**
     * Constructor
     */
    public ReviewJobTaskEntity() {
    }

    /**
     * Sets both the string id and its TeamsIdentifier form in one step, keeping the two fields in
     * sync.
     */
    public void setId(String id) {
        this._id = id;
        this._taskId = new TeamsIdentifier(id);
    }

    public String getId() {
        return _id;
    }

    public TeamsIdentifier getTaskId() {
        return this._taskId;
    }

    public void setReviewJobId(TeamsIdentifier reviewJobId) {
        this._reviewJobId = reviewJobId;
    }

    public TeamsIdentifier getReviewJobId() {
        return this._reviewJobId;
    }

    @Override
    public TeamsIdentifier getEntityId() {
        return null;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public String getDescription() {
        return this._description;
    }

    public void setTaskType(ReviewJobTaskType taskType) {
        this._taskType = taskType;
    }

    public ReviewJobTaskType getTaskType() {
        return this._taskType;
    }

    public void setTaskStatus(ReviewJobTaskStatus status) {
        this._taskStatus = status;
    }

    public ReviewJobTaskStatus getTaskStatus() {
        return this._taskStatus;
    }

    public void setCreateDate(Date createDate) {
        this._createDate = createDate;
    }

    public Date getCreateDate() {
        return _createDate;
    }

    public void setDueDate(Date dueDate) {
        this._dueDate = dueDate;
    }

    public Date getDueDate() {
        return this._dueDate;
    }

    public void setUserId(UserIdentifier userId) {
        this._userId = userId;
    }

    public UserIdentifier getUserId() {
        return _userId;
    }

    public void setIsDeleted(boolean isDeleted) {
        this._isDeleted = isDeleted;
    }

    public boolean getIsDeleted() {
        return _isDeleted;
    }

    public void setName(String taskName) {
        this._name = taskName;
    }

    public String getName() {
        return this._name;
    }


    public void setPriority(ReviewJobPriority taskPriority) {
        this._priority = taskPriority;
    }

    public ReviewJobPriority getPriority() {
        return this._priority;
    }

    public void setThumbnailOriginalId(TeamsIdentifier thumbnailId) {
        this._thumbnailOriginalId = thumbnailId;
    }

    public TeamsIdentifier getThumbnailOriginalId() {
        return this._thumbnailOriginalId;
    }

    public void setReviewJobEntity(ReviewJobEntity jobEntity) {
        this._parentJobEntity = jobEntity;
    }

    public ReviewJobEntity getReviewJobEntity() {
        return this._parentJobEntity;
    }

    /**
     * Two entities are equal only when they are of exactly the same class and this entity's string
     * id is non-null and matches the other's, so an entity with a null id equals nothing, not even
     * itself.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;

        if (object != null &&
                object.getClass() == this.getClass()) {
            ReviewJobTaskEntity taskEntity = (ReviewJobTaskEntity) object;
            if (_id != null && _id.equals(taskEntity.getId())) {
                result = true;
            }
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each hash step multiplies the running value by 31 and adds a field hash, with null
        // fields adding 0. For example, with both fields null the result is 31 * (31 * 1 + 0) + 0
        // = 961.
        result = prime * result + ((_id == null) ? 0 : _id.hashCode());
        result = prime * result
                + ((_reviewJobId == null) ? 0 : _reviewJobId.hashCode());
        return result;
    }

    /**
     * Helper method that populates a entity object from a ReviewJobTask object.
     *
     * @param taskId Task TeamsIdentifier
     * @param task   ReviewJobTask object
     */
    public void populateEntityFromObject(TeamsIdentifier taskId, ReviewJobTask task) {
        // A null taskId still goes through setId, so both the string id and the derived identifier
        // are replaced rather than left at their previous values.
        if (taskId != null) {
            this.setId(taskId.asString());
        } else {
            this.setId(null);
        }
        // reviewer
        ReviewJobParticipant taskUser = task.getParticipant();
        // The user id is only overwritten when the task has a participant, so a task without one
        // leaves any earlier user id in place.
        if (taskUser != null) {
            this.setUserId(taskUser.getUserId());
        }
        this.setReviewJobId(task.getReviewJobId());
        this.setDueDate(task.getDueDate());
        this.setCreateDate(task.getCreateDate());
        this.setTaskStatus(task.getTaskStatus());
        this.setTaskType(task.getTaskType());
        this.setDescription(task.getDescription());
        this.setIsDeleted(task.getIsDeleted());
        this.setName(task.getName());
        this.setPriority(task.getPriority());
        this.setThumbnailOriginalId(task.getThumbnailOriginalId());
    }

    /**
     * Helper method that populates a ReviewJobTask object from this entity.
     */
    public ReviewJobTask populateObjectFromEntity() {
        // A fresh task and a fresh summary are built on every call, and the summary is attached
        // only if the parent checks below succeed.
        ReviewJobTask object = new ReviewJobTask();
        ReviewJobSummary parentObject = new ReviewJobSummary();
        ReviewJobEntity parentEntity = this.getReviewJobEntity();

        object.setId(this.getTaskId());
        object.setDueDate(this.getDueDate());
        object.setCreateDate(this.getCreateDate());
        object.setTaskStatus(this.getTaskStatus());
        object.setTaskType(this.getTaskType());
        object.setDescription(this.getDescription());
        object.setIsDeleted(this.getIsDeleted());
        object.setName(this.getName());
        object.setPriority(this.getPriority());
        object.setThumbnailOriginalId(this.getThumbnailOriginalId());
        object.setReviewJobId(this.getReviewJobId());
        // Parent information needs both a parent entity and a non-null ReviewJob inside it;
        // otherwise the returned task carries no parent job info.
        if (parentEntity != null) {
            ReviewJob parentJob = parentEntity.getReviewJob();
            if (parentJob != null) {
                // The summary id comes from this entity's own review job id rather than from the
                // parent job object.
                parentObject.setId(this.getReviewJobId());
                parentObject.setName(parentJob.getName());
                parentObject.setDescription(parentJob.getDescription());
                parentObject.setFolderName(parentJob.getFolderName());
                parentObject.setFolderId(parentJob.getFolderId());
                parentObject.setEnhancedReviews(parentJob.getEnhancedReviews());
                parentObject.setInitiatorUserId(parentJob.getInitiatorUserId());
                parentObject.setMode(parentJob.getMode());
                // The parent is marked active only when its status id equals STATUS_IN_PROGRESS.
                // Any other status, or a null status, results in false.
                if (parentJob.getStatus() != null && parentJob.getStatus().getId().equals(ReviewJobConstants.STATUS_IN_PROGRESS)) {
                    parentObject.setActive(true);
                } else {
                    parentObject.setActive(false);
                }
                object.setParentJobInfo(parentObject);
            }
        }
        return object;
    }
}
