package com.eldanex.common.encryption.common;

import java.io.InputStream;
import java.util.Properties;

/**
 * Controls the getting of any properties for the app.
 * 
 *
 */
public class PropertyManager extends Properties
{
	//instance of itself...
	private static PropertyManager m_instance = null;

	//this is the path and name of the file to get properties from...
	public static String m_configFile = "/encryption.properties";		

	/* Following are the Tags... */
	public static String provider  = "encryption.provider";
	/**
	 * These key names are looked up in the loaded properties. EncryptDecrypt joins algorithm, mode
	 * and padding as "algorithm/mode/padding".
	 */
	public static String algorithm = "encryption.algorithm";
	public static String mode      = "encryption.mode";
	public static String padding   = "encryption.padding";

	/**
	 * Default Constructor
	 *
	 */
	private PropertyManager()
	{
		super();
		InputStream l_inputStream = null;

		try
		{
			// The path starts with "/", so it resolves from the classpath root, not from this
			// package.
			l_inputStream = this.getClass().getResourceAsStream( m_configFile );
			super.load( l_inputStream );
		}
		catch( Exception excep )
		{
			// A failed load is only printed. The instance stays empty, and getProperty then
			// returns null for every key.
			excep.printStackTrace();
		}
		finally
		{
			//close the stream as we are done here...
			try
			{
				if( l_inputStream != null )
					l_inputStream.close();
			}
			catch( Exception ep )
			{

			}
		}
	}

	/**
	 * Returns the instance of itself. Singleton concept
	 * 
	 * @return the singleton instance
	 */
	public static PropertyManager getInstance()
	{
		// There is no synchronization, so concurrent first calls may each build and load a
		// separate instance.
		if( m_instance != null )
			return m_instance;

		m_instance = new PropertyManager(); 

		return m_instance;
	}
}
