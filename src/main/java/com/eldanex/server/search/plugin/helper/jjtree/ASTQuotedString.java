/*
 * Parse-tree node for a quoted string; the visitor puts its value unescaped into each field
 * clause.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
class ASTQuotedString extends SimpleNode {
  public ASTQuotedString(int id) {
    super(id);
  }

  public ASTQuotedString(SolrPreprocessor p, int id) {
    super(p, id);
  }


  /** Accept the visitor. **/
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data) {
    return visitor.visit(this, data);
  }
}
