package evsara.application.i18nsweep;

import com.eldanex.common.exception.BaseTeamsException;
import com.eldanex.common.utils.FilenameConflictUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Scans a directory tree and caches the full file list in a static map for the life of the JVM, so
 * files added afterwards are not seen on later calls.
 */
public class DirectoryUtilityTurbo {

	/* ***** cache all the files in the directory to speed things up. ***** */
	static Hashtable m_allFilesInDir = new Hashtable();	

	/**
	 * Entry point
	 * @param _dir diectory to scan
	 * @param _match sub-string that must exist in filename
	 * @param _ignore ignore any directories with these strings
	 * @return array of filepaths
	 */
	public static String[] findSubfilesLike(String _dir, String _match, String[] _ignore) throws IOException, BaseTeamsException
	{
System.out.println("Scanning dir: " + _dir);
// The path is checked first; a path that is not a directory gives an empty array, not null.
if( !(new File(FilenameConflictUtils.verifyFilePathForDataTraversal(_dir)).isDirectory()))
	{
	return new String[0];
	}
String[] xstrFiles = null;
try {
	//append the _ignore info to the allFilesLookupKey so that that it is unique.
	StringBuffer xignores = new StringBuffer();
	for(int i=0; (_ignore != null) && (i<_ignore.length); i++)
		{
		xignores.append(_ignore[i]);
		}
	// The cache key is the directory followed by the ignore strings joined with no separator, so
	// "a","bc" and "ab","c" share a key: "/x" becomes "/xabc" for both.
	String xallFilesLookupKey = _dir + xignores.toString();
	Vector xallFiles = (Vector)m_allFilesInDir.get(xallFilesLookupKey);
	if(xallFiles == null)
		{
		xallFiles = getAllFilesInDir(_dir, _ignore);
		m_allFilesInDir.put(xallFilesLookupKey, xallFiles);
		}

	Vector xfiles = getMatchingFiles(xallFiles, _match);
	xstrFiles = new String[xfiles.size()];
	xfiles.copyInto(xstrFiles);

	}
catch (Exception xerr)
	{
	xerr.printStackTrace();
	}
return xstrFiles;
}

	/**
	 * Returns all the files that ultimately match the string.
	 * @param _allFiles the files to look through
	 * @param _match the string that filenames should contain; null matches all
	 * @return Vector<String> of strings that are matching filenames
	 */
	private static Vector getMatchingFiles(Vector _allFiles, String _match)
		{		
		System.out.print("Getting matching files '" + _match + "' from list of: " + _allFiles.size());
		Vector xmatches = new Vector();

		for(int i=0; i<_allFiles.size(); i++)
			{
			String xfile = (String)_allFiles.elementAt(i);
			// A null match accepts every file. Matching is a case-insensitive substring test on
			// the full absolute path, not only on the file name.
			if (_match == null)
				{
				xmatches.addElement(xfile);
				}
			if (_match != null && xfile.toLowerCase().indexOf(_match.toLowerCase()) != -1)
				{
				xmatches.addElement(xfile);
				}
			}
		System.out.println(" ::: Found " + xmatches.size() + " matching files.\n");
		return xmatches;
		}

	/**
	 * Does a recursive file scan and returns everything underneath the dir.
	 * @param _dir The directory path
	 * @param _ignore skip sub-directories whose names contain any of these strings
	 * @return Vector<String> a list of every file under this dir.
	 */
	private static Vector getAllFilesInDir(String _dir, String[] _ignore) throws IOException
	{
Vector xfiles = new Vector();

File xdir = new File(_dir);
if (!xdir.isDirectory())
	{
	throw new IOException("Not a directory: " + _dir);
	}
String[] xsubfiles = xdir.list();

for(int i=0; xsubfiles != null && i<xsubfiles.length; i++)
	{
	File xfile = new File(_dir + File.separator + xsubfiles[i]);
	//
	// skip directories whose names contain one of the ignore strings
	//
	String xfilename = xfile.getName(); 
		
	boolean xignore = false;
	if(xfile.isDirectory())
		{
		for(int j=0; (_ignore != null) && (j<_ignore.length); j++)
			{
			// Ignore strings apply only to directory names, using a case-sensitive substring test;
			// files are never skipped by them.
			if((_ignore != null) && xfilename.indexOf(_ignore[j]) != -1)
				{
				xignore = true;
				}
			}
		}
	// Any name containing '~', whether file or directory, is always skipped.
	if (xfilename.indexOf('~') == -1 && xignore == false)
		{
		if (xfile.isDirectory())	
			{
			// Recursion has no depth limit, and directory links are followed, which can loop if
			// one points back up the tree.
			Vector xsubDirFiles = getAllFilesInDir(xfile.getAbsolutePath(), _ignore);
			appendVector(xfiles, xsubDirFiles);
			}
		else
			{
			// Found a file!
			xfiles.addElement(xfile.getAbsolutePath());
			}
		}
	}
return xfiles;
}
	/**
	 * Appends the elements of _v2 to _v1 and returns _v1.
	 */
	private static Vector appendVector(Vector _v1, Vector _v2)
		{
		// A null second vector leaves the first unchanged.
		if (_v2 == null)
			{
			return _v1;
			}
		for(int i=0; i<_v2.size(); i++)
			{
			_v1.addElement(_v2.elementAt(i));
			}
		return _v1;
		}
	/**
	 * Manual test run; scans the same directory twice to exercise the cache.
	 */
	public static void main(String[] args)
		{
		try
			{
			String[] xfiles = DirectoryUtilityTurbo.findSubfilesLike("d:\\dap", ".jsp", null);
			for(int i=0; i<xfiles.length; i++)
				{
				System.out.println("file " + i + ": " + xfiles[i]);
				}
			System.out.println("\n\nhit any key...");
			try {
				System.in.read();
				} 
			catch (Exception err) { }
			// The second call with the same arguments is answered from the cache, without a
			// rescan.
			xfiles = DirectoryUtilityTurbo.findSubfilesLike("d:\\dap", ".jsp", null);
			for(int i=0; i<xfiles.length; i++)
				{
				System.out.println("file " + i + ": " + xfiles[i]);
				}
			}
		catch (Throwable xe) { xe.printStackTrace(); }

		System.out.println("\n\nhit any key...");
		try {
			System.in.read();
			} 
		catch (Exception err) { }
		
		}
	class SubdirectoryFilter implements FilenameFilter
		{
		public boolean accept(File dir, String name)
			{
			System.out.println("FILTER: dir=" + dir + "\nname=" + name);
			return true;
			}
		}

	/**
	 * Rejects names containing an ignore string; accepts all others.
	 */
	class ExclusiveFileFilter implements FilenameFilter
		{
		String[] m_ignore = null;
		String[] m_match = null;

		public ExclusiveFileFilter(String[] _match, String[] _ignore)
			{
			m_match = _match;
			m_ignore = _ignore;
			}
		public boolean accept(File dir, String name)
			{
			// Both arrays must be non-null. Match strings never change the result, because the
			// method accepts anyway once no ignore string is found.
			for(int i=0; i<m_ignore.length; i++)
				{
				if (name.indexOf(m_ignore[i]) != -1)
					{
					return false;
					}
				}
			for(int i=0; i<m_match.length; i++)
				{
				if (name.indexOf(m_match[i]) != -1)
					{
					return true;
					}
				}
			return true;
			}
		}
	}
