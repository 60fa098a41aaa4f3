package com.eldanex.server.user.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;
import com.eldanex.user.UserDepartment;

/**
 * Hibernate entity class for user's department data
 */
public class UserDepartmentEntity implements TeamsEntity
{

    private UserDepartment department;

    /**
     * Starts with an empty UserDepartment so that Hibernate can call the column setters before
     * setDepartment is ever called.
     */
    public UserDepartmentEntity()
    {
        department = new UserDepartment();
    }

    /**
     * @return Returns the UserDepartment.
     */
    public UserDepartment getDepartment()
    {
        return department;
    }

    /**
     * @param department The UserDepartment to set
     */
    public void setDepartment(UserDepartment department)
    {
        this.department = department;
    }

    /**
     * @return Returns the code.
     */
    public String getCode()
    {
        return department.getCode();
    }

    /**
     * @param code The code to set.
     */
    public void setCode(String code)
    {
        department.setCode(code);
    }

    /**
     * @return Returns the name.
     */
    public String getName()
    {
        return department.getName();
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name)
    {
        department.setName(name);
    }

    /**
     * @return Returns the sequence.
     */
    public Integer getSequence()
    {
        return department.getSequence();
    }

    /**
     * @param sequence The sequence to set.
     */
    public void setSequence(Integer sequence)
    {
        department.setSequence(sequence);
    }

    /**
     * Return the TeamsIdentifier associated with the TeamsEntity
     */
    public TeamsIdentifier getEntityId()
    {
        return null;
    }


}
