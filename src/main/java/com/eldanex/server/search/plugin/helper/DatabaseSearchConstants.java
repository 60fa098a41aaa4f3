/*
 * Holds enums for sort order, join type and term match type, plus SQL text for reading the
 * hierarchies table. The narrower-term queries walk 'BT/NT' rows down from the parent node bound
 * to their first placeholder, each in a different SQL form.
 */
package com.eldanex.server.search.plugin.helper;

public class DatabaseSearchConstants
{
    public enum SortOrder
    {
        Ascending, Descending;
    }

    public enum JoinType
    {
        ANSIInnerJoin, ANSIOuterJoin;
    }

    public enum MatchType
    {
        NarrowerThan, BroaderThan, Exact;
    }

    /**
     * Recursive common table expression: it starts from the direct children of the bound parent
     * and keeps adding the children of rows already found, so it returns every descendant but not
     * the parent itself.
     */
    public static final String JDBC_POSTGRES_SQL_NARROWER_THAN = "WITH RECURSIVE wr AS"+
            "(select btnt.child_node_id,btnt.parent_node_id "+
    		"from (select * from hierarchies where word_relation = 'BT/NT')as btnt "+
    		"where parent_node_id = ? "+
    		"union all "+
    		"select btnt.child_node_id,btnt.parent_node_id "+
    		"from (select * from hierarchies where word_relation = 'BT/NT')as btnt,wr "+
    		"where wr.child_node_id = btnt.parent_node_id) "+
    		"select child_node_id from wr";

    
    /**
     * The same descendant walk written with connect by prior instead of a recursive expression.
     */
    public static final String JDBC_SQL_NARROWER_THAN = "select child_node_id from "
            + "(select * from hierarchies where word_relation = 'BT/NT')  connect by prior child_node_id = parent_node_id start with parent_node_id = ?";

    public static final String SS_JDBC_SQL_NARROWER_THAN = "WITH tree (id, pid) AS (SELECT child_node_id, parent_node_id FROM hierarchies WHERE word_relation = 'BT/NT' AND parent_node_id = ? UNION ALL " 
    +"SELECT child_node_id, parent_node_id FROM hierarchies h INNER JOIN tree AS t ON t.id = h.parent_node_id WHERE word_relation = 'BT/NT' ) SELECT id child_node_id FROM tree";
    /**
     * Only the WITH clause, with no final select, so a caller can append its own statement that
     * reads tree.
     */
    public static final String SS_SQL_NARROWER_THAN_FOR_SINGLE_STATEMENT =
        "WITH tree (id, pid) AS (SELECT child_node_id, parent_node_id FROM hierarchies WHERE word_relation = 'BT/NT' AND parent_node_id = ? UNION ALL " 
        +"SELECT child_node_id, parent_node_id FROM hierarchies h INNER JOIN tree AS t ON t.id = h.parent_node_id WHERE word_relation = 'BT/NT' ) ";

    /**
     * Both placeholders take the same node id: RT rows are matched in either direction, and union
     * removes duplicates.
     */
    public static final String JDBC_SQL_RELATED_TERMS = "select parent_node_id from hierarchies where word_relation = 'RT' and child_node_id = ? "
            + " union select child_node_id from hierarchies where word_relation = 'RT' and parent_node_id = ?";

    /**
     * Parenthesized so it can be placed in a larger query as a subquery of uoi ids for the bound
     * policy id.
     */
    public static final String JDBC_SELECT_SECURITY_POLICIES = "(select uoi_id from SECURITY_POLICY_UOIS where SEC_POLICY_ID = ?)";

}
