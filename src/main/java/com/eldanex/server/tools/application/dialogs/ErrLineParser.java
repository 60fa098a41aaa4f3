package com.eldanex.server.tools.application.dialogs;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ErrLineParser
 * Parses an error line of the format:
 *
 *               "2003|Name is empty|Invalid Name"
 *
 *               The first field is errNum (in this case, 2003), the middle
 *               is the error message (Name is empty), and the last
 *               field is the optional error title (Invalid Name).
 * ================================================
 *
 *       public boolean isComment(String str)
 *       public boolean isError(String str)
 *       public String[] getMessage(String str)
 *
 */

public class ErrLineParser
{

    //Log object
    private static final Log log = LogFactory.getLog(ErrLineParser.class);

    //Pattern member variables
    private Pattern errorPattern = null;
    private Pattern commentPattern = null;

    //Constant variables
    public static final String ERROR_TOKENS = "|";

    /**
    Constructor.  Initializes the regular expressions.
    */
    public ErrLineParser()
    {
        try
        {
            // Matches only at the line start: digits followed directly by '|', so "2003 |x" is not
            // an error line.
            errorPattern = Pattern.compile("^[0-9]+\\|");
            // The trailing "[ ]*.*" matches anything, so any line that begins with '#' counts as a
            // comment.
            commentPattern = Pattern.compile("^#[ ]*.*");
        }
        catch (PatternSyntaxException e)
        {
            log.error("Bad Pattern: "+e);
            e.printStackTrace();
        }
    }

    /**
    Checks for a comment in an errFile.
    Comment lines are denoted by a '#' starting at position 0.
    Returns true if it is a comment, or false if it is not.
    */
    public boolean isComment(String line)
    {
        Matcher commentMatcher = commentPattern.matcher(line);
        return commentMatcher.find();
    }

    /** Checks for a valid error line format
     * Returns true if line is in error line syntax, or false if it is not.
     * Error lines start with a number followed by '|' at position 0.
     */
    public boolean isError(String line)
    {
        Matcher errorMatcher = errorPattern.matcher(line);
        return errorMatcher.find();
    }

    /**
     * Parses message into errnum, message, and title.
     * Note: Remember that title is an optional part of the Error Message.
     * Returns an array of strings with the error parameters.
     */
    public String[] getMessage(String line)
    {
        String[] tokenVals = new String[3];
        // StringTokenizer merges adjacent delimiters, so "1||t" yields {"1","t",null} and the
        // title moves into the message slot.
        StringTokenizer errTokenizer = new StringTokenizer(line, ERROR_TOKENS, false);
        int i = 0;
        while (errTokenizer.hasMoreTokens())
        {
            // A line with more than three fields throws ArrayIndexOutOfBoundsException here.
            tokenVals[i++] = new String(errTokenizer.nextToken());
        }
        // A missing title leaves the third element null.
        return tokenVals;
    }

    /*  Testcase program for above prototype functions */
    public static void main (String[] test_values)
    {
        ErrLineParser parser = new ErrLineParser();
        String title = null;

        // Expects one argument and reports how it classifies.
        System.out.println ("Input is: "+test_values[0]);

        if (parser.isComment(test_values[0]))
        {
            System.out.println("It is a comment!");
        }

        if (parser.isError(test_values[0]))
        {
            System.out.println("It's an error...");
            String[] values = parser.getMessage(test_values[0]);
            System.out.println("errnum : "+values[0]);
            System.out.println("message: "+values[1]);
            if (values[2] != null)
                System.out.println("title  : "+values[2]);
        }
        else
        {
            if (parser.isComment(test_values[0]))
            {
                System.out.println("It's a comment...");
            }
            else
            {
               System.out.println("Unrecognized... as anything important.");
            }

        }
    }
}
