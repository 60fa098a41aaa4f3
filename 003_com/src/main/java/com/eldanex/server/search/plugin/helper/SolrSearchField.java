package com.eldanex.server.search.plugin.helper;

/**
 * Wrapper holding class for a Solr field. Used to keep attrs about a field
 * populated.
 */
public abstract class SolrSearchField
{
	/**
	 * Counts start at zero, and toString in subclasses then writes no parentheses.
	 */
	private int _leftParensCount = 0;
	private int _rightParensCount = 0;
	private String _connectingOperator = null;

	/**
	 * Create new search field
	 */
	public SolrSearchField()
	{
	}

	/**
	 * Create new search field.
	 * 
	 * @param leftParensCount
	 *            - number of left parens to display
	 * @param rightParensCount
	 *            - number of right parens to display
	 * @param connectingOperator
	 *            - the connecting operator, typically one of "AND", "OR" or
	 *            "NOT"
	 */
	public SolrSearchField(int leftParensCount, int rightParensCount, String connectingOperator)
	{
		this._leftParensCount = leftParensCount;
		this._rightParensCount = rightParensCount;
		this._connectingOperator = connectingOperator;
	}

	/**
	 * Create new search field.
	 * 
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
	public SolrSearchField(String leftParens, String rightParens, String connectingOperator)
	{
		// Only '(' in the left string and ')' in the right string are counted; any other character
		// is ignored.
		setLeftParensCountFromString(leftParens);
		setRightParensCountFromString(rightParens);
		this._connectingOperator = connectingOperator;
	}

	public int getLeftParensCount()
	{
		return _leftParensCount;
	}

	public void setLeftParensCount(int leftParensCount)
	{
		this._leftParensCount = leftParensCount;
	}

	public String getLeftParensString()
	{
		StringBuffer parensBuf = new StringBuffer();

		// A negative count writes nothing, the same as zero.
		for (int i = 0; i < _leftParensCount; i++)
		{
			parensBuf.append("(");
		}

		return parensBuf.toString();
	}

	/**
	 * Returns left parens count, plus updates the state of the obj. accordingly.
	 * 
	 * @param parensString
	 */
	public int setLeftParensCountFromString(String parensString)
	{
		this._leftParensCount = countParensInString(parensString, true);
		return this._leftParensCount;
	}

	/**
	 * Counts either left or right parens found in a String depending on the direction provided. No counts are updated for the obj.
	 * 
	 * @param parensString
	 * @param isLeft
	 */
	public static int countParensInString(String parensString, boolean isLeft)
	{
		// Counts are not checked for balance. Example: "(x(" with isLeft true gives 2.
		int parensCount = 0;

		if (parensString == null)
		{
			return 0;
		}

		for (int i = 0; i < parensString.length(); i++)
		{
			char character = parensString.charAt(i);

			if (isLeft)
			{
				if (character == '(')
				{
					parensCount++;
				}
			}
			else
			{
				if (character == ')')
				{
					parensCount++;
				}
			}
		}

		return parensCount;
	}

	public int getRightParensCount()
	{
		return _rightParensCount;
	}

	public void setRightParensCount(int rightParensCount)
	{
		this._rightParensCount = rightParensCount;
	}

	public String getRightParensString()
	{
		StringBuffer parensBuf = new StringBuffer();

		for (int i = 0; i < _rightParensCount; i++)
		{
			parensBuf.append(")");
		}

		return parensBuf.toString();
	}

	/**
	 * Returns right parens count, plus updates the state of the obj. accordingly.
	 * 
	 * @param parensString
	 */
	public int setRightParensCountFromString(String parensString)
	{
		this._rightParensCount = countParensInString(parensString, false);
		return this._rightParensCount;
	}

	public String getConnectingOperator()
	{
		return _connectingOperator;
	}

	public void setConnectingOperator(String connectingOperator)
	{
		this._connectingOperator = connectingOperator;
	}

	/**
	 * Important that each individual classes implement this method.
	 */
	@Override
	public abstract String toString();
}
