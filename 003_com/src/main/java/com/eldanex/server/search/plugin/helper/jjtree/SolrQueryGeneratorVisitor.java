/*
 * Walks a parsed query tree and builds a Solr query string from it. Boolean nodes collect their
 * children's fragments in a fresh work list and join them inside parentheses with OR, AND or a
 * leading minus. Term nodes expand into one clause per field in the shared field list, and those
 * clauses are joined by OR. Each handler appends its fragment to the caller's VisitorData work
 * list and returns null, so the result is read from the work list after the walk, not from any
 * return value.
 */
package com.eldanex.server.search.plugin.helper.jjtree;

import com.eldanex.server.search.plugin.helper.SolrCommonHelper;
import com.ibm.icu.text.Normalizer;
import com.ibm.icu.text.Normalizer2;

import java.util.ArrayList;
import java.util.List;

public class SolrQueryGeneratorVisitor 
implements SolrPreprocessorVisitor
{
  /**
   * Loaded once from the classpath resource "/utr30.nrm" in compose mode, and used only to fold
   * wildcard terms before they are escaped.
   */
  private static final Normalizer2 normalizer = Normalizer2.getInstance(SolrQueryGeneratorVisitor.class.getResourceAsStream("/utr30.nrm"), "utr30", Normalizer2.Mode.COMPOSE);

  public SolrQueryGeneratorVisitor()
  {
  }

  @Override
  public Object visit(SimpleNode node, Object data) 
  {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTStartNode node, Object data) 
  {
    return node.childrenAccept(this, data);
  }

  @Override
  public Object visit(ASTOrExp node, Object data) 
  {
    return processBooleanNode(node, (VisitorData)data);
  }

  @Override
  public Object visit(ASTAndExp node, Object data)
  {
    return processBooleanNode(node, (VisitorData)data);
  }

  @Override
  public Object visit(ASTNotExp node, Object data) 
  {
    return processBooleanNode(node, (VisitorData)data);
  }

  @Override
  public Object visit(ASTQuotedString node, Object data) 
  {
    return processTextualNode(node, (VisitorData)data, false);
  }

  @Override
  public Object visit(ASTNonWildTerm node, Object data) 
  {
    return processTextualNode(node, (VisitorData)data, true);
  }
  
  @Override
  public Object visit(ASTWildTerm node, Object data)
  {
    return processTextualNode(node, (VisitorData)data, false);
  }

  @Override
  public Object visit(ASTNakedWildTerm node, Object data) 
  {
    return processNakedWildNode(node, (VisitorData)data);
  }
  
  private Object processBooleanNode(SimpleNode node, VisitorData data)
  {
    VisitorData subqueryData;
    StringBuffer subquery;
    List<String> childList;
    
    // Child fragments go into a new work list so that they can be joined here; the field list and
    // keyword flag are passed down unchanged.
    subqueryData = new VisitorData(data.getFieldList(), new ArrayList<String>(), data.getFieldListIncludesKeywordMetadata());
    node.childrenAccept(this, subqueryData);
    subquery = new StringBuffer();
    subquery.append("(");
    childList = subqueryData.getWorkList();
    // For example, an AND node with children a and b over field f gives "(f:(a) AND f:(b))". A NOT
    // node with children x and y gives "(x -y)", so every child after the first is excluded. One
    // child gives "(x)", and no children gives "()".
    for (int idx = 0; idx < childList.size(); idx++)
    {
      subquery.append(childList.get(idx));   
      if (idx < childList.size() -1)
      {
        if (node instanceof ASTOrExp)
        {
          subquery.append(" OR ");
        }
        else if (node instanceof ASTAndExp)
        {
          subquery.append(" AND ");
        }
        else
        {
          subquery.append(" -");
        }
      }
    }
    subquery.append(")");
    // The whole group becomes a single entry in the parent's list, which keeps nested groups
    // bracketed.
    data.getWorkList().add(subquery.toString());
    return null;
  }

  private Object processTextualNode(SimpleNode node, VisitorData data, boolean useStemmed)
  {
    StringBuffer solrQueryBuffer;
    List<String> fieldList;
    String fieldName;
    String nodeValue;
    
    solrQueryBuffer = new StringBuffer();
    fieldList = data.getFieldList();
    nodeValue = (String) node.jjtGetValue();
    // Quoted strings are neither normalized nor escaped, so their value goes into each clause as
    // it is.
    if (!(node instanceof ASTQuotedString))
    {
      if( node instanceof ASTWildTerm )
      {
        // The quickCheck call skips normalize when the text is already known to be normalized; a
        // result of MAYBE or NO triggers normalize.
        if( normalizer.quickCheck( nodeValue ) != Normalizer.YES )
        {
          nodeValue = normalizer.normalize( nodeValue );
        }
      }
      nodeValue = SolrCommonHelper.escapeQueryChars(nodeValue);
    }
    // Parentheses are added only when several field clauses are joined by OR.
    if (fieldList.size() > 1)
    {
      solrQueryBuffer.append("(");
    }
    for (int idx = 0; idx < fieldList.size(); idx++)
    {
      fieldName = fieldList.get(idx);
      solrQueryBuffer.append(fieldName);
      
      // Stemmed lookups use each field's "_stem" variant, except uoi_id. For example, fields title
      // and uoi_id with term cat give "(title_stem:(cat) OR uoi_id:(cat))".
      if (useStemmed && !"uoi_id".equals(fieldName)) {
        solrQueryBuffer.append("_stem");
      }
      
      solrQueryBuffer.append(":(");
      solrQueryBuffer.append(nodeValue);
      solrQueryBuffer.append(")");
      if (idx < fieldList.size() - 1)
      {
        solrQueryBuffer.append(" ");
        solrQueryBuffer.append("OR");
        solrQueryBuffer.append(" ");
      }
    }
    if (fieldList.size() > 1)
    {
      solrQueryBuffer.append(")");
    }
    data.getWorkList().add(solrQueryBuffer.toString());
    return null;
  }
  
  /**
   * Relies on knowledge of the field names for the "empty fields" that are present in the index.  For
   * any field that does not have an empty field variant, it just calls processTextualNode(), except
   * for uoi_id, which matches everything.
   */
  private Object processNakedWildNode(ASTNakedWildTerm node, VisitorData data) 
  {
    StringBuffer solrQueryBuffer;
    List<String> fieldList;
    String fieldName;
    
    solrQueryBuffer = new StringBuffer();
    // When keyword metadata is among the fields, a bare wildcard matches every document.
    if (data.getFieldListIncludesKeywordMetadata())
    {
      solrQueryBuffer.append("(*:*)");
      data.getWorkList().add(solrQueryBuffer.toString());
      return null;
    }
    fieldList = data.getFieldList();
    if (fieldList.size() > 1)
    {
      solrQueryBuffer.append("(");
    }
    for (int idx = 0; idx < fieldList.size(); idx++)
    {
      fieldName = fieldList.get(idx);
      // map the field to its "empty" variant
      if ("text_content".equals(fieldName))
      {
        solrQueryBuffer.append("text_content_empty");
      }
      else
      {
        int substringEnd;
        
        // "_key_text" is checked before "_text" so that "author_key_text" maps to "author_empty"
        // and not "author_key_empty", while "title_text" maps to "title_empty".
        substringEnd = fieldName.lastIndexOf("_key_text");
        if (substringEnd == -1)
        {
          substringEnd = fieldName.lastIndexOf("_text");
        }
        if (substringEnd == -1)
        {
          // Clauses already built for earlier fields are discarded in both branches. uoi_id
          // matches all documents, and any other unmapped field hands the whole node to
          // processTextualNode, which handles the full field list without stems.
          if ("uoi_id".equals(fieldName))
          {
            solrQueryBuffer.setLength(0);
            solrQueryBuffer.append("(*:*)");
            data.getWorkList().add(solrQueryBuffer.toString());
            return null;
          }
          return processTextualNode(node, data, false);
        }
        solrQueryBuffer.append(fieldName.substring(0, substringEnd));
        solrQueryBuffer.append("_empty");
      }
      // Each mapped field matches documents whose empty-variant field is false.
      solrQueryBuffer.append(":(false)");
      if (idx < fieldList.size() - 1)
      {
        solrQueryBuffer.append(" ");
        solrQueryBuffer.append("OR");
        solrQueryBuffer.append(" ");
      }
    }
    if (fieldList.size() > 1)
    {
      solrQueryBuffer.append(")");
    }
    data.getWorkList().add(solrQueryBuffer.toString());
    return null;
   }

}
