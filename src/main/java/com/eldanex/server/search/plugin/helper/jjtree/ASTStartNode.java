/*
 * Root parse-tree node; the visitor simply visits its children in order, passing the same data to
 * each.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTStartNode extends SimpleNode {
  public ASTStartNode(int id) {
    super(id);
  }

  public ASTStartNode(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
