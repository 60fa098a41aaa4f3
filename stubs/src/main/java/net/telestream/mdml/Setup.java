// Stand-in for the Telestream FlipFactory MDML library (net.telestream.mdml, not on Maven Central): members the server calls only.
package net.telestream.mdml;


/**
 * The settings (parameters) of a composition or layer.
 */
public class Setup extends Node
{
	public Setup()
	{
		super("setup");
	}

	public Parameter addParameter(String name, String type, String label, String value)
	{
		return add(Parameter.of(name, type, label, value));
	}
}
