/*
 * Holds the enums that describe sort direction, join kind and vocabulary match kind for search
 * fields, plus SQL text for walking term hierarchies and for selecting the assets under a security
 * policy.
 */
package com.eldanex.server.search.plugin.helper;

public class DatabaseSearchConstants
{
  public enum SortOrder { Ascending, Descending   };
  public enum JoinType  { ANSIInnerJoin, ANSIOuterJoin  };
  public enum MatchType { NarrowerThan, BroaderThan, Exact  };
  
  /**
   * Oracle hierarchical query that starts at the parent bound to the single ? and follows 'BT/NT'
   * links downward, returning every child_node_id reached at any depth.
   */
  public final static String JDBC_SQL_NARROWER_THAN = "select child_node_id from (select * from hierarchies where word_relation = 'BT/NT')  " +
                                                       "connect by prior child_node_id = parent_node_id start with parent_node_id = ?";

  // SS Static iml of Oracle {Narrower Than} operator
  public final static String SS_JDBC_SQL_NARROWER_THAN = "WITH tree (id, pid) AS (SELECT child_node_id, parent_node_id"
      + " FROM hierarchies WHERE word_relation = 'BT/NT' AND parent_node_id = ?"
      + " UNION ALL SELECT child_node_id, parent_node_id FROM hierarchies h"
      + " INNER JOIN tree AS t ON t.id = h.parent_node_id WHERE word_relation = 'BT/NT' )"
      + " SELECT id child_node_id FROM tree";
  /**
   * Recursive common table expression that starts at the parent bound to ? and follows 'BT/NT'
   * links down; it ends after the WITH clause, so the caller must append a statement that reads
   * from tree.
   */
  public final static String SS_SQL_NARROWER_THAN_FOR_SINGLE_STATEMENT = "WITH tree (id, pid) AS (SELECT child_node_id, parent_node_id"
	  + " FROM hierarchies WHERE word_relation = 'BT/NT' AND parent_node_id = ?"
	  + " UNION ALL SELECT child_node_id, parent_node_id FROM hierarchies h"
	  + " INNER JOIN tree AS t ON t.id = h.parent_node_id WHERE word_relation = 'BT/NT' ) ";
  /**
   * The term id has to be bound to both ? marks, because an 'RT' row may store the term as either
   * child or parent; the union also drops duplicate ids.
   */
  public final static String JDBC_SQL_RELATED_TERMS = "select parent_node_id from hierarchies where word_relation = 'RT' and child_node_id = ? " +
                                                       " union select child_node_id from hierarchies where word_relation = 'RT' and parent_node_id = ?";
  
  /**
   * Parenthesised so it can be placed directly as a subquery; the ? takes the security policy id.
   */
  public final static String JDBC_SELECT_SECURITY_POLICIES = "(select uoi_id from SECURITY_POLICY_UOIS where SEC_POLICY_ID = ?)";
}
