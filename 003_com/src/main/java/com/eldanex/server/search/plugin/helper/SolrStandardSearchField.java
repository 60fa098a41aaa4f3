package com.eldanex.server.search.plugin.helper;

/**
 * Wrapper holding class for a Solr field and its related query. Used to keep
 * attrs about a field populated.
 */
public class SolrStandardSearchField extends SolrSearchField
{
	private String _solrFieldName = null;
	private String _solrQueryString = null;

	/**
	 * Create new search field
	 */
	public SolrStandardSearchField()
	{
	}

	/**
	 * Create new search field.
	 * 
	 * @param solrFieldName
	 *            - field name to search
	 * @param solrQueryString
	 *            - query string for query, e.g., "foo*"
	 * @param leftParensCount
	 *            - number of left parens to display
	 * @param rightParensCount
	 *            - number of right parens to display
	 * @param connectingOperator
	 *            - the connecting operator, typically one of "AND", "OR" or
	 *            "NOT"
	 */
	public SolrStandardSearchField(String solrFieldName, String solrQueryString, int leftParensCount, int rightParensCount, String connectingOperator)
	{
		super(leftParensCount, rightParensCount, connectingOperator);
		this._solrFieldName = solrFieldName;
		this._solrQueryString = solrQueryString;
	}

	/**
	 * Create new search field.
	 * 
	 * @param solrFieldName
	 *            - field name to search
	 * @param solrQueryString
	 *            - query string for query, e.g., "foo*"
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
	public SolrStandardSearchField(String solrFieldName, String solrQueryString, String leftParens, String rightParens, String connectingOperator)
	{
		super(leftParens, rightParens, connectingOperator);
		this._solrFieldName = solrFieldName;
		this._solrQueryString = solrQueryString;
	}

	/**
	 * Create new search field
	 */
	public SolrStandardSearchField(String solrFieldName, String solrQueryString)
	{
		this._solrFieldName = solrFieldName;
		this._solrQueryString = solrQueryString;
	}

	public String getSolrFieldName()
	{
		return _solrFieldName;
	}

	public void setSolrFieldName(String solrFieldName)
	{
		this._solrFieldName = solrFieldName;
	}

	public String getSolrQueryString()
	{
		return _solrQueryString;
	}

	public void setSolrQueryString(String solrQueryString)
	{
		this._solrQueryString = solrQueryString;
	}

	@Override
	public String toString()
	{
		StringBuffer stringBuffer = new StringBuffer();

		// A null operator writes no leading operator; otherwise it is upper-cased and padded with
		// spaces so fields can be concatenated. Example: "and", 1, 0, field f, query "x*" gives "
		// AND (f:(x*)".
		if (getConnectingOperator() != null)
		{
			stringBuffer.append(" ");
			stringBuffer.append(getConnectingOperator().toUpperCase());
			stringBuffer.append(" ");
		}

		stringBuffer.append(getLeftParensString());
		stringBuffer.append(getSolrFieldName());
		stringBuffer.append(":");
		stringBuffer.append("(");
		// The query is wrapped in parentheses but not escaped here; callers must escape it
		// beforehand.
		stringBuffer.append(getSolrQueryString());
		stringBuffer.append(")");
		stringBuffer.append(getRightParensString());

		return stringBuffer.toString();
	}
}
