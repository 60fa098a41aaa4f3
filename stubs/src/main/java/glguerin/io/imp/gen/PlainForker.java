// Stand-in for glguerin.io.imp.gen.PlainForker of Gregory Guerin's MacBinary library (not on Maven Central): members the server calls only.
package glguerin.io.imp.gen;

import glguerin.io.FileForker;

/**
 * The forker of plain file systems: only the data fork of a decoded file is written, as an ordinary file.
 */
public class PlainForker extends FileForker
{
	public PlainForker()
	{
	}
}
