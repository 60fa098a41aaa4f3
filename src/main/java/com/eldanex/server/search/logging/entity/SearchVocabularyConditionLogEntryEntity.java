/*
 * Exposes the fields of a SearchVocabularyCondition as flat properties of a search-condition log
 * entry, so the entity reads and writes straight through to the condition object held by its
 * parent class. Each accessor casts the parent's stored condition back to
 * SearchVocabularyCondition, so that condition must stay of that type or a ClassCastException
 * follows.
 */
package com.eldanex.server.search.logging.entity;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.entity.TeamsNumberIdentifier;
import com.eldanex.search.SearchVocabularyCondition;

public class SearchVocabularyConditionLogEntryEntity extends SearchConditionLogEntryEntity
{
  /**
   * Starts with a fresh empty condition so the setters below have an object to write into.
   */
  public SearchVocabularyConditionLogEntryEntity() 
  {
    SearchVocabularyCondition transferObject = new SearchVocabularyCondition();
    super.setSearchCondition(transferObject);
  }

  public SearchVocabularyConditionLogEntryEntity(SearchVocabularyCondition vocabularyCondition)
  {
    super.setSearchCondition(vocabularyCondition);
  }
  
  public Long getNodeId()
  {
    // The node id is held as a TeamsNumberIdentifier; this unwraps it to the raw Long, and
    // setNodeId wraps the given Long back into a new identifier.
    return ((SearchVocabularyCondition)super.getSearchCondition()).getNodeId().getTeamsNumberId();
  }

  public void setNodeId(Long nodeId)
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setNodeId(new TeamsNumberIdentifier(nodeId));
  }

  public boolean getShouldMatchRelatedTerms()
  {
    return ((SearchVocabularyCondition)super.getSearchCondition()).getShouldMatchRelatedTerms();
  }

  public void setShouldMatchRelatedTerms(boolean flag) throws BaseTeamsException
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setShouldMatchRelatedTerms(flag);
  }

  public boolean getShouldMatchNarrowerThan()
  {
    return ((SearchVocabularyCondition)super.getSearchCondition()).getShouldMatchNarrowerThan();
  }

  public void setShouldMatchNarrowerThan(boolean flag) throws BaseTeamsException
  {
    ((SearchVocabularyCondition)super.getSearchCondition()).setShouldMatchNarrowerThan(flag);
  }

}
