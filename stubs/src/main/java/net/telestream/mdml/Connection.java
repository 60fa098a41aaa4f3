// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;

import java.util.List;

/**
 * A connection of a protocol: name, type (push/pull) and parameters (host, user, password, path ...).
 */
public class Connection extends Node
{
	public Connection()
	{
		super("connection");
	}

	public String getName()
	{
		return attr("name");
	}

	public void setName(String name)
	{
		attr("name", name);
	}

	public void setType(String type)
	{
		attr("type", type);
	}

	public Parameter addParameter(String name, String type, String label, String value)
	{
		return add(Parameter.of(name, type, label, value));
	}

	/**
	 * @return the value of the named parameter, or null
	 */
	public String getParameter(String name)
	{
		Parameter p = find(name);
		return p == null ? null : p.value();
	}

	/**
	 * Sets the value of the named parameter, adding it when there is none.
	 */
	public void setParameterValue(String name, String value)
	{
		Parameter p = find(name);
		if (p == null)
		{
			add(Parameter.of(name, "string", name, value));
		}
		else
		{
			p.value(value);
		}
	}

	private Parameter find(String name)
	{
		List<Parameter> params = children(Parameter.class);
		for (Parameter p : params)
		{
			if (name.equals(p.name()))
			{
				return p;
			}
		}
		return null;
	}
}
