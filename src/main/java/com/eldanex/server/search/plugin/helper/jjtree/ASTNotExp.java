/*
 * Parse-tree node for a NOT expression; the visitor prefixes every child after the first with a
 * minus.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTNotExp extends SimpleNode {
  public ASTNotExp(int id) {
    super(id);
  }

  public ASTNotExp(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
