/*
 * Carries the state shared while the query generator walks the tree: the fields each term is
 * searched in, the work list that collects query fragments, and two flags that change how terms
 * and naked wildcards are rendered. Boolean and NOT nodes create a new instance per subtree with a
 * fresh work list but the same field list and flags.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

import java.util.List;

public class VisitorData {
  /**
   * Both lists are kept by reference, so fragments added through getWorkList land in the list the
   * caller passed in.
   */
  List<String> _fieldList, _workList;
  boolean _fieldListIncludesKeywordMetadata;
  /**
   * Stays false when the three-argument constructor is used.
   */
  boolean _searchingNondefaultMultilingualField = false;

  public VisitorData(
      List<String> fieldList,
      List<String> workList,
      boolean fieldListIncludesKeywordMetadata) {
    _fieldList = fieldList;
    _workList = workList;
    _fieldListIncludesKeywordMetadata = fieldListIncludesKeywordMetadata;
   }

  public VisitorData(
      List<String> fieldList,
      List<String> workList,
      boolean fieldListIncludesKeywordMetadata,
      boolean searchingNondefaultMultilingualField) {
    _fieldList = fieldList;
    _workList = workList;
    _fieldListIncludesKeywordMetadata = fieldListIncludesKeywordMetadata;
    _searchingNondefaultMultilingualField = searchingNondefaultMultilingualField;
  }

  public List<String> getFieldList() {
    return _fieldList;
  }

  public void setFieldList(List<String> fieldList) {
    this._fieldList = fieldList;
  }

  public List<String> getWorkList() {
    return _workList;
  }

  public void setWorkList(List<String> workList) {
    this._workList = workList;
  }

  public boolean getFieldListIncludesKeywordMetadata() {
    return _fieldListIncludesKeywordMetadata;
  }

  public void setFieldListIncludesKeywordMetadata(boolean fieldListIncludesKeywordMetadata) {
    this._fieldListIncludesKeywordMetadata = fieldListIncludesKeywordMetadata;
  }

  public boolean getSearchingNondefaultMultilingualField() {
    return _searchingNondefaultMultilingualField;
  }

  public void setSearchingNondefaultMultilingualField(boolean searchingNondefaultMultilingualField) {
    this._searchingNondefaultMultilingualField = searchingNondefaultMultilingualField;
  }

}
