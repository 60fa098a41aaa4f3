/*
 * Finds an alert entry by number in a pipe-delimited text file, by default Talerts under the teams
 * home's data/cs/global folder. Initialization opens one BufferedReader and marks its start, so
 * every lookup resets to the beginning and rescans the file. Blank lines and '#' comment lines are
 * skipped, and ErrLineParser recognizes and splits the entry lines. The reader, eof flag and
 * parser are shared by all calls on one instance. Constructor failures are logged rather than
 * thrown, and isValid reports whether the file was found and opened.
 */
package com.eldanex.server.tools.application.dialogs;

import com.eldanex.common.SystemProperty;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AlertParser
{
    //Log object
    private static final Log log = LogFactory.getLog(AlertParser.class);

    //Class member variables
    BufferedReader reader;
    /**
     * Holds the file length in bytes, cast to int and raised by one during init to serve as the
     * mark limit for the reader.
     */
    int filelength = 0;
    ErrLineParser lp;
    /**
     * Set when readLine returns null; getNextValidLine stops on it.
     */
    boolean eof;
    boolean valid = true;
    String filename = null;

    //Constructor
    public AlertParser()
    {
        String teamsdir = SystemProperty.getTeamsHome();
        String gblAlertFn = new String(teamsdir+"/data/cs/global/Talerts");
        try
        {
            // A missing file is only logged here; the object is still built, with valid set to
            // false.
            AlertParserInit(gblAlertFn);
        }
        catch (DialogException exp)
        {
            log.error("Caught DialogException: "+exp.getMessage());
        }
    }

    //Constructor
    public AlertParser(String AlertFn)
    {
        try
        {
            AlertParserInit(AlertFn);
        }
        catch (DialogException exp)
        {
            log.error("2 Caught DialogException: "+exp.getMessage());
        }
    }

    //check validity of file
    public boolean isValid()
    {
        return valid;
    }

    //Rewind the file to its original state
    public void rewindFile()
    {
        try
        {
            // Returns to the mark set at init; if the mark was never set or reader is null, the
            // error is logged and eof keeps its old value.
            reader.reset();
            eof = false;
        }
        catch (IOException exp)
        {
            log.error("Caught IOException while trying to rewind: "+exp.getMessage());
        }
        catch (NullPointerException npexp)
        {
            log.error("Caught NullPointerException while trying to rewind: "+npexp.getMessage());
        }
    }

    //Retrieve the next line
    public String getNextLine()
        throws DialogException
    {
        String line = null;
        try
        {
            line = reader.readLine();
        }
        catch (IOException exp)
        {
            throw new DialogException("Unable to getNextLine: "+exp.getMessage());
        }

        // A null line means end of file; the null is still returned to the caller.
        if (line == null)
            eof = true; //set end of file
        return line;
    }

    //Retrieve the next valid line
    public String getNextValidLine()
        throws DialogException
    {
        boolean done = false;
        String line = null;
        while (!eof && !done)
        {
            line = getNextLine();
            if (!eof)
            {
                String clean = line.trim();

                if (clean.length() != 0)
                {
                    // isComment sees the untrimmed line, so only a '#' in the first column marks a
                    // comment; an indented '#' line counts as valid.
                    if (!lp.isComment(line))
                        done = true;
                }
            }
        } //end of while loop
        return line;
    }

    //Retrieive alert information
    public String[] getAlertInfo (int errnum)
    {
        Integer intErrNum = new Integer(errnum);
        String[] errValues = null;
        rewindFile();

        try
        {
            String line;
            // At end of file getNextValidLine returns null, which ends the scan.
            while ((line = getNextValidLine()) != null)
            {
                if (lp.isError(line))
                {
                    errValues = lp.getMessage(line);
                    if (errValues[0].equals(intErrNum.toString()))
                    {
                        return errValues;
                    }
                }
            }
        }
        catch (DialogException exp)
        {
            log.error("Caught DialogException: "+exp.getMessage());
        }
        // Reached when no entry matches or a read fails.
        return null;
    }

    private void AlertParserInit(String AlertFn)
        throws DialogException
    {
        File alertFile = new File(AlertFn);
        if (!alertFile.exists())
        {
            valid = false;
            log.error("File doesn't exist: "+AlertFn);
            filename = AlertFn;
            throw new DialogException("Global alert file: "+AlertFn+" does not exist.");
        }
        else
        {
            log.debug("Using alert file: ["+AlertFn+"]");
            filename=AlertFn;

            filelength = (int)alertFile.length();
            try
            {
                reader = new BufferedReader(new FileReader(alertFile));
                //Try to mark the file for reseting
                try
                {
                    filelength++;
                    // A limit of the file length plus one lets the whole file be read before reset
                    // still returns to the start.
                    reader.mark(filelength);
                }
                catch (IOException ioexp)
                {
                    log.error("Could not mark file.  (IOException) " + ioexp.getMessage());
                }
            }
            catch (FileNotFoundException exp)
            {
                // reader stays null here, but lp and eof are still set below.
                valid = false;
                log.error("Unable to find file: " + exp.getMessage());
            }

            //Initialize the line parser
            lp = new ErrLineParser();

            // eof is also cleared by rewindFile, so each lookup scans again from the start.
            eof = false;
        }
    }
}
