/*
 * Binary tree node for a search expression. A node counts as an operator node when given a
 * non-empty operator string; otherwise it carries a search condition. Children are attached after
 * construction through the setters.
 */
package com.eldanex.server.search.util;

import com.eldanex.search.SearchCondition;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SearchTreeNode {

    private static final Log log = LogFactory.getLog(SearchTreeNode.class);

    private String m_operator;
    
    private boolean m_operatornode;
    
    private SearchCondition m_searchCondition;

    private SearchTreeNode m_lnode; // left node

    private SearchTreeNode m_rnode; // right node

    /**
     * Both children start null. The operator flag is set only for a non-null, non-empty operator,
     * and the condition is stored in every case.
     */
    public SearchTreeNode(String operator, SearchCondition condition) {

        this.m_operator = operator;
        this.m_operatornode = false;
        if (m_operator != null && m_operator.length() != 0) m_operatornode = true;

        this.m_searchCondition = condition;
        this.m_lnode = null;
        this.m_rnode = null;
    }

    public String getOperator() {

        return this.m_operator;
    }
    
    public boolean isOperatorNode() {
    
        return this.m_operatornode;
    }
    
    public SearchCondition getCondition() {

        return this.m_searchCondition;
    }

    public SearchTreeNode getLnode() {

        return this.m_lnode;
    }

    public void setLnode(SearchTreeNode node) {

        this.m_lnode = node;
    }

    public SearchTreeNode getRnode() {

        return this.m_rnode;
    }

    public void setRnode(SearchTreeNode node) {

        this.m_rnode = node;
    }
}
