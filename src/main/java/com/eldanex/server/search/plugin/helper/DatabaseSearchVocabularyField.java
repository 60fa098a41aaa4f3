/*
 * Search field that also records how a vocabulary term should match: exactly, narrower or broader,
 * with exact as the default.
 */
package com.eldanex.server.search.plugin.helper;

import com.eldanex.server.search.plugin.helper.DatabaseSearchConstants.MatchType;

public class DatabaseSearchVocabularyField extends DatabaseSearchField 
{
  public MatchType _matchType = MatchType.Exact;
    
  public DatabaseSearchVocabularyField() {
  }
  
  public MatchType getMatchType() {
    return _matchType;
  }
  
  public void setMatchType(MatchType matchType) {
    _matchType = matchType;
  }
}
