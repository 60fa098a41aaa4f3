package com.eldanex.server.common.entity;

/**
 * Interface for defining an assigned entity. The goal is to be able to write generic
 * assignment handling code that applies to any two entities that have a third assignment
 * entity between them as a many-to-many relationship.
 * <p/>
 * This is an abstraction that represents an object that has an assignmentId and can return
 * information about the thing that is being assigned.
 */
public interface HibernateAssignment
{
    /**
     * The compound key joins the assigning entity to the assigned one.
     */
    HibernateAssignmentId getAssignmentId();

    void setAssignmentId(HibernateAssignmentId assignmentId);

    /**
     * The entity on the assigned side of the many-to-many link.
     */
    TeamsEntity getAssignedEntity();
}
