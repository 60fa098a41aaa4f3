package com.eldanex.server.common.entity;

/**
 * Variant of HibernateAssignmentId for the case where the id of the assigned
 * entity is a number.
 *
 * Behaves like the parent class in all aspects except it also stores the id as a Long.
 */
public class HibernateAssignmentWithNumberId extends HibernateAssignmentId
{
    /**
     * Kept alongside the string copy in the parent; the two must stay in step, which the setter
     * here ensures.
     */
    private Long _longIdOfAssignedEntity;

    protected HibernateAssignmentWithNumberId()
    {
    }

    /**
     * Constructor configured with a Long as the id
     *
     * @param entityId
     * @param longIdOfAssignedEntity id of the assigned entity specified as a number
     */
    public HibernateAssignmentWithNumberId(String entityId, Long longIdOfAssignedEntity)
    {
        // Throws NullPointerException for a null id. For example, 42L is stored as "42" in the
        // parent.
        super(entityId, longIdOfAssignedEntity.toString());
        _longIdOfAssignedEntity = longIdOfAssignedEntity;
    }

    /**
     * Conversion constructor that constructs a HibernateAssignmentWithNumberId using information
     * contained in a HibernateAssignmentId
     * @param id
     */
    public HibernateAssignmentWithNumberId(HibernateAssignmentId id)
    {
        super(id.getEntityId(), id.getIdOfAssignedEntity());

        // Parses the string id to a long; a non-numeric id causes a NumberFormatException
        _longIdOfAssignedEntity = Long.valueOf(id.getIdOfAssignedEntity());
    }

    /**
     * Returns the long id of the assigned entity
     * @return
     */
    protected Long getLongIdOfAssignedEntity()
    {
        return _longIdOfAssignedEntity;
    }

    /**
     * Sets the long id of the assigned entity
     * @param longIdOfAssignedEntity
     */
    protected void setLongIdOfAssignedEntity(Long longIdOfAssignedEntity)
    {
        this._longIdOfAssignedEntity = longIdOfAssignedEntity;
        // Store String representation in the superclass
        super.setIdOfAssignedEntity(_longIdOfAssignedEntity.toString());
    }
}
