/*
 * Audits localization keys by walking the immediate subdirectories of configured source paths and
 * pulling candidate keys from JSPs, selected Java catalogs, personalization XML attributes and
 * image file names. Each key is looked up in one of three PropertiesBundleProxy bundles, and
 * misses are recorded in shared tables keyed by scanned file and by bundle file name. Text-bundle
 * values that differ from their key are gathered as comment lines. run fixes the order: load
 * config, open the log, open the bundles, scan, write the report, close the log, then write sorted
 * .new properties files into the output directory.
 */
package evsara.application.i18nsweep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import evsara.common.common.Comparer;
import evsara.common.common.QSort;

public class SweepI18n
{
	public static String MENUBAR_PROPERTIES_FILE = "MenuBar.properties";

	private Properties _configProperties;
	/**
	 * Reassigned by every getFilePaths call, so it only holds the directory list of the most
	 * recent scan.
	 */
	Vector subsystemPaths = new Vector();
	Vector m_scannedFiles = new Vector();
	Hashtable m_noEntriesByFile = new Hashtable(); // contains Vectors of missing keys
	/**
	 * Keyed by the bundle's properties file name; scanFiles merges into one table per bundle,
	 * while scanImages replaces the image bundle's table outright.
	 */
	Hashtable m_noEntriesByPropertiesBundle = new Hashtable(); // contains Hashtables of missing keys
	Hashtable m_noEntries = new Hashtable(); // missing key -> lookup error
	/**
	 * Filled in pairs by findBadKeys, a header line naming the file and then its block of mismatch
	 * lines, and written at the top of TextMsgBundle.properties.new.
	 */
	Vector m_textBundleComments = new Vector();
	/**
	 * Shares the writer opened in run, so findBadKeys logs to sweeplog.txt; while it is null,
	 * output drops every line sent to it.
	 */
	FileWriter _logWriter = null;
	PropertiesBundleProxy _textBundle = null;
	PropertiesBundleProxy _imageBundle = null;
	PropertiesBundleProxy _messageBundle = null;
	/**
	 * Ends with a separator, so the config-relative paths read in run are appended to it directly.
	 */
	String _sourceRootPath = null; // root of the source directories
	String _menuBarPropertiesFile = null;

	/**
	 * Fewer than three arguments prints usage and exits with status 1; otherwise run does all the
	 * work and the process exits with status 0.
	 */
	public static void main(String[] args) throws Exception
	{
		// args: 
		// 0 = output dir; 1 = existing properties dir; 2 = source root dir
		if (args.length < 3)
		{
			usage();
			System.exit(1);
		}
		SweepI18n xsweeper = new SweepI18n();
		xsweeper.run(args);
		System.exit(0);
	}

	private static void usage()
	{
		System.out.println("");
		System.out.println("USAGE: SweepI18n ");
		System.out.println("  <output directory>");
		System.out.println("  <directory for existing properties files>");
		System.out.println("  <root directory for subsystems>");
		System.out.println("");
		System.out.println("EXAMPLE (NT):");
		System.out.println("SweepI18n c:\\i18nstuff\\turbo "
			+ "X:\\opt1\\teams\\build\\warp\\java\\common\\src"
			+ "\\ttsg_teams\\common\\properties "
			+ "X:\\opt1\\teams\\build\\warp"
			);
		System.out.println("");
		System.out.println("EXAMPLE (UNIX):");
		System.out.println("SweepI18n /home/jdoe/i18nsweep "
			+ "/opt1/teams/build/warp/java/common/src"
			+ "/evsara/common/properties "
			+ "/opt1/teams/build/warp"
			);
		System.out.println("");
	}

	public void run(String[] args) throws Exception
	{
		_configProperties = new Properties();
		// Resolved relative to this class's package on the classpath; the resource must exist and
		// supply every path property read below.
		InputStream propStream = getClass().getResourceAsStream(
			"i18n.properties");
		_configProperties.load(propStream);
		propStream.close();
		FileWriter xwriter = null;
		// The same writer becomes _logWriter, so report lines and per-file key listings land in
		// one sweeplog.txt.
		if (args[0] != null)
		{
			xwriter = new FileWriter(
				args[0] + File.separator + "sweeplog.txt");
			_logWriter = xwriter;
			output("************ SweepI18n *****************", xwriter);
			output("Run: " + new Date(), xwriter);
			output("*****************************************", xwriter);
			output("", xwriter);
		}
		_sourceRootPath = args[2] + File.separator;
		try
		{
			// A failure opening any of the three bundles ends the process with status 1 before
			// anything is scanned.
			_textBundle = new PropertiesBundleProxy(
				args[1] + File.separator + "TextMsgBundle.properties", 
				xwriter);
			_imageBundle = new PropertiesBundleProxy(
				args[1] + File.separator + "ImageBundle.properties", 
				xwriter);
			_messageBundle = new PropertiesBundleProxy(
				args[1] + File.separator + "MessageResources.properties", 
				xwriter);
		}
		catch (Exception xerr)
		{
			System.out.println("ERROR: " + xerr.toString());
			System.exit(1);
		}
	
		// scan some common paths
		String jspRootPath = _sourceRootPath 
			+ _configProperties.getProperty("jsp.root.path");
		String webSourcePath = _sourceRootPath 
			+ _configProperties.getProperty("web.java.path");
		String sdkSourcePath = _sourceRootPath 
			+ _configProperties.getProperty("sdk.java.path");
		String webImagePath = _sourceRootPath 
			+ _configProperties.getProperty("web.image.path");
		String personalizationPath = _sourceRootPath 
			+ _configProperties.getProperty("web.personalization.path");
		_menuBarPropertiesFile = _sourceRootPath 
			+ _configProperties.getProperty("menubar.file.path");
		// A null pre-start key makes the finder match on the start and end delimiters alone.
		String xnoPreStartKey = null;
		System.out.println("\nScanning images...");
		scanImages(webImagePath);
		System.out.println("\nScanning JSPs...");
		// Collects the text between each opening and closing i18n text tag.
		scanFiles(jspRootPath, ".jsp", 
			xnoPreStartKey, "<TEAMSi18n:text>",  "</TEAMSi18n:text>", 
			_textBundle);
		System.out.println("\nScanning MessageCatalog.java files...");
		// With a double quote as both delimiters, quotes pair up: in a("X") b("Y") the finder
		// yields X and then Y, skipping the text between pairs.
		scanFiles(webSourcePath, "MessageCatalog.java", 
			xnoPreStartKey, "\"",  "\"", _textBundle);
		System.out.println("\nScanning XMLs for 'prompt'...");
		// The finder first moves past "prompt", then takes the next quoted string, so
		// prompt="Name" yields Name.
		scanFiles(personalizationPath, ".xml", 
			"prompt", "\"",  "\"", _textBundle);
		System.out.println("\nScanning XMLs for param 'value'...");
		scanFiles(personalizationPath, ".xml", 
			"param", "value=\"",  "\"", _textBundle);
		System.out.println("\nScanning XMLs for 'title'...");
		scanFiles(personalizationPath, ".xml", 
			"title", "\"",  "\"", _textBundle);
		System.out.println("\nScanning XMLs for 'MENUITEM/name' ...");
		scanFiles(personalizationPath, ".xml", 
			"MENUITEM", "name=\"",  "\"", _textBundle);
		System.out.println("\nScanning SDK MsgToken.java file...");
		// Both SDK catalogs are checked against the message bundle rather than the text bundle.
		scanFiles(sdkSourcePath, "MsgToken.java", 
			xnoPreStartKey, "\"", "\"", _messageBundle);
		scanFiles(sdkSourcePath, "MessageKeyCatalog.java", 
			xnoPreStartKey, "\"", "\"", _messageBundle);
		System.out.println("\n\n\n\n\n");
		output("PATH FOR PROPERTIES FILES: " + args[1], xwriter);
		output("PATH FOR SUBSYSTEMS: " + _sourceRootPath, xwriter);
		Enumeration xenum = null;
		output("\n\n\n========================================================\n"
			+ "MISSING KEYS, BY BUNDLE\n"
			+ "========================================================\n\n",
			xwriter);
		// Lists each bundle file name followed by the keys missing from it.
		xenum = m_noEntriesByPropertiesBundle.keys();
		while (xenum.hasMoreElements())
		{
			String xfile = (String) xenum.nextElement();
			Hashtable xbads = 
				(Hashtable) m_noEntriesByPropertiesBundle.get(xfile);
			Enumeration xenumKeys = xbads.keys();
			output("\n\n=== " + xfile + " ===", xwriter);
			String xerr = null;
			String xkey = null;
			while (xenumKeys.hasMoreElements())
			{
				xkey = (String) xenumKeys.nextElement();
				output(xkey, xwriter);
				xerr = (String) m_noEntriesByPropertiesBundle.get(xkey);
				if (xerr != null)
				{
					if (xerr.indexOf("Key/value mismatch") == -1)
						output(xerr, xwriter);
				}
			}
		}
		output("\n\n\n========================================================\n"
			+ "MISSING KEYS, BY FILE\n"
			+ "========================================================\n\n",
			xwriter);
		xenum = m_noEntriesByFile.keys();
		while (xenum.hasMoreElements())
		{
			String xfile = (String) xenum.nextElement();
			Vector xbads = (Vector) m_noEntriesByFile.get(xfile);
			// Every successfully read file has a vector, possibly empty; files without misses get
			// no header.
			if (xbads.size() > 0)
				output("\n\nFILE: " + xfile, xwriter);
			for (int i=0;i<xbads.size();i++)
				output((String) xbads.elementAt(i), xwriter);
		}
		output("\n\n\n========================================================\n"
			+ "LIST OF SCANNED FILES\n"
			+ "========================================================\n\n",
			xwriter); 
		for (int i=0;i<m_scannedFiles.size();i++)
			output((String) m_scannedFiles.elementAt(i), xwriter);
		// After this point output to _logWriter fails silently, since output swallows write
		// errors.
		if (xwriter != null)
		{
			try
			{
				xwriter.close();
			}
			catch (Exception xerr) {}
		}
		try
		{
			// If a new bundle cannot be written, the handler below waits for a line on standard
			// input so the stack trace stays visible.
			System.out.println("Writing new TextMsgBundle.properties...");
			outputNewTextMsgBundle(args[0]);
			System.out.println("Writing new ImageBundle.properties...");
			outputNewImageBundle(args[0]);
			System.out.println("Writing new MessageResource.properties...");
			outputNewMessageResources(args[0]);
		}
		catch (Exception xerr)
		{
			System.out.println(
				"\n\n************** PROGRAM HALTED ******************");
			System.out.println("Exception: " + xerr);	
			xerr.printStackTrace();
			BufferedReader xbr = new BufferedReader(
				new InputStreamReader(System.in));
			try
			{
				xbr.readLine();
				xbr.close();
				xwriter.close();
			}
			catch (IOException xerr2) {}
		}
		System.out.println("Ouput directory: " + args[0]);
	}

	/**
	 * Writes blank lines, the collected mismatch comments, the sorted looked-up entries, then the
	 * MenuBar properties file verbatim; an unreadable MenuBar file throws to run.
	 */
	private void outputNewTextMsgBundle(String _dir)
		throws IOException
	{
		// retrieve any existing MenuBar resource keys; they are
		// appended to the end of the new TextMsgBundle
		StringBuffer xmenuBarFile = new StringBuffer();
		// The MenuBar file is read fully first, so a read failure stops before the .new file is
		// created.
		BufferedReader br = new BufferedReader(
			new InputStreamReader(
			new FileInputStream(_menuBarPropertiesFile)));
		String xline;
		while ( (xline = br.readLine()) != null )
		{
			xmenuBarFile.append(xline + "\n");
		}
		br.close();
		// output all the keyvalues that were searched for
		FileWriter xwriter = null;
		xwriter = new FileWriter(_dir + File.separator 
			+ "TextMsgBundle.properties.new");
		// write header comments
		output("\n\n", xwriter);
		Vector xcomments = m_textBundleComments;
		for (int i=0;i<xcomments.size();i++)
			output((String) xcomments.elementAt(i), xwriter);
		output("\n\n", xwriter);
		Hashtable xkeysLookedUp = _textBundle.getKeysLookedUp();
		// Mismatches are flagged and missing values become their own keys.
		boolean xmarkMismatches = true;
		boolean xconvertMissingValuesToTheirKeys = true;
		writeKeyValues(xkeysLookedUp, xwriter, xmarkMismatches,
			xconvertMissingValuesToTheirKeys);
		output("\n\n", xwriter);
		output(xmenuBarFile.toString(), xwriter);
		if (xwriter != null)
		{
			try
			{
				xwriter.close();
			}
			catch (Exception xerr) {}
		}
	}

	/**
	 * A failure creating the writer is swallowed and leaves it null, in which case output and
	 * writeKeyValues write nothing.
	 */
	private void outputNewImageBundle(String _dir)
	{
		// output all the keyvalues that were searched for
		FileWriter xwriter = null;
		try
		{
			xwriter = new FileWriter(_dir + File.separator 
				+ "ImageBundle.properties.new");
		}
		catch (Exception xerr) {}
		output("\n\n", xwriter);
		Hashtable xkeysLookedUp = _imageBundle.getKeysLookedUp();
		boolean xmarkMismatches = true;
		boolean xconvertMissingValuesToTheirKeys = true;
		writeKeyValues(xkeysLookedUp, xwriter, xmarkMismatches,
			xconvertMissingValuesToTheirKeys);
		if (xwriter != null)
		{
			try
			{
				xwriter.close();
			}
			catch (Exception xerr) {}
		}
		if (xwriter != null)
		{
			try
			{
				xwriter.close();
			}
			catch (Exception xerr) {}
		}
	}

	/**
	 * Starts from all existing key/values of the message bundle and overlays the looked-up
	 * entries, so a looked-up value wins on a shared key.
	 */
	private void outputNewMessageResources(String _dir)
	{
		// output all the keyvalues that were searched for
		FileWriter xwriter = null;
		try
		{
			xwriter = new FileWriter(_dir + File.separator 
				+ "MessageResources.properties.new");
		}
		catch (Exception xerr) {}
		output("\n\n", xwriter);
		Hashtable xkeysLookedUp = _messageBundle.getKeysLookedUp();
		// merge keys looked up with existing key/values
		Hashtable xexistingKeys = _messageBundle.getAllKeyValues();
		Enumeration xenumKeys = xkeysLookedUp.keys();
		Object xkey = null;
		while (xenumKeys.hasMoreElements())
		{
			xkey = xenumKeys.nextElement();
			xexistingKeys.put(xkey, xkeysLookedUp.get(xkey));
		}

		// With both flags off, a {{NO ENTRY}} value is written literally and no mismatch comment
		// is added.
		boolean xmarkMismatches = false;
		boolean xconvertMissingValuesToTheirKeys = false;
		writeKeyValues(xexistingKeys, xwriter, xmarkMismatches,
			xconvertMissingValuesToTheirKeys);
		if (xwriter != null)
		{
			try
			{
				xwriter.close();
			}
			catch (Exception xerr) {}
		}
	}

	/**
	 * Builds one "key = value" line per table entry into an array sized to the table, sorts it
	 * case-insensitively ascending and writes each line.
	 */
	private void writeKeyValues(Hashtable _keyValues, FileWriter _writer,
		boolean _markKeyValueMismatches, boolean _convertMissingValuesToTheirKeys)
	{
		Enumeration xenumKeys = _keyValues.keys();
		String[] xentries = new String[_keyValues.size()];
		int xentryIndex = 0;
		String xval = null; 
		String xkey = null;
		Vector xlowers = new Vector();
		while (xenumKeys.hasMoreElements())
		{
			xkey = (String) xenumKeys.nextElement();
			xval = (String) _keyValues.get(xkey);
			// Keys that differ only by case are reported on the console, but every one of them is
			// still written.
			if (xlowers.contains(xkey.toLowerCase()))
			{
				System.out.println("********* DUPE ignoring case: " + xkey);
			}
			else
				xlowers.addElement(xkey.toLowerCase());
			// Example: key Save with value {{NO ENTRY}} and conversion on becomes "Save = Save".
			if (xval.equals("{{NO ENTRY}}")
				&& _convertMissingValuesToTheirKeys)
				xval = xkey;
			// Example: key Save with value Save File and marking on becomes "Save = Save File"
			// followed by a "### previous key not equal to value ###" line; the embedded newline
			// stays inside one array entry, so the marker sorts with its key.
			if (xkey.equals(xval)
				|| xval.equals("{{NO ENTRY}}")
				|| !_markKeyValueMismatches)
				xentries[xentryIndex++] = xkey + " = " + xval;
			else
			{
				xentries[xentryIndex++] = xkey + " = " + xval
					+ "\n### previous key not equal to value ###\n";
			}
		}
		QSort xsorter = new QSort();
		boolean xsortUp = true;
		// CompareString lowercases both sides, so "apple" sorts before "Banana".
		xsorter.sort(xentries, xsortUp, new CompareString());
		for (int i=0;i<xentries.length;i++)
			output(xentries[i], _writer);
	}

	/**
	 * A null writer makes this a no-op, write errors are swallowed, and every text gets a trailing
	 * newline.
	 */
	private void output(String _text, FileWriter _writer)
	{
		if (_writer == null)
			return;
		try
		{
			_writer.write(_text + "\n");
		}
		catch (Exception xerr) {}
	}

	/**
	 * Scans image directories for the existence of keys in
	 * ImageBundle.properties.
	 */
	private void scanImages(String imagePath)
	{
		// assemble the various file types
		Vector xfilePaths = getFilePaths(imagePath, ".gif", null);
		// A second pass matching ".jp" is appended to the .gif list.
		Vector xfilePaths2 = getFilePaths(imagePath, ".jp",  null);
		for (int i=0;i<xfilePaths2.size();i++)
		{
			xfilePaths.addElement(xfilePaths2.elementAt(i));
		}
		String xbundleFileName = _imageBundle.getPropertiesFileName();
		
		Hashtable xmissing = new Hashtable(); // missing image keys -> lookup error
		String xfilename = null;
		// iterate through the file list, doing the lookups
		for (int i=0;i<xfilePaths.size();i++)
		{
			String xfilepath = (String) xfilePaths.elementAt(i);
			// Paths carrying the _fr_fr or _de_de locale suffixes in any case, or one other fixed
			// substring, are skipped.
			if (xfilepath.toLowerCase().indexOf("_fr_fr") !=-1
				|| xfilepath.toLowerCase().indexOf("_de_de") !=-1
				|| xfilepath.indexOf("oreilly") != -1)
				continue;
			// The lookup key is the file name after the last separator, extension included.
			int xpos = xfilepath.lastIndexOf(File.separator);
			xfilename = xfilepath.substring(xpos + 1);
			try
			{
				_imageBundle.getString(xfilename);
			}
			catch (Exception xerr)
			{ 
				xmissing.put(xfilename, xerr.toString()); 
			}
			// for 'on'/'off' images, also look up the base image name,
			// which is what should be in ImageBundle.properties
			xpos = xfilename.indexOf("_on");
			if (xpos != -1)
			{
				String xbaseImageName = xfilename.substring(0, xpos);
				try
				{
					_imageBundle.getString(xbaseImageName);
				}
				catch (Exception xerr)
				{
					xmissing.put(xbaseImageName, xerr.toString());
				}
			}
		}
		// Replaces any table already stored for the image bundle's file name.
		m_noEntriesByPropertiesBundle.put(xbundleFileName, xmissing);
	}

	/**
	 * For each matching file, reads its text, extracts instances, collects keys the bundle lacks
	 * and records them both per file and per bundle with empty-string values; a failing file is
	 * printed and skipped, though it stays in m_scannedFiles.
	 */
	private void scanFiles(String _basePath, String _match, 
		String _preStartKey, String _startKey, String _endKey,
		PropertiesBundleProxy _bundle)
	{
		String xbundleFileName = _bundle.getPropertiesFileName();
		Vector xfilePaths = getFilePaths(_basePath, _match, null);
		String xtext = null;
		String xfilepath = null;
		TextInstanceFinder xfinder = null;
		Hashtable xbadKeysFromBundle = 
			(Hashtable) m_noEntriesByPropertiesBundle.get(xbundleFileName);
		if (xbadKeysFromBundle == null)
			xbadKeysFromBundle = new Hashtable();
		for (int i=0;i<xfilePaths.size();i++)
		{
			// A fresh finder per file; findInstances resets its cursor and replaces its text
			// anyway.
			xfinder = new TextInstanceFinder(
				_preStartKey, _startKey, _endKey, "");
			xfilepath = (String) xfilePaths.elementAt(i);
			m_scannedFiles.addElement(xfilepath);
			try
			{
				xtext = FileTextGetter.getAsText(xfilepath);
				Vector xbadKeysInFile = findBadKeys(xfinder.findInstances(xtext),
					_bundle, 
					xfilepath);
				// A file matched by several scans accumulates the misses from each of them in one
				// vector.
				Vector xkeysOfFile = (Vector) m_noEntriesByFile.get(xfilepath);
				if (xkeysOfFile == null)
					m_noEntriesByFile.put(xfilepath, xkeysOfFile = new Vector());
				xkeysOfFile.addAll(xbadKeysInFile);
				for (int ii=0;ii<xbadKeysInFile.size();ii++)
				{
					xbadKeysFromBundle.put(xbadKeysInFile.elementAt(ii),
						""); // so we have a method for displaying by bundle
				}
				// The bundle table is only registered after at least one file is processed without
				// error.
				m_noEntriesByPropertiesBundle.put(xbundleFileName,
					xbadKeysFromBundle);
			}
			catch (Exception xerr)
			{
				System.out.println("ERROR: " + xerr);
			}
		}
	}

	/**
	 * Logs every key not starting with "<%", then looks up each key that has no "<%" anywhere; a
	 * lookup that throws marks the key missing and records its error in m_noEntries.
	 */
	private Vector findBadKeys(String[] _keys, PropertiesBundleProxy _bundle,
		String _scannedFile)
	{
		output("\n\n---------------------------------------------------------------------------------------------------------------------------------------------------------\n"
			+ " Keys found in file: " + _scannedFile
			+ "\n---------------------------------------------------------------------------------------------------------------------------------------------------------------", 
			_logWriter);
		for (int i=0;i<_keys.length;i++)
		{
			String xkey = _keys[i];
			if (xkey.startsWith("<%"))
				continue;
			output(_keys[i], _logWriter);
		}
		String xkey = "";
		StringBuffer xmismatchesForFile = new StringBuffer();
		Vector xbads = new Vector();
		String xval = null;
		for (int i=0; _keys != null && i<_keys.length; i++)
		{
			xkey = _keys[i];
			// skip dynamic stuff
			if (xkey.indexOf("<%") != -1)
				continue;
			try
			{
				xval = _bundle.getString(xkey);
				// Both sides are trimmed, so padding around a value alone is not a mismatch;
				// mismatch lines are kept only for the text bundle.
				if (!xval.trim().equals(xkey.trim()))
				{
					if (_bundle.equals(_textBundle))
						xmismatchesForFile.append(
							"###   " + xkey + " = " + xval + "\n");
				}
			}
			catch (Exception xerr) 
			{
				m_noEntries.put(xkey, xerr.toString());
				xbads.addElement(xkey);
			}
		}
		// Any appended mismatch makes the buffer longer than one character, so the header and
		// block are added only when a mismatch was found.
		if (xmismatchesForFile.length() > 1)
		{
			m_textBundleComments.addElement("### MISMATCHES IN FILE: " + _scannedFile);
			m_textBundleComments.addElement(xmismatchesForFile.toString());
		}
		return xbads;
	}

	/**
	 * Lists the immediate children of the base path and searches each with findSubfilesLike; a
	 * failing child is printed and skipped, and every caller here passes null for _ignore.
	 */
	private Vector getFilePaths(String _basePath, String _match, String[] _ignore)
	{
		subsystemPaths = getSubsystemPaths(_basePath);
		Vector xpaths = new Vector();
		for (int i=0;i<subsystemPaths.size();i++)
		{
			String xfilepath = (String) subsystemPaths.elementAt(i);
			try
			{
				String[] xfiles =
					DirectoryUtilityTurbo.findSubfilesLike(xfilepath,
					_match, _ignore);
				for (int j=0;j<xfiles.length;j++)
					xpaths.addElement(xfiles[j]);
			}
			catch (Exception xerr)
			{
				System.out.println("ERROR: " + xerr);
			}
		}
		return xpaths;
	}

	/**
	 * Returns every child name, files included, as base + separator + name + separator; a missing
	 * base makes list return null and yields an empty vector.
	 */
	private Vector getSubsystemPaths(String _basePath)
	{
		subsystemPaths = new Vector();
		File xfile = new File(_basePath);
		String[] xsubfiles = xfile.list();
		Vector xsubsystemDirs = new Vector();
		for (int i=0;xsubfiles!=null&&i<xsubfiles.length;i++)
		{
			xsubsystemDirs.addElement(_basePath + File.separator 
				+ xsubfiles[i] + File.separator);
		}
		return xsubsystemDirs;
	}

	/**
	 * Orders strings ignoring case; as an inner class it is created per sort from the enclosing
	 * sweeper.
	 */
	public class CompareString implements Comparer
	{
		public int compare(Object _s1, Object _s2)
		{
			String strA = (String) _s1;
			String strB = (String) _s2;
			return
				strA.toLowerCase().compareTo(strB.toLowerCase());
		}
	}
}
