// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A failure recorded in a message's status.
 */
public class Failure extends Node
{
	public Failure()
	{
		super("failure");
	}

	public String getDetail()
	{
		return attr("detail") != null ? attr("detail") : text();
	}
}
