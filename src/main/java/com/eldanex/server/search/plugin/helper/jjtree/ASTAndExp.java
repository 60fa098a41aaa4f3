/*
 * Parse-tree node for an AND expression; jjtAccept dispatches to the visitor overload that joins
 * its children with AND.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTAndExp extends SimpleNode {
  public ASTAndExp(int id) {
    super(id);
  }

  public ASTAndExp(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
