// Stand-in for glguerin.macbinary.MacBinaryReceiver of Gregory Guerin's MacBinary library (not on Maven Central): members the server calls only.
package glguerin.macbinary;

import glguerin.io.FileForker;
import glguerin.io.NamingStrategyUnique;

import java.io.File;

/**
 * Receives the forks a MacBinary decoder reads: writes the data fork through the forker to a file named by the naming strategy.
 */
public class MacBinaryReceiver
{
	private final FileForker forker;
	private final NamingStrategyUnique naming;
	private final boolean keepResourceFork;

	/**
	 * @param keepResourceFork whether the resource fork would be kept (plain file systems cannot, so it is dropped)
	 */
	public MacBinaryReceiver(FileForker forker, NamingStrategyUnique naming, boolean keepResourceFork)
	{
		this.forker = forker;
		this.naming = naming;
		this.keepResourceFork = keepResourceFork;
	}

	File outputFile(File dir, String name)
	{
		return naming.uniqueFile(dir, name);
	}
}
