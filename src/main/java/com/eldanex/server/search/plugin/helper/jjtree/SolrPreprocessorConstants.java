package com.eldanex.server.search.plugin.helper.jjtree;

/**
 * Token literal values and constants.
 */
public interface SolrPreprocessorConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int WILDCARD = 5;
  /** RegularExpression Id. */
  int DOUBLEQUOTE = 6;
  /** RegularExpression Id. */
  int SEARCHCHAR = 7;
  /** RegularExpression Id. */
  int CONDITIONCHAR = 8;
  /** RegularExpression Id. */
  int LEFT_PAREN = 9;
  /** RegularExpression Id. */
  int RIGHT_PAREN = 10;
  /** RegularExpression Id. */
  int START_OF_CONDITION = 11;
  /** RegularExpression Id. */
  int END_OF_CONDITION = 12;
  /** RegularExpression Id. */
  int NAKED_WILDCARD = 13;
  /** RegularExpression Id. */
  int AND_OP = 14;
  /** RegularExpression Id. */
  int OR_OP = 15;
  /** RegularExpression Id. */
  int NOT_OP = 16;
  /** RegularExpression Id. */
  int SEARCH_CONDITION = 17;
  /** RegularExpression Id. */
  int NONWILD_TERM = 18;
  /** RegularExpression Id. */
  int WILDCARD_TERM = 19;
  /** RegularExpression Id. */
  int QUOTED_STRING = 20;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
     "<EOF>",
     "\" \"",
     "\"\\t\"",
     "\"\\n\"",
     "\"\\r\"",
     "<WILDCARD>",
     "\"\\\"\"",
     "<SEARCHCHAR>",
     "<CONDITIONCHAR>",
     "\"(\"",
     "\")\"",
     "\"\\u0002\"",
     "\"\\u0003\"",
     "\"*\"",
     "\"AND\"",
     "\"OR\"",
     "\"NOT\"",
     "<SEARCH_CONDITION>",
     "<NONWILD_TERM>",
     "<WILDCARD_TERM>",
     "<QUOTED_STRING>",
  };

}
