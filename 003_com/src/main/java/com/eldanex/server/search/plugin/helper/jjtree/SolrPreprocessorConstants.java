/*
 * Token kind numbers for the query lexer; tokenImage gives the printable form of each kind at the
 * same index, e.g. kind 11, AND_OP, prints as "AND", and kinds 1 to 4 are whitespace characters.
 * DEFAULT is lexical state 0.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

public interface SolrPreprocessorConstants {

  int EOF = 0;
  int WILDCARD = 5;
  int DOUBLEQUOTE = 6;
  int SEARCHCHAR = 7;
  int LEFT_PAREN = 8;
  int RIGHT_PAREN = 9;
  int NAKED_WILDCARD = 10;
  int AND_OP = 11;
  int OR_OP = 12;
  int NOT_OP = 13;
  int NONWILD_TERM = 14;
  int WILDCARD_TERM = 15;
  int QUOTED_STRING = 16;

  int DEFAULT = 0;

  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "<WILDCARD>",
    "\"\\\"\"",
    "<SEARCHCHAR>",
    "\"(\"",
    "\")\"",
    "\"*\"",
    "\"AND\"",
    "\"OR\"",
    "\"NOT\"",
    "<NONWILD_TERM>",
    "<WILDCARD_TERM>",
    "<QUOTED_STRING>",
  };

}
