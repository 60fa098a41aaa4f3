/*
 * Flattened storage form of a review task assignment. The assignee's participant fields are copied
 * into plain fields beside the task id, status and start and completion dates. On the way back
 * they are rebuilt into a detail that holds a nested participant. The two populate methods do the
 * conversions in each direction, and getEntityId gives no key.
 */
package com.eldanex.server.reviewjob.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.reviewjob.ReviewJobParticipant;
import com.eldanex.reviewjob.ReviewJobTaskAssignDetail;
import com.eldanex.reviewjob.ReviewJobTaskUserStatus;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Date;

public class ReviewJobTaskAssignDetailEntity implements TeamsEntity, Serializable
{
    /**
     * The task this assignment belongs to; when converting back it becomes the detail's task id.
     */
    private TeamsIdentifier _reviewJobTaskId = null;

    /**
     * This field and the three name fields below hold the assignee's participant data, flattened
     * out of the nested object.
     */
    private UserIdentifier  _userId          = null;
    private String          _fullName        = null;
    private String          _firstName       = null;
    private String          _lastName        = null;
    private ReviewJobTaskUserStatus       _assignedTaskStatus = null;
    private Date             _startDate      = null;
    private Date             _completedDate  = null;

    /**
     * Always returns null; the task id and user id are reachable only through their own getters.
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
        return null;
    }

    public TeamsIdentifier getReviewJobTaskId()
    {
        return _reviewJobTaskId;
    }

    public void setReviewJobTaskId( TeamsIdentifier reviewJobTaskId )
    {
        _reviewJobTaskId = reviewJobTaskId;
    }

    public UserIdentifier getUserId()
    {
        return _userId;
    }

    public void setUserId( UserIdentifier userId )
    {
        _userId = userId;
    }

    public String getFullName()
    {
        return _fullName;
    }

    public void setFullName( String fullName )
    {
        _fullName = fullName;
    }

    public String getFirstName()
    {
        return _firstName;
    }

    public void setFirstName( String firstName )
    {
        _firstName = firstName;
    }

    public String getLastName()
    {
        return _lastName;
    }

    public void setLastName( String lastName )
    {
        _lastName = lastName;
    }

    public ReviewJobTaskUserStatus getAssignedTaskStatus()
    {
        return _assignedTaskStatus;
    }

    public void setAssignedTaskStatus( ReviewJobTaskUserStatus assignedTaskStatus )
    {
        _assignedTaskStatus = assignedTaskStatus;
    }

    public Date getStartDate()
    {
        return _startDate;
    }
    
    public void setStartDate( Date startDate )
    {
        _startDate = startDate;
    }

    public Date getCompletedDate()
    {
        return _completedDate;
    }

    public void setCompletedDate( Date completedDate )
    {
        _completedDate = completedDate;
    }

    /**
     * The task id comes from the argument rather than the detail. Both detail and its assignee
     * must be non-null, because each assignee field is read through getTaskAssignee(). The status
     * and dates are copied as they are, so either date may be null.
     */
    public void populateEntityFromObject( TeamsIdentifier reviewJobTaskId, ReviewJobTaskAssignDetail detail )
    {
        this.setReviewJobTaskId( reviewJobTaskId );
        this.setUserId(detail.getTaskAssignee().getUserId());
        this.setFullName(detail.getTaskAssignee().getFullName());
        this.setFirstName(detail.getTaskAssignee().getFirstName());
        this.setLastName(detail.getTaskAssignee().getLastName());
        this.setCompletedDate(detail.getCompletedDate());
        this.setAssignedTaskStatus(detail.getAssignedTaskStatus());
        this.setStartDate(detail.getStartDate());
    }

    /**
     * Builds a new detail and participant on every call and copies each stored field back. The
     * task id comes from the entity field, which populateEntityFromObject took from its argument.
     */
    public ReviewJobTaskAssignDetail populateObjectFromEntity( )
    {
        ReviewJobTaskAssignDetail detail = new ReviewJobTaskAssignDetail();
        ReviewJobParticipant participant = new ReviewJobParticipant();
        detail.setTaskId(this.getReviewJobTaskId());
        detail.setTaskAssignee(participant);
        detail.setAssignedTaskStatus(this.getAssignedTaskStatus());
        detail.setCompletedDate(this.getCompletedDate());
        detail.setStartDate(this.getStartDate());
        participant.setUserId(this.getUserId());
        participant.setFullName(this.getFullName());
        participant.setFirstName(this.getFirstName());
        participant.setLastName(this.getLastName());

        return detail;
    }
}
