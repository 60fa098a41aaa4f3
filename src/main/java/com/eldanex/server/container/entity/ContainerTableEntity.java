/*
 * Holds the stored state of one container instance: its string id, the id and loaded entity of its
 * container type, a sequence counter, the tree it belongs to and a default property template id.
 * The fields are plain values set and read through accessors, and getEntityId exposes the string
 * id as an identifier.
 */
package com.eldanex.server.container.entity;

import com.eldanex.container.NestedTreeUtils;
import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * An instance of a container normally corresponds to the actual location of an asset.
 * For example: A ContainerType could be /FileGroup/Subproject/Project. An instance of this may be /FileGroup/Wells/104.
 */

public class ContainerTableEntity implements TeamsEntity
{

   private String         id;
   private TeamsIdentifier containerTypeId;
   private int maxSeqNum;
   private ContainerTypeEntity containerType;
   /**
    * Containers start in the public tree unless setTreeId assigns another one.
    */
   private TeamsIdentifier treeId =  NestedTreeUtils.PUBLIC_TREE_ID;
   private TeamsIdentifier defaultPropertyTemplateId;

    @Override
    public TeamsIdentifier getEntityId()
    {
        // Builds a fresh identifier from the stored string on each call rather than keeping one.
        return new TeamsIdentifier(id);
    }

   public String getId()
   {
      return id;
   }
   public void setId(String id)
   {
      this.id = id;
   }
   /**
    * Stores only the identifier's string form; a null argument throws NullPointerException.
    */
   public void setId(TeamsIdentifier teamsId)
   {
      this.id = teamsId.asString();
   }
   public TeamsIdentifier getContainerTypeId()
   {
      return containerTypeId;
   }
   public void setContainerTypeId(TeamsIdentifier containerTypeId)
   {
      this.containerTypeId = containerTypeId;
   }
   public int getMaxSeqNum()
   {
      return maxSeqNum;
   }
   public void setMaxSeqNum(int maxSeqNum)
   {
      this.maxSeqNum = maxSeqNum;
   }
   public ContainerTypeEntity getContainerType()
   {
      return containerType;
   }
   public void setContainerType(ContainerTypeEntity containerType)
   {
      this.containerType = containerType;
   }

   public TeamsIdentifier getTreeId() {
      return treeId;
   }

   public void setTreeId(TeamsIdentifier treeId) {
      this.treeId = treeId;
   }

   public TeamsIdentifier getDefaultPropertyTemplateId() {
      return defaultPropertyTemplateId;
   }

   public void setDefaultPropertyTemplateId(TeamsIdentifier defaultPropertyTemplateId) {
      this.defaultPropertyTemplateId = defaultPropertyTemplateId;
   }
}
