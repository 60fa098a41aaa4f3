/*
 * Adapts a ContentInfo to the TeamsEntity contract, taking the entity id from the wrapped
 * ContentInfo. A string id can be held in the entity itself, and it is copied onto the ContentInfo
 * as a TeamsIdentifier whenever either one is set, so the two match whichever is assigned first.
 * Storage attributes are kept here as given, while the ContentInfo receives its own HashMap copy,
 * or null when the map is empty.
 */
package com.eldanex.server.content.entity;

import com.eldanex.common.util.CommonToStringStyle;
import com.eldanex.content.ContentInfo;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ContentInfoEntity implements TeamsEntity
{
   private static final Log log = LogFactory.getLog(ContentInfoEntity.class);
   
   private ContentInfo _contentInfo;
   
   private String _id;
   
   private Map _storageAttributesMap;
   
   protected ContentInfoEntity()
   {
      super();
   }
   
   public ContentInfoEntity(ContentInfo contentInfo)
   {
      super();
      
      _contentInfo = contentInfo;
   }
   
   public ContentInfo getContentInfo()
   {
      return _contentInfo;
   }
   
   public void setContentInfo(ContentInfo contentInfo)
   {
      _contentInfo = contentInfo;
      // Reapplies a stored id to the new ContentInfo so that an id set before the ContentInfo
      // arrives is not lost; with no id stored, the ContentInfo keeps its own id.
      if(_id != null)
      {
         _contentInfo.setId(new TeamsIdentifier(_id));
      }
   }
   
   public TeamsIdentifier getEntityId()
   {
      // Reads the id through the wrapped ContentInfo, so a ContentInfo must be set before this is
      // called.
      return _contentInfo.getId();
   }
   
   /**
    *@return the storageAttributesMap
    */
   public Map getStorageAttributesMap()
   {
      return _storageAttributesMap;
   }
   
   /**
    *@param storageAttributesMap the storageAttributesMap to set
    */
   public void setStorageAttributesMap(Map storageAttributesMap)
   {
      if(storageAttributesMap == null)
      {
         log.debug("No attributes");
      }
      else if(log.isDebugEnabled())
      {
         log.debug("Setting storage attributes to " + storageAttributesMap
                  + ":" + storageAttributesMap.getClass().getName());
      }
      _storageAttributesMap = storageAttributesMap;
      // Null and an empty map both clear the ContentInfo's attributes; otherwise the ContentInfo
      // gets a copy, so later changes to the caller's map do not reach it.
      if(storageAttributesMap == null || storageAttributesMap.isEmpty())
      {
         _contentInfo.setStorageAttributesMap(null);
      }
      else
      {
         _contentInfo.setStorageAttributesMap(new HashMap(storageAttributesMap));
      }
   }
   
   private void setId(String id)
   {
      _id = id;
      if(_contentInfo != null)
      {
         _contentInfo.setId(new TeamsIdentifier(id));
      }
   }
   
   private String getId()
   {
      return _id;
   }

   /**
    * @see java.lang.Object#toString()
    */
   public String toString()
   {
      return ToStringBuilder.reflectionToString(this, CommonToStringStyle.getStyle());
   }
}
