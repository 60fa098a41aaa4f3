// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

/**
 * A media file path as MDML messages name it (name, parent, absolute path, existence).
 */
public class FileParser extends java.io.File
{
	private static final long serialVersionUID = 1L;

	public FileParser(String path)
	{
		super(path);
	}
}
