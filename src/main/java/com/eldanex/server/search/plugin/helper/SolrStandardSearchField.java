package com.eldanex.server.search.plugin.helper;

/**
 * The Class SolrStandardSearchField.
 */
public class SolrStandardSearchField extends SolrSearchField
{
    /** The solr field name. */
    private String _solrFieldName = null;
    
    /** The solr query string. */
    private String _solrQueryString = null;
    
    /**
     * Instantiates a new solr standard search field.
     */
    public SolrStandardSearchField()
    {
    }
    
    /**
     * Instantiates a new solr standard search field.
     *
     * @param solrFieldName the solr field name
     * @param solrQueryString the solr query string
     * @param leftParensCount the left parens count
     * @param rightParensCount the right parens count
     * @param connectingOperator the connecting operator
     */
    public SolrStandardSearchField(String solrFieldName, String solrQueryString, int leftParensCount, int rightParensCount,
                           String connectingOperator)
    {
        super(leftParensCount, rightParensCount, connectingOperator);
        _solrFieldName = solrFieldName;
        _solrQueryString = solrQueryString;
    }
    
    /**
     * Instantiates a new solr standard search field.
     *
     * @param solrFieldName the solr field name
     * @param solrQueryString the solr query string
     * @param leftParens the left parens
     * @param rightParens the right parens
     * @param connectingOperator the connecting operator
     */
    public SolrStandardSearchField(String solrFieldName, String solrQueryString, String leftParens, String rightParens,
                           String connectingOperator)
    {
        super(leftParens, rightParens, connectingOperator);
        _solrFieldName = solrFieldName;
        _solrQueryString = solrQueryString;
    }
    
    /**
     * Instantiates a new solr standard search field.
     *
     * @param solrFieldName the solr field name
     * @param solrQueryString the solr query string
     */
    public SolrStandardSearchField(String solrFieldName, String solrQueryString)
    {
        _solrFieldName = solrFieldName;
        _solrQueryString = solrQueryString;
    }
    
    /**
     * Gets the solr field name.
     *
     * @return the solr field name
     */
    public String getSolrFieldName()
    {
        return _solrFieldName;
    }
    
    /**
     * Sets the solr field name.
     *
     * @param solrFieldName the solr field name
     */
    public void setSolrFieldName(String solrFieldName)
    {
        _solrFieldName = solrFieldName;
    }
    
    /**
     * Gets the solr query string.
     *
     * @return the solr query string
     */
    public String getSolrQueryString()
    {
        return _solrQueryString;
    }
    
    /**
     * Sets the solr query string.
     *
     * @param solrQueryString the solr query string
     */
    public void setSolrQueryString(String solrQueryString)
    {
        _solrQueryString = solrQueryString;
    }

    /**
     * Returns a string representation of this object
     *
     * @return
     */
    @Override
    public String toString()
    {
        return convertToString(false);
    }
    
    /**
     * Returns a string representation of this object that will be returned from the preprocessor
     *
     * @return
     */
    @Override
    public String toPreprocessorString()
    {
        return convertToString(true);
    }

    /**
     * Converts this object to a string, and optionally adds in markers
     * to signify the start and end of the individual field searches
     *
     * @param addConditionMarkers
     *
     * @return
     */
    private String convertToString(boolean addConditionMarkers)
    {
        StringBuffer stringBuffer = new StringBuffer();

        if (getConnectingOperator() != null)
        {
            stringBuffer.append(" ");
            stringBuffer.append(getConnectingOperator().toUpperCase());
            stringBuffer.append(" ");
        }
        stringBuffer.append(getLeftParensString());
        if (addConditionMarkers)
        {
            stringBuffer.append("\u0002");
        }
        stringBuffer.append(getSolrFieldName());
        stringBuffer.append(":");
        stringBuffer.append("(");
        stringBuffer.append(getSolrQueryString());
        stringBuffer.append(")");
        if (addConditionMarkers)
        {
            stringBuffer.append("\u0003");
        }
        stringBuffer.append(getRightParensString());

        return stringBuffer.toString();
    }
}
