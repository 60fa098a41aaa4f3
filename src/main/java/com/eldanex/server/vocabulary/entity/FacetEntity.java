/*
 * Mutable data holder for a facet record: its id, name, root node id, lock flag with locking user
 * and date, create and update audit fields, and a description. Apart from getEntityId, all members
 * are plain field accessors with no checks.
 */
package com.eldanex.server.vocabulary.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.Date;

public class FacetEntity implements TeamsEntity
{
   private Long _id = null;
   private String _name = null;
   private Long _rootNodeId = null;
   /**
    * The lock state is held as a String and is never interpreted in this class.
    */
   private String _isLocked = null;
   private String _lockUserId = null;
   private Date _lockDate = null;
   private String _createId = null;
   private Date _createDate = null;
   private String _updateId = null;
   private Date _updateDate = null;
   private String _description = null;

   public FacetEntity()
   {

   }
   /**
    * Assigns each argument to the field of the same position; nothing is validated or defaulted.
    */
   public FacetEntity(Long id, String name, Long rootNodeId, String locked, String lockUserId, Date lockDate,
                      String createId, Date createDate, String updateId, Date updateDate, String description)
   {
      this._id = id;
      this._name = name;
      this._rootNodeId = rootNodeId;
      this._isLocked = locked;
      this._lockUserId = lockUserId;
      this._lockDate = lockDate;
      this._createId = createId;
      this._createDate = createDate;
      this._updateId = updateId;
      this._updateDate = updateDate;
      this._description = description;
   }

   public Long getId()
   {
      return _id;
   }

   public void setId(Long id)
   {
      this._id = id;
   }

   public String getName()
   {
      return _name;
   }

   public void setName(String name)
   {
      this._name = name;
   }

   public Long getRootNodeId()
   {
      return _rootNodeId;
   }

   public void setRootNodeId(Long rootNodeId)
   {
      this._rootNodeId = rootNodeId;
   }

   /**
    * Both getLocked/setLocked and getIsLocked/setIsLocked read and write the same field, so a
    * value set through either pair is seen by both getters.
    */
   public String getLocked()
   {
      return _isLocked;
   }

   public void setLocked(String locked)
   {
      this._isLocked = locked;
   }

   public String getIsLocked() 
   { 
    return _isLocked; 
   } 

   public void setIsLocked(String isLocked)
   {
      this._isLocked = isLocked;
   }

   public String getLockUserId()
   {
      return _lockUserId;
   }

   public void setLockUserId(String lockUserId)
   {
      this._lockUserId = lockUserId;
   }

   public Date getLockDate()
   {
      return _lockDate;
   }

   public void setLockDate(Date lockDate)
   {
      this._lockDate = lockDate;
   }

   public String getCreateId()
   {
      return _createId;
   }

   public void setCreateId(String createId)
   {
      this._createId = createId;
   }

   public Date getCreateDate()
   {
      return _createDate;
   }

   public void setCreateDate(Date createDate)
   {
      this._createDate = createDate;
   }

   public String getUpdateId()
   {
      return _updateId;
   }

   public void setUpdateId(String updateId)
   {
      this._updateId = updateId;
   }

   public Date getUpdateDate()
   {
      return _updateDate;
   }

   public void setUpdateDate(Date updateDate)
   {
      this._updateDate = updateDate;
   }

   public String getDescription()
   {
      return _description;
   }

   public void setDescription(String description)
   {
      this._description = description;
   }

   /**
    * Wraps the numeric id, so an id of 42 gives a TeamsNumberIdentifier for 42; returns null when
    * no id has been set.
    */
   public TeamsIdentifier getEntityId()
   {
      if (_id!=null)
         return new TeamsNumberIdentifier(_id);
      else
         return null;
   }

}
