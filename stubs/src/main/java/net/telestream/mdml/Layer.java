// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A layer of a composition: its edits, container and setup.
 */
public class Layer extends Node
{
	public Layer()
	{
		super("layer");
	}

	public void setType(String type)
	{
		attr("type", type);
	}

	public Edit addEdit()
	{
		return add(new Edit());
	}

	public Setup getSetup()
	{
		return child(Setup.class);
	}
}
