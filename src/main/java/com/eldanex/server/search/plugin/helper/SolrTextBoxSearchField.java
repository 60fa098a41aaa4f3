package com.eldanex.server.search.plugin.helper;

/**
 * The Class SolrTextBoxSearchField.
 */
public class SolrTextBoxSearchField extends SolrSearchField
{
    /** The solr fields and queries string. */
    private String _solrFieldsAndQueriesString = null;
    
    
    /**
     * Instantiates a new solr text box search field.
     */
    public SolrTextBoxSearchField()
    {
    }
    
    /**
     * Instantiates a new solr text box search field.
     *
     * @param solrFieldsAndQueriesString the solr fields and queries string
     * @param leftParensCount the left parens count
     * @param rightParensCount the right parens count
     * @param connectingOperator the connecting operator
     */
    public SolrTextBoxSearchField(String solrFieldsAndQueriesString, int leftParensCount, int rightParensCount,
                           String connectingOperator)
    {
        super(leftParensCount, rightParensCount, connectingOperator);
        _solrFieldsAndQueriesString = solrFieldsAndQueriesString;
    }
    
    /**
     * Instantiates a new solr text box search field.
     *
     * @param solrFieldsAndQueriesString the solr fields and queries string
     * @param leftParens the left parens
     * @param rightParens the right parens
     * @param connectingOperator the connecting operator
     */
    public SolrTextBoxSearchField(String solrFieldsAndQueriesString, String leftParens, String rightParens,
                           String connectingOperator)
    {
        super(leftParens, rightParens, connectingOperator);
        _solrFieldsAndQueriesString = solrFieldsAndQueriesString;
    }
    
    /**
     * Instantiates a new solr text box search field.
     *
     * @param solrFieldsAndQueriesString the solr fields and queries string
     */
    public SolrTextBoxSearchField(String solrFieldsAndQueriesString)
    {
        _solrFieldsAndQueriesString = solrFieldsAndQueriesString;
    }

    
    /**
     * Gets the solr fields and queries string.
     *
     * @return the solr fields and queries string
     */
    public String getSolrFieldsAndQueriesString()
    {
        return _solrFieldsAndQueriesString;
    }
    
    /**
     * Sets the solr fields and queries string.
     *
     * @param solrFieldsAndQueriesString the solr fields and queries string
     */
    public void setSolrFieldsAndQueriesString(String solrFieldsAndQueriesString)
    {
        _solrFieldsAndQueriesString = solrFieldsAndQueriesString;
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
        stringBuffer.append("(");
        stringBuffer.append(getSolrFieldsAndQueriesString());
        stringBuffer.append(")");
        if (addConditionMarkers)
        {
            stringBuffer.append("\u0003");
        }
        stringBuffer.append(getRightParensString());

        return stringBuffer.toString();
    }
}
