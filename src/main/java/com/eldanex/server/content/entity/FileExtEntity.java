/*
 * Holds a file extension together with an identifier and a numeric legacy id. Setting a non-null
 * extension also replaces the identifier with one built from the extension string, so getId and
 * getEntityId follow the last extension set.
 */
package com.eldanex.server.content.entity;

import com.eldanex.content.FileExtension;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

public class FileExtEntity implements TeamsEntity
{
   private TeamsIdentifier _id;
   private long _legacyId;
   
   private FileExtension _fileExtension;

   public TeamsIdentifier getId()
   {
      return _id;
   }

   public void setId(TeamsIdentifier fileExtId)
   {
      _id = fileExtId;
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
    * @return the fileExtension
    */
   public FileExtension getFileExtension()
   {
      return _fileExtension;
   }

   /**
    * @param fileExtension the fileExtension to set
    */
   public void setFileExtension(FileExtension fileExtension)
   {
      _fileExtension = fileExtension;
      // A null extension clears the field but keeps the previous identifier.
      if (fileExtension != null) {
          _id = new TeamsIdentifier(fileExtension.getExtension());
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
