// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

/**
 * A FlipFactory user, read from the user document the server gives out, with its factories.
 */
public class User extends Node
{
	public User(String xml)
	{
		super("user");
		load(xml);
	}

	/**
	 * @return the user's factory of that name, or null
	 */
	public Factory getFactory(String name)
	{
		for (Factory f : children(Factory.class))
		{
			if (name != null && name.equals(f.name()))
			{
				return f;
			}
		}
		return null;
	}
}
