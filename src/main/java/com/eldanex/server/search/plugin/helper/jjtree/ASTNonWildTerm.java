/*
 * Parse-tree node for a plain term; the visitor escapes it and searches the stemmed field
 * variants.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTNonWildTerm extends SimpleNode {
  public ASTNonWildTerm(int id) {
    super(id);
  }

  public ASTNonWildTerm(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
