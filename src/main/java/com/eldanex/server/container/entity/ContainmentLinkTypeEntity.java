/*
 * Records one allowed link from a parent container type to a child container type, each referenced
 * by identifier, with its own identifier doubling as the entity id. The three fields are plain
 * values with accessors.
 */
package com.eldanex.server.container.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.server.common.entity.TeamsEntity;

/**
 * Mapping entity describing the connection from one container type to another.
 */
public class ContainmentLinkTypeEntity implements TeamsEntity {

  private TeamsIdentifier  id;
  private TeamsIdentifier  parent;
  private TeamsIdentifier  child;


  @Override
  public TeamsIdentifier getEntityId() {
    return id;
  }

  public TeamsIdentifier getId() {
    return id;
  }

  public void setId(TeamsIdentifier id) {
    this.id = id;
  }

  public TeamsIdentifier getParent() {
    return parent;
  }

  public void setParent(TeamsIdentifier parent) {
    this.parent = parent;
  }

  public TeamsIdentifier getChild() {
    return child;
  }

  public void setChild(TeamsIdentifier child) {
    this.child = child;
  }

}
