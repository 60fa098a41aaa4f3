/*
 * Finds an error entry by number in a pipe-delimited file, by default Terrors under the teams
 * home's data/cs/global folder. The reader opened at init is marked at its start. getErrInfo
 * resets to that mark, walks the non-blank, non-comment lines and returns the fields of the first
 * entry whose number matches. The reader position, eof flag and line parser are shared by every
 * call on an instance.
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

public class ErrorParser
{
  //Log object
  private static final Log log = LogFactory.getLog(ErrorParser.class);

  //Class member variables
  BufferedReader reader;
  int filelength = 0;
  ErrLineParser lp;
  /**
   * Set by getNextLine when readLine returns null, and cleared by rewindFile.
   */
  boolean eof;
  boolean valid = true;
  String filename = null;

  //Constructor
  public ErrorParser()
  {
    String teamsdir = SystemProperty.getTeamsHome();
    String gblErrorFn = new String(teamsdir+"/data/cs/global/Terrors");
    try
    {
      // A missing file is logged, which leaves valid false instead of failing construction.
      ErrorParserInit(gblErrorFn);
    }
    catch (DialogException exp)
    {
      log.error("Caught DialogException: "+exp.getMessage());
    }
  }

  //Constructor
  public ErrorParser(String ErrorFn)
  {
    try
    {
      ErrorParserInit(ErrorFn);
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
      // Fails and is logged when the mark was never set or the file never opened, leaving eof
      // unchanged.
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
    // Loops until it finds a line that is neither blank nor a column-0 '#' comment, or until end
    // of file, where null is returned.
    while (!eof && !done)
    {
      line = getNextLine();
      if (!eof)
      {
        String clean = line.trim();

        if (clean.length() != 0)
        {
          if (!lp.isComment(line))
            done = true;
        }
      }
    } //end of while loop
    return line;
  }

  //Retrieive error information
  public String[] getErrInfo (int errnum)
  {
    Integer intErrNum = new Integer(errnum);
    String[] errValues = null;
    rewindFile();

    try
    {
      String line;
      while ((line = getNextValidLine()) != null)
      {
        if (lp.isError(line))
        {
          errValues = lp.getMessage(line);
          // Matches on the exact text of the first field: errnum 2003 finds 2003|Name is
          // empty|Invalid Name; when the title is absent, the third element is null.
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
    // null means no matching entry or a read error.
    return null;
  }

  private void ErrorParserInit(String ErrorFn)
    throws DialogException
  {
    File errorFile = new File(ErrorFn);
    if (!errorFile.exists())
    {
      valid = false;
      log.error("File doesn't exist: "+ErrorFn);
      filename = ErrorFn;
      throw new DialogException("Global error file: "+ErrorFn+" does not exist.");
    }
    else
    {
      log.debug("Using error file: ["+ErrorFn+"]");
      filename=ErrorFn;

      // File.length gives bytes; this int value plus one becomes the read-ahead limit for the
      // mark, covering a full pass before reset.
      filelength = (int)errorFile.length();
      try
      {
        reader = new BufferedReader(new FileReader(errorFile));
        //Try to mark the file for reseting
        try
        {
          filelength++;
          reader.mark(filelength);
        }
        catch (IOException ioexp)
        {
          log.error("Could not mark file.  (IOException) " + ioexp.getMessage());
        }
      }
      catch (FileNotFoundException exp)
      {
        // reader stays null, and isValid returns false.
        valid = false;
        log.error("Unable to find file: " + exp.getMessage());
      }

      //Initialize the line parser
      lp = new ErrLineParser();

      // Set here and cleared again by rewindFile, so each scan starts from a fresh state.
      eof = false;
    }
  }
}
