// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A composition: files edited on layers, with a setup and a duration.
 */
public class Composite extends Node
{
	public Composite()
	{
		super("composite");
	}

	public void setDuration(String duration)
	{
		attr("duration", duration);
	}

	public void setUuid(String uuid)
	{
		attr("uuid", uuid);
	}

	public void addFile(File file)
	{
		add(file);
	}

	public Layer addLayer()
	{
		return add(new Layer());
	}

	public Setup getSetup()
	{
		return child(Setup.class);
	}
}
