/*
 * Holds the contact details of a project's owner: the project id, first and last name, phone and
 * email. All five values are set only by the constructor and there are no setters, so an instance
 * never changes after it is built. Any argument may be null and is stored as given.
 */
package com.eldanex.server.workflow.legacy;

/**
 * This data structure contains fields related to a project owner.
 *
 */
public class ProjectOwner
{
    private String _projectId = null;
    private String _firstName = null;
    private String _lastName  = null;
    private String _phone     = null;
    private String _email     = null;

    public ProjectOwner( String projectId, String firstName, String lastName,
                         String phone, String email )
    {
        _projectId = projectId;
        _firstName = firstName;
        _lastName  = lastName;
        _phone     = phone;
        _email     = email;
    }

    public String getProjectId()
    {
        return _projectId;
    }

    public String getFirstName()
    {
        return _firstName;
    }

    public String getLastName()
    {
        return _lastName;
    }

    public String getPhone()
    {
        return _phone;
    }

    public String getEmail()
    {
        return _email;
    }

}
