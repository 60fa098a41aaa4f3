// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

import java.io.File;

/**
 * A media file path as MDML messages name it (name, parent, absolute path, existence).
 */
public class FileParser extends File
{
	private static final long serialVersionUID = 1L;

	public FileParser(String path)
	{
		super(path);
	}
}
