package com.eldanex.server.transformer.contentpreprocess;

import com.eldanex.transformer.ContentPreProcess;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * Factory class for creating Content PreProcess implementations.
 * 
 */
public class ContentPreProcessFactory
{
	/** Logger for this class */
	private static final Log log = LogFactory.
			getLog(ContentPreProcessFactory.class);	
	
	/** Shared instance of this factory */
	private static ContentPreProcessFactory _instance = new ContentPreProcessFactory();
	
	/**
	 * Thread safe means of retrieving the instance
	 * of this class
	 * 
	 * @return the shared factory instance
	 */
	public static ContentPreProcessFactory getInstance()
	{
		// The instance is built during class initialization, so every caller gets the same object
		// without locking.
		return _instance;
	}	
	
	/**
	 * Constructs and returns the Content PreProcess for the given class.
	 * 
	 * @param className fully qualified name of the implementation class
	 * @return The correct implementation or <code>null</code> if none is 
	 *         available.
	 */
	public ContentPreProcess getContentPreProcess(String className)
	{
		// Every failure path below logs and returns null instead of throwing, so callers must test
		// for null.
		Class<?> contentPreProcessClass = null;
		try {
			// Loaded through Class.forName, which uses this class's own class loader; a null name
			// raises NullPointerException, which is not caught.
			contentPreProcessClass = Class.forName(className);
		} catch (ClassNotFoundException e) {
			String error = "Unable to locate the given Content PreProcessr class";
			log.error(error, e);
			return null;
		}
		
		// Checked before instantiation so a class of the wrong type is refused without running its
		// constructor.
		if(!ContentPreProcess.class.isAssignableFrom(contentPreProcessClass))
		{
			String error = "The given class must implement the ContentPreProcess interface";
			log.error(error);
			return null;
		}
		
		try {
			// newInstance needs a public no-argument constructor; exceptions the constructor
			// itself throws are not caught here.
			ContentPreProcess contentPreProcess = (ContentPreProcess)contentPreProcessClass.newInstance();
			return contentPreProcess;
		} catch (InstantiationException e) {
			String error = "Unable to create instance for the given Content PreProcess class";
			log.error(error, e);
		} catch (IllegalAccessException e) {
			String error = "Unable to create instance for the given Content PreProcess class";
			log.error(error, e);
		}
		
		
		// Reached only when one of the two catches above has run.
		return null;	
	}

}
