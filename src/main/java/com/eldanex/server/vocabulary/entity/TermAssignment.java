/*
 * Assignment record that ties an entity to a term through a composite HibernateAssignmentId made
 * of two string ids, with the linked TermEntity exposed as the assigned entity.
 */
package com.eldanex.server.vocabulary.entity;

import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.server.common.entity.HibernateAssignment;
import com.eldanex.server.common.entity.HibernateAssignmentId;
import com.eldanex.server.common.entity.TeamsEntity;

import org.apache.commons.lang.builder.ToStringBuilder;

public class TermAssignment implements HibernateAssignment
{
   private HibernateAssignmentId _assignmentId;
   private TermEntity  _termEntity;

   public TermAssignment()
   {

   }

   /**
    * The first argument becomes the entity id and the second the assigned entity id of the
    * composite key.
    */
   public TermAssignment(String entityId ,String assignedEntityId)
   {
      this.setAssignmentId(new HibernateAssignmentId(entityId, assignedEntityId));
   }

   public TermEntity getTermEntity()
   {
      return _termEntity;
   }

   public void setTermEntity(TermEntity termEntity)
   {
      _termEntity = termEntity;
   }

   public HibernateAssignmentId getAssignmentId() {
       return _assignmentId;
   }

   /**
    * Returns null until setTermEntity has been called.
    */
   public TeamsEntity getAssignedEntity()
   {
      return this.getTermEntity();
   }

   public void setAssignmentId(HibernateAssignmentId assignmentId)
   {
      _assignmentId = assignmentId;
   }

   /**
    * Reflection includes every field, so the output also contains the linked term entity.
    */
   public String toString() {
     return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
   }



}
