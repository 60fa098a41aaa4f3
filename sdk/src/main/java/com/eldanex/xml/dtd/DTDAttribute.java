package com.eldanex.xml.dtd;

import java.util.List;

/**
 * An attribute of a {@link DTDElement}: name, type (one of the constants, ENUMERATION taking its
 * values from a list), default declaration (#REQUIRED, #IMPLIED, #FIXED or "") and default value.
 */
public class DTDAttribute
{
	public static final int CDATA = 1;
	public static final int ID = 2;
	public static final int IDREF = 3;
	public static final int IDREFS = 4;
	public static final int ENTITY = 5;
	public static final int ENTITIES = 6;
	public static final int NMTOKEN = 7;
	public static final int NMTOKENS = 8;
	public static final int NOTATION = 9;
	public static final int ENUMERATION = 10;

	private static final String[] TYPE_NAMES = { null, "CDATA", "ID", "IDREF", "IDREFS", "ENTITY",
		"ENTITIES", "NMTOKEN", "NMTOKENS", "NOTATION" };

	private final String name;
	private final int type;
	private final String defaultDeclaration;
	private final String defaultValue;
	private final List<String> values;

	public DTDAttribute(String name, int type, String defaultDeclaration)
	{
		this(name, type, defaultDeclaration, null, null);
	}

	/**
	 * @param values the allowed values of an ENUMERATION (or the notations of a NOTATION) attribute
	 */
	public DTDAttribute(String name, int type, String defaultDeclaration, String defaultValue, List<String> values)
	{
		if (type < CDATA || type > ENUMERATION)
		{
			throw new IllegalArgumentException("Unknown DTD attribute type " + type + " for " + name);
		}
		this.name = name;
		this.type = type;
		this.defaultDeclaration = defaultDeclaration;
		this.defaultValue = defaultValue;
		this.values = values;
	}

	public String getName()
	{
		return name;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * @return the attribute definition as written in an ATTLIST, e.g. {@code PREVIEW (Y|N) "N"}
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(name).append(' ');
		if (type == ENUMERATION || type == NOTATION)
		{
			if (type == NOTATION)
			{
				sb.append("NOTATION ");
			}
			sb.append('(');
			if (values != null)
			{
				for (int i = 0; i < values.size(); i++)
				{
					if (i > 0)
					{
						sb.append('|');
					}
					sb.append(values.get(i));
				}
			}
			sb.append(')');
		}
		else
		{
			sb.append(TYPE_NAMES[type]);
		}
		if (defaultDeclaration != null && defaultDeclaration.length() > 0)
		{
			sb.append(' ').append(defaultDeclaration);
		}
		if (defaultValue != null)
		{
			sb.append(" \"").append(defaultValue).append('"');
		}
		return sb.toString();
	}
}
