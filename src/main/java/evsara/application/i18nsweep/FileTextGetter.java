/*
 * Reads a file's whole text, or lists the keys of a properties-style file by taking the text
 * before each line's first '=', skipping blank lines, '#' comments and lines without '='.
 */
package evsara.application.i18nsweep;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class FileTextGetter
{
	public static String getAsText(String _file) throws IOException
	{
		File xfile = new File(_file);
		FileReader xreader = new FileReader(xfile);
		// The buffer is sized from the file length in bytes, and one read call fills it.
		char[] xchars = new char[(int)xfile.length()];
		xreader.read(xchars, 0, xchars.length);
		xreader.close();
		return new StringBuffer().append(xchars).toString();
	}

	public static String[] getKeysFromPropertiesFile(String _file) throws IOException
	{
		BufferedReader xreader = new BufferedReader(new FileReader(_file));
		String xline = null;
		Vector xkeys = new Vector();
		while ((xline=xreader.readLine()) != null)
		{
			xline = xline.trim();
			if (xline.length() < 1)
				continue;

			if (xline.charAt(0) == '#')
				continue;

			// The key keeps any spaces just before '=', since only the whole line was trimmed:
			// "a.b = x" yields "a.b ".
			int xpos = xline.indexOf("=");
			if (xpos == -1)
			{
				// A line with no '=' is reported on standard output and contributes no key.
				System.out.println("*** BAD LINE IN PROPERTIES FILE: " + xline);
				continue;
			}

			xkeys.addElement(xline.substring(0, xpos));
		}
		
		String[] xstrKeys = new String[xkeys.size()];
		xkeys.copyInto(xstrKeys);
		return xstrKeys;
	}
}
