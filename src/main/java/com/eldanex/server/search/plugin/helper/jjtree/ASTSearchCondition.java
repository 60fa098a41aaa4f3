/*
 * Parse-tree node holding a search condition; jjtAccept routes it to the visitor's
 * ASTSearchCondition overload, which then reads the node's value.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTSearchCondition extends SimpleNode {
  public ASTSearchCondition(int id) {
    super(id);
  }

  public ASTSearchCondition(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
