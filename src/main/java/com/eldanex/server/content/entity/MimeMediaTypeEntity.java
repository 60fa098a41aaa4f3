/*
 * Holds a MIME type together with an identifier and a numeric legacy id. Setting a non-null MIME
 * type also replaces the identifier with one built from its type name, so getId and getEntityId
 * follow the last type set.
 */
package com.eldanex.server.content.entity;

import com.eldanex.content.MimeType;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

public class MimeMediaTypeEntity implements TeamsEntity
{
   private TeamsIdentifier _id;
   private long _legacyId;
   
   private MimeType _mimeType;

   public TeamsIdentifier getId()
   {
      return _id;
   }

   public void setId(TeamsIdentifier mimeId)
   {
      _id = mimeId;
   }

   public long getLegacyId()
   {
      return _legacyId;
   }

   public void setLegacyId(long legacyId)
   {
      _legacyId = legacyId;
   }

   /**
    * @return the _mimeType
    */
   public MimeType getMimeType()
   {
      return _mimeType;
   }

   /**
    * @param mimeType the _mimeType to set
    */
   public void setMimeType(MimeType mimeType)
   {
      _mimeType = mimeType;
      // A null MIME type clears the field but keeps the previous identifier.
      if (mimeType != null) {
          _id = new TeamsIdentifier(mimeType.getMimeTypeName());
      }      
   }

   /**
    * Returns the same identifier as getId.
    */
   @Override
   public TeamsIdentifier getEntityId()
   {
      return _id;
   }   
}
