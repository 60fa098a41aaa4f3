// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * An action recorded in a message's status.
 */
public class Action extends Node
{
	public Action()
	{
		super("action");
	}

	public String getType()
	{
		return attr("type");
	}
}
