/*
 * Parse-tree node for a bare wildcard; the visitor maps each field to its empty variant or matches
 * everything.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTNakedWildTerm extends SimpleNode {
  public ASTNakedWildTerm(int id) {
    super(id);
  }

  public ASTNakedWildTerm(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
