/*
 * Turns the parse tree into a Solr query string. Each visit adds one query fragment for its node
 * to the VisitorData work list and returns null, so the result is carried in the list rather than
 * in return values. Boolean and NOT nodes first visit their children into a fresh work list that
 * keeps the parent's field list and flags, then wrap the collected fragments in parentheses joined
 * by OR, AND or " -". Text leaves emit field:(value) clauses OR-ed across the field list, naked
 * wildcards become "_empty" field conditions, and search conditions are copied through without
 * their delimiters.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

import com.eldanex.server.search.plugin.helper.SolrCommonHelper;

import java.util.ArrayList;
import java.util.List;

public
class SolrQueryGeneratorVisitor implements SolrPreprocessorVisitor{
  /*
   * In complex searches on anything but the default field, the data.workList starts out empty
   * and the data.fieldList contains a single field. After complex searches on the default field,
   * all bets are off.
   */

  public
  SolrQueryGeneratorVisitor() {
  }

  /**
   * Generic node: its children are visited with the same data, and it adds no fragment of its own.
   */
  public Object visit(SimpleNode node, Object data) {
    return node.childrenAccept(this, data);
  }

  public Object visit(ASTStartNode node, Object data) {
    return node.childrenAccept(this, data);
  }

  public Object visit(ASTOrExp node, Object data) {
    return processBooleanNode(node, (VisitorData)data);
  }

  public Object visit(ASTAndExp node, Object data) {
    return processBooleanNode(node, (VisitorData)data);
  }

  public Object visit(ASTBinaryNotExp node, Object data) {
    return processBooleanNode(node, (VisitorData)data);
  }

  public Object visit(ASTUnaryNotExp node, Object data) {
    return processUnaryNode(node, (VisitorData)data);
  }

  public Object visit(ASTQuotedString node, Object data) {
    return processTextualNode(node, (VisitorData)data, false);
  }

  public Object visit(ASTNonWildTerm node, Object data) {
    return processTextualNode(node, (VisitorData)data, true);
  }

  public Object visit(ASTWildTerm node, Object data) {
    return processTextualNode(node, (VisitorData)data, false);
  }

  public Object visit(ASTNakedWildTerm node, Object data) {
    return processNakedWildNode(node, (VisitorData)data);
  }

  public Object visit(ASTSearchCondition node, Object data) {
    return processSearchCondition(node, (VisitorData)data);
  }

  private Object processBooleanNode(
      SimpleNode node,
      VisitorData data) {
    // A fresh work list gathers only this node's child fragments so they can be joined here;
    // sharing the field list and flags keeps the children searching the same fields.
    VisitorData subqueryData = new VisitorData(
        data.getFieldList(),
        new ArrayList<String>(),
        data.getFieldListIncludesKeywordMetadata(),
        data.getSearchingNondefaultMultilingualField());
    node.childrenAccept(this, subqueryData);

    StringBuffer subquery = new StringBuffer();
    subquery.append("(");
    List<String> childList = subqueryData.getWorkList();
    // The separator goes only between fragments, so children A and B give "(A OR B)" under OrExp,
    // "(A AND B)" under AndExp and "(A -B)" under BinaryNotExp; three children under BinaryNotExp
    // give "(A -B -C)".
    for (int idx = 0; idx < childList.size(); idx ++) {
      subquery.append(childList.get(idx));
      if (idx < childList.size() - 1) {
        if (node instanceof ASTOrExp)
          subquery.append(" OR ");
        else if (node instanceof ASTAndExp)
            subquery.append(" AND ");
        else // ASTBinaryNotExp
          subquery.append(" -");
      }
    }
    subquery.append(")");
    // The whole parenthesised group becomes a single fragment in the parent's list.
    data.getWorkList().add(subquery.toString());

    return null;
  }

  /*
   * Builds "(<match-all condition> -<child query>)", i.e. everything the child does not match.
   */
  private Object processUnaryNode(
      SimpleNode node,
      VisitorData data) {
    VisitorData subqueryData = new VisitorData(
        data.getFieldList(),
        new ArrayList<String>(),
        data.getFieldListIncludesKeywordMetadata(),
        data.getSearchingNondefaultMultilingualField());
    node.childrenAccept(this, subqueryData);

    StringBuffer subquery = new StringBuffer();
    subquery.append("(");
    // Passing true yields "<field>_empty:(*)" conditions, or "(*:*)" for keyword metadata or
    // uoi_id; fields without a text extension also match everything.
    String matchAllQuery = generateNakedWildQueryString(data, true);
    subquery.append(matchAllQuery != null ? matchAllQuery : "(*:*)");
    subquery.append(" -");
    List<String> childList = subqueryData.getWorkList();
    // Only the first child fragment is used; if the child added none, get(0) throws
    // IndexOutOfBoundsException.
    subquery.append(childList.get(0));
    subquery.append(")");

    data.getWorkList().add(subquery.toString());
    return null;
  }

  private Object processTextualNode(
      SimpleNode node,
      VisitorData data,
      boolean useStemmed) {
    StringBuffer solrQueryBuffer = new StringBuffer();
    List<String> fieldList = data.getFieldList();
    // Quoted-string values are used as they are; the other term kinds pass through
    // SolrCommonHelper.escapeQueryChars first.
    String nodeValue = (String)node.jjtGetValue();
    if (!(node instanceof ASTQuotedString))
      nodeValue = SolrCommonHelper.escapeQueryChars(nodeValue);

    // Parentheses wrap the group only for several fields, so term cat gives "title:(cat)" for one
    // field and "(title:(cat) OR body:(cat))" for two; an empty field list yields an empty
    // fragment.
    if (fieldList.size() > 1)
      solrQueryBuffer.append("(");
    for (int idx = 0; idx < fieldList.size(); idx ++) {
      String fieldName = fieldList.get(idx);
      solrQueryBuffer.append(fieldName);
      // Non-wild terms (useStemmed) target the "_stem" variant of each field, so "body" gives
      // "body_stem:(cat)", except for uoi_id or when a non-default multilingual field is being
      // searched.
      if (useStemmed &&
          !"uoi_id".equals(fieldName) &&
          !data.getSearchingNondefaultMultilingualField())
        solrQueryBuffer.append("_stem");
      solrQueryBuffer.append(":(");
      solrQueryBuffer.append(nodeValue);
      solrQueryBuffer.append(")");
      if (idx < fieldList.size() - 1) {
        solrQueryBuffer.append(" ");
        solrQueryBuffer.append("OR");
        solrQueryBuffer.append(" ");
      }
    }
    if (fieldList.size() > 1)
      solrQueryBuffer.append(")");

    data.getWorkList().add(solrQueryBuffer.toString());
    return null;
  }

  /*
   * Falls back to a plain textual query when no empty-field condition can be built
   * for the searched fields.
   */
  private Object processNakedWildNode(ASTNakedWildTerm node, VisitorData data) {
    String solrQuery = generateNakedWildQueryString(data, false);

    if (solrQuery == null)
      return processTextualNode(node, data, false);

    data.getWorkList().add(solrQuery);
    return null;
  }

  private String generateNakedWildQueryString(
      VisitorData data,
      boolean unaryNot) {
    StringBuffer solrQueryBuffer = new StringBuffer();

    if (data.getFieldListIncludesKeywordMetadata()) {
      // No empty-field condition is added for keyword metadata; match everything
      solrQueryBuffer.append("(*:*)");
      return solrQueryBuffer.toString();
    }

    /*
     * Builds an OR of the "<field>_empty" conditions for the searched fields;
     * "text_content" maps to "text_content_empty".
     */
    List<String> fieldList = data.getFieldList();
    if (fieldList.size() > 1)
      solrQueryBuffer.append("(");

    for (int idx = 0; idx < fieldList.size(); idx ++) {
      String fieldName = fieldList.get(idx);
      if ("text_content".equals(fieldName)) {
        solrQueryBuffer.append("text_content_empty");
      } else {
        // "_key_text" is tried before "_text", so "tag_key_text" strips to "tag" rather than
        // "tag_key", and "title_text" gives "title_empty".
        int extensionIndex = fieldName.lastIndexOf("_key_text");
        if (extensionIndex == -1)
          extensionIndex = fieldName.lastIndexOf("_text");
        if (extensionIndex == -1) {
          // The field has no text extension.
          if ("uoi_id".equals(fieldName)) {
            // Conditions on uoi_id are disregarded; match everything.
            solrQueryBuffer = new StringBuffer();
            solrQueryBuffer.append("(*:*)");
            // Returning here also drops conditions already built for earlier fields and skips
            // later ones, so a single uoi_id makes the whole list match everything.
            return solrQueryBuffer.toString();
          } else {
            // Unsupported field; the caller falls back to a textual query.
            return null;
          }
        }
        solrQueryBuffer.append(fieldName.substring(0, extensionIndex));
        solrQueryBuffer.append("_empty");
      }
      // Fields title_text and text_content give "(title_empty:(false) OR
      // text_content_empty:(false))" for a naked wildcard, and the same with ":(*)" when called
      // for a unary NOT.
      if (unaryNot)
        solrQueryBuffer.append(":(*)");
      else
        solrQueryBuffer.append(":(false)");
      if (idx < fieldList.size() - 1) {
        solrQueryBuffer.append(" ");
        solrQueryBuffer.append("OR");
        solrQueryBuffer.append(" ");
      }
    }

    if (fieldList.size() > 1)
      solrQueryBuffer.append(")");

    return solrQueryBuffer.toString();
  }

  private Object processSearchCondition(ASTSearchCondition node, VisitorData data) {
    // Search conditions always come completely assembled, enclosed in \002, \003 characters
    String nodeValue = (String)node.jjtGetValue();
    // Dropping the first and last characters removes the delimiters; the text inside is added
    // verbatim, with no escaping or field prefix, and a value shorter than two characters makes
    // substring throw StringIndexOutOfBoundsException.
    String solrQuery = nodeValue.substring(1, nodeValue.length() - 1);
    data.getWorkList().add(solrQuery);

    return null;
  }
}
