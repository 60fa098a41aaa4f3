package com.eldanex.server.usertype.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.usertype.UserType;

/**
 * Wrapper class to encapsulate usertype properties 
 *
 */
public class UserTypeEntity implements TeamsEntity
{
    private Long _id;
    
    private UserType _userType;
    
    /**
     * Returns the ID of the UserType
     * 
     * @return Long
     */
    public Long getId()
    {
        // Stays null until setId is called, so getEntityId reads the id from the wrapped UserType
        // instead.
        return _id; 
    }
    
    /**
     * Sets the ID of the UserType
     * 
     * @param id
     */
    public void setId(Long id)
    {
        _id = id;
        // Keeps the wrapped UserType's id in step with this entity's id; a null id would be
        // wrapped as it is.
        if (_userType != null)
        {
            _userType.setId(new TeamsNumberIdentifier(_id));
        }
    }
    
    /**
     * Returns the UserType object
     * 
     * @return UserType
     */
    public UserType getUserType()
    {
        return _userType; 
    }
    
    /**
     * Sets the UserType object on this entity
     * 
     * @param userType
     */
    public void setUserType(UserType userType)
    {
        _userType = userType;
        // Setters may run in either order, so whichever runs second copies the id onto the
        // UserType.
        if (_id != null && _userType != null)
        {
            _userType.setId(new TeamsNumberIdentifier(_id));
        }
    }
    
    /**
     * @see com.eldanex.server.common.entity.TeamsEntity#getEntityId()
     */
    @Override
    public TeamsIdentifier getEntityId()
    {
        // Returns null until a UserType with an id is set, so the entity has no identity before
        // then.
        if (_userType != null && _userType.getId() != null)
        {
            // The numeric identifier is turned into the string form that TeamsIdentifier takes.
            return new TeamsIdentifier(_userType.getId().toString());
        }
        else
        {
            return null;
        }
    }
    
}
