/*
 * Builds a log4j configuration in memory from a level, a file location, a name and a size, then
 * applies it in place of any earlier log4j setup. The constructor only stores values, and
 * configureLoggerAppenders does all the work. It reads the file settings through the getters of
 * the instance passed in, but takes the level from its own field. The XML parser creates one with
 * no property file or size and calls it on itself.
 */
package com.eldanex.bulkdataloader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;

public class LoggerInfo 
{
	private String _logPropertyFile = null;
	private String _logFileLocation = null;
	private String _logFileName = null;
	private String _logFileSize = null;
	private String logLevel = "INFO";

	public LoggerInfo(String propertyFile, String fileLocation, String fileName, String logFileSize, String debugLogLevel)
	{
		this._logPropertyFile = propertyFile;
		this._logFileLocation = fileLocation;
		this._logFileName = fileName;
		this._logFileSize = logFileSize;
		this.logLevel = debugLogLevel;
	}
	
	
	// to test the system outputs 
	public static void main(String[] args) 
	{
		LoggerInfo loggerInfo = new LoggerInfo(null, "c:\\Dataloader\\logs\\", "Testing.log", null, "DEBUG");
		loggerInfo.configureLoggerAppenders(loggerInfo);
	}
	
	
	/**
	 * Returns the absolute path of the log file. It loads an optional classpath properties file,
	 * sets the root level and appenders, resolves the file path and size, and only then resets and
	 * applies log4j.
	 */
	public String configureLoggerAppenders(LoggerInfo loggerInfo)
	{
		Properties props = new Properties();
		File file = null;
		String defaultFileName = "DataLoader.log";
		boolean isDefault = false;

		
		try 
		{
			// load a properties file
			if(loggerInfo.getLogPropertyFile() != null && loggerInfo.getLogPropertyFile().endsWith(".properties"))
			{
				// A path without a leading slash resolves relative to this class's package. A
				// missing resource becomes an IOException, so the same catch prints the message
				// and setup goes on with empty properties.
				InputStream configStream = this.getClass().getResourceAsStream(loggerInfo.getLogPropertyFile());
				if(configStream == null)
					throw new IOException("Property file not found on classpath");
				props.load(configStream);
			}
		} 
		catch (IOException e) 
		{
			System.out.println("Error: Cannot laod configuration file ....");
		}
		
		
		// Matching ignores case, so "warn" selects WARN. A null or unknown level such as "TRACE"
		// falls through to INFO.
		if("DEBUG".equalsIgnoreCase(logLevel))
			props.setProperty("log4j.rootLogger", "DEBUG, logfile");
		else if("INFO".equalsIgnoreCase(logLevel))
			props.setProperty("log4j.rootLogger", "INFO, logfile");
		else if("WARN".equalsIgnoreCase(logLevel))
			props.setProperty("log4j.rootLogger", "WARN, logfile");
		else if("ERROR".equalsIgnoreCase(logLevel))
			props.setProperty("log4j.rootLogger", "ERROR, logfile");
		else if("FATAL".equalsIgnoreCase(logLevel))
			props.setProperty("log4j.rootLogger", "FATAL, logfile");
		else
		{
			// The flag makes a note about the INFO default be logged once the new configuration is
			// active.
			props.setProperty("log4j.rootLogger", "INFO, logfile");
			isDefault = true;
		}
		
		
		// The root logger names only logfile, so root output goes to the rolling file and not to
		// this console appender.
		props.setProperty("log4j.appender.stdout", "org.apache.log4j.ConsoleAppender");
		props.setProperty("log4j.appender.stdout.layout", "org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.stdout.layout.ConversionPattern", "%d %p [%c] - <%m>%n");
		props.setProperty("log4j.appender.logfile", "org.apache.log4j.RollingFileAppender");
		
		
		try 
		{
			if(loggerInfo.getLogFileLocation() != null)
			{
				if(loggerInfo.getLogFileName() != null)
				{
					// With location "c:\Dataloader\logs\" and name "Testing.log", the missing
					// directory is created and the file becomes c:\Dataloader\logs\Testing.log. If
					// the location is an existing regular file, it is used as is and the name is
					// ignored.
					file = new File(loggerInfo.getLogFileLocation());
					
						if(!file.exists())
						{
							if(!file.mkdirs())
								file.mkdirs();
						}
						
						if(!file.isFile())
							file = new File(loggerInfo.getLogFileLocation(), loggerInfo.getLogFileName());
				}
				else
				{
					file = new File(loggerInfo.getLogFileLocation(), defaultFileName);
					System.out.println("You din't specify log file name ...");
				}
			}
			else
			{
				if(loggerInfo.getLogFileName() != null)
				{
					file = new File(loggerInfo.getLogFileName());
					System.out.println("You din't specify proper log file location...");
				}
				else
				{
					file = new File(defaultFileName);
					System.out.println("You din't specify proper log file name and location...");
				}
			}
		} 
		catch (NullPointerException e) 
		{
			System.out.println("Error: Cannot find specified location or file name to create log...");
		}
			
		
		// The file is null only when the NullPointerException was caught; the path then becomes
		// DataLoader.log under C:\.
		if (file != null && file.getAbsolutePath() != null) 
		{
			defaultFileName = file.getAbsolutePath();
		} 
		else 
		{
			defaultFileName = "C:\\" + defaultFileName;
		}
		
		props.setProperty("log4j.appender.logfile.File", defaultFileName);
		
		// A null size becomes "512MB". With MaxBackupIndex 3, at most three rolled files are kept
		// beside the current one.
		if(loggerInfo.getLogFileSize() != null)
			this._logFileSize = loggerInfo.getLogFileSize();
		else
			this._logFileSize = "512MB";
		
		props.setProperty("log4j.appender.logfile.MaxFileSize", this._logFileSize);
		props.setProperty("log4j.appender.logfile.MaxBackupIndex","3");
		props.setProperty("log4j.appender.logfile.layout","org.apache.log4j.PatternLayout");
		props.setProperty("log4j.appender.logfile.layout.ConversionPattern","%d{dd-MM-yy HH:mm:ss} %5p %C{1}(Line:%L)- %m%n");
	
		// Resetting first drops existing appenders, so a second call replaces the setup instead of
		// adding to it.
		LogManager.resetConfiguration();
		PropertyConfigurator.configure(props);
		Log log = LogFactory.getLog(LoggerInfo.class);
		System.out.println("Writing log messages to " + defaultFileName);
		log.info(".................................starting................................");
		
		if(isDefault)
			log.info("Yod did not specified debug levle, logger consider default level as INFO.");
		
		return defaultFileName;
	}
	

	public String getLogPropertyFile() {
		return _logPropertyFile;
	}


	public String getLogFileLocation() {
		return _logFileLocation;
	}


	public String getLogFileName() {
		return _logFileName;
	}
	
	public String getLogFileSize() {
		return _logFileSize;
	}

}
