/*
 * Loads a properties-style file into a key-to-value table, then answers lookups while recording
 * the outcome of each one. Every getString call updates the missing-key and key/value-mismatch
 * counts, the record of requested keys, and a case-insensitive duplicate list before returning or
 * throwing. These results can be read back afterwards through the getters. Parse warnings go to an
 * optional log writer.
 */
package evsara.application.i18nsweep;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

	public class PropertiesBundleProxy
	{
		public static final String KEY_VALUE_MISMATCH = "Key/value mismatch";
		public static final String NO_ENTRY 	= "{{NO ENTRY}}";
		/**
		 * Maps each trimmed key to its trimmed value; a later line with the same key replaces the
		 * earlier one.
		 */
		private Hashtable m_keys = new Hashtable();
		private String m_propertiesFile = null;
		/**
		 * Holds each requested key with its value, or NO_ENTRY when the file lacks it.
		 */
		private Hashtable m_keysLookedUp = new Hashtable();
		private int m_numKeyValueMismatches = 0;
		private int m_numMissingKeys = 0;
		private Hashtable m_duplicatesCaseInsensitive = new Hashtable();
		/**
		 * Lowercase form of each requested key; entries can repeat.
		 */
		private Vector m_lowercaseKeys = new Vector();
		private Vector m_dupesIgnoreCase = new Vector();
		private FileWriter m_logWriter = null;
		
		public PropertiesBundleProxy(String _file, FileWriter _logWriter) throws FileNotFoundException, IOException
		{
			m_propertiesFile = _file;
			m_logWriter = _logWriter;
			readAllKeys();
		}
		
		/**
		 * Without a writer nothing is logged, and write failures are ignored.
		 */
		private void output(String text)
		{
			if (m_logWriter != null) {
				try {
					m_logWriter.write(text + "\n");
				}catch(Throwable e){}
			}
		}
		
		private void readAllKeys() throws FileNotFoundException, IOException
		{
			String key_value = null;
			BufferedReader br = null;
			try
			{
				// The path is checked by FilenameConflictUtils before opening; a rejected path is
				// rethrown as IOException.
				br = new BufferedReader(new InputStreamReader(new FileInputStream(FilenameConflictUtils.verifyFilePathForDataTraversal(m_propertiesFile))));
			}
			catch(BaseTeamsException bte)
			{
				throw new IOException("Given path is invalid. " + m_propertiesFile + " has path traversal characters in it.");
			}
			
			while((key_value = br.readLine()) != null)
			{
				if (key_value.trim().startsWith("#") || key_value.trim().equals("")) continue;
				String[] values = getValues(key_value);
				// A line without '=' stores an empty key with an empty value.
				m_keys.put(values[0], values[1]);
			}
		}
		
		public Hashtable getAllKeyValues()
		{
			return m_keys;
		}
		
		private String[] getValues(String input)
		{
			String[] values = new String[2];
			// Splitting at the first '=' keeps later ones in the value: "a = b=c" gives "a" and
			// "b=c".
			int index = input.indexOf("=");
			if(index != -1)
			{
				values[0] = new String(input.substring(0,index).trim());
				values[1] = new String(input.substring(index+1).trim());
			} 
			else
			{
				values[0] = "";
				values[1] = "";
				output("*** WARNING: Can't parse line: '" + input + "' in file '" + m_propertiesFile + "'");
			}
			
			return values;
		}
		
		public String getString(String _key) throws Exception
		{
			_key = _key.trim();
			String xval = (String)m_keys.get(_key);
			boolean xkeyExists = (xval != null);
			
			// A key missing from the file whose lowercase form was requested before counts as a
			// case-insensitive duplicate: after "Foo", a missing "FOO" is listed.
			if (m_lowercaseKeys.contains(_key.toLowerCase()) && !xkeyExists)
			{
				output("********* Duplicate entry, case-insensitive: " + _key);
				m_dupesIgnoreCase.addElement(_key);
			}
			else
				m_lowercaseKeys.addElement(_key.toLowerCase());
			
			if (!xkeyExists)
				 m_numMissingKeys ++;
			
			// The value is compared with the key text, so a missing key also counts as a mismatch.
			if (!_key.equals(xval))
				m_numKeyValueMismatches ++;
			
			m_keysLookedUp.put(_key, (xkeyExists? xval : NO_ENTRY));
			
			// All bookkeeping runs first, so missing keys still appear in the counts and lookups.
			if(xval == null)
				throw new Exception("Key \"" + _key + "\" does not exist in: " + m_propertiesFile);
				
			xval = xval.trim();
			return xval;
		}
		
		public String getPropertiesFileName()
		{
			return m_propertiesFile;
		}
		
		public Vector getDupesIgnoreCase() {return m_dupesIgnoreCase;}
		
		public Hashtable getKeysLookedUp() {return m_keysLookedUp;}
		
		public int getNumMismatches() {return m_numKeyValueMismatches;}
		
		public int getNumMissingEntries() {return m_numMissingKeys;}
	}
