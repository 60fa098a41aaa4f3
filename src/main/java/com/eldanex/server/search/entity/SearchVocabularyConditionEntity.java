/*
 * Adapts a SearchVocabularyCondition transfer object into a search condition entity. The object is
 * stored through the inherited setSearchCondition, and every accessor here reads or writes that
 * stored object directly instead of keeping its own fields. The node id is unwrapped to a plain
 * Long on read and wrapped in a TeamsNumberIdentifier on write.
 */
package com.eldanex.server.search.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchVocabularyCondition;

public class SearchVocabularyConditionEntity extends SearchConditionEntity
{

  /**
   * Starts from an empty condition so the accessors below always have an object to delegate to.
   */
  public SearchVocabularyConditionEntity()
  {
    SearchVocabularyCondition transferObject = new SearchVocabularyCondition();
    super.setSearchCondition(transferObject);
  }
  
  public SearchVocabularyConditionEntity(SearchVocabularyCondition vocabularyCondition)
  {
    super.setSearchCondition(vocabularyCondition);
  }
  
  /**
   * The stored condition must already hold a node id, because getTeamsNumberId is called on it
   * directly.
   */
  public Long getNodeId() 
  {
    return ((SearchVocabularyCondition)super.getSearchCondition()).getNodeId().getTeamsNumberId();
  }
  
  /**
   * Wraps the raw id before storing it; for example, 42 is stored as new
   * TeamsNumberIdentifier(42).
   */
  public void setNodeId(Long nodeId)
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setNodeId(new TeamsNumberIdentifier(nodeId));
  }
  
  public boolean getShouldMatchRelatedTerms() 
  {
    return ((SearchVocabularyCondition)super.getSearchCondition()).getShouldMatchRelatedTerms();
  }

  public void setShouldMatchRelatedTerms(boolean shouldMatchRelatedTerms) throws BaseTeamsException 
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setShouldMatchRelatedTerms(shouldMatchRelatedTerms);
  }

  public boolean getShouldMatchNarrowerThan() 
  {
    return ((SearchVocabularyCondition)super.getSearchCondition()).getShouldMatchNarrowerThan();
  }

  public void setShouldMatchNarrowerThan(boolean shouldMatchNarrowerThan) throws BaseTeamsException 
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setShouldMatchNarrowerThan(shouldMatchNarrowerThan);
  }

  /**
   * The paren overrides keep grouping text on the wrapped condition, so it travels with the
   * transfer object rather than with the entity.
   */
  @Override
  public String getLeftParen() 
  {
    return ((SearchVocabularyCondition)super.getSearchCondition()).getLeftParen();
  }

  @Override
  public void setLeftParen(String leftParen) 
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setLeftParen(leftParen);
  }

  @Override
  public String getRightParen() 
  {
    return ((SearchVocabularyCondition)super.getSearchCondition()).getRightParen();
  }

  @Override
  public void setRightParen(String rightParen) 
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setRightParen(rightParen);
  }
  
}
