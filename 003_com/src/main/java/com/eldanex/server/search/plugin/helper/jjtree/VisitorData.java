/*
 * Mutable state carried through a SolrQueryGeneratorVisitor walk: the field names each term is
 * expanded over, the work list that visits append query fragments to, and a flag that makes a bare
 * wildcard match everything. Lists are stored by reference, so the caller sees fragments added to
 * the work list it passed in.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

import java.util.List;

public class VisitorData 
{
  List<String> _fieldList;
  List<String> _workList;
  boolean _fieldListIncludesKeywordMetadata;
  
  public VisitorData(List<String> fieldList, List<String> workList, boolean fieldListIncludesKeywordMetadata)
  {
    _fieldList = fieldList; 
    _workList = workList;
    _fieldListIncludesKeywordMetadata = fieldListIncludesKeywordMetadata;
    return;
  }

  public List<String> getFieldList() {
    return _fieldList;
  }

  public void setFieldList(List<String> _fieldList) {
    this._fieldList = _fieldList;
  }

  public List<String> getWorkList() {
    return _workList;
  }

  public void setWorkList(List<String> _workList) {
    this._workList = _workList;
  }

  public boolean getFieldListIncludesKeywordMetadata() {
    return _fieldListIncludesKeywordMetadata;
  }

  public void setFieldListIncludesKeywordMetadata(boolean _fieldListIncludesKeywordMetadata) {
    this._fieldListIncludesKeywordMetadata = _fieldListIncludesKeywordMetadata;
  }
}
