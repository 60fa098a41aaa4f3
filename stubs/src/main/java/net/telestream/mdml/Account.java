// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A recipient account: the user and the factory the message goes to.
 */
public class Account extends Node
{
	public Account()
	{
		super("account");
	}

	public void setUserName(String userName)
	{
		attr("username", userName);
	}

	public void setFactory(Factory factory)
	{
		add(factory);
	}
}
