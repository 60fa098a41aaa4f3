/*
 * Parse-tree node for a wildcard term; the visitor normalizes and escapes it, then searches the
 * unstemmed fields.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTWildTerm extends SimpleNode {
  public ASTWildTerm(int id) {
    super(id);
  }

  public ASTWildTerm(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
