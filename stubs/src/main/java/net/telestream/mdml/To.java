// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * The recipients of a message.
 */
public class To extends Node
{
	public To()
	{
		super("to");
	}

	public Account addAccount()
	{
		return add(new Account());
	}
}
