package com.eldanex.server.search.plugin.helper;

/**
 * Wrapper holding class for a Solr query where there may be one, or many Solr
 * fields used in the query. Used to keep attrs about a query populated.
 */
public class SolrTextBoxSearchField extends SolrSearchField
{
	private String _solrFieldsAndQueriesString = null;

	/**
	 * Create new search field
	 */
	public SolrTextBoxSearchField()
	{
	}

	/**
	 * Create new search field.
	 * 
	 * @param solrFieldsAndQueriesString
	 *            - string after connecting operator
	 * @param leftParensCount
	 *            - number of left parens to display
	 * @param rightParensCount
	 *            - number of right parens to display
	 * @param connectingOperator
	 *            - the connecting operator, typically one of "AND", "OR" or
	 *            "NOT"
	 */
	public SolrTextBoxSearchField(String solrFieldsAndQueriesString, int leftParensCount, int rightParensCount, String connectingOperator)
	{
		super(leftParensCount, rightParensCount, connectingOperator);
		this._solrFieldsAndQueriesString = solrFieldsAndQueriesString;
	}

	/**
	 * Create new search field
	 * 
	 * @param solrFieldsAndQueriesString
	 *            - string after connecting operator
	 * @param leftParens
	 *            - "(" could be the value here and it would be interpreted as
	 *            one left paren
	 * @param rightParens
	 *            - ")" could be the value here and it would be interpreted as
	 *            one right paren
	 * @param connectingOperator
	 *            - the connecting operator, typically one of "AND", "OR" or
	 *            "NOT"
	 */
	public SolrTextBoxSearchField(String solrFieldsAndQueriesString, String leftParens, String rightParens, String connectingOperator)
	{
		super(leftParens, rightParens, connectingOperator);
		this._solrFieldsAndQueriesString = solrFieldsAndQueriesString;
	}

	/**
	 * Create new search field
	 * 
	 * @param solrFieldsAndQueriesString
	 *            - string after connecting operator
	 */
	public SolrTextBoxSearchField(String solrFieldsAndQueriesString)
	{
		this._solrFieldsAndQueriesString = solrFieldsAndQueriesString;
	}

	public String getSolrFieldsAndQueriesString()
	{
		return _solrFieldsAndQueriesString;
	}

	public void setSolrFieldsAndQueriesString(String solrFieldsAndQueriesString)
	{
		this._solrFieldsAndQueriesString = solrFieldsAndQueriesString;
	}

	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();

		// Same rendering as the standard field, with no field name before the parentheses.
		// Example: "or", 0, 1, "a:b OR c:d" gives " OR (a:b OR c:d))".
		if (getConnectingOperator() != null)
		{
			stringBuffer.append(" ");
			stringBuffer.append(getConnectingOperator().toUpperCase());
			stringBuffer.append(" ");
		}

		stringBuffer.append(getLeftParensString());
		stringBuffer.append("(");
		// Inserted as given, with no escaping; a null value renders as "(null)".
		stringBuffer.append(getSolrFieldsAndQueriesString());
		stringBuffer.append(")");
		stringBuffer.append(getRightParensString());

		return stringBuffer.toString();
	}
}
