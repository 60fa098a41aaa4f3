// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * The parcel of a message: its content.
 */
public class Parcel extends Node
{
	public Parcel()
	{
		super("parcel");
	}

	public Content addContent()
	{
		return add(new Content());
	}
}
