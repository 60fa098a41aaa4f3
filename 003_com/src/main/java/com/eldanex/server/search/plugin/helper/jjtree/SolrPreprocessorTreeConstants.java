/*
 * Node-type ids for the parse tree; jjtNodeName holds each id's name at the same index, so
 * JJTANDEXP (3) maps to "AndExp" and JJTVOID (1) to "void".
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public interface SolrPreprocessorTreeConstants
{
  int JJTSTARTNODE = 0;
  int JJTVOID = 1;
  int JJTOREXP = 2;
  int JJTANDEXP = 3;
  int JJTNOTEXP = 4;
  int JJTQUOTEDSTRING = 5;
  int JJTNONWILDTERM = 6;
  int JJTWILDTERM = 7;
  int JJTNAKEDWILDTERM = 8;
  String[] jjtNodeName = {
      "StartNode",
      "void",
      "OrExp",
      "AndExp",
      "NotExp",
      "QuotedString",
      "NonWildTerm",
      "WildTerm",
      "NakedWildTerm",
  };
}
