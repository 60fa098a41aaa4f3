/*
 * Numeric id for each parse-tree node kind, with jjtNodeName holding the name at the same index,
 * so JJTANDEXP (3) maps to "AndExp"; the ids and the array must stay in the same order.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public interface SolrPreprocessorTreeConstants
{
  public int JJTSTARTNODE = 0;
  public int JJTVOID = 1;
  public int JJTOREXP = 2;
  public int JJTANDEXP = 3;
  public int JJTBINARYNOTEXP = 4;
  public int JJTUNARYNOTEXP = 5;
  public int JJTQUOTEDSTRING = 6;
  public int JJTNONWILDTERM = 7;
  public int JJTWILDTERM = 8;
  public int JJTNAKEDWILDTERM = 9;
  public int JJTSEARCHCONDITION = 10;

  public String[] jjtNodeName = {
    "StartNode",
    "void",
    "OrExp",
    "AndExp",
    "BinaryNotExp",
    "UnaryNotExp",
    "QuotedString",
    "NonWildTerm",
    "WildTerm",
    "NakedWildTerm",
    "SearchCondition",
  };
}
