// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

/**
 * The status of a submitted message, read from the status document the server gives out.
 */
public class Status extends Node
{
	public Status(String xml)
	{
		super("status");
		load(xml);
	}

	/**
	 * @return the last action recorded, or null
	 */
	public Action getLatestAction()
	{
		return last(Action.class);
	}

	/**
	 * @return the last failure recorded, or null
	 */
	public Failure getLatestFailure()
	{
		return last(Failure.class);
	}
}
