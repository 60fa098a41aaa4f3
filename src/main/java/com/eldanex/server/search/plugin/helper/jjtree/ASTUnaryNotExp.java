/*
 * Parse-tree node for a unary NOT expression; jjtAccept hands it to the matching visitor overload,
 * and both constructors defer to SimpleNode.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTUnaryNotExp extends SimpleNode {
  public ASTUnaryNotExp(int id) {
    super(id);
  }

  public ASTUnaryNotExp(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
