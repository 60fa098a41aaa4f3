/*
 * Loads a message file and looks up message entries by number. Initialisation opens the file in a
 * BufferedReader and marks its start, so that rewindFile can return there for each new scan.
 * getMsgInfo rewinds, then pulls lines through getNextValidLine, which skips blank lines and the
 * ones lp treats as comments, and compares each error line's first field with the number asked
 * for. The reader, eof flag and mark are shared by every call, so one instance supports one scan
 * at a time. Constructor failures are only logged, so callers should check isValid.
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

public class MessageParser {
	
	private static final Log log = LogFactory.getLog(MessageParser.class);
	/**
	 * Opened once per instance and marked at the start of the file; all reads and rewinds go
	 * through it.
	 */
	BufferedReader reader;
	/**
	 * Holds the file's length plus one, which is used as the mark's read-ahead limit.
	 */
	int filelength = 0;
	
	ErrLineParser lp;
	/**
	 * eof becomes true when readLine returns null. valid becomes false when the file is missing or
	 * cannot be opened.
	 */
	boolean eof,valid;
	String filename;
	
	/**
	 * Reads the Tmessages file under data/cs/global in the teams home directory.
	 */
	public MessageParser() {
	    valid = true;
	    filename = null;
		String teamsdir  = SystemProperty.getTeamsHome();
		String gblMessageFn = new String(teamsdir+ "/data/cs/global/Tmessages");
	    try {
	    	MessageParserInit(gblMessageFn);
	    }
	    catch (DialogException exp) {
	        log.error("Caught DialogException: " + exp.getMessage());
	    }
	}

	public MessageParser(String MessageFn)  {
        valid = true;
        filename=null;
        try {
        	MessageParserInit(MessageFn);
        }
        catch (DialogException exp) {
            log.error("2 Caught DialogException: " + exp.getMessage());
        }
    }

	public boolean isValid() {
	    return valid;
	}
	
	/**
	 * Returns the reader to the mark set at open. A null reader is logged instead of thrown.
	 */
	public void rewindFile() {
	    try {
		reader.reset();
		eof = false;
	    }
	    catch (IOException exp) {
		log.error("Caught IOException while trying to rewind: " + exp.getMessage());
	    }
	    catch (NullPointerException npexp) {
		log.error("Caught NullPointerException while trying to rewind: " + npexp.getMessage());
	    }
	}
	
	public String getNextLine() throws DialogException {
	    String line = null;
	    try {
		line = reader.readLine();
	    }
	    catch (IOException exp) {
		throw new DialogException("Unable to getNextLine: " + exp.getMessage());
	    }
	    if (line == null) {
		eof = true;
	    }
	    return line;
	}
	
	/**
	 * Returns the first line that is neither blank nor a comment, or null once the end of the file
	 * is reached.
	 */
	public String getNextValidLine() throws DialogException {
	    boolean done = false;
	    String line = null;
	    String clean = null;
	    
	    // eof is cleared by a successful rewindFile, so each scan reads again from the start
	    // of the file.
	    while ((eof != true) && (done!=true)) {
		line = getNextLine();
		if (eof != true) {
		    clean = line.trim();
		    if (clean.length() == 0) {
		    }
		    else if (lp.isComment(line)) {
		    }
		    else {
			done = true;
		    }
		}
	    }
	    return line;
	}
	    
	/**
	 * Rewinds first, so each lookup scans the whole file and returns the first match. Returns null
	 * when there is no match or a read fails.
	 */
	public String[] getMsgInfo(int errnum) {
        Integer intErrNum;
	    String line = null;
	    String [] errValues = null;
	  	intErrNum = new Integer(errnum);
	    rewindFile();
	    try {
		while ((line = getNextValidLine()) != null) {
		    if (lp.isError(line)) {
				errValues = lp.getMessage(line);
				// The number is compared as decimal text: errnum 42 matches a first field of "42"
				// but not "042".
				if (errValues[0].equals(intErrNum.toString())) {
				    return errValues;
				}
		    }
		}
	    }
	    catch (DialogException exp) {
		log.error("Caught DialogException: " + exp.getMessage());
	    }
	    return null;
	}
	/**
	 * A missing file sets valid to false, keeps the name and throws; both constructors catch this
	 * and log it.
	 */
	private void MessageParserInit(String MessageFn) throws DialogException {
        
        File messageFile = new File(MessageFn);
        if (messageFile.exists() == false) {

            valid = false;
            log.error("File doesn't exist: " + MessageFn);
            filename = MessageFn;
            throw new DialogException("Global message file: "+MessageFn+" does not exist.");
        }
        
        log.debug("Using message file: ["+MessageFn+"]");
        filename = MessageFn;
        filelength = (int) messageFile.length();
        try {
			reader = new BufferedReader(new FileReader(messageFile) );
			
	    	try {
	    	    // The limit is one more than the file length, so reading through the whole file
	    	    // still leaves the mark usable by reset.
	    	    filelength++;
	    	    reader.mark(filelength);
	    	}    
	        catch (IOException ioexp) {
	            log.error("Could not mark file.  (IOException) "+ ioexp.getMessage());
	        }
		}
        catch (FileNotFoundException exp) {
            valid = false;
            log.error("Unable to find file: " + exp.getMessage());
        }
		// These are set even after a FileNotFoundException, leaving reader null and valid false.
		lp = new ErrLineParser();
        eof = false;
	}
}
