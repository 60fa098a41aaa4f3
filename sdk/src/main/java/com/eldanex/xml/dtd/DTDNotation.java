package com.eldanex.xml.dtd;

/**
 * A NOTATION declaration of a {@link DTD}; the name is also its system identifier.
 */
public class DTDNotation
{
	private final String name;

	public DTDNotation(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return "<!NOTATION " + name + " SYSTEM \"" + name + "\">";
	}
}
