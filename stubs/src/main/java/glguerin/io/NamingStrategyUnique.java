// Stand-in for glguerin.io.NamingStrategyUnique of Gregory Guerin's MacBinary library (not on Maven Central): members the server calls only.
package glguerin.io;

import java.io.File;

/**
 * Names a decoded file so that it does not overwrite an existing one: "name", else "name-1", "name-2" ... before the extension.
 */
public class NamingStrategyUnique
{
	public NamingStrategyUnique()
	{
	}

	/**
	 * @return a file of the directory with the name, or with a numbered variant of it, that does not exist yet
	 */
	public File uniqueFile(File dir, String name)
	{
		File file = new File(dir, name);
		int dot = name.lastIndexOf('.');
		String base = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 1; file.exists(); i++)
		{
			file = new File(dir, base + "-" + i + ext);
		}
		return file;
	}
}
