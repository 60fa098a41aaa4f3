/*
 * Writes timestamped, tagged log lines to one of three sinks chosen by the constructor: standard
 * output, a file written through a FileWriter, or a commons-logging Log. Every public logging
 * method funnels into writeLine, which builds the line from the optional timestamp and
 * message-type prefix and then dispatches on logType. In file mode the writer is reopened lazily
 * after close(), so the same instance can keep logging. Debug messages and stack traces are
 * written only when the debug flag is set.
 */
package com.weldero.mediamanager.asset.bulk;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;

public class AssetImportJobLog {
	
	final int LOGTYPE_CONSOLE = 0;
	final int LOGTYPE_FILE    = 1;
	final int LOGTYPE_LOG4J   = 2;
	final int LOGTYPE_LOGPA   = 3;
	private int logType;

	boolean debug;
	private final boolean alwaysWriteToConsole = false;
	private File logFile;
	private FileWriter logWriter;
	private Log log4j = null;
	Date date;
	String fullLine;
	DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	public boolean inited = false;
	
	public Boolean addMessageType = true;
	public Boolean addTimestamp = true;
	Boolean append = true;
	
	private static final String INFO = "[INFO] ";
	private static final String ERROR = "[ERROR] ";
	private static final String DEBUG = "[DEBUG] ";
	
	static final String divider = "-----------------------------------------------------------------";
	private boolean alwaysFlush = false;
	
	public AssetImportJobLog() {
		this(false);
    }
	
	/**
	 * In this mode writeLine passes only the bare message to the Log at warn level, with no
	 * timestamp or type tag, whatever method was called.
	 */
	public AssetImportJobLog(Log log4j, boolean inDebug) {
		this.log4j = log4j;
		this.logType = LOGTYPE_LOG4J;
		this.debug = inDebug;
	}
	
	public AssetImportJobLog(boolean inDebug) {
		this.logType = LOGTYPE_CONSOLE;
		this.debug = inDebug;
		inited = true;
	}
	
	public AssetImportJobLog(File path) {
		this(path, false);
	}
	
	public AssetImportJobLog(File path, boolean debug) {
		this.logType = LOGTYPE_FILE;
		this.debug = debug;
		this.logFile = path;
		openWriter();
		inited = true;
	}
	
	/**
	 * An existing writer is closed first so that reopening does not leave a second handle open.
	 * The file opens in append or truncate mode according to the append flag, which is read only
	 * here. logFile must already be set. On failure the error is printed and the method returns
	 * normally.
	 */
	public synchronized void openWriter(){
		// close writer, just in case.
		try {
			if (logWriter != null){
				logWriter.close();
			}
		} catch (IOException e) {
			// Do nothing
		}
		
		
		logType = LOGTYPE_FILE;
		try {
			logFile.getParentFile().mkdirs();
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			logWriter = new FileWriter( logFile, append);
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println("Error creating log file writer: " + e.toString());
			System.out.println("Path: " + logFile.toString());
		}
	}
	
	/**
	 * Empties the log by deleting the file and reopening it. When logFile is set, logWriter is
	 * expected to be open, because close is called on it directly.
	 */
	public void initFile() throws IOException{
		if (this.logFile != null){
			logWriter.close();
			logFile.delete();
			this.openWriter();
		}
	}
	
	public void setAlwaysFlush(boolean alwaysFlush){
		this.alwaysFlush = alwaysFlush;
	}
	
	/**
	 * Takes effect only at the next openWriter or initFile, because the file constructors open the
	 * writer before this can be called.
	 */
	public void setAppend(Boolean append) {
		this.append = append;
	}
	
	private void writeLine(String line){
		writeLine(line, null);
	}
	
	/**
	 * With both flags on, the prefix "[INFO] " and the line "done" give the timestamp, then "
	 * [INFO] ", then a separator space and "done". With the timestamp off and no prefix, fullLine
	 * stays empty, so no leading space is added.
	 */
	private void writeLine(String line, String prefix){
		date = new Date();
		fullLine = addTimestamp ? dateFormat.format(date) : "" ;
		fullLine += (addMessageType && prefix != null) ? " " + prefix : "";
		fullLine += (fullLine.length() > 0 ? " " : "") + line;
		
		// Write to console
		if (logType == LOGTYPE_CONSOLE || alwaysWriteToConsole){
			System.out.println(fullLine);
		}
		
		// Write to log4j
		if (logType == LOGTYPE_LOG4J){
			log4j.warn(line);
		}
		
		// Write to file
		if (logType == LOGTYPE_FILE) {
			// Reopen the writer if it was closed
			if ( logWriter == null ){
				openWriter();
				if ( logWriter == null ){
					return;
				}
			}
			
			try {
				// Lines end in CRLF on every platform. Without alwaysFlush they stay in the
				// writer's buffer until flush() or close().
				logWriter.write( fullLine + "\r\n" );
				if (alwaysFlush){
					logWriter.flush();
				}
			} catch (IOException e) {
				System.out.println("Error writing to log: " + e.toString() );
			}
		}
	}
	
	public void info(){
		writeLine( "", INFO);
	}
	
	public void info(String line){
		writeLine( line, INFO);
	}
	
	public void error(String line){
		writeLine(line, ERROR);
	}
	
	/**
	 * Walks the cause chain recursively, so each nested cause gets its own "Cause:" line and its
	 * own stack trace in debug mode.
	 */
	public void error(Throwable e) {
		writeLine(e.toString(), ERROR);
		if (debug){
			writeLine("Full stack trace:");
			debug(e);
		}
		// Recurse on errors and log any  causes
		if (e.getCause() != null){
			writeLine("Cause:");
			error(e.getCause());
		}
	}
	
	public void error(String line, Exception e){
		error(line);
		error(e);
	}
	
	public void debug(String line) {
		if (debug){
			writeLine(line, DEBUG);
		}
	}
	
	public void debug(String line, Throwable e) {
		if (debug){
			writeLine(line, DEBUG);
			debug(e);
		}
	}
	
	/**
	 * Stack trace lines are tagged ERROR, not DEBUG, even though they are written only in debug
	 * mode.
	 */
	public void debug(Throwable e) {
		if (debug){
			writeLine(e.toString(), ERROR);
			StackTraceElement[] elements = e.getStackTrace();
	        for (StackTraceElement element : elements) {
	        	writeLine(element.toString(), ERROR);
	        }
		}
	}
	
	public void flush() {
		if (logWriter == null ){ return; }
		try {
			logWriter.flush();
		} catch (Exception e) {
			System.out.println("Error flushing log file writer: " + e.toString() );
		}
	}
	
	/**
	 * Nulling the writer makes the next write reopen it. If append is false, that reopen truncates
	 * the file.
	 */
	public void close() {
		if (logWriter == null ){ return; }
		try {
			logWriter.close();
			logWriter = null;
		} catch (Exception e) {
			System.out.println("Error closing log file writer: " + e.toString() );
		}
	}

	public File getLogFile() {
		return logFile;
	}
}
