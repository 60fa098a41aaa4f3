/*
 * Parse-tree node for a binary NOT expression; jjtAccept hands it to the visitor's ASTBinaryNotExp
 * overload, and both constructors defer to SimpleNode.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTBinaryNotExp extends SimpleNode {
  public ASTBinaryNotExp(int id) {
    super(id);
  }

  public ASTBinaryNotExp(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
