// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * A named, typed setting with a label and a value; parameters may hold parameters.
 */
public class Parameter extends Node
{
	public Parameter()
	{
		super("parameter");
	}

	static Parameter of(String name, String type, String label, String value)
	{
		Parameter p = new Parameter();
		p.attr("name", name);
		p.attr("type", type);
		p.attr("label", label);
		p.attr("value", value);
		return p;
	}

	public Parameter addParameter(String name, String type, String label, String value)
	{
		return add(of(name, type, label, value));
	}

	String name()
	{
		return attr("name");
	}

	String value()
	{
		return attr("value");
	}

	void value(String value)
	{
		attr("value", value);
	}
}
