/*
 * Parse-tree node for an OR expression; jjtAccept dispatches to the visitor overload that joins
 * its children with OR.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTOrExp extends SimpleNode {
  public ASTOrExp(int id) {
    super(id);
  }

  public ASTOrExp(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
