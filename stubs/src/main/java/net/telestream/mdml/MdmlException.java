// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

/**
 * A message that cannot be built or read.
 */
public class MdmlException extends Exception
{
	private static final long serialVersionUID = 1L;
}
