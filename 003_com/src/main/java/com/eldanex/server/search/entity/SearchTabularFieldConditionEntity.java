/*
 * Wraps a SearchTabularFieldCondition that is stored in the SearchConditionEntity base. It exposes
 * the condition's field, operator, value and parenthesis properties by casting the stored
 * condition and delegating to it. The condition sequence and metadata table id are kept only on
 * this entity and are not part of the wrapped condition. Every delegating accessor relies on the
 * base holding a SearchTabularFieldCondition, which both constructors put in place.
 */
package com.eldanex.server.search.entity;

import com.eldanex.entity.TeamsIdentifier;
import com.eldanex.search.SearchTabularFieldCondition;

public class SearchTabularFieldConditionEntity extends SearchConditionEntity 
{
  /**
   * Held only on this entity; nothing here copies it into the wrapped condition or reads it from
   * there.
   */
  private Long _conditionSequence = null;
  private TeamsIdentifier _metadataTableId = null;
  
  public SearchTabularFieldConditionEntity() 
  {
    // The no-argument form creates an empty condition so the casting accessors below have an
    // object to read and write.
    SearchTabularFieldCondition transferObject = new SearchTabularFieldCondition();
    super.setSearchCondition(transferObject);
  }
  
  public SearchTabularFieldConditionEntity(SearchTabularFieldCondition tabularFieldCondition) 
  {
    // Adopts the supplied condition as the backing object for every delegating accessor.
    super.setSearchCondition(tabularFieldCondition);
  }
  
  public TeamsIdentifier getMetadataFieldId() 
  {
    return ((SearchTabularFieldCondition)super.getSearchCondition()).getMetadataFieldId();
  }
  
  public void setMetadataFieldId(TeamsIdentifier metadataFieldId) 
  {
    ((SearchTabularFieldCondition)super.getSearchCondition()).setMetadataFieldId(metadataFieldId);
  }
  
  public TeamsIdentifier getRelationalOperatorId() 
  {
    return ((SearchTabularFieldCondition)super.getSearchCondition()).getRelationalOperatorId();
  }
  
  public void setRelationalOperatorId(TeamsIdentifier relationalOperatorId) 
  {
    ((SearchTabularFieldCondition)super.getSearchCondition()).setRelationalOperatorId(relationalOperatorId);
  }
  
  public String getValue() 
  {
    return ((SearchTabularFieldCondition)super.getSearchCondition()).getValue();
  }
  
  public void setValue(String value) 
  {
    ((SearchTabularFieldCondition)super.getSearchCondition()).setValue(value);
  }

  /**
   * The parenthesis accessors are overridden to cast the stored condition to the tabular type and
   * use that type's own paren properties.
   */
  @Override
  public String getLeftParen() 
  {
    return ((SearchTabularFieldCondition)super.getSearchCondition()).getLeftParen();
  }

  @Override
  public void setLeftParen(String leftParen) 
  {
    ((SearchTabularFieldCondition)super.getSearchCondition()).setLeftParen(leftParen);
  }

  @Override
  public String getRightParen() 
  {
    return ((SearchTabularFieldCondition)super.getSearchCondition()).getRightParen();
  }

  @Override
  public void setRightParen(String rightParen) 
  {
    ((SearchTabularFieldCondition)super.getSearchCondition()).setRightParen(rightParen);
  }

  /**
   * Sequence of this condition, kept on the entity rather than in the transfer object.
   */
  public Long getConditionSequence() 
  {
    return _conditionSequence;
  }

  public void setConditionSequence(Long conditionSequence) 
  {
    _conditionSequence = conditionSequence;
  }
  
  public TeamsIdentifier getMetadataTableId() 
  {
    return _metadataTableId;
  }

  public void setMetadataTableId(TeamsIdentifier metadataTableId) 
  {
    _metadataTableId = metadataTableId;
  } 
  
  
  
}
