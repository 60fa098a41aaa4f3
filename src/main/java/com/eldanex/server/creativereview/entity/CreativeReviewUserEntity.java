/*
 * Describes one user's part in a creative review: role, status, start, due and complete dates,
 * admin flag and name parts. The review id and user id form its identity for equals and hashCode,
 * so changing role, status or dates leaves a stored entry findable. setDueDate is the only setter
 * that changes its input: it moves a due date to the last second of its day.
 */
package com.eldanex.server.creativereview.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserIdentifier;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class CreativeReviewUserEntity implements TeamsEntity, Serializable
{
    private TeamsIdentifier     _creativeReviewId;   
    private UserIdentifier      _userId;
    /**
     * Boxed codes that stay null until set; nothing in this class gives their meanings.
     */
    private Integer             _roleId;
    private Date                _startDate;
    private Date                _dueDate;
    private Date                _completeDate;
    private Integer             _statusId;
    /**
     * Full, first and last names are stored separately, and nothing here builds the full name from
     * the parts.
     */
    private String             _fullName;
    /**
     * Defaults to false until setIsAdmin is called.
     */
    private boolean            _isAdmin;
    private String             _firstName;
    private String             _lastName;
    private String             _roleName;


    public void setCreativeReviewId( TeamsIdentifier crId )
    {
        _creativeReviewId = crId;
    }
    
    
    public TeamsIdentifier getCreativeReviewId()
    {
        return _creativeReviewId;
    }
    
    
    public void setUserId( UserIdentifier userId )
    {
        _userId = userId;
    }
    
    
    public UserIdentifier getUserId()
    {
        return _userId;
    }

    
    public void setRoleId( Integer roleId )
    {
        _roleId = roleId;
    }
    
    
    public Integer getRoleId()
    {
        return _roleId;
    }


    public void setStatusId( Integer statusId )
    {
        _statusId = statusId;
    }


    public Integer getStatusId()
    {
        return _statusId;
    }

    
    public void setStartDate( Date date )
    {
        _startDate = date;
    }


    public Date getStartDate()
    {
        return _startDate;
    }

    
    /**
     * Moves a non-null date to 23:59:59 of the same calendar day, so the stored due time falls at
     * the end of that day. An input at 14:15:30.250 is stored as 23:59:59.250 that day, because
     * milliseconds are left as they were. A null date is stored as null.
     */
    public void setDueDate( Date date )
    {
        if (date != null)
        {
            // Calendar.getInstance uses the default time zone and locale, so the same input can
            // land on a different instant under a different zone setting.
            Calendar dueDateCalendar = Calendar.getInstance();
            dueDateCalendar.setTime(date);
            dueDateCalendar.set(Calendar.HOUR_OF_DAY, 23);
            dueDateCalendar.set(Calendar.MINUTE, 59);
            dueDateCalendar.set(Calendar.SECOND, 59);
            date = dueDateCalendar.getTime();
        }
       
        _dueDate = date;
    }


    public Date getDueDate()
    {
        return _dueDate;
    }


    public void setCompleteDate( Date date )
    {
        _completeDate = date;
    }


    public Date getCompleteDate()
    {
        return _completeDate;
    }    

    
    public TeamsIdentifier getEntityId()
    {
        return null;
    }


    public void setIsAdmin( boolean isAdmin )
    {
        this._isAdmin = isAdmin;
    }


    public boolean getIsAdmin()
    {
        return _isAdmin;
    }


    public void setFullName( String fullName )
    {
        this._fullName = fullName;        
    }


    public String getFullName()
    {
        return _fullName;
    }

    
    public void setFirstName( String firstName )
    {
        this._firstName = firstName;
    }


    public String getFirstName()
    {
        return _firstName;
    }

    
    public void setLastName( String lastName )
    {
        this._lastName = lastName;
    }


    public String getLastName()
    {
        return _lastName;
    }


    public String getRoleName() {
		return _roleName;
	}


	public void setRoleName(String roleName) {
		this._roleName = roleName;
	}


	/**
	 * Requires the same runtime class and non-null matching review and user ids on this side.
	 * Role, status, dates and names are ignored, and an entity missing either id equals no object.
	 */
	public boolean equals(Object object)
    {
        boolean result = false;

        if( object == null || object.getClass() != getClass() )
        {
            result = false;
        }
        else
        {
            CreativeReviewUserEntity creativereviewuserentity = (CreativeReviewUserEntity)object;
            if( _creativeReviewId != null && 
                _creativeReviewId.equals(creativereviewuserentity.getCreativeReviewId()) && 
                  _userId != null && 
                  _userId.equals(creativereviewuserentity.getUserId()) )
                 result = true;
        }
        
        return result;
    }


    /**
     * Hashes only the two identity fields with the multiplier 31, counting a null as 0. With both
     * ids null the result is 961.
     */
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_creativeReviewId == null) ? 0 : _creativeReviewId.hashCode());
        result = prime * result + ((_userId == null) ? 0 : _userId.hashCode());
        return result;
    }

}
