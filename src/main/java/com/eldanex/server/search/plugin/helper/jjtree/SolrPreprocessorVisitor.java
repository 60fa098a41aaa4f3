/*
 * Double-dispatch contract for walking the parse tree: each node's jjtAccept calls the overload
 * for its own class, passing an opaque data object through and returning whatever that overload
 * returns, with one overload per node class plus a SimpleNode one.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public
interface SolrPreprocessorVisitor {
  public Object visit(SimpleNode node, Object data);
  public Object visit(ASTStartNode node, Object data);
  public Object visit(ASTOrExp node, Object data);
  public Object visit(ASTAndExp node, Object data);
  public Object visit(ASTBinaryNotExp node, Object data);
  public Object visit(ASTUnaryNotExp node, Object data);
  public Object visit(ASTQuotedString node, Object data);
  public Object visit(ASTNonWildTerm node, Object data);
  public Object visit(ASTWildTerm node, Object data);
  public Object visit(ASTNakedWildTerm node, Object data);
  public Object visit(ASTSearchCondition node, Object data);
}
