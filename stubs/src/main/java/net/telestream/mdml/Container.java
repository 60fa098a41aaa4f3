// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * The container (file format) a layer is written in.
 */
public class Container extends Node
{
	public Container()
	{
		super("container");
	}

	public void setMimeType(String mimeType)
	{
		attr("mime-type", mimeType);
	}
}
