package com.eldanex.server.search.plugin.helper.jjtree;

/**
 * Node of the search-text parse tree built by SolrPreprocessor (JJTree node contract).
 */
public interface Node {

  /** Called after the node has been made the current node. */
  public void jjtOpen();

  /** Called after all the child nodes have been added. */
  public void jjtClose();

  public void jjtSetParent(Node n);
  public Node jjtGetParent();

  /** Adds the node as child number i. */
  public void jjtAddChild(Node n, int i);

  /** Returns child number i (numbered from 0, left to right). */
  public Node jjtGetChild(int i);

  /** Returns the number of children. */
  public int jjtGetNumChildren();

  /** Accepts the visitor. */
  public Object jjtAccept(SolrPreprocessorVisitor visitor, Object data);
}
