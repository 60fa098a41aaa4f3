package com.eldanex.server.search.plugin.helper;

/**
 * The Class SolrSearchField.
 */
public abstract class SolrSearchField
{
    /** The left parens count. */
    private int _leftParensCount = 0;
    
    /** The right parens count. */
    private int _rightParensCount = 0;
    
    /** The connecting operator. */
    private String _connectingOperator = null;
    
    /**
     * Instantiates a new solr search field.
     */
    public SolrSearchField()
    {
    }
    
    /**
     * Instantiates a new solr search field.
     *
     * @param leftParensCount the left parens count
     * @param rightParensCount the right parens count
     * @param connectingOperator the connecting operator
     */
    public SolrSearchField(int leftParensCount, int rightParensCount, String connectingOperator)
    {
        // Counts are stored as given. A negative count produces no parentheses in the
        // get...ParensString methods.
        _leftParensCount = leftParensCount;
        _rightParensCount = rightParensCount;
        _connectingOperator = connectingOperator;
    }
    
    /**
     * Instantiates a new solr search field.
     *
     * @param leftParens the left parens
     * @param rightParens the right parens
     * @param connectingOperator the connecting operator
     */
    public SolrSearchField(String leftParens, String rightParens, String connectingOperator)
    {
        // Only ( characters are counted for the left side and only ) for the right; all other
        // characters are ignored. For example, "(( x" gives 2.
        setLeftParensCountFromString(leftParens);
        setRightParensCountFromString(rightParens);
        _connectingOperator = connectingOperator;
    }
    
    /**
     * Returns the left parens count
     *
     * @return
     */
    public int getLeftParensCount()
    {
        return _leftParensCount;
    }
    
    /**
     * Sets the left parens count
     *
     * @param leftParensCount
     */
    public void setLeftParensCount(int leftParensCount)
    {
        _leftParensCount = leftParensCount;
    }
    
    /**
     * Returns the left parens count as a string
     *
     * @return
     */
    public String getLeftParensString()
    {
        // For example, a count of 3 gives "(((". A count of 0 or less gives an empty string.
        StringBuffer parensBuf = new StringBuffer();

        for (int i=0; i<_leftParensCount; i++)
        {
            parensBuf.append("(");
        }

        return parensBuf.toString();
    }
    
    /**
     * Sets the left parens count given a paren string
     *
     * @param parensString
     *
     * @return
     */
    public int setLeftParensCountFromString(String parensString)
    {
        // Replaces the previous count instead of adding to it, and returns the new value.
        _leftParensCount = countParensInString(parensString, true);

        return _leftParensCount;
    }
    
    /**
     * Counts the parentheses in a string given if its being
     * counted as a left parentheses or not
     *
     * @param parensString
     * @param isLeft
     *
     * @return
     */
    public static int countParensInString(String parensString, boolean isLeft)
    {
        // A null string counts as zero parentheses. The constructor can therefore take null for
        // either side.
        int parensCount = 0;
        char character;

        if (parensString == null)
        {
            return 0;
        }

        for (int i=0; i<parensString.length(); i++)
        {
            character = parensString.charAt(i);

            // Only one kind of parenthesis is counted per call. A string holding both, like "()",
            // gives 1 either way.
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
    
    /**
     * Returns the right parens count
     *
     * @return
     */
    public int getRightParensCount()
    {
        return _rightParensCount;
    }
    
    /**
     * Sets the right parens count
     *
     * @param rightParensCount
     */
    public void setRightParensCount(int rightParensCount)
    {
        _rightParensCount = rightParensCount;
    }
    
    /**
     * Returns the right parens count as a string
     *
     * @return
     */
    public String getRightParensString()
    {
        // For example, a count of 2 gives "))". A count of 0 or less gives an empty string.
        StringBuffer parensBuf = new StringBuffer();

        for (int i=0; i<_rightParensCount; i++)
        {
            parensBuf.append(")");
        }

        return parensBuf.toString();
    }
    
    /**
     * Sets the right parens count given a paren string
     *
     * @param parensString
     *
     * @return
     */
    public int setRightParensCountFromString(String parensString)
    {
        // Replaces the previous count instead of adding to it, and returns the new value.
        _rightParensCount = countParensInString(parensString, false);

        return _rightParensCount;
    }
    
    /**
     * Returns the connecting operator
     *
     * @return
     */
    public String getConnectingOperator()
    {
        // Null means no operator is written before this field.
        return _connectingOperator;
    }
    
    /**
     * Sets the connecting operator
     *
     * @param connectingOperator
     */
    public void setConnectingOperator(String connectingOperator)
    {
        _connectingOperator = connectingOperator;
    }
    
    /**
     * Returns a string representation of this object
     *
     * @return
     */
    @Override
    public abstract String toString();
    
    /**
     * Returns a string representation of this object that will be returned from the preprocessor
     *
     * @return
     */
    public abstract String toPreprocessorString();
}
